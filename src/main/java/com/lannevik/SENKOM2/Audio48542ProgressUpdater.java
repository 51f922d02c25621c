package com.lannevik.SENKOM2;

final class Audio48542ProgressUpdater implements Runnable {
    final Audio48542 owner;

    Audio48542ProgressUpdater(Audio48542 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        if (this.owner.audioService != null) {
            if (this.owner.seekBar != null) {
                int position = this.owner.audioService.getPosition();
                // -1 means the service has no position; the label then shows "0:00".
                if (position != -1) {
                    this.owner.seekBar.setProgress(position);
                    this.owner.setTimeText(Audio48542.access$3000(position));
                } else {
                    this.owner.seekBar.setProgress(position);
                    this.owner.setTimeText("0:00");
                }

                // Reposts itself every second only while playing; after pause or stop the loop
                // ends until something posts it again.
                if (this.owner.audioService.isPlaying()) {
                    this.owner.seekBar.postDelayed(this.owner.progressUpdater, 1000L);
                }
            } else {
                Audio48542.access$4000();
            }
        }

    }
}

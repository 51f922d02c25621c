/*
 * Updates the seek bar and time label from the audio service's position. It posts the owner's
 * seekUpdater again 1000 ms later only while playing, so the updates stop once playback stops or
 * pauses.
 */
package com.lannevik.SENKOM2;

final class Audio48542ProgressUpdater implements Runnable {
    final Audio48540 owner;

    Audio48542ProgressUpdater(Audio48540 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        if (this.owner.audioService != null) {
            if (this.owner.seekBar != null) {
                int position = this.owner.audioService.getPosition();
                // A position of -1 is still passed to the bar, but the label then shows 0:00
                // instead of a formatted time.
                if (position != -1) {
                    this.owner.seekBar.setProgress(position);
                    this.owner.setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.owner.seekBar.setProgress(position);
                    this.owner.setCurrentTime("0:00");
                }

                if (this.owner.audioService.isPlaying()) {
                    this.owner.seekBar.postDelayed(this.owner.seekUpdater, 1000L);
                }
            }
        }

    }
}

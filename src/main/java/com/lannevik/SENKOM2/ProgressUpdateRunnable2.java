package com.lannevik.SENKOM2;

final class ProgressUpdateRunnable2 implements Runnable {
    final PlayerActivity2 audio;

    ProgressUpdateRunnable2(PlayerActivity2 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        // With no service bound, the runnable does nothing and updates stop.
        if(audio.audioService != null) {
            if(audio.progressBar != null) {
                int position = audio.audioService.getPosition();
                String timeText = "0:00";
                // A position of -1 is still passed to the bar, but the label shows 0:00.
                if(position != -1) {
                    audio.progressBar.setProgress(position);
                    timeText = PlayerActivity2.access$3000(position);
                    audio.setTimeText(timeText);
                }
                else {
                    audio.progressBar.setProgress(position);
                    audio.setTimeText(timeText);
                }

                // Keep updating once a second while playing.
                if(audio.audioService.isPlaying()) {
                    audio.progressBar.postDelayed(audio.progressUpdater, 1000);
                }
            }
            else {
                PlayerActivity2.access$4000();
            }
        }
    }
}

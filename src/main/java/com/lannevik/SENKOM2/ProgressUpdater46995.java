package com.lannevik.SENKOM2;

final class ProgressUpdater46995 implements Runnable {
    final Audio46995 audio;

    ProgressUpdater46995(Audio46995 audio) {
        this.audio = audio;
    }

    /**
     * Updates the seek bar and time text, and reposts itself every 1000 ms only while playing. It
     * stops once playback pauses or ends.
     */
    @Override
    public final void run() {
        // nothing to do if service is null
        if (audio.playbackService == null) {
            return;
        }

        if (audio.seekBar == null) {
            Audio46995.access$4000();
            return;
        }

        // -1 means no position
        int progress = audio.playbackService.getPosition();

        // With no position, the bar gets -1 and the text resets to "0:00".
        if (progress != -1) {
            // update seek bar
            audio.seekBar.setProgress((int)progress);

            audio.setTimeText(Audio46995.access$3000((int)progress));
        }
        else {
            audio.seekBar.setProgress((int)progress);

            audio.setTimeText("0:00");
        }

        // repeat every second while playing
        if (audio.playbackService.isPlaying()) {
            audio.seekBar.postDelayed(audio.progressRunnable, 1000L);
        }
    }
}

package com.lannevik.SENKOM2;

final class ProgressUpdater46995 implements Runnable {
    final Audio51674 audio;

    ProgressUpdater46995(Audio51674 audio) {
        this.audio = audio;
    }

    /**
     * Updates the seek bar and time text, and reposts itself every 1000 ms only while playing. It
     * stops once playback pauses or ends.
     */
    @Override
    public final void run() {
        // nothing to do if service is null
        if (audio.audioService == null) {
            return;
        }

        if (audio.seekBar == null) {
            return;
        }

        // -1 means no position
        int progress = audio.audioService.getPosition();

        // With no position, the bar gets -1 and the text resets to "0:00".
        if (progress != -1) {
            // update seek bar
            audio.seekBar.setProgress(progress);

            audio.setTimeCurrent(TimeFormatter.format(progress));
        }
        else {
            audio.seekBar.setProgress(progress);

            audio.setTimeCurrent("0:00");
        }

        // repeat every second while playing
        if (audio.audioService.isPlaying()) {
            audio.seekBar.postDelayed(audio.positionUpdater, 1000L);
        }
    }
}

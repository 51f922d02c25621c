/*
 * Updates the seek bar and time label from the audio service's position. It posts the owner's
 * seekUpdater again 1000 ms later only while playing, so the updates stop once playback stops or
 * pauses.
 */
package com.lannevik.SENKOM2;

final class Audio49252ProgressUpdater implements Runnable {
    final Audio48540 audio;

    Audio49252ProgressUpdater(Audio48540 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (this.audio.audioService != null) {
            if (this.audio.seekBar != null) {
                int position = this.audio.audioService.getPosition();
                // A position of -1 is still passed to the bar, but the label then shows 0:00
                // instead of a formatted time.
                if (position != -1) {
                    this.audio.seekBar.setProgress(position);
                    this.audio.setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.audio.seekBar.setProgress(position);
                    this.audio.setCurrentTime("0:00");
                }

                if (this.audio.audioService.isPlaying()) {
                    this.audio.seekBar.postDelayed(this.audio.seekUpdater, 1000L);
                }
            }
        }

    }
}

/*
 * Reads the playback position from the service and copies it to the seek bar and the current-time
 * label. While the service is playing it reposts the activity's positionRunnable one second later,
 * so the polling ends once playback stops.
 */
package com.lannevik.SENKOM2;

final class ProgressUpdateRunnable2 implements Runnable {
    final Audio47040 audio;

    ProgressUpdateRunnable2(Audio47040 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Without a service or seek bar, nothing is updated and nothing is scheduled.
        if(audio.audioService != null) {
            if(audio.seekBar != null) {
                int position = audio.audioService.getPosition();
                String timeText = "0:00";
                // A position of -1 is passed to setProgress as is, which SeekBar clamps to 0, and
                // the label shows "0:00".
                if(position != -1) {
                    audio.seekBar.setProgress(position);
                    timeText = Audio47040.formatTime(position);
                    audio.setCurrentTimeText(timeText);
                }
                else {
                    audio.seekBar.setProgress(position);
                    audio.setCurrentTimeText(timeText);
                }

                // Keep updating once a second while playing.
                if(audio.audioService.isPlaying()) {
                    audio.seekBar.postDelayed(audio.positionRunnable, 1000);
                }
            }
        }
    }
}

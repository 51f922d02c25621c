/*
 * One tick of the seek bar updater. It reads the service position, moves the seek bar, sets the
 * time label, and schedules the next tick one second later while playback continues.
 */
package com.lannevik.SENKOM2;

final class ProgressUpdateRunnable implements Runnable
{
    final Audio48540 audio;

    ProgressUpdateRunnable(Audio48540 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        if(audio.audioService != null)
        {
            if(audio.seekBar != null)
            {
                int pos = audio.audioService.getPosition();
                // A position of -1 is passed to the bar unchanged, while the label shows 0:00
                // instead of a formatted -1.
                if(pos != -1)
                {
                    audio.seekBar.setProgress(pos);
                    audio.setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    audio.seekBar.setProgress(pos);
                    audio.setCurrentTime("0:00");
                }
                if(audio.audioService.isPlaying())
                {
                    // Reposts seekUpdater, not this instance. The chain ends once playback
                    // stops and must be started again elsewhere.
                    audio.seekBar.postDelayed(audio.seekUpdater, 1000L);
                }
            }
        }
    }
}

package com.lannevik.SENKOM2;

/**
 * Shows the playback position and reposts itself every second while playing.
 */
final class ProgressUpdateRunnable implements Runnable
{
    final Audio47021 audio;

    ProgressUpdateRunnable(Audio47021 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        if(audio.audioService != null)
        {
            if(audio.progressBar != null)
            {
                int pos = audio.audioService.getPosition();
                // A position of -1 still goes to the bar unchanged, but the text shows 0:00.
                if(pos != -1)
                {
                    audio.progressBar.setProgress(pos);
                    audio.setPositionText(Audio47021.formatTime(pos));
                }
                else
                {
                    audio.progressBar.setProgress(pos);
                    audio.setPositionText("0:00");
                }
                if(audio.audioService.isPlaying())
                {
                    // Reposts progressUpdater, not this instance. The chain ends once playback
                    // stops and must be started again elsewhere.
                    audio.progressBar.postDelayed(audio.progressUpdater, 1000L);
                }
            }
            else
            {
                Audio47021.getLogTag();
            }
        }
    }
}

package com.lannevik.SENKOM2;

import android.content.DialogInterface;

/**
 * Cancels a pending track info task with interruption, then resumes progress and removes dialog 3.
 * Does nothing without a task.
 */
final class LegacyCancelTaskListener implements DialogInterface.OnCancelListener
{
    final Audio46995 audio;

    LegacyCancelTaskListener(Audio46995 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface)
    {
        if(audio.trackInfoTask != null)
        {
            audio.trackInfoTask.cancel(true);
            audio.resumeProgressUpdates();
            audio.clearTrackInfoTask();
            audio.removeDialog(3);
        }
    }
}

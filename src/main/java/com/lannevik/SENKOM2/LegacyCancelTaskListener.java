package com.lannevik.SENKOM2;

import android.content.DialogInterface;

/**
 * Cancels a pending track info task with interruption, then clears the pending item and removes
 * dialog 3.
 * Does nothing without a task.
 */
final class LegacyCancelTaskListener implements DialogInterface.OnCancelListener
{
    final Audio51674 audio;

    LegacyCancelTaskListener(Audio51674 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface)
    {
        if(audio.trackInfoTask != null)
        {
            audio.trackInfoTask.cancel(true);
            audio.pendingTrackItem = null;
            audio.trackInfoTask = null;
            audio.removeDialog(3);
        }
    }
}

package com.lannevik.SENKOM2;

import android.content.DialogInterface;

/**
 * Cancels a pending track info task with interruption, then removes the progress dialog.
 * Does nothing without a task.
 */
final class CancelTaskListener implements DialogInterface.OnCancelListener
{
    final Audio48540 audio;

    CancelTaskListener(Audio48540 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface)
    {
        if(audio.trackInfoLoader != null)
        {
            audio.trackInfoLoader.cancel(true);
            audio.trackInfoLoader = null;
            audio.trackInfoItem = null;
            audio.removeDialog(Audio48540.GETTING_TRACK_INFO_DIALOG);
        }
    }
}

package com.lannevik.SENKOM2;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the dialog it is attached to is cancelled.
 */
final class DismissCancelListener implements DialogInterface.OnCancelListener
{
    final Audio48540 audio;

    DismissCancelListener(Audio48540 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface)
    {
        audio.showingTrackInfo = false;
    }
}

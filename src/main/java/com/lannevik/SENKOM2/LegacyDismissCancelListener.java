package com.lannevik.SENKOM2;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the dialog it is attached to is cancelled.
 */
final class LegacyDismissCancelListener implements DialogInterface.OnCancelListener
{
    final Audio51674 audio;

    LegacyDismissCancelListener(Audio51674 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface)
    {
        audio.showingTrackInfo = false;
    }
}

package com.lannevik.SENKOM2;

import android.content.DialogInterface;

/**
 * Clears detailsShown when the dialog it is attached to is cancelled.
 */
final class LegacyDismissCancelListener implements DialogInterface.OnCancelListener
{
    final Audio46995 audio;

    LegacyDismissCancelListener(Audio46995 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface)
    {
        audio.detailsShown = false;
    }
}

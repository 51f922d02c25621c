package com.lannevik.SENKOM2;

import android.content.DialogInterface;

/**
 * Clears detailsShown when the dialog it is attached to is cancelled.
 */
final class DismissCancelListener implements DialogInterface.OnCancelListener
{
    final Audio47021 audio;

    DismissCancelListener(Audio47021 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface)
    {
        audio.detailsShown = false;
    }
}

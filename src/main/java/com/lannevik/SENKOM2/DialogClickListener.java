package com.lannevik.SENKOM2;

import android.content.DialogInterface;

/**
 * Clears detailsShown on any button click, whatever the button index.
 */
final class DialogClickListener implements DialogInterface.OnClickListener
{
    final Audio47021 audio;

    DialogClickListener(Audio47021 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i)
    {
        audio.detailsShown = false;
    }
}

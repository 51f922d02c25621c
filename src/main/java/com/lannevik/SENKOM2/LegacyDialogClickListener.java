package com.lannevik.SENKOM2;

import android.content.DialogInterface;

/**
 * Clears detailsShown on any button click, whatever the button index.
 */
final class LegacyDialogClickListener implements DialogInterface.OnClickListener
{
    final Audio46995 audio;

    LegacyDialogClickListener(Audio46995 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i)
    {
        audio.detailsShown = false;
    }
}

package com.lannevik.SENKOM2;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo on any button click, whatever the button index.
 */
final class LegacyDialogClickListener implements DialogInterface.OnClickListener
{
    final Audio51674 audio;

    LegacyDialogClickListener(Audio51674 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which)
    {
        audio.showingTrackInfo = false;
    }
}

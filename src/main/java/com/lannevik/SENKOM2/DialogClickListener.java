package com.lannevik.SENKOM2;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo on any button click, whatever the button index.
 */
final class DialogClickListener implements DialogInterface.OnClickListener
{
    final Audio48540 audio;

    DialogClickListener(Audio48540 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which)
    {
        audio.showingTrackInfo = false;
    }
}

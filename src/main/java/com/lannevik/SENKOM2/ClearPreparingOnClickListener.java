package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class ClearPreparingOnClickListener implements DialogInterface.OnClickListener {
    final PlayerActivity2 audio;

    ClearPreparingOnClickListener(PlayerActivity2 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button press resets showingDialog, whichever button it was.
        audio.showingDialog = false;
    }
}

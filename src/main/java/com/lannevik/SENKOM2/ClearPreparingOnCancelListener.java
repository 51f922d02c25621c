package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class ClearPreparingOnCancelListener implements DialogInterface.OnCancelListener {
    final PlayerActivity2 audio;

    ClearPreparingOnCancelListener(PlayerActivity2 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling resets showingDialog only; nothing else is torn down.
        audio.showingDialog = false;
    }
}

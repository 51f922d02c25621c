package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class ClearLoadingOnCancelListener implements DialogInterface.OnCancelListener {
    final PlayerActivity audio;

    ClearLoadingOnCancelListener(PlayerActivity audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling resets showingDialog only; nothing else is torn down.
        audio.showingDialog = false;
    }
}

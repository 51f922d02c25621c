package com.lannevik.SENKOM2;

import android.content.DialogInterface;

/**
 * Cancelling the dialog clears showingTrackInfo, so the flag matches what is on screen.
 */
final class DismissCancelListener2 implements DialogInterface.OnCancelListener {
    @Override
    public final void onCancel(DialogInterface dialog) {
        player.showingTrackInfo = false;
    }

    DismissCancelListener2(Audio51674 player) {
        this.player = player;
    }

    final Audio51674 player;
}

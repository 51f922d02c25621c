package com.lannevik.SENKOM2;

import android.content.DialogInterface;

/**
 * Cancelling the dialog clears trackInfoShown, so the flag matches what is on screen.
 */
final class DismissCancelListener2 implements DialogInterface.OnCancelListener {
    @Override
    public final void onCancel(DialogInterface dialog) {
        player.trackInfoShown = false;
    }

    DismissCancelListener2(Audio47366 player) {
        this.player = player;
    }

    final Audio47366 player;
}

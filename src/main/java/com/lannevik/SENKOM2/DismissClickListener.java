package com.lannevik.SENKOM2;

import android.content.DialogInterface;

/**
 * Any button press clears trackInfoShown, whichever button was chosen.
 */
final class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        player.trackInfoShown = false;
    }

    DismissClickListener(Audio47366 player) {
        this.player = player;
    }

    final Audio47366 player;
}

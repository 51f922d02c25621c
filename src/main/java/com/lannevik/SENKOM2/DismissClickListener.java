package com.lannevik.SENKOM2;

import android.content.DialogInterface;

/**
 * Any button press clears showingTrackInfo, whichever button was chosen.
 */
final class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        player.showingTrackInfo = false;
    }

    DismissClickListener(Audio51674 player) {
        this.player = player;
    }

    final Audio51674 player;
}

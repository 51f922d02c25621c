/*
 * Ends a failed track info request: dialog 3 is removed, then a long toast tells the user the
 * track info could not be fetched.
 */
package com.lannevik.SENKOM2;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable {
    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoErrorRunnable2(Audio51674 player) {
        this.player = player;
    }

    final Audio51674 player;
}

package com.lannevik.SENKOM2;

import android.content.DialogInterface;

/**
 * Cancelling dialog 3 aborts a pending track info fetch, interrupting its thread if it is running.
 * With no task, nothing happens.
 */
final class CancelTrackInfoListener implements DialogInterface.OnCancelListener {
    @Override
    public final void onCancel(DialogInterface dialog) {
        if (player.trackInfoTask != null) {
            player.trackInfoTask.cancel(true);
            Audio47366.access$5300(player);
            Audio47366.access$5000(player);
            player.removeDialog(3);
        }
    }

    CancelTrackInfoListener(Audio47366 player) {
        this.player = player;
    }

    final Audio47366 player;
}

/*
 * Handles cancelling a dialog while a track info request is running: the task is cancelled, its
 * pending item and task reference cleared, and dialog 3 removed.
 */
package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class CancelTrackInfoListener implements DialogInterface.OnCancelListener {
    @Override
    public final void onCancel(DialogInterface dialog) {
        // Without a running task, cancelling does nothing here.
        if (player.trackInfoTask != null) {
            player.trackInfoTask.cancel(true);
            player.pendingTrackItem = null;
            player.trackInfoTask = null;
            player.removeDialog(3);
        }
    }

    CancelTrackInfoListener(Audio51674 player) {
        this.player = player;
    }

    final Audio51674 player;
}

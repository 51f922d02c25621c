package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class Audio47332CancelLoadListener implements DialogInterface.OnCancelListener {
	final Audio47332 player;

	Audio47332CancelLoadListener(Audio47332 player) {
		this.player = player;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// With no loadTask, cancelling leaves the state and the downloading dialog untouched.
		if (player.loadTask != null) {
			player.loadTask.cancel(true);
			player.pendingItem = null;
			player.loadTask = null;
			player.removeDialog(Audio47332.DOWNLOADING_TRACK_ID);
		}
	}
}

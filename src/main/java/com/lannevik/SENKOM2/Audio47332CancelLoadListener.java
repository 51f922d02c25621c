package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class Audio47332CancelLoadListener implements DialogInterface.OnCancelListener {
	final Audio47332 player;

	Audio47332CancelLoadListener(Audio47332 player) {
		this.player = player;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// With no infoTask, cancelling leaves the state and dialog 3 untouched.
		if (player.infoTask != null) {
			player.infoTask.cancel(true);
			Audio47332.resetTrackState(player);
			Audio47332.clearLoadingState(player);
			player.removeDialog(3);
		}
	}
}

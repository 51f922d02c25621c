package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class Audio47251CancelLoadListener implements DialogInterface.OnCancelListener {
	final Audio47251 player;

	Audio47251CancelLoadListener(Audio47251 player) {
		this.player = player;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// With no infoTask, cancelling leaves the state and dialog 3 untouched.
		if (player.infoTask != null) {
			player.infoTask.cancel(true);
			Audio47251.resetTrackState(player);
			Audio47251.clearLoadingState(player);
			player.removeDialog(3);
		}
	}
}

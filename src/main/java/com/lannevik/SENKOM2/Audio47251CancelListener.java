/*
 * Clears the player's showingTrackInfo flag when the dialog it listens to is cancelled, as by the
 * back key.
 */
package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class Audio47251CancelListener implements DialogInterface.OnCancelListener {
	final Audio47332 player;

	Audio47251CancelListener(Audio47332 player) {
		this.player = player;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		player.showingTrackInfo = false;
	}
}

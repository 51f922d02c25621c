/*
 * Clears the player's showingTrackInfo flag when any button of its dialog is clicked; the button
 * id is ignored.
 */
package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class Audio47251ClickListener implements DialogInterface.OnClickListener {
	final Audio47332 player;

	Audio47251ClickListener(Audio47332 player) {
		this.player = player;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		player.showingTrackInfo = false;
	}
}

package com.lannevik.SENKOM2;

import android.widget.Toast;

final class Audio47251UnableToGetInfoTask implements Runnable {
	final Audio47332 player;

	Audio47251UnableToGetInfoTask(Audio47332 player) {
		this.player = player;
	}

	/**
	 * Closes dialog 3 and shows a long toast; showingTrackInfo is left as it was.
	 */
	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package com.lannevik.SENKOM2;

import android.widget.Toast;

final class Audio47251UnableToGetInfoTask implements Runnable {
	final Audio47332 player;

	Audio47251UnableToGetInfoTask(Audio47332 player) {
		this.player = player;
	}

	/**
	 * Closes the downloading dialog and shows a long toast; showingTrackInfo is left as it was.
	 */
	@Override
	public final void run() {
		player.removeDialog(Audio47332.DOWNLOADING_TRACK_ID);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

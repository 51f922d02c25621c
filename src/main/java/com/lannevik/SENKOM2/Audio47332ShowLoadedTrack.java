package com.lannevik.SENKOM2;

/**
 * Shows the loaded track's info dialog.
 */
final class Audio47332ShowLoadedTrack implements Runnable {
	final Audio47332 player;
	final AudioItem item;
	final ResultCallback result;

	Audio47332ShowLoadedTrack(Audio47332 player, AudioItem item, ResultCallback result) {
		this.player = player;
		this.item = item;
		this.result = result;
	}

	@Override
	public final void run() {
		player.removeDialog(Audio47332.DOWNLOADING_TRACK_ID);
		// The downloading dialog is removed first so only the info dialog stays open.
		player.setStreamTrackInfo(item, result);
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.showDialog(Audio47332.TRACK_INFO_ID);
	}
}

/*
 * Opens the track info dialog with only title and description filled, after closing the
 * downloading dialog and clearing the load state.
 */
package com.lannevik.SENKOM2;

final class Audio47332ShowTrackDialog implements Runnable {
	final Audio47332 player;
	final AudioItem item;

	Audio47332ShowTrackDialog(Audio47332 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		// loadTask and pendingItem are cleared, so a later cancel of the load finds nothing to
		// stop.
		player.removeDialog(Audio47332.DOWNLOADING_TRACK_ID);
		player.loadTask = null;
		player.pendingItem = null;

		player.trackInfoTitle = item.getTitle();
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.getDescription();

		// Each newly opened dialog starts scrolled to the top.
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.showDialog(Audio47332.TRACK_INFO_ID);
	}
}

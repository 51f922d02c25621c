package com.lannevik.SENKOM2;

/**
 * Opens the info dialog from the item alone: title and details, every other field empty.
 */
final class Audio47332ShowTrackDialog implements Runnable {
	final Audio47332 player;
	final AudioItem item;

	Audio47332ShowTrackDialog(Audio47332 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Audio47332.clearLoadingState(player);
		// State is reset before the fields are filled, unlike the track info listener.
		Audio47332.resetTrackState(player);

		player.infoTitle = item.getTitle();
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoYear = "";
		player.infoGenre = "";
		player.infoDetails = item.getDetails();

		Audio47332.applyTrackInfo(player);
		player.trackInfoVisible = true;
		player.showDialog(2);
	}
}

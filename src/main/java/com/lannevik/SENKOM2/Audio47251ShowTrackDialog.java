package com.lannevik.SENKOM2;

/**
 * Opens the info dialog from the item alone: title and details, every other field empty.
 */
final class Audio47251ShowTrackDialog implements Runnable {
	final Audio47251 player;
	final AudioItem item;

	Audio47251ShowTrackDialog(Audio47251 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Audio47251.clearLoadingState(player);
		// State is reset before the fields are filled, unlike the track info listener.
		Audio47251.resetTrackState(player);

		player.infoTitle = item.getTitle();
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoYear = "";
		player.infoGenre = "";
		player.infoDetails = item.getDetails();

		Audio47251.applyTrackInfo(player);
		player.trackInfoVisible = true;
		player.showDialog(2);
	}
}

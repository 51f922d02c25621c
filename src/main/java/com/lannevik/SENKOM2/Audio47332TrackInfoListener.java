package com.lannevik.SENKOM2;

final class Audio47332TrackInfoListener implements TrackInfoCallback3 {
	final Audio47332 player;
	final AudioItem item;

	Audio47332TrackInfoListener(Audio47332 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 opens with the fetched details.
		player.removeDialog(3);
		Audio47332.clearLoadingState(player);

		player.infoTitle = item.getTitle();

		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			player.infoArtist = trackInfo.getArtist();
			player.infoAlbum = trackInfo.getAlbum();
			player.infoYear = trackInfo.getYear();
		} else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoYear = "";
		}
		// Genre is always blank, whatever the result holds.
		player.infoGenre = "";
		player.infoDetails = item.getDetails();

		Audio47332.applyTrackInfo(player);
		player.trackInfoVisible = true;
		Audio47332.resetTrackState(player);
		player.showDialog(2);
	}
}

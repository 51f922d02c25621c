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
		// The downloading dialog is removed before the track info dialog opens with the fetched details.
		player.removeDialog(Audio47332.DOWNLOADING_TRACK_ID);
		player.loadTask = null;

		player.trackInfoTitle = item.getTitle();

		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			player.trackInfoArtist = trackInfo.getArtist();
			player.trackInfoAlbum = trackInfo.getAlbum();
			player.trackInfoYear = trackInfo.getYear();
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		// The Shoutcast status is always blank, whatever the result holds.
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.getDescription();

		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.pendingItem = null;
		player.showDialog(Audio47332.TRACK_INFO_ID);
	}
}

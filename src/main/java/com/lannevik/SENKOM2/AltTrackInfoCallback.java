/*
 * Completes a track info request for one item: it removes dialog 3, clears the task and pending
 * item, fills the player's trackInfo fields from the item and the returned TrackInfo, then shows
 * dialog 2.
 */
package com.lannevik.SENKOM2;

final class AltTrackInfoCallback implements TrackInfoCallback3 {
    AltTrackInfoCallback(Audio51674 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    final Audio51674 player;

    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo inTrackInfo) {
        player.removeDialog(3);
        player.trackInfoTask = null;
        player.trackInfoTitle = item.getTitle();

        // A null TrackInfo leaves artist, album and genre empty, so the dialog still opens with
        // the item's title and description.
        if (inTrackInfo != null) {
            player.trackInfoArtist = inTrackInfo.getArtist();
            player.trackInfoAlbum = inTrackInfo.getAlbum();
            player.trackInfoGenre = inTrackInfo.getGenre();
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoGenre = "";
        }

        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.getDescription();
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.pendingTrackItem = null;
        player.showDialog(2);
    }
}

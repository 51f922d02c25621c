package com.lannevik.SENKOM2;

/**
 * Dismisses dialog 3, fills the info fields from the fetched details, then shows dialog 2.
 */
final class AltTrackInfoCallback implements TrackInfoCallback3 {
    AltTrackInfoCallback(Audio47377 albumPlayer, AudioItem item) {
        this.player = albumPlayer;
        this.item = item;
    }

    final Audio47377 player;

    final AudioItem item;

    @Override
    public final void onTrackDetails(TrackInfo inTrackInfo) {
        player.removeDialog(3);
        Audio47377.access$5000(player);
        player.infoTitle = item.getTitle();

        // Null details blank artist, album and genre, so a previous track's values never show.
        // Title and description always come from the item.
        if (inTrackInfo != null) {
            player.infoArtist = inTrackInfo.getArtist();
            player.infoAlbum = inTrackInfo.getAlbum();
            player.infoGenre = inTrackInfo.getGenre();
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }

        player.infoComment = "";
        player.infoDescription = item.getDescription();
        Audio47377.access$4600(player);
        player.trackInfoShown = true;
        Audio47377.access$5300(player);
        player.showDialog(2);
    }
}

package com.lannevik.SENKOM2;

/**
 * Dismisses dialog 3, fills the info fields from the fetched details, then shows dialog 2.
 */
final class TrackInfoCallback2 implements TrackInfoCallback3 {
    TrackInfoCallback2(Audio47366 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    final Audio47366 player;

    final AudioItem item;

    @Override
    public final void onTrackDetails(final TrackInfo inTrackInfo) {
        player.removeDialog(3);
        Audio47366.access$5000(player);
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
        Audio47366.access$4600(player);
        player.trackInfoShown = true;
        Audio47366.access$5300(player);
        player.showDialog(2);
    }
}

package com.lannevik.SENKOM2;

/**
 * Opens the info dialog with only the item's title and description. Every other field is blanked,
 * so no earlier track's details remain.
 */
final class LoadTrackRunnable implements Runnable {
    LoadTrackRunnable(Audio47366 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    final Audio47366 player;

    final AudioItem item;

    @Override
    public final void run() {
        player.removeDialog(3);
        Audio47366.access$5000(player);
        Audio47366.access$5300(player);
        player.infoTitle = item.getTitle();
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoDescription = item.getDescription();
        Audio47366.access$4600(player);
        player.trackInfoShown = true;
        player.showDialog(2);
    }
}

/*
 * Opens the track info dialog for an item without fetched details: it removes dialog 3, clears the
 * pending request, fills title and description from the item with the other fields empty, and
 * shows dialog 2.
 */
package com.lannevik.SENKOM2;

final class LoadTrackRunnable implements Runnable {
    LoadTrackRunnable(Audio51674 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    final Audio51674 player;

    final AudioItem item;

    @Override
    public final void run() {
        player.removeDialog(3);
        player.trackInfoTask = null;
        player.pendingTrackItem = null;
        player.trackInfoTitle = item.getTitle();
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoGenre = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.getDescription();
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}

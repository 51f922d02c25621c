/*
 * Holds an item and its fetched metadata so the track info dialog can be opened from them in a
 * single later run.
 */
package com.lannevik.SENKOM2;

/**
 * Dismisses dialog 3, fills the info from fetched metadata and shows dialog 2.
 */
final class AltTrackInfoRunnable implements Runnable {
    AltTrackInfoRunnable(Audio51674 player, AudioItem item, ResultCallback metadata) {
        this.player = player;
        this.item = item;
        this.trackData = metadata;
    }

    final Audio51674 player;

    final AudioItem item;

    final ResultCallback trackData;

    @Override
    public final void run() {
        player.removeDialog(3);
        player.showMetadata(item, trackData);
        // Resetting the offset makes ScrollRunnable put the new dialog at its top instead of the
        // previous dialog's position.
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}

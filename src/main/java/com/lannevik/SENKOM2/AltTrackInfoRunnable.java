package com.lannevik.SENKOM2;

/**
 * Dismisses dialog 3, fills the info from fetched metadata and shows dialog 2, then passes the
 * item url to access$4100.
 */
final class AltTrackInfoRunnable implements Runnable {
    AltTrackInfoRunnable(Audio47377 albumPlayer, AudioItem item, TrackMetadata metadata) {
        this.player = albumPlayer;
        this.item = item;
        this.trackData = metadata;
    }

    final Audio47377 player;

    final AudioItem item;

    final TrackMetadata trackData;

    @Override
    public final void run() {
        player.removeDialog(3);
        Audio47377.access$3200(player, item, trackData);
        Audio47377.access$4600(player);
        player.trackInfoShown = true;
        player.showDialog(2);
        Audio47377.access$4100(player, item.getUrl());
    }
}

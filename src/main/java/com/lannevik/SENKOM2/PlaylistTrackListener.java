/*
 * Receives the cache service's metadata lookup for one playlist item: a result goes to
 * player.postMetadata with that item, and an error may record the failing url on the player.
 */
package com.lannevik.SENKOM2;

final class PlaylistTrackListener implements CacheCallback {
    PlaylistTrackListener(Audio51674 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    final Audio51674 player;

    final AudioItem item;

    @Override
    public final void onResult(ResultCallback metadata) {
        // The item captured at construction pairs the result with the track it was requested for.
        player.postMetadata(item, metadata);
    }

    @Override
    public final void onError(String url, int status) {
        // Only statuses -1 and -3 record the url as lastBadHtml. Other statuses leave it
        // unchanged.
        switch (status) {
            case -3:
            case -1:
                player.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}

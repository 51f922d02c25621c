package com.lannevik.SENKOM2;

/**
 * Cache callback for one playlist item. Metadata is passed to the player.
 */
final class AltPlaylistTrackListener implements CacheCallback {
    AltPlaylistTrackListener(Audio47377 albumPlayer, AudioItem item) {
        this.player = albumPlayer;
        this.item = item;
    }

    final Audio47377 player;

    final AudioItem item;

    @Override
    public final void onTrackData(TrackMetadata metadata) {
        Audio47377.access$3700(player, item, metadata);
    }

    @Override
    public final void onError(String message, int status) {
        String error_text = new StringBuilder("onError: ").append(status).append(" for: ").append(message).toString();

        // Only statuses -1 and -3 record the message as failedUrl. Other statuses leave it
        // unchanged.
        switch (status) {
            case -3:
            case -1:
                player.failedUrl = message;
                break;
            default:
                break;
        }
    }
}

package com.lannevik.SENKOM2;

/**
 * Cache callback for one playlist item. Metadata is passed to the player.
 */
final class PlaylistTrackListener implements CacheCallback {
    PlaylistTrackListener(Audio51674 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    final Audio51674 player;

    final AudioItem item;

    @Override
    public final void onResult(ResultCallback metadata) {
        player.postMetadata(item, metadata);
    }

    @Override
    public final void onError(String message, int status) {
        String error_text = new StringBuilder("onError: ").append(status).append(" for: ").append(message).toString();

        // Only statuses -1 and -3 record the message as lastBadHtml. Other statuses leave it
        // unchanged.
        switch (status) {
            case -3:
            case -1:
                player.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}

package com.lannevik.SENKOM2;

final class TrackCacheListener46800 implements CacheCallback {
    final Audio51674 audio;
    final AudioItem item;

    TrackCacheListener46800(Audio51674 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Passes the metadata back together with the item this listener was built for.
     */
    @Override
    public final void onResult(
        ResultCallback values
    ) {
        audio.postMetadata(item, values);
    }

    @Override
    public final void onError(
        String guid, final int errorCode
    ) {
        String msg = "onError: " + errorCode + " for: " + guid;

        // remember the item that failed
        switch (errorCode) {
            case -3:
            case -1: {
                audio.lastBadHtml = guid;
                break;
            }
            default:
                break;
        }
    }
}

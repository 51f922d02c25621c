/*
 * Receives the outcome of a cache request for one item: results go to postMetadata with the item
 * kept from construction, and some errors record the failing url.
 */
package com.lannevik.SENKOM2;

final class TrackCacheListener46800 implements CacheCallback {
    final Audio51674 audio;
    final AudioItem item;

    TrackCacheListener46800(Audio51674 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(
        ResultCallback result
    ) {
        audio.postMetadata(item, result);
    }

    @Override
    public final void onError(
        String url, final int errorCode
    ) {
        // remember the item that failed
        switch (errorCode) {
            // Only codes -3 and -1 store the url in lastBadHtml; every other code is ignored.
            case -3:
            case -1: {
                audio.lastBadHtml = url;
                break;
            }
            default:
                break;
        }
    }
}

package com.lannevik.SENKOM2;

final class ItemCallbackAdapter implements CacheCallback {
    final AudioItem item;
    final Audio47040 audio;

    ItemCallbackAdapter(Audio47040 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ResultCallback callback) {
        Audio47040.postTrackInfo(this.audio, this.item, callback);
    }

    @Override
    public final void onError(String itemId, int errorCode) {
        String message = "onError: " + errorCode + " for: " + itemId;
        // Only error codes -3 and -1 record the failing item id. Every other code is ignored.
        switch(errorCode) {
            case -3: 
            case -1: {
                this.audio.lastBad7Html = itemId;
                break;
            }
        }
    }
}

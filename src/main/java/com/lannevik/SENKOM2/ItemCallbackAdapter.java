package com.lannevik.SENKOM2;

final class ItemCallbackAdapter implements CacheCallback {
    final AudioItem item;
    final PlayerActivity2 audio;

    ItemCallbackAdapter(PlayerActivity2 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onItemReady(ResultCallback callback) {
        PlayerActivity2.access$3700(this.audio, this.item, callback);
    }

    @Override
    public final void onItemError(String itemId, int errorCode) {
        String message = "onError: " + errorCode + " for: " + itemId;
        // Only error codes -3 and -1 record the failing item id. Every other code is ignored.
        switch(errorCode) {
            case -3: 
            case -1: {
                this.audio.failedItemId = itemId;
                break;
            }
        }
    }
}

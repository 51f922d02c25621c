/*
 * Callback tied to one playlist item. A successful metadata result is handed, together with that
 * item, to Audio47040.postTrackInfo. An error may store the failing URL in the activity's
 * lastBad7Html field.
 */
package com.lannevik.SENKOM2;

final class ItemCallbackAdapter implements CacheCallback {
    /**
     * Item the lookup was started for, captured so the result is reported against it.
     */
    final AudioItem item;
    final Audio47040 audio;

    ItemCallbackAdapter(Audio47040 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ResultCallback metadata) {
        Audio47040.postTrackInfo(this.audio, this.item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the failing address. Every other code is ignored.
        switch(errorCode) {
            case -3: 
            case -1: {
                this.audio.lastBad7Html = url;
                break;
            }
        }
    }
}

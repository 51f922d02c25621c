/*
 * Relays a cache lookup for the item it was built with. A result is passed to showTrackInfoAsync
 * together with that item; error codes -3 and -1 store the track id in lastBadHtml, and all other
 * codes are ignored.
 */
package com.lannevik.SENKOM2;

final class Audio48542ItemListener implements CacheCallback {
    final Audio48540 audio;
    final AudioItem item;

    Audio48542ItemListener(Audio48540 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ResultCallback result) {
        this.audio.showTrackInfoAsync(this.item, result);
    }

    @Override
    public final void onError(String trackId, int code) {
        switch (code) {
            case -3:
            case -1:
                this.audio.lastBadHtml = trackId;
            default:
        }
    }
}

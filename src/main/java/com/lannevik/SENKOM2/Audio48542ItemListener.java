package com.lannevik.SENKOM2;

final class Audio48542ItemListener implements CacheCallback {
    final Audio48542 audio;
    final AudioItem item;

    Audio48542ItemListener(Audio48542 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackResult(ResultCallback result) {
        Audio48542.access$3700(this.audio, this.item, result);
    }

    @Override
    public final void onError(String trackId, int code) {
        String message = "onError: " + code + " for: " + trackId;
        switch (code) {
            // Only codes -3 and -1 record the track as failed; every other code is ignored.
            case -3:
            case -1:
                this.audio.failedTrackId = trackId;
            default:
        }
    }
}

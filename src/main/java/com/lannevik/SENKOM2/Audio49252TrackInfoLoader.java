package com.lannevik.SENKOM2;

final class Audio49252TrackInfoLoader implements Runnable {
    final Audio48540 audio;
    final AudioItem item;
    final ResultCallback callback;

    Audio49252TrackInfoLoader(Audio48540 audio, AudioItem item, ResultCallback callback) {
        this.audio = audio;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.setShoutcastTrackInfo(this.item, this.callback);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}

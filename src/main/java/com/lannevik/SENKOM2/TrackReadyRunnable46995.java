package com.lannevik.SENKOM2;

final class TrackReadyRunnable46995 implements Runnable {
    final Audio51674 audio;
    final AudioItem item;
    final ResultCallback result;

    TrackReadyRunnable46995(
        Audio51674 audio,
        AudioItem item,
        ResultCallback result
    ) {
        this.audio = audio;
        this.item = item;
        this.result = result;
    }

    /**
     * Closes dialog 3 and shows info dialog 2.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.showMetadata(item, this.result);
        audio.trackInfoScrollY = 0;
        // mark info dialog as shown
        audio.showingTrackInfo = true;
        // show dialog info
        audio.showDialog(2);
    }
}

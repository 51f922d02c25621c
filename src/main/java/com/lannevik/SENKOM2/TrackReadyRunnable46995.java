package com.lannevik.SENKOM2;

final class TrackReadyRunnable46995 implements Runnable {
    final Audio46995 audio;
    final AudioItem item;
    final TrackMetadata listener;

    TrackReadyRunnable46995(
        Audio46995 audio,
        AudioItem item,
        TrackMetadata listener
    ) {
        this.audio = audio;
        this.item = item;
        this.listener = listener;
    }

    /**
     * Closes dialog 3 and shows info dialog 2, and only afterwards passes the item id to
     * access$4100.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio46995.access$3200(
            this.audio, this.item, this.listener);
        Audio46995.access$4600(audio);
        // mark info dialog as shown
        audio.infoDialogShown = true;
        // show dialog info
        audio.showDialog(2);
        Audio46995.access$4100(audio, item.getId());
    }
}

package com.lannevik.SENKOM2;

final class PrepareTrackReadyRunnable implements Runnable {
    final AudioItem item;
    final PlayerActivity2 audio;

    PrepareTrackReadyRunnable(PlayerActivity2 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    /**
     * Resets the track fields to the item's title and duration with empty tags, then shows dialog
     * 2.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        PlayerActivity2.access$5000(audio);
        PlayerActivity2.access$5300(audio);
        audio.title = item.getTitle();
        audio.artist = "";
        audio.album = "";
        audio.year = "";
        audio.genre = "";
        audio.duration = item.getDuration();
        PlayerActivity2.access$4600(audio);
        // Raised before showDialog; the cancel and click listeners set it back to false.
        audio.showingDialog = true;
        audio.showDialog(2);
    }
}

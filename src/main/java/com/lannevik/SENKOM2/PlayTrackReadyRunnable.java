package com.lannevik.SENKOM2;

final class PlayTrackReadyRunnable implements Runnable {
    final AudioItem item;
    final PlayerActivity audio;

    PlayTrackReadyRunnable(PlayerActivity audio, AudioItem item) {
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
        PlayerActivity.access$5000(audio);
        PlayerActivity.access$5300(audio);
        audio.title = item.getTitle();
        audio.artist = "";
        audio.album = "";
        audio.year = "";
        audio.genre = "";
        audio.duration = item.getDuration();
        PlayerActivity.access$4600(audio);
        // Raised before showDialog; the cancel and click listeners set it back to false.
        audio.showingDialog = true;
        audio.showDialog(2);
    }
}

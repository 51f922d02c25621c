package com.lannevik.SENKOM2;

final class TrackInfoRunnable46800 implements Runnable {
    final Audio51674 audio;
    final AudioItem item;

    TrackInfoRunnable46800(
        Audio51674 audio,
        AudioItem item
    ) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Used when no track info came back. Dialog 2 shows only the item's title and description, with
     * every other field empty.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        // fill in some info based on the item, since
        // we didn't get anything back.
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        // mark info dialog as shown
        audio.showingTrackInfo = true;
        // show dialog info
        audio.showDialog(2);
    }
}

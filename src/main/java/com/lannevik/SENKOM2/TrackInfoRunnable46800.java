package com.lannevik.SENKOM2;

final class TrackInfoRunnable46800 implements Runnable {
    final Audio46800 audio;
    final AudioItem item;

    TrackInfoRunnable46800(
        Audio46800 audio,
        AudioItem item
    ) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Used when no track info came back. Dialog 2 shows only the item's title and image, with
     * every other field empty.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio46800.access$5000(audio);
        Audio46800.access$5300(audio);
        // fill in some info based on the item, since
        // we didn't get anything back.
        audio.infoTitle = item.getTitle();
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoImageUri = item.getImageUri();
        Audio46800.access$4600(audio);
        // mark info dialog as shown
        audio.infoDialogShown = true;
        // show dialog info
        audio.showDialog(2);
    }
}

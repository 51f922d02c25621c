package com.lannevik.SENKOM2;

final class TrackInfoCallback46800 implements TrackInfoCallback3 {
    final Audio46800 audio;
    final AudioItem item;

    TrackInfoCallback46800(Audio46800 audio,
                           AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Closes dialog 3 and opens info dialog 2, filled from the item and from info when present. A
     * null info leaves artist, album and genre empty, never null.
     */
    @Override
    public final void onInfoLoaded(TrackInfo info) {
        audio.removeDialog(3);
        Audio46800.access$5000(audio);
        // fill in details
        audio.infoTitle = item.getTitle();
        if (info != null) {
            audio.infoArtist = info.getArtist();
            audio.infoAlbum = info.getAlbum();
            audio.infoGenre = info.getGenre();
        }
        else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        // The comment is always cleared, whatever info holds.
        audio.infoComment = "";
        audio.infoImageUri = item.getImageUri();
        Audio46800.access$4600(audio);
        // mark info dialog as shown
        audio.infoDialogShown = true;

        Audio46800.access$5300(audio);
        // show dialog info
        audio.showDialog(2);
    }
}

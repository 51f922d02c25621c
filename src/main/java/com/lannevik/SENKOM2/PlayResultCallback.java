package com.lannevik.SENKOM2;

final class PlayResultCallback implements TrackInfoCallback3 {
    final AudioItem item;
    final PlayerActivity2 audio;

    PlayResultCallback(PlayerActivity2 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        audio.removeDialog(3);
        PlayerActivity2.access$5000(audio);
        audio.title = item.getTitle();
        // A null trackInfo clears artist, album and year, so values from an earlier track are not
        // kept.
        if(trackInfo != null) {
            audio.artist = trackInfo.getArtist();
            audio.album = trackInfo.getAlbum();
            audio.year = trackInfo.getYear();
        }
        else {
            audio.artist = "";
            audio.album = "";
            audio.year = "";
        }

        // Genre is always cleared. Duration comes from the item, not from the track info.
        audio.genre = "";
        audio.duration = this.item.getDuration();
        PlayerActivity2.access$4600(audio);
        // Raised before showDialog(2); the cancel and click listeners set it back to false.
        audio.showingDialog = true;
        PlayerActivity2.access$5300(audio);
        audio.showDialog(2);
    }
}

package com.lannevik.SENKOM2;

final class Audio49252InfoCallback implements TrackInfoCallback3 {
    final Audio49252 audio;
    final AudioItem item;

    Audio49252InfoCallback(Audio49252 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, then dialog 2 is shown with the fields set below.
        this.audio.removeDialog(3);
        Audio49252.access$5000(this.audio);
        this.audio.infoTitle = this.item.getTitle();
        // Without track info the fields are blanked, so the dialog shows no values left from an
        // earlier track.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.getArtist();
            this.audio.infoAlbum = trackInfo.getAlbum();
            this.audio.infoGenre = trackInfo.getGenre();
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }

        this.audio.infoComment = "";
        this.audio.infoPath = this.item.getPath();
        Audio49252.access$4600(this.audio);
        this.audio.infoDialogVisible = true;
        Audio49252.access$5300(this.audio);
        this.audio.showDialog(2);
    }
}

package com.lannevik.SENKOM2;

final class Audio48542InfoCallback implements TrackInfoCallback3 {
    final Audio48542 audio;
    final AudioItem item;

    Audio48542InfoCallback(Audio48542 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, then dialog 2 is shown with the fields set below.
        this.audio.removeDialog(3);
        Audio48542.access$5000(this.audio);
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
        Audio48542.access$4600(this.audio);
        this.audio.infoDialogVisible = true;
        Audio48542.access$5300(this.audio);
        this.audio.showDialog(2);
    }
}

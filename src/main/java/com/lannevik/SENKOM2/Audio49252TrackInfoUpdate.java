package com.lannevik.SENKOM2;

final class Audio49252TrackInfoUpdate implements Runnable {
    final Audio49252 audio;
    final AudioItem item;

    Audio49252TrackInfoUpdate(Audio49252 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * With no metadata, dialog 2 shows only the title and path; artist, album, genre and comment
     * are blanked.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio49252.access$5000(this.audio);
        Audio49252.access$5300(this.audio);
        this.audio.infoTitle = this.item.getTitle();
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.getPath();
        Audio49252.access$4600(this.audio);
        this.audio.infoDialogVisible = true;
        this.audio.showDialog(2);
    }
}

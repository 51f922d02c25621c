package com.lannevik.SENKOM2;

final class Audio48542TrackInfoUpdate implements Runnable {
    final Audio48540 audio;
    final AudioItem item;

    Audio48542TrackInfoUpdate(Audio48540 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * With no metadata, dialog 2 shows only the title and description; artist, album, year and
     * stream info are blanked.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}

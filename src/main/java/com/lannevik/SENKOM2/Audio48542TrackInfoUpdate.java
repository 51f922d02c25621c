package com.lannevik.SENKOM2;

final class Audio48542TrackInfoUpdate implements Runnable {
    final Audio48540 audio;
    final AudioItem item;

    Audio48542TrackInfoUpdate(Audio48540 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * With no metadata, the track info dialog shows only the title and description; artist,
     * album, year and stream info are blanked.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(Audio48540.GETTING_TRACK_INFO_DIALOG);
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio48540.TRACK_INFO_DIALOG);
    }
}

/*
 * Takes the looked-up track info for one item, copies it into the owner's trackInfo fields and
 * then shows TRACK_INFO_DIALOG. A null result blanks artist, album and year, so no earlier track's
 * values remain.
 */
package com.lannevik.SENKOM2;

final class Audio49252InfoCallback implements TrackInfoCallback3 {
    final Audio48540 audio;
    final AudioItem item;

    Audio49252InfoCallback(Audio48540 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed first, then the track info dialog is shown with the fields
        // set below.
        this.audio.removeDialog(Audio48540.GETTING_TRACK_INFO_DIALOG);
        // Clearing the loader and item marks the lookup as finished, so the task cancel listener
        // no longer finds a task to cancel.
        this.audio.trackInfoLoader = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.getArtist();
            this.audio.trackInfoAlbum = trackInfo.getAlbum();
            this.audio.trackInfoYear = trackInfo.getGenre();
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        // Stream info is blanked on this path whatever the lookup returned, and the description
        // always comes from the item.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio48540.TRACK_INFO_DIALOG);
    }
}

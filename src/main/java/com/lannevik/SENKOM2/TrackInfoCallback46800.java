/*
 * Fills the activity's track info fields from a fetched TrackInfo and its item, then shows dialog
 * 2 after removing dialog 3 and clearing the task and pending item.
 */
package com.lannevik.SENKOM2;

final class TrackInfoCallback46800 implements TrackInfoCallback3 {
    final Audio51674 audio;
    final AudioItem item;

    TrackInfoCallback46800(Audio51674 audio,
                           AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // fill in details
        audio.trackInfoTitle = item.getTitle();
        // A null info leaves artist, album and genre as empty strings rather than null, and never
        // as values kept from an earlier track.
        if (info != null) {
            audio.trackInfoArtist = info.getArtist();
            audio.trackInfoAlbum = info.getAlbum();
            audio.trackInfoGenre = info.getGenre();
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        // The stream info is always cleared, whatever info holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // Resetting the offset to 0 makes ScrollRunnable46800 scroll dialog 2 back to the top for
        // this track.
        audio.trackInfoScrollY = 0;
        // mark info dialog as shown
        audio.showingTrackInfo = true;

        audio.pendingTrackItem = null;
        // show dialog info
        audio.showDialog(2);
    }
}

/*
 * Handles the outcome of a track-info lookup for one item. It removes the loading dialog, drops
 * the metadata task reference, fills the activity's track-info fields from the item and the
 * returned TrackInfo, and then shows the track-info dialog.
 */
package com.lannevik.SENKOM2;

final class PlayResultCallback implements TrackInfoCallback3 {
    final AudioItem item;
    final Audio47040 audio;

    PlayResultCallback(Audio47040 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The loading dialog is removed first, so it is gone before the track-info dialog appears.
        audio.removeDialog(Audio47040.DIALOG_GET_TRACK_INFO);
        Audio47040.clearMetadataTask(audio);
        // The title always comes from the item, whether or not trackInfo is present.
        audio.trackInfoTitle = item.getTitle();
        // A null trackInfo sets artist, album and year to empty strings instead of reading them.
        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.getArtist();
            audio.trackInfoAlbum = trackInfo.getAlbum();
            audio.trackInfoYear = trackInfo.getYear();
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // The stream text is always cleared. The description comes from the item, not from the track info.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.getDescription();
        Audio47040.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        // The pending item is cleared after the fields are filled and before the dialog is shown.
        Audio47040.clearPendingTrackInfoItem(audio);
        audio.showDialog(Audio47040.DIALOG_TRACK_INFO);
    }
}

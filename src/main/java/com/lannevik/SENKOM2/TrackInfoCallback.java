package com.lannevik.SENKOM2;

/**
 * When track info arrives, fills the details fields and shows the track info dialog.
 */
final class TrackInfoCallback implements TrackInfoCallback3
{
    final Audio48540 audio;
    final AudioItem item;

    TrackInfoCallback(Audio48540 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The progress dialog is removed and the task reference cleared before the details
        // dialog is built.
        audio.removeDialog(Audio48540.GETTING_TRACK_INFO_DIALOG);

        audio.trackInfoLoader = null;
        audio.trackInfoItem = null;

        audio.trackInfoTitle = item.getTitle();
        // A null result leaves artist, album and year empty instead of keeping values from an
        // earlier track.
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.getArtist();
            audio.trackInfoAlbum = trackInfo.getAlbum();
            audio.trackInfoYear = trackInfo.getYear();
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // All details fields are assigned before showDialog runs.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio48540.TRACK_INFO_DIALOG);
    }
}

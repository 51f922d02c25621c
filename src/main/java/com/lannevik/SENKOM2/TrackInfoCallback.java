package com.lannevik.SENKOM2;

/**
 * When track info arrives, fills the details fields and shows details dialog 2.
 */
final class TrackInfoCallback implements TrackInfoCallback3
{
    final Audio47021 audio;
    final AudioItem item;

    TrackInfoCallback(Audio47021 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed and the task reference cleared before the details dialog is built.
        audio.removeDialog(3);

        audio.clearTrackInfoTask();

        audio.detailsTitle = item.getTitle();
        // A null result leaves artist, album and year empty instead of keeping values from an
        // earlier track.
        if(trackInfo != null)
        {
            audio.detailsArtist = trackInfo.getArtist();
            audio.detailsAlbum = trackInfo.getAlbum();
            audio.detailsYear = trackInfo.getYear();
        }
        else
        {
            audio.detailsArtist = "";
            audio.detailsAlbum = "";
            audio.detailsYear = "";
        }
        audio.detailsGenre = "";
        audio.detailsLocation = item.getLocation();
        // All details fields are assigned before prepareDetailsDialog and showDialog(2) run.
        audio.prepareDetailsDialog();
        audio.detailsShown = true;
        audio.resumeProgressUpdates();
        audio.showDialog(2);
    }
}

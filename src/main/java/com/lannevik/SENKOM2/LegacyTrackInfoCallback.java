/*
 * Completion callback for a track info request on the legacy screen. It tears down progress dialog
 * 3 and the task, takes the title and description from the item and the artist, album and year
 * from the result, then opens details dialog 2 scrolled to the top.
 */
package com.lannevik.SENKOM2;

final class LegacyTrackInfoCallback implements TrackInfoCallback3
{
    final Audio51674 audio;
    final AudioItem item;

    LegacyTrackInfoCallback(Audio51674 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with artist, album and year left empty.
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
        // All details fields are assigned before the scroll reset and showDialog(2) run.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}

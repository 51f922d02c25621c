package com.lannevik.SENKOM2;

/**
 * Shows the details dialog with only title and description. Artist, album, year and stream info
 * stay empty.
 */
final class TrackLoadRunnable implements Runnable
{
    final Audio48540 audio;
    final AudioItem item;

    TrackLoadRunnable(Audio48540 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same teardown as the track info callback: remove the progress dialog, clear the task.
        audio.removeDialog(Audio48540.GETTING_TRACK_INFO_DIALOG);

        audio.trackInfoLoader = null;
        audio.trackInfoItem = null;


        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio48540.TRACK_INFO_DIALOG);
    }
}

package com.lannevik.SENKOM2;

/**
 * Shows the details dialog with only title and description. Artist, album, year and stream info
 * stay empty.
 */
final class LegacyTrackLoadRunnable implements Runnable
{
    final Audio51674 audio;
    final AudioItem item;

    LegacyTrackLoadRunnable(Audio51674 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same teardown as the track info callback: remove dialog 3, clear the task and the
        // pending item.
        audio.removeDialog(3);

        audio.trackInfoTask = null;

        audio.pendingTrackItem = null;

        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

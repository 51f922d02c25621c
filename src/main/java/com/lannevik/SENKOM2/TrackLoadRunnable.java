package com.lannevik.SENKOM2;

/**
 * Shows the details dialog with only title and location. Artist, album, year and genre stay empty.
 */
final class TrackLoadRunnable implements Runnable
{
    final Audio47021 audio;
    final AudioItem item;

    TrackLoadRunnable(Audio47021 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same teardown as the track info callback: remove dialog 3, clear the task, resume
        // progress updates.
        audio.removeDialog(3);

        audio.clearTrackInfoTask();

        audio.resumeProgressUpdates();

        audio.detailsTitle = item.getTitle();
        audio.detailsArtist = "";
        audio.detailsAlbum = "";
        audio.detailsYear = "";
        audio.detailsGenre = "";
        audio.detailsLocation = item.getLocation();
        audio.prepareDetailsDialog();
        audio.detailsShown = true;
        audio.showDialog(2);
    }
}

/*
 * Runs once a cache result for a track arrives. It closes the progress dialog and lets
 * setShoutcastTrackInfo fill the details from the item and result. Only then is the track info
 * dialog opened, so it shows the new details.
 */
package com.lannevik.SENKOM2;

/**
 * Shows the track info dialog from a cache result.
 */
final class TrackReadyRunnable implements Runnable
{
    final Audio48540 audio;
    final AudioItem item;
    final ResultCallback result;

    TrackReadyRunnable(Audio48540 audio, AudioItem item, ResultCallback result)
    {
        this.audio = audio;
        this.item = item;
        this.result = result;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio48540.GETTING_TRACK_INFO_DIALOG);

        audio.setShoutcastTrackInfo(item, result);

        audio.showingTrackInfo = true;
        audio.showDialog(Audio48540.TRACK_INFO_DIALOG);

    }
}

package com.lannevik.SENKOM2;

/**
 * Shows details dialog 2 from a cache result.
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
        audio.removeDialog(3);

        audio.setShoutcastTrackInfo(item, result);

        audio.showingTrackInfo = true;
        audio.showDialog(2);

    }
}

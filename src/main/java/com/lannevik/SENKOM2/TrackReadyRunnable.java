package com.lannevik.SENKOM2;

/**
 * Shows details dialog 2 from a cache result, then refreshes that item's state in the list.
 */
final class TrackReadyRunnable implements Runnable
{
    final Audio47021 audio;
    final AudioItem item;
    final ResultCallback result;

    TrackReadyRunnable(Audio47021 audio, AudioItem item, ResultCallback result)
    {
        this.audio = audio;
        this.item = item;
        this.result = result;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);

        audio.fillDetails(item, result);

        audio.prepareDetailsDialog();
        audio.detailsShown = true;
        audio.showDialog(2);

        audio.refreshItemState(item.getId());
    }
}

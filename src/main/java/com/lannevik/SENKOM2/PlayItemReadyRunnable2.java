/*
 * Runnable that replaces the loading dialog with the track-info dialog. It removes
 * DIALOG_GET_TRACK_INFO, sets the track fields from the item and its fetched metadata, resets the
 * scroll position and then shows DIALOG_TRACK_INFO.
 */
package com.lannevik.SENKOM2;

final class PlayItemReadyRunnable2 implements Runnable {
    final ResultCallback metadata;
    final AudioItem item;
    final Audio47040 audio;

    PlayItemReadyRunnable2(Audio47040 audio, AudioItem item, ResultCallback metadata) {
        super();
        this.audio = audio;
        this.item = item;
        this.metadata = metadata;
    }

    /**
     * showingTrackInfo is raised before showDialog.
     */
    @Override
    public final void run() {
        // The loading dialog is removed from the managed set so it is rebuilt if shown again.
        audio.removeDialog(Audio47040.DIALOG_GET_TRACK_INFO);
        // Everything is set before showDialog, which is where Activity runs onCreateDialog and
        // onPrepareDialog.
        Audio47040.setStreamTrackInfo(audio, item, metadata);
        Audio47040.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(Audio47040.DIALOG_TRACK_INFO);
    }
}

/*
 * Shows the track-info dialog for an item using no fetched metadata. The loading dialog, the task
 * reference and the pending item are cleared first. Only the item's own title and description are
 * then used.
 */
package com.lannevik.SENKOM2;

final class PlayTrackReadyRunnable implements Runnable {
    final AudioItem item;
    final Audio47040 audio;

    PlayTrackReadyRunnable(Audio47040 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    /**
     * Resets the track fields to the item's title and description with empty tags, then shows dialog
     * 2.
     */
    @Override
    public final void run() {
        // The loading dialog is removed before the new dialog is shown, so the two never overlap.
        audio.removeDialog(Audio47040.DIALOG_GET_TRACK_INFO);
        Audio47040.clearMetadataTask(audio);
        Audio47040.clearPendingTrackInfoItem(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // The scroll offset is reset so the new dialog opens at the top, not at a previous item's
        // position.
        Audio47040.resetTrackInfoScroll(audio);
        // showingTrackInfo is raised before showDialog, the same order the other track-info paths
        // use.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio47040.DIALOG_TRACK_INFO);
    }
}

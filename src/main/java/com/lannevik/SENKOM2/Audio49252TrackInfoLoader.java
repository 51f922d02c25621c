/*
 * Removes the progress dialog, fills the owner's track info from the item and the result callback
 * through setShoutcastTrackInfo, and shows TRACK_INFO_DIALOG.
 */
package com.lannevik.SENKOM2;

final class Audio49252TrackInfoLoader implements Runnable {
    final Audio48540 audio;
    final AudioItem item;
    final ResultCallback callback;

    Audio49252TrackInfoLoader(Audio48540 audio, AudioItem item, ResultCallback callback) {
        this.audio = audio;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // The progress dialog is removed before the track info dialog is shown.
        this.audio.removeDialog(Audio48540.GETTING_TRACK_INFO_DIALOG);
        this.audio.setShoutcastTrackInfo(this.item, this.callback);
        // showingTrackInfo is set only after the fields are filled, just before the dialog is
        // shown.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio48540.TRACK_INFO_DIALOG);
    }
}

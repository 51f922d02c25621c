/*
 * Cancelling the progress dialog aborts the pending track info lookup, clears the owner's loader
 * and item references, and removes GETTING_TRACK_INFO_DIALOG.
 */
package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class Audio48542TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio48540 audio;

    Audio48542TaskCancelListener(Audio48540 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task, nothing is cleaned up and the progress dialog stays.
        if (this.audio.trackInfoLoader != null) {
            // cancel(true) lets AsyncTask interrupt the lookup thread if it is already running.
            this.audio.trackInfoLoader.cancel(true);
            this.audio.trackInfoLoader = null;
            this.audio.trackInfoItem = null;
            this.audio.removeDialog(Audio48540.GETTING_TRACK_INFO_DIALOG);
        }
    }
}

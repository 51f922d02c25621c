/*
 * Cancel listener for the track-info loading dialog. It stops the running metadata task, clears
 * the pending item and the task reference, and removes the dialog so it is created fresh next
 * time.
 */
package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class CancelPrepareOnCancelListener implements DialogInterface.OnCancelListener {
    final Audio47040 audio;

    CancelPrepareOnCancelListener(Audio47040 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no metadata task running, cancelling has no effect.
        if(audio.metadataTask != null) {
            // Passing true lets the task's worker thread be interrupted.
            audio.metadataTask.cancel(true);
            Audio47040.clearPendingTrackInfoItem(audio);
            Audio47040.clearMetadataTask(audio);
            audio.removeDialog(Audio47040.DIALOG_GET_TRACK_INFO);
        }
    }
}

/*
 * Cancel listener for the track-info loading dialog. It cancels the metadata task with
 * interruption, clears the pending item and the task reference, and removes the dialog from the
 * activity's managed dialogs.
 */
package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {
    final Audio47040 audio;

    CancelTaskOnCancelListener(Audio47040 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Does nothing when no metadata task is set.
        if(audio.metadataTask != null) {
            // true allows the background thread of the task to be interrupted.
            audio.metadataTask.cancel(true);
            Audio47040.clearPendingTrackInfoItem(audio);
            Audio47040.clearMetadataTask(audio);
            audio.removeDialog(Audio47040.DIALOG_GET_TRACK_INFO);
        }
    }
}

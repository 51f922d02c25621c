/*
 * On cancel of the attached dialog, stops a running track info task and drops its pending item and
 * dialog id 3.
 */
package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class DownloadCancelListener46800 implements DialogInterface.OnCancelListener {

    final Audio51674 audio;

    DownloadCancelListener46800(Audio51674 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task held, cancelling changes nothing here.
        if (audio.trackInfoTask != null) {
            audio.trackInfoTask.cancel(true);
            audio.pendingTrackItem = null;
            audio.trackInfoTask = null;
            audio.removeDialog(3);
        }
    }
}

package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class DownloadCancelListener46800 implements DialogInterface.OnCancelListener {

    final Audio46800 audio;

    DownloadCancelListener46800(Audio46800 audio) {
        this.audio = audio;
    }

    /**
     * Cancelling dialog 3 interrupts the running info task. With no task set, nothing is done
     * here.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        if (audio.infoTask != null) {
            audio.infoTask.cancel(true);
            Audio46800.access$5300(audio);
            Audio46800.access$5000(audio);
            audio.removeDialog(3);
        }
    }
}

package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class Audio48542TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio48542 audio;

    Audio48542TaskCancelListener(Audio48542 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task, nothing is cleaned up and dialog 3 stays.
        if (this.audio.infoTask != null) {
            // true lets a running doInBackground be interrupted.
            this.audio.infoTask.cancel(true);
            Audio48542.access$5300(this.audio);
            Audio48542.access$5000(this.audio);
            this.audio.removeDialog(3);
        }
    }
}

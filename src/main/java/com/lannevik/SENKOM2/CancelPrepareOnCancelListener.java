package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class CancelPrepareOnCancelListener implements DialogInterface.OnCancelListener {
    final PlayerActivity2 audio;

    CancelPrepareOnCancelListener(PlayerActivity2 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Does nothing when no task is set. Otherwise cancels it with interruption and removes
        // dialog 3 last.
        if(audio.task != null) {
            audio.task.cancel(true);
            PlayerActivity2.access$5300(audio);
            PlayerActivity2.access$5000(audio);
            audio.removeDialog(3);
        }
    }
}

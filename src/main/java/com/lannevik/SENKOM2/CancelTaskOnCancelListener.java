package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {
    final PlayerActivity audio;

    CancelTaskOnCancelListener(PlayerActivity audio) {
        super();
        this.audio = audio;
    }

    /**
     * Does nothing when no task is set. Otherwise cancels it with interruption and removes dialog
     * 3 last.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        if(audio.task != null) {
            audio.task.cancel(true);
            PlayerActivity.access$5300(audio);
            PlayerActivity.access$5000(audio);
            audio.removeDialog(3);
        }
    }
}

package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class DialogCancelListener46800 implements DialogInterface.OnCancelListener {

    final Audio46800 audio;

    DialogCancelListener46800(Audio46800 audio) {
        this.audio = audio;
    }

    /**
     * Cancelling the info dialog resets the shown flag to false.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        audio.infoDialogShown = false;
    }
}

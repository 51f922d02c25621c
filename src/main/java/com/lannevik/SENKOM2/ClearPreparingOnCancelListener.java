package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class ClearPreparingOnCancelListener implements DialogInterface.OnCancelListener {
    final Audio47040 audio;

    ClearPreparingOnCancelListener(Audio47040 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling resets showingTrackInfo only; nothing else is torn down.
        audio.showingTrackInfo = false;
    }
}

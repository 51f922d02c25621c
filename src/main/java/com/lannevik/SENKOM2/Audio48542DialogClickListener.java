package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class Audio48542DialogClickListener implements DialogInterface.OnClickListener {
    final Audio48542 audio;

    Audio48542DialogClickListener(Audio48542 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Mirrors the cancel listener, so either way of closing the dialog clears the flag.
        this.audio.infoDialogVisible = false;
    }
}

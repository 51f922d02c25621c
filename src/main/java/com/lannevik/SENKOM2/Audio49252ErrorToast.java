package com.lannevik.SENKOM2;

import android.widget.Toast;

final class Audio49252ErrorToast implements Runnable {
    final Audio48540 audio;

    Audio49252ErrorToast(Audio48540 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // The progress dialog is removed before the failure toast appears.
        this.audio.removeDialog(Audio48540.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * When the attached dialog is cancelled, clears showingTrackInfo, the flag TrackInfoCallback46800
 * sets before it shows dialog 2.
 */
package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class DialogCancelListener46800 implements DialogInterface.OnCancelListener {

    final Audio51674 audio;

    DialogCancelListener46800(Audio51674 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}

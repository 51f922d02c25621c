/*
 * Any button click on the attached dialog clears showingTrackInfo, the same as cancelling it.
 */
package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class DialogOkListener46800 implements DialogInterface.OnClickListener {
    final Audio51674 audio;

    DialogOkListener46800(Audio51674 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The value of which is ignored, so every button has this one effect.
        audio.showingTrackInfo = false;
    }
}

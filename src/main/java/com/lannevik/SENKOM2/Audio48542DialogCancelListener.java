/*
 * Cancelling the attached dialog clears the owner's showingTrackInfo flag, which is set just
 * before TRACK_INFO_DIALOG is shown.
 */
package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class Audio48542DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio48540 audio;

    Audio48542DialogCancelListener(Audio48540 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}

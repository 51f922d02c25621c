/*
 * A click on any button of the attached dialog, whatever value which holds, clears the owner's
 * showingTrackInfo flag.
 */
package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class Audio48542DialogClickListener implements DialogInterface.OnClickListener {
    final Audio48540 audio;

    Audio48542DialogClickListener(Audio48540 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.audio.showingTrackInfo = false;
    }
}

package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class ClearLoadingOnClickListener implements DialogInterface.OnClickListener {
    final Audio47040 audio;

    ClearLoadingOnClickListener(Audio47040 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button press resets showingTrackInfo, whichever button it was.
        audio.showingTrackInfo = false;
    }
}

/*
 * Dialog button listener that sets the shared Audio47040's showingTrackInfo flag back to false.
 */
package com.lannevik.SENKOM2;

import android.content.DialogInterface;

final class ClearPreparingOnClickListener implements DialogInterface.OnClickListener {
    /**
     * Activity whose flag is cleared; it is fixed at construction.
     */
    final Audio47040 audio;

    ClearPreparingOnClickListener(Audio47040 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button press resets showingTrackInfo, whichever button it was.
        audio.showingTrackInfo = false;
    }
}

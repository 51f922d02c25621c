/*
 * Failure path for the legacy track info request: it removes progress dialog 3 and shows a long
 * error toast instead of the details dialog.
 */
package com.lannevik.SENKOM2;

import android.widget.Toast;

final class LegacyTrackInfoErrorRunnable implements Runnable
{
    final Audio51674 audio;

    LegacyTrackInfoErrorRunnable(Audio51674 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

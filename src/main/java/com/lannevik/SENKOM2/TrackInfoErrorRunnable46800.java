/*
 * Removes dialog id 3 and shows unable_to_get_track_info as a long toast.
 */
package com.lannevik.SENKOM2;

import android.widget.Toast;

final class TrackInfoErrorRunnable46800 implements Runnable {
    final Audio51674 audio;

    TrackInfoErrorRunnable46800(Audio51674 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Unlike TrackInfoRunnable46800, this leaves trackInfoTask and pendingTrackItem as they
        // are.
        audio.removeDialog(3);
        // show a toast
        Toast.makeText(audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

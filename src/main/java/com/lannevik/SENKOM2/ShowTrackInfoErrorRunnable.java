/*
 * Replaces the track-info loading dialog with a long toast saying the track info could not be
 * fetched. It touches views, so it has to run on the main thread.
 */
package com.lannevik.SENKOM2;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Audio47040 audio;

    ShowTrackInfoErrorRunnable(Audio47040 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio47040.DIALOG_GET_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

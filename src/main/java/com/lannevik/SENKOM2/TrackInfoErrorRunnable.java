package com.lannevik.SENKOM2;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast when track info fails. No details dialog
 * follows.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final Audio48540 audio;

    TrackInfoErrorRunnable(Audio48540 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio48540.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

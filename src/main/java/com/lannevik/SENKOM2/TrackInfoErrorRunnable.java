package com.lannevik.SENKOM2;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info fails. No details dialog follows.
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
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

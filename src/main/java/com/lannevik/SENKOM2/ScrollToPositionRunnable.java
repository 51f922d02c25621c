package com.lannevik.SENKOM2;

import android.widget.ScrollView;

/**
 * Restores the vertical offset saved in trackInfoScrollY. Horizontal offset is always 0.
 */
final class ScrollToPositionRunnable implements Runnable
{
    final Audio48540 audio;
    final ScrollView scrollView;

    ScrollToPositionRunnable(Audio48540 audio, ScrollView scrollView)
    {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}

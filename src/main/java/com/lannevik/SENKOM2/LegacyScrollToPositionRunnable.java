package com.lannevik.SENKOM2;

import android.widget.ScrollView;

/**
 * Restores the vertical offset saved in trackInfoScrollY. The horizontal offset is always reset to
 * 0.
 */
final class LegacyScrollToPositionRunnable implements Runnable
{
    final Audio51674 audio;
    final ScrollView scrollView;

    LegacyScrollToPositionRunnable(Audio51674 audio, ScrollView scrollView)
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

package com.lannevik.SENKOM2;

import android.widget.ScrollView;

/**
 * Restores the vertical offset saved in detailsScrollY. The horizontal offset is always reset to
 * 0.
 */
final class LegacyScrollToPositionRunnable implements Runnable
{
    final Audio46995 audio;
    final ScrollView scrollView;

    LegacyScrollToPositionRunnable(Audio46995 audio, ScrollView scrollView)
    {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, audio.detailsScrollY);
    }
}

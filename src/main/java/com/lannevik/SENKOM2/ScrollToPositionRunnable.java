package com.lannevik.SENKOM2;

import android.widget.ScrollView;

/**
 * Restores the vertical offset saved in detailsScrollY. Horizontal offset is always 0.
 */
final class ScrollToPositionRunnable implements Runnable
{
    final Audio47021 audio;
    final ScrollView scrollView;

    ScrollToPositionRunnable(Audio47021 audio, ScrollView scrollView)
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

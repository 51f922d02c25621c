package com.lannevik.SENKOM2;

import android.widget.ScrollView;

final class ScrollRunnable46800 implements Runnable {
    final Audio51674 audio;
    final ScrollView view;

    ScrollRunnable46800(
        Audio51674 audio,
        ScrollView view
    ) {
        this.audio = audio;
        this.view = view;
    }

    /**
     * Restores the saved vertical offset trackInfoScrollY; the horizontal offset is always 0.
     */
    @Override
    public final void run() {
        view.scrollTo(0, audio.trackInfoScrollY);
    }
}

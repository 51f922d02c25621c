/*
 * Scrolls the given view to x 0 and y trackInfoScrollY. The offset is read when the runnable runs,
 * not when it is constructed.
 */
package com.lannevik.SENKOM2;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {
    final ScrollView view;
    final Audio47040 audio;

    ScrollToPositionRunnable2(Audio47040 audio, ScrollView view) {
        super();
        this.audio = audio;
        this.view = view;
    }

    @Override
    public final void run() {
        view.scrollTo(0, audio.trackInfoScrollY);
    }
}

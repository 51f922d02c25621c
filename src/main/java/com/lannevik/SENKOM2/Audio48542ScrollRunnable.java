package com.lannevik.SENKOM2;

import android.widget.ScrollView;

final class Audio48542ScrollRunnable implements Runnable {
    final Audio48540 audio;
    final ScrollView view;

    Audio48542ScrollRunnable(Audio48540 audio, ScrollView view) {
        this.audio = audio;
        this.view = view;
    }

    @Override
    public final void run() {
        // Reads trackInfoScrollY when run, not when created; the horizontal offset stays 0.
        this.view.scrollTo(0, this.audio.trackInfoScrollY);
    }
}

package com.lannevik.SENKOM2;

import android.view.View;

final class VisibilityBlinker46800 implements Runnable {
    final Audio46800 audio;

    VisibilityBlinker46800(Audio46800 audio) {
        this.audio = audio;
    }

    /**
     * Applies the current flag, then flips it, so repeated runs alternate visible and invisible.
     * Does nothing without a view.
     */
    @Override
    public final void run() {
        if (audio.blinkView != null) {
            if (audio.blinkVisible) {
                audio.blinkView.setVisibility(View.VISIBLE);
            }
            else {
                audio.blinkView.setVisibility(View.INVISIBLE);
            }
            // toggle for the next blink
            audio.blinkVisible = !audio.blinkVisible;
        }
    }
}

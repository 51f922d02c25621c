/*
 * Each run shows or hides the current time label by blinkVisible, then inverts that flag for the
 * next run.
 */
package com.lannevik.SENKOM2;

import android.view.View;

final class VisibilityBlinker46995 implements Runnable {
    final Audio51674 audio;

    VisibilityBlinker46995(Audio51674 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // A null label skips the toggle too, so blinkVisible keeps its value.
        if (audio.timeCurrent != null) {
            // Starting from false, the runs give invisible, visible, invisible.
            if (audio.blinkVisible) {
                audio.timeCurrent.setVisibility(View.VISIBLE);
            }
            else {
                audio.timeCurrent.setVisibility(View.INVISIBLE);
            }
            // toggle for the next blink
            audio.blinkVisible = !audio.blinkVisible;
        }
    }
}

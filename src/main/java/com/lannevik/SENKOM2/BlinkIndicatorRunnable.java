package com.lannevik.SENKOM2;

import android.view.View;

final class BlinkIndicatorRunnable implements Runnable {
    final PlayerActivity2 audio;

    BlinkIndicatorRunnable(PlayerActivity2 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Applies the current flag and then flips it, so each run shows the opposite state. A null
        // indicator freezes the blink. This runnable never reschedules itself.
        if(audio.indicator != null) {
            if(audio.blinkVisible) {
                audio.indicator.setVisibility(View.VISIBLE);
            }
            else {
                audio.indicator.setVisibility(View.INVISIBLE);
            }

            boolean nextVisible = audio.blinkVisible ? false : true;
            audio.blinkVisible = nextVisible;
        }
    }
}

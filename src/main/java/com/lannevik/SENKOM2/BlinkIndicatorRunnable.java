package com.lannevik.SENKOM2;

import android.view.View;

final class BlinkIndicatorRunnable implements Runnable {
    final Audio47040 audio;

    BlinkIndicatorRunnable(Audio47040 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Applies the current flag and then flips it, so each run shows the opposite state. A null
        // time view freezes the blink. This runnable never reschedules itself.
        if(audio.currentTimeView != null) {
            if(audio.blinkVisible) {
                audio.currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                audio.currentTimeView.setVisibility(View.INVISIBLE);
            }

            audio.blinkVisible = !audio.blinkVisible;
        }
    }
}

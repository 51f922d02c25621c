package com.lannevik.SENKOM2;

import android.view.View;

final class Audio49252Blinker implements Runnable {
    final Audio48540 audio;

    Audio49252Blinker(Audio48540 audio) {
        this.audio = audio;
    }

    /**
     * Each run flips the view between VISIBLE and INVISIBLE; INVISIBLE keeps its layout space,
     * so neighbouring views don't shift.
     */
    @Override
    public final void run() {
        if (this.audio.timeCurrentView != null) {
            if (this.audio.blinkShowNext) {
                this.audio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.audio.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            this.audio.blinkShowNext = !this.audio.blinkShowNext;
        }

    }
}

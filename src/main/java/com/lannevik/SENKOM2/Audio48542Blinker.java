package com.lannevik.SENKOM2;

import android.view.View;

final class Audio48542Blinker implements Runnable {
    final Audio48540 owner;

    Audio48542Blinker(Audio48540 audio) {
        this.owner = audio;
    }

    /**
     * Each run flips the view between VISIBLE and INVISIBLE; INVISIBLE keeps its layout space,
     * so neighbouring views don't shift.
     */
    @Override
    public final void run() {
        if (this.owner.timeCurrentView != null) {
            if (this.owner.blinkShowNext) {
                this.owner.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.owner.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            this.owner.blinkShowNext = !this.owner.blinkShowNext;
        }

    }
}

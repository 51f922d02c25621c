package com.lannevik.SENKOM2;

import android.view.View;

/**
 * Each run flips blinkVisible once, and the view takes the value held before the flip. Nothing
 * happens without timeCurrent.
 */
final class AltBlinkRunnable implements Runnable {
    @Override
    public final void run() {
        if (player.timeCurrent != null) {
            if (player.blinkVisible)
                player.timeCurrent.setVisibility(View.VISIBLE);
            else
                player.timeCurrent.setVisibility(View.INVISIBLE);

            player.blinkVisible = !player.blinkVisible;
        }
    }

    AltBlinkRunnable(Audio51674 player) {
        this.player = player;
    }

    final Audio51674 player;
}

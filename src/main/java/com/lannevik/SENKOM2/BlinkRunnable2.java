package com.lannevik.SENKOM2;

import android.view.View;

/**
 * Each run flips blinkVisible once, and the view takes the value held before the flip. Nothing
 * happens without blinkView.
 */
final class BlinkRunnable2 implements Runnable {
    @Override
    public final void run() {
        if (player.blinkView != null) {
            if (player.blinkVisible)
                player.blinkView.setVisibility(View.VISIBLE);
            else
                player.blinkView.setVisibility(View.INVISIBLE);

            player.blinkVisible = !player.blinkVisible;
        }
    }

    BlinkRunnable2(Audio47366 player) {
        this.player = player;
    }

    final Audio47366 player;
}

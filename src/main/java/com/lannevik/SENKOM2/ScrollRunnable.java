/*
 * Restores the track info scroll view to the vertical offset saved in player.trackInfoScrollY,
 * always with x at 0.
 */
package com.lannevik.SENKOM2;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
    ScrollRunnable(Audio51674 player, ScrollView scrollView) {
        this.player = player;
        this.scrollView = scrollView;
    }

    final Audio51674 player;

    final ScrollView scrollView;

    @Override
    public final void run() {
        scrollView.scrollTo(0, player.trackInfoScrollY);
    }
}

package com.lannevik.SENKOM2;

import android.view.View;

/**
 * Each run flips blinkView between visible and invisible once; without a view it does nothing.
 */
final class Audio47332BlinkTask implements Runnable {
	final Audio47332 player;

	Audio47332BlinkTask(Audio47332 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		if (player.blinkView != null) {
			if (player.blinkVisible) {
				player.blinkView.setVisibility(View.VISIBLE);
			} else {
				player.blinkView.setVisibility(View.INVISIBLE);
			}
			player.blinkVisible = !player.blinkVisible;
		}
	}
}

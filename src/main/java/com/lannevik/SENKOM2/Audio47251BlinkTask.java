package com.lannevik.SENKOM2;

import android.view.View;

/**
 * Each run flips blinkView between visible and invisible once; without a view it does nothing.
 */
final class Audio47251BlinkTask implements Runnable {
	final Audio47251 player;

	Audio47251BlinkTask(Audio47251 player) {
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

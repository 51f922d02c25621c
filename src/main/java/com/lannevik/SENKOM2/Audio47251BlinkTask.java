package com.lannevik.SENKOM2;

import android.view.View;

/**
 * Each run flips the current time view between visible and invisible once; without a view it does nothing.
 */
final class Audio47251BlinkTask implements Runnable {
	final Audio47332 player;
	private boolean blinkVisible;

	Audio47251BlinkTask(Audio47332 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		if (player.timeCurrentView != null) {
			if (blinkVisible) {
				player.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				player.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	}
}

/*
 * Scrolls the given view to the player's trackInfoScrollY with x at 0, reading the value when run,
 * not when built.
 */
package com.lannevik.SENKOM2;

import android.widget.ScrollView;

final class Audio47251ScrollTask implements Runnable {
	final Audio47332 player;
	final ScrollView scrollView;

	Audio47251ScrollTask(Audio47332 player, ScrollView scrollView) {
		this.player = player;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, player.trackInfoScrollY);
	}
}

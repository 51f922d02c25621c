/*
 * Copies the service's position to the seek bar and time text, then reschedules the player's
 * progressUpdater a second later only while playing.
 */
package com.lannevik.SENKOM2;

final class Audio47251ProgressUpdater implements Runnable {
	final Audio47332 player;

	Audio47251ProgressUpdater(Audio47332 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		if (player.audioService != null) {
			if (player.seekBar != null) {
				int pos = player.audioService.getPosition();
				// A position of -1 still goes to the seek bar, but the time text shows 0:00
				// instead.
				if (pos != -1) {
					player.seekBar.setProgress(pos);
					player.setTimeCurrent(TimeFormatter.format(pos));
				} else {
					player.seekBar.setProgress(pos);
					player.setTimeCurrent("0:00");
				}
				if (player.audioService.isPlaying()) {
					player.seekBar.postDelayed(player.progressUpdater, 1000);
				}
			}
		}
	}
}

/*
 * Seeks the audio service when the user drags the seek bar while the playlist is playing, and
 * keeps the time text in step with the thumb.
 */
package com.lannevik.SENKOM2;

import android.widget.SeekBar;

final class Audio47332SeekListener implements SeekBar.OnSeekBarChangeListener {
	final Audio47332 player;

	Audio47332SeekListener(Audio47332 player) {
		this.player = player;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress set in code, such as by the progress updater, arrives with fromUser false and
		// so never triggers a seek.
		if (fromUser && player.audioService != null) {
			if (player.isPlayingPlaylist()) {
				player.audioService.seekTo(progress);
			}
			// The time text follows the thumb even when isPlayingPlaylist is false.
			player.setTimeCurrent(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}

/*
 * Reacts to seek bar changes: a drag by the user seeks the playback service only when
 * isPlayingPlaylist holds, and updates the time label either way.
 */
package com.lannevik.SENKOM2;

import android.widget.SeekBar;

final class AltPlayerSeekListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set by code has fromUser false, so it never seeks back into the service.
        if (fromUser && player.audioService != null) {
            if (player.isPlayingPlaylist()) {
                player.audioService.seekTo(progress);
            }

            player.setTimeCurrent(TimeFormatter.format(progress));
        }
    }

    AltPlayerSeekListener(Audio51674 player) {
        this.player = player;
    }

    final Audio51674 player;
}

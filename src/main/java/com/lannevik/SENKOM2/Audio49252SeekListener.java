/*
 * Turns the user's drags of the seek bar into seeks on the audio service and keeps the time label
 * with the thumb. The start and end of a touch need no handling.
 */
package com.lannevik.SENKOM2;

import android.widget.SeekBar;

final class Audio49252SeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio48540 audio;

    Audio49252SeekListener(Audio48540 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser filters out setProgress calls made by the progress updater, so its regular
        // ticks don't cause seeks back to the current position.
        if (fromUser && this.audio.audioService != null) {
            // A seek is sent only while isPlayingPlaylist holds.
            if (this.audio.isPlayingPlaylist()) {
                this.audio.audioService.seekTo(progress);
            }

            // The label follows the thumb even when isPlayingPlaylist is false.
            this.audio.setCurrentTime(TimeFormatter.format(progress));
        }

    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}

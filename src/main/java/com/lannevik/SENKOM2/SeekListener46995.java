/*
 * Seeks the playback service as the user drags the seek bar, and shows the dragged position as the
 * current time text.
 */
package com.lannevik.SENKOM2;

import android.widget.SeekBar;

final class SeekListener46995 implements SeekBar.OnSeekBarChangeListener {
    final Audio51674 audio;

    SeekListener46995(Audio51674 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(
        SeekBar seekBar,
        int progress,
        boolean fromUser
    ) {
        // Calls from code, such as the progress updater's setProgress, arrive with fromUser false
        // and return here, so they never seek back into the service.
        if (!fromUser || audio.audioService == null) {
            return;
        }
        // seek to given position if possible
        if (audio.isPlayingPlaylist()){
            audio.audioService
                .seekTo(progress);
        }
        // The time text follows the drag even when isPlayingPlaylist is false and no seek was
        // made.
        audio.setTimeCurrent(TimeFormatter.format(progress));
    }

    // noop
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {

    }

    // noop
    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {

    }
}

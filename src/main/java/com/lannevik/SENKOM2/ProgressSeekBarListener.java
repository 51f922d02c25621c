/*
 * Seek-bar listener that reacts only to user drags. It seeks the playback service when this
 * screen's playlist is the one playing, and it updates the current-time label to the dragged
 * position.
 */
package com.lannevik.SENKOM2;

import android.widget.SeekBar;

final class ProgressSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio47040 audio;

    ProgressSeekBarListener(Audio47040 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress calls made in code arrive with fromUser false and are ignored, so polling
        // updates from the progress runnable never cause a seek.
        if(fromUser && audio.audioService != null) {
            if(audio.isPlayingPlaylist()) {
                audio.audioService.seekTo(progress);
            }

            // The label follows the thumb even when no seek is sent, for example while another
            // playlist is playing.
            audio.setCurrentTimeText(Audio47040.formatTime(progress));
        }
    }

    /**
     * Touch start and stop need no handling, because seeking happens on each progress change.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}

package com.lannevik.SENKOM2;

import android.widget.SeekBar;

final class Audio49252SeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio49252 audio;

    Audio49252SeekListener(Audio49252 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek, so setProgress calls from the progress updater never trigger a
        // seek back.
        if (fromUser && this.audio.audioService != null) {
            if (this.audio.canSeek()) {
                this.audio.audioService.seekTo(progress);
            }

            // The label follows the thumb even when canSeek is false.
            this.audio.setTimeText(Audio49252.access$3000(progress));
        }

    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}

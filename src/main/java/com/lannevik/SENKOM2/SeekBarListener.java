package com.lannevik.SENKOM2;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    final Audio48540 audio;

    SeekBarListener(Audio48540 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // The fromUser check means programmatic setProgress calls, such as progress updates, never
        // seek. The position text follows the thumb even when isPlayingPlaylist refuses the seek.
        if(fromUser && audio.audioService != null)
        {
            if(audio.isPlayingPlaylist())
            {
                audio.audioService.seekTo(progress);
            }
            audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {}
}

package com.lannevik.SENKOM2;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    final Audio47021 audio;

    SeekBarListener(Audio47021 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // The fromUser check means programmatic setProgress calls, such as progress updates, never
        // seek. The position text follows the thumb even when canSeek refuses the seek.
        if(fromUser && audio.audioService != null)
        {
            if(audio.canSeek())
            {
                audio.audioService.seekTo(progress);
            }
            audio.setPositionText(Audio47021.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {}
}

package com.lannevik.SENKOM2;

import android.view.View;

/**
 * Each run flips blinkShow, so consecutive runs alternate visible and invisible. Nothing happens
 * without blinkView.
 */
final class BlinkRunnable implements Runnable
{
    final Audio47021 audio;

    BlinkRunnable(Audio47021 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        if(audio.blinkView != null)
        {
            if(audio.blinkShow)
            {
                audio.blinkView.setVisibility(View.VISIBLE);
            }
            else
            {
                audio.blinkView.setVisibility(View.INVISIBLE);
            }
            audio.blinkShow = (audio.blinkShow)
                ? false
                : true;
        }
    }
}

package com.lannevik.SENKOM2;

import android.view.View;

/**
 * Each run flips blinkShowNext, so consecutive runs alternate visible and invisible. Nothing
 * happens without timeCurrentView.
 */
final class BlinkRunnable implements Runnable
{
    final Audio48540 audio;

    BlinkRunnable(Audio48540 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        if(audio.timeCurrentView != null)
        {
            if(audio.blinkShowNext)
            {
                audio.timeCurrentView.setVisibility(View.VISIBLE);
            }
            else
            {
                audio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            audio.blinkShowNext = !audio.blinkShowNext;
        }
    }
}

package com.lannevik.SENKOM2;

/**
 * Cache callback for one item. Results go back to the activity, and errors are recorded only for
 * codes -3 and -1.
 */
final class AudioErrorListener implements CacheCallback
{
    final Audio48540 audio;
    final AudioItem item;

    AudioErrorListener(Audio48540 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ResultCallback resultCallback)
    {
        audio.showTrackInfoAsync(item, resultCallback);
    }

    @Override
    public final void onError(String itemId, int errorCode)
    {
        switch(errorCode)
        {
        // Only these two codes store the failing id in lastBadHtml. Any other code is ignored.
        case -3:
        case -1:
            audio.lastBadHtml = itemId;
            break;
        }
    }
}

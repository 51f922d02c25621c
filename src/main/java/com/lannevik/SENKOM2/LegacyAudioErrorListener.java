package com.lannevik.SENKOM2;

/**
 * Cache callback for one item. Results go back to the activity, and errors are recorded only for
 * codes -3 and -1.
 */
final class LegacyAudioErrorListener implements CacheCallback
{
    final Audio51674 audio;
    final AudioItem item;

    LegacyAudioErrorListener(Audio51674 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ResultCallback resultCallback)
    {
        audio.postMetadata(item, resultCallback);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        switch(errorCode)
        {
        // Only these two codes store the failing url in lastBadHtml. Any other code is ignored.
        case -3:
        case -1:
            audio.lastBadHtml = url;
            break;
        }
    }
}

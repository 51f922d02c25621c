package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// cache service connection
final class CacheConnection46800 implements ServiceConnection {
    final Audio51674 audio;

    CacheConnection46800(Audio51674 audio) {
        this.audio = audio;
    }

    /**
     * Stores the cache service and marks it bound, then selects this activity's own cache file
     * before anything reads from it.
     */
    @Override
    public final void onServiceConnected(
        ComponentName className, IBinder service
    ) {
        // get cache service
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        audio.cacheServiceBound = true;
        // switch to appropriate cache for this activity
        audio.audioCacheService.switchCache("Audio51674_cache.dat");

    }

    /**
     * This clears the bound flag; audioCacheService itself stays set.
     */
    @Override
    public final void onServiceDisconnected(ComponentName className) {
        audio.cacheServiceBound = false;
        if (audio.metadataTask != null) {
            audio.metadataTask.cancel(true);
            audio.metadataTask = null;
        }

    }
}

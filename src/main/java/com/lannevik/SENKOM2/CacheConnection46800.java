package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// cache service connection
final class CacheConnection46800 implements ServiceConnection {
    final Audio46800 audio;

    CacheConnection46800(Audio46800 audio) {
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
        audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        audio.cacheBound = true;
        // switch to appropriate cache for this activity
        audio.cacheService.switchCache("Audio46800_cache.dat");

        Audio46800.access$4800();
    }

    /**
     * This clears the bound flag; cacheService itself stays set.
     */
    @Override
    public final void onServiceDisconnected(ComponentName className) {
        audio.cacheBound = false;
        Audio46800.access$7800(audio);

        Audio46800.access$4800();
    }
}

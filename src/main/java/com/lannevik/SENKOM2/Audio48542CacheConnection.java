package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Runs when the cache service binds or unbinds for this screen.
 */
final class Audio48542CacheConnection implements ServiceConnection {
    final Audio48542 owner;

    Audio48542CacheConnection(Audio48542 audio) {
        this.owner = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Holds only for a ServiceBinder; any other binder throws ClassCastException.
        this.owner.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.owner.cacheBound = true;
        // Each screen points the cache service at its own data file.
        this.owner.cacheService.switchCache("Audio48542_cache.dat");
        Audio48542.access$4800();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.owner.cacheBound = false;
        Audio48542.access$7800(this.owner);
        Audio48542.access$4800();
    }
}

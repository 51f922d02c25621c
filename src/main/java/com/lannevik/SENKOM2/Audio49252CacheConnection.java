package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Runs when the cache service binds or unbinds for this screen.
 */
final class Audio49252CacheConnection implements ServiceConnection {
    final Audio49252 audio;

    Audio49252CacheConnection(Audio49252 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Holds only for a ServiceBinder; any other binder throws ClassCastException.
        this.audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.audio.cacheBound = true;
        // Each screen points the cache service at its own data file.
        this.audio.cacheService.switchCache("Audio49252_cache.dat");
        Audio49252.access$4800();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.audio.cacheBound = false;
        Audio49252.access$7800(this.audio);
        Audio49252.access$4800();
    }
}

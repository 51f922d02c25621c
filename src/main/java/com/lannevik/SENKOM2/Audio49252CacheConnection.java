/*
 * Keeps the owner's cacheService field bound to the cache service: a connection stores the service
 * and selects its cache file, and a disconnect sets the field back to null.
 */
package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio49252CacheConnection implements ServiceConnection {
    final Audio48540 audio;

    Audio49252CacheConnection(Audio48540 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        // The cache file is selected on every connect, so a reconnect after a disconnect selects
        // the same file again.
        this.audio.cacheService.switchCache("Audio48540_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.audio.cacheService = null;
    }
}

/*
 * Keeps the owner's cacheService field bound to the cache service: a connection stores the service
 * and selects its cache file, and a disconnect sets the field back to null.
 */
package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio48542CacheConnection implements ServiceConnection {
    final Audio48540 owner;

    Audio48542CacheConnection(Audio48540 audio) {
        this.owner = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.owner.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        // The cache file is selected on every connect, including a reconnect after a disconnect.
        this.owner.cacheService.switchCache("Audio48540_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.owner.cacheService = null;
    }
}

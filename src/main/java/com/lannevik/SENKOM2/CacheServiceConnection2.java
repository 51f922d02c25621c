package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and points it at this player's own cache file, separate from the file
 * Audio47377 uses.
 */
final class CacheServiceConnection2 implements ServiceConnection {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        player.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        player.cacheServiceBound = true;
        // The cache file must be switched before anything else reads the cache through this
        // service.
        player.cacheService.switchCache("Audio47366_cache.dat");
        Audio47366.access$4800();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // The flag is cleared before the follow-up calls run.
        player.cacheServiceBound = false;
        Audio47366.access$7800(player);
        Audio47366.access$4800();
    }

    CacheServiceConnection2(Audio47366 player) {
        this.player = player;
    }

    final Audio47366 player;
}

package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and points it at this player's own cache file, separate from the file
 * Audio47366 uses.
 */
final class AltCacheServiceConnection implements ServiceConnection {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        player.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        player.cacheServiceBound = true;
        // The cache file must be switched before anything else reads the cache through this
        // service.
        player.cacheService.switchCache("Audio47377_cache.dat");
        Audio47377.access$4800();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // The flag is cleared before the follow-up calls run.
        player.cacheServiceBound = false;
        Audio47377.access$7800(player);
        Audio47377.access$4800();
    }

    AltCacheServiceConnection(Audio47377 player) {
        this.player = player;
    }

    final Audio47377 player;
}

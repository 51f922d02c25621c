package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and points it at this player's own cache file, separate from the files
 * the other players use.
 */
final class CacheServiceConnection2 implements ServiceConnection {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        player.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        player.cacheServiceBound = true;
        // The cache file must be switched before anything else reads the cache through this
        // service.
        player.audioCacheService.switchCache("Audio51674_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // The flag is cleared before the follow-up calls run.
        player.cacheServiceBound = false;
        if (player.metadataTask != null) {
            player.metadataTask.cancel(true);
            player.metadataTask = null;
        }
    }

    CacheServiceConnection2(Audio51674 player) {
        this.player = player;
    }

    final Audio51674 player;
}

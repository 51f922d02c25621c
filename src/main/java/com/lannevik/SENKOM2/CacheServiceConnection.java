/*
 * Binds the screen to the cache service. On connect it stores the service and switches it to this
 * screen's cache file. On disconnect it clears the reference, so later users must null-check
 * cacheService.
 */
package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection
{
    final Audio48540 audio;

    CacheServiceConnection(Audio48540 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
        audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        audio.cacheService.switchCache("Audio48540_cache.dat");

    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        audio.cacheService = null;
    }
}

package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection
{
    final Audio47021 audio;

    CacheServiceConnection(Audio47021 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
        audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        audio.cacheServiceBound = true;
        // Every connect selects this activity's own cache file first.
        audio.cacheService.switchCache("Audio47021_cache.dat");

        Audio47021.getClientTag();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0)
    {
        audio.cacheServiceBound = false;
        // A running cache refresh is cancelled here because it relies on cacheService.
        audio.cancelCacheRefresh();
        Audio47021.getClientTag();
    }
}

package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
    final PlayerActivity2 audio;

    CacheServiceConnection3(PlayerActivity2 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder. The cache file is selected right after binding.
        this.audio.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
        this.audio.cacheServiceBound = true;
        this.audio.cacheService.switchCache("Audio48313_cache.dat");
        PlayerActivity2.access$4800();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // The bound flag is cleared before the follow-up calls run.
        this.audio.cacheServiceBound = false;
        PlayerActivity2.access$7800(this.audio);
        PlayerActivity2.access$4800();
    }
}

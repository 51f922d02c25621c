/*
 * Connects the shared Audio47040 to its cache service. On connect it stores the service, marks it
 * bound and switches the service to this screen's cache file. On disconnect it marks the service
 * unbound and drops the pending task.
 */
package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
    final Audio47040 audio;

    CacheServiceConnection3(Audio47040 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder whose getService returns an AudioCacheService, or
        // these casts throw ClassCastException.
        this.audio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        this.audio.cacheServiceBound = true;
        // The file name is fixed, so every connection switches to the same cache file.
        this.audio.audioCacheService.switchCache("Audio47040_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // The bound flag is cleared before the pending task is.
        this.audio.cacheServiceBound = false;
        Audio47040.clearPendingTask(this.audio);
    }
}

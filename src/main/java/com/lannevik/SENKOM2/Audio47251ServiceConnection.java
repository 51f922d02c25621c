package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service for this player and keeps cacheBound in step with the connection.
 */
final class Audio47251ServiceConnection implements ServiceConnection {
	final Audio47332 player;

	Audio47251ServiceConnection(Audio47332 player) {
		this.player = player;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		player.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		player.cacheBound = true;
		// Selects this player's own cache file, so it must follow the assignment above.
		player.audioCacheService.switchCache("Audio47251_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// Android calls this only when the connection drops, not after unbindService.
		player.cacheBound = false;
	}
}

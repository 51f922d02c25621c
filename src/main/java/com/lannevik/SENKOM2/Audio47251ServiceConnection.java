package com.lannevik.SENKOM2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service for this player and keeps cacheServiceBound in step with the connection.
 */
final class Audio47251ServiceConnection implements ServiceConnection {
	final Audio47251 player;

	Audio47251ServiceConnection(Audio47251 player) {
		this.player = player;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		player.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		player.cacheServiceBound = true;
		// Selects this player's own cache file, so it must follow the assignment above.
		player.cacheService.switchCache("Audio47251_cache.dat");
		Audio47251.getPlaybackSettings();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// Android calls this only when the connection drops, not after unbindService.
		player.cacheServiceBound = false;
		Audio47251.stopPlayerUpdates(player);
		Audio47251.getPlaybackSettings();
	}
}

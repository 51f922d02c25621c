package com.lannevik.SENKOM2;

/**
 * Sends the cache map's state changes out as AudioCacheService STATUS_CHANGE broadcasts.
 */
public class ServiceCacheListener implements CacheListener {

	final AudioCacheService service;

	public ServiceCacheListener(final AudioCacheService service) {

		this.service = service;

	}

	@Override
	public void onStatusChanged(String uri, CacheState state) {

		this.service.broadcastStatusChange(uri, state);

	}

}

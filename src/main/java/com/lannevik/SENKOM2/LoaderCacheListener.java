package com.lannevik.SENKOM2;

/**
 * The listener of a map that the loader brought back: the same STATUS_CHANGE broadcasts, through
 * the receiver's service.
 */
public class LoaderCacheListener implements CacheListener {

	final AudioCacheLoaderReceiver receiver;

	public LoaderCacheListener(final AudioCacheLoaderReceiver receiver) {

		this.receiver = receiver;

	}

	@Override
	public void onStatusChanged(String uri, CacheState state) {

		this.receiver.service.broadcastStatusChange(uri, state);

	}

}

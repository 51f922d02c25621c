package com.lannevik.SENKOM2;

/**
 * Told by a CacheStore each time an entry's state is set.
 */
public interface CacheListener {

	void onStatusChanged(String uri, CacheState state);

}

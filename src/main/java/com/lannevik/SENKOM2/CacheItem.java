package com.lannevik.SENKOM2;

/**
 * One cache entry: where the track's file is, how far it got, its state and whether the file is
 * complete.
 */
public class CacheItem {

	String filePath = "";

	int progress;

	CacheState state = CacheState.NONE;

	boolean cached;

	/**
	 * What lookups of an unknown URI answer: no file, state NONE, not cached.
	 */
	public static CacheItem empty() {

		return new CacheItem();

	}

	public boolean isCached() {

		return cached;

	}

	public CacheState getState() {

		return state;

	}

}

package com.lannevik.SENKOM2;

/** Receives the status of a live stream from TrackInfoFetcher. */
interface CacheCallback {
	void onResult(ResultCallback result);

	/** code -1: the status page could not be read; -3: it is not a status page. */
	void onError(String url, int code);
}

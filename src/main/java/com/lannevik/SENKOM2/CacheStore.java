package com.lannevik.SENKOM2;

/**
 * The cache map's contract: one entry per track URI with its file path, progress,
 * state and cached flag. AudioCacheService implements it by delegating to an AudioCacheMap.
 */
public interface CacheStore {

	CacheItem getCacheItem(String uri);

	String getCacheDirPath();

	void setListener(CacheListener listener);

	void setProgress(String uri, int progress);

	void setProgressAndStatus(String uri, int progress, CacheState state);

	void setStatus(String uri, CacheState state);

	void setFilePath(String uri, String path);

	void setCached(String uri, boolean isCached);

	boolean hasItem(String uri);

	boolean isCached(String uri);

	CacheState getStatus(String uri);

	String getFilePath(String uri);

	String getFileName(String uri);

	String getTempPath(String uri);

}

package com.lannevik.SENKOM2;

/**
 * The cache map's contract: one entry per track URI (stringRef) with its file path, progress,
 * state and cached flag. AudioCacheService implements it by delegating to an AudioCacheMap.
 */
public interface CacheStore {

	CacheItem getCacheItem(String stringRef);

	String getCacheDirPath();

	void setListener(CacheListener listener);

	void setProgress(String stringRef, int progress);

	void setProgressAndStatus(String stringRef, int progress, CacheState state);

	void setStatus(String stringRef, CacheState state);

	void setFilePath(String stringRef, String path);

	void setCached(String stringRef, boolean isCached);

	boolean hasItem(String stringRef);

	boolean isCached(String stringRef);

	CacheState getStatus(String stringRef);

	String getFilePath(String stringRef);

	String getFileName(String stringRef);

	String getTempPath(String stringRef);

}

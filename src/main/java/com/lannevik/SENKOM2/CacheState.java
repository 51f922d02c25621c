package com.lannevik.SENKOM2;

/**
 * State of a track in the audio cache; its name() travels in AudioCacheService's STATUS extra.
 */
public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
    PLAYING, STREAMING, STOPPED, PAUSED
}

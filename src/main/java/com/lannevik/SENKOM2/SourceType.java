package com.lannevik.SENKOM2;

/**
 * Where a track comes from; the names are the codes of the AudioNNNNN_track_types arrays.
 * ASSET: a file in the playlist's asset folder. FILE: an audio file at a URL (cacheable).
 * STREAM: a live stream URL. PODCAST: a podcast feed URL, expanded by the playlist manager
 * into one FILE track per episode.
 */
public enum SourceType {
    ASSET, FILE, STREAM, PODCAST;

    public boolean isLiveStream() {
        return this == STREAM;
    }
}

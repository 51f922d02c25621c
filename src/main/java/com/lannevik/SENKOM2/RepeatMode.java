package com.lannevik.SENKOM2;

/**
 * What happens at a track's end: stop at the list's end, repeat the track, or wrap around the list.
 */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}

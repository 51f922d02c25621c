/*
 * Holds lookup tables that turn an enum constant's ordinal into a small case number, for switches
 * over PlayOrder, PlaylistStatus, PlaybackState and RepeatMode. Each array is sized by
 * values().length and filled once in the static initializer. Listed constants get numbers from 1
 * upward, and any constant not listed keeps 0. Example:
 * repeatMode[RepeatMode.ALL_TRACKS.ordinal()] is 3 and
 * playbackState[PlaybackState.Preparing.ordinal()] is 1.
 */
package com.lannevik.SENKOM2;

final class EnumSwitchMap49252 {
    /**
     * Unlike the other three arrays, this one is created at its declaration, before the static
     * block runs.
     */
    static final int[] playOrder = new int[PlayOrder.values().length];
    static final int[] playlistStatus;
    static final int[] playbackState;
    static final int[] repeatMode;

    static {
        try {
            // Each assignment sits in its own try block, so a NoSuchFieldError for one constant
            // leaves only that entry at 0 and the rest are still filled.
            playOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            playOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        playlistStatus = new int[PlaylistStatus.values().length];
        try {
            playlistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            playlistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            playlistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        playbackState = new int[PlaybackState.values().length];
        try {
            playbackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            playbackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            playbackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            playbackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        repeatMode = new int[RepeatMode.values().length];
        try {
            repeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            repeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            repeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}

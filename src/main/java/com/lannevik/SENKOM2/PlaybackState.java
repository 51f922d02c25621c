package com.lannevik.SENKOM2;

/**
 * State of AudioService's player; its name() travels in the STATE extra.
 */
public enum PlaybackState {
    Preparing, Playing, Paused, Stopped
}

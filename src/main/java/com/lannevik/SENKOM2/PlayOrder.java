package com.lannevik.SENKOM2;

/**
 * Order in which a playlist's tracks are played.
 */
public enum PlayOrder {
    SEQUENTIAL, SHUFFLE
}

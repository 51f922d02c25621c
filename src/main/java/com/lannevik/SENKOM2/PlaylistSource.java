package com.lannevik.SENKOM2;

/** How a playlist was made; the players build theirs from their assets and track arrays. */
public enum PlaylistSource {
    AUTOMATIC
}

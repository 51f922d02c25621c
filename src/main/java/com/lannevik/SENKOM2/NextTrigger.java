package com.lannevik.SENKOM2;

/** Why Playlist.moveToNext is called: a user's request, or the end of the playing track. */
public enum NextTrigger {
    MANUAL, TRACK_END
}

package com.lannevik.SENKOM2;

/** State of a PlaylistStore or PlaylistExpander task; CANCELLED may be set from another thread. */
public enum TaskState {
    PENDING, RUNNING, CANCELLED, FAILED, DONE
}

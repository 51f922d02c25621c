package com.lannevik.SENKOM2;

/**
 * Status of a playlist manager's last load, expansion or save; its name() travels in the STATUS extra
 * and is kept in the manager's preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}

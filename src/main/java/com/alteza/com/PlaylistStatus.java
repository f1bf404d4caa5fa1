package com.alteza.com;

/**
 * The playlist manager's status. It is stored by name, so renaming a constant makes a stored
 * status unreadable.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING,
    FRESH,
    STALE,
    NOT_FOUND
}

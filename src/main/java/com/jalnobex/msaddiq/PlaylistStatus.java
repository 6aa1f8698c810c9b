/*
 * A plain enum with no fields or methods; each constant is known only by its name and its
 * position.
 */
package com.jalnobex.msaddiq;

/**
 * The playlist manager's last state, kept in its preferences.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVED,
    ERROR_SAVING
}

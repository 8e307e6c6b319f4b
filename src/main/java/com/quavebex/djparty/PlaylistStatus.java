/*
 * Covers a playlist's loading, expanding and saving stages with their outcomes, plus unknown,
 * fresh, stale and not-found states.
 */
package com.quavebex.djparty;

/**
 * The statuses PlaylistManager sets and persists.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

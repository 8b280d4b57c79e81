package com.torvevio.masnawa;

/**
 * Status of a PlaylistManager's last job, stored by name in its SharedPreferences, so renaming a
 * constant breaks reading values stored earlier.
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

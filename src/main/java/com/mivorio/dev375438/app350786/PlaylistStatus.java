package com.mivorio.dev375438.app350786;

/**
 * What a playlist manager is doing or last did. Persisted and broadcast as its name().
 */
public enum PlaylistStatus {
    /**
     * Names are stored and read back with valueOf, so renaming a constant breaks stored values.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

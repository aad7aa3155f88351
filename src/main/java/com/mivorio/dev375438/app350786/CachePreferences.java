package com.mivorio.dev375438.app350786;

/**
 * The cache settings. The app has no settings screen for them, so they are fixed.
 */
public final class CachePreferences {

    /**
     * Only static accessors; the private constructor keeps the class from being instantiated.
     */
    private CachePreferences() {
    }

    /** Remote files are downloaded into the cache and kept there. */
    public static boolean isCachingEnabled() {
        return true;
    }

    /** Queued downloads are started when a list is synchronised with the cache. */
    public static boolean isAutoQueueEnabled() {
        return true;
    }

    /** Cached files are never deleted without the user asking. */
    public static boolean isAutoDeleteEnabled() {
        return false;
    }
}

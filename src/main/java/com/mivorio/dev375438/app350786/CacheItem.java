package com.mivorio.dev375438.app350786;

/**
 * One entry of an AudioCacheMap: the local file name of a remote track, whether that file is
 * complete, the track's cache or playback status, and its saved play position.
 */
public class CacheItem {

    /** Broadcast and saved as its name(). */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    /**
     * One shared instance is returned for every URI the map lacks. Its fields are public and
     * mutable, so a caller must not write to it, or every missing URI would show the change.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The file in the cache directory is complete. */
    public boolean cached;
    /** The file name inside the cache directory, or "" when none was given yet. */
    public String fileName = "";
    public Status status = Status.NONE;
    /** The saved play position. */
    public int progress;

    /** The item for a URI that the map does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}

package com.mivorio.dev375438.app350786;

/**
 * What AudioCacheService offers to change an entry of its current AudioCacheMap.
 */
public interface AudioCacheApi {

    /** Told of every change of an entry; the key is the track URI. */
    interface StatusListener {
        /**
         * status is the entry's status after the change, also when only progress, file name or
         * completion changed.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setStatus(String key, CacheItem.Status status);

    /** Stores the saved play position. */
    void setProgress(String key, int progress);

    void setProgressWithStatus(String key, int progress, CacheItem.Status status);

    /** Marks the file of the key as complete or not. */
    void setCompleted(String key, boolean downloaded);

    String getFileName(String key);
}

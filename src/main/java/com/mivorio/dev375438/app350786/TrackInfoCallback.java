package com.mivorio.dev375438.app350786;

/**
 * Receives the result of a track info loader. The result may be null.
 */
public interface TrackInfoCallback {
    /**
     * Called on the main thread, from onPostExecute.
     */
    void onTrackInfo(TrackInfo info);
}

package com.mivorio.dev375438.app350786;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's info in the background and hands it to the callback on the main thread. A
 * cancelled loader delivers nothing.
 *
 * @param <P> what the track is read from: a URL or an AssetFileDescriptor
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, TrackInfo> {

    /**
     * Null when a subclass reports its result another way; onPostExecute then does nothing.
     */
    private final TrackInfoCallback callback;

    TrackInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (callback != null) {
            callback.onTrackInfo(info);
        }
    }

    /** The tags of the retriever's data source. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // Each tag is null when the source lacks it.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    /**
     * The IOException is only printed, so releasing in a finally block never throws.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

package com.mivorio.dev375438.app350786;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL. The result is null when the file can't be read.
 */
public class NetworkTrackInfoLoader extends TrackInfoLoader<String> {

    public NetworkTrackInfoLoader(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header-map form takes a remote URL. The map is empty, so no extra headers are
            // sent.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Released on every path, including the null result.
            release(retriever);
        }
    }
}

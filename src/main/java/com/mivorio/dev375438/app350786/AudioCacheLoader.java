/*
 * Each intent is handled in turn on the IntentService worker thread. A file that does not exist is
 * not treated as an error but gets its own broadcast, while a file that exists but cannot be
 * parsed gives ERROR.
 */
package com.mivorio.dev375438.app350786;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files, publishes the map through
 * AudioCacheService.putCacheMap and then broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev375438.app350786.extra.MERGE_AND_DELETE", false);

        String action;
        // getFileStreamPath resolves the name inside the app's private files directory, where the
        // saver's openFileOutput writes the same name.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            action = "com.mivorio.dev375438.app350786.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            // try-with-resources closes the stream even when read throws; a line without five
            // fields, an unknown status or a bad number throws IOException and the action becomes
            // ERROR.
            try (InputStream in = new FileInputStream(file)) {
                // Published before LOADED, because the service's handler reads getCacheMap.
                AudioCacheService.putCacheMap(filename,
                        AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize()));
                action = "com.mivorio.dev375438.app350786.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.mivorio.dev375438.app350786.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev375438.app350786.extra.FILENAME", filename);
        // This flag is not used here; it is only echoed back to the receiver with the result.
        broadcast.putExtra("com.mivorio.dev375438.app350786.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

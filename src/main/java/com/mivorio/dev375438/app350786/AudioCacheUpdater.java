/*
 * Records one finished download in a cache file on the IntentService worker thread, one request at
 * a time. The map to change comes from AudioCacheService when it holds one under the file name,
 * else from the private file, else a new empty map sized by the default cache size; the entry is
 * then updated and the whole map rewritten. A map read or created here has no status listener, so
 * its setter calls notify nobody.
 */
package com.mivorio.dev375438.app350786;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (its map
 * in memory, else the file, else a new map) and writes that file. Broadcasts SAVED or ERROR with
 * all the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.mivorio.dev375438.app350786.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String filename = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.PATH");

        String action = "com.mivorio.dev375438.app350786.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                File file = getFileStreamPath(filename);
                if (file.exists()) {
                    try (InputStream in = new FileInputStream(file)) {
                        // A malformed or unreadable file throws IOException, which skips the
                        // update and reports ERROR.
                        cacheMap = AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
                    }
                } else {
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Only the last path segment is stored, because AudioCacheMap resolves file names
            // against its own directory: PATH ".../cache/audio/host_80_a_b.mp3" stores
            // "host_80_a_b.mp3".
            cacheMap.setCacheFilename(key, new File(path).getName());
            cacheMap.setDownloaded(key, true);
            // Each of the three setters notifies the map's status listener separately, if the map
            // has one.
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cacheMap.write(out);
            }
            action = "com.mivorio.dev375438.app350786.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

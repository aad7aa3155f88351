/*
 * Each request is handled in turn on the IntentService worker thread, which looks the map up by
 * file name in AudioCacheService and rewrites the private file of that name from it. The
 * foreground notification is posted in onCreate, so it is up before the first intent is handled
 * and stays while the queue is worked off.
 */
package com.mivorio.dev375438.app350786;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService published under FILENAME into that file of the app's
 * files, then broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the saver and the updater, on the cache service's channel. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called once per service instance; the IntentService stops itself after its last queued
        // intent, which also ends the foreground state.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.FILENAME");

        // ERROR is the default, so both a missing map and a failed write report ERROR.
        String action = "com.mivorio.dev375438.app350786.AudioCacheSaver.broadcast.ERROR";
        // null means AudioCacheService holds no map under this name, and then nothing is written.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap != null) {
            // MODE_PRIVATE replaces the whole file, so the file matches the map as write produced
            // it, one line per entry.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cacheMap.write(out);
                action = "com.mivorio.dev375438.app350786.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev375438.app350786.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

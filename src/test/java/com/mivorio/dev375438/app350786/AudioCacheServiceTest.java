/*
 * Drives AudioCacheService against a local StreamServer, which is started and stopped around each
 * test. download() sends a request straight to onStartCommand, takes the FileDownloader intent the
 * service started, runs that downloader synchronously and idles the main looper so its broadcasts
 * reach the service. Delete tests replace the AsyncTask executor to control when the background
 * deletion runs. tearDown clears the LocalBroadcastManager singleton so receivers from one test do
 * not stay registered for the next.
 */
package com.mivorio.dev375438.app350786;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix of the actions and extras the service and the downloader read.
     */
    private static final String P = "com.mivorio.dev375438.app350786.";
    /**
     * Served by the local StreamServer. Its last path segment is the expected file name in the
     * directory-target test.
     */
    private static final String REMOTE = "http://localhost:8765/files/Audio40865_remote.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private StreamServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = StreamServer.start();
        // create() runs onCreate, so the service is ready for onStartCommand.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // The singleton keeps every registered receiver, so resetting the static field makes the
        // next getInstance build a fresh, empty one.
        Field instance = androidx.localbroadcastmanager.content.LocalBroadcastManager.class
                .getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * For example action "DOWNLOAD" gives P + "AudioCache.action.DOWNLOAD", with the URI in P +
     * "extra.FROM_URI".
     */
    private static Intent request(String action, String fromUri) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", fromUri);
    }

    /** Sends the request, runs the downloader it starts, and delivers the downloader's broadcasts. */
    private void download(Intent request) {
        service.onStartCommand(request, 0, 1);
        // The service does not download by itself. It starts FileDownloader, whose intent the
        // shadow records and this call takes from the queue.
        Intent downloaderIntent = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), downloaderIntent.getComponent().getClassName());
        // onHandleIntent is called on the test thread, so the download has finished when it
        // returns.
        Robolectric.buildService(FileDownloader.class, downloaderIntent).create().get()
                .onHandleIntent(downloaderIntent);
        // Idling the main looper delivers the downloader's local broadcasts, which update the
        // service's cache item.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadSavesTheFileIntoTheCacheDirectoryAndMarksItDownloaded() {
        download(request("DOWNLOAD", REMOTE));

        File file = new File(service.getFilePath(REMOTE));
        assertEquals(new File(AudioCacheMap.getDirectory()), file.getParentFile());
        // A canonical WAV header is 44 bytes, so a longer file holds audio data beyond the header.
        assertTrue(file.length() > 44);
        assertTrue(service.isCached(REMOTE));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(REMOTE).status);
    }

    @Test
    public void downloadWithAutoplaySendsTheAutoplayIntentOnceTheFileIsThere() {
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        // The PLAY intent is wrapped so the service can start it once the download succeeds.
        PendingIntent autoplay = PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE);
        download(request("DOWNLOAD", REMOTE)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));

        assertTrue(new File(service.getFilePath(REMOTE)).exists());
        // download() already took the downloader's intent, so the next started service must be the
        // autoplay one.
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void deleteRemovesTheFileAndTheCachedMark() {
        download(request("DOWNLOAD", REMOTE));
        File file = new File(service.getFilePath(REMOTE));
        assertTrue(file.exists());

        // Running each AsyncTask body inline makes the deletion finish inside onStartCommand.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Start id 2, following the download's start id 1.
        service.onStartCommand(request("DELETE", REMOTE), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(service.isCached(REMOTE));
        // A deleted file leaves the item in READY, not removed from the map.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(REMOTE).status);
    }

    @Test
    public void aDeleteEndingAfterTheServiceIsDestroyedStillClearsTheCachedMark() {
        download(request("DOWNLOAD", REMOTE));
        File file = new File(service.getFilePath(REMOTE));
        CacheItem item = service.getCacheItem(REMOTE);
        List<Runnable> tasks = new ArrayList<>();
        // Queuing the background work instead of running it lets the test destroy the service
        // before the deletion starts.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        service.onStartCommand(request("DELETE", REMOTE), 0, 2);
        service.onDestroy();

        // Runs the queued deletion after onDestroy. Idling then delivers its result on the main
        // thread.
        tasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        // The item reference was taken before the delete, so this checks the same object the
        // service held.
        assertFalse(item.cached);
    }

    @Test
    public void aDirectoryAsTargetGetsTheFileNamedAfterTheUrl() {
        File dir = new File(app.getCacheDir(), "sounds");
        assertTrue(dir.mkdirs());
        // Goes to the downloader directly, with TO_PATH naming a directory instead of a file.
        Intent intent = new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", REMOTE).putExtra(P + "extra.TO_PATH", dir.getPath());
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);

        // The file inside the directory takes the last segment of the URL as its name.
        assertTrue(new File(dir, "Audio40865_remote.wav").length() > 44);
    }

    @Test
    public void refusedMimeTypeAndServerErrorFailWithNoFileLeft() {
        // Error broadcasts are collected in arrival order, and each pass of the loop removes the
        // first one.
        final List<Intent> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ERROR");
        // A filter may list categories the intent lacks, so this matches both with and without the
        // default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        errors.add(intent);
                    }
                }, filter);

        // One URI answers with a type the cache refuses, the other points at a file the server
        // does not have.
        String[] failing = {"http://localhost:8765/7.html", "http://localhost:8765/files/missing.wav"};
        for (String uri : failing) {
            download(request("DOWNLOAD", uri));

            // The URI is the assertion message, so a failure shows which case broke.
            assertEquals(uri, CacheItem.Status.ERROR, service.getCacheItem(uri).status);
            // The downloader's message goes out with the URI as FILE.
            Intent error = errors.remove(0);
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(uri));
            assertFalse(uri, service.isCached(uri));
            // The cache directory must be empty after each failure, so no partial file is left
            // behind.
            assertEquals(uri, 0, new File(AudioCacheMap.getDirectory()).list().length);
        }
        // Neither failed download started any further service, such as an autoplay intent.
        assertNull(shadowOf(app).getNextStartedService());
    }
}

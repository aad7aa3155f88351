/*
 * Tests every soundboard screen's row menu, with one run per screen class from
 * ScreenHost.screens(). ScreenHost opens the screen, and its pick(row, entry) chooses a numbered
 * menu entry on a row, returning false when that entry is not offered. The AsyncTask executor is
 * replaced so that background work waits in the tasks list until runTasks drains it; a test can
 * therefore look at or cancel a loader before it runs. A StreamServer is started for each test,
 * and its maxListeners and songTitle fields set what the live-stream track info reports.
 */
package com.mivorio.dev375438.app350786;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;

/** The row menu of every soundboard screen: sounds, track info, the cache and the row controls. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SoundboardMenuTest {
    /**
     * The name "{0}" labels each run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenHost.screens();
    }

    /**
     * The screen this run covers; URIs and asset paths use its simple name.
     */
    private final Class<? extends Activity> screen;
    /**
     * Runnables handed to the replaced executor, kept in arrival order.
     */
    private final List<Runnable> tasks = new ArrayList<>();
    private ScreenHost host;
    private Activity activity;
    private StreamServer server;

    public SoundboardMenuTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        server = StreamServer.start();
        // External storage counts as mounted unless a test changes it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background tasks wait in the queue until the test runs them (runTasks).
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        host = new ScreenHost(screen);
        activity = host.open();
    }

    @After
    public void tearDown() throws Exception {
        // A test that stops the server itself sets the field to null, so it is not stopped a
        // second time here.
        if (server != null) {
            server.stop();
        }
        ScreenHost.close();
    }

    /**
     * Takes the entry of the Audio40865 track-files array and replaces that folder name with the
     * screen's simple name, so each screen's run gets its own track URIs.
     */
    private String uri(int position) {
        return activity.getResources().getStringArray(R.array.Audio40865_track_files)[position]
                .replace("Audio40865", screen.getSimpleName());
    }

    /** Runs the background tasks the screen started, then what they post and start. */
    private void runTasks() {
        // Runs the oldest task, then lets the host run what it posted. The loop checks again each
        // time because that follow-up work may queue further tasks.
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
            host.run();
        }
    }

    private void setCanWriteSettings(boolean canWrite) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package to allowed or errored, so
        // the screen sees write-settings access as granted or refused.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void confirm() {
        // Clicks the positive button of the latest alert dialog and idles the main looper, so work
        // posted by the click handler runs before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView info(int id) {
        // Looks up a view in the latest dialog, which is the track info dialog in these tests.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void soundGoesThroughWriteSettingsAndStorageToTheService() {
        // The recording provider takes the service's insert, so an alarm default can be set.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        setCanWriteSettings(false);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);

        // Entry 3 is the alarm sound, as the unmounted-storage toast below shows.
        host.pick(0, 3);
        // The first dialog leads to the write-settings screen, which is started for result with
        // request code 50.
        confirm();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        setCanWriteSettings(true);
        // Once access is granted and the result is delivered, a second dialog is shown because the
        // storage rationale is set to true; confirming it asks for the storage permission.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        confirm();
        // The request code matches the entry picked: 3 here, and 1 for the ringtone in the next
        // test.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(3, new String[] {WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Runs the work started after the grant, which ends with the alarm default being set.
        host.run();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void soundRefusalsShowTheirToasts() {
        setCanWriteSettings(true);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Row 3 is a live stream, and entry 2 (the notification sound) is refused with a toast
        // naming that sound type.
        host.pick(3, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        // A ringtone asked for on a phone, whose permission comes back once the phone is gone;
        // without a phone the menu offers no ringtone at all.
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // With storage denied, asking for a ringtone requests the permission with code 1; the
        // phone type is then set to none before the result arrives.
        host.pick(0, 1);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onRequestPermissionsResult(1, new String[] {WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(host.pick(0, 1));

        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The permission is granted, but storage is unmounted, so the alarm request fails with its
        // own toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.pick(0, 3);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndOfARemoteFile() throws Exception {
        // The data source must match the one the screen builds from the asset (descriptor, start
        // offset and length), or the retriever returns no artist for it.
        try (AssetFileDescriptor fd = activity.getAssets().openFd(screen.getSimpleName() + "/low_tone.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(),
                    fd.getStartOffset(), fd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        }
        // Album metadata is added for row 2's remote URI only, so that dialog is expected to hide
        // its artist heading.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri(2)),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

        // Entry 6 opens track info; its loader waits in tasks until runTasks.
        host.pick(0, 6);
        runTasks();
        assertEquals("Mivorio", info(R.id.artist_text).getText().toString());
        // Headings are hidden for values the source does not have.
        assertEquals(View.GONE, info(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, info(R.id.shoutcast_heading).getVisibility());

        // Robolectric runs onPrepareDialog only when it creates a dialog; a device runs it on
        // every show.
        activity.removeDialog(2);
        host.pick(2, 6);
        runTasks();
        assertEquals("Tones", info(R.id.album_text).getText().toString());
        assertEquals(View.GONE, info(R.id.artist_heading).getVisibility());
    }

    @Test
    public void rotationWhileGettingTheInfoOfAStoredToneEndsInItsTitle() {
        // The info loader is queued but not run when the screen is rotated and recreated.
        host.pick(0, 6);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        host.controller.recreate();
        // Both the host and this test must point at the new activity, since later calls go through
        // them.
        host.activity = activity = host.controller.get();
        // Android prepares the restored progress dialog before the list is back from its manager.
        activity.showDialog(3);
        // host.run lets the list come back first; only then is the waiting loader run.
        host.run();
        runTasks();

        String[] titles = activity.getResources().getStringArray(activity.getResources().getIdentifier(
                screen.getSimpleName() + "_track_titles", "array", activity.getPackageName()));
        // The dialog is expected to show row 0's title from the screen's titles array.
        assertEquals(titles[0], info(R.id.title_text).getText().toString());
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersFigures() {
        server.maxListeners = 7;
        server.songTitle = "Evening tone";
        host.pick(3, 6);
        runTasks();

        // The title ends with the song title the server reports, and the shoutcast section shows
        // its listener figure.
        assertTrue(info(R.id.title_text).getText().toString().endsWith("Evening tone"));
        assertEquals(View.VISIBLE, info(R.id.shoutcast_heading).getVisibility());
        assertTrue(info(R.id.shoutcast_text).getText().toString().contains(
                activity.getString(R.string.metadata_max_listeners, 7)));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoader() {
        host.pick(3, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        // AsyncTask hands its executor a FutureTask, so the queued runnable can be cast to Future
        // to check whether it was cancelled.
        Future<?> loader = (Future<?>) tasks.get(0);

        // Cancelling the progress dialog cancels the loader, so running it afterwards does
        // nothing.
        progress.cancel();
        host.run();
        runTasks();

        assertTrue(loader.isCancelled());
        // No info dialog replaces the progress dialog, and the progress dialog is no longer
        // showing.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void aLiveStreamThatFailedIsNotFetchedAgain() {
        // With the server gone, the first fetch fails; the field is nulled so tearDown skips
        // stopping it.
        server.stop();
        server = null;
        host.pick(3, 6);
        runTasks();
        assertEquals(View.GONE, info(R.id.shoutcast_heading).getVisibility());
        activity.removeDialog(2);

        host.pick(3, 6);
        // The second request queues no loader and shows the dialog at once, still without the
        // shoutcast heading.
        assertTrue(tasks.isEmpty());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, info(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void downloadThenPlayPlaysTheCachedFile() {
        // The cached file path comes from AudioCacheMap. Registering media info for that path lets
        // the shadow player prepare it with ScreenHost.DURATION.
        File cached = AudioCacheMap.getCacheFile(uri(2));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()),
                new ShadowMediaPlayer.MediaInfo(ScreenHost.DURATION, 0));

        // Entry 11 downloads row 2 and then plays it.
        host.pick(2, 11);

        assertTrue(cached.exists());
        assertTrue(host.audio.isPlaying());
        assertEquals(uri(2), host.audio.getCurrentItem().uri);
        // Not streaming means playback uses the cached file rather than the URI.
        assertFalse(host.audio.isStreaming());
    }

    @Test
    public void downloadingADownloadedTrackAgainStartsNoDownloaderAndPlaysItWhenAsked() {
        File cached = AudioCacheMap.getCacheFile(uri(2));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()),
                new ShadowMediaPlayer.MediaInfo(ScreenHost.DURATION, 0));
        ShadowNotificationManager notifications =
                shadowOf(activity.getSystemService(NotificationManager.class));
        List<Notification> whileDownloading = new ArrayList<>();
        // The receiver notes the download notification at each DOWNLOADING broadcast. Adding the
        // default category lets the filter also match a broadcast that carries it.
        IntentFilter downloading = new IntentFilter(ScreenHost.P + "FileDownloader.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                whileDownloading.add(notifications.getNotification(R.id.audio_download_notification));
            }
        }, downloading);
        host.pick(2, 12);
        assertTrue(cached.exists());
        // There is exactly one DOWNLOADING broadcast, the notification exists while it is sent,
        // and it is gone once the download ends.
        assertEquals(1, whileDownloading.size());
        assertNotNull(whileDownloading.get(0));
        assertNull(notifications.getNotification(R.id.audio_download_notification));

        // Downloading the same track again, then choosing play from its cache, is expected to
        // start no FileDownloader service.
        host.pick(2, 12);
        host.select(2, 11);
        for (Intent started : shadowOf(host.app).getAllStartedServices()) {
            assertFalse(started.getComponent().getClassName().endsWith("FileDownloader"));
        }
        host.run();
        assertNull(notifications.getNotification(R.id.audio_download_notification));
        assertTrue(host.audio.isPlaying());
        assertEquals(uri(2), host.audio.getCurrentItem().uri);
        assertFalse(host.audio.isStreaming());
    }

    @Test
    public void downloadThenRestartAndDeleteTheCachedFile() throws Exception {
        File cached = AudioCacheMap.getCacheFile(uri(2));
        host.pick(2, 12);
        assertTrue(cached.exists());
        assertFalse(host.audio.isPlaying());
        // The cache list, audio_cache.dat in the app's files directory, names the downloaded URI.
        File cacheFile = activity.getFileStreamPath("audio_cache.dat");
        assertTrue(new String(Files.readAllBytes(cacheFile.toPath()), StandardCharsets.UTF_8).contains(uri(2)));

        // The app ends and is opened again: its new cache service knows the file from the cache file.
        host.quit();
        host = new ScreenHost(screen);
        activity = host.open();
        // Entry 19 deletes the cached file through a background task. Entry 14 then plays the
        // track, which must stream because no cached file is left.
        host.pick(2, 19);
        runTasks();
        assertFalse(cached.exists());
        host.pick(2, 14);
        assertTrue(host.audio.isStreaming());
    }

    @Test
    public void cancelDownloadAsksTheDownloaderToStop() {
        host.select(2, 12);
        host.select(2, 13);
        List<Intent> started = shadowOf(host.app).getAllStartedServices();
        // The last service started is the downloader's cancel request, carrying the track URI as
        // FROM_URI.
        Intent cancel = started.get(started.size() - 1);
        assertEquals(ScreenHost.P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(uri(2), cancel.getStringExtra(ScreenHost.P + "extra.FROM_URI"));
    }

    @Test
    public void rowMenuPlaysPausesRestartsAndStops() {
        // Entry 14 plays row 1; idling 300 ms advances the shadow player's position above 0.
        host.pick(1, 14);
        assertTrue(host.audio.isPlaying());
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(host.audio.getCurrentPosition() > 0);
        // Pause, stop and restart are offered on the current row only.
        assertFalse(host.pick(0, 16));

        // On the current row, entry 16 pauses, 15 resumes, 18 restarts from position 0 and 17
        // stops.
        host.pick(1, 16);
        assertTrue(host.audio.isPaused());
        host.pick(1, 15);
        assertTrue(host.audio.isPlaying());
        host.pick(1, 18);
        assertEquals(0, host.audio.getCurrentPosition());
        host.pick(1, 17);
        assertTrue(host.audio.isStopped());
    }
}

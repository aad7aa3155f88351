/*
 * Tests that SetRingtoneService, with onHandleIntent called directly, copies a chosen sound into
 * public storage, enters it in the media store and makes it the default for one sound type, or
 * else reports an error and changes nothing. A test ContentProvider registered under the
 * MediaStore authority records every inserted row. A local broadcast receiver collects the
 * service's result broadcasts in the order they are sent. The provider is registered again before
 * each test, and the LocalBroadcastManager singleton is cleared after each one.
 */
package com.mivorio.dev375438.app350786;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's action and extra names; each name is built by appending to it, as in
     * S + "ERROR".
     */
    private static final String S = "com.mivorio.dev375438.app350786.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaProvider media;

    /** The test's media store: it keeps the rows it is given. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Inserted values in insert order, so the first row the service adds is at index 0.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after the add, so the first insert gets id 1; that is why
            // the notification test expects EXTERNAL_CONTENT_URI with id 1 as the default.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Delete, query, getType and update do nothing and return 0 or null, so only inserts
            // leave a trace.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Registering under MediaStore.AUTHORITY sends resolver calls on media URIs to this
        // instance, and the field keeps it so a test can read its rows.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() throws Exception {
        // LocalBroadcastManager keeps its instance in the static mInstance field. Setting that
        // field to null by reflection stops receivers registered in one test from outliving it,
        // and the next test builds a fresh manager.
        Field instance = androidx.localbroadcastmanager.content.LocalBroadcastManager.class
                .getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the service for the item and returns the broadcasts it sent. */
    private List<Intent> setSound(AudioItem item, int type) {
        final List<Intent> broadcasts = new ArrayList<>();
        // One filter takes both result actions, so success and failure land in the same list.
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        broadcasts.add(intent);
                    }
                }, filter);

        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(S + "AUDIO_ITEM", item)
                .putExtra(S + "AUDIO_FOLDER", "Audio40865")
                .putExtra(S + "RINGTONE_TYPE", type);
        // create() runs the service's onCreate. Calling onHandleIntent directly runs the work on
        // the test thread, so it is finished before the next line.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so broadcasts (and the toast)
        // only arrive once it is idled; without this the list stays empty.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    @Test
    public void notificationTypeCopiesTheAssetEntersItAndMakesItTheDefault() throws Exception {
        AudioItem item = new AudioItem("low_tone.wav", "Low tone", "", AudioItem.TrackType.ASSET);
        List<Intent> broadcasts = setSound(item, RingtoneManager.TYPE_NOTIFICATION);

        // Expected copy name: folder, an underscore, then the item's file name, in the public
        // notifications directory; for example "Audio40865" and "low_tone.wav" give
        // "Audio40865_low_tone.wav".
        File copy = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_NOTIFICATIONS), "Audio40865_low_tone.wav");
        // Comparing lengths with the asset at folder/file shows the whole asset was copied.
        try (AssetFileDescriptor asset = app.getAssets().openFd("Audio40865/low_tone.wav")) {
            assertEquals(asset.getLength(), copy.length());
        }

        ContentValues row = media.rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        // Only the flag for the requested type is set; the ringtone and alarm flags are stored as
        // false.
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));

        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // Setting the notification sound leaves the ringtone default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(S + "RINGTONE_SET", broadcasts.get(0).getAction());
        assertEquals(app.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingFileGivesErrorAndLeavesTheDefault() {
        // A REMOTE item whose file is not present; the error reason is expected to name that file.
        AudioItem item = new AudioItem("http://localhost:8765/files/Audio40865_remote.wav",
                "Remote", "", AudioItem.TrackType.REMOTE);
        List<Intent> broadcasts = setSound(item, RingtoneManager.TYPE_ALARM);

        assertEquals(S + "ERROR", broadcasts.get(0).getAction());
        assertTrue(broadcasts.get(0).getStringExtra(S + "REASON").contains("Audio40865_remote.wav"));
        // On error the alarm default stays unset and no media row is inserted.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertTrue(media.rows.isEmpty());
        assertEquals(app.getString(R.string.unable_to_set_ringtone), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Holds two suites run by the Enclosed runner. Managers is run once for each of five screens: it
 * finds the screen's playlist manager class by name, along with its static playlist slot accessors
 * and its onHandleIntent. It calls onHandleIntent directly on the test thread, then idles the main
 * looper so the manager's local broadcasts arrive; each broadcast is recorded as its action suffix
 * plus any status. The status the manager stores is read back from SharedPreferences. Items checks
 * that an AudioItem survives a Parcel round trip.
 */
package com.mivorio.dev375438.app350786;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

@RunWith(Enclosed.class)
public class PlaylistManagerTest {

    /** The LOAD, EXPAND, SAVE and CANCEL flows of each screen's playlist manager. */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Managers {
        /**
         * Prefix of the package; the manager's extra keys sit under PlaylistManager below it.
         */
        private static final String P = "com.mivorio.dev375438.app350786.";
        private static final String EXTRA = P + "PlaylistManager.extra.";

        /** Screen number and the name of the manager's static slot (get/set + name). */
        @ParameterizedRobolectricTestRunner.Parameters(name = "Audio408{0}")
        public static Collection<Object[]> managers() {
            // Each row is a screen number and slot name, e.g. {"70", "Playlist"} gives class
            // Audio40870_PlaylistManager with getPlaylist and setPlaylist.
            return Arrays.asList(new Object[][] {
                    {"65", "SharedPlaylist"}, {"70", "Playlist"}, {"72", "LastPlaylist"},
                    {"73", "CurrentPlaylist"}, {"74", "CurrentPlaylist"}});
        }

        private final Application app = RuntimeEnvironment.getApplication();
        private final String screen;
        private final String prefix;
        private final String file;
        private final Class<? extends Service> managerClass;
        private final Method getSlot, setSlot, onHandleIntent;
        private final List<String> received = new ArrayList<>();
        private Service manager;

        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips the prefix, so a NOT_LOADED broadcast with status NOT_FOUND is recorded
                // as "PLAYLIST_NOT_LOADED NOT_FOUND".
                received.add(intent.getAction().substring((prefix + "broadcast.").length())
                        + (status == null ? "" : " " + status));
            }
        };

        @SuppressWarnings("unchecked")
        public Managers(String number, String slot) throws Exception {
            screen = "Audio408" + number;
            prefix = P + screen + ".PlaylistManager.";
            file = screen + "_playlist.json";
            managerClass = (Class<? extends Service>) Class.forName(P + screen + "_PlaylistManager");
            getSlot = managerClass.getDeclaredMethod("get" + slot);
            setSlot = managerClass.getDeclaredMethod("set" + slot, Playlist.class);
            onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
            // onHandleIntent is protected, so the reflective call needs access turned on.
            onHandleIntent.setAccessible(true);
        }

        @Before
        public void setUp() {
            manager = Robolectric.buildService(managerClass).create().get();
            IntentFilter filter = new IntentFilter();
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
            // The default category is in the filter so broadcasts carrying it still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        }

        @After
        public void tearDown() throws Exception {
            // The slot is static, so it is cleared to keep one test's playlist out of the next.
            setSlot.invoke(null, (Playlist) null);
            Field instance = androidx.localbroadcastmanager.content.LocalBroadcastManager.class
                    .getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }

        private Intent intent(String action) {
            // Every request names this screen's file, e.g. Audio40870_playlist.json.
            return new Intent(prefix + "action." + action, null, app, managerClass)
                    .putExtra(EXTRA + "FILENAME", file);
        }

        private int array(String kind) {
            // Looks up an array by name, e.g. Audio40872_track_titles; the result is 0 if no such
            // array exists.
            return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
        }

        /** The EXPAND intent a screen sends: its four arrays, without saving. */
        private Intent expandIntent() {
            return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        }

        /** Runs one request on the manager as its worker thread would; returns the broadcasts it sent. */
        private List<String> handle(Intent intent) throws Exception {
            // Clears the earlier broadcasts so the returned list holds only those this request
            // caused.
            received.clear();
            onHandleIntent.invoke(manager, intent);
            shadowOf(Looper.getMainLooper()).idle();
            return new ArrayList<>(received);
        }

        private String status() {
            // The preferences name is the prefix without its trailing dot.
            return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                    .getString("STATUS", null);
        }

        private Playlist slot() throws Exception {
            return (Playlist) getSlot.invoke(null);
        }

        /** The empty list a screen hands over before EXPAND. */
        private void setTemplate() throws Exception {
            // Only a name and id are set, so the list starts with no tracks.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
            builder.name = screen + "/playlist";
            builder.id = P + screen;
            setSlot.invoke(null, builder.build());
        }

        private static List<String> tracks(Playlist playlist) {
            List<String> tracks = new ArrayList<>();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                // One string per track, in the same form built from the arrays below, so the two
                // lists compare directly.
                tracks.add(item.uri + "|" + item.title + "|" + item.description + "|" + item.type);
            }
            return tracks;
        }

        @Test
        public void loadWithoutSavedFileAnswersNotLoaded() throws Exception {
            // No file has been saved, so the load reports NOT_FOUND in both the broadcast and the
            // stored status.
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(intent("LOAD")));
            assertEquals("NOT_FOUND", status());
        }

        @Test
        public void expandBuildsTheScreensTracksAndSaveThenLoadGivesThemBack() throws Exception {
            setTemplate();
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), handle(expandIntent()));
            Playlist expanded = slot();
            Resources res = app.getResources();
            String[] files = res.getStringArray(array("files")), titles = res.getStringArray(array("titles")),
                    descriptions = res.getStringArray(array("descriptions")), types = res.getStringArray(array("types"));
            List<String> fromArrays = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                fromArrays.add(files[i] + "|" + titles[i] + "|" + descriptions[i] + "|" + types[i]);
            }
            // EXPAND must yield one track per array entry, in array order, with the screen name as
            // the folder.
            assertEquals(fromArrays, tracks(expanded));
            assertEquals(screen, expanded.folder);

            assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(intent("SAVE")));
            // Clears the slot so the tracks checked next can only come from the saved file.
            setSlot.invoke(null, (Playlist) null);
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(intent("LOAD")));
            assertEquals("FRESH", status());
            assertEquals(fromArrays, tracks(slot()));
            assertTrue(slot().isSameAs(expanded));
        }

        @Test
        public void savedFileOlderThanMaxAgeIsNotLoaded() throws Exception {
            setTemplate();
            handle(intent("SAVE"));
            // Waits 5 ms, so the file is older than the 1 ms max age that follows.
            Thread.sleep(5);
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"),
                    handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
            // A max age of 0 turns the check off: the same file loads.
            assertEquals(Arrays.asList("PLAYLIST_LOADED"),
                    handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
        }

        @Test
        public void corruptSavedFileEndsTheLoadWithErrorLoading() throws Exception {
            // Not JSON, then JSON without tracks: the loader fails without throwing either time.
            for (String text : new String[] {"{", "{\"timestamp\": 1}"}) {
                // Overwrites the manager's file directly with the bad text.
                try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
                    out.write(text.getBytes("UTF-8"));
                }
                assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"),
                        handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
                assertEquals("ERROR_LOADING", status());
            }
        }

        @Test
        public void cancelStopsAnExpand() throws Exception {
            setTemplate();
            handle(expandIntent());
            // Keeps the playlist from the first expand to check that the cancelled one leaves it
            // in place.
            Playlist before = slot();
            // CANCEL acts in onStartCommand, on the main thread, while the worker may be busy.
            manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, managerClass), 0, 1);

            // The CANCEL sent above stops this next EXPAND.
            List<String> broadcasts = handle(expandIntent());
            assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
            assertTrue(broadcasts.contains("ERROR CANCELLED_EXPANDING"));
            assertEquals("CANCELLED_EXPANDING", status());
            // The slot still holds the very object from the first expand, so the cancelled run
            // replaced nothing.
            assertSame(before, slot());
        }

        @Test
        public void cancelBeforeTheFirstExpandReportsOnlyTheCancel() throws Exception {
            setTemplate();
            manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, managerClass), 0, 1);
            // The cancel arrives before any expand, so the single broadcast is the cancel error.
            assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), handle(expandIntent()));
            assertEquals("CANCELLED_EXPANDING", status());
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Items {
        @Test
        public void audioItemSurvivesAParcel() {
            // A live-stream item with the optional artist, album and year fields set, so the copy
            // must keep them all.
            AudioItem item = new AudioItem("http://localhost:8765/live", "Live", "The live stream",
                    AudioItem.TrackType.LIVE_STREAM);
            item.artist = "Artist";
            item.album = "Album";
            item.year = "2020";
            Parcel parcel = Parcel.obtain();
            parcel.writeParcelable(item, 0);
            // Rewinds to the start so the read sees what was just written.
            parcel.setDataPosition(0);
            AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
            parcel.recycle();

            // Checks the copy matches and that its type still reads as a live stream.
            assertTrue(copy.matches(item));
            assertTrue(copy.type.isLiveStream());
            assertEquals(Arrays.asList("Live", "The live stream", "Artist", "Album", "2020"),
                    Arrays.asList(copy.title, copy.description, copy.artist, copy.album, copy.year));
        }
    }
}

/*
 * Tests AudioService under Robolectric by calling onStartCommand directly with action intents and
 * then idling the main looper, so queued work and broadcasts run before each assertion. setUp
 * registers two tone assets and two URLs with ShadowMediaPlayer, each 1000 ms long, and builds a
 * playlist from four resource arrays. It also creates the service and records each state and error
 * broadcast sent through LocalBroadcastManager. endTrack advances the clock by one track length so
 * the shadow player completes the current track. tearDown clears the broadcast manager singleton
 * so each test registers with a new instance.
 */
package com.mivorio.dev375438.app350786;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's action names, broadcast actions and extra keys.
     */
    private static final String P = "com.mivorio.dev375438.app350786.";
    /**
     * Every registered media reports 1000 ms, so idling this long from position 0 ends a track.
     */
    private static final int DURATION = 1000;

    /**
     * Filled on the main looper in send order, so the last element is the latest broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private Playlist playlist;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The host's part: the media the player may open. An asset is known by its offset in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The folder matches the one the playlist below is built with.
        for (String asset : new String[] {"Audio40865/low_tone.wav", "Audio40865/high_tone.wav"}) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(asset)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
            }
        }
        for (String url : new String[] {"http://localhost:8765/files/Audio40865_remote.wav", "http://localhost:8765/live"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        // Builds the playlist from four parallel arrays: files, titles, descriptions and track
        // types.
        playlist = new Playlist.PlaylistBuilder(P + "Audio40865", "Audio40865/playlist_1")
                .addTracks(app, R.array.Audio40865_track_files, R.array.Audio40865_track_titles,
                        R.array.Audio40865_track_descriptions, R.array.Audio40865_track_types)
                .build();
        // create() runs onCreate only; tests then drive the service through onStartCommand.
        service = Robolectric.buildService(AudioService.class).create().get();

        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // The default category is in the filter, so broadcasts that carry it still match; a filter
        // lacking a category the intent carries rejects it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // LocalBroadcastManager keeps one static instance, and it would otherwise carry this
        // test's receiver into the next test.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Tests pass -1 as the index when the action names no track; the start id is always 1.
     */
    private void send(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void endTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    /**
     * Returns null if no state broadcast arrived; a missing player type reads as 0, e.g.
     * "PLAYING/1".
     */
    private String lastState() {
        String state = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast.STATE_CHANGED")) {
                state = intent.getStringExtra(P + "extra.STATE") + "/" + intent.getIntExtra(P + "extra.PLAYER_TYPE", 0);
            }
        }
        return state;
    }

    @Test
    public void playIntentPlaysTheAskedTrackAndBroadcastsTheState() {
        service.setPlaylist(playlist);
        // Index 1 is the second track, whose title is "High tone 1".
        send(service.getPlayAction(), 1);

        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals("High tone 1", service.getNowPlayingText());
        assertEquals("PLAYING/1", lastState());
    }

    @Test
    public void pauseResumeNextAndStop() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // Lets 400 ms of track 0 play, so the resumed position checked below is exactly 400.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals("PAUSED/1", lastState());

        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(400, service.getCurrentPosition());

        send(service.getNextAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // Stop resets the position to -1 and the now-playing text to the no_track string.
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.isActive());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void theEndOfATrackGoesOnByTheRepeatMode() {
        service.setPlaylist(playlist);
        // With ONE_TRACK, the end of track 0 starts track 0 again.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 0);
        endTrack();
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Track 3 streams, and under ALL_TRACKS its end wraps to track 0, so it is the list's last
        // item.
        send(service.getPlayAction(), 3);
        assertTrue(service.isStreaming());
        endTrack();
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With OFF, track 2 moves on to 3, and the end of track 3 stops playback while the index
        // stays 3.
        send(service.getPlayAction(), 2);
        endTrack();
        assertSame(playlist.getItem(3), service.getCurrentItem());
        endTrack();
        assertTrue(service.isStopped());
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void aMissingAssetGivesAnError() {
        // No asset exists under this folder, so opening track 0 fails with an error naming its
        // title.
        playlist.folder = "Missing";
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);

        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals("Unable to play Low tone 1", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void autoplayReloadsTheListThroughItsManagerAndPlaysTheTrack() throws Exception {
        Intent load = new Intent("load").setClassName(app, P + "Audio40865_PlaylistManager");
        // The intent names a playlist the service does not hold yet, plus the PendingIntent that
        // starts its manager with the "load" action.
        Intent play = new Intent(service.getPlayAction())
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());

        // The loaded list is handed over from a thread other than the main one; the idle after
        // join lets the main looper act on it.
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(playlist));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }
}

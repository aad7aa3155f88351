/*
 * Tests what every soundboard screen does outside its row menu, with one run per screen class from
 * ScreenHost.screens(): its list, playback from rows and buttons, the repeat indicator, the
 * options menu, and state kept across a rotation. Each test opens the screen through a new
 * ScreenHost and closes it afterwards. The click, menu and play helpers call host.run after
 * acting, so the work they start is finished before the asserts. Track data is read from resource
 * arrays named after the screen's simple class name.
 */
package com.mivorio.dev375438.app350786;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collection;

/** The jobs of every soundboard screen: its list, playback, buttons and options menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SoundboardScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenHost.screens();
    }

    private final Class<? extends Activity> screen;
    private ScreenHost host;
    private Activity activity;

    public SoundboardScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost(screen);
        activity = host.open();
    }

    @After
    public void tearDown() throws Exception {
        ScreenHost.close();
    }

    private String title(int position) {
        // Reads the title shown in row position's row_title view.
        return ((TextView) host.row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String[] array(String name) {
        // Each screen has its own arrays, so the name is built and resolved at run time; for
        // example "titles" gives the screen's simple name followed by "_track_titles".
        return activity.getResources().getStringArray(activity.getResources()
                .getIdentifier(screen.getSimpleName() + "_track_" + name, "array", activity.getPackageName()));
    }

    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    private void play(int position) {
        host.row(position).performClick();
        host.run();
    }

    private String repeatMode() {
        // Reads REPEAT_MODE from the preferences named P + "SoundBoardActivity", or null if it was
        // never stored.
        return activity.getSharedPreferences(ScreenHost.P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null);
    }

    /** The options menu as the action bar holds it (the screens never call Activity's own onCreateOptionsMenu). */
    private static Menu actionBarMenu(View view) {
        // Searches depth-first and returns the first ActionMenuView's menu. A view that is not a
        // ViewGroup ends the loop at once and yields null.
        if (view instanceof ActionMenuView) {
            return ((ActionMenuView) view).getMenu();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu menu = actionBarMenu(((ViewGroup) view).getChildAt(i));
            if (menu != null) {
                return menu;
            }
        }
        return null;
    }

    private void assertShared(String title) {
        // Sharing starts a text/plain ACTION_SEND whose text is the listening_to string formatted
        // with the title.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.listening_to, title), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void listLoadsThroughItsManagerAndIsSavedWhenTheScreenStops() {
        // The adapter holds 4 rows, and row 1 shows the second entry of the titles array.
        assertEquals(4, ((DetachingRecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(array("titles")[1], title(1));
        // The expanded list was saved once; the stop saves it again.
        File saved = activity.getFileStreamPath(screen.getSimpleName() + "_playlist.json");
        assertTrue(saved.delete());

        // Stopping the screen, then running its work, writes the playlist file again.
        host.controller.pause().stop();
        host.run();

        assertTrue(saved.exists());
    }

    @Test
    public void tapOnARowPlaysThatTrack() {
        host.row(1).performClick();
        host.run();

        assertTrue(host.audio.isPlaying());
        assertEquals(title(1), host.audio.getCurrentItem().title);
    }

    @Test
    public void buttonsPlayPauseSkipAndStop() {
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(title(0), host.audio.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        click(R.id.next);
        assertTrue(host.audio.isPlaying());
        assertEquals(title(1), host.audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(title(0), host.audio.getCurrentItem().title);
        click(R.id.stop);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void aPlaybackErrorShowsInTheStatusText() {
        // The sound server can't be reached.
        ShadowMediaPlayer.addException(DataSource.toDataSource(array("files")[2]), new IOException("unreachable"));

        // Row 2's source throws on load, so playback stops and the status text shows the error
        // with row 2's title.
        play(2);

        assertTrue(host.audio.isStopped());
        assertEquals(activity.getString(R.string.error_unable_to_play, title(2)),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void pausingShowsThePositionReached() {
        // A 5000 ms track is paused after 2500 ms, and the position is shown in whole seconds as
        // 0:02.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(array("files")[2]), new ShadowMediaPlayer.MediaInfo(5000, 0));
        play(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        click(R.id.pause);

        assertEquals("0:02", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void repeatIndicatorCyclesTheModeWithAToast() {
        // Toasts and stored modes pair by index: three clicks from the starting mode go to
        // ONE_TRACK, ALL_TRACKS and then OFF.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], repeatMode());
        }
    }

    @Test
    public void repeatSubmenuSetsTheModeOfThePlayingList() {
        play(0);
        // Choosing repeat-all stores the mode and applies it to the audio service's playing list.
        menu(R.id.repeat_mode_all);

        assertEquals("ALL_TRACKS", repeatMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        // Opened again, the menu ticks the chosen mode.
        Menu options = actionBarMenu(activity.getWindow().getDecorView());
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareFromTheMenuAndFromARowSendsWhatIsListenedTo() {
        play(1);
        menu(R.id.share);
        assertShared(title(1));

        // pick returns true here because share (entry 4) is offered on row 0; it shares row 0's
        // title, not the playing row 1.
        assertTrue(host.pick(0, 4));
        assertShared(title(0));
    }

    @Test
    public void stopFromTheMenuStopsPlayback() {
        play(0);
        menu(R.id.stop);

        assertTrue(host.audio.isStopped());
    }

    @Test
    public void gotoCurrentTrackSaysThereIsNone() {
        // With nothing played, going to the current track only shows a toast.
        menu(R.id.goto_current_track);

        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgainWithItsSpinner() {
        MenuItem refresh = actionBarMenu(activity.getWindow().getDecorView()).findItem(R.id.refresh);
        File saved = activity.getFileStreamPath(screen.getSimpleName() + "_playlist.json");
        assertTrue(saved.delete());

        // host.run is not called yet, so the spinner is still expanded and the EXPAND service
        // request is waiting.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(shadowOf(host.app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        host.run();

        // After the expand runs, the spinner collapses and the playlist file is written again.
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(saved.exists());
    }

    @Test
    public void upGoesHome() {
        // Up starts HomeActivity and finishes this screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsPlaybackAndTheTrackInfoDialog() {
        // Tasks run as soon as they are queued, so the info dialog is filled in without a separate
        // step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        play(0);
        assertTrue(host.pick(0, 6));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(title(0), dialogTitle());

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        host.controller.recreate();
        host.activity = activity = host.controller.get();
        host.run();
        // The framework shows a managed dialog again after recreation; Robolectric's showDialog
        // keeps no such record, so the test does that part.
        activity.showDialog(2);

        assertTrue(host.audio.isPlaying());
        assertEquals(title(0), dialogTitle());
    }

    @Test
    public void aTrackTheLaunchAskedToPlayIsNotPlayedAgainAfterARotation() throws Exception {
        // The first host is quit and closed; the new host opens the screen with an intent asking
        // to play row 1.
        host.quit();
        ScreenHost.close();
        host = new ScreenHost(screen, new Intent(host.app, screen).putExtra("AutoPlayTrack", 1));
        activity = host.open();
        // The launch played row 1. It is then stopped, so a second autoplay after recreation would
        // show as playing.
        assertEquals(title(1), host.audio.getCurrentItem().title);
        click(R.id.stop);

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        host.controller.recreate();
        host.activity = activity = host.controller.get();
        host.run();

        assertTrue(host.audio.isStopped());
    }
}

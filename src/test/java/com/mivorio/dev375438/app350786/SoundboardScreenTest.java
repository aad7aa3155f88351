package com.mivorio.dev375438.app350786;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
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
        return ((TextView) host.row(position).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void listLoadsThroughItsManagerAndIsSavedWhenTheScreenStops() {
        assertEquals(4, ((DetachingRecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        String[] titles = activity.getResources().getStringArray(activity.getResources()
                .getIdentifier(screen.getSimpleName() + "_track_titles", "array", activity.getPackageName()));
        assertEquals(titles[1], title(1));
        // The expanded list was saved once; the stop saves it again.
        File saved = activity.getFileStreamPath(screen.getSimpleName() + "_playlist.json");
        assertTrue(saved.delete());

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
}

/*
 * Checks Up navigation of a MivorioActivity built like the soundboards. Screen supplies a bare
 * view, takes its parent class names from the activity_000_classes array and tests reachability
 * with ParentChecker under the "material" theme. The test expects the action bar to show Up, and
 * the home menu item to start HomeActivity and finish the screen.
 */
package com.mivorio.dev375438.app350786;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {
    /** A screen built like the soundboards: home is its parent, reachable under the material theme. */
    public static class Screen extends MivorioActivity {
        @Override
        protected void setContentView() {
            setContentView(new View(this));
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentChecker().isReachable(this, "material");
        }
    }

    @Test
    public void upLeadsHome() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // DISPLAY_HOME_AS_UP is a bit flag, so it is tested by masking the display options.
        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // android.R.id.home is the item id the action bar's Up button sends.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}

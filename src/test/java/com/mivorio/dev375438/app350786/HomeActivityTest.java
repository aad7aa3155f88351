/*
 * Tests HomeActivity's list of seven entries: entry 3 opens Audio40873, entry 5 links to the app's
 * store page and entry 6 to the developer page. tapAndGetUri clicks an entry and reads the data
 * URI of the activity it starts. The market URI is used only when an app resolves it; otherwise
 * the web link opens, and the installing store's package picks its own link form.
 */
package com.mivorio.dev375438.app350786;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private static final String ID = "com.mivorio.dev375438.app350786";

    /**
     * JUnit makes a new test instance per test, so each test gets a newly set up activity and
     * list.
     */
    private final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    private final ListView list = (ListView) home.findViewById(R.id.activity_000_list);

    private String tapAndGetUri(int position) {
        // Clicks with no view; position and id are the same number.
        list.performItemClick(null, position, position);
        return shadowOf(home).getNextStartedActivity().getDataString();
    }

    @Test
    public void listsSevenEntriesAndAStoreLinkOpensTheMarket() {
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("Soundboard 1", list.getAdapter().getItem(0));
        assertEquals("More apps", list.getAdapter().getItem(6));
        list.performItemClick(null, 3, 3);
        assertEquals(Audio40873.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Registers an activity for the market intent so that it resolves, as when a store app is
        // installed.
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "com.android.vending";
        market.activityInfo.name = "Store";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ID)), market);
        assertEquals("market://details?id=" + ID, tapAndGetUri(5));
    }

    @Test
    public void withoutAMarketAppTheWebLinkOpens() {
        assertEquals("http://play.google.com/store/apps/details?id=" + ID, tapAndGetUri(5));
        assertEquals("http://play.google.com/store/apps/developer?id=Mivorio", tapAndGetUri(6));
    }

    @Test
    public void theInstallingStoreChoosesTheLink() {
        // The installer package set here makes entry 5 open that store's link.
        home.getPackageManager().setInstallerPackageName(ID, "com.amazon.venezia");
        assertEquals("http://www.amazon.com/gp/mas/dl/" + ID, tapAndGetUri(5));

        home.getPackageManager().setInstallerPackageName(ID, "com.sec.android.app.samsungapps");
        assertEquals("samsungapps://ProductDetail/" + ID, tapAndGetUri(5));
    }
}

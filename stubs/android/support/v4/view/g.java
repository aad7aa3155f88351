// Stand-in for the obfuscated support-library MenuItemCompat (android.support.v4.view.g): b expands
// a menu item's action view (the refresh indicator), a collapses it, through the framework MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}

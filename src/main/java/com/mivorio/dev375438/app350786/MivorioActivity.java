package com.mivorio.dev375438.app350786;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens. The framework action bar is the toolbar; Up leads to the first class
 * named by {@link #getParentClassNamesArray()} when {@link #isParentReachable()}.
 */
public abstract class MivorioActivity extends Activity {
    private static final long DELAYED_AD_LOAD_MS = 1000;

    /**
     * Bound to the main looper, so the deferred ad load runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether the app's theme belongs to the named family (e.g. "material"). */
    public static class ParentChecker {
        public ParentChecker() {
        }

        public boolean isReachable(Context context, String theme) {
            int themeId = context.getApplicationInfo().theme;
            // 0 means the application declares no theme, so there is no name to match.
            if (themeId == 0) {
                return false;
            }
            try {
                String name = context.getResources().getResourceEntryName(themeId);
                // Case-insensitive substring match: an entry named "AppTheme_Material" matches
                // "material".
                return name.toLowerCase(Locale.ROOT).contains(theme.toLowerCase(Locale.ROOT));
            } catch (Resources.NotFoundException e) {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so market checks made while the screen is built already see a context.
        MarketIntents.setContext(this);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Removed in onDestroy, so the callback never reaches a destroyed screen.
        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MS);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged on every start, so returning to the screen counts as another view.
        Analytics.trackEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** True asks for a custom window colour; the base applies none. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Palette swatch for the toolbar, -1 for none. The base has no palette source to report. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called by the base a while after onCreate, for the screen's deferred ad load. */
    public void onDelayedAdLoad() {
    }

    /** The base adds no items of its own. Every caller passes true. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return true;
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The object to keep across a configuration change; called from onRetainNonConfigurationInstance. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final so that subclasses keep state only through onRetainCustomNonConfigurationInstance.
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a reachable parent, or with no parent class named, Up falls through to the
        // framework's handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String[] parents = getParentClassNamesArray();
            if (parents != null && parents.length > 0) {
                Intent intent = new Intent().setClassName(this, parents[0]);
                // CLEAR_TOP brings back an existing parent in the task and drops the screens above
                // it instead of stacking a new copy. finish() removes this screen as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}

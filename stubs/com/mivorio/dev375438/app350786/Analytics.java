// Stand-in for the analytics service, which can't be had here: trackEvent only writes the event
// to the log (tag "Analytics").
package com.mivorio.dev375438.app350786;

import android.util.Log;

public class Analytics {
    private static final String TAG = "Analytics";

    public static void trackEvent(String category, String action, String label) {
        Log.d(TAG, category + " / " + action + " / " + label);
    }
}

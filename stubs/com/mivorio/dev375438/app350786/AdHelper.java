// Stand-in for the banner ad service, which can't be had here: no ad is loaded, so the ad layout
// stays empty, and refreshing does nothing.
package com.mivorio.dev375438.app350786;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {
    public static void loadAd(Activity activity, LinearLayout contentAdLayout) {
    }

    public static void refreshAds() {
    }
}

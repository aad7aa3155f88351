package com.mivorio.dev375438.app350786;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Static lookups of app resources; nothing is cached, so each call reads the resources again.
 */
public class AppInfo {
    /** The app's accent colour (res/values/colors.xml). */
    public static int getAccentColor(Context context) {
        return ContextCompat.getColor(context, R.color.accent);
    }

    /** The app's display name; the colour is not used. */
    public static String getAppName(Context context, int color) {
        return context.getString(R.string.app_name);
    }
}

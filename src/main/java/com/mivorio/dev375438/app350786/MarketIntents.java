package com.mivorio.dev375438.app350786;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links. The store that installed the app (PackageManager's installer package) decides which
 * market is asked: Amazon, an alternate market with its own URI scheme, or Google Play.
 */
public class MarketIntents {
    private static final String AMAZON_INSTALLER = "com.amazon.venezia";
    // Alternate markets: installer package and the URI prefix its app opens for a package id.
    private static final String[][] ALTERNATE_MARKETS = {
            {"com.sec.android.app.samsungapps", "samsungapps://ProductDetail/"},
            {"com.huawei.appmarket", "appmarket://details?id="},
    };

    // The application context, set by every screen's onCreate and by the calls that take a
    // context, so the no-argument checks can ask the PackageManager.
    private static Context appContext;

    static void setContext(Context context) {
        // Holding the application context rather than the screen keeps the static field from
        // retaining a destroyed activity.
        appContext = context.getApplicationContext();
    }

    private static String getInstaller() {
        // Until a screen has set the context, both market checks answer false, so links go the
        // Google Play way.
        if (appContext == null) {
            return null;
        }
        try {
            return appContext.getPackageManager().getInstallerPackageName(appContext.getPackageName());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String getAlternatePrefix() {
        String installer = getInstaller();
        for (String[] market : ALTERNATE_MARKETS) {
            // Compared from the constant side, so a null installer matches no row.
            if (market[0].equals(installer)) {
                return market[1];
            }
        }
        return null;
    }

    public static boolean isAmazonMarket() {
        return AMAZON_INSTALLER.equals(getInstaller());
    }

    public static boolean isAlternateMarket() {
        return getAlternatePrefix() != null;
    }

    /** The package id of a "details?id=..." sublink, or "" when it names none. */
    public static String extractPackageId(String sublink) {
        if (sublink == null || !sublink.startsWith("details?")) {
            return "";
        }
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id == null ? "" : id;
    }

    /** The installing alternate market's URI for the sublink, or "" when it has none. */
    public static String getMarketUri(Context context, String sublink) {
        setContext(context);
        String prefix = getAlternatePrefix();
        String id = extractPackageId(sublink);
        if (prefix == null || id.length() == 0) {
            return "";
        }
        return prefix + id;
    }

    /** Opens the market URI, or the web URI when no app handles the market URI. */
    public static void openMarket(Context context, String marketUri, String webUri) {
        setContext(context);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
        // Starting an activity from a context that is not an activity requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The web URI is swapped in before starting, so the catch below covers only the case where
        // nothing handles the resulting URI.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse(webUri));
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }
}

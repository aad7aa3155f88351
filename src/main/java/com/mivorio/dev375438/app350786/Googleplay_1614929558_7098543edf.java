package com.mivorio.dev375438.app350786;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1614929558_7098543edf {
    public void runIntent(Context context) {
        String uri = "market://";
        String sublink = context.getApplicationContext().getResources()
                .getString(R.string.Googleplay_1614929558_7098543edf_sublink);
        if (MarketIntents.isAmazonMarket()) {
            String id = MarketIntents.extractPackageId(sublink);
            // When no package id can be extracted, a toast replaces the market launch.
            if (id.length() > 0) {
                String customMarket = "amzn://apps/";
                uri = customMarket + id;
                String webUri = "http://www.amazon.com/gp/mas/dl/";
                webUri += id;
                MarketIntents.openMarket(context, uri, webUri);
                Analytics.trackEvent("Market", uri, null);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (MarketIntents.isAlternateMarket()) {
            uri = MarketIntents.getMarketUri(context, sublink);
            // A null or empty URI from getMarketUri opens and tracks nothing.
            if (uri != null && !uri.equals("")) {
                MarketIntents.openMarket(context, uri, uri);
                Analytics.trackEvent("Market", uri, null);
            }
            return;
        }
        uri += sublink;
        String webUri = "http://play.google.com/store/";
        if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
            webUri += "apps/";
        } else if (sublink.startsWith("dev?")) {
            webUri = "https://play.google.com/store/apps/";
        }
        webUri += sublink;
        MarketIntents.openMarket(context, uri, webUri);
        Analytics.trackEvent("Market", uri, null);
    }
}

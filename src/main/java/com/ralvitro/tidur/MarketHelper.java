/*
 * Gathers static store-link helpers: a device check by manufacturer, fixed answers for the absent
 * alternative store, a Play-to-Amazon path conversion, and the launch of a link with a web
 * fallback.
 */
package com.ralvitro.tidur;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens the store links: the store app where one handles the link, else the web page.
 */
public class MarketHelper {

    /**
     * @return whether this is an Amazon device, whose store is Amazon's
     */
    public static boolean isAmazon() {
        // Compares the build's manufacturer string ignoring case, so "amazon" matches too.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * This app is published on Google Play and Amazon only.
     */
    public static boolean isAlternativeMarket() {
        return false;
    }

    /**
     * @return the alternative store's link, or null as there is none (see {@link #isAlternativeMarket()})
     */
    public static String getAlternativeMarketLink(Context context, String link) {
        return null;
    }

    /**
     * Makes the Amazon path of a Play link: "details?id=PACKAGE" gives "android?p=PACKAGE".
     *
     * @return the path, or "" when the link names no app
     */
    public static String getAmazonId(String link) {
        String prefix = "details?id=";
        // The length test makes the bare prefix "details?id=" give "" rather than "android?p=".
        if (link.startsWith(prefix) && link.length() > prefix.length()) {
            return "android?p=" + link.substring(prefix.length());
        }
        return "";
    }

    /**
     * Opens the link with the app that handles it, or the web link when no app does.
     */
    public static void openLink(Context context, String link, String webLink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // No installed activity handles the link, e.g. no store app, so the web link is started
        // instead, without that check.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
        }
        // Needed because the context may not be an activity, and starting an activity from any
        // other context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

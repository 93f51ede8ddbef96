/*
 * Small static helpers for what the screens display about the app: its launcher label and the
 * theme's accent colour.
 */
package com.ralvitro.tidur;

import android.content.Context;

/**
 * The app's name and colours as the screens show them.
 */
public class AppUtils {

    /**
     * @param color the accent colour from {@link #getAccentColor(Context)}; the share text is
     *              plain text, so it carries no colour
     * @return the app's name, which the screens share when no track is at hand
     */
    public static String getAppName(Context context, int color) {
        // Resolves the application label through the package manager, which turns a label resource
        // into its text.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /**
     * @return the theme's accent colour
     */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }
}

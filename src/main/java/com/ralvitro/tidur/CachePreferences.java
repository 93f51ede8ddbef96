/*
 * Answers the screens' cache checks with constants, so downloading, use of cached files and
 * automatic starting of queued downloads are always on.
 */
package com.ralvitro.tidur;

/** The app's download-cache settings, fixed when the app is built. */
public final class CachePreferences {
    private CachePreferences() {
    }

    /** Tracks may be downloaded into the cache and deleted from it. */
    public static boolean isAllowed() {
        return true;
    }

    /** Downloaded files are used; when off, the screens mark cached items as not downloaded. */
    public static boolean isCachingEnabled() {
        return true;
    }

    /** The screens start the downloads of the items still queued. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}

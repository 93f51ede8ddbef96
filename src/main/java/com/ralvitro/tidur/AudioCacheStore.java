/*
 * Contract for the per-URI download cache: readers for a track's state, path and download flag,
 * setters that update them, and one listener told of status changes.
 */
package com.ralvitro.tidur;

/** The download cache, keyed by the remote track's URI. */
public interface AudioCacheStore {
    void setListener(StatusListener listener);

    /**
     * In AudioCacheMap an unknown URI yields a shared empty item rather than null.
     */
    CacheItem getItem(String fromUri);

    boolean contains(String fromUri);

    /** The track's file has been downloaded. */
    boolean isCached(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getPath(String fromUri);

    String getFileName(String fromUri);

    String getCacheDirectory();

    /** The path a download of the track is stored at. */
    String createPath(String fromUri);

    void setProgress(String fromUri, int progress);

    void setItemStatusWithProgress(String fromUri, int progress, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setPath(String fromUri, String path);

    void setDownloaded(String fromUri, boolean isDownloaded);
}

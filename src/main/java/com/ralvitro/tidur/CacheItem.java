/*
 * Holds one track's cache record as public mutable fields, serializable so it can be stored or
 * passed whole; empty() hands out the same shared default instance (empty path, state NONE) every
 * time.
 */
package com.ralvitro.tidur;

import java.io.Serializable;

/**
 * One entry of the download cache: where the remote track is stored, whether its file is downloaded,
 * the download progress and the track's state.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final CacheItem EMPTY = new CacheItem();

    public enum CacheState {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED}

    public String path = "";
    public boolean downloaded;
    public int progress;
    public CacheState state = CacheState.NONE;

    /** The item of a track that is not in the cache. */
    public static CacheItem empty() {
        return EMPTY;
    }
}

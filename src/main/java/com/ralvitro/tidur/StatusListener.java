/*
 * Reports a cached track's new CacheState, keyed by its source URI.
 */
package com.ralvitro.tidur;

/** Told when the state of a cached track changes. */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}

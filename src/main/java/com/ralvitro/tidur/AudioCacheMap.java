/*
 * Download-cache state kept per remote URI, in insertion order. Readers such as getItem, isCached
 * and getPath never add entries and fall back to CacheItem.empty() for unknown URIs, while every
 * setter creates the entry on first use. Status changes reach the single StatusListener, if one is
 * set. The map travels in a Parcel and on disk as the same serialised LinkedHashMap, and that is
 * how AudioCacheLoader and AudioCacheSaver exchange it.
 */
package com.ralvitro.tidur;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * The download cache in memory: one {@link CacheItem} per remote URI. The files go to the app's folder on
 * external storage; the map itself is passed between services as a Parcelable and stored in the app's files.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    final LinkedHashMap<String, CacheItem> items;
    private StatusListener listener;

    public AudioCacheMap() {
        this(new LinkedHashMap<String, CacheItem>());
    }

    AudioCacheMap(final LinkedHashMap<String, CacheItem> items) {
        this.items = items;
    }

    /**
     * Get-or-create: the first setter call for a URI inserts a new CacheItem, and later calls
     * update that same object.
     */
    private CacheItem item(final String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) items.put(fromUri, item = new CacheItem());
        return item;
    }

    @Override
    public void setListener(final StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public CacheItem getItem(final String fromUri) {
        final CacheItem item = items.get(fromUri);
        // Unknown URIs get the shared empty item and are not added, so contains stays false for
        // them.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public boolean contains(final String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(final String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(final String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getPath(final String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getFileName(final String fromUri) {
        return new File(getPath(fromUri)).getName();
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ralvitro.tidur/cache/audio").getPath();
    }

    @Override
    public String createPath(final String fromUri) {
        // The last path segment, or null when the URI has no path, in which case the name audio is
        // used. Integer.toHexString prints the hash unsigned, so a hash of 255 with the segment
        // song.mp3 gives ff_song.mp3, and a negative hash gives eight hex digits.
        final String name = Uri.parse(fromUri).getLastPathSegment();
        // The hash keeps tracks of the same name from different places apart
        return new File(getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" +
                ((name != null) ? name : "audio")).getPath();
    }

    @Override
    public void setProgress(final String fromUri, final int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public void setItemStatusWithProgress(final String fromUri, final int progress,
                                          final CacheItem.CacheState status) {
        // Progress is set first, so a listener notified by setStatus already sees the new
        // progress.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(final String fromUri, final CacheItem.CacheState status) {
        final CacheItem item = item(fromUri);
        // Setting the status an item already has changes nothing and fires no callback.
        if (item.state != status) {
            item.state = status;
            if (listener != null) listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setPath(final String fromUri, final String path) {
        item(fromUri).path = path;
    }

    @Override
    public void setDownloaded(final String fromUri, final boolean isDownloaded) {
        item(fromUri).downloaded = isDownloaded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Written as one serialised map; CREATOR reads it back with readSerializable in the same
        // form.
        dest.writeSerializable(items);
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @SuppressWarnings("unchecked")
        @Override
        public AudioCacheMap createFromParcel(final Parcel source) {
            return new AudioCacheMap((LinkedHashMap<String, CacheItem>) source.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}

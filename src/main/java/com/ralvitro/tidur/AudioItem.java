/*
 * A playable track: its uri, title, description and Source, plus the artist, album and year set
 * after construction. matches defines track identity by uri, source and title, and the shared
 * empty item matches nothing. The Parcelable code writes and reads the fields in one fixed order.
 */
package com.ralvitro.tidur;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a {@link Playlist}. An asset's uri is its path inside the playlist's asset folder;
 * a remote file's or a live stream's uri is its http URL.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the screens' {@code _types} arrays name it ("asset", "remote", "live"). */
    public enum Source {
        ASSET, REMOTE, LIVE;

        public boolean isAsset() {
            return this == ASSET;
        }

        public boolean isRemote() {
            // True for both REMOTE and LIVE, since both are addressed by URL.
            return this != ASSET;
        }

        public boolean isLive() {
            return this == LIVE;
        }

        /** The source a {@code _types} entry names, e.g. "live" gives LIVE. */
        static Source fromType(String type) {
            // Trimmed and upper-cased with Locale.US, so the result does not depend on the device
            // locale; an unknown name makes valueOf throw IllegalArgumentException.
            return valueOf(type.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * Shared instance with a null uri, which matches excludes by identity.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", Source.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A sentinel that matches no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source.isAsset();
    }

    /** The uri is an http URL: it can be shared and shown. */
    public boolean isRemote() {
        return source.isRemote();
    }

    /** A remote file (not a live stream) that the cache can download. */
    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    /** The same track: same uri, source and title. The empty item matches nothing. */
    public boolean matches(AudioItem other) {
        // Identity is checked first, so an item matches itself even with a null uri, unless it is
        // the empty item; otherwise a null uri never matches. Titles are compared null-safely, so
        // two REMOTE items with the same URL but titles X and Y do not match.
        return other == this ? this != EMPTY
                : other != null && other != EMPTY && uri != null
                && uri.equals(other.uri) && source == other.source
                && TextUtils.equals(title, other.title);
    }

    /** Null-safe {@link #matches}: two nulls are the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first argument matches only null, and a null second argument never matches a real
        // item.
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The source goes by its name and comes back through valueOf; the read side must keep
        // exactly this order.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

/*
 * An immutable snapshot of a stream's status counts and its current song, plus one shared all-zero
 * instance that stands for "no result".
 */
package com.ralvitro.tidur;

/**
 * What a live stream's server tells about the stream on its status page: listener counts, whether
 * the stream is on air (non-zero = online), its bitrate and the song now playing.
 */
public class PlaylistResult {

    /**
     * All counts are zero, so online reads as off air, and the song title is empty.
     */
    private static final PlaylistResult EMPTY = new PlaylistResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    PlaylistResult(int currentListeners, int online, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The one "no result" instance; callers compare with it by reference. */
    public static PlaylistResult empty() {
        return EMPTY;
    }

    /** The current song, "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}

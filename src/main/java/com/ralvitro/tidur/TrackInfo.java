/*
 * Immutable holder of three tag strings, built only within this package; readers must check each
 * one for null.
 */
package com.ralvitro.tidur;

/** File tags of a track, as the track-info dialog shows them; a tag that is not there is null. */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}

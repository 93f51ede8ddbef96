/*
 * A one-method callback that metadata tasks such as StreamMetadataTask call with their result.
 */
package com.ralvitro.tidur;

/** Receives, on the main thread, the file tags a metadata task read, or null when it read none. */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo trackInfo);
}

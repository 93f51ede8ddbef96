/*
 * Reads the tags of a file given by its URL. load hands readTags a Source that points the
 * retriever at that URL, and deliver passes the result on to the listener as a TrackInfo.
 */
package com.ralvitro.tidur;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the file tags of a remote file by its URL. */
public class StreamMetadataTask extends MetadataTask<String> {

    private final TrackInfoListener listener;

    public StreamMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object load(final String url) {
        return readTags(new Source() {
            @Override
            public void open(MediaMetadataRetriever retriever) {
                // The form with headers is the one that takes network URLs.
                retriever.setDataSource(url, new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void deliver(Object result) {
        // The result is cast to TrackInfo; a null result passes through as null.
        listener.onTrackInfo((TrackInfo) result);
    }
}

/*
 * Metadata task for a bundled asset. load points a MediaMetadataRetriever at the descriptor's byte
 * range through readTags, and deliver hands the resulting TrackInfo to the listener given at
 * construction.
 */
package com.ralvitro.tidur;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the file tags of an app asset opened by the screen; closes the descriptor when done. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object load(final AssetFileDescriptor fd) {
        try {
            return readTags(new Source() {
                @Override
                public void open(MediaMetadataRetriever retriever) {
                    // The offset and length select the asset's own bytes inside the shared file
                    // that the descriptor opens.
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            });
        } finally {
            try {
                // Runs whether readTags returns or throws, so the descriptor never outlives the
                // read.
                fd.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }

    @Override
    protected void deliver(Object result) {
        listener.onTrackInfo((TrackInfo) result);
    }
}

/*
 * Splits an AsyncTask into load, run on the worker thread, and deliver, run on the main thread
 * with load's return value. Both AsyncTask hooks are final, so subclasses fill in only these two.
 * readTags is a shared helper for subclasses that read tags through MediaMetadataRetriever.
 */
package com.ralvitro.tidur;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info lookups: a task takes one parameter, works on it in the background and
 * hands its result to its listener on the main thread. The screens keep it only to cancel it.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {

    @Override
    @SafeVarargs
    protected final Object doInBackground(P... params) {
        // Only the first parameter is used, so execute must be given at least one.
        return load(params[0]);
    }

    @Override
    protected final void onPostExecute(Object result) {
        deliver(result);
    }

    /** Runs in the background. */
    protected abstract Object load(P param);

    /** Runs on the main thread with what load returned. */
    protected abstract void deliver(Object result);

    /**
     * Opens a retriever on a source (the subclass's setDataSource call) and reads its tags: null
     * when the source cannot be read or has none of them.
     */
    static TrackInfo readTags(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.open(retriever);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Any one tag is enough for a result; the others stay null in it.
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new TrackInfo(artist, album, year);
        } catch (RuntimeException e) {
            // Unreachable, or not a media file the retriever can read.
            return null;
        } finally {
            // release runs on every path, and a failure in it is ignored so it cannot replace the
            // value being returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Nothing more to free.
            }
        }
    }

    /**
     * Lets each caller choose how the retriever gets its data, e.g. a file path or a URL, before
     * the shared reading runs.
     */
    interface Source {
        void open(MediaMetadataRetriever retriever);
    }
}

/*
 * Deletes each path with File.delete on AsyncTask's worker thread and hands the combined result to
 * the callback on the main thread.
 */
package com.ralvitro.tidur;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and reports to its callback whether all of them went. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean success = true;
        // &= keeps going after a failure, so every path is tried; one false makes the whole result
        // false, and no paths at all gives true.
        for (final String path : paths) success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        callback.onResult(success);
    }
}

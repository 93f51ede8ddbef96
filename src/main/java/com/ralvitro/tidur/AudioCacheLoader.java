/*
 * Background service that deserialises the cache map from a private app file and reports by
 * broadcast whether it loaded, was cancelled or failed. The broadcast carries the file name, and
 * it also carries the map whenever one was built.
 */
package com.ralvitro.tidur;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.util.LinkedHashMap;

/**
 * Reads the cache map from the file FILENAME in the app's files and broadcasts it (AUDIO_CACHE). A file not
 * written yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.ralvitro.tidur.extra.FILENAME");
        AudioCacheMap cache = null;
        String result = "LOADED";
        // try-with-resources closes the stream on every path.
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(fileName))) {
            cache = new AudioCacheMap((LinkedHashMap<String, CacheItem>) in.readObject());
        } catch (FileNotFoundException e) {
            // FileNotFoundException and InterruptedIOException are IOExceptions, so they must be
            // caught before the general case; a missing file still reports LOADED, with a new
            // empty map.
            cache = new AudioCacheMap();
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // ClassCastException covers a stored object that is not a LinkedHashMap; the cache
            // stays null here, so no AUDIO_CACHE extra is sent.
            result = "ERROR";
        }
        final Intent broadcastIntent = new Intent("com.ralvitro.tidur.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralvitro.tidur.extra.FILENAME", fileName);
        if (cache != null) broadcastIntent.putExtra("com.ralvitro.tidur.extra.AUDIO_CACHE", cache);
        sendBroadcast(broadcastIntent);
    }
}

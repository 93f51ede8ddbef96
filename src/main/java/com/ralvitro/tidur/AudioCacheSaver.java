/*
 * Background service that serialises the map's items from the AUDIO_CACHE extra into a private app
 * file, replacing its contents. It broadcasts SAVED, CANCELLED or ERROR with the file name, so
 * receivers can tell which save finished.
 */
package com.ralvitro.tidur;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectOutputStream;

/** Writes the cache map (AUDIO_CACHE) to the file FILENAME in the app's files and broadcasts the outcome. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.ralvitro.tidur.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.ralvitro.tidur.extra.AUDIO_CACHE");
        String result = "SAVED";
        // MODE_PRIVATE overwrites any earlier file, and try-with-resources closes the stream even
        // when the write fails.
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
            out.writeObject(cache.items);
        } catch (InterruptedIOException e) {
            // Caught before IOException, its superclass, so an interrupted write reports
            // CANCELLED.
            result = "CANCELLED";
        } catch (IOException e) {
            result = "ERROR";
        }
        final Intent broadcastIntent = new Intent("com.ralvitro.tidur.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralvitro.tidur.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
}

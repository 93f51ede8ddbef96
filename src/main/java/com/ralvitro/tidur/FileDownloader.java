/*
 * Runs one download at a time on the IntentService worker thread, while cancel requests are
 * checked on the main thread as they arrive. The two sides share currentUri and cancelled:
 * onHandleIntent sets them before connecting, the read loop polls cancelled between chunks, and
 * finally clears currentUri. Every outcome is a broadcast whose action ends in its name
 * (DOWNLOADING, DOWNLOADED, CANCELLED, ERROR) and that carries the source URI.
 */
package com.ralvitro.tidur;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to the file TO_PATH, asking for ACCEPT_HEADER and refusing an answer of one of the
 * UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING when the file starts, then DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE). The CANCEL action (FROM_URI) stops the running download of that URI.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.ralvitro.tidur.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.ralvitro.tidur.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ralvitro.tidur.extra.TO_PATH";
    /**
     * The URI being downloaded now, or null when idle; written on the worker thread and read in
     * onStartCommand on the main thread.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A cancel must reach the running download, so it is taken here, not after it in the queue
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()) && (currentUri != null) &&
                currentUri.equals(intent.getStringExtra(EXTRA_FROM_URI))) cancelled = true;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel intent was already acted on in onStartCommand, so when its turn in the queue
        // comes it does nothing.
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) return;
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String accept = intent.getStringExtra("com.ralvitro.tidur.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptable =
                intent.getStringArrayListExtra("com.ralvitro.tidur.extra.UNACCEPTABLE_MIME_TYPES");
        final File file = new File(toPath);
        // Reset so a cancel aimed at an earlier download cannot stop this one; a cancel for a URI
        // that is not the current one has no effect.
        cancelled = false;
        currentUri = fromUri;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // A non-200 answer goes to the catch below as an IOException whose message is the code
            // and reason, e.g. "404 Not Found".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            final String type = connection.getContentType();
            // Keeps the media type without parameters, e.g. "Audio/MPEG; charset=x" gives
            // "audio/mpeg"; no Content-Type gives "".
            final String mimeType = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            // Refused before the file is opened, so nothing is written; finally still disconnects
            // and clears currentUri.
            if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                sendBroadcast(broadcast("ERROR", fromUri).putExtra("com.ralvitro.tidur.extra.ERROR_MESSAGE",
                        getString(R.string.download_refused, fromUri, mimeType)));
                return;
            }
            sendBroadcast(broadcast("DOWNLOADING", fromUri).putExtra(EXTRA_TO_PATH, toPath));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                // cancelled is checked before each read, so a cancel stops the copy after at most
                // one more 8192-byte chunk.
                for (int n; !cancelled && ((n = in.read(buffer)) != -1); ) out.write(buffer, 0, n);
            }
            // The streams are closed by now, so the partial file can be deleted.
            if (cancelled) {
                file.delete();
                sendBroadcast(broadcast("CANCELLED", fromUri));
            } else sendBroadcast(broadcast("DOWNLOADED", fromUri).putExtra(EXTRA_TO_PATH, toPath)
                    .putExtra("com.ralvitro.tidur.extra.AUTOPLAY",
                            intent.getBooleanExtra("com.ralvitro.tidur.extra.AUTOPLAY", false)));
        } catch (IOException e) {
            // Also reached for a malformed URL or a failed read; the file may not exist yet, and
            // delete then just returns false.
            file.delete();
            sendBroadcast(broadcast("ERROR", fromUri).putExtra("com.ralvitro.tidur.extra.ERROR_MESSAGE",
                    getString(R.string.download_failed, fromUri, e.getMessage())));
        } finally {
            if (connection != null) connection.disconnect();
            currentUri = null;
        }
    }

    private static Intent broadcast(final String what, final String fromUri) {
        return new Intent("com.ralvitro.tidur.FileDownloader.broadcast." + what)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FROM_URI, fromUri);
    }
}

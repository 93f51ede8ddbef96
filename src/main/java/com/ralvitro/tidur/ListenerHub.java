/*
 * Fetches and parses a stream server's status page in the background through MetadataTask. load
 * leaves the stream URL and any error code in fields, which deliver reads afterwards on the main
 * thread. failed() is the only place that sets the code, so a successful task reports through
 * onResult alone.
 */
package com.ralvitro.tidur;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's SHOUTcast-style status page, "7.html" next to
 * the stream (same host, port and folder). The page's body is one line,
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE (the title may hold commas). The result goes
 * to the listener on the main thread; a page that cannot be had (code -1) or read (code -3) is
 * first reported with the stream's URL, then PlaylistResult.empty() follows.
 */
public class ListenerHub extends MetadataTask<String> {

    public interface Listener {
        void onResult(PlaylistResult result);

        void onError(String message, int code);
    }

    static final int ERROR_NO_PAGE = -1;
    static final int ERROR_UNREADABLE = -3;

    private final Listener listener;
    private String streamUrl;
    /**
     * Stays 0 unless failed() ran; both error codes are negative.
     */
    private int errorCode;

    public ListenerHub(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object load(String url) {
        streamUrl = url;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
            // SHOUTcast servers answer a non-browser client with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return failed(ERROR_NO_PAGE);
            }
            String page;
            try {
                page = read(connection.getInputStream());
            } catch (IOException e) {
                return failed(ERROR_UNREADABLE);
            }
            PlaylistResult result = parse(page);
            // A page without the seven fields counts as unreadable rather than missing.
            return result != null ? result : failed(ERROR_UNREADABLE);
        } catch (IOException e) {
            // A malformed URL or no server there.
            return failed(ERROR_NO_PAGE);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private PlaylistResult failed(int code) {
        errorCode = code;
        return PlaylistResult.empty();
    }

    @Override
    protected void deliver(Object result) {
        if (errorCode != 0) {
            listener.onError(streamUrl, errorCode);
        }
        listener.onResult((PlaylistResult) result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The whole body is buffered and decoded as UTF-8; the stream is closed in finally
            // even when a read fails.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The body's seven fields, or null when the page does not hold them. */
    static PlaylistResult parse(String page) {
        // The lowercased copy only locates the tags, so <BODY> matches too; the fields are cut
        // from the original page to keep the title's case.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // A missing <body>, a missing </body> (end is -1) or tags in the wrong order all give
        // null.
        if (start < 0 || end < start) {
            return null;
        }
        // Limit 7 leaves commas inside the title, e.g. "5,1,12,100,9,128,Artist - Song, Live"
        // gives six numbers and the title "Artist - Song, Live".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new PlaylistResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            // Any of the first six fields that is not a whole number, e.g. an empty one, gives
            // null.
            return null;
        }
    }
}

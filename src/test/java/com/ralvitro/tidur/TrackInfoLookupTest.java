/*
 * Tests the app's two track-info lookups against a StreamServer running in-process on loopback.
 * ListenerHub is expected to turn a stream URL into the parsed status page served beside it, and
 * StreamMetadataTask to turn a remote file URL into its tags, which are supplied through
 * Robolectric's metadata retriever shadow. Each lookup goes through run, which executes the
 * AsyncTask and pumps the main looper. The lookUp helpers pass in listeners that append whatever
 * they receive to a list, and the assertions compare that list.
 */
package com.ralvitro.tidur;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The track-info lookups: a live stream's status page, and a remote file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

    /**
     * One server is shared by both tests for the whole class, so its listener counters and its
     * title clock carry over from test to test.
     */
    private static StreamServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so every URL in the tests must be built with
        // server.url.
        server = StreamServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs a task and returns, in order, what its listener got on the main thread. */
    private static <P> List<Object> run(AsyncTask<P, ?, ?> task, P param, List<Object> got) throws Exception {
        task.execute(param);
        // Polls every 20 ms for at most 10 s and stops as soon as the listener has recorded
        // anything; on timeout the list comes back empty, and the callers' get(0) then throws.
        for (long end = System.currentTimeMillis() + 10000; got.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            // Listener calls are posted to the main looper, which Robolectric only runs when it is
            // idled here.
            shadowOf(getMainLooper()).idle();
        }
        return got;
    }

    private static List<Object> lookUpStatus(String streamUrl) throws Exception {
        final List<Object> got = new ArrayList<>();
        // Results are recorded in arrival order: a result as one entry, an error as two (message,
        // then code).
        return run(new ListenerHub(new ListenerHub.Listener() {
            @Override
            public void onResult(PlaylistResult result) {
                got.add(result);
            }

            @Override
            public void onError(String message, int code) {
                got.add(message);
                got.add(code);
            }
        }), streamUrl, got);
    }

    @Test
    public void listenerHubReadsTheStatusPageNextToTheStream() throws Exception {
        InputStream listener = new URL(server.url("/live")).openStream();
        try {
            // The server counts a listener before it sends headers, and the first body byte only
            // arrives after that, so once read returns this client is counted: current 1, peak 1,
            // unique 1.
            listener.read();
            List<Object> got = lookUpStatus(server.url("/live"));
            assertEquals(1, got.size());
            PlaylistResult status = (PlaylistResult) got.get(0);
            assertEquals(Arrays.asList(1, 1, 1, StreamServer.MAX_LISTENERS, 1, StreamServer.BITRATE),
                    Arrays.asList(status.currentListeners, status.online, status.peakListeners,
                            status.maxListeners, status.uniqueListeners, status.bitrate));
            // The title rotates every ROTATION_SECONDS, so the test only checks that it is one of
            // TITLES; the assertion message shows the title that was received.
            assertTrue(status.getSongTitle(), Arrays.asList(StreamServer.TITLES).contains(status.getSongTitle()));
        } finally {
            listener.close();
        }
        // A missing page, then a page that is no status line: the stream's URL is reported, then empty().
        String noPage = server.url("/nostatus/live");
        // The server answers /nostatus/7.html through its 404 branch, while /badstatus/7.html is a
        // 200 HTML page with no comma-separated fields.
        assertEquals(Arrays.<Object>asList(noPage, ListenerHub.ERROR_NO_PAGE, PlaylistResult.empty()), lookUpStatus(noPage));
        String badPage = server.url("/badstatus/live");
        assertEquals(Arrays.<Object>asList(badPage, ListenerHub.ERROR_UNREADABLE, PlaylistResult.empty()), lookUpStatus(badPage));
        // The song title is the rest of the line, commas and all.
        assertEquals("Artist, Song", ListenerHub.parse("<HTML><body>2,1,3,32,2,128,Artist, Song</body></html>")
                .getSongTitle());
    }

    @Test
    public void streamMetadataTaskReadsTheRemoteFilesTagsOrNone() throws Exception {
        String tagged = server.url("/files/tone.wav");
        // The shadow returns these values only to a retriever whose data source equals this one,
        // built from the same URL and an empty header map.
        DataSource source = DataSource.toDataSource(tagged, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tidur");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        TrackInfo info = (TrackInfo) lookUpTags(tagged).get(0);
        // The album was never registered, so it comes back null.
        assertEquals(Arrays.asList("Tidur", null, "2017"), Arrays.asList(info.artist, info.album, info.year));
        // No metadata is registered for the HTML page, and the listener is expected to get null
        // rather than a TrackInfo.
        assertNull(lookUpTags(server.url("/page.html")).get(0));
    }

    private static List<Object> lookUpTags(String url) throws Exception {
        final List<Object> got = new ArrayList<>();
        return run(new StreamMetadataTask(new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                got.add(trackInfo);
            }
        }), url, got);
    }
}

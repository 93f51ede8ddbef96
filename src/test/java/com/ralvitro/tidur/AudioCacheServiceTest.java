/*
 * Exercises AudioCacheService against a local StreamServer that is started once for the class.
 * Each test registers a receiver for every cache broadcast, then starts the service by intent.
 * Robolectric only records started-service intents, so await hands each recorded intent to one
 * controller per service class and idles the main looper until a condition holds. broadcast()
 * builds on await to wait for a named broadcast and take it out of the record. The cache instance
 * the tests query is the one registered under its class name, so intents and direct calls reach
 * the same object.
 */
package com.ralvitro.tidur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The download cache, driven as the screens drive it: intents to AudioCacheService, its broadcasts out. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions are PREFIX + "action." + name and broadcasts are PREFIX + "broadcast." + name, as
     * start and broadcast build them.
     */
    private static final String PREFIX = "com.ralvitro.tidur.AudioCache.";
    private static StreamServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps a service class name to its controller, so every intent for that class reaches the same
     * instance; await adds controllers for classes it has not seen yet.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Every broadcast received, in arrival order; broadcast() removes each one it returns.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioCacheService cache;
    private String track;
    /**
     * Raised for each delivered intent, so every startCommand gets a new start id.
     */
    private int startId;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StreamServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        track = server.url("/files/tone.wav");
        final IntentFilter filter = new IntentFilter();
        // Listens for all nine broadcast names, so anything the service sends is recorded and can
        // be listed in the timeout message.
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE"}) filter.addAction(PREFIX + "broadcast." + action);
        // An intent matches a filter only if each of its categories is in the filter, so
        // broadcasts that carry CATEGORY_DEFAULT still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        cache = newCacheService();
    }

    private AudioCacheService newCacheService() {
        // Registering the controller under the service's class name makes await deliver intents to
        // this instance instead of building another; a later call replaces the earlier one.
        final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), controller);
        return controller.get();
    }

    /** Starts the cache service the way a screen does. */
    private void start(String action, String extra, String value) {
        // The explicit component makes Robolectric record this as a started service; nothing runs
        // until await delivers it.
        app.startService(new Intent(PREFIX + "action." + action, null, app, AudioCacheService.class)
                .putExtra("com.ralvitro.tidur.extra." + extra, value));
    }

    /**
     * Plays the app's chain: hands every service intent the app starts to that service's one instance (an
     * IntentService then works on its own thread) and delivers the broadcasts, until the condition holds.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void await(BooleanSupplier condition) throws Exception {
        // Polls every 10 ms for up to 10 seconds, then fails with the broadcasts seen so far.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Drains every pending started intent each round, including intents that the services
            // themselves started during the previous round; a class seen for the first time is
            // loaded by name and created, and each intent then goes in through startCommand.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                final String name = next.getComponent().getClassName();
                if (!services.containsKey(name))
                    services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name)).create());
                ((ServiceController) services.get(name)).withIntent(next).startCommand(0, ++startId);
            }
            // Runs the queued main-thread work, which delivers the broadcasts to the receiver
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out; broadcasts: " + broadcasts);
    }

    /** Waits for the cache service's broadcast of that name and takes it. */
    private Intent broadcast(String name) throws Exception {
        // An array lets the lambda hand the match back to this method.
        final Intent[] found = new Intent[1];
        await(() -> {
            // The last matching broadcast wins; if none matches, found[0] stays null and remove
            // returns false, so await keeps waiting.
            for (Intent intent : broadcasts)
                if (intent.getAction().equals(PREFIX + "broadcast." + name)) found[0] = intent;
            return broadcasts.remove(found[0]);
        });
        return found[0];
    }

    private String download(String uri) throws Exception {
        start("DOWNLOAD", "FROM_URI", uri);
        // DOWNLOADED carries both the source URI and the cache path; the path is what callers go
        // on to check.
        final Intent downloaded = broadcast("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra("com.ralvitro.tidur.extra.FROM_URI"));
        return downloaded.getStringExtra("com.ralvitro.tidur.extra.TO_PATH");
    }

    @Test
    public void downloadsARemoteTrackIntoTheCache() throws Exception {
        final String path = download(track);
        assertEquals(8044, new File(path).length()); // the stand-in's one-second tone
        // After a download, getPath, the item's downloaded flag and the status all agree.
        assertEquals(path, cache.getPath(track));
        assertTrue(cache.getItem(track).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(track));
    }

    @Test
    public void aCachedTrackIsAlreadyInCache() throws Exception {
        final String path = download(track);
        start("DOWNLOAD", "FROM_URI", track);
        // A second download request for a cached track yields ALREADY_IN_CACHE with the same path
        // and moves the status to READY, not back to DOWNLOADED.
        assertEquals(path, broadcast("ALREADY_IN_CACHE").getStringExtra("com.ralvitro.tidur.extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(track));
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        final String page = server.url("/page.html");
        start("DOWNLOAD", "FROM_URI", page);
        // The refusal message names the content type that the server answered with.
        assertTrue(broadcast("ERROR").getStringExtra("com.ralvitro.tidur.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(page));
        assertFalse(cache.isCached(page));
        // getPath still yields a path for a URI that was never cached, and no file may exist
        // there.
        assertFalse(new File(cache.getPath(page)).exists());
    }

    @Test
    public void cancelsADownload() throws Exception {
        final String live = server.url("/live");
        start("DOWNLOAD", "FROM_URI", live);
        // Waiting for DOWNLOADING first means the cancel hits a download already in progress.
        broadcast("DOWNLOADING");
        // Cancelling is a direct call, not an intent, so await only has to pump until the status
        // reads CANCELLED.
        cache.cancelDownload(live);
        await(() -> cache.getStatus(live) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(live));
        assertFalse(new File(cache.getPath(live)).exists());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        final String path = download(track);
        start("DELETE", "FROM_URI", track);
        assertEquals(path, broadcast("DELETED").getStringExtra("com.ralvitro.tidur.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(track));
    }

    @Test
    public void savesTheCacheMapAndLoadsItBack() throws Exception {
        final String path = download(track);
        start("SAVE_CACHE", "FILENAME", "test_cache.dat");
        broadcast("SAVED");
        // A fresh instance replaces the first in services, so the LOAD intent reaches it and
        // isCached can only be true if the map came from the saved file.
        cache = newCacheService();
        start("LOAD_CACHE", "FILENAME", "test_cache.dat");
        broadcast("LOADED");
        assertTrue(cache.isCached(track));
        assertEquals(path, cache.getPath(track));
    }

    @Test
    public void switchingCacheFilesSavesTheLoadedOneFirst() throws Exception {
        start("LOAD_CACHE", "FILENAME", "a.dat");
        broadcast("LOADED"); // no such file yet: an empty cache
        download(track);
        // Switching is a direct call; the expected order is SAVED for the loaded a.dat, then
        // LOADED for b.dat.
        cache.switchCacheFile("b.dat");
        assertEquals("a.dat", broadcast("SAVED").getStringExtra("com.ralvitro.tidur.extra.FILENAME"));
        assertEquals("b.dat", broadcast("LOADED").getStringExtra("com.ralvitro.tidur.extra.FILENAME"));
        // b.dat holds no entry for the track, so the switched-to cache does not contain it.
        assertFalse(cache.contains(track));
        // Switching back loads a.dat, which was saved with the track in it.
        cache.switchCacheFile("a.dat");
        broadcast("LOADED");
        assertTrue(cache.isCached(track));
    }

    @Test
    public void anotherAppsDownloaderBroadcastIsIgnored() throws Exception {
        download(track);
        // The status stays DOWNLOADED, so a downloader broadcast sent from another app does not
        // reach the cache.
        ScreenTestSupport.sendFromAnotherApp(new Intent("com.ralvitro.tidur.FileDownloader.broadcast.ERROR")
                .putExtra("com.ralvitro.tidur.extra.FROM_URI", track));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(track));
    }
}

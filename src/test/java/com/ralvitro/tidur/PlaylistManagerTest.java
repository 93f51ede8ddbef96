/*
 * Drives Audio304108_PlaylistManager by calling onHandleIntent with action intents, then reads
 * back the broadcasts it sent, the status it stored (getStatus) and its static current playlist.
 * Every test starts with a new service and a null current playlist, because that playlist is
 * static and would otherwise carry over between tests. Saved copies are written with
 * Playlist.PlaylistStorage under the one file name that every intent carries. The last three tests
 * build the other screens' managers by class name and call them through reflection. Those managers
 * share the extras but use their own action prefix.
 */
package com.ralvitro.tidur;

import static com.ralvitro.tidur.Audio304108_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The playlist manager's jobs as a screen starts them: intents in, broadcasts and status out. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The screen's playlist id, which the expand broadcast must echo back in EXTRA_PLAYLIST_ID.
     */
    private static final String KEY = "Audio304108/playlist_786910_714223_304108";
    /**
     * A file in the app's private files directory; every intent built here names it.
     */
    private static final String FILE = "Audio304108_playlist.json";

    private Application app;
    private Audio304108_PlaylistManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = Robolectric.buildIntentService(Audio304108_PlaylistManager.class).create().get();
        // The current playlist lives on the manager class, not the instance, so it is cleared
        // before each test.
        setCurrentPlaylist(null);
    }

    private Intent intent(String action) {
        return new Intent(action, null, app, Audio304108_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, FILE);
    }

    /** Handles the intent and returns the broadcasts it sent. */
    private List<Intent> handle(Intent intent) {
        // Broadcasts pile up on the application shadow for the whole test, so only the ones sent
        // after this count are returned.
        int before = shadowOf(app).getBroadcastIntents().size();
        // Called directly, the job runs synchronously on the test thread and has finished before
        // the broadcasts are read.
        manager.onHandleIntent(intent);
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        return new ArrayList<>(all.subList(before, all.size()));
    }

    /** The list a screen hands the manager before it asks for an expand. */
    private static Playlist screenPlaylist() {
        // Holds only the screen's key and the AUTOMATIC expand mode, with no items, for the
        // manager to expand into.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        builder.name = KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        return builder.build();
    }

    private Playlist savedPlaylist() throws Exception {
        // Built from four parallel arrays (files, titles, descriptions, types) and written to
        // FILE, so the next LOAD finds a fresh copy.
        Playlist playlist = new Playlist.PlaylistExpander(KEY, "t")
                .expand(new String[]{"low_hum.wav", "http://localhost:1/x.wav"},
                        new String[]{"Low Hum", "X"}, new String[]{"d", "d"},
                        new String[]{"asset", "remote"}).build();
        new Playlist.PlaylistStorage(playlist).save(app, FILE);
        return playlist;
    }

    @Test
    public void loadsFreshSavedPlaylist() throws Exception {
        Playlist saved = savedPlaylist();

        List<Intent> sent = handle(intent(ACTION_LOAD));

        // A fresh copy produces a single loaded broadcast carrying the file name, and it becomes
        // the current playlist with the same items in the same order.
        assertEquals(1, sent.size());
        assertEquals(BROADCAST_PLAYLIST_LOADED, sent.get(0).getAction());
        assertEquals(FILE, sent.get(0).getStringExtra(EXTRA_FILENAME));
        assertEquals(LoadStatus.FRESH, getStatus(app));
        assertTrue(getCurrentPlaylist().isSameAs(saved));
        assertTrue(getCurrentPlaylist().hasSameOrder(saved));
    }

    @Test
    public void staleOrMissingCopyIsNotLoaded() throws Exception {
        // Before any save there is no file, and the status extra is NOT_FOUND.
        Intent sent = handle(intent(ACTION_LOAD)).get(0);
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, sent.getAction());
        assertEquals("NOT_FOUND", sent.getStringExtra(EXTRA_STATUS));

        savedPlaylist();
        File file = app.getFileStreamPath(FILE);
        // Backdates the file by 25 * 3600 * 1000 = 90,000,000 ms. The manager reports a file this
        // old as STALE and leaves the current playlist null.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        sent = handle(intent(ACTION_LOAD)).get(0);
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, sent.getAction());
        assertEquals("STALE", sent.getStringExtra(EXTRA_STATUS));
        assertEquals(LoadStatus.STALE, getStatus(app));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandsScreenArraysFromTheServerAndSaves() throws Exception {
        // The screen's arrays name the server's fixed port, so the remote rows can only be fetched
        // with the server on that port.
        StreamServer server = ScreenTestSupport.startOnScreensPort();
        try {
            // EXPAND works on the current playlist, so one must be set first.
            setCurrentPlaylist(screenPlaylist());
            Intent expand = intent(ACTION_EXPAND)
                    .putExtra(EXTRA_FILES_RES_ID, R.array.Audio304108_track_files)
                    .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio304108_track_titles)
                    .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio304108_track_descriptions)
                    .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio304108_track_types)
                    .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

            List<Intent> sent = handle(expand);

            // EXPANDED arrives first and SAVED second, because EXTRA_SAVE_AFTER_EXPANDING asks for
            // a save once the expand is done.
            assertEquals(BROADCAST_PLAYLIST_EXPANDED, sent.get(0).getAction());
            assertEquals(KEY, sent.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
            assertEquals(BROADCAST_PLAYLIST_SAVED, sent.get(1).getAction());
            assertEquals(LoadStatus.SAVED, getStatus(app));

            Playlist expanded = getCurrentPlaylist();
            // The screen's arrays give four rows: two assets, a live stream and a downloadable
            // file served by the test server.
            assertEquals(4, expanded.size());
            AudioItem asset = expanded.getItem(0);
            assertTrue(asset.isAsset());
            // Opening and closing the asset proves that the path folder + "/" + uri exists in the
            // app's assets, because open throws otherwise.
            app.getAssets().open(expanded.folder + "/" + asset.uri).close();
            assertTrue(expanded.getItem(2).source.isLive());
            assertEquals(server.url("/live"), expanded.getUri(2));
            assertTrue(expanded.getItem(3).isDownloadable());
            assertEquals(server.url("/files/tone.wav"), expanded.getUri(3));

            // A new storage reads the file back, which checks that the saved copy has the expanded
            // order.
            Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
            storage.open(app, FILE);
            assertTrue(storage.readPlaylist(app).hasSameOrder(expanded));
        } finally {
            server.stop();
        }
    }

    @Test
    public void savesCurrentPlaylist() throws Exception {
        Playlist playlist = savedPlaylist();
        // Deletes the file that savedPlaylist wrote, so the exists check below proves that SAVE
        // wrote it.
        app.getFileStreamPath(FILE).delete();
        setCurrentPlaylist(playlist);

        List<Intent> sent = handle(intent(ACTION_SAVE));

        assertEquals(BROADCAST_PLAYLIST_SAVED, sent.get(0).getAction());
        assertEquals(LoadStatus.SAVED, getStatus(app));
        assertTrue(app.getFileStreamPath(FILE).exists());

        // No file name: the save fails with an error broadcast.
        sent = handle(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, ""));
        assertEquals(BROADCAST_PLAYLIST_ERROR, sent.get(0).getAction());
        assertEquals("ERROR_SAVING", sent.get(0).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        savedPlaylist();
        Playlist shown = screenPlaylist();
        setCurrentPlaylist(shown);
        // The cancel goes through onStartCommand, as a started intent arrives, and it stays in
        // effect for both jobs that follow.
        manager.onStartCommand(intent(ACTION_CANCEL), 0, 1);

        Intent sent = handle(intent(ACTION_LOAD)).get(0);
        assertEquals(BROADCAST_PLAYLIST_ERROR, sent.getAction());
        assertEquals("CANCELLED_LOADING", sent.getStringExtra(EXTRA_STATUS));

        List<Intent> expand = handle(intent(ACTION_EXPAND));
        // Exactly one broadcast: the cancelled expand sends neither EXPANDED nor SAVED.
        assertEquals(1, expand.size());
        sent = expand.get(0);
        assertEquals(BROADCAST_PLAYLIST_ERROR, sent.getAction());
        assertEquals("CANCELLED_EXPANDING", sent.getStringExtra(EXTRA_STATUS));
        assertEquals(KEY, sent.getStringExtra(EXTRA_PLAYLIST_ID));
        // The cancelled expand leaves the very same playlist object in place.
        assertSame(shown, getCurrentPlaylist());
    }

    /** That screen's manager handles the action (CANCEL: a cancel, then an expand); the broadcasts it sent. */
    private List<Intent> handle(String screen, String action) throws Exception {
        // Each screen has its own manager class and action prefix, so both are built from the
        // screen name.
        String name = "com.ralvitro.tidur." + screen + "_PlaylistManager";
        IntentService service = Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class))
                .create().get();
        String actions = "com.ralvitro.tidur." + screen + ".PlaylistManager.action.";
        // A CANCEL is delivered on arrival through onStartCommand and is then followed by an
        // EXPAND, the job it has to stop.
        if ("CANCEL".equals(action)) {
            service.onStartCommand(new Intent(actions + action), 0, 1);
            action = "EXPAND";
        }
        Intent intent = new Intent(actions + action).putExtra(EXTRA_FILENAME, FILE);
        // Each extra key is the shared PlaylistManager prefix plus the array name. The resource
        // field is found by name: TRACK_TYPES becomes track_types, then types, so Audio304198
        // reads R.array.Audio304198_track_types, and FILES gives Audio304198_track_files.
        for (String array : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra." + array + "_RES_ID",
                    R.array.class.getField(screen + "_track_" + array.toLowerCase().replace("track_", "")).getInt(null));
        }
        // onHandleIntent is protected on IntentService, so it is called by reflection. The lookup
        // on the base class still dispatches to the subclass's override.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        int before = shadowOf(app).getBroadcastIntents().size();
        handle.invoke(service, intent);
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        return new ArrayList<>(all.subList(before, all.size()));
    }

    private String storedStatus(String screen) {
        // Each manager keeps its status under STATUS, in preferences named after its own prefix.
        return app.getSharedPreferences("com.ralvitro.tidur." + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    @Test
    public void aCorruptSavedCopyIsALoadingError() throws Exception {
        // Overwrites the shared file with text that is not a playlist; all four managers read that
        // same file name.
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        for (String screen : new String[]{"Audio304108", "Audio304198", "Audio304205", "Audio304207"}) {
            Intent sent = handle(screen, "LOAD").get(0);
            assertTrue(sent.getAction().endsWith(".broadcast.PLAYLIST_NOT_LOADED"));
            assertEquals(screen, "ERROR_LOADING", sent.getStringExtra(EXTRA_STATUS));
            assertEquals(screen, "ERROR_LOADING", storedStatus(screen));
        }
    }

    @Test
    public void aCancelledExpandIsReportedOnce() throws Exception {
        Playlist shown = screenPlaylist();
        // Audio304198's manager names this setter setPlaylist, while the others use
        // setCurrentPlaylist. Every manager gets the same list to expand.
        Audio304198_PlaylistManager.setPlaylist(shown);
        Audio304205_PlaylistManager.setCurrentPlaylist(shown);
        Audio304207_PlaylistManager.setCurrentPlaylist(shown);
        for (String screen : new String[]{"Audio304198", "Audio304205", "Audio304207"}) {
            List<Intent> sent = handle(screen, "CANCEL");
            // One broadcast per screen, and the status stored in that screen's preferences matches
            // it.
            assertEquals(screen, 1, sent.size());
            assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA_STATUS));
            assertEquals("CANCELLED_EXPANDING", storedStatus(screen));
        }
    }

    @Test
    public void anExpandKeepsTheShuffleMode() throws Exception {
        StreamServer server = ScreenTestSupport.startOnScreensPort();
        try {
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
            builder.name = KEY;
            // Starts in SHUFFLE so there is a mode for the expand to carry over. The same object
            // is handed to all four managers.
            builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            Playlist shown = builder.build();
            setCurrentPlaylist(shown);
            Audio304198_PlaylistManager.setPlaylist(shown);
            Audio304205_PlaylistManager.setCurrentPlaylist(shown);
            Audio304207_PlaylistManager.setCurrentPlaylist(shown);
            for (String screen : new String[]{"Audio304108", "Audio304198", "Audio304205", "Audio304207"}) {
                assertTrue(handle(screen, "EXPAND").get(0).getAction().endsWith(".broadcast.PLAYLIST_EXPANDED"));
            }
            // Each manager's current list, read through its own getter, must hold the four rows
            // and still be in SHUFFLE.
            for (Playlist expanded : new Playlist[]{getCurrentPlaylist(), Audio304198_PlaylistManager.getPlaylist(),
                    Audio304205_PlaylistManager.getCurrentPlaylist(), Audio304207_PlaylistManager.getCurrentPlaylist()}) {
                assertEquals(4, expanded.size());
                assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
            }
        } finally {
            server.stop();
        }
    }
}

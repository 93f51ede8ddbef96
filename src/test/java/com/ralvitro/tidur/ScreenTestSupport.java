package com.ralvitro.tidur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared by the audio screens' tests: opens a screen as the launcher does (its entry's intent),
 * with the real AudioService bound and the stream-server stand-in on the screens' port, and runs
 * what the app starts: the services' intents, the background tasks, the main looper.
 */
final class ScreenTestSupport<T extends Activity> {
    /** Every track "lasts" this long for Robolectric's MediaPlayer. */
    static final int DURATION = 65000;

    final Application app = RuntimeEnvironment.getApplication();
    final StreamServer server;
    final AudioService audio;
    /** Background tasks (track-info lookups) run so far. */
    int tasksRun;
    ActivityController<T> controller;
    T screen;

    ScreenTestSupport(Class<T> screenClass, int titleRes) throws Exception {
        server = startOnScreensPort();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasksRun++;
            task.run();
        });
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));

        Intent intent = MainActivityTest.openEntry(titleRes);
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        settle();
    }

    void close() {
        controller.pause().stop().destroy();
        server.stop();
    }

    /** The screens' arrays name port 8765; another worktree's run may hold it for a while. */
    static StreamServer startOnScreensPort() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return StreamServer.start(StreamServer.DEFAULT_PORT);
            } catch (BindException e) {
                if (tries > 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** Runs the started services' intents and the main looper until nothing is left. */
    void settle() throws Exception {
        for (Intent next; ; ) {
            // A few frames: lists lay out their rows on the next frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if ((next = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            Class<?> service = Class.forName(next.getComponent().getClassName());
            if (service == AudioService.class) {
                audio.onStartCommand(next, 0, 1);
            } else if (IntentService.class.isAssignableFrom(service)) {
                Object handler = Robolectric.buildService(service.asSubclass(IntentService.class), next)
                        .create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(handler, next);
            }
        }
    }

    /** Lets playback time pass. */
    void play(long millis) throws Exception {
        SystemClock.sleep(millis);
        settle();
    }

    T recreate() throws Exception {
        screen = controller.recreate().get();
        settle();
        return screen;
    }

    <V extends View> V view(int id) {
        return screen.findViewById(id);
    }

    String string(int res, Object... args) {
        return screen.getString(res, args);
    }

    /** A mode the screens save (PLAYLIST_MODE, REPEAT_MODE), read back from their preferences. */
    String saved(String key) {
        return app.getSharedPreferences("com.ralvitro.tidur.AudioActivity", 0).getString(key, null);
    }

    void assertPlaying(String title) {
        org.junit.Assert.assertTrue(audio.isPlaying());
        assertEquals(title, audio.getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) throws Exception {
        view(id).performClick();
        settle();
    }

    RecyclerView list() {
        return view(R.id.recycler);
    }

    View row(int position) {
        list().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    void tapRow(int position) throws Exception {
        row(position).performClick();
        settle();
    }

    /** The list's item at position (the screen's playlist item). */
    AudioItem item(int position) {
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /** Long-presses a row: the titles of its context menu's entries, which stays open. */
    List<String> contextMenu(int position) {
        row(position).performLongClick();
        ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(((MenuItem) entries.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Long-presses a row and picks its context menu's entry with that title. */
    void contextMenu(int position, int titleRes) throws Exception {
        int index = contextMenu(position).indexOf(screen.getString(titleRes));
        assertNotEquals("no entry " + screen.getString(titleRes), -1, index);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        settle();
    }

    /** The screen's options menu, as the action bar holds it. */
    Menu menu() {
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return bar.getMenu();
    }

    /** Opens the menu and picks an item (also one in a submenu). */
    void menuItem(int id) throws Exception {
        menu().performIdentifierAction(id, 0);
        settle();
    }

    /** The shown dialog's text view with that id; null when it is hidden. */
    String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    void dismissDialog() throws Exception {
        ShadowDialog.getLatestDialog().dismiss();
        settle();
    }

    /** Tags Robolectric's MediaMetadataRetriever reads from an asset (path inside the assets). */
    void tags(String asset, String artist, String album, String year) throws Exception {
        // A descriptor is known by its offset in the app's package, the same for every opening.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = app.getAssets().openFd(asset);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        fd.close();
    }

    /** The text of the last ACTION_SEND the screen started. */
    String sharedText() {
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}

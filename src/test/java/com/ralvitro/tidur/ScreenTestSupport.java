/*
 * The constructor sets up the whole harness. It fixes every media source at 65 seconds, makes
 * background tasks run at once on the caller's thread while counting them, and builds one
 * AudioService whose binder answers every bind. It then opens the screen with the exact intent the
 * launcher entry produced. After any action that can post work or start services, settle must run
 * before assertions, so that they see the finished state. The row, menu and dialog helpers read
 * the live UI through the current screen instance. The check methods are complete scenarios that
 * assume the four-row list checkList describes.
 */
package com.ralvitro.tidur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Shared by the audio screens' tests: opens a screen as the launcher does (its entry's intent),
 * with the real AudioService bound and the stream-server stand-in on the screens' port, and runs
 * what the app starts: the services' intents, the background tasks, the main looper; and checks
 * the jobs the screens share (the check... methods), each screen's test passing what differs.
 */
final class ScreenTestSupport<T extends Activity> {
    /** Every track "lasts" this long for Robolectric's MediaPlayer. */
    static final int DURATION = 65000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started in the constructor and stopped by close. The check methods build expected remote
     * urls from it.
     */
    final StreamServer server;
    /**
     * The single service instance: both started intents and binds reach it, so its state is the
     * state the screen shows.
     */
    final AudioService audio;
    /** Background tasks (track-info lookups) run so far. */
    int tasksRun;
    ActivityController<T> controller;
    /**
     * Replaced by recreate and checkTrackInfoAcrossRotation, so the helpers always read the
     * current activity instance.
     */
    T screen;

    ScreenTestSupport(Class<T> screenClass, int titleRes) throws Exception {
        server = startOnScreensPort();
        // Every data source reports DURATION, which the screens show as 1:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Tasks run synchronously when they are executed. The count lets tests see whether a
        // second lookup ever started.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasksRun++;
            task.run();
        });
        audio = Robolectric.buildService(AudioService.class).create().get();
        // Any bind to AudioService gets this instance's binder, so the screen and the test use the
        // same service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));

        Intent intent = MainActivityTest.openEntry(titleRes);
        // Also proves that the launcher entry leads to this screen class.
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        // Runs whatever the screen started while it was opening, before any test looks at it.
        settle();
    }

    void close() {
        // Takes the screen through the rest of its lifecycle, then frees the port for the next
        // test.
        controller.pause().stop().destroy();
        server.stop();
    }

    /** The screens' arrays name port 8765; another worktree's run may hold it for a while. */
    static StreamServer startOnScreensPort() throws Exception {
        // Waits 500 ms after each failed bind and rethrows on the 122nd failure (tries 0 to 121),
        // after about 60.5 seconds of waiting.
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

    /** Another app on the device (a package without the app's permissions) sends the broadcast. */
    static void sendFromAnotherApp(Intent intent) throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        Application app = RuntimeEnvironment.getApplication();
        // Installed first so that createPackageContext finds the package.
        shadowOf(app.getPackageManager()).installPackage(other);
        app.createPackageContext(other.packageName, 0).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
        // Idling the main looper delivers the broadcast to registered receivers before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the started services' intents and the main looper until nothing is left. */
    void settle() throws Exception {
        // Each pass idles the looper, then takes one started service intent. AudioService's
        // intents go to the shared instance through onStartCommand. An IntentService subclass gets
        // a new instance, whose protected onHandleIntent is called by reflection. Intents for any
        // other service are taken and dropped. The loop ends only on a pass with nothing started,
        // so services that start further work are followed through.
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
        // Under Robolectric, SystemClock.sleep advances the clock instead of blocking, so the
        // playback position moves by millis.
        SystemClock.sleep(millis);
        settle();
    }

    T recreate() throws Exception {
        // The controller hands back a new activity, and it is stored so that every helper follows
        // it.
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
        // All screens keep these modes in one shared preferences file.
        return app.getSharedPreferences("com.ralvitro.tidur.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    void assertPlaying(String title) {
        assertTrue(audio.isPlaying());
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
        // A holder exists only for a laid-out row, so the list scrolls to the position and lets a
        // frame pass first. Without that, findViewHolderForAdapterPosition can return null.
        list().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        // Counts from the adapter rather than the laid-out children, so rows off screen are
        // scrolled in by row.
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
        // Tests change fields on the returned object to change what the screen reads next, as
        // checkShareFromMenuAndRow does.
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /** Long-presses a row: the titles of its context menu's entries, which stays open. */
    List<String> contextMenu(int position) {
        row(position).performLongClick();
        // The context menu is shown as an AlertDialog whose list adapter holds the MenuItems.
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
        // -1 means no entry has that title, and the failure message names the one that is missing.
        assertNotEquals("no entry " + screen.getString(titleRes), -1, index);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        settle();
    }

    /** The screen's options menu, as the action bar holds it. */
    Menu menu() {
        // Invalidating and idling rebuilds the menu, so checked modes and the refresh action view
        // reflect the current state.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The action bar is the appcompat Toolbar, found by the support library's id.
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
        // Builds the same key the screen's retriever will compute for this asset, so the metadata
        // added here is what the screen reads back.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        fd.close();
    }

    /** The text of the last ACTION_SEND the screen started. */
    String sharedText() {
        // getNextStartedActivity removes the intent from the queue, so calls made one after
        // another read successive shares.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The shuffle mode as saved, in the service and checked in the menu. */
    void assertShuffle(Playlist.ShuffleMode mode) {
        assertEquals(mode.name(), saved("PLAYLIST_MODE"));
        assertEquals(mode, audio.getShuffleMode());
        boolean on = mode == Playlist.ShuffleMode.SHUFFLE;
        // Exactly one of the two shuffle items is expected to be checked.
        assertTrue(menu().findItem(on ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).isChecked());
    }

    /** The repeat mode as saved, in the service, on its indicator and checked in the menu. */
    void assertRepeat(Playlist.RepeatMode mode) {
        boolean one = mode == Playlist.RepeatMode.ONE_TRACK;
        assertEquals(mode.name(), saved("REPEAT_MODE"));
        assertEquals(mode, audio.getRepeatMode());
        ImageView repeat = view(R.id.indicator_repeat);
        // The indicator's icon is identified by the resource it was created from: repeat-one for
        // ONE_TRACK, plain repeat otherwise.
        assertEquals(one ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(menu().findItem(one ? R.id.repeat_mode_single : R.id.repeat_mode_all).isChecked());
    }

    // The jobs the screens share. Rows 0 and 1 are the screen's own assets, row 2 the remote
    // playlist's live stream, row 3 its remote file.

    void checkList(Function<T, LoadStatus> status, String first, String second) {
        // Rows 2 and 3 take their titles from the playlist the test server returns.
        assertEquals(Arrays.asList(first, second, "Tidur Radio", "Tone"), rowTitles());
        assertTrue(item(2).source.isLive());
        assertEquals(server.url("/files/tone.wav"), item(3).uri);
        assertEquals(LoadStatus.SAVED, status.apply(screen));
    }

    /** Taps row 1 and lets it play for millis: elapsed is the time then shown. */
    void checkTapRowPlays(String title, long millis, String elapsed) throws Exception {
        tapRow(1);
        play(millis);

        assertPlaying(title);
        assertEquals(elapsed, text(R.id.time_current));
        // The total always shows DURATION, 65,000 ms, as 1:05.
        assertEquals("1:05", text(R.id.time_total));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.indicator).getVisibility());
    }

    void checkPlayPausePrevNext(String first, String second) throws Exception {
        click(R.id.play);
        assertPlaying(first);

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());

        // Another app's state broadcast, with no state or a false one, changes nothing.
        sendFromAnotherApp(new Intent("com.ralvitro.tidur.broadcast.STATE_CHANGED"));
        sendFromAnotherApp(new Intent("com.ralvitro.tidur.broadcast.STATE_CHANGED")
                .putExtra("com.ralvitro.tidur.extra.STATE", "Playing"));
        // Still paused: the play button is still showing.
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        click(R.id.next);
        assertPlaying(second);
        click(R.id.prev);
        assertPlaying(first);
    }

    /** Drags the seek bar's thumb to that fraction of the bar, starting dx pixels beside it. */
    void checkSeekByDrag(float fraction, float dx) throws Exception {
        tapRow(0);
        SeekBar bar = view(R.id.seekbar);
        // Touches at mid-height. x is the fraction's point on the track between the paddings. For
        // example, with width 200, paddings of 10 and fraction 0.5: 10 + 180 * 0.5 = 100.
        float y = bar.getHeight() / 2f;
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        long now = SystemClock.uptimeMillis();
        // DOWN beside the target, then MOVE and UP on it, so the thumb is dragged instead of
        // tapped.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x + dx, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        settle();

        int progress = bar.getProgress();
        // The bar must lie within 1000 ms of fraction times DURATION (0.5 gives 32,500), and the
        // player within 100 ms of the bar.
        assertEquals(DURATION * fraction, progress, 1000);
        assertEquals(progress, audio.getCurrentPosition(), 100);
        assertEquals(TimeFormatter.format(progress), text(R.id.time_current));
    }

    /** What the seek bar reports for a drag from the user (moveThumb: its progress moved first). */
    void checkSeekFromUser(int millis, boolean moveThumb, String shown) throws Exception {
        tapRow(0);
        SeekBar bar = view(R.id.seekbar);
        if (moveThumb) {
            // With moveThumb the bar's progress is set first. Either way, the listener is called
            // directly with a change marked as coming from the user.
            bar.setProgress(millis);
        }
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, millis, true);
        settle();

        assertEquals(millis, audio.getCurrentPosition(), 100);
        assertEquals(shown, text(R.id.time_current));
    }

    /**
     * Shuffle on by its button, repeat by its button until byButtons; then the menu items set the
     * other repeat mode and shuffle off, without a toast.
     */
    void checkShuffleAndRepeat(Playlist.RepeatMode byButtons) throws Exception {
        ImageView shuffle = view(R.id.indicator_shuffle);
        // The filter with shuffle off, kept so the tint can be compared once shuffle is on and
        // again after it is turned off.
        Object shuffleOff = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertShuffle(Playlist.ShuffleMode.SHUFFLE);
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        checkShuffledRowsPlay();

        boolean one = byButtons == Playlist.RepeatMode.ONE_TRACK;
        // Clicks byButtons.ordinal() times, one click per step through RepeatMode's declared
        // order, starting from the mode the screen opened with.
        for (int i = byButtons.ordinal(); i > 0; i--) {
            click(R.id.indicator_repeat);
        }
        String toast = string(one ? R.string.repeating_current_song : R.string.repeating_all_songs);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertRepeat(byButtons);

        // The menu sets the other repeat mode and turns shuffle off. The latest toast is still the
        // button's, which shows the menu raised none.
        menuItem(one ? R.id.repeat_mode_all : R.id.repeat_mode_single);
        menuItem(R.id.shuffle_mode_off);
        assertRepeat(one ? Playlist.RepeatMode.ALL_TRACKS : Playlist.RepeatMode.ONE_TRACK);
        assertShuffle(Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals(shuffleOff, shuffle.getColorFilter());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        checkNextPlaysTheRowBelow();
    }

    /**
     * Shuffle on, repeat off: each row plays the track it shows and the rows stay in place; Next
     * from the last row plays every other row once.
     */
    void checkShuffledRowsPlay() throws Exception {
        List<String> rows = rowTitles();
        for (int row = 0; row < rows.size(); row++) {
            tapRow(row);
            assertPlaying(rows.get(row));
        }
        assertEquals(rows, rowTitles());
        Set<String> played = new HashSet<>();
        for (int i = 1; i < rows.size(); i++) {
            click(R.id.next);
            played.add(audio.getCurrentItem().title);
        }
        // Next pressed size - 1 times from the last tapped row plays every row except that last
        // one, each exactly once.
        assertEquals(new HashSet<>(rows.subList(0, rows.size() - 1)), played);
    }

    /** Shuffle off: Next plays the row below the tapped one. */
    void checkNextPlaysTheRowBelow() throws Exception {
        tapRow(1);
        click(R.id.next);
        assertPlaying(rowTitles().get(2));
    }

    void checkShareFromMenuAndRow(String first, String second) throws Exception {
        // Nothing played yet: the list's current item, an asset, shared without its path.
        menuItem(R.id.share);
        assertEquals(string(R.string.listening_to, first), sharedText());

        String toneUrl = server.url("/files/tone.wav");
        contextMenu(3, R.string.audio_context_menu_share);
        // From a row's menu, the remote file's url goes inside the formatted text. From the
        // options menu while it plays (below), the url is appended after the formatted text.
        assertEquals(string(R.string.listening_to, "Tone " + toneUrl), sharedText());

        tapRow(1);
        menuItem(R.id.share);
        assertEquals(string(R.string.listening_to, second), sharedText());

        tapRow(3);
        menuItem(R.id.share);
        assertEquals(string(R.string.listening_to, "Tone") + " " + toneUrl, sharedText());

        // A row with neither title nor address: the app's name.
        item(0).title = "";
        item(0).uri = "";
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals(string(R.string.listening_to, string(R.string.app_name)), sharedText());
    }

    /**
     * Paused, the elapsed time blinks. Leaving the screen stops the blinking and releases the
     * service, also a bind still waiting for its connection; back on the screen, it binds again.
     */
    void checkLeavingReleasesTheService() throws Exception {
        click(R.id.play);
        click(R.id.pause);
        // Stopped while paused: across two 500 ms ticks the time stays visible, so the blinking
        // has stopped, and no connection is left bound.
        controller.pause().stop();
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        }
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        // Restarting without resuming and stopping again still leaves nothing bound.
        controller.restart().stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        controller.restart().resume();
        settle();
        // On resume exactly one connection is bound again, and play works.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        click(R.id.play);
        assertPlaying(item(0).title);
    }

    /**
     * Turned while the asset's info is looked up: before the list is loaded again the platform
     * restores the "getting track info" dialog (3), then the item's own info shows. Robolectric
     * restores no dialog, so the test shows it as the restore does.
     */
    void checkTrackInfoAcrossRotation(int row, String title) throws Exception {
        // A no-op executor leaves the lookup pending while the screen is recreated. The counting
        // executor is put back for the new screen.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(row, R.string.audio_context_menu_track_info);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasksRun++;
            task.run();
        });
        screen = controller.recreate().get();
        screen.showDialog(3);
        settle();
        assertEquals(title, dialogText(R.id.title_text));
    }

    void checkStopFromMenu(int row) throws Exception {
        tapRow(row);
        menuItem(R.id.stop);

        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // Stopping resets the elapsed time to 0:00 and clears the title.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    /** Refresh starts the manager's expandAction, showing progress until it broadcasts PLAYLIST_EXPANDED. */
    void checkRefresh(String expandAction, Function<T, LoadStatus> status) throws Exception {
        // The item is picked without settle, so the started expand is still queued and the
        // progress state can be seen. peek leaves the intent for settle.
        menu().performIdentifierAction(R.id.refresh, 0);
        assertEquals(expandAction, shadowOf(app).peekNextStartedService().getAction());
        // Idling only the looper lays out the progress view while the manager's intent is still
        // unhandled.
        shadowOf(Looper.getMainLooper()).idle();

        MenuItem refresh = menu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertTrue(refresh.getActionView().isShown());
        assertEquals(LoadStatus.SAVED, status.apply(screen));

        settle();   // the manager expands, then broadcasts PLAYLIST_EXPANDED
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(LoadStatus.SAVED, status.apply(screen));
        assertEquals(4, rowTitles().size());
    }

    /** The info dialog of the asset (path inside the assets) on that row, tagged with artist, album, year. */
    void checkTrackInfoOfAsset(int row, String asset, String title, String artist, String album, String year,
            String description) throws Exception {
        // Tags must be registered before the menu starts the lookup, which runs at once on the
        // inline executor.
        tags(asset, artist, album, year);
        contextMenu(row, R.string.audio_context_menu_track_info);

        assertEquals(title, dialogText(R.id.title_text));
        assertEquals(artist, dialogText(R.id.artist_text));
        assertEquals(album, dialogText(R.id.album_text));
        assertEquals(year, dialogText(R.id.year_text));
        assertEquals(description, dialogText(R.id.description_text));
        // An asset has no stream status, so that field is hidden.
        assertNull(dialogText(R.id.shoutcast_text));
    }

    void checkTrackInfoOfLiveStream() throws Exception {
        contextMenu(2, R.string.audio_context_menu_track_info);

        String status = dialogText(R.id.shoutcast_text);
        // The status line is built from the server's constants: the online text first, the
        // listener counts inside, the bitrate last.
        assertTrue(status, status.startsWith(string(R.string.metadata_status_online)));
        assertTrue(status, status.contains(string(R.string.metadata_current_listeners, 0, 0)));
        assertTrue(status, status.contains(string(R.string.metadata_max_listeners, StreamServer.MAX_LISTENERS)));
        assertTrue(status, status.endsWith(string(R.string.metadata_bitrate, StreamServer.BITRATE)));
        // (?s) lets . match newlines. The title text must show the station name, whitespace, then
        // the name again followed by " - " and more text.
        assertTrue(dialogText(R.id.title_text).matches("(?s)Tidur Radio\\s+Tidur Radio - .+"));
    }

    /** lastInfoHtml: the screen's record of the stream that had no status page. */
    void checkStreamWithoutStatusPage(Function<T, String> lastInfoHtml) throws Exception {
        String stream = server.url("/nostatus/live");
        // Points the live row at a server path that has no status page, so the status field stays
        // hidden.
        item(2).uri = stream;
        contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Tidur Radio", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertEquals(stream, lastInfoHtml.apply(screen));
        // One lookup ran. Reopening the info for the same stream starts none, and the count stays
        // 1.
        assertEquals(1, tasksRun);

        dismissDialog();
        contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Tidur Radio", dialogText(R.id.title_text));
        assertEquals(1, tasksRun);
    }

    void checkTrackInfoOfUnopenableAsset(int row, String title, String description) throws Exception {
        item(row).uri = "missing.wav";
        contextMenu(row, R.string.audio_context_menu_track_info);

        // An asset that cannot be opened still shows its title and description, hides the artist,
        // and starts no background task.
        assertEquals(title, dialogText(R.id.title_text));
        assertEquals(description, dialogText(R.id.description_text));
        assertNull(dialogText(R.id.artist_text));
        assertEquals(0, tasksRun);
    }

    // Set as sound, with type RingtoneManager.TYPE_ALARM or TYPE_NOTIFICATION.

    /**
     * Ringtone, alarm and notification from their rows: the ringtone is refused on a phone without
     * radio; the sound of setType is set from setRow; the other sound is refused for the live
     * stream and, with no storage, from unmountedRow.
     */
    void checkSetAsSound(int ringtoneRow, int setRow, int setType, int unmountedRow) throws Exception {
        // The other of the two sound types: ALARM gives NOTIFICATION, anything else gives ALARM.
        int otherType = setType == RingtoneManager.TYPE_ALARM
                ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM;
        checkRingtoneRefusedWithoutPhone(ringtoneRow);
        checkSoundSet(setRow, setType);
        checkSoundRefusedForLiveStream(otherType);
        checkSoundRefusedWithoutStorage(unmountedRow, otherType);
    }

    /**
     * With storage mounted, a ringtone asked for while the phone radio was there, answered once it
     * is gone: refused on wifi, and the row's menu no longer offers it.
     */
    void checkRingtoneRefusedWithoutPhone(int row) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The entry is picked while the phone type is still the default. The phone becomes
        // PHONE_TYPE_NONE only before the permission result is delivered.
        contextMenu(row, R.string.audio_context_menu_ringtone);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the granted permission by calling the screen's callback directly.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(string(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(contextMenu(row).contains(string(R.string.audio_context_menu_ringtone)));
        dismissDialog();
    }

    void checkSoundSet(int row, int type) throws Exception {
        contextMenu(row, soundEntry(type));
        // Setting the sound leaves a default uri stored for that type.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    void checkSoundRefusedForLiveStream(int type) throws Exception {
        contextMenu(2, soundEntry(type));
        assertEquals(string(R.string.unable_to_set_live_stream, soundName(type)), ShadowToast.getTextOfLatestToast());
    }

    void checkSoundRefusedWithoutStorage(int row, int type) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextMenu(row, soundEntry(type));
        assertEquals(string(R.string.unable_to_set_no_external_storage, soundName(type)),
                ShadowToast.getTextOfLatestToast());
        // otherType differs from the type set in checkSoundSet, so this null proves nothing was
        // stored for it.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    private static int soundEntry(int type) {
        return type == RingtoneManager.TYPE_ALARM
                ? R.string.audio_context_menu_alarm_sound : R.string.audio_context_menu_notification_sound;
    }

    private String soundName(int type) {
        return string(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.notification_sound);
    }
}

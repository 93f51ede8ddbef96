package com.ralvitro.tidur;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.BindException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screen Audio304205 opened from the launcher, bound to the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio304205Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private StreamServer server;
    private AudioService service;
    private Audio304205 screen;

    @Before
    public void open() throws Exception {
        startServer();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        service = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        LinearLayout entries = main.findViewById(R.id.entries);
        entries.getChildAt(MainActivityTest.entryTitles(main).indexOf(main.getString(R.string.Audio304205_activity_title)))
                .performClick();
        screen = Robolectric.buildActivity(Audio304205.class, shadowOf(app).getNextStartedActivity()).setup().get();
        pump();
    }

    @After
    public void close() {
        server.stop();
    }

    /** The screens' arrays name the stand-in's port; another run may hold it for a while. */
    private void startServer() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                server = StreamServer.start(StreamServer.DEFAULT_PORT);
                return;
            } catch (BindException e) {
                if (tries > 240) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** Runs the services the app started (as the system would) and the main looper, until all is done. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String cls = next.getComponent().getClassName();
            if (cls.equals(AudioService.class.getName())) {
                service.onStartCommand(next, 0, 0);
            } else if (cls.equals(Audio304205_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio304205_PlaylistManager.class, next).create().get().onHandleIntent(next);
            } else if (cls.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, next).create().get().onHandleIntent(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles the main looper until the background work behind condition is done (10 s at most). */
    private void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    private void pick(int position, int titleRes) {
        assertTrue(row(position).performLongClick());
        Menu menu = ReflectionHelpers.getField(screen.getWindow(), "mContextMenu");
        int index = 0;
        while (!menu.getItem(index).getTitle().toString().equals(screen.getString(titleRes))) {
            index++;
        }
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        pump();
    }

    /** The options menu as the screen made and prepared it. */
    private Menu options() {
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Object panel = ReflectionHelpers.callInstanceMethod(screen.getDelegate(), "getPanelState",
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false));
        Menu menu = ReflectionHelpers.getField(panel, "menu");
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id) {
        options().performIdentifierAction(id, 0);
        pump();
    }

    private String sharedText() {
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String saved(String key) {
        SharedPreferences preferences = app.getSharedPreferences("com.ralvitro.tidur.AudioActivity", 0);
        return preferences.getString(key, null);
    }

    private Dialog awaitInfoDialog() throws Exception {
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void assertPlaying(String title) {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void listShowsTheScreensTracksWithTheExpandedRemotePlaylist() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        String[] titles = new String[adapter.getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) row(i).findViewById(R.id.title)).getText().toString();
        }
        assertEquals(Arrays.asList("Waves", "Deep Tone", "Tidur Radio", "Tone"), Arrays.asList(titles));
    }

    @Test
    public void tappingARowPlaysIt() {
        row(1).performClick();
        pump();
        assertPlaying("Deep Tone");
        assertEquals("0:05", text(R.id.time_total));
        assertTrue(row(1).isActivated());
    }

    @Test
    public void playPausePreviousAndNextButtons() {
        click(R.id.play);
        assertPlaying("Waves");
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertPlaying("Deep Tone");
        click(R.id.prev);
        assertPlaying("Waves");
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack() {
        row(0).performClick();
        pump();
        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        pump();
        assertEquals(3000, service.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtons() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", saved("PLAYLIST_MODE"));
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());

        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", saved("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable())
                        .getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shuffleAndRepeatMenuItems() {
        click(R.id.play);
        option(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", saved("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertTrue(options().findItem(R.id.repeat_mode_single).isChecked());
        option(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", saved("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
        option(R.id.shuffle_mode_off);
        assertTrue(options().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        // Nothing plays: the list's current track is shared.
        option(R.id.share);
        assertEquals("Listening to Waves", sharedText());
        row(1).performClick();
        pump();
        option(R.id.share);
        assertEquals("Listening to Deep Tone", sharedText());
        pick(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone " + server.url("/files/tone.wav"), sharedText());
    }

    @Test
    public void stopFromTheMenu() {
        click(R.id.play);
        option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManagerWithProgressShown() {
        options().performIdentifierAction(R.id.refresh, 0);
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(Audio304205_PlaylistManager.ACTION_EXPAND, expand.getAction());
        MenuItem refresh = options().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        android.content.res.AssetFileDescriptor fd = app.getAssets().openFd("Audio304205/waves.wav");
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        DataSource waves = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(waves, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sea Band");
        ShadowMediaMetadataRetriever.addMetadata(waves, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shore");
        ShadowMediaMetadataRetriever.addMetadata(waves, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        pick(0, R.string.audio_context_menu_track_info);
        Dialog info = awaitInfoDialog();
        assertEquals("Waves", shown(info, R.id.title_text));
        assertEquals("Sea Band", shown(info, R.id.artist_text));
        assertEquals("Shore", shown(info, R.id.album_text));
        assertEquals("2019", shown(info, R.id.year_text));
        assertEquals("Deep surf noise", shown(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersStatus() throws Exception {
        pick(2, R.string.audio_context_menu_track_info);
        Dialog info = awaitInfoDialog();
        String title = shown(info, R.id.title_text);
        assertTrue(title, title.startsWith("Tidur Radio\n\nTidur Radio - "));
        String status = shown(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online\nListeners: "));
        assertTrue(status, status.endsWith("Max listeners: " + StreamServer.MAX_LISTENERS + "\nBitrate: 64 kbps"));
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        server.stop();
        pick(2, R.string.audio_context_menu_track_info);
        Dialog first = awaitInfoDialog();
        assertEquals("Tidur Radio", shown(first, R.id.title_text));
        assertEquals(null, shown(first, R.id.shoutcast_text));
        first.dismiss();
        startServer();
        pick(2, R.string.audio_context_menu_track_info);
        // Shown straight away, with no lookup: the URL is kept as the one without a status page.
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertEquals("Tidur Radio", shown(again, R.id.title_text));
        assertEquals(null, shown(again, R.id.shoutcast_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheItemsOwnInfo() throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(1)).uri = "gone.wav";
        pick(1, R.string.audio_context_menu_track_info);
        Dialog info = awaitInfoDialog();
        assertEquals("Deep Tone", shown(info, R.id.title_text));
        assertEquals(null, shown(info, R.id.artist_text));
        assertEquals("A very low tone", shown(info, R.id.description_text));
    }

    @Test
    public void setAsAlarmSound() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(1, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void setAsSoundRefusals() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(2, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedService());

        // Without telephony the ringtone entry is not offered.
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(row(0).performLongClick());
        Menu menu = ReflectionHelpers.getField(screen.getWindow(), "mContextMenu");
        for (int i = 0; i < menu.size(); i++) {
            assertFalse(menu.getItem(i).getTitle().equals(screen.getString(R.string.audio_context_menu_ringtone)));
        }
    }
}

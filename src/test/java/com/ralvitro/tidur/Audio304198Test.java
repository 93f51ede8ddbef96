package com.ralvitro.tidur;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screen Audio304198's jobs, each opened from the launcher's intent. */
@RunWith(RobolectricTestRunner.class)
public class Audio304198Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private StreamServer server;
    private AudioService service;
    private Audio304198 screen;

    @Before
    public void startServer() throws Exception {
        // The screen's arrays name the stand-in's default port; another run may hold it a while.
        for (int tries = 0; server == null; tries++) {
            try {
                server = StreamServer.start(StreamServer.DEFAULT_PORT);
            } catch (java.net.BindException e) {
                if (tries > 1200) throw e;
                Thread.sleep(100);
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void open() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        LinearLayout entries = main.findViewById(R.id.entries);
        entries.getChildAt(MainActivityTest.entryTitles(main)
                .indexOf(main.getString(R.string.Audio304198_activity_title))).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        service = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        screen = Robolectric.buildActivity(Audio304198.class, intent).setup().get();
        pump();
    }

    /** Runs the main looper and hands the started services their intents until none is left. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(next, 0, 0);
            } else if (name.equals(Audio304198_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio304198_PlaylistManager.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, next).create().get().onHandleIntent(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the context menu entry with that title, if offered. */
    private boolean contextItem(int position, String title) {
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                items.performItemClick(null, i, 0);
                return true;
            }
        }
        menu.dismiss();
        return false;
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private void menuItem(int id) {
        menu().performIdentifierAction(id, 0);
        pump();
    }

    private boolean checked(int submenu, int id) {
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return menu().findItem(submenu).getSubMenu().findItem(id).isChecked();
    }

    private String shared() {
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The track-info dialog once the lookup behind the progress dialog has ended. */
    private View trackInfo() throws InterruptedException {
        for (int i = 0; i < 250 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(20);
            pump();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info.findViewById(R.id.scrollview);
    }

    /** A playlist saved for the screen to load instead of expanding its arrays. */
    private void savedPlaylist(String[] files, String[] titles, String[] types) throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander("Audio304198/playlist_786910_714223_304198", "Rain")
                .expand(files, titles, titles, types).build();
        new Playlist.PlaylistStorage(playlist).save(app, "Audio304198_playlist.json");
    }

    @Test
    public void listShowsThisScreensTracks() {
        open();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            titles.add(text(row(i), R.id.title));
        }
        // The assets, then the stand-in's live stream and remote file from the expanded .m3u.
        assertEquals(Arrays.asList("Rain", "Drip", "Tidur Radio", "Tone"), titles);
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void tappingARowPlaysIt() {
        open();
        row(1).performClick();
        pump();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Drip", service.getCurrentItem().title);
        assertEquals(service.getNowPlayingText(), text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:05", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPausePreviousAndNext() {
        open();
        screen.findViewById(R.id.play).performClick();
        pump();
        assertEquals("Rain", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        screen.findViewById(R.id.pause).performClick();
        pump();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.next).performClick();
        pump();
        assertEquals("Drip", service.getCurrentItem().title);
        screen.findViewById(R.id.prev).performClick();
        pump();
        assertEquals("Rain", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open();
        row(0).performClick();
        pump();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        pump();
        assertEquals(2500, service.getCurrentPosition());
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() {
        open();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_on));
        menuItem(R.id.shuffle_mode_off);
        assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", app.getSharedPreferences("com.ralvitro.tidur.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null));

        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_all));
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        open();
        // Nothing plays: the list's current track.
        menuItem(R.id.share);
        assertEquals("Listening to Rain", shared());
        // A remote file's share text ends with its URI.
        assertTrue(contextItem(3, "Share"));
        assertEquals("Listening to Tone " + server.url("/files/tone.wav"), shared());
    }

    @Test
    public void stopFromTheMenu() {
        open();
        row(0).performClick();
        pump();
        menuItem(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        open();
        menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("com.ralvitro.tidur.Audio304198.PlaylistManager.action.EXPAND",
                shadowOf(app).peekNextStartedService().getAction());
        pump();
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor rain = app.getAssets().openFd("Audio304198/rain.wav");
        DataSource source = DataSource.toDataSource(rain.getFileDescriptor(), rain.getStartOffset(), rain.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Cloud Choir");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Showers");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open();
        assertTrue(contextItem(0, "Track info"));
        View info = trackInfo();
        assertEquals("Rain", text(info, R.id.title_text));
        assertEquals("Cloud Choir", text(info, R.id.artist_text));
        assertEquals("Showers", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("Soft rain noise", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStandInsStatus() throws Exception {
        open();
        assertTrue(contextItem(2, "Track info"));
        View info = trackInfo();
        String title = text(info, R.id.title_text);
        assertTrue(title, title.startsWith("Tidur Radio\n\nTidur Radio - "));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online\nListeners: "));
        assertTrue(status, status.endsWith("Max listeners: 32\nBitrate: 64 kbps"));
    }

    @Test
    public void aMissingStatusPageIsNotAskedForAgain() throws Exception {
        String stream = server.url("/nostatus/live");
        savedPlaylist(new String[]{stream}, new String[]{"Quiet Radio"}, new String[]{"live"});
        open();
        assertTrue(contextItem(0, "Track info"));
        assertNotNull(screen.metadataTask);
        View info = trackInfo();
        assertEquals("Quiet Radio", text(info, R.id.title_text));
        assertEquals(stream, screen.lastInfoHtml);
        ShadowDialog.getLatestDialog().dismiss();

        assertTrue(contextItem(0, "Track info"));
        assertNull(screen.metadataTask);
        assertEquals("Quiet Radio", text(trackInfo(), R.id.title_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheItemsOwnInfo() throws Exception {
        savedPlaylist(new String[]{"lost.wav"}, new String[]{"Lost Rain"}, new String[]{"asset"});
        open();
        assertTrue(contextItem(0, "Track info"));
        View info = trackInfo();
        assertEquals("Lost Rain", text(info, R.id.title_text));
        assertEquals("Lost Rain", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    private void allowSettingSounds() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void setAsAlarmSoundFromTheContextMenu() {
        allowSettingSounds();
        open();
        assertTrue(contextItem(1, "Set as alarm sound"));
        pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void setAsSoundRefusals() {
        allowSettingSounds();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        open();
        // No telephony: no ringtone entry.
        assertFalse(contextItem(0, "Set as ringtone"));
        assertTrue(contextItem(2, "Set as notification sound"));
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(contextItem(0, "Set as alarm sound"));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, "alarm sound"),
                ShadowToast.getTextOfLatestToast());
        pump();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}

package com.ralvitro.tidur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The screen Audio304205 as the launcher opens it, each job through its buttons and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio304205Test {
    private ScreenTestSupport<Audio304205> s;

    @Before
    public void open() throws Exception {
        Audio304205_PlaylistManager.setCurrentPlaylist(null);
        s = new ScreenTestSupport<>(Audio304205.class, R.string.Audio304205_activity_title);
    }

    @After
    public void close() {
        s.close();
    }

    @Test
    public void listShowsTheScreensTracks() {
        // Its own assets, then the remote playlist's live stream and remote file, expanded.
        assertEquals(Arrays.asList("Waves", "Deep Tone", "Tidur Radio", "Tone"), s.rowTitles());
        assertTrue(s.item(2).source.isLive());
        assertEquals(LoadStatus.SAVED, Audio304205_PlaylistManager.getStatus(s.screen));
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        s.tapRow(1);
        s.play(2000);

        s.assertPlaying("Deep Tone");
        assertEquals("0:02", s.text(R.id.time_current));
        assertEquals("1:05", s.text(R.id.time_total));
        assertTrue(s.row(1).isActivated());
        assertEquals(View.VISIBLE, s.row(1).findViewById(R.id.indicator).getVisibility());
    }

    @Test
    public void playPausePreviousAndNextButtons() throws Exception {
        s.click(R.id.play);
        s.assertPlaying("Waves");

        s.click(R.id.pause);
        assertTrue(s.audio.isPaused());
        assertEquals(View.VISIBLE, s.view(R.id.play).getVisibility());
        assertEquals(View.GONE, s.view(R.id.pause).getVisibility());

        s.click(R.id.next);
        s.assertPlaying("Deep Tone");
        s.click(R.id.prev);
        s.assertPlaying("Waves");
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        s.tapRow(0);
        SeekBar bar = s.view(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 42000, true);
        s.settle();

        assertEquals(42000, s.audio.getCurrentPosition(), 100);
        assertEquals("0:42", s.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtons() throws Exception {
        s.click(R.id.indicator_shuffle);
        assertEquals(s.string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", s.saved("PLAYLIST_MODE"));
        assertTrue(s.menu().findItem(R.id.shuffle_mode_on).isChecked());

        s.click(R.id.indicator_repeat);
        assertEquals(s.string(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", s.saved("REPEAT_MODE"));
        ImageView repeat = s.view(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        s.click(R.id.indicator_repeat);
        assertEquals(s.string(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertTrue(s.menu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shuffleAndRepeatMenuItems() throws Exception {
        s.click(R.id.play);
        s.menuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", s.saved("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audio.getRepeatMode());
        assertTrue(s.menu().findItem(R.id.repeat_mode_single).isChecked());

        s.menuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", s.saved("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.audio.getShuffleMode());
        assertTrue(s.menu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        // Nothing plays: the list's current track is shared.
        s.menuItem(R.id.share);
        assertEquals(s.string(R.string.listening_to, "Waves"), s.sharedText());

        s.tapRow(1);
        s.menuItem(R.id.share);
        assertEquals(s.string(R.string.listening_to, "Deep Tone"), s.sharedText());

        s.contextMenu(3, R.string.audio_context_menu_share);
        assertEquals(s.string(R.string.listening_to, "Tone " + s.server.url("/files/tone.wav")), s.sharedText());
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        s.tapRow(0);
        s.menuItem(R.id.stop);

        assertTrue(s.audio.isStopped());
        assertEquals(View.VISIBLE, s.view(R.id.play).getVisibility());
        assertEquals("0:00", s.text(R.id.time_current));
        assertEquals("", s.text(R.id.track_title));
    }

    @Test
    public void refreshExpandsThroughTheManager() throws Exception {
        s.menu().performIdentifierAction(R.id.refresh, 0);
        Intent expand = shadowOf(s.app).peekNextStartedService();
        assertEquals(Audio304205_PlaylistManager.ACTION_EXPAND, expand.getAction());

        MenuItem refresh = s.menu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);

        s.settle();   // the manager expands, then broadcasts PLAYLIST_EXPANDED
        assertFalse(s.menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(4, s.rowTitles().size());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        s.tags("Audio304205/waves.wav", "Sea Band", "Shore", "2019");
        s.contextMenu(0, R.string.audio_context_menu_track_info);

        assertEquals("Waves", s.dialogText(R.id.title_text));
        assertEquals("Sea Band", s.dialogText(R.id.artist_text));
        assertEquals("Shore", s.dialogText(R.id.album_text));
        assertEquals("2019", s.dialogText(R.id.year_text));
        assertEquals("Deep surf noise", s.dialogText(R.id.description_text));
        assertNull(s.dialogText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersStatus() throws Exception {
        s.contextMenu(2, R.string.audio_context_menu_track_info);

        String status = s.dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(s.string(R.string.metadata_status_online)));
        assertTrue(status, status.contains(s.string(R.string.metadata_current_listeners, 0, 0)));
        assertTrue(status, status.contains(s.string(R.string.metadata_bitrate, StreamServer.BITRATE)));
        assertTrue(s.dialogText(R.id.title_text).matches("(?s)Tidur Radio\\s+Tidur Radio - .+"));
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        s.item(2).uri = s.server.url("/nostatus/live");
        s.contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Tidur Radio", s.dialogText(R.id.title_text));
        assertNull(s.dialogText(R.id.shoutcast_text));
        assertEquals(1, s.tasksRun);

        s.dismissDialog();
        s.contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Tidur Radio", s.dialogText(R.id.title_text));
        assertEquals(1, s.tasksRun);
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheItemsOwnInfo() throws Exception {
        s.item(1).uri = "missing.wav";
        s.contextMenu(1, R.string.audio_context_menu_track_info);

        assertEquals("Deep Tone", s.dialogText(R.id.title_text));
        assertEquals("A very low tone", s.dialogText(R.id.description_text));
        assertNull(s.dialogText(R.id.artist_text));
        assertEquals(0, s.tasksRun);
    }

    @Test
    public void setAsAlarmSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        s.contextMenu(1, R.string.audio_context_menu_alarm_sound);

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void setAsSoundRefusals() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A ringtone asked for while the phone radio was there, answered once it is gone.
        s.contextMenu(0, R.string.audio_context_menu_ringtone);
        shadowOf(s.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        s.screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(s.string(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(s.contextMenu(0).contains(s.string(R.string.audio_context_menu_ringtone)));
        s.dismissDialog();

        s.contextMenu(2, R.string.audio_context_menu_notification_sound);
        assertEquals(s.string(R.string.unable_to_set_live_stream, s.string(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        s.contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(s.string(R.string.unable_to_set_no_external_storage, s.string(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_ALARM));
    }
}

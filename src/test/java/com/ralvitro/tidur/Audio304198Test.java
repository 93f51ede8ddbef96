package com.ralvitro.tidur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The screen Audio304198 as the launcher opens it, each job through its buttons and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio304198Test {
    private ScreenTestSupport<Audio304198> s;

    @Before
    public void open() throws Exception {
        Audio304198_PlaylistManager.setPlaylist(null);
        s = new ScreenTestSupport<>(Audio304198.class, R.string.Audio304198_activity_title);
    }

    @After
    public void close() {
        s.close();
    }

    @Test
    public void listShowsTheScreensTracks() {
        // Its assets, then the remote playlist's live stream and remote file, expanded.
        assertEquals(Arrays.asList("Rain", "Drip", "Tidur Radio", "Tone"), s.rowTitles());
        assertTrue(s.item(2).source.isLive());
        assertEquals(s.server.url("/files/tone.wav"), s.item(3).uri);
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        s.tapRow(1);
        s.play(2000);

        s.assertPlaying("Drip");
        assertEquals("0:02", s.text(R.id.time_current));
        assertEquals("1:05", s.text(R.id.time_total));
        assertTrue(s.row(1).isActivated());
        assertFalse(s.row(0).isActivated());
    }

    @Test
    public void playPausePreviousAndNextButtons() throws Exception {
        s.click(R.id.play);
        s.assertPlaying("Rain");

        s.click(R.id.pause);
        assertTrue(s.audio.isPaused());
        assertEquals(View.VISIBLE, s.view(R.id.play).getVisibility());
        assertEquals(View.GONE, s.view(R.id.pause).getVisibility());

        s.click(R.id.next);
        s.assertPlaying("Drip");
        s.click(R.id.prev);
        s.assertPlaying("Rain");
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        s.tapRow(0);
        SeekBar bar = s.view(R.id.seekbar);
        // What a drag of the thumb reports: a change from the user.
        bar.setProgress(40000);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 40000, true);
        s.settle();

        assertEquals(40000, s.audio.getCurrentPosition(), 100);
        assertEquals("0:40", s.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuItems() throws Exception {
        ImageView shuffle = s.view(R.id.indicator_shuffle);
        ImageView repeat = s.view(R.id.indicator_repeat);
        Object shuffleOff = shuffle.getColorFilter();

        s.click(R.id.indicator_shuffle);
        assertEquals(s.string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", s.saved("PLAYLIST_MODE"));
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        assertTrue(s.menu().findItem(R.id.shuffle_mode_on).isChecked());

        s.click(R.id.indicator_repeat);
        s.click(R.id.indicator_repeat);
        assertEquals(s.string(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audio.getRepeatMode());
        assertTrue(s.menu().findItem(R.id.repeat_mode_all).isChecked());

        s.menuItem(R.id.repeat_mode_single);
        s.menuItem(R.id.shuffle_mode_off);
        assertEquals("ONE_TRACK", s.saved("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("SEQUENTIAL", s.saved("PLAYLIST_MODE"));
        assertEquals(shuffleOff, shuffle.getColorFilter());
        assertTrue(s.menu().findItem(R.id.shuffle_mode_off).isChecked());
        // The menu items say nothing.
        assertEquals(s.string(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        // Nothing played yet: the list's current item, an asset, shared without its path.
        s.menuItem(R.id.share);
        assertEquals(s.string(R.string.listening_to, "Rain"), s.sharedText());

        String toneUrl = s.server.url("/files/tone.wav");
        s.contextMenu(3, R.string.audio_context_menu_share);
        assertEquals(s.string(R.string.listening_to, "Tone " + toneUrl), s.sharedText());

        s.tapRow(3);
        s.menuItem(R.id.share);
        assertEquals(s.string(R.string.listening_to, "Tone") + " " + toneUrl, s.sharedText());
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        s.tapRow(1);
        s.menuItem(R.id.stop);

        assertTrue(s.audio.isStopped());
        assertEquals(View.VISIBLE, s.view(R.id.play).getVisibility());
        assertEquals("0:00", s.text(R.id.time_current));
        assertEquals("", s.text(R.id.track_title));
    }

    @Test
    public void refreshExpandsThroughTheManager() throws Exception {
        s.menu().performIdentifierAction(R.id.refresh, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(s.menu().findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(s.menu().findItem(R.id.refresh).getActionView().isShown());

        s.settle();   // the manager expands, then broadcasts PLAYLIST_EXPANDED
        assertFalse(s.menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(LoadStatus.SAVED, Audio304198_PlaylistManager.getStatus(s.screen));
        assertEquals(4, s.rowTitles().size());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        s.tags("Audio304198/rain.wav", "Tidur", "Weather", "2023");
        s.contextMenu(0, R.string.audio_context_menu_track_info);

        assertEquals("Rain", s.dialogText(R.id.title_text));
        assertEquals("Tidur", s.dialogText(R.id.artist_text));
        assertEquals("Weather", s.dialogText(R.id.album_text));
        assertEquals("2023", s.dialogText(R.id.year_text));
        assertEquals("Soft rain noise", s.dialogText(R.id.description_text));
        assertNull(s.dialogText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersStatus() throws Exception {
        s.contextMenu(2, R.string.audio_context_menu_track_info);

        String status = s.dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(s.string(R.string.metadata_status_online)));
        assertTrue(status, status.contains(s.string(R.string.metadata_current_listeners, 0, 0)));
        assertTrue(status, status.contains(s.string(R.string.metadata_max_listeners, StreamServer.MAX_LISTENERS)));
        assertTrue(status, status.endsWith(s.string(R.string.metadata_bitrate, StreamServer.BITRATE)));
        assertTrue(s.dialogText(R.id.title_text).matches("(?s)Tidur Radio\\s+Tidur Radio - .+"));
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        String stream = s.server.url("/nostatus/live");
        s.item(2).uri = stream;
        s.contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Tidur Radio", s.dialogText(R.id.title_text));
        assertNull(s.dialogText(R.id.shoutcast_text));
        assertEquals(stream, s.screen.lastInfoHtml);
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

        assertEquals("Drip", s.dialogText(R.id.title_text));
        assertEquals("A single drip", s.dialogText(R.id.description_text));
        assertNull(s.dialogText(R.id.artist_text));
        assertEquals(0, s.tasksRun);
    }

    @Test
    public void setAsSoundCopiesTheTrackOrSaysWhyNot() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A ringtone asked for while the phone radio was there; the storage prompt is answered
        // once it is gone.
        s.contextMenu(0, R.string.audio_context_menu_ringtone);
        shadowOf(s.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        s.screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(s.string(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(s.contextMenu(0).contains(s.string(R.string.audio_context_menu_ringtone)));
        s.dismissDialog();

        s.contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_ALARM));

        s.contextMenu(2, R.string.audio_context_menu_notification_sound);
        assertEquals(s.string(R.string.unable_to_set_live_stream, s.string(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        s.contextMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals(s.string(R.string.unable_to_set_no_external_storage, s.string(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}

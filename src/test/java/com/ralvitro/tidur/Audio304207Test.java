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
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.MotionEvent;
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

/** The screen Audio304207 as the launcher opens it, each job through its buttons and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio304207Test {
    private ScreenTestSupport<Audio304207> s;

    @Before
    public void open() throws Exception {
        Audio304207_PlaylistManager.setCurrentPlaylist(null);
        s = new ScreenTestSupport<>(Audio304207.class, R.string.Audio304207_activity_title);
    }

    @After
    public void close() {
        s.close();
    }

    @Test
    public void listShowsTheScreensTracks() {
        assertEquals(Arrays.asList("White Noise", "Calm Tone", "Tidur Radio", "Tone"), s.rowTitles());
        assertTrue(s.item(2).source.isLive());
        assertEquals(s.server.url("/files/tone.wav"), s.item(3).uri);
        assertEquals(LoadStatus.SAVED, Audio304207_PlaylistManager.readStatus(s.screen));
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        s.tapRow(1);
        s.play(2000);

        s.assertPlaying("Calm Tone");
        assertEquals("0:02", s.text(R.id.time_current));
        assertEquals("1:05", s.text(R.id.time_total));
        assertTrue(s.row(1).isActivated());
        assertFalse(s.row(0).isActivated());
    }

    @Test
    public void playPausePreviousAndNextButtons() throws Exception {
        s.click(R.id.play);
        s.assertPlaying("White Noise");

        s.click(R.id.pause);
        assertTrue(s.audio.isPaused());
        assertEquals(View.VISIBLE, s.view(R.id.play).getVisibility());
        assertEquals(View.GONE, s.view(R.id.pause).getVisibility());

        s.click(R.id.next);
        s.assertPlaying("Calm Tone");
        s.click(R.id.prev);
        s.assertPlaying("White Noise");
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        s.tapRow(0);
        SeekBar bar = s.view(R.id.seekbar);
        float y = bar.getHeight() / 2f;
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.25f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x + 60, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        s.settle();

        int progress = bar.getProgress();
        assertEquals(ScreenTestSupport.DURATION * 0.25, progress, 1000);
        assertEquals(progress, s.audio.getCurrentPosition(), 100);
        assertEquals(TimeFormatter.format(progress), s.text(R.id.time_current));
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
        assertEquals("ALL_TRACKS", s.saved("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audio.getRepeatMode());
        assertTrue(s.menu().findItem(R.id.repeat_mode_all).isChecked());

        // The menu items set the modes without a toast.
        s.menuItem(R.id.repeat_mode_single);
        s.menuItem(R.id.shuffle_mode_off);
        assertEquals("ONE_TRACK", s.saved("REPEAT_MODE"));
        assertEquals("SEQUENTIAL", s.saved("PLAYLIST_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(shuffleOff, shuffle.getColorFilter());
        assertTrue(s.menu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(s.menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(s.string(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        // Nothing played yet: the list's current item, an asset, shared without its path.
        s.menuItem(R.id.share);
        assertEquals(s.string(R.string.listening_to, "White Noise"), s.sharedText());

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

        MenuItem refresh = s.menu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);

        s.settle();   // the manager expands, then broadcasts PLAYLIST_EXPANDED
        assertFalse(s.menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(LoadStatus.SAVED, Audio304207_PlaylistManager.readStatus(s.screen));
        assertEquals(4, s.rowTitles().size());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        s.tags("Audio304207/calm_tone.wav", "Tidur", "Quiet", "2023");
        s.contextMenu(1, R.string.audio_context_menu_track_info);

        assertEquals("Calm Tone", s.dialogText(R.id.title_text));
        assertEquals("Tidur", s.dialogText(R.id.artist_text));
        assertEquals("Quiet", s.dialogText(R.id.album_text));
        assertEquals("2023", s.dialogText(R.id.year_text));
        assertEquals("A gentle mid tone", s.dialogText(R.id.description_text));
        assertNull(s.dialogText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersStatus() throws Exception {
        s.contextMenu(2, R.string.audio_context_menu_track_info);

        String status = s.dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(s.string(R.string.metadata_status_online)));
        assertTrue(status, status.contains(s.string(R.string.metadata_current_listeners, 0, 0)));
        assertTrue(status, status.contains(s.string(R.string.metadata_max_listeners, StreamServer.MAX_LISTENERS)));
        assertTrue(status, status.contains(s.string(R.string.metadata_bitrate, StreamServer.BITRATE)));
        assertTrue(s.dialogText(R.id.title_text).matches("(?s)Tidur Radio\\s+Tidur Radio - .+"));
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        String stream = s.server.url("/nostatus/live");
        s.item(2).uri = stream;
        s.contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Tidur Radio", s.dialogText(R.id.title_text));
        assertNull(s.dialogText(R.id.shoutcast_text));
        assertEquals(stream, s.screen.lastTrackInfoHtml);

        s.dismissDialog();
        s.contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Tidur Radio", s.dialogText(R.id.title_text));
        assertEquals(1, s.tasksRun);
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheItemsOwnInfo() throws Exception {
        s.item(0).uri = "missing.wav";
        s.contextMenu(0, R.string.audio_context_menu_track_info);

        assertEquals("White Noise", s.dialogText(R.id.title_text));
        assertEquals("Even white noise", s.dialogText(R.id.description_text));
        assertNull(s.dialogText(R.id.artist_text));
        assertEquals(0, s.tasksRun);
    }

    @Test
    public void setAsSoundCopiesTheTrackOrSaysWhyNot() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A ringtone asked for while the phone radio was there, answered once it is gone.
        s.contextMenu(1, R.string.audio_context_menu_ringtone);
        TelephonyManager phone = s.app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        s.screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(s.string(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(s.contextMenu(1).contains(s.string(R.string.audio_context_menu_ringtone)));
        s.dismissDialog();

        s.contextMenu(1, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_NOTIFICATION));

        s.contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(s.string(R.string.unable_to_set_live_stream, s.string(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        s.contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(s.string(R.string.unable_to_set_no_external_storage, s.string(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_ALARM));
    }
}

/*
 * Runs the Audio304205 screen through the shared helper, but checks shuffle, repeat and setting a
 * sound in explicit steps instead of single helper calls. The manager's static playlist is cleared
 * before each screen is built and the helper is closed afterwards. Toast text read from
 * ShadowToast, together with the playlist modes asserted through the helper, shows what each
 * button and menu item did.
 */
package com.ralvitro.tidur;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.RingtoneManager;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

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
        s.checkList(Audio304205_PlaylistManager::getStatus, "Waves", "Deep Tone");
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        // 2000 ms shows as 0:02.
        s.checkTapRowPlays("Deep Tone", 2000, "0:02");
    }

    @Test
    public void playPausePreviousAndNextButtons() throws Exception {
        s.checkPlayPausePrevNext("Waves", "Deep Tone");
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        // 42000 ms is forty-two seconds, hence 0:42.
        s.checkSeekFromUser(42000, false, "0:42");
    }

    @Test
    public void shuffleAndRepeatButtons() throws Exception {
        s.click(R.id.indicator_shuffle);
        assertEquals(s.string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        s.assertShuffle(Playlist.ShuffleMode.SHUFFLE);
        // Shuffle is now on, so this check runs while the rows play in shuffled order.
        s.checkShuffledRowsPlay();

        // Each click on the repeat indicator moves one step, so the second click's expectation of
        // ALL_TRACKS holds only after the first click has set ONE_TRACK.
        s.click(R.id.indicator_repeat);
        assertEquals(s.string(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        s.assertRepeat(Playlist.RepeatMode.ONE_TRACK);
        s.click(R.id.indicator_repeat);
        assertEquals(s.string(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        s.assertRepeat(Playlist.RepeatMode.ALL_TRACKS);
    }

    @Test
    public void shuffleAndRepeatMenuItems() throws Exception {
        // Playback starts before the menu items are used, so the mode changes apply while a track
        // is playing.
        s.click(R.id.play);
        s.menuItem(R.id.repeat_mode_single);
        s.assertRepeat(Playlist.RepeatMode.ONE_TRACK);

        s.menuItem(R.id.shuffle_mode_on);
        s.assertShuffle(Playlist.ShuffleMode.SHUFFLE);
        // Shuffle goes back off so the following check, which expects Next to play the row below,
        // sees sequential order.
        s.menuItem(R.id.shuffle_mode_off);
        s.assertShuffle(Playlist.ShuffleMode.SEQUENTIAL);
        s.checkNextPlaysTheRowBelow();
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        s.checkShareFromMenuAndRow("Waves", "Deep Tone");
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        s.checkStopFromMenu(0);
    }

    @Test
    public void refreshExpandsThroughTheManager() throws Exception {
        s.checkRefresh(Audio304205_PlaylistManager.ACTION_EXPAND, Audio304205_PlaylistManager::getStatus);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        s.checkTrackInfoOfAsset(0, "Audio304205/waves.wav", "Waves", "Sea Band", "Shore", "2019", "Deep surf noise");
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersStatus() throws Exception {
        s.checkTrackInfoOfLiveStream();
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        // This screen keeps its last fetched status page in lastHtml.
        s.checkStreamWithoutStatusPage(screen -> screen.lastHtml);
    }

    @Test
    public void leavingTheScreenReleasesTheService() throws Exception {
        s.checkLeavingReleasesTheService();
    }

    @Test
    public void trackInfoOfAnAssetAcrossARotation() throws Exception {
        s.checkTrackInfoAcrossRotation(0, "Waves");
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheItemsOwnInfo() throws Exception {
        s.checkTrackInfoOfUnopenableAsset(1, "Deep Tone", "A very low tone");
    }

    @Test
    public void setAsAlarmSound() throws Exception {
        // Mounted external storage and the write permission are both set up so the copy can go
        // ahead; setAsSoundRefusals sets neither, and its storage case relies on that.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        s.checkSoundSet(1, RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void setAsSoundRefusals() throws Exception {
        // Three refusal cases run in turn in one test, each with its own row index or sound type.
        s.checkRingtoneRefusedWithoutPhone(0);
        s.checkSoundRefusedForLiveStream(RingtoneManager.TYPE_NOTIFICATION);
        s.checkSoundRefusedWithoutStorage(1, RingtoneManager.TYPE_ALARM);
    }
}

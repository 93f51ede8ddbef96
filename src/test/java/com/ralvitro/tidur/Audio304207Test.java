/*
 * Runs the Audio304207 screen, with tracks White Noise and Calm Tone, through the shared helper,
 * clearing the manager's static playlist before each screen is built and closing the helper
 * afterwards. Its manager exposes its status as readStatus. The test uses row 1, Calm Tone, as the
 * asset with tags and row 0 as the one that cannot be opened, the reverse of the other screens.
 */
package com.ralvitro.tidur;

import android.media.RingtoneManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        // readStatus is this manager's name for the status reader the helper calls.
        s.checkList(Audio304207_PlaylistManager::readStatus, "White Noise", "Calm Tone");
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        // 2000 ms appears as 0:02.
        s.checkTapRowPlays("Calm Tone", 2000, "0:02");
    }

    @Test
    public void playPausePreviousAndNextButtons() throws Exception {
        s.checkPlayPausePrevNext("White Noise", "Calm Tone");
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        // Same helper as the Audio304108 test, with a different fraction and offset.
        s.checkSeekByDrag(0.25f, 60);
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuItems() throws Exception {
        s.checkShuffleAndRepeat(Playlist.RepeatMode.ALL_TRACKS);
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        s.checkShareFromMenuAndRow("White Noise", "Calm Tone");
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        s.checkStopFromMenu(1);
    }

    @Test
    public void refreshExpandsThroughTheManager() throws Exception {
        s.checkRefresh(Audio304207_PlaylistManager.ACTION_EXPAND, Audio304207_PlaylistManager::readStatus);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Row 1 here is calm_tone.wav, so the tag check targets it rather than row 0.
        s.checkTrackInfoOfAsset(1, "Audio304207/calm_tone.wav", "Calm Tone", "Tidur", "Quiet", "2023",
                "A gentle mid tone");
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersStatus() throws Exception {
        s.checkTrackInfoOfLiveStream();
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        // This screen keeps its last fetched status page in lastTrackInfoHtml.
        s.checkStreamWithoutStatusPage(screen -> screen.lastTrackInfoHtml);
    }

    @Test
    public void leavingTheScreenReleasesTheService() throws Exception {
        s.checkLeavingReleasesTheService();
    }

    @Test
    public void trackInfoOfAnAssetAcrossARotation() throws Exception {
        // Uses the same row 1 as the tag check, so the rotation covers the same asset.
        s.checkTrackInfoAcrossRotation(1, "Calm Tone");
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheItemsOwnInfo() throws Exception {
        s.checkTrackInfoOfUnopenableAsset(0, "White Noise", "Even white noise");
    }

    @Test
    public void setAsSoundCopiesTheTrackOrSaysWhyNot() throws Exception {
        s.checkSetAsSound(1, 1, RingtoneManager.TYPE_NOTIFICATION, 0);
    }
}

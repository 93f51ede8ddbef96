/*
 * Runs the Audio304198 screen, with its tracks Rain and Drip, feature by feature through the
 * shared helper. The manager's static playlist is reset before the helper builds the screen, and
 * the helper is closed after each test. Here the seek check sets an exact position in milliseconds
 * instead of dragging, and the refresh action's name is passed as a literal string.
 */
package com.ralvitro.tidur;

import android.media.RingtoneManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen Audio304198 as the launcher opens it, each job through its buttons and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio304198Test {
    private ScreenTestSupport<Audio304198> s;

    @Before
    public void open() throws Exception {
        // This manager names its reset setPlaylist rather than setCurrentPlaylist, and it still
        // has to run before the screen is built.
        Audio304198_PlaylistManager.setPlaylist(null);
        s = new ScreenTestSupport<>(Audio304198.class, R.string.Audio304198_activity_title);
    }

    @After
    public void close() {
        s.close();
    }

    @Test
    public void listShowsTheScreensTracks() {
        s.checkList(Audio304198_PlaylistManager::getStatus, "Rain", "Drip");
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        // 2000 ms is two seconds, which the expected text shows as 0:02 in m:ss form.
        s.checkTapRowPlays("Drip", 2000, "0:02");
    }

    @Test
    public void playPausePreviousAndNextButtons() throws Exception {
        s.checkPlayPausePrevNext("Rain", "Drip");
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        // 40000 ms is forty seconds, so the expected position text is 0:40.
        s.checkSeekFromUser(40000, true, "0:40");
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuItems() throws Exception {
        s.checkShuffleAndRepeat(Playlist.RepeatMode.ALL_TRACKS);
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        s.checkShareFromMenuAndRow("Rain", "Drip");
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        s.checkStopFromMenu(1);
    }

    @Test
    public void refreshExpandsThroughTheManager() throws Exception {
        // This manager names its actions inline.
        s.checkRefresh("com.ralvitro.tidur.Audio304198.PlaylistManager.action.EXPAND",
                Audio304198_PlaylistManager::getStatus);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        s.checkTrackInfoOfAsset(0, "Audio304198/rain.wav", "Rain", "Tidur", "Weather", "2023", "Soft rain noise");
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersStatus() throws Exception {
        s.checkTrackInfoOfLiveStream();
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        // This screen keeps its last fetched status page in lastInfoHtml.
        s.checkStreamWithoutStatusPage(screen -> screen.lastInfoHtml);
    }

    @Test
    public void leavingTheScreenReleasesTheService() throws Exception {
        s.checkLeavingReleasesTheService();
    }

    @Test
    public void trackInfoOfAnAssetAcrossARotation() throws Exception {
        s.checkTrackInfoAcrossRotation(0, "Rain");
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheItemsOwnInfo() throws Exception {
        // Row 1 is the asset that cannot be opened here, so its own description is what the dialog
        // should show.
        s.checkTrackInfoOfUnopenableAsset(1, "Drip", "A single drip");
    }

    @Test
    public void setAsSoundCopiesTheTrackOrSaysWhyNot() throws Exception {
        s.checkSetAsSound(0, 1, RingtoneManager.TYPE_ALARM, 0);
    }
}

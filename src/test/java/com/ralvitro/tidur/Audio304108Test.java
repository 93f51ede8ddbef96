/*
 * Runs the Audio304108 screen under Robolectric and drives each feature through the shared
 * ScreenTestSupport helper, handing it this screen's own titles, asset paths, tags and row
 * indexes. Setup clears the manager's static playlist before the helper builds the screen, and
 * teardown closes the helper, so every test starts from a fresh screen. Per-screen differences,
 * such as the manager's status reader and the screen field holding the last status page, are
 * passed in as method references and lambdas. The last test drives a rotation step by step.
 */
package com.ralvitro.tidur;

import static org.junit.Assert.assertEquals;

import android.media.RingtoneManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen Audio304108 as the launcher opens it, each job through its buttons and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio304108Test {
    private ScreenTestSupport<Audio304108> s;

    @Before
    public void open() throws Exception {
        // Runs before the helper builds the screen, so the screen does not pick up a playlist that
        // an earlier test left in the manager's static state.
        Audio304108_PlaylistManager.setCurrentPlaylist(null);
        s = new ScreenTestSupport<>(Audio304108.class, R.string.Audio304108_activity_title);
    }

    @After
    public void close() {
        s.close();
    }

    @Test
    public void listShowsTheScreensTracks() {
        // The status reader is passed by reference because managers name it differently, as
        // readStatus in the Audio304207 test.
        s.checkList(Audio304108_PlaylistManager::getStatus, "Low Hum", "Soft Bell");
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        s.checkTapRowPlays("Soft Bell", 3000, "0:03");
    }

    @Test
    public void playPausePreviousAndNextButtons() throws Exception {
        s.checkPlayPausePrevNext("Low Hum", "Soft Bell");
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        s.checkSeekByDrag(0.75f, -60);
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuItems() throws Exception {
        s.checkShuffleAndRepeat(Playlist.RepeatMode.ONE_TRACK);
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        s.checkShareFromMenuAndRow("Low Hum", "Soft Bell");
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        s.checkStopFromMenu(0);
    }

    @Test
    public void refreshExpandsThroughTheManager() throws Exception {
        s.checkRefresh(Audio304108_PlaylistManager.ACTION_EXPAND, Audio304108_PlaylistManager::getStatus);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        s.checkTrackInfoOfAsset(0, "Audio304108/low_hum.wav", "Low Hum", "Tidur", "Night", "2024",
                "A steady low hum");
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersStatus() throws Exception {
        s.checkTrackInfoOfLiveStream();
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        // Each screen keeps its last fetched status page under a different field name, so the
        // helper reads it through this lambda.
        s.checkStreamWithoutStatusPage(screen -> screen.lastBadHtml);
    }

    @Test
    public void leavingTheScreenReleasesTheService() throws Exception {
        s.checkLeavingReleasesTheService();
    }

    @Test
    public void trackInfoOfAnAssetAcrossARotation() throws Exception {
        s.checkTrackInfoAcrossRotation(0, "Low Hum");
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheItemsOwnInfo() throws Exception {
        s.checkTrackInfoOfUnopenableAsset(1, "Soft Bell", "A fading bell tone");
    }

    @Test
    public void setAsSoundCopiesTheTrackOrSaysWhyNot() throws Exception {
        s.checkSetAsSound(0, 0, RingtoneManager.TYPE_ALARM, 1);
    }

    @Test
    public void stateSurvivesARotation() throws Exception {
        // Row 1, Soft Bell, keeps playing while the dialog below is opened for row 0, so the
        // checks after recreate can tell the dialog's track from the playing one.
        s.tapRow(1);
        s.tags("Audio304108/low_hum.wav", "Tidur", "Night", "2024");
        // Opens track info for row 0, Low Hum, whose tags were set just above.
        s.contextMenu(0, R.string.audio_context_menu_track_info);

        // After the activity is rebuilt, the dialog must still show row 0's tags and playback must
        // still be on Soft Bell.
        s.recreate();

        assertEquals("Low Hum", s.dialogText(R.id.title_text));
        assertEquals("Tidur", s.dialogText(R.id.artist_text));
        s.assertPlaying("Soft Bell");
    }
}

/*
 * Drives AudioService under Robolectric's ShadowMediaPlayer, where every source reports the same
 * duration and a short preparation delay. setUp builds the service with the START intent, binds it
 * to get the instance through ServiceBinder, and gives it a three-item playlist of two assets and
 * one http remote. Tests deliver action intents through the controller and idle the main looper so
 * that preparation, completion and broadcasts happen. A registered receiver records the
 * broadcasts, which states() and last() read back. The last test covers InterstitialHelperBase's
 * callback timings and its static state receiver.
 */
package com.ralvitro.tidur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService driven as the screens drive it: bound with START, then started with its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BROADCAST = "com.ralvitro.tidur.broadcast.";
    private static final String EXTRA = "com.ralvitro.tidur.extra.";
    /**
     * Every media source reports this length, so idling DURATION + 20 ms always runs past a
     * track's end.
     */
    private static final int DURATION = 1000;

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        // ShadowMediaPlayer.MediaInfo takes a duration and a preparation delay, so every source
        // reports 1000 ms and prepares after 10 ms; that delay is why idle(20) is enough to reach
        // Playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 10));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // Lets broadcasts carrying CATEGORY_DEFAULT match, since every category on an intent must
        // be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(recorder, filter);

        Intent start = new Intent("com.ralvitro.tidur.audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // onBind is called directly on the created instance, and the binder's reference gives the
        // service object that the tests call.
        service = ((ServiceBinder<AudioService>) controller.get().onBind(start)).serviceRef.get();
        playlist = playlist("low_hum.wav", "soft_bell.wav", "http://localhost/remote.mp3");
        service.setPlaylist(playlist);
        // Starting at 0 without resuming a saved position makes every play begin at the start of
        // the track.
        service.startPosition = 0;
        service.setResumeFromSavedPosition(false);
    }

    @After
    public void tearDown() {
        app.unregisterReceiver(recorder);
        controller.destroy();
    }

    /** A screen's playlist of the 108 screen's assets and remote files, as the expander builds it. */
    private static Playlist playlist(String... files) {
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            types[i] = files[i].startsWith("http") ? "remote" : "asset";
        }
        // The file names serve as the expander's three parallel arrays alongside the types.
        return new Playlist.PlaylistExpander("Audio304108/playlist_test", "Test")
                .expand(files, files, files, types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        // Every command reuses start id 1; idle() then runs only work that is already due, not
        // delayed work.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idle(long ms) {
        // Advances the looper clock, which runs delayed work such as preparation and track
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Plays the track at index and lets it prepare. */
    private void playAt(int index) {
        send(service.getPlayAction(), index);
        // 20 ms passes the 10 ms preparation delay.
        idle(20);
    }

    /** The STATE extras of the STATE_CHANGED broadcasts so far; clears the record. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        // Clears every recorded broadcast, not only state changes, so later last() calls see only
        // newer ones.
        received.clear();
        return states;
    }

    /**
     * The latest broadcast of that action, or null when none was recorded.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsTrackByIndex() {
        send(service.getPlayAction(), 1);
        // Before the looper advances the track is still preparing: no track yet and position -1.
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("soft_bell.wav", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertTrue(last("TRACK_CHANGED") != null);

        idle(20);
        // Preparing was broadcast by send itself, Playing only once the 10 ms delay passed.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(DURATION, service.getDuration());
        assertEquals("soft_bell.wav", service.getNowPlayingText());
        assertFalse(service.isStreaming());
    }

    @Test
    public void pausesAndResumes() {
        playAt(0);
        // Discards the states from starting playback so only the pause and resume remain.
        states();
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        // Playing the current index after a pause resumes it: the states are Paused then Playing,
        // with no Preparing.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        idle(20);
        assertEquals(Arrays.asList("Paused", "Playing"), states());
        assertTrue(service.isPlaying());
    }

    @Test
    public void stops() {
        playAt(0);
        states();
        send(service.getStopAction(), 0);
        assertEquals(Arrays.asList("Stopped"), states());
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // Stopping drops the track, so the duration falls back to -1.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void skipsToNextAndPrevious() {
        playAt(0);
        send(service.getNextAction(), 0);
        idle(20);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // From index 1, Next reaches index 2, the http item, which counts as streaming.
        send(service.getNextAction(), 0);
        idle(20);
        assertEquals("http://localhost/remote.mp3", service.getCurrentItem().uri);
        assertTrue(service.isStreaming());
        send(service.getPreviousAction(), 0);
        idle(20);
        assertEquals(1, playlist.getCurrentIndex());
        // playAt(0) plus three skips make four Preparing and Playing pairs.
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Preparing",
                "Playing", "Preparing", "Playing"), states());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        // With ONE_TRACK, the end of track 0 replays index 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playAt(0);
        idle(DURATION + 20);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With OFF, the end of track 0 moves on to index 1.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(DURATION + 20);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        playAt(2);
        // setRepeatMode writes through to the playlist; at the last index, ALL_TRACKS wraps the
        // end of the track to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        idle(DURATION + 20);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With OFF at the last index, the track end stops playback and the index stays at 2.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playAt(2);
        states();
        idle(DURATION + 20);
        assertEquals(Arrays.asList("Stopped"), states());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void seeks() {
        playAt(0);
        // The seek is reported right away with the requested 400 ms, and 5 ms of idling leaves the
        // position at or past it.
        service.seekTo(400);
        idle(5);
        assertEquals(400, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0));
        assertTrue(service.getCurrentPosition() >= 400);
    }

    @Test
    public void unplayableTrackReportsError() {
        service.setPlaylist(playlist("missing.wav"));
        send(service.getPlayAction(), 0);
        // The message is the formatted string with the item's name, here missing.wav.
        assertEquals(app.getString(R.string.audio_error_playing, "missing.wav"),
                last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // The error comes after Stopped, so the screens keep showing it.
        assertEquals(BROADCAST + "ERROR", received.get(received.size() - 1).getAction());
        // No Preparing appears, only Stopped.
        assertEquals(Arrays.asList("Stopped"), states());
    }

    /** Callback timings of an ad, and the receiver keeping the item of the first pause. */
    @Test
    public void interstitialHelperRunsCallbacksAndKeepsPausedItem() throws Exception {
        final List<String> log = new ArrayList<>();
        // A helper whose timing is set per case, that is always loaded and ready, and whose
        // tryShow logs and then returns shows.
        class Ad extends InterstitialHelperBase {
            int timing;
            boolean shows;

            @Override
            protected int getState() {
                return timing;
            }

            @Override
            protected boolean isReadyToShow(Activity activity) {
                return true;
            }

            @Override
            protected boolean isLoaded() {
                return true;
            }

            @Override
            protected boolean tryShow(Activity activity) {
                log.add("show");
                return shows;
            }

            @Override
            protected void load() {
            }
        }
        Ad ad = new Ad();
        Runnable callback = () -> log.add("callback");
        ad.shows = true;

        // BEFORE_SHOW runs the callback before the ad is shown, and show returns true when tryShow
        // succeeds.
        ad.timing = CallbackTiming.BEFORE_SHOW;
        assertTrue(ad.show(null, callback));
        assertEquals(Arrays.asList("callback", "show"), log);

        log.clear();
        // AFTER_SHOW runs the callback after a successful show.
        ad.timing = CallbackTiming.AFTER_SHOW;
        ad.show(null, callback);
        assertEquals(Arrays.asList("show", "callback"), log);

        log.clear();
        // ON_CLOSE ignores a failure and runs the callback on the first close only; the second
        // close adds nothing.
        ad.timing = CallbackTiming.ON_CLOSE;
        ad.show(null, callback);
        ad.onFailed();
        assertEquals(Arrays.asList("show"), log);
        ad.onClosed();
        ad.onClosed();
        assertEquals(Arrays.asList("show", "callback"), log);

        log.clear();
        // ON_CLOSE_OR_FAILURE runs the callback on failure as well.
        ad.timing = CallbackTiming.ON_CLOSE_OR_FAILURE;
        ad.show(null, callback);
        ad.onFailed();
        assertEquals(Arrays.asList("show", "callback"), log);

        log.clear();
        // When tryShow fails, show returns false and the callback still runs at once, even with
        // ON_CLOSE.
        ad.shows = false;
        ad.timing = CallbackTiming.ON_CLOSE;
        assertFalse(ad.show(null, callback));
        assertEquals(Arrays.asList("show", "callback"), log);

        InterstitialHelperBase.registerStateReceiver(app);
        // awaitingItem marks that the next paused item should be kept.
        InterstitialHelperBase.awaitingItem = true;
        // Another app's broadcast, with no state or with an item of its own, is not heard.
        ScreenTestSupport.sendFromAnotherApp(new Intent(BROADCAST + "STATE_CHANGED"));
        ScreenTestSupport.sendFromAnotherApp(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", "Paused").putExtra(EXTRA + "CURRENT_ITEM", playlist.getItem(2)));
        assertTrue(InterstitialHelperBase.awaitingItem);
        // Two pauses follow; currentItem must hold the item of the first pause, and awaitingItem
        // is cleared once it is taken.
        playAt(0);
        send(service.getPauseAction(), 0);
        AudioItem paused = service.getCurrentItem();
        playAt(1);
        send(service.getPauseAction(), 1);
        // Unregistered before the asserts, so the static receiver does not outlive this test.
        InterstitialHelperBase.unregisterStateReceiver(app);
        assertTrue(paused.matches(InterstitialHelperBase.currentItem));
        assertFalse(InterstitialHelperBase.awaitingItem);
    }
}

/*
 * Playback service that owns one MediaPlayer at a time for the playlist the screens hand it. Start
 * intents choose the action: play or resume an index, pause, stop, or step back and forward
 * through the playlist. Each new track releases the old player, announces the change and prepares
 * asynchronously, and onPrepared then starts it. Every state change is mirrored into the playlist
 * and broadcast with the current item, and a failing track stops playback before its error is
 * broadcast.
 */
package com.ralvitro.tidur;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the shared {@link Playlist} with a {@link MediaPlayer}. The screens bind it with the START
 * action, hand it their playlist and start it with the actions its getters return; it keeps the
 * playlist's current index and state and reports what happens through broadcasts (category
 * DEFAULT): STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    static final String ACTION_PLAY = "com.ralvitro.tidur.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.ralvitro.tidur.audio.action.PAUSE";
    static final String ACTION_STOP = "com.ralvitro.tidur.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.ralvitro.tidur.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.ralvitro.tidur.audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = "com.ralvitro.tidur.extra.TRACK_INDEX";

    static final String BROADCAST_STATE_CHANGED = "com.ralvitro.tidur.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.ralvitro.tidur.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.ralvitro.tidur.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.ralvitro.tidur.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.ralvitro.tidur.broadcast.ERROR";
    static final String EXTRA_STATE = "com.ralvitro.tidur.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "com.ralvitro.tidur.extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = "com.ralvitro.tidur.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.ralvitro.tidur.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.ralvitro.tidur.extra.ERROR_MESSAGE";

    /**
     * Where, in ms, a track starts when it resumes from its saved position. The screens reset it to
     * 0 at every hand-over.
     */
    int startPosition;
    /**
     * Read in onPrepared: while it is true, every track that is prepared seeks to startPosition
     * before it starts.
     */
    private boolean resumeFromSavedPosition;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    /**
     * Set by a bound screen. Until then play, previous and next do nothing, and the mode getters
     * fall back to OFF and SEQUENTIAL.
     */
    private Playlist playlist;
    private MediaPlayer player;
    /** True once the player has prepared the current track, until it is released. */
    private boolean prepared;
    private AudioItem currentItem;
    private PlaybackState playbackState = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch and does nothing.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            // Without the extra, the first track is played.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // Previous always restarts playback at whatever index the playlist moved to, while
                // next restarts only when the playlist reports that it advanced.
                playlist.previous();
                startTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    startTrack();
                }
            }
        }
        // START_NOT_STICKY: the system does not recreate the service just to resume it after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Plays the item at index, or resumes it when it is the paused one. An index of -1 (a playlist
     * with no current item) plays the first item.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = 0;
        }
        // Resuming needs the paused state, the same index and the same item, so a playlist swapped
        // while paused restarts the track instead of resuming the old player.
        if (playbackState == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (playlist.isValidIndex(index)) {
            // Reached only for a valid index; an invalid one leaves the state as it is.
            playlist.setCurrentIndex(index);
            startTrack();
        }
    }

    private void pause() {
        // Only a playing track pauses; Preparing and Stopped leave the player alone.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * Prepares the playlist's current item in a new player: an asset from the playlist's folder,
     * anything else by its URI. onPrepared starts it.
     */
    private void startTrack() {
        // Releasing first keeps at most one player alive and clears prepared, so position and
        // duration read -1 until the new track is ready.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        // Announced before preparing, so screens show the new title even when the source then
        // fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // A folder tracks and a uri a.mp3 give tracks/a.mp3; a null or empty folder uses
                // the uri alone.
                String path = folder != null && !"".equals(folder)
                        ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                fd.close();
            } else {
                player.setDataSource(this, Uri.parse(currentItem.uri));
            }
            // Preparing is set before prepareAsync, so the state is already correct when
            // onPrepared or onError arrives later.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // openFd and setDataSource failures take the same path as a player error.
            failed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (resumeFromSavedPosition) {
            // startPosition is in ms; with the flag set, a saved 30000 resumes 30 s into the
            // track.
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end the playlist moves on as its repeat and shuffle modes say, or stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance the playlist.
        return true;
    }

    /**
     * The current item cannot be played: stop, then report it, so that the screens' Stopped
     * handling does not blank the message they show.
     */
    private void failed() {
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.audio_error_playing, getNowPlayingText())));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so the getters read -1 after any release.
        prepared = false;
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // Mirrored into the shared playlist, so screens that read it see the same state as the
            // broadcasts.
            playlist.playbackState = state;
        }
        // The current item may be null, for example after startTrack found no current item.
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public void setResumeFromSavedPosition(boolean resume) {
        resumeFromSavedPosition = resume;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public boolean hasTrack() {
        return prepared;
    }

    /** @return the position in the current track in ms, or -1 when no track is loaded */
    public int getCurrentPosition() {
        // prepared guards every player call here, since the player is null or unprepared
        // otherwise.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** @return the current track's length in ms, or -1 when no track is loaded */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Ignored before preparation; a seek while playing or paused is broadcast so that screens
        // learn the new position.
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** @return whether the current item comes over the network rather than from the assets */
    public boolean isStreaming() {
        // Remote files and live streams both count as streaming.
        return currentItem != null && !currentItem.isAsset();
    }

    public String getNowPlayingText() {
        // Empty only while no item is current; after a stop, the last track's title remains.
        return currentItem != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeat) {
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // The action getters hand out the same constants that onStartCommand compares against.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}

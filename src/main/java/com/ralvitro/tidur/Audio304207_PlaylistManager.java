/*
 * An IntentService that runs queued requests to load a playlist from a file, expand the current
 * playlist with tracks from string-array resources, and save it, announcing each outcome by
 * broadcast. The playlist that was loaded or expanded is kept in a static field that other code
 * reads through getCurrentPlaylist. Progress is recorded as a LoadStatus both in a volatile field
 * and in private shared preferences, so other components can poll readStatus and its helpers.
 * Cancel requests are caught in onStartCommand on the main thread, which marks the active storage
 * or expander cancelled while onHandleIntent runs the queued work on the worker thread.
 * onHandleIntent then checks those marks to report a cancellation.
 */
package com.ralvitro.tidur;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests run one at a time in arrival order on IntentService's worker thread. storage, expander,
 * status and cancelled are volatile because both that thread and the main-thread callbacks
 * onStartCommand and onDestroy read and write them.
 */
public class Audio304207_PlaylistManager extends IntentService {

    // Playlist management requests
    public static final String ACTION_LOAD = "com.ralvitro.tidur.Audio304207.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ralvitro.tidur.Audio304207.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ralvitro.tidur.Audio304207.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ralvitro.tidur.Audio304207.PlaylistManager.action.CANCEL";

    // Notifications sent on completion or error
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ralvitro.tidur.Audio304207.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralvitro.tidur.Audio304207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralvitro.tidur.Audio304207.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ralvitro.tidur.Audio304207.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.ralvitro.tidur.Audio304207.PlaylistManager.broadcast.ERROR";

    /**
     * Names the private shared-preferences file, whose PREF_STATUS key holds the LoadStatus enum
     * name as a string.
     */
    private static final String PREFS_STATE = "com.ralvitro.tidur.Audio304207.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * EXTRA_STATUS carries the LoadStatus name in the not-loaded and error broadcasts. The other
     * keys read request parameters or fill result broadcasts.
     */
    private static final String EXTRA_STATUS = "com.ralvitro.tidur.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.ralvitro.tidur.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ralvitro.tidur.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralvitro.tidur.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralvitro.tidur.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralvitro.tidur.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "com.ralvitro.tidur.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ralvitro.tidur.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralvitro.tidur.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Milliseconds in 24 hours
    public static final long PLAYLIST_AGE_24_HOURS = 86400000l;

    /**
     * Static, so it outlives this service instance, which stops once its queue is empty. It is
     * replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    private volatile Playlist.PlaylistStorage storage = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set only by onStartCommand. Once true, later load and expand requests in this instance
     * report cancellation, but save requests do not check it.
     */
    private volatile boolean cancelled = false;

    /**
     * The name passed to super names IntentService's worker thread.
     */
    public Audio304207_PlaylistManager() {
        super("Audio304207_PlaylistManager");
    }

    // Get the playlist that is currently loaded (note: will simply return null if no playlist is loaded - it
    // will not attempt to load one)
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Load a Playlist from a file, if it hasn't become too old
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeInMillisecs) {
        Playlist playlist = null;
        this.storage = new Playlist.PlaylistStorage();
        if (this.storage != null)
        {
            try {
                long timeNow = System.currentTimeMillis();
                this.storage.open(this, filename);
                // If storage was cancelled, no status is written here and the stored status stays
                // LOADING; a failed read gives ERROR_LOADING. The caller sees a null playlist.
                if (!this.storage.isCancelled()) {
                    if (!this.storage.isFailed()) {
                        long timeSinceLastModified = timeNow - this.storage.lastModified;
                        // A max age of 0 or less turns the age test off. Example: with the default
                        // 86,400,000 and a file modified 90,000,000 ms ago, the file is STALE and
                        // null is returned. A negative age, from a modification time in the
                        // future, also counts as stale.
                        if ((maxPlaylistAgeInMillisecs <= 0) || ((timeSinceLastModified >= 0) && (timeSinceLastModified <= maxPlaylistAgeInMillisecs))) {
                            playlist = this.storage.readPlaylist(this);
                            writeStatus(LoadStatus.FRESH);
                        } else {
                            writeStatus(LoadStatus.STALE);
                        }
                    } else {
                        writeStatus(LoadStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                writeStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                writeStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Save a playlist to a file
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            writeStatus(LoadStatus.SAVING);
            this.storage = new Playlist.PlaylistStorage(playlist);
            if (this.storage == null)
            {
                return;
            }
            try {
                this.storage.save(this, filename);
                writeStatus(LoadStatus.SAVED);
                Intent playlistSaved = new Intent();
                playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(playlistSaved);
                // This return keeps the success path away from the ERROR_SAVING steps below. An
                // IOException from save falls through to them.
                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        writeStatus(LoadStatus.ERROR_SAVING);
        // The error broadcast carries status ERROR_SAVING and the filename when it is not null.
        broadcastError(filename, null);
    }

    // Read the status
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus loadedStatus = LoadStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_STATE, MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains(PREF_STATUS))
            {
                String statusName = preferences.getString(PREF_STATUS, LoadStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text is not a
                // LoadStatus name.
                loadedStatus = LoadStatus.valueOf(statusName);
            }
        }
        return loadedStatus;
    }

    // Write the status
    private void writeStatus(LoadStatus newStatus) {
        // The field is set first because broadcastError and the not-loaded broadcast read
        // this.status. commit writes the preference before returning, unlike apply.
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_STATE, MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    // Broadcast an error notification
    private void broadcastError(String filename, String playlistId) {
        // The status extra is always set. The filename and playlist id are added only when they
        // are not null.
        Intent playlistError = new Intent();
        playlistError.setAction(BROADCAST_ERROR);
        playlistError.addCategory(Intent.CATEGORY_DEFAULT);
        playlistError.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            playlistError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(playlistError);
    }

    // Check if we're expanding
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers read the stored status, so they show the last status written by any
        // instance, even one that has since stopped.
        return (readStatus(contextWrapper) == LoadStatus.EXPANDING);
    }

    // Check if we're loading or expanding
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
    }

    // Check if we're saving or expanding
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Don't cancel an in-progress save before it completes
        if (this.status != LoadStatus.SAVING) {
            if (this.storage != null) {
                if (this.storage.isLoading() || this.storage.isSaving()) {
                    // Marking the storage cancelled makes the isCancelled checks in loadPlaylist
                    // and onHandleIntent treat the work as cancelled.
                    this.storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
            }
        }
        // Only a pending or running expander is cancelled. A finished one is left as it is.
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }

        // super.onDestroy is called last, after the cancel marks are set. IntentService's
        // onDestroy shuts down its worker looper.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Audio304207_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so pollers see activity at
                // once. An empty or missing filename replaces it with ERROR_LOADING.
                writeStatus(LoadStatus.LOADING);
                // Extract parameters

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A caller that passes 0 or a negative value accepts a file of any age.
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_AGE_24_HOURS);

                // Handle the request
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist pl = loadPlaylist(filename, maxAgeInMillisecs);
                    // The load is reported as cancelled if the instance flag is set, if this
                    // storage was cancelled, or if an expander left over from an earlier expand
                    // request in this instance was cancelled.
                    if ((!this.cancelled) && ((this.storage == null) || (!this.storage.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled()))) {
                        if (pl != null) {
                            if (pl != null) {
                                Intent playlistLoaded = new Intent();
                                playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast, so receivers
                                // that call getCurrentPlaylist get the new one.
                                Audio304207_PlaylistManager.currentPlaylist = pl;
                                playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(playlistLoaded);
                            }
                        } else {
                            // Status here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING
                            // if storage was cancelled before it read anything.
                            Intent playlistNotLoaded = new Intent();
                            playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
                            playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistNotLoaded);
                        }
                    } else {
                        // CANCELLED_LOADING overwrites whatever status loadPlaylist wrote.
                        writeStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    writeStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Audio304207_PlaylistManager.ACTION_EXPAND.equals(action)) {
                writeStatus(LoadStatus.EXPANDING);
                // Extract parameters
                Playlist pl = Audio304207_PlaylistManager.currentPlaylist;
                if (pl != null)
                {
                    String sourcePlaylistId = pl.id;
                    // Each of the four extras must name a string-array resource. The default 0
                    // names none, and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces false. A null filename with the flag set passes
                    // through, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    // Handle the request
                    if (this.cancelled) {
                        pl = null;
                        writeStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        // Reported once: the checks below are for a cancel during the expand.
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand runs, so a cancel
                            // from onStartCommand or onDestroy can stop it partway.
                            this.expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (this.expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                this.expander.description = pl.description;
                                this.expander.publisher = pl.publisher;
                                this.expander.creator = pl.creator;
                                this.expander.image = pl.image;
                                // The shuffle mode too, so that build() starts a shuffled play order.
                                this.expander.shuffleMode = pl.shuffleMode;
                                // expand and build give a new Playlist that replaces pl. The
                                // source id is kept in sourcePlaylistId for error broadcasts.
                                pl = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                pl = null;
                            }
                        } else {
                            pl = null;
                        }
                    }
                    // A cancel during expand throws the result away, so currentPlaylist keeps the
                    // source playlist.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        pl = null;
                        writeStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        if (pl != null) {
                            // EXPANDED is written before the broadcast and before the optional
                            // save. The save then moves the status to SAVING and then SAVED or
                            // ERROR_SAVING.
                            writeStatus(LoadStatus.EXPANDED);
                            if (pl != null) {
                                Intent playlistExpanded = new Intent();
                                playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio304207_PlaylistManager.currentPlaylist = pl;
                                playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                sendBroadcast(playlistExpanded);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(pl, filename);
                            }
                        } else {
                            writeStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                }
                else
                {
                    writeStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio304207_PlaylistManager.ACTION_SAVE.equals(action)) {
                // savePlaylist writes SAVING again. With no current playlist it ends in
                // ERROR_SAVING.
                writeStatus(LoadStatus.SAVING);
                // Extract parameters
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Handle the request
                savePlaylist(Audio304207_PlaylistManager.currentPlaylist, filename);
            } else if (Audio304207_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread when the intent arrives, so the cancel takes
            // effect while earlier requests are still running or queued, instead of waiting its
            // turn. The intent still goes to super and is queued, reaching the empty CANCEL branch
            // in onHandleIntent.
            if (Audio304207_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.storage != null) {
                    this.storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf() without a start id asks to stop the service even with requests
                // outstanding. That leads to onDestroy, which cancels any storage or expander
                // still active.
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent and returns IntentService's restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist jobs as an IntentService: LOAD, EXPAND and SAVE intents are handled one at a time
 * on a worker thread, while CANCEL is caught in onStartCommand on the main thread. The playlist
 * being worked on lives in a static field shared with static callers; EXPAND and SAVE read it, and
 * a successful LOAD or EXPAND replaces it. Status changes are recorded as a LoadStatus in memory
 * and in private shared preferences, which the static isLoading, isSaving and isExpanding read.
 * Outcomes are announced by broadcasts in the DEFAULT category, carrying filename, playlist id or
 * status extras.
 */
package com.ralvitro.tidur;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio304198_PlaylistManager extends IntentService {

    /**
     * Process-wide playlist, set by setPlaylist and by a successful LOAD or EXPAND, and read by
     * EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Storage of the current load or save, kept in a field so onStartCommand and onDestroy can
     * mark it CANCELLED while the worker uses it.
     */
    private volatile Playlist.PlaylistStorage storage = null;

    /**
     * Expander of the current expand, kept so a cancel from the main thread can stop it.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set by a CANCEL intent and never set back to false in this class, so later LOAD and EXPAND
     * intents in the same instance report cancellation.
     */
    private volatile boolean cancelled = false;

    /**
     * Last status set by this instance; sendError and the PLAYLIST_NOT_LOADED broadcast copy its
     * name.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Null until a load, an expand or setPlaylist has stored a playlist.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /* Loads the saved playlist; returns null when it is missing, stale or unreadable. */
    private Playlist loadPlaylist(String filename, long maxLoadAgeMillisecs) {
        Playlist playlist = null;
        // A new storage for each load, assigned to the field before open so a cancel can reach it
        // during the read.
        this.storage = new Playlist.PlaylistStorage();
        if (this.storage != null) {
            try {
                // Taken before open, so the age is measured from the start of the load.
                long currentTimeMillis = System.currentTimeMillis();
                this.storage.open(this, filename);
                // If storage is cancelled, the status stays LOADING; a failed read gives
                // ERROR_LOADING. Either way null is returned.
                if (!this.storage.isCancelled() && !this.storage.isFailed()) {
                    long lastModifiedAge = currentTimeMillis - this.storage.lastModified;
                    // A limit of zero or less turns the age check off. With the 24-hour default, a
                    // file modified two hours ago has an age of 7,200,000, which is at most
                    // 86,400,000, so it is read. A negative age, from a modification time in the
                    // future, counts as STALE.
                    if (maxLoadAgeMillisecs <= 0 || (lastModifiedAge >= 0 && lastModifiedAge <= maxLoadAgeMillisecs)) {
                        playlist = this.storage.readPlaylist(this);
                        // FRESH is set only after readPlaylist returns; if it throws an
                        // IOException, the catch below sets ERROR_LOADING instead.
                        setStatus(LoadStatus.FRESH);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                } else if (this.storage.isFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch comes before the one for IOException, its superclass, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it shows the last setStatus of any instance, even after the
     * service has stopped. It is UNKNOWN when no status was ever stored.
     */
    static LoadStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ralvitro.tidur.Audio304198.PlaylistManager", MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? LoadStatus.UNKNOWN : LoadStatus.valueOf(sharedPreferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
    }

    /**
     * Lets callers install the playlist that a later EXPAND or SAVE will use.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty arguments give ERROR_SAVING and an ERROR broadcast without creating any
        // storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        this.storage = new Playlist.PlaylistStorage(playlist);
        if (this.storage != null) {
            try {
                this.storage.save(this, filename);
                // SAVED and the PLAYLIST_SAVED broadcast follow only a save that returned without
                // an IOException.
                setStatus(LoadStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.ralvitro.tidur.Audio304198.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                sendError(filename, null);
            }
        }
    }

    /* Keeps the status in memory and in the shared preferences. */
    private void setStatus(LoadStatus loadStatus) {
        this.status = loadStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.ralvitro.tidur.Audio304198.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", loadStatus.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows, and a receiver calling getStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is always present. Filename and playlist id are added only when non-null,
     * so receivers must treat them as optional.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ralvitro.tidur.Audio304198.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        // LOADING and EXPANDING both count as loading.
        LoadStatus current = getStatus(contextWrapper);
        return current == LoadStatus.LOADING || current == LoadStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        // SAVING and EXPANDING both count here.
        LoadStatus current = getStatus(contextWrapper);
        return current == LoadStatus.SAVING || current == LoadStatus.EXPANDING;
    }

    public Audio304198_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio304198_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Marks the storage CANCELLED only if it is still loading or saving and the status is not
        // SAVING, so a save under way is left to finish.
        if (!(this.status == LoadStatus.SAVING || this.storage == null || (!this.storage.isLoading() && !this.storage.isSaving()))) {
            this.storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        // Only an expander that is pending or running is cancelled.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only EXPAND can set this, to chain a save after a successful expand.
        boolean saveAfterExpanding = false;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ralvitro.tidur.Audio304198.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is checked, so a missing filename moves
                // straight from LOADING to ERROR_LOADING.
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms is 24 hours; zero or less disables the age check in
                // loadPlaylist.
                long maxLoadAgeMillisecs = intent.getLongExtra("com.ralvitro.tidur.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    Playlist loaded = loadPlaylist(filename, maxLoadAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist read during a
                    // cancel is dropped and the shared playlist stays as it was. An expander from
                    // an earlier EXPAND in this instance also counts.
                    if (this.cancelled || ((this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.ralvitro.tidur.Audio304198.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        if (loaded != null) {
                            // The shared playlist is replaced before the broadcast, so receivers
                            // can fetch it with getPlaylist. The status stays FRESH.
                            currentPlaylist = loaded;
                            loadedIntent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME", filename);
                        }
                        sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.ralvitro.tidur.Audio304198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING when storage was cancelled.
                        notLoadedIntent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.ralvitro.tidur.Audio304198.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is set before the source is checked, so a missing playlist ends as
                // ERROR_EXPANDING.
                setStatus(LoadStatus.EXPANDING);
                // Expands a snapshot of the shared playlist; its id is kept for error broadcasts.
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                String sourcePlaylistId = source.id;
                // All four resource ids must be supplied: the default 0 is not a valid resource
                // id, and getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra("com.ralvitro.tidur.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.ralvitro.tidur.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.ralvitro.tidur.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.ralvitro.tidur.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME");
                // A null filename with the save flag still chains the save, and savePlaylist then
                // reports ERROR_SAVING. Only the empty string suppresses it.
                if (!"".equals(filename) && intent.getBooleanExtra("com.ralvitro.tidur.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }
                Playlist expandedPlaylist = null;
                // Catches a cancel that arrived before this intent was handled, before any
                // resources are read.
                if (this.cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    sendError(null, source.id);
                    // Reported once: the checks below are for a cancel during the expand.
                    return;
                } else if (source != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding so onStartCommand can cancel it
                        // mid-expand.
                        this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.description = source.description;
                            this.expander.publisher = source.publisher;
                            this.expander.creator = source.creator;
                            this.expander.image = source.image;
                            // The shuffle mode too, so that build() starts a shuffled play order.
                            this.expander.shuffleMode = source.shuffleMode;
                            expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander wins even if build returned a playlist, and then the shared
                // playlist is left unchanged.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    sendError(null, sourcePlaylistId);
                } else if (expandedPlaylist != null) {
                    // When a save follows, savePlaylist moves the status on to SAVING and then
                    // SAVED or ERROR_SAVING.
                    setStatus(LoadStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.ralvitro.tidur.Audio304198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        // The shared playlist is replaced before its id is broadcast.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        // Runs in the same intent, so receivers see PLAYLIST_EXPANDED before
                        // PLAYLIST_SAVED or ERROR.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // No cancel but no playlist either, for example when build returned null.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendError(null, sourcePlaylistId);
                }
            } else if ("com.ralvitro.tidur.Audio304198.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(LoadStatus.SAVING);
                // Saves whatever the shared playlist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME"));
            } else {
                "com.ralvitro.tidur.Audio304198.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onHandleIntent may be busy with another intent; the
        // volatile fields let the worker thread see these writes.
        if (intent != null && "com.ralvitro.tidur.Audio304198.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.storage != null) {
                this.storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // The service stops, and onDestroy then runs its own checks on any storage or
            // expander.
            stopSelf();
        }
        // super still queues the CANCEL intent, which onHandleIntent then receives without doing
        // any work.
        return super.onStartCommand(intent, flags, startId);
    }
}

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
     * Shared through getPlaylist/setPlaylist. A successful load or expand replaces it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistStorage storage = null;

    private volatile Playlist.PlaylistExpander expander = null;

    private volatile boolean cancelled = false;

    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /* Loads the saved playlist; returns null when it is missing, stale or unreadable. */
    private Playlist loadPlaylist(String str, long j) {
        Playlist playlist = null;
        this.storage = new Playlist.PlaylistStorage();
        if (this.storage != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.storage.open(this, str);
                // If storage is cancelled, the status stays LOADING; a failed read gives
                // ERROR_LOADING. Either way null is returned.
                if (!this.storage.isCancelled() && !this.storage.isFailed()) {
                    // This is the age of the saved copy. With the default max age of 86400000 ms,
                    // a copy saved 25 hours ago gives 90000000, which is over the limit, so the
                    // status is STALE and null is returned.
                    long j2 = currentTimeMillis - this.storage.lastModified;
                    // A max age of zero or less turns the check off. A negative age, from a
                    // timestamp later than now, counts as stale.
                    if (j <= 0 || (j2 >= 0 && j2 <= j)) {
                        playlist = this.storage.readPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                } else if (this.storage.isFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static LoadStatus getStatus(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = LoadStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ralvitro.tidur.Audio304198.PlaylistManager", 0);
        // The stored string must be a LoadStatus constant name, or valueOf throws.
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? loadStatus : LoadStatus.valueOf(sharedPreferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String str) {
        // A null or empty filename reports ERROR_SAVING without touching storage.
        if (playlist == null || str == null || "".equals(str)) {
            setStatus(LoadStatus.ERROR_SAVING);
            sendError(str, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        this.storage = new Playlist.PlaylistStorage(playlist);
        if (this.storage != null) {
            try {
                this.storage.save(this, str);
                setStatus(LoadStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.ralvitro.tidur.Audio304198.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME", str);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                sendError(str, null);
            }
        }
    }

    /* Keeps the status in memory and in the shared preferences. */
    private void setStatus(LoadStatus loadStatus) {
        this.status = loadStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.ralvitro.tidur.Audio304198.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", loadStatus.name());
                // commit() writes synchronously, so a getStatus call made right afterwards sees
                // the new value.
                edit.commit();
            }
        }
    }

    private void sendError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.ralvitro.tidur.Audio304198.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status extra is whatever was set last, so callers call setStatus before sendError.
        intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.STATUS", this.status.name());
        if (str != null) {
            intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME", str);
        }
        if (str2 != null) {
            intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.PLAYLIST_ID", str2);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        LoadStatus current = getStatus(contextWrapper);
        // An expand also counts as loading.
        return current == LoadStatus.LOADING || current == LoadStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        LoadStatus current = getStatus(contextWrapper);
        return current == LoadStatus.SAVING || current == LoadStatus.EXPANDING;
    }

    public Audio304198_PlaylistManager() {
        super("Audio304198_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Storage is cancelled only when no save is in progress, so an ongoing save can finish.
        if (!(this.status == LoadStatus.SAVING || this.storage == null || (!this.storage.isLoading() && !this.storage.isSaving()))) {
            this.storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This flag becomes true only when an expand asks to save afterwards.
        boolean z = false;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ralvitro.tidur.Audio304198.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(LoadStatus.LOADING);
                String stringExtra = intent.getStringExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME");
                // The default max age is 24 hours.
                long longExtra = intent.getLongExtra("com.ralvitro.tidur.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    sendError(stringExtra, null);
                } else {
                    Playlist loaded = loadPlaylist(stringExtra, longExtra);
                    // A cancel wins over a loaded result, and the playlist is then dropped.
                    if (this.cancelled || ((this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        sendError(stringExtra, null);
                    } else if (loaded != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.ralvitro.tidur.Audio304198.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        if (loaded != null) {
                            // The playlist is stored before the broadcast, so receivers calling
                            // getPlaylist see it.
                            currentPlaylist = loaded;
                            intent2.putExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME", stringExtra);
                        }
                        sendBroadcast(intent2);
                    } else {
                        Intent intent3 = new Intent();
                        intent3.setAction("com.ralvitro.tidur.Audio304198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent3.addCategory("android.intent.category.DEFAULT");
                        // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING when storage was cancelled.
                        intent3.putExtra("com.ralvitro.tidur.PlaylistManager.extra.STATUS", this.status.name());
                        intent3.putExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME", stringExtra);
                        sendBroadcast(intent3);
                    }
                }
            } else if ("com.ralvitro.tidur.Audio304198.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                String str = source.id;
                // Resource ids default to 0, and getStringArray(0) throws
                // Resources.NotFoundException, so all four ids must be supplied.
                int intExtra = intent.getIntExtra("com.ralvitro.tidur.PlaylistManager.extra.FILES_RES_ID", 0);
                int intExtra2 = intent.getIntExtra("com.ralvitro.tidur.PlaylistManager.extra.TITLES_RES_ID", 0);
                int intExtra3 = intent.getIntExtra("com.ralvitro.tidur.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int intExtra4 = intent.getIntExtra("com.ralvitro.tidur.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String stringExtra2 = intent.getStringExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME");
                // A null filename with the flag set still leads to a save, which then reports
                // ERROR_SAVING.
                if (!"".equals(stringExtra2) && intent.getBooleanExtra("com.ralvitro.tidur.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    z = true;
                }
                Playlist playlist = null;
                if (this.cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    sendError(null, source.id);
                    // Reported once: the checks below are for a cancel during the expand.
                    return;
                } else if (source != null) {
                    Resources resources2 = getResources();
                    if (resources2 != null) {
                        this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (this.expander != null) {
                            String[] stringArray = resources2.getStringArray(intExtra);
                            String[] stringArray2 = resources2.getStringArray(intExtra2);
                            String[] stringArray3 = resources2.getStringArray(intExtra3);
                            String[] stringArray4 = resources2.getStringArray(intExtra4);
                            this.expander.description = source.description;
                            this.expander.publisher = source.publisher;
                            this.expander.creator = source.creator;
                            this.expander.image = source.image;
                            // The shuffle mode too, so that build() starts a shuffled play order.
                            this.expander.shuffleMode = source.shuffleMode;
                            playlist = this.expander.expand(stringArray, stringArray2, stringArray3, stringArray4).build();
                        }
                    }
                }
                // This checks for a cancel made while expand was running. The id captured before
                // expanding is used.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    sendError(null, str);
                } else if (playlist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    if (playlist != null) {
                        Intent intent4 = new Intent();
                        intent4.setAction("com.ralvitro.tidur.Audio304198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent4.addCategory("android.intent.category.DEFAULT");
                        // The playlist is replaced before the broadcast, so receivers see the
                        // expanded playlist.
                        currentPlaylist = playlist;
                        intent4.putExtra("com.ralvitro.tidur.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(intent4);
                    }
                    if (z) {
                        savePlaylist(playlist, stringExtra2);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendError(null, str);
                }
            } else if ("com.ralvitro.tidur.Audio304198.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(LoadStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME"));
            } else {
                "com.ralvitro.tidur.Audio304198.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread, so it takes effect while work is still queued
        // or running. The flag stays set for the rest of this service instance, so LOAD and EXPAND
        // intents it handles afterwards also end as cancelled.
        if (intent != null && "com.ralvitro.tidur.Audio304198.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.storage != null) {
                this.storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

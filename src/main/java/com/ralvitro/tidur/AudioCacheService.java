/*
 * Runs an Android service that owns the in-memory audio cache store, answers AudioCacheStore calls
 * by forwarding them to it, and hands the slow work to other services. Commands arrive as intents
 * in onStartCommand or as direct calls through the binder. Downloads go to FileDownloader, and
 * saving or loading the store to a named file goes to AudioCacheSaver and AudioCacheLoader, all
 * started with startService. Their results come back as broadcasts that three inner receivers,
 * registered in onCreate, turn into item status updates and AudioCache-level broadcasts. The
 * file-name fields track which save and load are in flight, and a file switch saves the current
 * file first and loads the queued one when that save ends.
 */
package com.ralvitro.tidur;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every AudioCacheStore method forwards to the cache field and returns an empty or neutral value,
 * or does nothing, when the field is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    // Default settings
    private final static String DEFAULT_CACHE_FILENAME = "com.ralvitro.tidur_cache.dat";
    /**
     * Each receiver is created and registered once in onCreate, then unregistered and set to null
     * in onDestroy; the null checks in onCreate stop a second registration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The store is replaced as a whole by the map that arrives with a LOADED broadcast, so callers
     * must not keep a reference to the old one; it is null after onDestroy.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    private boolean isLoading;
    /**
     * Name of the save in flight, "" when there is none; saveCache refuses a second save to the
     * same name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, "" when there is none, used the same way by loadCache and the
     * loader receiver.
     */
    private String loadingFileName;
    /**
     * File the current store was loaded from; onDestroy saves back to it and switchCacheFile uses
     * it to decide whether to save first. While it is still "", saveCache rejects it, so nothing
     * is saved.
     */
    private String loadedFileName = "";
    /**
     * File queued by switchCacheFile to be loaded once the current save ends; "" means nothing is
     * queued.
     */
    private String pendingFileName = "";
    private boolean isSaving;
    /**
     * Optional in-process observer that gets each status change right after the STATUS_CHANGE
     * broadcast for it.
     */
    private StatusListener listener;

    @Override
    public void onCreate() {
        // Replaces a null store or the shared EMPTY one, so the setListener call below always acts
        // on a real map.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
            cache = new AudioCacheMap();
        // Sends every status change from the store out as a broadcast and then to the outside
        // listener; the loader receiver attaches an identical listener to each map that replaces
        // this one.
        cache.setListener(new StatusListener() {
            @Override
            public final void onStatusChanged(final String fromUri,
                                              final CacheItem.CacheState status) {
                broadcastStatusChange(fromUri, status);
                if (listener != null) listener.onStatusChanged(fromUri, status);
            }
        });
        if (downloaderReceiver == null) {
            // Listens for the four FileDownloader outcomes, which FileDownloaderReceiver maps onto
            // item status.
            final IntentFilter downloaderIntentFilter =
                    new IntentFilter("com.ralvitro.tidur.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.ralvitro.tidur.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.ralvitro.tidur.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.ralvitro.tidur.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registers the FileDownloaderReceiver and its intent filters
            downloaderReceiver = new FileDownloaderReceiver();
            // The permission argument limits delivery to senders that hold it, and the null
            // scheduler runs onReceive on the main thread, the same thread as the service
            // callbacks that read and write the shared fields.
            if (downloaderReceiver != null) registerReceiver(downloaderReceiver,
                    downloaderIntentFilter, "com.ralvitro.tidur.permission.BROADCAST", null);
        }
        if (saverReceiver == null) {
            final IntentFilter saverIntentFilter =
                    new IntentFilter("com.ralvitro.tidur.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.ralvitro.tidur.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.ralvitro.tidur.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerReceiver(saverReceiver, saverIntentFilter,
                        "com.ralvitro.tidur.permission.BROADCAST", null);
                // The save state is reset only when the receiver is newly registered.
                isSaving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter loaderIntentFilter =
                    new IntentFilter("com.ralvitro.tidur.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.ralvitro.tidur.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.ralvitro.tidur.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, loaderIntentFilter,
                        "com.ralvitro.tidur.permission.BROADCAST", null);
                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance, through which clients
        // call the public methods such as download and switchCacheFile directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START only gets the service running; every other known action is dispatched below, and
        // unknown actions are ignored.
        final String action = intent.getAction();
        if (!action.equals("com.ralvitro.tidur.AudioCache.action.START")) {
            if (action.equals("com.ralvitro.tidur.AudioCache.action.SAVE_CACHE")) {
                final String fileName = intent.getStringExtra("com.ralvitro.tidur.extra.FILENAME");
                // A missing or empty name falls back to the default, so SAVE_CACHE with no
                // FILENAME extra saves to DEFAULT_CACHE_FILENAME.
                saveCache(((fileName == null) || (fileName.length() == 0)) ?
                        DEFAULT_CACHE_FILENAME : fileName);
            } else if (action.equals("com.ralvitro.tidur.AudioCache.action.LOAD_CACHE")) {
                final String fileName = intent.getStringExtra("com.ralvitro.tidur.extra.FILENAME");
                loadCache(((fileName == null) || (fileName.length() == 0)) ?
                        DEFAULT_CACHE_FILENAME : fileName);
            } else if (action.equals("com.ralvitro.tidur.AudioCache.action.SET_ITEM")) {
                // Accepted, but nothing is done for this action
            } else if (action.equals("com.ralvitro.tidur.AudioCache.action.DOWNLOAD")) {
                final String fromUri = intent.getStringExtra("com.ralvitro.tidur.extra.FROM_URI");
                // Both flags are false when their extras are absent.
                final boolean overwrite = intent.getBooleanExtra("com.ralvitro.tidur.extra.OVERWRITE", false),
                        autoplay = intent.getBooleanExtra("com.ralvitro.tidur.extra.AUTOPLAY", false);
                download(fromUri, overwrite, autoplay);
            } else if (action.equals("com.ralvitro.tidur.AudioCache.action.DELETE")) {
                // Removes a specific track from cache
                final String fromUri = intent.getStringExtra("com.ralvitro.tidur.extra.FROM_URI");
                deleteItem(fromUri);
            }
        }
        // If the process is killed, the system does not restart the service to redeliver these
        // commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // After the receivers are unregistered, no later save, load or download result reaches
        // this instance, so the in-flight flags are reset with them.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }
        // Must run before cache is set to null below, because saveCache puts the map into the
        // saver intent and skips the save when cache is null; if no file was loaded, the name is
        // "" and nothing is saved.
        saveCache(loadedFileName);
        if (cache != null) {
            // Detaches the forwarding listener so the map no longer calls back into this service.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public final void setListener(final StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final CacheItem getItem(final String fromUri) {
        return ((cache != null) ? cache.getItem(fromUri) : CacheItem.empty());
    }

    @Override
    public final boolean contains(final String fromUri) {
        return ((cache != null) && cache.contains(fromUri));
    }

    @Override
    public final boolean isCached(final String fromUri) {
        return ((cache != null) && cache.isCached(fromUri));
    }

    @Override
    public final CacheItem.CacheState getStatus(final String fromUri) {
        return ((cache != null) ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE);
    }

    @Override
    public final String getPath(final String fromUri) {
        return ((cache != null) ? cache.getPath(fromUri) : "");
    }

    @Override
    public final String getFileName(final String fromUri) {
        return ((cache != null) ? cache.getFileName(fromUri) : "");
    }

    @Override
    public final String getCacheDirectory() {
        return ((cache != null) ? cache.getCacheDirectory() : "");
    }

    @Override
    public final String createPath(final String fromUri) {
        return ((cache != null) ? cache.createPath(fromUri) : "");
    }

    @Override
    public final void setProgress(final String fromUri, final int progress) {
        // Like the getters above, every setter does nothing once cache is null.
        if (cache != null) cache.setProgress(fromUri, progress);
    }

    @Override
    public final void setItemStatusWithProgress(final String fromUri,
                                                final int progress,
                                                final CacheItem.CacheState status) {
        if (cache != null) cache.setItemStatusWithProgress(fromUri, progress, status);
    }

    @Override
    public final void setStatus(final String fromUri, final CacheItem.CacheState status) {
        if (cache != null) cache.setStatus(fromUri, status);
    }

    @Override
    public final void setPath(final String fromUri, final String path) {
        if (cache != null) cache.setPath(fromUri, path);
    }

    @Override
    public final void setDownloaded(final String fromUri, final boolean isDownloaded) {
        if (cache != null) cache.setDownloaded(fromUri, isDownloaded);
    }

    /**
     * Hands the whole map and the file name to AudioCacheSaver. It refuses a null or empty name, a
     * null store, or a name already being saved. A save to a different name while one is running
     * is started and replaces savingFileName, so if "a" is in flight and "b" is requested, a later
     * SAVED for "a" no longer matches and is dropped.
     */
    private void saveCache(final String fileName) {
        if ((fileName != null) && (fileName.length() > 0) &&
                (cache != null) && !fileName.equals(savingFileName)) {
            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The cast holds because the field is only ever assigned AudioCacheMap instances: at
            // declaration, in onCreate and from the loader broadcast.
            saverIntent.putExtra("com.ralvitro.tidur.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saverIntent.putExtra("com.ralvitro.tidur.extra.FILENAME", fileName);
            isSaving = true;
            savingFileName = fileName;
            startService(saverIntent);
        }
    }

    /**
     * Starts AudioCacheLoader with only the file name; the store itself is not replaced until the
     * LOADED broadcast for this same name arrives.
     */
    final void loadCache(final String fileName) {
        if ((fileName != null) && (fileName.length() > 0) &&
                (cache != null) && !fileName.equals(loadingFileName)) {
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.ralvitro.tidur.extra.FILENAME", fileName);
            isLoading = true;
            loadingFileName = fileName;
            startService(loaderIntent);
            // Clearing the queue entry for the file being loaded stops the saver receiver from
            // loading it a second time.
            if (fileName.equals(pendingFileName)) pendingFileName = "";
        }
    }

    // Saves the currently loaded cache first when switching to another cache file
    public final void switchCacheFile(final String fileName) {
        // fileName must not be null. With nothing loaded, the file is loaded at once. With another
        // file loaded, the new name is queued and the current file is saved; the saver receiver
        // then loads it. For example, with "a.dat" loaded, switchCacheFile("b.dat") sets pending
        // to "b.dat" and saves "a.dat", and the SAVED, CANCELLED or ERROR result for "a.dat" calls
        // loadCache("b.dat"). Switching to the file already loaded only clears the queue.
        if (fileName.length() > 0) {
            if ((loadedFileName != null) && (loadedFileName.length() != 0)) {
                if (!fileName.equals(loadedFileName)) {
                    pendingFileName = fileName;
                    // If a save of this same name is already running, saveCache does nothing, but
                    // the queued name is still loaded when that save reports back.
                    saveCache(loadedFileName);
                } else pendingFileName = "";
            } else loadCache(fileName);
        }
    }

    /**
     * Returns true when the item is served from the cache or a download job is started. It returns
     * false for a null or empty URI, a null store, or when CachePreferences.isAllowed() is false
     * and there is no usable cached copy.
     */
    public final boolean download(final String fromUri,
                                  final boolean overwrite, final boolean autoplay) {
        if ((cache != null) &&
                (fromUri != null) && (fromUri.length() > 0)) {
            // A cached copy is reused only when overwrite is false and the recorded file still
            // exists. Then the item becomes READY and ALREADY_IN_CACHE carries the path and the
            // autoplay flag. If the file is gone from disk, the code falls through to a fresh
            // download.
            if (!overwrite && cache.isCached(fromUri)) {
                final String toPath = cache.getPath(fromUri);
                if ((new File(toPath)).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ralvitro.tidur.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.ralvitro.tidur.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.ralvitro.tidur.extra.TO_PATH", toPath);
                    broadcastIntent.putExtra("com.ralvitro.tidur.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcastIntent);
                    return true;
                }
            }
            if (CachePreferences.isAllowed()) {
                // The item is given QUEUED status and a new path, and the cache directory is
                // created if needed, all before the job starts; the TO_PATH extra is then read
                // back from the store.
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                (new File(cache.getCacheDirectory())).mkdirs();
                final String toPath = cache.createPath(fromUri);
                cache.setPath(fromUri, toPath);

                final Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.ralvitro.tidur.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.ralvitro.tidur.extra.TO_PATH", cache.getPath(fromUri));

                // Sets the Accept HTTP header to audio/*
                downloaderIntent.putExtra("com.ralvitro.tidur.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.ralvitro.tidur.extra.AUTOPLAY", autoplay);
                // The downloader always gets false here, whatever the caller passed; the caller's
                // flag only decides whether a cached copy is reused above.
                downloaderIntent.putExtra("com.ralvitro.tidur.extra.OVERWRITE", false);

                // The HTTP header Content-Type should be any kind of audio/* but html
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.ralvitro.tidur.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                // Initiates the download job
                startService(downloaderIntent);
                // True means only that the job was handed off; the outcome comes back later
                // through FileDownloaderReceiver.
                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(final String fromUri) {
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            final CacheItem.CacheState status = cache.getStatus(fromUri);
            // A CANCEL is sent only for items that are DOWNLOADING; QUEUED and other items are
            // left as they are. The CANCELLED broadcast from FileDownloader later sets the
            // CANCELLED status.
            if (status == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent("com.ralvitro.tidur.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ralvitro.tidur.extra.FROM_URI", fromUri);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the item is cached and CachePreferences.isAllowed() is true, even
     * before the file is deleted and even when the recorded path is empty; the real outcome comes
     * later as a DELETED or ERROR broadcast. It returns false for a bad URI, a null store, a
     * disallowed cache or an item that is not cached.
     */
    public final boolean deleteItem(final String fromUri) {
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (CachePreferences.isAllowed()) {
                if (cache.isCached(fromUri)) {
                    final String path = cache.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onResult(final boolean success) {
                                    if (success) {
                                        // A deleted item stays in the store, marked as not
                                        // downloaded and READY, so it can be downloaded again.
                                        cache.setDownloaded(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                        final Intent intent = new Intent();
                                        intent.setAction("com.ralvitro.tidur.AudioCache.broadcast.DELETED");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.ralvitro.tidur.extra.FROM_URI", fromUri);
                                        intent.putExtra("com.ralvitro.tidur.extra.TO_PATH", path);
                                        AudioCacheService.this.sendBroadcast(intent);
                                    } else {
                                        // The message is built from the file path, while the FILE
                                        // extra carries the source URI, not the path.
                                        final String errorMessage = AudioCacheService.this.getString(
                                                R.string.unable_to_delete_file, path);
                                        final Intent intent = new Intent();
                                        intent.setAction("com.ralvitro.tidur.AudioCache.broadcast.ERROR");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.ralvitro.tidur.extra.ERROR_MESSAGE", errorMessage);
                                        intent.putExtra("com.ralvitro.tidur.extra.FILE", fromUri);
                                        AudioCacheService.this.sendBroadcast(intent);
                                    }
                                }
                            });
                            deleter.execute(path);
                        } else {
                            // The file is already missing, so the entry is reset at once and no
                            // DELETED broadcast is sent.
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shared by save and load cancellations; only the file name tells receivers which one was
     * cancelled.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.ralvitro.tidur.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvitro.tidur.extra.FILENAME", fileName);
        AudioCacheService.this.sendBroadcast(intent);
    }

    final void broadcastStatusChange(final String fromUri, final CacheItem.CacheState status) {
        final Intent intent = new Intent();
        intent.setAction("com.ralvitro.tidur.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The enum travels by its name(), so status must not be null; receivers can get it back
        // with CacheItem.CacheState.valueOf.
        intent.putExtra("com.ralvitro.tidur.extra.STATUS", status.name());
        intent.putExtra("com.ralvitro.tidur.extra.FILE", fromUri);
        AudioCacheService.this.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used for save and load failures and
     * for download errors that come without a message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.ralvitro.tidur.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvitro.tidur.extra.FILE", "");
        AudioCacheService.this.sendBroadcast(intent);
    }

    /**
     * Acts only on results whose file name matches loadingFileName; results for any other name,
     * such as a load replaced by a newer one, are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ("com.ralvitro.tidur.AudioCacheLoader.broadcast.LOADED".equals(intent.getAction())) {
                final String fileName = intent.getStringExtra("com.ralvitro.tidur.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // From here on, all delegated calls and later saves use the loaded map.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.ralvitro.tidur.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFileName)) pendingFileName = "";
                    // Gives the new map the same forwarding listener that onCreate set up, so its
                    // status changes are broadcast too.
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(final String fromUri, final CacheItem.CacheState status) {
                            broadcastStatusChange(fromUri, status);
                            if (listener != null) listener.onStatusChanged(fromUri, status);
                        }
                    });
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.ralvitro.tidur.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.ralvitro.tidur.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(loadedIntent);
                    // The load state is cleared after the LOADED broadcast is sent.
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if ("com.ralvitro.tidur.AudioCacheLoader.broadcast.CANCELLED".equals(intent.getAction())) {
                final String fileName = intent.getStringExtra("com.ralvitro.tidur.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if ("com.ralvitro.tidur.AudioCacheLoader.broadcast.ERROR".equals(intent.getAction())) {
                final String fileName = intent.getStringExtra("com.ralvitro.tidur.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    isLoading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Ignores events for URIs the store does not contain. DOWNLOADING and DOWNLOADED set the
     * matching status and send an AudioCache-level broadcast, CANCELLED only sets the status, and
     * ERROR sets the status and sends an error broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ("com.ralvitro.tidur.FileDownloader.broadcast.DOWNLOADING".equals(intent.getAction())) {
                final String fromUri = intent.getStringExtra("com.ralvitro.tidur.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.ralvitro.tidur.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.ralvitro.tidur.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.ralvitro.tidur.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.ralvitro.tidur.extra.TO_PATH", toPath);
                    AudioCacheService.this.sendBroadcast(downloadingIntent);
                }
            }
            // This starts a second if chain, but the actions are distinct, so at most one branch
            // across both chains runs for an intent.
            if ("com.ralvitro.tidur.FileDownloader.broadcast.DOWNLOADED".equals(intent.getAction())) {
                final String fromUri = intent.getStringExtra("com.ralvitro.tidur.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.ralvitro.tidur.extra.TO_PATH");
                    // Marks the file as present, then sets the status, and relays the AUTOPLAY
                    // flag the downloader sends back, which download() first put into the job
                    // intent.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    final boolean autoplay = intent.getBooleanExtra("com.ralvitro.tidur.extra.AUTOPLAY", false);
                    final Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.ralvitro.tidur.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.ralvitro.tidur.extra.FROM_URI", fromUri);
                    downloadedIntent.putExtra("com.ralvitro.tidur.extra.TO_PATH", toPath);
                    downloadedIntent.putExtra("com.ralvitro.tidur.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(downloadedIntent);
                }
            } else if ("com.ralvitro.tidur.FileDownloader.broadcast.CANCELLED".equals(intent.getAction())) {
                final String fromUri = intent.getStringExtra("com.ralvitro.tidur.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        cache.contains(fromUri)) {
                    // No AudioCache-level CANCELLED broadcast is sent from here, unlike save and
                    // load cancellations.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.ralvitro.tidur.FileDownloader.broadcast.ERROR".equals(intent.getAction())) {
                final String fromUri = intent.getStringExtra("com.ralvitro.tidur.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.ralvitro.tidur.extra.ERROR_MESSAGE");
                    // With no message, the generic error is sent; otherwise the error broadcast
                    // carries the message but has no FILE extra.
                    if ((errorMessage == null) || (errorMessage.length() == 0)) broadcastError();
                    else {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ralvitro.tidur.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.ralvitro.tidur.extra.ERROR_MESSAGE", errorMessage);
                        AudioCacheService.this.sendBroadcast(errorIntent);
                    }
                }
            }
        }
    }

    /**
     * Any outcome for the current savingFileName (saved, cancelled or failed) clears the save
     * state and then loads the file queued by switchCacheFile. A switch therefore goes ahead even
     * when the save did not succeed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ("com.ralvitro.tidur.AudioCacheSaver.broadcast.SAVED".equals(intent.getAction())) {
                final String fileName = intent.getStringExtra("com.ralvitro.tidur.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ralvitro.tidur.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ralvitro.tidur.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(savedIntent);
                    isSaving = false;
                    savingFileName = "";
                    // Nothing is queued, so no load starts; loadCache also clears the queue, and
                    // the reset below covers the case where loadCache refuses because the same
                    // file is already loading.
                    if (pendingFileName == null || pendingFileName.length() <= 0) return;
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.ralvitro.tidur.AudioCacheSaver.broadcast.CANCELLED".equals(intent.getAction())) {
                final String fileName = intent.getStringExtra("com.ralvitro.tidur.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // Only the cancel broadcast is sent, with no SAVED broadcast, before the
                    // queued load goes ahead.
                    broadcastCancelled(fileName);
                    isSaving = false;
                    savingFileName = "";
                    if ((pendingFileName == null) || (pendingFileName.length() <= 0)) return;
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.ralvitro.tidur.AudioCacheSaver.broadcast.ERROR".equals(intent.getAction())) {
                final String fileName = intent.getStringExtra("com.ralvitro.tidur.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // Only the generic error is sent for a failed save, with no file name, before
                    // the queued load goes ahead.
                    AudioCacheService.this.broadcastError();
                    isSaving = false;
                    savingFileName = "";
                    if ((pendingFileName == null) || (pendingFileName.length() <= 0)) return;
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }
}

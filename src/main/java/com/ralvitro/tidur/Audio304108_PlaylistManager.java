/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a broadcast with CATEGORY_DEFAULT. Progress is kept in a LoadStatus written both to a
 * field and to SharedPreferences, so other components can poll it through the static getStatus,
 * isLoading, isExpanding and isSaving. The static currentPlaylist carries data between steps: a
 * load sets it, and an expand reads it and replaces it. A cancel request is handled in
 * onStartCommand on the main thread. It flags the live loader or expander, and onHandleIntent
 * checks those flags after the work returns.
 */
package com.ralvitro.tidur;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings({"SameParameterValue", "unused"})
public class Audio304108_PlaylistManager extends IntentService {

	// Broadcast actions sent by this service and the extras they carry; EXTRA_STATUS holds a
	// LoadStatus name.
	public static final String

	BROADCAST_PLAYLIST_LOADED =
		"com.ralvitro.tidur.Audio304108.PlaylistManager.broadcast.PLAYLIST_LOADED",

	BROADCAST_PLAYLIST_NOT_LOADED =
		"com.ralvitro.tidur.Audio304108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",

	BROADCAST_PLAYLIST_EXPANDED =
		"com.ralvitro.tidur.Audio304108.PlaylistManager.broadcast.PLAYLIST_EXPANDED",

	BROADCAST_PLAYLIST_SAVED =
		"com.ralvitro.tidur.Audio304108.PlaylistManager.broadcast.PLAYLIST_SAVED",

	BROADCAST_PLAYLIST_ERROR =
		"com.ralvitro.tidur.Audio304108.PlaylistManager.broadcast.ERROR",

	EXTRA_FILENAME =
		"com.ralvitro.tidur.PlaylistManager.extra.FILENAME",

	EXTRA_PLAYLIST_ID =
		"com.ralvitro.tidur.PlaylistManager.extra.PLAYLIST_ID",

	EXTRA_STATUS =
		"com.ralvitro.tidur.PlaylistManager.extra.STATUS";

	// Preferences file whose "STATUS" key holds the last LoadStatus name.
	private static final String SAVED_PLAYLIST_SHARED_PREFS_NAME =
		"com.ralvitro.tidur.Audio304108.PlaylistManager";

    // Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
    // runs on the worker thread.
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    // Replaced on every load and save, so the cancel paths always reach the latest one.
    private volatile Playlist.PlaylistStorage playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

	// Set only by a cancel request and never cleared, so any later load or expand handled by the
	// same instance also reports cancellation.
	private volatile boolean cancelled;

    // Static, so the playlist outlives this service instance and is shared with callers of
    // getCurrentPlaylist and setCurrentPlaylist.
    private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static final String

	ACTION_LOAD =
		"com.ralvitro.tidur.Audio304108.PlaylistManager.action.LOAD",

	ACTION_EXPAND =
		"com.ralvitro.tidur.Audio304108.PlaylistManager.action.EXPAND",

	ACTION_SAVE =
		"com.ralvitro.tidur.Audio304108.PlaylistManager.action.SAVE",

	ACTION_CANCEL =
		"com.ralvitro.tidur.Audio304108.PlaylistManager.action.CANCEL",

	EXTRA_FILES_RES_ID =
		"com.ralvitro.tidur.PlaylistManager.extra.FILES_RES_ID",

	EXTRA_TITLES_RES_ID =
		"com.ralvitro.tidur.PlaylistManager.extra.TITLES_RES_ID",

	EXTRA_DESCRIPTIONS_RES_ID =
		"com.ralvitro.tidur.PlaylistManager.extra.DESCRIPTIONS_RES_ID",

	EXTRA_TRACK_TYPES_RES_ID =
		"com.ralvitro.tidur.PlaylistManager.extra.TRACK_TYPES_RES_ID",

	EXTRA_MAX_LOAD_AGE_MILLISECS =
		"com.ralvitro.tidur.PlaylistManager.extra.MAX_AGE_MILLISECS",

	EXTRA_SAVE_AFTER_EXPANDING =
		"com.ralvitro.tidur.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// 86400000 ms is 24 hours, the default age limit for a load.
	public static final long

	MAX_LOAD_AGE_MILLISECS = 86400000;

	// The name is given to the worker thread.
	public Audio304108_PlaylistManager() {
		super("Audio304108_PlaylistManager");
	}

	// Reads the persisted status, so it works from any context without binding. Expanding also
	// counts as loading.
	static boolean isLoading(
		final ContextWrapper contextWrapper) {

		final LoadStatus status =
				getStatus(contextWrapper);

        return status == LoadStatus.LOADING
                || status == LoadStatus.EXPANDING;

	}

	static boolean isExpanding(
		final ContextWrapper contextWrapper) {

        return getStatus(
			contextWrapper) == LoadStatus.EXPANDING;

	}

	// Expanding also counts as saving, since an expand may end with a save.
	static boolean isSaving(
		final ContextWrapper contextWrapper) {

		final LoadStatus status =
				getStatus(contextWrapper);

        return status == LoadStatus.SAVING
                || status == LoadStatus.EXPANDING;

	}

	// Returns null when the file is stale, missing, corrupt or fails to read. A cancelled load and a
	// corrupt file leave status unchanged.
	private Playlist loadPlaylist(
		final String filename,
		final long maxLoadAgeMillisecs) {

		Playlist result = null;

		// A fresh storage object is created for each load and kept in the field so that a cancel
		// can mark it.
		playlistLoader =
			new Playlist.PlaylistStorage();

		if (playlistLoader != null) {

			try {

				final long now =
						System.currentTimeMillis();

				playlistLoader
					.open(this, filename);

				// If open() was cancelled, neither branch sets a status, and the status stays as
				// the caller left it.
				if (!playlistLoader.isCancelled()
                        && !playlistLoader.isFailed()){

					final long lastModifiedAge =
						now
							- playlistLoader.lastModified;

					// A limit of zero or less disables the age check. A negative age, meaning a
					// timestamp later than now, counts as stale. Example: limit 86400000 and a
					// file modified 25 hours ago give age 90000000, so the result is STALE.
					if (maxLoadAgeMillisecs > 0
							&& (lastModifiedAge < 0
							|| lastModifiedAge >
								maxLoadAgeMillisecs)) {
						setStatus(LoadStatus.STALE);
					}
					else {
						result =
								playlistLoader
									.readPlaylist(this);
						setStatus(LoadStatus.FRESH);
					}

				}
				else if (playlistLoader.isFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}

			}
			catch(FileNotFoundException exc) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch(IOException exc) {
				exc.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}

		}

		return result;

	}


	private void savePlaylist(
		final Playlist playlist,
		final String filename) {

		// Stays false for a null or empty argument or an IOException, and each of those ends in
		// ERROR_SAVING plus an error broadcast.
		boolean saved = false;

		if (playlist != null
			&& filename != null
			&& !"".equals(filename)) {

			setStatus(LoadStatus.SAVING);

			playlistLoader =
				new Playlist.PlaylistStorage(playlist);

			if (playlistLoader == null) {
				return;
			}

			try {

				playlistLoader
					.save(this, filename);

				saved = true;

				setStatus(LoadStatus.SAVED);

				final Intent savedIntent =
						new Intent();
				savedIntent.setAction(
					BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(
					Intent.CATEGORY_DEFAULT);
				savedIntent
					.putExtra(EXTRA_FILENAME,
							filename);

				sendBroadcast(savedIntent);

			}
			catch(IOException exc) {
				exc.printStackTrace();
			}

		}

		if (!saved) {
			setStatus(LoadStatus.ERROR_SAVING);
			// broadcastError reads the status field, so it reports ERROR_SAVING here.
			broadcastError(filename, null);
		}

	}

    /**
     * Force the status in the shared preferences to the given value.
     *
     * @param status the new status.
     */
    private void setStatus(final LoadStatus status) {
        // The field is set first, then the preference; commit() writes synchronously, so a
        // receiver that polls getStatus after a broadcast sees the new value.
        this.status = status;
        final SharedPreferences sharedPrefs =
                    getSharedPreferences(
                        SAVED_PLAYLIST_SHARED_PREFS_NAME,
                        MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS",
                    status.name());
                editor.commit();
            }
        }
    }

	static LoadStatus getStatus(
		final ContextWrapper contextWrapper) {

        final LoadStatus result;

        final SharedPreferences sharedPrefs =
            contextWrapper.getSharedPreferences(
                SAVED_PLAYLIST_SHARED_PREFS_NAME,
                MODE_PRIVATE);
        if (sharedPrefs != null
                && sharedPrefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a LoadStatus
            // name.
            result = LoadStatus.valueOf(
                sharedPrefs.getString(
                    "STATUS",
                    LoadStatus.UNKNOWN.name()));
        }
        else {
            result = LoadStatus.UNKNOWN;
        }

        return result;

	}

	static void setCurrentPlaylist(
		final Playlist playlist) {

		currentPlaylist = playlist;

	}

	private void broadcastError(
		final String filename,
		final String playlistId) {

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so each caller sets the status before calling.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(
				EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);

	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// A loader is left alone while the status is SAVING; otherwise a running load or save is
		// marked cancelled, and a running or pending expander is cancelled.
		if (status != LoadStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isLoading()
				|| playlistLoader.isSaving())) {
			playlistLoader.state =
				Playlist.PlaylistStorage.StorageState.CANCELLED;
		}

		if (playlistExpander != null
				&& (playlistExpander.isRunning()
					|| playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	// Dispatches on the action. Each branch persists its in-progress status before doing work and
	// finishes with exactly one outcome broadcast, except that an expand with a save also sends
	// the save's broadcast.
	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onHandleIntent(
		final Intent intent) {

		if (intent != null) {

			final String action =
				intent.getAction();

			// Load the saved playlist ...
			if (ACTION_LOAD.equals(action)) {

				// Persisted before the extras are read, so isLoading is true for the whole
				// request.
				setStatus(LoadStatus.LOADING);
				
				final String filename =
					intent
						.getStringExtra(EXTRA_FILENAME);
				
				final long maxLoadAgeMillisecs =
					intent
						.getLongExtra(
							EXTRA_MAX_LOAD_AGE_MILLISECS,
							MAX_LOAD_AGE_MILLISECS);
		
				if (filename != null
						&& !"".equals(filename)) {

					final Playlist result =
						loadPlaylist(filename, maxLoadAgeMillisecs);

					// A cancelled load is reported as CANCELLED_LOADING. A cancelled expander left
					// from an earlier intent in this instance also counts.
					if (cancelled
							|| (playlistLoader != null
								&& playlistLoader.isCancelled())
							|| (playlistExpander != null
							    && playlistExpander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (result != null) {
							if (result != null) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(
									BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The playlist is published before the broadcast, so receivers can
								// fetch it with getCurrentPlaylist.
								currentPlaylist = result;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								
								sendBroadcast(loadedIntent);
							}
						}
						else {
							
							// EXTRA_STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING (also for a corrupt file).
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(
								BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(
								Audio304108_PlaylistManager.EXTRA_STATUS,
								status.name());
							notLoadedIntent
								.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(notLoadedIntent);
							
						}
					}

				}
				else {
					// A missing or empty filename ends the load with ERROR_LOADING.
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			}

			// Expand playlist ...
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(LoadStatus.EXPANDING);

				// Expanding needs a playlist already in place from a load or from
				// setCurrentPlaylist.
				final Playlist playlist =
						currentPlaylist;
				
				if (playlist != null) {
					
					final String playlistId =
							playlist.id;
					
					// A missing resource-id extra yields 0.
					final int filesResId =
						intent.getIntExtra(
							EXTRA_FILES_RES_ID,
							0);

					final int titlesResId =
						intent.getIntExtra(
								EXTRA_TITLES_RES_ID,
								0);

					final int descriptionsResId =
						intent.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID,
								0);

					final int trackTypesResId =
						intent.getIntExtra(
								EXTRA_TRACK_TYPES_RES_ID,
								0);

					final String filename =
						intent
							.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes the empty-string test; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						!"".equals(filename)
							&& intent
							    .getBooleanExtra(
							        EXTRA_SAVE_AFTER_EXPANDING,
							        false);
					
					final Playlist expandedPlaylist;
					final Resources resources;
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlist.id);
				    	expandedPlaylist = null;
				    	// Reported once: the checks below are for a cancel during the expand.
				    	return;
					}
					else if (playlist == null
							|| (resources = getResources()) == null) {
					    expandedPlaylist = null;
				    }
					else {
					
						// Kept in the field so that a cancel arriving during expand() can reach
						// it.
						playlistExpander =
							new Playlist.PlaylistExpander(
								playlist.id,
								playlist.title);
						
						if (playlistExpander != null) {

							final String[] files =
								resources.getStringArray(filesResId);
							final String[] titles =
								resources.getStringArray(titlesResId);
							final String[] descriptions =
								resources.getStringArray(descriptionsResId);
							final String[] trackTypes =
								resources.getStringArray(trackTypesResId);

							final Playlist.PlaylistExpander expander =
								playlistExpander;
							expander.description = playlist.description;
							expander.publisher = playlist.publisher;
							expander.creator = playlist.creator;
							expander.image = playlist.image;
							// The shuffle mode too, so that build() starts a shuffled play order.
							expander.shuffleMode = playlist.shuffleMode;

							expandedPlaylist =
								expander
									.expand(
										files,
										titles,
										descriptions,
										trackTypes)
									.build();

						}
						else {
							expandedPlaylist = null;
						}
					
					}
					
					// Cancellation is checked after expand() returns and takes priority over any
					// result.
					if (playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						
						setStatus(LoadStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(
								BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
							
							// Replaced before the broadcast, so receivers that call
							// getCurrentPlaylist get the expanded playlist.
							currentPlaylist = expandedPlaylist;
							
							expandedIntent.putExtra(
								EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
							
							sendBroadcast(expandedIntent);
						}
						
						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
						
					}
					else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						
					}
					
				}
				else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			}
			
			// Save current playlist ...
			else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again, but only for a non-null playlist and a non-empty
                // filename.
                setStatus(LoadStatus.SAVING);

				final String filename =
					intent
						.getStringExtra(EXTRA_FILENAME);
				
				// This will update status and broadcast error if saving
				// doesn't work ...
				savePlaylist(currentPlaylist, filename);

            }
			else if (ACTION_CANCEL.equals(action)) {
			}

		}

	}

	// Runs on the main thread as soon as an intent arrives, so a cancel takes effect while the
	// worker is still busy. The intent is still passed to super, which queues it, and
	// onHandleIntent does nothing for it.
	@Override
	public int onStartCommand(
		final Intent intent,
		final int flags,
		final int startId) {

		if (intent != null) {

			final String action =
					intent.getAction();

			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state =
						Playlist.PlaylistStorage.StorageState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stopping the service leads to onDestroy, which cancels whatever is still marked
				// as running.
				stopSelf();

			}

		}

		return super
			.onStartCommand(intent, flags, startId);

	}

}

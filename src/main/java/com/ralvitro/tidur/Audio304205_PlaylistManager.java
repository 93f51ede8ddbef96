package com.ralvitro.tidur;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles load, expand and save requests one at a time on its worker thread.
 * Each request ends with a broadcast, and its status is stored in shared preferences.
 */
public class Audio304205_PlaylistManager extends IntentService {
	
	/*
	 * ACTION_LOAD: Playlist
	 * 1. Load a playlist from the internal storage file specified by 
	 *    EXTRA_FILENAME.
	 * 2. A playlist older than EXTRA_MAX_AGE_MILLISECS is reported as stale
	 *    and is not loaded.
	 * 3. If the playlist is loaded, it is set as the Audio304205_PlaylistManager 
	 *    current playlist and BROADCAST_PLAYLIST_LOADED is sent.
	 */
	public static final String ACTION_LOAD = 
		"com.ralvitro.tidur.Audio304205.PlaylistManager.action.LOAD";
	
	/*
	 * ACTION_EXPAND: Playlist Expander
	 * 1. Expand the current playlist with the tracks read from the 
	 *    string-array resources passed as extras.
	 * 2. When this action returns successfully, the expanded playlist becomes
	 *    the current playlist and a broadcast of type
	 *    BROADCAST_PLAYLIST_EXPANDED is sent.
	 * 3. The expanded playlist is saved afterwards if 
	 *    EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	public static final String ACTION_EXPAND = 
		"com.ralvitro.tidur.Audio304205.PlaylistManager.action.EXPAND";
	
	/*
	 * ACTION_SAVE: Playlist Save to Local Storage
	 * 1. Save the current playlist to internal storage. 
	 * 2. A BROADCAST_PLAYLIST_SAVED broadcast is sent on success. 
	 * 3. A BROADCAST_ERROR broadcast is sent if the save attempt fails.
	 */
	public static final String ACTION_SAVE = 
		"com.ralvitro.tidur.Audio304205.PlaylistManager.action.SAVE";
	
	// Cancels a running load or expansion.
	public static final String ACTION_CANCEL = 
		"com.ralvitro.tidur.Audio304205.PlaylistManager.action.CANCEL";
	
	public static final int MILLISECS_PER_SECOND = 1000;
	public static final int SECONDS_PER_MINUTE = 60;
	public static final int MINUTES_PER_HOUR = 60;
	public static final int HOURS_PER_DAY = 24;
	
	// Keys to the "Extra" values that are possible in Intents broadcast
	// for ACTION_LOAD, ACTION_EXPAND, and ACTION_SAVE.
	private static final String EXTRA_FILENAME = 
		"com.ralvitro.tidur.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.ralvitro.tidur.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = 
		"com.ralvitro.tidur.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
		"com.ralvitro.tidur.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.ralvitro.tidur.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.ralvitro.tidur.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.ralvitro.tidur.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	
	// Broadcast after a playlist has been loaded into memory from storage.
	public static final String BROADCAST_PLAYLIST_LOADED = 
		"com.ralvitro.tidur.Audio304205.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	// Broadcast after a playlist was **not** able to be loaded.
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.ralvitro.tidur.Audio304205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	// Broadcast after a playlist has been expanded.
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.ralvitro.tidur.Audio304205.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// Broadcast sent by Audio304205_PlaylistManager after the playlist has been saved.
	public static final String BROADCAST_PLAYLIST_SAVED = 
		"com.ralvitro.tidur.Audio304205.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Broadcast sent by Audio304205_PlaylistManager when an operation fails 
	// or is cancelled.
	public static final String BROADCAST_ERROR = 
		"com.ralvitro.tidur.Audio304205.PlaylistManager.broadcast.ERROR";
	
	// Keys to the status and playlist ID extras of the broadcasts.
	public static final String EXTRA_STATUS = 
		"com.ralvitro.tidur.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
		"com.ralvitro.tidur.PlaylistManager.extra.PLAYLIST_ID";
	
	// Name of the shared preferences that hold the last PlaylistManager status.
	public static final String STORAGE_NAME = 
		"com.ralvitro.tidur.Audio304205.PlaylistManager";
	
	public static final String PLAYLIST_STATUS_KEY = "STATUS";
	
	/**
	 * Multiplied as int before widening to long: 1000 * 60 * 60 * 24 = 86,400,000, which still
	 * fits in an int.
	 */
	private static final long MILLISECS_PER_DAY = 
		MILLISECS_PER_SECOND * SECONDS_PER_MINUTE *  
			MINUTES_PER_HOUR * HOURS_PER_DAY;
		
	/**
	 * Held in a field so broadcastError can report the latest status. It is volatile because
	 * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
	 * thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static so it outlives each service instance and the static accessors can reach it.
	 * ACTION_EXPAND and ACTION_SAVE work on whatever playlist is stored here.
	 */
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;

	public Audio304205_PlaylistManager() {
		super("Audio304205_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the status that setStatus stored, so callers without a service instance can check it.
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored string is not a LoadStatus name.
	 */
	static LoadStatus getStatus(ContextWrapper contextWrapper) {
		LoadStatus status = LoadStatus.UNKNOWN;
		// Restore preferences
		SharedPreferences playlistManagerPreferences = 
			contextWrapper.getSharedPreferences(
				STORAGE_NAME, MODE_PRIVATE);
		if (playlistManagerPreferences != null && 
				playlistManagerPreferences.contains(PLAYLIST_STATUS_KEY)) {
			status = LoadStatus.valueOf( 
					playlistManagerPreferences.getString(PLAYLIST_STATUS_KEY, 
							LoadStatus.UNKNOWN.name()) );
		}
		return(status);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = getStatus(contextWrapper);
		return(status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return(getStatus(contextWrapper) == LoadStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = getStatus(contextWrapper);
		return(status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}
	
	/**
	 * commit() writes synchronously, so the stored status is in place before any broadcast that
	 * follows.
	 */
	private void setStatus(LoadStatus newStatus) {
		status = newStatus;
		// Remember the playlist status so it can be retrieved when static 
		// methods need it.
		SharedPreferences playlistManagerPreferences = 
			getSharedPreferences(STORAGE_NAME, MODE_PRIVATE);
		if (playlistManagerPreferences != null) {
			SharedPreferences.Editor playlistManagerEditor = 
				playlistManagerPreferences.edit();
			if (playlistManagerEditor != null) {
				playlistManagerEditor.putString(
					PLAYLIST_STATUS_KEY, newStatus.name());
				// Commit the edits!
				playlistManagerEditor.commit();
			}
		}
	}
	
	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or stale, and leaves
	 * the reason in status. A maxRetrieveIntervalMillisecs of 0 or less turns off the age check.
	 */
	private Playlist loadPlaylist(
			String filename, long maxRetrieveIntervalMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStorage();
	    if (loader != null) {
	    	try {
	    		// Sampled before open(), so the time spent opening the file is not counted in the
	    		// age.
	    		long timeInMillisecs = System.currentTimeMillis();
	    		loader.open(this, filename);
	    		if (!loader.isCancelled() && !loader.isFailed()) {
	    			// Example: a timestamp 90,000,000 ms old against the default 86,400,000 gives
	    			// STALE. A future timestamp gives a negative interval, which is also treated
	    			// as STALE unless the age check is off.
	    			long retrieveIntervalMillisecs = timeInMillisecs - 
	    				loader.lastModified;
					if (maxRetrieveIntervalMillisecs <= 0 || 
							(retrieveIntervalMillisecs >= 0 && 
									retrieveIntervalMillisecs
										<= maxRetrieveIntervalMillisecs)) { 
			    		playlist = loader.readPlaylist(this);
			    		setStatus(LoadStatus.FRESH);
					} else {
						setStatus(LoadStatus.STALE);
					}

	    		} else if (loader.isFailed()) {
	    			setStatus(LoadStatus.ERROR_LOADING);
	    		}
	    		
	    	} 
	    	catch (FileNotFoundException e) {
	    		// FileNotFoundException is a subclass of IOException, so this handler must stay
	    		// ahead of the general one.
	    		setStatus(LoadStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		// A problem occurred reading the file.
	    		setStatus(LoadStatus.ERROR_LOADING);
	    		e.printStackTrace();
	    	}
	    }

	    return(playlist);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// With no playlist or no file name, fails at once with ERROR_SAVING and sends the error
		// broadcast without writing anything.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		} else {
			setStatus(LoadStatus.SAVING);
			// Replacing the loader field lets onDestroy and onStartCommand see the save. onDestroy
			// does not cancel it while status is SAVING.
			loader = new Playlist.PlaylistStorage(playlist);
			if (loader != null) {
	    		try {
					loader.save(this, filename);
					setStatus(LoadStatus.SAVED);		    		
		    		Intent saveIntent = new Intent();
		    		saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		    		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		saveIntent.putExtra(EXTRA_FILENAME, filename);
		    		sendBroadcast(saveIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
		    		broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Reports the status field, so setStatus must run before this call. Null names are left out of
	 * the intent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(
					EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(
					EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Stop any file operation still in progress
		if (status != LoadStatus.SAVING && 
				loader != null && 
				(loader.isLoading() || loader.isSaving())) {
			/*
			 * Cancel reading the playlist file. NOTE: Do not 
			 * attempt to cancel while saving the playlist.
			 */
			loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(LoadStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Defaults to one day when the extra is absent. Pass 0 or less to load regardless
        		// of age.
        		long loadRetrieveIntervalMillisecs = 
					intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
	        	Playlist loadedPlaylist = null;
	        	if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(
							filename, loadRetrieveIntervalMillisecs);
		        	// Cancellation wins even when a playlist was read, because ACTION_CANCEL can
		        	// arrive on the main thread during the load.
		        	if (cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
			        	/* ***
			        	 * Set the current playlist before sending the 
			        	 * playlist loaded broadcast.
			        	 */
			        	if (loadedPlaylist != null) {
				    		Intent playlistLoadedIntent = new Intent();
				    		playlistLoadedIntent.setAction(
				    				BROADCAST_PLAYLIST_LOADED);
				    		playlistLoadedIntent.addCategory(
				    				Intent.CATEGORY_DEFAULT);
				    		// Assigned before sendBroadcast so receivers that call
				    		// getCurrentPlaylist see the new playlist.
				    		currentPlaylist = loadedPlaylist;
				    		playlistLoadedIntent.putExtra(
				    				EXTRA_FILENAME, filename);
				    		sendBroadcast(playlistLoadedIntent);
			        	}
					} else {
			    		// EXTRA_STATUS carries whatever status loadPlaylist left, such as STALE or
			    		// NOT_FOUND.
			    		Intent playlistNotLoadedIntent = new Intent();
			    		playlistNotLoadedIntent.setAction(
			    			BROADCAST_PLAYLIST_NOT_LOADED);
			    		playlistNotLoadedIntent.addCategory(
			    			Intent.CATEGORY_DEFAULT);
			    		playlistNotLoadedIntent.putExtra(
			    				EXTRA_STATUS, status.name());
			    		playlistNotLoadedIntent.putExtra(
			    				EXTRA_FILENAME, filename);
			    		sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					// A null or empty file name is reported as ERROR_LOADING.
					setStatus(LoadStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
				}
            } else if (ACTION_EXPAND.equals(action)) {
			    setStatus(LoadStatus.EXPANDING);
    			// Expansion builds on the current playlist. With none loaded, the request fails
    			// with ERROR_EXPANDING and no playlist id.
    			Playlist playlist = currentPlaylist;
    			String sourcePlaylistId = playlist == null ? null : playlist.id;
            	if (playlist != null) {
	    			// All four resource ids must be supplied. A missing extra gives 0, and
	    			// getStringArray throws Resources.NotFoundException for an id that does not
	    			// exist.
	    			int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			int descriptionsResID = 
	    					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int trackTypesResID = 
	    					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			String filename = 
	    					intent.getStringExtra(EXTRA_FILENAME);
	    			// A null name passes this test; savePlaylist then rejects it with
	    			// ERROR_SAVING.
	    			boolean saveAfterExpanding = 
	    					!"".equals(filename) && 
	    					intent.getBooleanExtra(
	    							EXTRA_SAVE_AFTER_EXPANDING, false);
	    			Playlist expandedPlaylist = null;
	    			if (cancelled) {
	            		setStatus(LoadStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            		// Reported once: the checks below are for a cancel during the expand.
	            		return;
	    			} else if (playlist != null) {
			    		Resources res = getResources();
			    		if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null) {
					    		/*
					    		 * The tracks are read from the string-array 
					    		 * resources passed as extras.
					    		 */
					        	String files[] = res.getStringArray(filesResID);
					        	String titles[] = res.getStringArray(titlesResID);
					        	String descriptions[] = 
					        			res.getStringArray(descriptionsResID);
			            		String trackTypeNames[] = 
			            				res.getStringArray(trackTypesResID);
			                    // The header fields are copied so the expanded playlist keeps
			                    // them. Id and folder go through the constructor.
			                    expander.description = playlist.description;
			                    expander.publisher = playlist.publisher;
			                    expander.creator = playlist.creator;
			                    expander.image = playlist.image;
			                    // The shuffle mode too, so that build() starts a shuffled play order.
			                    expander.shuffleMode = playlist.shuffleMode;
					        	expandedPlaylist = expander.expand(files, 
												titles, 
												descriptions, 
												trackTypeNames).build();
							}
			    		}
	    			}
		            // Checked before the result, so a cancel during build reports
		            // CANCELLED_EXPANDING even if a playlist was produced.
		            if (expander != null && expander.isCancelled()) {
	            		setStatus(LoadStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, sourcePlaylistId);
	            	} else if (expandedPlaylist != null) {
	            		setStatus(LoadStatus.EXPANDED);
		            	/* ***
		            	 * Set the current playlist before sending the 
		            	 * playlist expanded broadcast.
		            	 */
		            	if (expandedPlaylist != null) {
				    		Intent playlistExpandedIntent = new Intent();
				    		playlistExpandedIntent.setAction(
				    				BROADCAST_PLAYLIST_EXPANDED);
				    		playlistExpandedIntent.addCategory(
				    				Intent.CATEGORY_DEFAULT);
				    		// Set before the broadcast, as in ACTION_LOAD.
				    		currentPlaylist = expandedPlaylist;
				    		playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, 
				    				expandedPlaylist.id);
				    		sendBroadcast(playlistExpandedIntent);
		            	}
			            // Runs after the expanded broadcast, so receivers get
			            // BROADCAST_PLAYLIST_EXPANDED first and then BROADCAST_PLAYLIST_SAVED or
			            // BROADCAST_ERROR.
			            if (saveAfterExpanding) {
			            	savePlaylist(expandedPlaylist, filename);
			            }
	    			} else {
	            		setStatus(LoadStatus.ERROR_EXPANDING);
	            		broadcastError(null, sourcePlaylistId);
	    			}
            	} else {
            		setStatus(LoadStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(LoadStatus.SAVING);
                // A null or empty name, or no current playlist, ends in ERROR_SAVING.
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Handle action for saving.
                savePlaylist(currentPlaylist, fileName);
            	
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand().
            }
        }
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
        	String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// onHandleIntent polls this flag after loading and before expanding.
            	cancelled = true;
            	if (loader != null) {
            		/* 
            		 * Stop reading or writing the playlist file.
            		 */
            		loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	// Leads to onDestroy, which also cancels a loader or expander that is still
            	// running.
            	stopSelf();
            }
		}
		return(super.onStartCommand(intent, flags, startId));
	}
	
	
}

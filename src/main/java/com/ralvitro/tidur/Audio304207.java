/*
 * Shows one playlist of audio tracks and drives a bound AudioService with start intents for play,
 * pause, stop, skip and seek, keeping shuffle and repeat modes in shared preferences. The list is
 * built from resource arrays or loaded and expanded by Audio304207_PlaylistManager, whose
 * broadcasts replace the playlist field, while playback broadcasts update the controls, seek bar
 * and title. The playlist object is shared with the service: on connect or on a new list, either
 * the service's instance is adopted or ours is handed over. onStart binds and registers receivers,
 * and onStop undoes both and saves the list.
 */
package com.ralvitro.tidur;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player controls and as both adapter callbacks, so row taps
 * arrive in onTrackClick and row long-presses in onCreateTrackContextMenu.
 */
public class Audio304207 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Ids for the managed dialogs: onCreateDialog builds them once, and onPrepareDialog fills them
	 * each time showDialog is called.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Static, so one navigator serves every instance of this activity; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

	// Track info can be shown, hidden, or we may be in the process of getting it (so it can still be cancelled).
	boolean showingTrackInfo;
	/**
	 * Set by the Track Info menu action just before showDialog, read by onPrepareDialog to start
	 * the lookup, and cleared by showTrackInfo or a cancel. onSaveInstanceState stores it, so a
	 * lookup under way when the activity is rebuilt is started again.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Kept so that cancelling the progress dialog, or onDestroy, can cancel the running lookup.
	 */
	MetadataTask trackInfoTask;

	// Views and fields for the alert dialog that shows track info when the user selects Track Info from the context menu.
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState while the dialog is
	 * showing and reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the info dialog sections; a null or empty value hides that section's heading,
	 * divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Compared with a live item's URI by isDifferentFromLastHtml; when they match, no network
	 * lookup is made and an empty result is shown. Volatile so that a write from another thread is
	 * seen here.
	 */
	volatile String lastTrackInfoHtml;

	// Playlist expanding information that we need to retain through orientation changes.
	int listColor = -1;
	/**
	 * True when the resource arrays describe a list that the playlist manager must expand; it
	 * decides whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the refresh animation is asked for before the options menu exists;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean progressStartPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * When true, the next hand-over of the list to the service also starts track 0; onCreate
	 * resets it to false.
	 */
	private boolean refreshPending;

	// Pending operation that needs permission to change sound settings.
	private int pendingSoundType = -1;
	private int pendingItemIndex = -1;

	// View references, these will be valid while the activity is visible.
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Taken from the binder on connect and kept until onDestroy; a disconnect clears only
	 * serviceBound, not this reference.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True from bindService until onStop, so onStart does not bind twice while a connection is
	 * still on its way.
	 */
	private boolean serviceBinding = false;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The activity's playlist; it may be swapped for the service's own instance when both describe
	 * the same list, after which index and state changes are shared.
	 */
	private Playlist playlist;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	// Toolbar colors.
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;

	private SeekBar seekBar;

	// Player display controls.
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Last text passed to setTrackTitle, even when no title view existed; saved in the bundle and
	 * compared with the no_track string before the title is blanked.
	 */
	private String statusText;

	// Context menu options.
	private boolean contextRingtoneEnabled = true;
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;

	// Toast for short messages that should appear and disappear quickly.
	private Toast toast = null;

	private boolean shareMenuEnabled = true;
	/**
	 * Flips on each blinker tick, so the time label alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Started when playback is paused and stopped on every other state and in onStop; whoever
	 * stops it sets the time label visible again, since it may have stopped while hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// When the status is paused, toggle visibility to blink the time clock.
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Cache service.
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheStore cacheController;
	/**
	 * Background task that reconciles cache entries with the playlist; onStop cancels it.
	 */
	private CacheUpdateTask cacheUpdateTask;

	// Broadcast receivers.
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Created while the activity is constructed on the main thread, so work posted from metadata
	 * task callbacks runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Copies the service position to the seek bar and time label once a second; it reposts itself
	 * only while the service is playing, so a pause or stop ends the loop. A position of -1 shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Runs once the bind from onStart or playTrackAt completes; it keeps the service, refreshes
	 * the seek bar and blinker, reconciles playlists and redraws the mode icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is a ServiceBinder whose serviceRef gives the service instance itself.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			// If the player is paused, make the current time blink.
			if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if(blinker != null) {
					blinker.start();
				}
			}

			// Always transfer the playlist (but may replace it with the service's one if it already has one loaded).
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					// Same list: the service's instance is adopted and shown, so its index and
					// playback state are the ones on screen. A different non-empty list in the
					// service is left alone and ours is not handed over.
					if(playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// Playback of the handed-over list starts at position 0 instead of a saved
						// resume position.
						audioService.startPosition = 0;
						audioService.setResumeFromSavedPosition(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service does not have a non-empty playlist yet, so give it the one that we have.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumeFromSavedPosition(false);
				}
				// A pending refresh starts track 0 as soon as the service holds the list.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			// Icons follow the modes stored in preferences, whatever the service's list says.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference, and onStop still unbinds
			// because serviceBinding stays true.
			serviceBound = false;
		}
	};
	/**
	 * On connect, keeps the cache service and loads its entries from this activity's cache file; a
	 * disconnect drops the controller along with the bound flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.loadCache("Audio304207_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheController = null;
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared navigator whether a parent screen can be reached from here.
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio304207_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent activities, read from the resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// ******** RECEIVER

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Loaded and expanded lists both replace the playlist; not-loaded starts an expansion;
			// manager errors only stop the refresh animation when expanding failed.
			String action = intent.getAction();
			if("com.ralvitro.tidur.Audio304207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced: the service follows the new list only
				// when it holds no list or holds the one being replaced, so it is not pulled away
				// from another activity's list.
				boolean syncWithService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Read before the swap, from preferences, so the loaded list's own modes are
				// overwritten with the user's.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio304207_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Keep the user's repeat and shuffle settings rather than those of the loaded playlist.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					// Update UI.
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Loaded lists are saved back so the file carries the user's modes; expanded
					// lists are not saved here because the expand request already asks the manager
					// to save.
					savePlaylistToFile();

					if(syncWithService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();

					// Make the current time blink while paused.
					if(audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if(blinker != null) {
							blinker.start();
						}
					}
				}
			} else if("com.ralvitro.tidur.Audio304207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list, or one too old, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if("com.ralvitro.tidur.Audio304207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncWithService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio304207_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					// Update UI.
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if(syncWithService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Reached whether or not an expanded list was available, so the spinner cannot
				// stay on after an expansion broadcast.
				stopRefreshAnimation();
			} else if("com.ralvitro.tidur.Audio304207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if("com.ralvitro.tidur.Audio304207.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.ralvitro.tidur.PlaylistManager.extra.STATUS");
				if(error != null) {
					// Enum.valueOf throws on a name LoadStatus does not declare; only
					// ERROR_EXPANDING has an effect.
					LoadStatus status = LoadStatus.valueOf(error);
					switch(status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Receiver with an empty onReceive.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// No feedback is shown for either result.
			String action = intent.getAction();
			if(!"com.ralvitro.tidur.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ralvitro.tidur.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				// Ignore broadcasts about something other than our playlist.
				return;
			}
			// The state extra is a PlaybackState name; each state sets the play or pause button,
			// the blink and, where needed, the seek bar and title.
			if ("com.ralvitro.tidur.broadcast.STATE_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.ralvitro.tidur.extra.STATE");
				intent.getIntExtra("com.ralvitro.tidur.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
				switch (state) {
					case Stopped:
						// onStop sets seekBar to null, so it is looked up again before resetting
						// it to zero.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseVisibility(false);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is blanked only when it holds real text, so a "no track"
						// message stays on screen after a stop.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updateSeekBar sets the maximum and restarts the once-a-second progress
						// updater.
						updateSeekBar();
						updatePlayPauseVisibility(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseVisibility(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Preparing:
						// Preparing already counts as playing for the buttons, and the clock
						// restarts at 0:00 for the new track.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				// Rows are redrawn so each one shows the new playback state of its track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.ralvitro.tidur.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int seekPosition = intent.getIntExtra("com.ralvitro.tidur.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if("com.ralvitro.tidur.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String metadataText = intent.getStringExtra("com.ralvitro.tidur.extra.NOW_PLAYING_TEXT");
				if(metadataText == null || metadataText.length() == 0) {
					metadataText = getString(R.string.no_track);
				} else {
					if(audioService != null) {
						if(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
								metadataText = "";
							}
						}
					}
				}
				setTrackTitle(metadataText);
			} else if("com.ralvitro.tidur.broadcast.ERROR".equals(action)) {
				String metadataText = intent.getStringExtra("com.ralvitro.tidur.extra.ERROR_MESSAGE");
				if(metadataText != null) {
					setTrackTitle(metadataText);
				}
			}
		}
	}

	/**
	 * doInBackground reads the activity field, so it must be set before execute. The result is a
	 * Boolean telling onPostExecute whether any cache entry changed and the rows need redrawing.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio304207 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean updateUI;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = CachePreferences.isCachingEnabled();
				boolean runInitialDownloads = CachePreferences.isAutoDownloadEnabled();
				// With a service, each entry's download flag, queued download and playing status
				// are reconciled; without one, only download flags are checked against the files.
				if (activity.audioService != null) {
					boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another list, items are compared against
					// AudioItem.empty() instead of its current item.
					AudioItem playingItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					updateUI = false;
					// isCancelled is checked on each pass, so the cancel in onStop ends the loop
					// between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlaying = item.matches(playingItem);
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// A downloaded item whose file is gone is no longer downloaded.
								if(cacheItem.downloaded && !(cachingEnabled && activity.cachedFileExists(uri))) {
									activity.audioCacheService.setDownloaded(uri, false);
									updateUI = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued entries start downloading only when automatic download is
								// on; the download call passes false for its last flag, as the
								// menu's plain download does.
								if(runInitialDownloads && status == CacheItem.CacheState.QUEUED) {
									// Never download live streams.
									if(item.isDownloadable() && !item.source.isLive()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !isPlaying)) {
									// Track is marked as playing but isn't.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updateUI = true;
								}
							}
							// The track the service is on gets STREAMING, PLAYING or PAUSED from
							// the service's state; a stopped service leaves its status as it was.
							if(isPlaylistPlaying && isPlaying) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										updateUI = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										updateUI = true;
									}
								} else if(activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updateUI = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					updateUI = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
									&& !(cachingEnabled && activity.cachedFileExists(uri))) {
								activity.audioCacheService.setDownloaded(uri, false);
								updateUI = true;
							}
						}
					}
				}
			} else {
				updateUI = false;
			}
			return new Boolean(updateUI);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean updateUI = (Boolean) o;
			// Nothing is redrawn after a cancel or when no entry changed.
			if(!isCancelled() && updateUI && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * False with no cache service or an empty URI; otherwise checks that a file exists at the
	 * cache path for that URI.
	 */
	private boolean cachedFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Hands the loaded playlist to the audio service, keeping the service's current track selected.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			// With no list in the service, the new list is handed over directly with its own
			// index.
			Playlist serviceVersion = audioService.getPlaylist();
			if(serviceVersion != null) {
				Playlist.prepareComparison();
				// Both callers pass the field playlist itself, so comparing with the field equals
				// comparing with newPlaylist. When they are equal, the index repair is skipped but
				// the state copy and hand-over still run.
				if (!serviceVersion.isEqualTo(playlist)) {
					// A different list in the service means it plays another source, so it keeps
					// its list and nothing is handed over.
					if (!serviceVersion.isSameAs(newPlaylist)) {
						return;
					}
					int currentTrackInServiceIndex = serviceVersion.getCurrentIndex();
					// The service's recorded index is trusted only while it still points at the
					// item the service is on; otherwise that item is searched in the new list,
					// first as an item, then by URI. Service on track D, recorded index 2 holding
					// B, D at position 4 in the new list: the index becomes 4.
					if (currentTrackInServiceIndex == -1 || !AudioItem.areSame(serviceVersion.getItem(currentTrackInServiceIndex), audioService.getCurrentItem())) {
						AudioItem selectedItem = audioService.getCurrentItem();
						if (selectedItem != null) {
							currentTrackInServiceIndex = newPlaylist.indexOf(selectedItem);
							if (currentTrackInServiceIndex == -1) {
								// Fall back to finding the track by its URI.
								currentTrackInServiceIndex = newPlaylist.indexOf(selectedItem.uri);
							}
						} else {
							currentTrackInServiceIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own selection
					// unchanged.
					if(newPlaylist.isValidIndex(currentTrackInServiceIndex)) {
						newPlaylist.setCurrentIndex(currentTrackInServiceIndex);
					}
				}
				// Keep the playback state of the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * The list goes to the manager through its static holder; the intent carries only the action
	 * and the file name.
	 */
	private void savePlaylistToFile() {
		Intent managerIntent = new Intent("com.ralvitro.tidur.Audio304207.PlaylistManager.action.SAVE",
				null, this, Audio304207_PlaylistManager.class);
		managerIntent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME", "Audio304207_playlist.json");

		Audio304207_PlaylistManager.setCurrentPlaylist(playlist);

		startService(managerIntent);
	}

	/**
	 * Builds the share text for an item. Example: title "Rain", album "Calm", artist "Waves" gives
	 * "Rain (Calm, Waves)", followed by the URI when it is shareable. With no title, the URI is
	 * used whether or not it is shareable. The result is wrapped in listening_to; a null item, or
	 * one with neither title nor URI, gives "" so the caller falls back to the app's name.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying;
		if (item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String albumName = item.album;
				String artistName = item.artist;
				String year = item.year;
				boolean haveAlbum = albumName != null && albumName.length() > 0;
				boolean haveArtist = artistName != null && artistName.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				nowPlaying = title;
				// Only present fields go inside the parentheses, joined by ", ": title "Rain" with
				// only artist "Waves" gives "Rain (Waves)"; with none of the three it stays
				// "Rain".
				if(haveAlbum || haveArtist || haveYear) {
					nowPlaying = title + " (";
					if(haveAlbum) {
						nowPlaying = nowPlaying + albumName;
						if(haveArtist) {
							nowPlaying = nowPlaying + ", " + artistName;
						}
						if(haveYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					}
					else if(haveArtist){
						nowPlaying = nowPlaying + artistName;
						if(haveYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					}
					else if(haveYear){
						nowPlaying = nowPlaying + year;
					}

					nowPlaying += ")";
				}
				// Remote items get their URI appended after a space, so the shared text points at
				// the stream.
				if(item.isRemote()) {
					if(nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				String uri = item.uri;
				if(uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				} else {
					nowPlaying = "";
				}
			}
		} else {
			nowPlaying = "";
		}
		// Empty stays empty rather than becoming a bare listening_to sentence.
		return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Records the request, then checks storage permission. If missing, it shows a rationale dialog
	 * or asks at once, using the sound type as request code so onRequestPermissionsResult can tell
	 * the three apart. If already granted, it sets the sound now and clears the pending request.
	 */
	private void requestSoundPermission(int type, int index) {
		pendingSoundType = type;
		pendingItemIndex = index;

		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingSoundType = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingSoundType still holds the type here, so it serves as the
								// request code.
								ActivityCompat.requestPermissions(Audio304207.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
								break;
							default:
								pendingSoundType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingSoundType = -1;
							pendingItemIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Permission already granted, go on with the action.
			switch(type) {
				// Sound types 1 to 3 map to the RingtoneManager types, matching
				// onRequestPermissionsResult.
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingSoundType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it active; any other mode resets the
	 * drawable and tints it inactive.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffle != null) {
			switch(playlistMode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on our list and on the service's, shuffles them, redraws the icon, stores the
	 * mode name in preferences with a synchronous commit and shows the message if it is not empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's list is reshuffled only when its order differs from ours, so a shared
			// instance just shuffled above is not shuffled a second time; with no list of ours it
			// is always reshuffled.
			if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		// Update UI.
		updateShuffleIcon(mode);

		// Save.
		SharedPreferences prefs = getSharedPreferences("com.ralvitro.tidur.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if(toastMessage  != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted active, OFF and
	 * anything else inactive.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode playlistRepeat) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeat != null) {
			switch(playlistRepeat) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode through its setter, our list through its field, and the name is
	 * stored under REPEAT_MODE for getRepeatMode to read back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		// Update UI.
		updateRepeatIcon(mode);

		// Save.
		SharedPreferences prefs = getSharedPreferences("com.ralvitro.tidur.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if(toastMessage  != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One listener serves both buttons, and callers tell them apart by the which argument; a back
	 * press or outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(prompt)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The pause button shows only when playing and the service is on our list; otherwise the play
	 * button shows, so exactly one of the two is visible.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		boolean valid = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (valid) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (valid) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for null, so a null URI never starts a live lookup.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return html != null && !html.equals(lastTrackInfoHtml);
	}

	/**
	 * Stores the first fully visible row, -1 meaning none becomes 0, plus the list's playback
	 * state and current index. Nothing is stored before the layout manager exists;
	 * refreshTrackList reads listIndex back.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItemIndex == -1) {
				firstItemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstItemIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True if the service is playing the playlist we have loaded.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API 23 the write-settings permission is granted at install, so no runtime check is
	 * needed.
	 */
	private boolean canWriteSettings() {
		boolean allowed;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		} else {
			allowed = true;
		}
		return allowed;
	}

	/**
	 * The shared toast is created once with empty text and then given each message.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A missing telephony manager counts as a phone; PHONE_TYPE_NONE, as on devices without a
	 * cellular radio, returns false and hides the ringtone choice.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Keeps the pending request, then opens the system screen where the user grants this package
	 * write-settings access; the result returns to onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingSoundType = type;
		pendingItemIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingSoundType = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ralvitro.tidur"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingSoundType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingItemIndex = -1;
					}
				}
		);
	}

	/**
	 * A color of -1 takes the active color from the toolbar theme's text colors. The inactive
	 * color is the theme's secondary text color, or the active one when the theme has none. Play,
	 * pause, skip, title and times take the active tint; shuffle and repeat take the inactive
	 * tint.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int res = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (res != 0) {
				// Default color for the theme.
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeTextColors(this, res));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeTextColors(this, toolbarTheme), activeColor);
		}

		final ImageView play = (ImageView) findViewById(R.id.play);
		if(play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if(pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		final ImageView prev = (ImageView) findViewById(R.id.prev);
		if(prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = (ImageView) findViewById(R.id.next);
		if(next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarItemColor) {
		// A swatch of -1 leaves the controls bar background as it is, while the item color is
		// applied in any case.
		if (toolbarSwatchColor != -1) {
			toolbarColor = toolbarSwatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(toolbarItemColor);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the request to allow WRITE_SETTINGS.
		switch(requestCode) {
			case 50: {
				// Write access granted with a request still pending moves on to the storage
				// permission step.
				if(canWriteSettings()) {
					if(pendingSoundType != -1 && pendingItemIndex != -1) {
						requestSoundPermission(pendingSoundType, pendingItemIndex);
					}
				} else {
					pendingSoundType = -1;
					pendingItemIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only the three sound request codes are handled here; other codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Cases 1 to 3 must match the sound types used as request codes in requestSoundPermission
		// and as menu group ids in onCreateTrackContextMenu.
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after every result, granted or not, so a later grant cannot act on a stale
		// index.
		pendingSoundType = -1;
		pendingItemIndex = -1;
	}

	// Handler for clicks on the main controls.
	@Override
	public void onClick(View view) {
		// Each control maps to a service intent, a local list change or a mode change.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands our list to the service each time, so pressing play moves the
					// service onto this list at its current track, or track 0 with no list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int playingTrackIndex = 0;
					if (playlist != null) {
						playingTrackIndex = playlist.getCurrentIndex();
					}
					serviceIntent.putExtra("com.ralvitro.tidur.extra.TRACK_INDEX", playingTrackIndex);
					serviceIntent.putExtra("com.ralvitro.tidur.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					// Event values are computed but not sent.
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if(audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only while it plays our list; otherwise they
				// just move the selection in our list and redraw the rows.
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if(playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					String message = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
				} else {
					String message = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle to the next repeat mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				String message;
				// The cycle runs OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for the new mode.
				switch(repeatMode) {
					case OFF:
						message = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
						break;
					case ONE_TRACK:
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
						break;
					case ALL_TRACKS:
						message = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, message);
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		// onCreateTrackContextMenu stores the playlist position as the item id and the action as the
		// group id. These group numbers must stay in step with it.
		int pos = item.getItemId();
		// A position of -1 means the item is not a track action and goes to the superclass.
		if (pos != -1) {
			switch (item.getGroupId()) {
			case 1: // Ringtone
				if(contextRingtoneEnabled) {
					// Without write-settings access the user is sent to grant it first;
					// onActivityResult then continues into the storage permission check.
					if(canWriteSettings()) {
						requestSoundPermission(1, pos);
					} else {
						requestWriteSettingsPermission(1, pos);
					}
				}
				break;
			case 2: // Notification
				if(contextNotificationEnabled) {
					if(canWriteSettings()) {
						requestSoundPermission(2, pos);
					} else {
						requestWriteSettingsPermission(2, pos);
					}
				}
				break;
			case 3: // Alarm
				if(contextAlarmEnabled) {
					if(canWriteSettings()) {
						requestSoundPermission(3, pos);
					} else {
						requestWriteSettingsPermission(3, pos);
					}
				}
				break;
			case 4: // Share
				// Shares the item's built text, or the app name in the listening_to sentence when
				// the item has neither title nor URI.
				if(contextShareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							String shareMessage = buildNowPlayingText(audioItem);
							if(shareMessage.length() == 0) {
								shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, listColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6: // Track info.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						audioItem.source.isLive();

						// The item is picked up in onPrepareDialog().
						gettingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Downloads and then plays: the direct call passes true as its last flag and the
			// intent sets AUTOPLAY, for downloadable items that are not live.
			case 11:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							Intent downloadIntent = new Intent("com.ralvitro.tidur.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ralvitro.tidur.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.ralvitro.tidur.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Same as the case above without autoplay.
			case 12:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						} else {
							Intent downloadIntent = new Intent("com.ralvitro.tidur.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ralvitro.tidur.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.ralvitro.tidur.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; with none, nothing happens.
				if(playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				playTrackAt(pos);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrackAt(pos);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the chosen row is the current track of the list the
				// service is playing.
				if(audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(pos)) {
						audioService.startPosition = 0;
						audioService.setResumeFromSavedPosition(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case 17:
				if(audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(pos)) {
						audioService.startPosition = 0;
						audioService.setResumeFromSavedPosition(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case 18:
				if(audioService != null && playlist != null) {
					// For the current track the service seeks to 0 and the stored progress is
					// reset; for any other track only the stored progress is reset, which needs
					// the cache service.
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(pos);
					boolean changed = false;
					if (isCurrentTrack) {
						audioService.startPosition = 0;
						audioService.setResumeFromSavedPosition(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(pos), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(pos), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete
				// Deletes the cached copy through the bound service, or through an intent when it
				// is not bound.
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.ralvitro.tidur.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.ralvitro.tidur.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				// Unknown groups return the superclass result at once, skipping the final return.
				return super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio304207_activity_title);

		// The controls layout is inflated into the stub; NO_ID lets the inflated layout keep its
		// own id.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View controls = viewStub.inflate();
			if (controls == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if(prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if(next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeat != null) {
			repeat.setOnClickListener(this);
		}

		// The list and its layout manager must exist before any playlist is shown, since
		// refreshTrackList and playTrackAt use recyclerView.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (listColor == -1) {
			listColor = AppUtils.getAccentColor(this);
		}

		// True when a lookup or the info dialog was in progress before the activity was rebuilt.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending lookup counts even if the dialog was not yet showing.
			trackInfoPending = gettingTrackInfoItem != null ? true : wasShowingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		refreshPending = false;
		// While the manager is loading or expanding, nothing is started here; its broadcast later
		// delivers the list.
		if (!Audio304207_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio304207_track_types, R.array.Audio304207_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Load from storage; accept a playlist up to one day old unless track info is being shown.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? Audio304207_PlaylistManager.PLAYLIST_AGE_24_HOURS : 0L);
			} else {
				// Build the playlist directly from the resource arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio304207/playlist_786910_714223_304207";
				Playlist.PlaylistExpander filledExpander = expander.addTracks(this, R.array.Audio304207_track_files, R.array.Audio304207_track_titles, R.array.Audio304207_track_descriptions, R.array.Audio304207_track_types);

				filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filledExpander.shuffleMode = getShuffleMode();
				filledExpander.repeatMode = getRepeatMode();
				filledExpander.activityClassName = getClass().getName();
				playlist = filledExpander.build();

				refreshTrackList();
			}
		} else {
			// On a first launch with the manager busy, the expandable flag is worked out from the
			// arrays instead of the bundle.
			if(savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio304207_track_types, R.array.Audio304207_track_files);
			}

			if (Audio304207_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys change the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}

		// Theme colors apply until onToolbarSwatchReady supplies real ones.
		applyToolbarColor(-1);
	}

	/**
	 * Expands the refresh item's action view; before the menu exists it only sets
	 * progressStartPending.
	 */
	private void startRefreshAnimation() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		} else {
			// The menu isn't created yet; start once it is.
			progressStartPending = true;
		}
	}

	/**
	 * Collapses the refresh item's action view if there is one and clears any pending start.
	 */
	void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	/**
	 * The manager answers with a LOADED or NOT_LOADED broadcast, and the age limit decides which.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent managerIntent = new Intent("com.ralvitro.tidur.Audio304207.PlaylistManager.action.LOAD", null, this, Audio304207_PlaylistManager.class);
		managerIntent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME", "Audio304207_playlist.json");
		managerIntent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(managerIntent);
	}

	/**
	 * May be called from a metadata task callback, so the task references are cleared at once and
	 * the dialog work is posted to the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final PlaylistResult metadata) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// A real result adds its song title after a blank line, and the stream
					// statistics as five lines: status, current and unique listeners, peak,
					// maximum and bitrate.
					if(metadata != null && metadata != PlaylistResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						if(metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = new StringBuilder()
								.append(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSeparator)
								.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
								.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
								.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
								.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are set empty, so those sections stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in a field so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog cancels the lookup and removes the dialog, so the
			// next request builds a fresh one.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
		case DIALOG_TRACK_INFO:
			// Each section is shown only when its text is non-empty; an empty title shows
			// track_has_no_title.
			if(showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Only show the sections that have data.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the saved scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									// Posted so the scroll runs after the new text has been laid
									// out.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Start reading the metadata of the selected item.
			if(gettingTrackInfoItem != null) {
				// Live items use ListenerHub unless the URI matches lastTrackInfoHtml; assets are
				// read from an asset file descriptor; everything else is read from its URI as a
				// stream.
				if(gettingTrackInfoItem.source.isLive()) {
					if(isDifferentFromLastHtml(gettingTrackInfoItem.uri)) {
						final AudioItem item = gettingTrackInfoItem;
						gettingTrackInfoItem = item;
						ListenerHub streamReader = new ListenerHub(new Audio304207ResultListener(this, item));
						trackInfoTask = streamReader;
						streamReader.execute(new String[]{item.uri});
					} else {
						showTrackInfo(gettingTrackInfoItem, PlaylistResult.empty());
					}
				} else {
					final AudioItem item = gettingTrackInfoItem;
					gettingTrackInfoItem = item;
					if(item.isAsset()) {
						AssetMetadataTask localReader = new AssetMetadataTask(new Audio304207TrackInfoCallback(this, item));
						trackInfoTask = localReader;
						try {
							String itemName = item.uri;
							// With the list still loading after a restart there is no folder yet.
							String folder = playlist != null ? playlist.folder : null;
							// The list's folder prefixes the asset name: folder "audio" and URI
							// "rain.mp3" give "audio/rain.mp3"; a null or empty folder uses the
							// URI alone.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + itemName : itemName;
							localReader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch(IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio304207ShowBlankInfo(this, item));
							}
						}
					} else {
						StreamMetadataTask remoteReader = new StreamMetadataTask(new Audio304207TrackInfoCallback(this, item));
						trackInfoTask = remoteReader;
						remoteReader.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to look up, the progress dialog is removed and a toast tells so.
				if (handler != null) {
					handler.post(new Audio304207InfoFailedToast(this));
				}
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is forced onto the toolbar with its icon, or removed entirely.
		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if(menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists, and a spinner asked for before the
		// menu existed starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the shuffle and repeat menu items that match the current modes.
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if(shuffleMode != null) {
			SubMenu submenu = shuffleMode.getSubMenu();
			if(submenu != null) {
				shuffleMode = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(shuffleMode != null) {
					shuffleMode.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if(repeatMode != null) {
			SubMenu submenu = repeatMode.getSubMenu();
			if(submenu != null) {
				repeatMode = null;
				switch(getRepeatMode()) {
					case OFF:
						repeatMode = submenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						repeatMode = submenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						repeatMode = submenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						repeatMode = submenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if(repeatMode != null) {
					repeatMode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		// Items not matched below fall through to the superclass.
		switch (item.getItemId()) {
			default:
				consumed = false;
			break;

			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt, so refreshTrackList can
				// return to it.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				consumed = true;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.share:
				String shareText = "";
				// The service's now-playing text is used when it is real, not no_track, followed
				// by the URI for remote tracks; without a service track the selected row builds
				// the text.
				if(audioService != null && audioService.hasTrack()) {
					String metadataText = audioService.getNowPlayingText();
					if(metadataText != null && metadataText.length() >  0 && !metadataText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, metadataText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote()) {
						if(shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if(shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, listColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				consumed = true;
				break;
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				consumed = true;
				break;
		}

		if(!consumed) {
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saved on every pause so a later start can restore the list position.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is about to be rebuilt for a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are reloaded: an EXPANDED status rebuilds from the arrays, a SAVED
		// one reads the file if it is at most a day old.
		if(playlistExpandable) {
			AdHelper.reset();

			LoadStatus status = Audio304207_PlaylistManager.readStatus(this);
			if(status == LoadStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == LoadStatus.SAVED) {
				loadPlaylist(Audio304207_PlaylistManager.PLAYLIST_AGE_24_HOURS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if(gettingTrackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		state.putString("LastBad7Html", lastTrackInfoHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing; the keys below must match
		// those read in onCreate.
		if(showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if(view != null) {
				trackInfoScrollY = view.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", progressStartPending);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the player service.
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.ralvitro.tidur.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.ralvitro.tidur.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Listen to the audio service state so the controls can be updated.
		if(audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.ralvitro.tidur.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.ralvitro.tidur.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.ralvitro.tidur.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.ralvitro.tidur.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.ralvitro.tidur.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				// Only senders holding the app's broadcast permission can reach these receivers.
				registerReceiver(audioServiceReceiver, audioFilter, "com.ralvitro.tidur.permission.BROADCAST", null);
			}
		}

		if(setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.ralvitro.tidur.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ralvitro.tidur.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, ringtoneFilter, "com.ralvitro.tidur.permission.BROADCAST", null);
			}
		}

		// Listen to the playlist manager.
		if(playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.ralvitro.tidur.Audio304207.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.ralvitro.tidur.Audio304207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.ralvitro.tidur.Audio304207.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.ralvitro.tidur.Audio304207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.ralvitro.tidur.Audio304207.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistFilter, "com.ralvitro.tidur.permission.BROADCAST", null);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The list is saved only when the manager is not already saving or expanding it.
		if(playlistExpandable && !Audio304207_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if(cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// A bind still waiting for its connection, or whose service disconnected, is released too.
		if(serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The blinker is stopped even when the label was never looked up: it holds the screen.
		if (blinker != null) {
			blinker.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The lookup is cancelled so its callback cannot post a dialog to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void setTrackTitle(String statusString) {
		// statusText is updated even when the view cannot be found, so it can be saved and shown
		// later.
		statusText = statusString;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusString);
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if(position >= 0) {
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int pos) {
		// Group id is the action and item id the playlist position, read back by
		// onContextItemSelected; the ringtone choice appears only on devices with phone service.
		if(playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(contextRingtoneEnabled && hasPhoneService()) {
				menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			}
			if(contextNotificationEnabled) {
				menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
			}
			if(contextAlarmEnabled) {
				menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(contextShareEnabled) {
				menu.add(4, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() { }

	/**
	 * Selects the track and asks the audio service to play it.
	 */
	private void playTrackAt(int trackIndex) {
		if(playlist != null) {
			// The selection changes even when no service is bound; the item is then read from the
			// adapter at the same index.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (playlistAdapter != null) {
			item = (AudioItem) playlistAdapter.getItem(trackIndex);
		}
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumeFromSavedPosition(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.ralvitro.tidur.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);

			// Cleared so updateSeekBar sets the title again from the service's now-playing text.
			trackTitleView = null;

			// Without a connection, the play intent doubles as the bind intent and the seek bar is
			// updated when the connection arrives.
			if(!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Updates the seek bar and the time display from the audio service.
	 */
	private void updateSeekBar() {
		// The seek bar is live only while the service plays our list; otherwise it is disabled.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int absolutePosition = audioService.getCurrentPosition();
					if (absolutePosition != -1) {
						seekBar.setProgress(absolutePosition);
						setCurrentTimeText(TimeFormatter.format(absolutePosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int actualDuration = audioService.getDuration();
					if(actualDuration != -1) {
						setTotalTimeText(TimeFormatter.format(actualDuration));
					} else {
						setTotalTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on each call; dragging seeks the service
				// only while it plays our list, and the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private String getSoundTypeName(int soundType) {
		String name;
		switch(soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types used by this activity have names; any other
				// type throws.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * Asks the playlist manager to expand the playlist from the resource arrays and save it.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent("com.ralvitro.tidur.Audio304207.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio304207_PlaylistManager.class);
		// The manager receives an empty list with the name and modes, plus the resource array ids
		// to fill it from; SAVE_AFTER_EXPANDING makes it write the file, and the EXPANDED
		// broadcast stops the spinner.
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.name = "Audio304207/playlist_786910_714223_304207";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.activityClassName = getClass().getName();
		Audio304207_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		managerIntent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.FILES_RES_ID", R.array.Audio304207_track_files);
		managerIntent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio304207_track_titles);
		managerIntent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio304207_track_descriptions);
		managerIntent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio304207_track_types);
		managerIntent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME", "Audio304207_playlist.json");
		managerIntent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);

		// Show progress until the playlist has been expanded.
		startRefreshAnimation();
	}

	private void refreshTrackList() {
		if (recyclerView != null) {
			// The adapter is created on the first call and given the new list afterwards.
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio304207);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int firstPositionIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstPositionIndex);
				}
			}

			if(refreshPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Reads as stopped, or paused on another list: a service paused on this list keeps
				// its place.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Sets the selected item as the given type of sound.
	 *
	 * @param index
	 *            Index of the selected item in the playlist.
	 * @param soundType
	 *            One of the {@link RingtoneManager} TYPE_* constants defining the type of sound to set.
	 */
	private void setAsSound(int index, int soundType) {
		// Checks run in order: storage mounted, a list, a valid index, not a live stream, and
		// phone service for ringtones; each failure shows its own toast.
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			if(playlist != null) {
				AudioItem sound = null;
				if(playlist.isValidIndex(index)) {
					sound = playlist.getItem(index);
				}
				if(sound != null) {
					if(sound.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service gets the item, the list's folder and the sound type;
						// SetRingtoneReceiver hears its result.
						Intent setRingtone = new Intent(this, SetRingtoneService.class);
						setRingtone.putExtra("com.ralvitro.tidur.SetRingtoneService.AUDIO_ITEM", sound);
						setRingtone.putExtra("com.ralvitro.tidur.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtone.putExtra("com.ralvitro.tidur.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(setRingtone);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.ralvitro.tidur.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			// Enum.valueOf either returns a mode or throws, so the fallbacks below run only when
			// no preferences object was returned; with nothing stored the default is SEQUENTIAL.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.ralvitro.tidur.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			// Same lookup as getShuffleMode, defaulting to OFF when nothing is stored.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if(mode == null) {
			if(playlist != null) {
				mode = playlist.repeatMode;
			}
			else if(audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private void setCurrentTimeText(String message) {
		// The view is looked up once and cached until onStop or playTrackAt clears the related
		// fields.
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(message);
		}
	}

	private void setTotalTimeText(String message) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(message);
		}
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

}

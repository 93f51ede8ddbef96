/*
 * Runs a single audio playlist screen: it lists tracks in a RecyclerView, binds to AudioService
 * and mirrors its playback in play and pause buttons, a seek bar, time labels and a title line.
 * The track list is either built straight from resource arrays or, when it can be expanded,
 * requested from the playlist-manager service. That service's broadcasts hand back a loaded or
 * expanded list, which is reconciled with the service's current list before display. Commands go
 * to AudioService as intents, and state changes return as broadcasts caught by inner receivers
 * that onStart registers and onStop removes. Track context-menu actions set system sounds after
 * storage and system-settings permission round trips, share text, manage cached downloads and open
 * a track-info dialog filled by background metadata tasks.
 */
package com.ralvitro.tidur;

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

public class Audio304198 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	private static boolean initialized = true;
	/**
	 * Static, so one navigator is shared by every instance of the activity; isParentReachable
	 * queries it.
	 */
	private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();
	/**
	 * Compared against a live item's uri by isNewInfoHtml to choose between fetching listener data
	 * and opening the dialog with an empty result. It is declared volatile, so a write on one
	 * thread is seen by reads on others, and it is saved and restored with the instance state.
	 */
	volatile String lastInfoHtml;
	/**
	 * True while the track-info dialog should be up; its OK button or a cancel clears it. Together
	 * with pendingTrackItem it makes onCreate load the playlist with a zero maximum age.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means not yet looked up; onCreate fills it from AppUtils, and it is passed to
	 * AppUtils.getAppName when the share text falls back to the app's name.
	 */
	int accentColor = -1;
	/**
	 * These track-info fields are what onPrepareDialog shows in dialog 2. They are saved and
	 * restored with the instance state, so after recreation the dialog reopens with the same
	 * content and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text handed to setTrackTitleText, kept even while the label cannot be found. It is
	 * saved and re-applied in onCreate and compared against the no_track string when playback
	 * stops.
	 */
	private String statusText;
	private boolean retainingConfig;
	private boolean playlistExpandable;
	/**
	 * -1 means no request is pending. The values 1, 2 and 3 select ringtone, notification or alarm
	 * in requestWriteSettingsThenSet and double as the permission request code.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Second value given to requestWriteSettingsThenSet or showWriteSettingsRequest. The context
	 * menu passes the track position here, and it reaches startSetRingtoneService as that method's
	 * first argument; -1 means nothing pending.
	 */
	private int pendingRingtoneType = -1;
	private AudioService audioService;
	private ServiceConnection audioServiceConnection;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private ServiceConnection cacheServiceConnection;
	private AudioCacheService cacheService;
	private AudioCacheStore cacheBinding;
	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Toast toast = null;

	private CacheSyncTask cacheSyncTask;
	private int toolbarColor;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound turns true in onServiceConnected, while serviceBinding marks a bindService call
	 * already made. Together they make onStart bind at most once, and onStop unbinds when either
	 * flag is set.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean showShareAction;
	/**
	 * Created in the constructor on the thread that builds the activity, so posted work runs on
	 * that thread's looper.
	 */
	private final Handler handler;
	private boolean blinkVisible;
	private BlinkTimer blinkTimer;
	/**
	 * refreshPending records a request to expand the refresh action made before its menu item
	 * exists, and onCreateOptionsMenu applies it. refreshAvailable decides whether the refresh
	 * item stays in the menu at all.
	 */
	private boolean refreshPending;
	private boolean refreshAvailable;
	private MenuItem refreshMenuItem;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * When true, the first track is started once the playlist and the bound service are both
	 * present; refreshPlaylistView and onServiceConnected clear it after acting.
	 */
	private boolean pendingPlaylistRefresh;
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation;
	private Runnable progressUpdater;
	/**
	 * Item whose details are being fetched for dialog 3. It is parcelled into the instance state
	 * so the fetch restarts after recreation; metadataTask is the running fetch, cancelled from
	 * the dialog or in onDestroy.
	 */
	AudioItem pendingTrackItem;
	MetadataTask metadataTask;

	/**
	 * Sets the initial flags and the handler, then builds the four callbacks the activity uses:
	 * the audio and cache service connections, the blink tick and the seek-bar refresher. All four
	 * work through the activity's fields rather than state of their own.
	 */
	public Audio304198() {
		this.serviceBound = false;
		this.serviceBinding = false;
		// Every per-track menu action starts enabled; onCreateTrackContextMenu and
		// onContextItemSelected check these flags before offering or running an action.
		this.ringtoneEnabled = true;
		this.notificationEnabled = true;
		this.alarmEnabled = true;
		this.shareEnabled = true;
		this.showShareAction = true;
		this.handler = new Handler();
		this.blinkVisible = false;
		this.displayRotation = -1;
		this.audioServiceConnection = new ServiceConnection() {
			// On connect, the service object is taken from the binder and the seek bar is
			// refreshed. When this screen already has its own list, it is either handed to a
			// service with nothing queued, or the service's instance of the same list is adopted
			// so the current index and playback state match what plays.
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				// The binder is expected to be a ServiceBinder; any other binder type throws
				// ClassCastException at this cast.
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				serviceBound = true;
				updateProgress();
				// A service that is already paused gets the blinking time label straight away, as
				// a Paused broadcast would.
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
					blinkTimer.start();
				}
				if (playlist != null && audioService != null) {
					Playlist playlist = audioService.getPlaylist();
					// A missing or empty service list means nothing is queued there, so this
					// screen's list is handed over from its start without resuming a saved
					// position.
					if (playlist == null || playlist.size() == 0) {
						audioService.setPlaylist(Audio304198.this.playlist);
						audioService.startPosition = 0;
						audioService.setResumeFromSavedPosition(false);
					} else if (Audio304198.this.playlist.isSameAs(playlist)) {
						// The same list is already in the service, so the activity switches to the
						// service's object; both then share one cursor, and the adapter is pointed
						// at it.
						Audio304198.this.playlist = playlist;
						audioService.startPosition = 0;
						audioService.setResumeFromSavedPosition(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
					if (pendingPlaylistRefresh) {
						playTrackAt(0);
						pendingPlaylistRefresh = false;
					}
				}
				// The icons follow the saved preferences, not the list that was just handed over.
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}

			// Only the bound flag drops here; audioService keeps its last reference until
			// onDestroy clears it.
			@Override
			public final void onServiceDisconnected(ComponentName name) {
				serviceBound = false;
			}
		};
		this.cacheServiceConnection = new ServiceConnection() {
			// Once the cache service connects, the cache file for this screen is loaded into it; a
			// disconnect clears cacheBound and cacheBinding.
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheBound = true;
				cacheService.loadCache("Audio304198_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				cacheBinding = null;
			}
		};

		// Each tick flips the current-time label. blinkVisible starts false, so the first tick
		// hides the label and the next one shows it. The timer is started when playback pauses,
		// and blinkTimerShow stops it and restores visibility.
		this.blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});
		// Refreshes the seek bar and current-time label from the service, then re-posts itself
		// after 1000 ms for as long as the service reports playing, so it stops on its own after a
		// pause or stop.
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService == null) {
					return;
				}
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 from getCurrentPosition means none is available; the label
					// then shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		};
	}

	/**
	 * Builds the share text for one track. With a title, the text is the title plus the non-empty
	 * artist, album and year in brackets, joined by ", ". For example, title "Rain" with only
	 * album "B" gives "Rain (B)". An untitled item falls back to its uri, with no brackets and no
	 * uri suffix. A remote item gets its uri appended after a space. The result goes through
	 * listening_to; an empty inner text gives "" so the caller falls back to the app's name.
	 */
	private String buildNowPlayingText(AudioItem item) {
		boolean hasArtist;
		boolean hasAlbum;
		boolean hasYear;
		String nowPlaying = "";
		if (item != null) {
			if (item.title == null || item.title.length() <= 0) {
				if (item.uri == null || item.uri.length() <= 0) {
					nowPlaying = "";
				} else {
					nowPlaying = item.uri;
				}
			} else {
				nowPlaying = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;
				// Only non-empty parts go into the bracket, in artist, album, year order. Title
				// "Rain" with artist "A" and year "2001" gives "Rain (A, 2001)"; with album "B" as
				// well it gives "Rain (A, B, 2001)".
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
		}
		return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Runs once system-settings write access is known. Both arguments are stored first, because
	 * the rationale dialog and onRequestPermissionsResult may finish the job later. With storage
	 * permission already granted the service starts at once, request code 1, 2 or 3 selecting
	 * ringtone, notification or alarm, and the pending values are cleared.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int type) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = type;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// On OK the rationale dialog asks again using the stored request code; Cancel, any
				// other button, or dismissing the dialog drops the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio304198.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// fall through
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				// With no rationale needed the system prompt is shown directly, and its answer
				// arrives in onRequestPermissionsResult under the same code.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					startSetRingtoneService(type, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtoneService(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtoneService(type, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist-manager service to load the saved JSON list, passing the maximum age as an
	 * extra. onCreate and onRestart pass 24 * 60 * 60 * 1000 = 86,400,000 ms; onCreate passes 0
	 * while track info was showing. The outcome arrives through PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.ralvitro.tidur.Audio304198.PlaylistManager.action.LOAD", null, this, Audio304198_PlaylistManager.class);
		intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME", "Audio304198_playlist.json");
		intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	void showTrackInfo(final AudioItem item, final PlaylistResult result) {
		// Fetch state is cleared first, so the progress dialog's cancel listener finds no task to
		// cancel and a later instance-state save does not restart the fetch.
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// The dialog work is posted rather than done inline, so it runs on the handler's
			// thread after the caller returns.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removes the "getting track info" progress dialog before the info dialog is
					// shown.
					removeDialog(3);
					// The empty marker is compared by reference, so only the shared
					// PlaylistResult.empty() instance counts as having no data.
					if (result != null && result != PlaylistResult.empty()) {
						String lineBreak = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							// A known song title follows the item title after a blank line: item
							// "Radio One" with song "Blue" gives "Radio One", two line separators,
							// then "Blue".
							trackInfoTitle = item.title + lineBreak + lineBreak + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds five lines joined by the platform line separator: online or
						// offline, with any non-zero online value counting as online; then current
						// and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineBreak + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreak + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak + getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak + getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// in this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewInfoHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to this screen's list and to the service's list, refreshes the icon, saves
	 * the mode under PLAYLIST_MODE, and shows the toast when a message is given. Menu items pass
	 * null to show no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist loadedPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (loadedPlaylist != null) {
			loadedPlaylist.shuffleMode = shuffleMode;
			// The service's list is reshuffled unless the screen's list exists and already has the
			// same order, for example when both hold the order that was just shuffled above.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !loadedPlaylist.hasSameOrder(playlist))) {
				loadedPlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		// This preferences file is read back by getShuffleMode and getRepeatMode. commit writes
		// synchronously, so the next getShuffleMode call already sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.ralvitro.tidur.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			// SHUFFLE keeps the current drawable and tints it with activeColor; any other mode
			// resets the shuffle drawable and tints it with inactiveColor.
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					// fall through
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and to this screen's list, refreshes the icon, and stores the
	 * mode under REPEAT_MODE in the same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.ralvitro.tidur.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			// ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF both use the plain repeat
			// drawable and are told apart by the active or inactive tint.
			switch (repeatMode) {
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					// fall through
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; the cancel
	 * listener covers dismissal by back or by a touch outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseVisibility(boolean playing) {
		// The pause button shows while playing and the service holds this screen's list; in every
		// other case the play button shows. Both buttons are looked up once and cached.
		boolean show = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the cache service is bound and a file exists at its cache path for this uri; a
	 * null or empty uri gives false without calling the service.
	 */
	private boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * A null uri counts as not new.
	 */
	private boolean isNewInfoHtml(String urlString) {
		return urlString != null && !urlString.equals(lastInfoHtml);
	}

	private void showWriteSettingsRequest(int requestCode, int type) {
		// Used when the app may not yet write system settings. OK opens the system write-settings
		// screen for this package with request code 50, and onActivityResult resumes from the
		// stored values if access was granted. Cancel or dismissal clears them.
		pendingRequestCode = requestCode;
		pendingRingtoneType = type;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ralvitro.tidur"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// fall through
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	// Keeps the current track of the service when it already plays this list.
	private void bindPlaylistLoaded(Playlist loaded) {
		// The loaded list is handed to the service. If the service's list differs from the
		// screen's list and is not the same list as the loaded one, nothing changes. Otherwise the
		// loaded list takes the service's playback state, plus its current track index in the
		// differing case. A service with no list gets the loaded list as it is.
		if (audioService != null && loaded != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepareComparison();
				if (!current.isEqualTo(playlist)) {
					if (!current.isSameAs(loaded)) {
						return;
					}
					// The service's index is kept when the item there matches what the service is
					// playing; otherwise the playing item is searched in the loaded list, first as
					// an item and then by uri. Example: the service is at index 4 while "b.mp3"
					// plays, found at 2 in the loaded list, giving 2. A miss leaves -1, and the
					// index is not set.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							index = loaded.indexOf(nowPlaying);
							if (index == -1) {
								index = loaded.indexOf(nowPlaying.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				loaded.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loaded);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String message) {
		// One Toast is created lazily and reused, with its text replaced for each message instead
		// of a new toast being made per call.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * An accentColor of -1 takes the toolbar theme's primary text colour as the active colour; any
	 * other value is used directly. The inactive colour is the theme's secondary text colour,
	 * derived from the active one, or equals the active colour when no toolbar theme is found.
	 * Controls and labels get the active colour and the shuffle and repeat icons the inactive one,
	 * which the icon updaters later adjust per mode.
	 */
	private void applyColorScheme(int accentColor) {
		int themeId;
		if (accentColor == -1) {
			themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeTextColors(this, themeId));
			}
		} else {
			activeColor = accentColor;
		}
		inactiveColor = activeColor;
		themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeTextColors(this, themeId), activeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Checks, in order: external storage mounted, a playlist, a valid track position, not a live
	 * stream, and telephony for ringtones. Each failure shows a long toast, naming the sound type
	 * where relevant. The item, playlist folder and ringtone type are then sent to
	 * SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
	 */
	private void startSetRingtoneService(int trackPos, int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackPos)) {
					item = playlist.getItem(trackPos);
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ralvitro.tidur.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ralvitro.tidur.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ralvitro.tidur.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The label is found once and cached; if the view is missing, the call does nothing. onStop
	 * does not clear this cache.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Moves this list's cursor. Then, if the adapter has an item at that position and the service
	 * is available, the list is handed over from its start and a play intent carrying the track
	 * index is sent.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		// The item comes through the adapter, so playlistView must already have been set up by
		// onCreate.
		AudioItem item = adapter != null ? ((AudioItem) adapter.getItem(position)) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumeFromSavedPosition(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.ralvitro.tidur.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Dropping the cached title view makes updateProgress look the label up again and
			// write the service's now-playing text into it.
			trackTitleView = null;
			// startService delivers the play intent. If the activity is not yet bound, the same
			// intent is used to bind, and onServiceConnected then refreshes progress.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateProgress();
			}
		}
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	private void setTrackTitleText(String text) {
		// statusText is updated before the view lookup, so it holds the text even when the label
		// is missing.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Starts a fresh expansion. An expander with no tracks, carrying the saved modes and this
	 * activity's class name, is put into the manager's static slot. The intent names the four
	 * track resource arrays and the save file, with saving after expansion switched on. The
	 * refresh action stays expanded until PLAYLIST_EXPANDED or ERROR_EXPANDING collapses it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ralvitro.tidur.Audio304198.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio304198_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio304198/playlist_786910_714223_304198";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio304198_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.FILES_RES_ID", R.array.Audio304198_track_files);
		intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio304198_track_titles);
		intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio304198_track_descriptions);
		intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio304198_track_types);
		intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME", "Audio304198_playlist.json");
		intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use, or points the existing one at the current list, then
	 * scrolls back to the row saved by savePlaybackState, or row 0 when none was saved.
	 */
	private void refreshPlaylistView() {
		if (playlistView != null) {
			PlaylistAdapter adapter;
			if (playlistView.getAdapter() == null) {
				adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio304198);
				playlistView.setAdapter(adapter);
			} else {
				adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				int scrollPosition = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(scrollPosition);
				}
			}
			// A pending refresh plays the first track if the service is stopped, or paused on some
			// other list. Either way the flag is cleared, so this happens at most once per
			// request.
			if (pendingPlaylistRefresh && playlist != null && audioService != null) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrackAt(0);
				}
				pendingPlaylistRefresh = false;
			}
		}
	}

	/**
	 * The preference wins. When the key is absent it defaults to OFF, so the fallbacks to the
	 * list, the service and OFF are reached only when getSharedPreferences returns null. A stored
	 * name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.ralvitro.tidur.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Works as getRepeatMode does, with PLAYLIST_MODE defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.ralvitro.tidur.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row under listIndex (0 when no row is fully visible), plus the
	 * list's playback state name and current index, in this activity's own preferences. Nothing is
	 * saved before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor prefsEditor = settings.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True when the service is bound and its list counts as the same list as this screen's by
	 * isSameAs.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 there is no such check, and writing counts as allowed.
	 */
	private boolean canWriteSystemSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stops blinking and leaves the label visible; it does nothing until the label has been looked
	 * up.
	 */
	private void blinkTimerShow() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony. A device reporting PHONE_TYPE_NONE
	 * does not, which hides and refuses the ringtone action.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view, or, before the menu exists, remembers the request in
	 * refreshPending for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Collapses the refresh action if the item exists and drops any remembered request.
	 */
	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Sets the seek bar to 0 and the label to "0:00", as used on Stopped.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Re-reads the seek bar on each call, since onStop clears the cached one. With no service, or
	 * with the service playing another list, the bar is disabled. Otherwise its maximum is the
	 * track duration and the position and total labels are filled, with "0:00" for -1. The
	 * periodic refresher is posted while playing, and the drag listener and play/pause buttons are
	 * set.
	 */
	private void updateProgress() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			// Fills the title only when the view is not cached yet, as after playTrackAt or
			// onStop.
			if (trackTitleView == null) {
				setTrackTitleText(audioService.getNowPlayingText());
			}
			int pos = audioService.getCurrentPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int duration = audioService.getDuration();
			if (duration != -1) {
				setTotalTimeText(TimeFormatter.format(duration));
			} else {
				setTotalTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		// A user drag seeks the service only when it plays this list, but the current-time label
		// follows the thumb either way. Progress changes made in code are ignored.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingThisPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		updatePlayPauseVisibility(audioService.isPlaying());
	}

	/**
	 * The list is put into the manager's static slot before the SAVE intent is sent, naming the
	 * same JSON file that loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ralvitro.tidur.Audio304198.PlaylistManager.action.SAVE", null, this, Audio304198_PlaylistManager.class);
		intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME", "Audio304198_playlist.json");
		Audio304198_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A negative position is ignored; any other tapped row is played.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackNumber) {
		// Menu item ids carry the track position, and group ids choose the action: 6 info, 1
		// ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back. No
		// entries are added for an invalid position.
		if (playlist != null && playlist.isValidIndex(trackNumber)) {
			AudioItem item = playlist.getItem(trackNumber);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the system write-settings screen started with code 50. If access is now
		// granted, the stored request continues to the storage-permission step; otherwise it is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSystemSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestWriteSettingsThenSet(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the current list and index to the service. Prev and next drive the service when
	 * it plays this list, or else just move this list's cursor and redraw. Shuffle toggles, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The service starts at the list's current index, or at 0 when there is no
					// list.
					playIntent.putExtra("com.ralvitro.tidur.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.ralvitro.tidur.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}
				break;
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackNumber = item.getItemId();
		// The item id is the track position set in onCreateTrackContextMenu; NO_POSITION is passed
		// to the superclass.
		if (trackNumber != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
				// Groups 14 and 15 both play the chosen track.
				case 14:
					playTrackAt(trackNumber);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				case 15:
					playTrackAt(trackNumber);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				case 6:
					// Stores the item and shows progress dialog 3; onPrepareDialog then starts the
					// matching metadata fetch for it.
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackNumber);
						if (track != null) {
							boolean useInfoUrl = track.source.isLive();
							pendingTrackItem = track;
							showDialog(3);
						}
					}
					return true;
				case 1:
					// With write access already granted, this goes straight to the
					// storage-permission step; otherwise the user is first sent to the system
					// settings screen.
					if (ringtoneEnabled) {
						if (canWriteSystemSettings()) {
							requestWriteSettingsThenSet(1, trackNumber);
						} else {
							showWriteSettingsRequest(1, trackNumber);
						}
					}
					return true;
				case 2:
					if (notificationEnabled) {
						if (canWriteSystemSettings()) {
							requestWriteSettingsThenSet(2, trackNumber);
						} else {
							showWriteSettingsRequest(2, trackNumber);
						}
					}
					return true;
				case 3:
					if (alarmEnabled) {
						if (canWriteSystemSettings()) {
							requestWriteSettingsThenSet(3, trackNumber);
						} else {
							showWriteSettingsRequest(3, trackNumber);
						}
					}
					return true;
				case 4:
					// The share text is the track's now-playing text, or "listening to" plus the
					// app's name when that text is empty.
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(trackNumber);
							if (track != null) {
								String nowPlaying = buildNowPlayingText(track);
								String text = nowPlaying.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, accentColor)) : nowPlaying;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					return true;
				case 11:
					// Group 11 downloads with autoplay and group 12 without, for downloadable
					// non-live tracks. Each goes through the bound cache service when present, or
					// else by an intent to AudioCacheService.
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackNumber);
						if (track != null && track.isDownloadable() && !track.source.isLive()) {
							if (cacheService != null) {
								cacheService.download(track.uri, false, true);
							} else {
								Intent intent = new Intent("com.ralvitro.tidur.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralvitro.tidur.extra.FROM_URI", track.uri);
								intent.putExtra("com.ralvitro.tidur.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					return true;
				case 12:
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackNumber);
						if (track != null && track.isDownloadable() && !track.source.isLive()) {
							if (cacheService != null) {
								cacheService.download(track.uri, false, false);
							} else {
								Intent intent = new Intent("com.ralvitro.tidur.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralvitro.tidur.extra.FROM_URI", track.uri);
								intent.putExtra("com.ralvitro.tidur.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					return true;
				case 13:
					// Group 13 cancels a download and needs the bound cache service.
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(trackNumber);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
					return true;
				case 19:
					// Group 19 deletes the cached copy, through the bound service or by intent.
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackNumber);
						if (track != null) {
							if (cacheService != null) {
								cacheService.deleteItem(track.uri);
							} else {
								Intent intent = new Intent("com.ralvitro.tidur.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralvitro.tidur.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					return true;
				case 16:
					// Group 16 pauses and group 17 stops, but only when this track is the current
					// one of the list the service is playing.
					if (audioService != null && playlist != null) {
						boolean sameList = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackNumber);
						if (sameList) {
							audioService.startPosition = 0;
							audioService.setResumeFromSavedPosition(false);
							Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(playIntent);
						}
					}
					return true;
				case 17:
					if (audioService != null && playlist != null) {
						boolean sameList = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackNumber);
						if (sameList) {
							audioService.startPosition = 0;
							audioService.setResumeFromSavedPosition(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					return true;
				case 18:
					// Group 18 restarts from 0. When the track is current in the service's list
					// the player also seeks to 0 and the rows are redrawn. In both cases the bound
					// cache service's saved progress for the track is reset to 0, and the rows are
					// redrawn when anything changed.
					if (audioService != null && playlist != null) {
						boolean sameList = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackNumber);
						if (sameList) {
							audioService.startPosition = 0;
							audioService.setResumeFromSavedPosition(false);
							audioService.seekTo(0);
							boolean changed = true;
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(trackNumber), 0);
							}
							if (changed) {
								RecyclerView.Adapter adapter = playlistView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						} else {
							boolean changed = false;
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(trackNumber), 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = playlistView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the controls and the list and restores saved dialog and refresh state. It then gets
	 * the playlist: through the manager when the list is expandable, built directly from resources
	 * otherwise, or left to a manager load already running. Last, it records the display rotation
	 * and applies the default colour scheme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio304198_activity_title);
		// Inflates the controls layout into the stub; with View.NO_ID as the inflated id, the
		// inflated root keeps its own id.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			if (inflated == null) {
				controls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}
		boolean haveWeShownTrackInfo = false;
		if (savedInstanceState != null) {
			// The restore keys match those written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress counts as showing track info.
			haveWeShownTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingPlaylistRefresh = false;
		if (!Audio304198_PlaylistManager.isLoading(this)) {
			// No load is running, so the resources decide whether the list can be expanded.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio304198_track_types, R.array.Audio304198_track_files);
			if (playlistExpandable) {
				refreshAvailable = true;
				// A fresh start accepts a saved list up to 24 * 60 * 60 * 1000 = 86,400,000 ms
				// old; with track info showing or being fetched the age is 0.
				long period = (!showingTrackInfo && !haveWeShownTrackInfo) ? 24 * 60 * 60 * 1000 : 0;
				loadPlaylist(period);
			} else {
				// A fixed list is built directly from the four resource arrays with the saved
				// modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio304198/playlist_786910_714223_304198";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio304198_track_files, R.array.Audio304198_track_titles, R.array.Audio304198_track_descriptions, R.array.Audio304198_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.activityClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			// A load is already running. The flags come from resources only on a fresh start,
			// since a restart restored them, and an expansion under way shows the refresh action.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio304198_track_types, R.array.Audio304198_track_files);
				refreshAvailable = playlistExpandable;
			}
			if (Audio304198_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 selects the toolbar theme colours until onToolbarSwatchReady supplies a real one.
		applyColorScheme(-1);
	}

	/**
	 * Dialog 2 is the track-info view whose fields onPrepareDialog fills. Dialog 3 is an
	 * indeterminate progress dialog whose preparation starts the fetch. Other ids go to the
	 * superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and forgets the item, so
				// nothing is restarted after recreation.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Share shows as an action or is removed. When refresh is available the item is kept and a
	 * remembered expand request is applied; otherwise the item is removed and its reference
	 * dropped.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshAvailable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Handled items return true, and anything else is offered to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				isHandled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// These repeat items need a playlist, unlike the repeat button.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isHandled = true;
				break;
			case R.id.share:
				// Share uses the service's now-playing text, unless it is the no_track text, plus
				// the uri of a remote item. When the service has no track it uses this list's
				// current item, and the app's name is the last fallback.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String statusTitle = audioService.getNowPlayingText();
					if (statusTitle != null && statusTitle.length() > 0 && !statusTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, statusTitle);
					}
					AudioItem nowPlaying = audioService.getCurrentItem();
					if (nowPlaying != null && nowPlaying.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += nowPlaying.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				isHandled = true;
				break;
			case R.id.refresh:
				// The scroll row and playback state are saved before the expansion replaces the
				// list.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				isHandled = true;
				break;
		}
		if (isHandled || super.onOptionsItemSelected(item)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Saves the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * For id 2, each of the artist, album, year, listener and description sections shows its
	 * heading, rule and text when its field is non-empty, and hides all three otherwise; the title
	 * falls back to track_has_no_title. For id 3, the fetch matching the pending item starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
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
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after the new text has been
							// laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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
		} else if (id == 3) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// For live streams, listener data is fetched by ListenerHub when the uri differs
				// from lastInfoHtml; otherwise the dialog opens with the empty result.
				if (item.source.isLive()) {
					if (isNewInfoHtml(item.uri)) {
						pendingTrackItem = item;
						ListenerHub infoTask = new ListenerHub(new Audio304198ResultListener(this, item));
						metadataTask = infoTask;
						infoTask.execute(item.uri);
					} else {
						showTrackInfo(item, PlaylistResult.empty());
					}
				} else {
					pendingTrackItem = item;
					// Non-live assets are read through a file descriptor and other sources by uri;
					// both report through the same callback type.
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(new Audio304198TrackInfoCallback(this, item));
						metadataTask = assetTask;
						try {
							String assetName = item.uri;
							// Asset paths are relative to the playlist folder when one is set, for
							// example folder "a" and uri "b.mp3" give "a/b.mp3".
							// With the list still loading after a restart there is no folder yet.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}
							AssetFileDescriptor fd = this.getAssets().openFd(assetName);
							assetTask.execute(fd);
						} catch (IOException e) {
							// If the asset can't be opened, the task is dropped and the dialog
							// still opens with the item's own title and description, posted so it
							// runs after this prepare call.
							e.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio304198ShowBlankInfo(this, item));
							}
						}
					} else {
						StreamMetadataTask streamTask = new StreamMetadataTask(new Audio304198TrackInfoCallback(this, item));
						metadataTask = streamTask;
						streamTask.execute(item.uri);
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed in a later message rather than from inside its own prepare call, and
				// the failure is shown as a toast.
				if (handler != null) {
					handler.post(new Audio304198InfoFailedToast(this));
				}
			}
		}
	}

	/**
	 * Ticks the submenu entries that match the saved shuffle and repeat modes before the menu
	 * shows.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
			if (shuffleSubmenu != null) {
				int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleSubmenu.findItem(itemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubmenu = repeatMenu.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
				}
				MenuItem repeatItem = repeatSubmenu.findItem(itemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 match those used in requestWriteSettingsThenSet; on a grant, the stored
	 * track position is used with the matching sound type. The pending values are cleared whatever
	 * the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists, an EXPANDED status runs the expansion again and a SAVED status
		// reloads with a 24-hour maximum age; other statuses change nothing.
		if (playlistExpandable) {
			AdHelper.reset();
			LoadStatus status = Audio304198_PlaylistManager.getStatus(this);
			if (status == LoadStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == LoadStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause resets the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The dialog's scroll offset is taken from the live
	 * view only while the info dialog is showing, so the earlier value is kept otherwise.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService once and registers the three receivers, each guarded by its field so a
	 * repeated start does not register twice, then refreshes the seek bar. Broadcasts are accepted
	 * only from holders of the app's broadcast permission.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent bindIntent = new Intent("com.ralvitro.tidur.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.ralvitro.tidur.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running, and onServiceConnected
			// follows asynchronously.
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralvitro.tidur.broadcast.STATE_CHANGED");
			filter.addAction("com.ralvitro.tidur.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralvitro.tidur.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralvitro.tidur.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralvitro.tidur.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter, "com.ralvitro.tidur.permission.BROADCAST", null);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralvitro.tidur.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralvitro.tidur.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter, "com.ralvitro.tidur.permission.BROADCAST", null);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralvitro.tidur.Audio304198.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralvitro.tidur.Audio304198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralvitro.tidur.Audio304198.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralvitro.tidur.Audio304198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralvitro.tidur.Audio304198.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter, "com.ralvitro.tidur.permission.BROADCAST", null);
			}
		}
		updateProgress();
	}

	/**
	 * Saves an expandable list unless a save is already under way, cancels the cache sync,
	 * unbinds, and unregisters the receivers. The cached title view and seek bar are dropped so
	 * the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio304198_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still waiting for its connection, or whose service disconnected, is released too.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The timer is stopped even when the label was never looked up: it holds the screen.
		if (blinkTimer != null) {
			blinkTimer.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int toolbarContentColor) {
		// -1 means there is no status bar colour, so the controls background is left as it is; the
		// content colour goes to applyColorScheme in every case.
		if (statusBarColor != -1) {
			toolbarColor = statusBarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColorScheme(toolbarContentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio304198_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Reconciles the cache service's records with this list in the background and reports whether
	 * any record changed, so that onPostExecute redraws the rows. It reads everything through
	 * activity, which has to be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio304198 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean needsRefresh = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CachePreferences.isCachingEnabled();
				boolean autoCache = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service is not holding this list, the comparison is made against
					// AudioItem.empty(), so no track of this list counts as playing.
					boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playing = sameList ? (activity.audioService.getCurrentItem()) : AudioItem.empty();
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlaying = item.matches(playing);
							boolean isCached = activity.cacheService.contains(uri);
							if (isCached) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A record counts as present if it was never marked downloaded, or
								// if caching is on and its file exists. Example: downloaded true
								// with caching off gives false, and the record is reset to not
								// downloaded.
								boolean cachePresent = !cacheItem.downloaded || (cacheEnabled && activity.isCached(uri));
								if (!cachePresent) {
									activity.cacheService.setDownloaded(uri, false);
									needsRefresh = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued records start downloading when auto-download is on and
								// the item is downloadable and not live. PLAYING or STREAMING
								// records for anything not actually playing go back to STOPPED.
								if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!sameList || !isPlaying) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										needsRefresh = true;
									}
								}
							}
							// The track the service is playing gets STREAMING, PLAYING or PAUSED
							// to match the service's state.
							if (sameList && isPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										needsRefresh = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										needsRefresh = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									needsRefresh = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the downloaded flags are checked.
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCached = activity.cacheService.contains(uri);
							if (isCached) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								boolean cachePresent = !cacheItem.downloaded || (cacheEnabled && activity.isCached(uri));
								if (!cachePresent) {
									activity.cacheService.setDownloaded(uri, false);
									needsRefresh = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(needsRefresh);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean needsRefresh) {
			if (!isCancelled()) {
				if (needsRefresh && activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this screen's list.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.ralvitro.tidur.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ralvitro.tidur.extra.STATE");
				int streamTypeNumber = intent.getIntExtra("com.ralvitro.tidur.extra.PLAYER_TYPE", 0);
				// The state extra names a PlaybackState constant; a missing or unknown name makes
				// valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the new title, the pause button and a steady "0:00".
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						blinkTimerShow();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateProgress();
						updatePlayPauseVisibility(true);
						blinkTimerShow();
						break;
					// Paused starts the blinking time label; Playing and Preparing stop it.
					case Paused:
						updatePlayPauseVisibility(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						// Stopped resets the bar and clears the title, unless it already shows the
						// no_track text, then reaches the default branch.
						resetSeekBar();
						updatePlayPauseVisibility(false);
						blinkTimerShow();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
					default:
						break;
				}
				// Every state change redraws the rows.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ralvitro.tidur.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.ralvitro.tidur.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.ralvitro.tidur.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows no_track. While stopped, a new text becomes blank unless the
				// title already shows no_track.
				String text = intent.getStringExtra("com.ralvitro.tidur.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitleText(text);
			} else if (!"com.ralvitro.tidur.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ralvitro.tidur.broadcast.ERROR".equals(action)) {
				// A service error message replaces the title line.
				String message = intent.getStringExtra("com.ralvitro.tidur.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's list with the saved
			// modes, reconcile it with the service and redraw. LOADED also saves the list and
			// refreshes progress, while EXPANDED collapses the refresh action.
			String action = intent.getAction();
			if ("com.ralvitro.tidur.Audio304198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced, so the service is compared against the
				// previous list; a service with no list counts as well.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist listResult = Audio304198_PlaylistManager.getPlaylist();
				if (listResult != null) {
					playlist = listResult;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					bindPlaylistLoaded(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateProgress();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.ralvitro.tidur.Audio304198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing saved could be loaded, so the list is built by expansion.
				expandPlaylist();
			} else if ("com.ralvitro.tidur.Audio304198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist listResult = Audio304198_PlaylistManager.getPlaylist();
				if (listResult != null) {
					playlist = listResult;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					bindPlaylistLoaded(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if (!"com.ralvitro.tidur.Audio304198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ralvitro.tidur.Audio304198.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Of the statuses shown here, ERROR_EXPANDING is the one with an effect: it
				// collapses the refresh action. An unknown status name makes valueOf throw.
				String rawStatus = intent.getStringExtra("com.ralvitro.tidur.PlaylistManager.extra.STATUS");
				if (rawStatus != null) {
					LoadStatus status = LoadStatus.valueOf(rawStatus);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ralvitro.tidur.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ralvitro.tidur.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}

/*
 * Runs an audio playlist screen: it gets a Playlist either from resource arrays or from the
 * playlist manager service, lists it in a RecyclerView and hands it to a bound playback service.
 * It drives that service with started-service intents, and the service's broadcasts update the
 * seek bar, title and buttons. onStart binds and registers receivers, and onStop unbinds,
 * unregisters and saves an expandable playlist, so the two calls must pair. Shuffle and repeat
 * modes live in a shared preferences file and are read again wherever icons or menus are drawn.
 * Context menu groups lead to ringtone setting behind permission steps, sharing, metadata dialogs
 * and cache actions.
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

public class Audio304205 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean initialized = true;
    /**
     * One navigator shared by every instance of this screen; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();
    /**
     * Background of the music controls, taken from the toolbar swatch whenever the swatch color is
     * not -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing and is
     * saved in the instance state. The receivers compare it with the no_track string before they
     * blank the title.
     */
    private String statusText;
    /**
     * Null until playbackConnection connects and again after onDestroy, so click handlers, menu
     * handlers and broadcast handlers test it before use.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered in onStop. It is null while the screen is stopped,
     * which is how onStart knows to register it again.
     */
    private Audio304205.AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by the cacheConnection callbacks.
     */
    private boolean cacheBound;
    /**
     * Cache service read from cacheConnection's binder. When it is null, the cache actions fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private Audio304205.SetRingtoneReceiver ringtoneReceiver;
    private Audio304205.PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache sync; onStop cancels it and drops the reference.
     */
    private Audio304205.CacheSyncTask cacheTask;
    /**
     * Inflated content of dialog 2. onPrepareDialog fills its sections and onSaveInstanceState
     * reads its scroll position.
     */
    private View infoView;
    /**
     * Scroll offset of the track info dialog. It is saved only while the dialog shows, restored by
     * a posted scrollTo, and reset to 0 whenever new info is shown.
     */
    int infoScrollY;
    /**
     * These info fields are filled by fillTrackInfo, drawn by onPrepareDialog and carried across
     * recreation through the instance state bundle.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched. It is set before dialog 3 is shown and cleared when the
     * result is shown or the fetch is cancelled. It is saved as a parcelable, and onCreate treats
     * its presence as an info fetch still in progress.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; the progress dialog's cancel listener and onDestroy both cancel it.
     */
    MetadataTask infoTask;
    /**
     * Compared by isNewHtml and carried through the instance state under the key LastBad7Html;
     * volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastHtml;
    /**
     * True when the track arrays must be expanded by the playlist manager; then onStop saves the
     * playlist, and onRestart reloads it or expands it again.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the service are present, and
     * the flag is then cleared.
     */
    private boolean reloadPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item, held only while the menu includes it; startRefreshAnimation needs it
     * to show the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so that onCreateOptionsMenu can
     * start it; it is also saved in the instance state.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the refresh item stays in the options menu; it is set for expandable
     * playlists.
     */
    private boolean needsRefresh;
    /**
     * True while the track info dialog is meant to be open: showTrackInfo sets it, and the
     * dialog's OK and cancel clear it. It is saved, and while it is true onCreate passes a max age
     * of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. On connect the activity may adopt the service's Playlist object, so
     * both refer to one object and see the same index and modes.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheStore cacheObserver;
    /**
     * Controls cached after the first findViewById. onStop nulls seekBar and titleView so the next
     * start looks them up again, and a null titleView also tells updateSeekBar to take the title
     * from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate asks AppUtils for it; it is passed to getAppName when share text is built.
     */
    int appAccentColor = -1;
    /**
     * Ringtone request kept across the permission dialogs: the type (1 ringtone, 2 notification, 3
     * alarm) doubles as the permission request code, and the index is the playlist row. -1 in both
     * means nothing is pending.
     */
    private int pendingWriteType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast object reused by showToast, so each message replaces its text instead of creating
     * another toast.
     */
    private Toast toast = null;
    /**
     * Tint for the transport controls and for shuffle or repeat in their active states;
     * applyThemeColors sets it from the toolbar theme or from the swatch text color.
     */
    private int normalColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons in their inactive states; applyThemeColors derives it
     * from normalColor.
     */
    private int accentColor = -536870913;
    /**
     * serviceBound is set by the connection callback, while bindRequested is set as soon as
     * bindService is called. onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Blink phase of the elapsed-time label; it starts false for each new screen.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the activity's main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * On connect the screen adopts the service, shows its progress and blinks if the service is
     * paused. It then reconciles the two playlists so that screen and service agree.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder given here is the service's ServiceBinder, and serviceRef yields the
            // running service.
            Audio304205.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio304205.this.serviceBound = true;
            Audio304205.this.updateSeekBar();
            Audio304205.refreshProgress();
            // A service left paused makes the elapsed time blink again when the screen returns.
            if (Audio304205.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio304205.this.startBlinking();
            }
            if (Audio304205.this.playlist != null && Audio304205.this.audioService != null) {
                Playlist servicePlaylist = Audio304205.this.audioService.getPlaylist();
                // There are three outcomes. If the service holds a non-empty list that isSameAs
                // ours, we take its object. If it holds a different non-empty list, it keeps that
                // list. If it holds nothing, it receives ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio304205.this.playlist.isSameAs(servicePlaylist)) {
                        // Taking the service's object keeps the index and state the service is
                        // using.
                        Audio304205.this.playlist = servicePlaylist;
                        // The start position and resume flag are reset here, and in every play
                        // path, before the service is asked to play.
                        Audio304205.this.audioService.startPosition = 0;
                        Audio304205.this.audioService.setResumeFromSavedPosition(false);
                        Audio304205.refreshCacheStatus();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio304205.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter is pointed at the shared object too.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio304205.this.audioService.setPlaylist(Audio304205.this.playlist);
                    Audio304205.this.audioService.startPosition = 0;
                    Audio304205.this.audioService.setResumeFromSavedPosition(false);
                }
                Audio304205.refreshCacheStatus();
                // A pending reload plays the first track once, now that both the playlist and the
                // service exist.
                if (Audio304205.this.reloadPending) {
                    Audio304205.this.playTrack(0);
                    Audio304205.this.reloadPending = false;
                }
            }
            Audio304205.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old service until
            // onDestroy.
            Audio304205.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder unwrapping as the playback connection, here for the cache service.
            Audio304205.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio304205.this.cacheBound = true;
            // The cache for this screen is kept in its own file, Audio304205_cache.dat.
            Audio304205.this.cacheService.loadCache("Audio304205_cache.dat");
            Audio304205.refreshCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio304205.this.cacheBound = false;
            Audio304205.this.cacheObserver = null;
            Audio304205.refreshCacheStatus();
        }
    };
    // Toggles the elapsed time view on every tick while playback is paused.
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Until the label has been looked up elsewhere, each tick does nothing.
            if (Audio304205.this.currentTimeView != null) {
                if (Audio304205.this.blinkVisible) {
                    // INVISIBLE, not GONE, so the time label keeps its space and the controls
                    // do not shift while it blinks.
                    Audio304205.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio304205.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping the phase makes the ticks alternate: starting from false, the first
                // tick hides the label and the second shows it again.
                Audio304205.this.blinkVisible = !Audio304205.this.blinkVisible ? true : false;
            }
        }
    });
    /**
     * Polls the service once a second for the playback position. It reposts itself only while the
     * service is playing, so a pause or stop ends the loop, and updateSeekBar starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio304205.this.audioService != null) {
                if (Audio304205.this.seekBar != null) {
                    int position = Audio304205.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the bar is given -1 and the
                    // label shows 0:00.
                    if (position != -1) {
                        Audio304205.this.seekBar.setProgress(position);
                        Audio304205.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio304205.this.seekBar.setProgress(position);
                        Audio304205.this.setCurrentTimeText("0:00");
                    }
                    if (Audio304205.this.audioService.isPlaying()) {
                        // Posting on the seek bar runs the next poll on the UI thread, where the
                        // views are touched.
                        Audio304205.this.seekBar.postDelayed(Audio304205.this.progressRunnable, 1000L);
                    }
                } else {
                    Audio304205.refreshProgress();
                }
            }
        }
    };

    /**
     * This builds "Title (Artist, Album, Year)", leaving out empty parts. For example, title
     * "Rain", artist "Band" and album "Live" give "Rain (Band, Live)", wrapped in listening_to. A
     * null track, or one with neither title nor uri, gives "" so the caller falls back to the
     * app's name.
     */
    private String describeTrack(AudioItem track) {
        String text;
        if (track != null) {
            text = track.title;
            // With a title, the details are added in parentheses; without one, the uri is used as
            // it is.
            if (text != null && text.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Commas go only between parts that are present. Title "Rain" with album "Live"
                // and year "1999" gives "Rain (Live, 1999)", and with only the year it gives "Rain
                // (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // Remote tracks get their uri appended after a space. A titled track always has
                // text at this point, so the space is always added.
                if (track.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + track.uri;
                }
            } else {
                // An untitled track gives the uri alone, without details and without the remote
                // suffix; an empty uri leaves nothing to describe.
                String fileUri = track.uri;
                if (fileUri != null && fileUri.length() > 0) {
                    text = track.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // Only non-empty text is wrapped in the listening_to string.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Continues a ringtone request once write-settings access is known. Storage permission is
     * asked for if it is missing; otherwise the sound is set at once. The type is a menu code and
     * is also the permission request code that onRequestPermissionsResult switches on.
     */
    private void requestPermissionAndSet(int type, int trackIndex) {
        // Kept in fields because the permission answer arrives later, in another callback.
        this.pendingWriteType = type;
        this.pendingTrackIndex = trackIndex;
        // A result other than PERMISSION_GRANTED means storage access still has to be asked
        // for. The pending type and index stay set until the answer arrives.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal, the user first sees an explanation with OK and Cancel. OK
            // asks again, and any other choice or a cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio304205.this.pendingWriteType = -1;
                                Audio304205.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type is the request code, so a grant comes back to
                                // the matching case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio304205.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio304205.this.pendingWriteType);
                                break;
                            default:
                                Audio304205.this.pendingWriteType = -1;
                                Audio304205.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio304205.this.pendingWriteType = -1;
                        Audio304205.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // For a first request, or one the system does not want explained, ask directly
                // with the type as the request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // With the permission already held, menu code 3 (alarm) becomes setAsRingtone kind 4,
            // while 1 and 2 pass through unchanged; any other code does nothing.
            switch (type) {
                case 1:
                    setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    setAsRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // Nothing waits for a callback in this branch, so the pending request is cleared at
            // once.
            this.pendingWriteType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read Audio304205_playlist.json, passing maxAgeMillis unchanged.
     * onCreate passes 86400000 (one day) here, or 0 while track info is involved. The outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ralvitro.tidur.Audio304205.PlaylistManager.action.LOAD", null, this,
                Audio304205_PlaylistManager.class);
        intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME", "Audio304205_playlist.json");
        intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a track. A result that is neither null nor the object returned
     * by PlaylistResult.empty() adds the stream's song title and a five-line status block.
     * Otherwise only the track title is used and the status text is left empty, which hides its
     * section.
     */
    private void fillTrackInfo(AudioItem track, PlaylistResult result) {
        if (result != null && result != PlaylistResult.empty()) {
            String lineBreak = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                // The song title follows a blank line: track "Radio" with song "Tune" gives
                // "Radio", an empty line, then "Tune".
                this.infoTitle = track.title + lineBreak + lineBreak + result.getSongTitle();
            } else {
                this.infoTitle = track.title;
            }
            // The lines, in order, are online or offline, current and unique listeners, peak,
            // maximum and bitrate. They are joined by the platform line separator, with none after
            // the last line.
            this.infoShoutcast = new StringBuilder()
                    .append(result.online != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(lineBreak)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineBreak)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners))).append(lineBreak)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners))).append(lineBreak)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(result.bitrate))).toString();
        } else {
            this.infoTitle = track.title;
            this.infoShoutcast = "";
        }
        // Artist, album and year are always emptied here, so onPrepareDialog hides those three
        // sections; the description comes straight from the track.
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoYear = "";
        this.infoDescription = track.description;
    }

    /**
     * Called with a fetch result. The task and pending item are cleared at once. The dialog swap
     * is posted to the handler so it runs on the main thread: the progress dialog is removed, the
     * fields are filled, the scroll is reset and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem track, final PlaylistResult result) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog entirely rather than only hiding it.
                    Audio304205.this.removeDialog(3);
                    Audio304205.this.fillTrackInfo(track, result);
                    Audio304205.this.infoScrollY = 0;
                    Audio304205.this.showingTrackInfo = true;
                    Audio304205.this.showDialog(2);
                    Audio304205.this.isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SEQUENTIAL and any other mode get the standard icon in the
     * inactive accent color, while SHUFFLE keeps the current drawable and takes the normal color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's playlist, stores it,
     * and shows a toast only for a non-empty message. The menu items pass null and get no toast;
     * the shuffle button passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Only SHUFFLE triggers a reorder here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service list is shuffled unless hasSameOrder reports it already in our order. When
        // the screen has no playlist, the service list is always shuffled.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // The modes live in the shared file com.ralvitro.tidur.AudioActivity, which
        // loadShuffleMode reads back; commit writes the value before returning.
        SharedPreferences preferences = getSharedPreferences("com.ralvitro.tidur.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF draws the plain repeat icon in the inactive accent color. ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS keeps the plain icon, both in the normal color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat follows the same pattern as shuffle: the service, then the playlist, then the icon,
     * then the REPEAT_MODE preference, with the toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.ralvitro.tidur.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, so callers tell them apart by the which argument;
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing this
     * screen's list, so a service playing another list leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean onPlaybackStarted() {
        return true;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and a file exists at the
     * path the cache service maps the uri to.
     */
    private boolean isCachedFilePresent(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0
                && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * A null uri is never new, and while lastHtml is still null every non-null uri counts as new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastHtml);
    }

    /**
     * Explains the need, and on OK opens the system screen for changing system settings for this
     * package with request code 50. onActivityResult resumes the request from the pending fields.
     * Cancel, any other button and dismissal drop it.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        this.pendingWriteType = type;
        this.pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio304205.this.pendingWriteType = -1;
                        Audio304205.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ralvitro.tidur"));
                        Audio304205.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        Audio304205.this.pendingWriteType = -1;
                        Audio304205.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio304205.this.pendingWriteType = -1;
                Audio304205.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the current track if the service is playing it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareComparison is called before the comparisons below.
                Playlist.prepareComparison();
                // If the service still holds the list this screen had before, only the playback
                // state is copied. Otherwise the service keeps its own list unless isSameAs
                // matches it with the new one, and then the new list takes over the service's
                // current position.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The search starts from the service list's index. If that is -1, or its item
                    // is not the one the service reports as current, the current item is looked up
                    // in the new list by item and then by uri; the result is applied only when
                    // isValidIndex accepts it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state whenever the service had a
                // list.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // This is also reached when the service had no list at all, so such a service simply
            // receives the new one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private static boolean refreshProgress() {
        return false;
    }

    /**
     * Colors the control bar. A color of -1 means the primary text color of the toolbar theme is
     * used, and any other value is used as given. The accent starts equal to it and becomes the
     * theme's secondary text color when a toolbar theme exists. The transport buttons, title and
     * times take the normal color; shuffle and repeat take the accent.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means there is no toolbar theme, and normalColor keeps its previous
            // value.
            if (themeId != 0) {
                this.normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeTextColors(this, themeId));
            }
        } else {
            this.normalColor = color;
        }
        this.accentColor = this.normalColor;
        int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeTextColors(this, themeId), this.normalColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.normalColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.normalColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.normalColor);
        }
    }

    /**
     * Checks in order: external storage, a playlist, a valid row, a non-live source and, for
     * ringtones only, telephony. A long toast is shown at the first failure. The type must be 1, 2
     * or 4, because getRingtoneTypeName, used in two of the messages, throws for anything else. On
     * success SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem trackItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    trackItem = this.playlist.getItem(trackIndex);
                } else {
                    trackItem = null;
                }
                if (trackItem != null) {
                    if (trackItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.ralvitro.tidur.SetRingtoneService.AUDIO_ITEM", trackItem);
                        setRingtoneIntent.putExtra("com.ralvitro.tidur.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.ralvitro.tidur.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private static boolean onNowPlayingTextChanged() {
        return true;
    }

    /**
     * Plays a row. The playlist's current index is moved first, so the list handed to the service
     * already points at the track, and then a play intent carries the index. Nothing is sent when
     * the adapter has no item at that row or no service has connected yet; only the index move
     * remains.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumeFromSavedPosition(false);
            Intent playerIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playerIntent.putExtra("com.ralvitro.tidur.extra.TRACK_INDEX", trackIndex);
            startService(playerIntent);
            // Dropping the cached title view makes the next updateSeekBar take the title from the
            // service's now-playing text.
            this.titleView = null;
            // audioService can still be set while unbound after a disconnect, so the binding is
            // made again here with the play intent.
            if (!this.serviceBound) {
                this.bindRequested = true;
                // bindRequested is set first so onStart does not bind a second time before the
                // connection arrives.
                bindService(playerIntent, this.playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static boolean refreshCacheStatus() {
        return false;
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label for a setAsRingtone kind, which accepts only 1, 2 and 4. Menu code 3 must be mapped to
     * 4 before it reaches here, or this throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * statusText is stored before the view lookup, so the text reaches the saved state even when
     * the view does not exist yet.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Starts a full rebuild from the resource arrays. A playlist carrying the name, the stored
     * modes and this class name is first published through the manager's static slot. The manager
     * is then asked to expand from the four arrays and save to the JSON file afterwards.
     * PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING, stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralvitro.tidur.Audio304205.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio304205_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio304205/playlist_786910_714223_304205";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio304205_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio304205_track_files);
        intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio304205_track_titles);
        intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio304205_track_descriptions);
        intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio304205_track_types);
        intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME", "Audio304205_playlist.json");
        intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * On first use, builds the adapter with this activity as the click and context-menu listener;
     * later calls point the existing adapter at the current playlist. It then scrolls to the row
     * that savePlaybackState stored in the activity's own preferences, 0 by default.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                        R.layout.audio_list_row_audio304205));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending reload plays the first track if the service is stopped, or paused on a
            // different list; a service paused on this list is left alone. Without a service the
            // flag stays set for onServiceConnected.
            if (this.reloadPending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                this.reloadPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared modes file, defaulting to OFF when the key is absent; a
     * stored name that is not a RepeatMode constant makes valueOf throw. The playlist, service and
     * OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.ralvitro.tidur.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for PLAYLIST_MODE, with SEQUENTIAL as the default; setShuffleMode writes the
     * name this parses.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.ralvitro.tidur.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex, with NO_POSITION (for example an empty
     * list) becoming 0. With a playlist it also stores the playback state name and the current
     * index. These go to this activity's private preferences, separate from the shared modes file.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the screen's playlist isSameAs the one the service holds. It gates seeking,
     * prev and next routing, and all handling of service broadcasts.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) no runtime grant is needed to write system settings, so the
     * result is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stops the timer and forces the label visible, so it is not left hidden mid-blink; this needs
     * the label to have been looked up.
     */
    private void stopBlinking() {
        if (this.blinkHandler != null && this.currentTimeView != null) {
            this.blinkHandler.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager is counted as a device with telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Once the menu is built, the refresh item's action view is expanded and the deferred flag
     * cleared. Before that, the flag records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        } else {
            this.refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if the item exists, and also clears any deferred request.
     */
    void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Zeroes the bar and the elapsed label, looking the bar up first if needed.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks up the seek bar on every call and syncs it with the service. It is enabled only while
     * the service plays this playlist: the max becomes the duration, progress and labels take the
     * current values (0:00 for -1), and polling starts if the service is playing. A new change
     * listener is installed on each call, replacing the previous one.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed from the service only when the title view was
                    // dropped, as playTrack and onStop do.
                    if (this.titleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only for this screen's list; the setProgress
                        // calls from polling arrive with fromUser false.
                        if (fromUser && Audio304205.this.audioService != null) {
                            if (Audio304205.this.isPlayingPlaylist()) {
                                Audio304205.this.audioService.seekTo(progress);
                            }
                            Audio304205.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the screen's playlist through the manager's static slot, then asks the manager to
     * write Audio304205_playlist.json; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralvitro.tidur.Audio304205.PlaylistManager.action.SAVE", null, this,
                Audio304205_PlaylistManager.class);
        intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME", "Audio304205_playlist.json");
        Audio304205_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.blinkHandler != null) {
            this.blinkHandler.start();
        }
    }

    /**
     * Both icons are drawn from the stored preferences, not from the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * Row taps play the row; negative positions such as NO_POSITION are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu. The group id selects the action and the item id carries the row
     * position, which onContextItemSelected reads back. The info entry needs a track, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio304205_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen. The grant is checked again instead of
     * reading resultCode. If access is granted and a request is pending, the request moves on to
     * the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingWriteType != -1 && this.pendingTrackIndex != -1) {
                    requestPermissionAndSet(this.pendingWriteType, this.pendingTrackIndex);
                }
            } else {
                this.pendingWriteType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this screen's list to the service and asks it to play the list's
                // current row (0 without a list) with player type 0; without a service the tap
                // does nothing.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.ralvitro.tidur.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralvitro.tidur.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, prev and next go to the service.
                // Otherwise only this list's cursor moves and the rows redraw, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode, with a
                // toast.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example, a stored
                // ONE_TRACK becomes ALL_TRACKS.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches row menu items by group. Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 and
     * 12 download, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 restarts and 19
     * deletes the cached copy. Each known group returns true even when its guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        // NO_POSITION is an item without a track position. It and unknown groups go to the superclass.
        if (itemId != RecyclerView.NO_POSITION) {
            switch (menuItem.getGroupId()) {
                // The sound groups first need write-settings access. With it they go to the
                // storage step; without it they go to the write-settings dialog, which resumes
                // through onActivityResult.
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionAndSet(1, itemId);
                            break;
                        }
                        requestWriteSettings(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionAndSet(2, itemId);
                            break;
                        }
                        requestWriteSettings(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionAndSet(3, itemId);
                            break;
                        }
                        requestWriteSettings(3, itemId);
                    }
                    break;
                case 4:
                    // The share text falls back to listening_to with the app name when the row has
                    // nothing to describe.
                    if (this.shareMenuEnabled) {
                        Intent shareIntent;
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if (track != null) {
                                String description = describeTrack(track);
                                String shareText = description.length() == 0
                                        ? getString(R.string.listening_to, AppUtils.getAppName(this, this.appAccentColor))
                                        : description;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            track.source.isLive();
                            // The track is remembered and dialog 3 is shown; onPrepareDialog for
                            // dialog 3 starts the metadata fetch for it.
                            this.pendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        // Only downloadable, non-live tracks are fetched. The bound cache service
                        // is called directly; without it, a DOWNLOAD intent starts the service,
                        // with AUTOPLAY true here and false for group 12.
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(track.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.ralvitro.tidur.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ralvitro.tidur.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.ralvitro.tidur.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(track.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.ralvitro.tidur.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ralvitro.tidur.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.ralvitro.tidur.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            this.cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the row.
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrent(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeFromSavedPosition(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrent(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeFromSavedPosition(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    // For the service's current row, restart seeks to 0 and zeroes the cached
                    // progress. For any other row it only zeroes the cached progress, which needs
                    // the cache service. The rows redraw when either happened.
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumeFromSavedPosition(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            if (this.cacheService != null) {
                                // Delete goes to the bound cache service or, when it is not bound,
                                // to a DELETE intent.
                                this.cacheService.deleteItem(track.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.ralvitro.tidur.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ralvitro.tidur.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly.
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Sets up the views, restores the saved state and chooses how the playlist is obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio304205_activity_title);
        // The control bar lives in a stub filled with music_controls, and a failed inflate hides
        // the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID, so the inflated controls keep the id declared in their own layout.
            // onToolbarSwatchReady finds them by that id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Fixed size tells RecyclerView that adapter changes do not change its own size.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appAccentColor == -1) {
            this.appAccentColor = AppUtils.getAccentColor(this);
        }
        boolean gettingTrackInfo;
        // The restored values decide below whether a fresh load may accept a saved playlist.
        if (savedInstanceState != null) {
            // The dialog counts as open, or about to open, when it was showing or a track's info
            // was still being fetched.
            boolean showing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = this.pendingItem != null ? true : showing;
            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // The spinner, refresh and expandable flags come back, so the menu can be rebuilt in
            // the same state.
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        this.reloadPending = false;
        // When the manager is not already loading or expanding, an expandable list is loaded from
        // its saved file. The load accepts a file up to 86400000 ms (one day) old, or passes 0
        // while track info is involved. A plain list is built from the arrays at once and shown.
        if (!Audio304205_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio304205_track_types,
                    R.array.Audio304205_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio304205/playlist_786910_714223_304205";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio304205_track_files,
                        R.array.Audio304205_track_titles,
                        R.array.Audio304205_track_descriptions,
                        R.array.Audio304205_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = loadShuffleMode();
                loaded.repeatMode = loadRepeatMode();
                loaded.activityClassName = getClass().getName();
                this.playlist = loaded.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a first launch computes the expandable flags here because
            // no saved state supplied them, and the manager's later broadcast delivers the
            // playlist. An expansion in progress brings back the spinner.
            if (savedInstanceState == null) {
                this.needsRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio304205_track_types,
                        R.array.Audio304205_track_files);
            }
            if (Audio304205_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys change playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A content ad is placed into contentAdLayout.
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the rotation at creation time.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 selects the toolbar theme colors until onToolbarSwatchReady supplies a text color.
        applyThemeColors(-1);
    }

    /**
     * Builds dialog 2, the track info view, and dialog 3, the indeterminate progress shown while
     * info loads; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, which onSaveInstanceState then stores
                // as false.
                dialog = new AlertDialog.Builder(this).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio304205.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio304205.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog. It also
                // clears pendingItem, so the saved state no longer reports a fetch in progress.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio304205.this.infoTask != null) {
                            Audio304205.this.infoTask.cancel(true);
                            Audio304205.this.infoTask = null;
                            Audio304205.this.pendingItem = null;
                            Audio304205.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // ALWAYS shows the share item in the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding is left to onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * Returns true for handled items. The shuffle items return false after acting, so the
     * superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the rebuild, so refreshList can scroll back to
                // it afterwards.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items need a playlist; without one they fall through to the
                // superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String stringToShare = "";
                // The share text is the service's now-playing text, unless it is empty or the
                // no_track string, plus the uri of a remote current item. Without a service track,
                // the screen's current row is described instead. An empty result becomes
                // listening_to with the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        stringToShare = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (stringToShare.length() > 0) {
                            stringToShare = stringToShare + " ";
                        }
                        stringToShare = stringToShare + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    stringToShare = describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = stringToShare.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, this.appAccentColor))
                        : stringToShare;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled from the info fields on each show, and dialog 3 starts the fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.infoView != null) {
                // An empty title shows track_has_no_title.
                TextView titleText = (TextView) this.infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.infoTitle != null && this.infoTitle.length() > 0) {
                        titleText.setText(this.infoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.infoView.findViewById(R.id.artist_heading);
                View artistLine = this.infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.infoView.findViewById(R.id.artist_text);
                // Each section (heading, rule and text) is shown only when its text is non-empty.
                if (this.infoArtist != null && this.infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.infoArtist);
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
                View albumHeading = this.infoView.findViewById(R.id.album_heading);
                View albumLine = this.infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.infoView.findViewById(R.id.album_text);
                if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.infoAlbum);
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
                View yearHeading = this.infoView.findViewById(R.id.year_heading);
                View yearLine = this.infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.infoView.findViewById(R.id.year_text);
                if (this.infoYear != null && this.infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.infoYear);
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
                View shoutcastHeading = this.infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
                if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.infoShoutcast);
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
                View descriptionHeading = this.infoView.findViewById(R.id.description_heading);
                View descriptionLine = this.infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.infoView.findViewById(R.id.description_text);
                if (this.infoDescription != null && this.infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // infoScrollY is restored from a posted runnable, so it runs after this
                        // preparation finishes.
                        final ScrollView scrollView = (ScrollView) this.infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio304205.this.infoScrollY);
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
            // Live streams are looked up unless their uri is the last one found without a status
            // page (lastHtml). That one shows the dialog with an empty result and fetches nothing.
            final AudioItem track = this.pendingItem;
            if (track != null) {
                if (track.source.isLive()) {
                    if (isNewHtml(track.uri)) {
                        this.pendingItem = track;
                        // The status lookup runs on the stream's uri and reports through
                        // Audio304205ResultListener.
                        ListenerHub htmlTask = new ListenerHub(new Audio304205ResultListener(this, track));
                        this.infoTask = htmlTask;
                        htmlTask.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, PlaylistResult.empty());
                    }
                } else {
                    this.pendingItem = track;
                    Audio304205TrackInfoCallback listener = new Audio304205TrackInfoCallback(this, track);
                    // Asset tracks are read through an asset file descriptor, and other tracks are
                    // read from their uri by StreamMetadataTask.
                    if (track.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        this.infoTask = assetTask;
                        try {
                            String uri = track.uri;
                            // Assets are opened relative to the playlist folder when one is set.
                            // For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            // With the list still loading after a restart there is no folder yet.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException when the asset cannot be opened, for
                            // example when it is missing.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and a blank info dialog is
                            // posted for the track.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio304205ShowBlankInfo(this, track));
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                    }
                }
            } else if (this.handler != null) {
                // When dialog 3 is shown with no pending track, a failure toast is posted instead
                // of a fetch.
                this.handler.post(new Audio304205InfoFailedToast(this));
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes before the menu
     * opens; an unknown repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatItemId;
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the menu types 1, 2 and 3, and a grant sets the sound for
     * pendingTrackIndex with kinds 1, 2 and 4. For example, code 3 granted with row 5 calls
     * setAsRingtone(5, 4). Every answer, a denial included, clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingWriteType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only an expandable list acts on return from the background. Manager status EXPANDED expands
     * from the arrays again, SAVED reloads the file with a one-day max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            LoadStatus status = Audio304205_PlaylistManager.getStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks the instance as retained for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state and the toolbar flags. The scroll offset is written only while
     * the dialog shows; otherwise it is missing and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only when set, so a null on restore means no fetch was running.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoView != null) {
            View scrollView = this.infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds once, registers each of the three receivers that is missing,
     * and updates the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bind to the playback service
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent startIntent = new Intent("com.ralvitro.tidur.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ralvitro.tidur.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.playbackConnection, BIND_AUTO_CREATE);
        }
        // playback broadcast receiver
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralvitro.tidur.broadcast.STATE_CHANGED");
            filter.addAction("com.ralvitro.tidur.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralvitro.tidur.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralvitro.tidur.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralvitro.tidur.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio304205.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                // Each receiver is registered with the app's broadcast permission, so it only gets
                // broadcasts from senders that hold that permission.
                registerReceiver(this.audioServiceReceiver, filter, "com.ralvitro.tidur.permission.BROADCAST", null);
            }
        }
        // ringtone status watcher
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralvitro.tidur.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralvitro.tidur.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio304205.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter, "com.ralvitro.tidur.permission.BROADCAST", null);
            }
        }
        // playlist status watcher
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralvitro.tidur.Audio304205.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralvitro.tidur.Audio304205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralvitro.tidur.Audio304205.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralvitro.tidur.Audio304205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralvitro.tidur.Audio304205.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio304205.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter, "com.ralvitro.tidur.permission.BROADCAST", null);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding. The cache task is cancelled, the service unbound, blinking stopped, the receivers
     * unregistered and the cached views forgotten.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio304205_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // bindRequested is cleared with the binding, so the next onStart binds again. A bind still
        // waiting for its connection, or whose service disconnected, is released too.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // The timer is stopped even when the label was never looked up: it holds the screen.
        if (this.blinkHandler != null) {
            this.blinkHandler.stop();
            if (this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // These views are looked up again after the next start.
        this.titleView = null;
        this.seekBar = null;
        // Stopping the spinner also clears any deferred start.
        stopRefreshAnimation();
    }

    /**
     * The swatch background colors the control bar unless it is -1. The text color then recolors
     * the controls, and -1 falls back to the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ralvitro.tidur.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralvitro.tidur.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes, sync it to the service, redraw and update the icons.
     * NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean handOverToService = true;
            String action = intent.getAction();
            if ("com.ralvitro.tidur.Audio304205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand-over is skipped when there is no service, or when the service holds a
                // different list than the screen's previous one; a service with no list is handed
                // ours. The test runs before this.playlist is replaced, so it compares against the
                // old list.
                if (Audio304205.this.audioService == null
                        || Audio304205.this.audioService.getPlaylist() != null
                        && !Audio304205.this.audioService.getPlaylist().isSameAs(Audio304205.this.playlist)) {
                    handOverToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio304205.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio304205.this.loadShuffleMode();
                Playlist loaded = Audio304205_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio304205.this.playlist = loaded;
                    // The stored modes override whatever the loaded file carried.
                    Audio304205.this.playlist.repeatMode = repeatMode;
                    Audio304205.this.playlist.shuffleMode = shuffleMode;
                    Audio304205.this.syncServicePlaylist(Audio304205.this.playlist);
                    Audio304205.this.refreshList();
                    Audio304205.this.updateModeIcons();
                    // The loaded list is saved back after the modes have been applied.
                    Audio304205.this.savePlaylist();
                    if (handOverToService) {
                        Audio304205.this.audioService.setPlaylist(Audio304205.this.playlist);
                        Audio304205.this.audioService.startPosition = 0;
                    }
                    Audio304205.onPlaybackStarted();
                    Audio304205.this.updateSeekBar();
                    Audio304205.refreshProgress();
                    // A service paused on this list brings back the blinking label.
                    if (Audio304205.this.audioService != null && Audio304205.this.isPlayingPlaylist()
                            && Audio304205.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio304205.this.startBlinking();
                    }
                    Audio304205.refreshCacheStatus();
                }
            } else if ("com.ralvitro.tidur.Audio304205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Without a usable saved file, the list is rebuilt from the resource arrays.
                Audio304205.this.expandPlaylist();
            } else if ("com.ralvitro.tidur.Audio304205.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over test as for LOADED; EXPANDED does not save again or touch the
                // seek bar.
                if (Audio304205.this.audioService == null
                        || Audio304205.this.audioService.getPlaylist() != null
                        && !Audio304205.this.audioService.getPlaylist().isSameAs(Audio304205.this.playlist)) {
                    handOverToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio304205.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio304205.this.loadShuffleMode();
                Playlist expanded = Audio304205_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio304205.this.playlist = expanded;
                    Audio304205.this.playlist.repeatMode = repeatMode;
                    Audio304205.this.playlist.shuffleMode = shuffleMode;
                    Audio304205.this.syncServicePlaylist(Audio304205.this.playlist);
                    Audio304205.this.refreshList();
                    Audio304205.this.updateModeIcons();
                    if (handOverToService) {
                        Audio304205.this.audioService.setPlaylist(Audio304205.this.playlist);
                        Audio304205.this.audioService.startPosition = 0;
                    }
                    Audio304205.refreshCacheStatus();
                }
                // The spinner stops whether or not a playlist was delivered.
                Audio304205.this.stopRefreshAnimation();
            } else if (!"com.ralvitro.tidur.Audio304205.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ralvitro.tidur.Audio304205.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a LoadStatus constant name, or valueOf throws. Only
                // a failed expansion stops the spinner; other statuses are ignored here.
                String status = intent.getStringExtra("com.ralvitro.tidur.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (LoadStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio304205.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any broadcast it receives triggers refreshCacheStatus.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio304205.refreshCacheStatus();
        }
    }

    /**
     * Reflects the playback service's broadcasts, but only while the service plays this screen's
     * list; all other broadcasts are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio304205.this.isPlayingPlaylist()) {
                if ("com.ralvitro.tidur.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ralvitro.tidur.extra.STATE");
                    intent.getIntExtra("com.ralvitro.tidur.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant, or valueOf throws.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button, and zeroes the
                        // progress before the track starts.
                        case Preparing:
                            if (Audio304205.this.audioService != null) {
                                Audio304205.this.setTrackTitle(Audio304205.this.audioService.getNowPlayingText());
                            }
                            Audio304205.this.updatePlayPauseButtons(true);
                            Audio304205.this.stopBlinking();
                            if (Audio304205.this.seekBar != null) {
                                Audio304205.this.seekBar.setProgress(0);
                            }
                            Audio304205.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped clears the progress, shows play, and blanks the title unless it
                        // already reads no_track.
                        case Stopped:
                            Audio304205.this.resetSeekBar();
                            Audio304205.this.updatePlayPauseButtons(false);
                            Audio304205.this.stopBlinking();
                            if (Audio304205.this.statusText != null
                                    && !Audio304205.this.statusText.equals(Audio304205.this.getString(R.string.no_track))) {
                                Audio304205.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing calls updateSeekBar, which also restarts the once-a-second
                            // polling.
                            Audio304205.onPlaybackStarted();
                            Audio304205.this.updateSeekBar();
                            Audio304205.this.updatePlayPauseButtons(true);
                            Audio304205.this.stopBlinking();
                            break;
                        case Paused:
                            Audio304205.this.updatePlayPauseButtons(false);
                            Audio304205.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // The rows redraw after each state change.
                    RecyclerView.Adapter adapter = Audio304205.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralvitro.tidur.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio304205.this.seekBar != null) {
                        // The seek position defaults to 0 when the extra is missing.
                        int seekPosition = intent.getIntExtra("com.ralvitro.tidur.extra.SEEK_POSITION", 0);
                        Audio304205.this.seekBar.setProgress(seekPosition);
                        Audio304205.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        Audio304205.refreshProgress();
                    }
                } else if ("com.ralvitro.tidur.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    Audio304205.onNowPlayingTextChanged();
                    String nowPlaying = intent.getStringExtra("com.ralvitro.tidur.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Text that arrives while the service is stopped
                    // and the title is something other than no_track becomes blank instead.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (Audio304205.this.audioService != null
                                && Audio304205.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && Audio304205.this.statusText != null
                                && !Audio304205.this.statusText.equals(Audio304205.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio304205.this.getString(R.string.no_track);
                    }
                    Audio304205.this.setTrackTitle(nowPlaying);
                } else if (!"com.ralvitro.tidur.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ralvitro.tidur.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing one leaves the title as it
                    // is.
                    String errorMessage = intent.getStringExtra("com.ralvitro.tidur.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio304205.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the playback state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The screen whose playlist and services are read. The task runs off the main thread and
         * returns whether any cache entry changed.
         */
        Audio304205 activity;

        CacheSyncTask(Audio304205 activity) {
            super();
            this.activity = activity;
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed;
            // Needs both a playlist and the cache service; otherwise it reports no change.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When the service plays another list, playingThisPlaylist is false, so
                    // isCurrent never decides a status below.
                    boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (this.activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A downloaded entry is marked not downloaded when caching is off
                                // or its file is gone.
                                if (cacheItem.downloaded && !(cachingEnabled && this.activity.isCachedFilePresent(uri))) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued tracks that are downloadable and
                                // not live are started. Otherwise a PLAYING or STREAMING mark left
                                // on a row that is not the service's current track becomes
                                // STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLive()) {
                                        this.activity.cacheService.download(track.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of the service's list gets STREAMING or PLAYING
                            // while playing, PAUSED while paused, and nothing while stopped.
                            if (playingThisPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).downloaded
                                    && !(cachingEnabled && this.activity.isCachedFilePresent(uri))) {
                                this.activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The rows redraw only after an uncancelled run that changed something, and only while
            // the list view exists.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

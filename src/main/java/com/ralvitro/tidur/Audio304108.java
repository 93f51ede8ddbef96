/*
 * Runs an audio playlist screen: it lists the tracks in a RecyclerView, plays them through a bound
 * AudioService, and lets the user set a track as ringtone, notification or alarm sound, share it
 * or view its metadata. The playlist is either built directly from resource arrays or loaded and
 * expanded by Audio304108_PlaylistManager. That manager answers with broadcasts, which
 * PlaylistManagerReceiver turns into a new playlist and hands on to the service. onStart binds the
 * service and registers three receivers, and onStop unbinds, unregisters and saves, so the code in
 * between relies on that pairing. Shuffle and repeat modes live in shared preferences and are
 * copied onto both the local and the service's playlist, while AudioService broadcasts keep the
 * seek bar, time labels, title and play/pause buttons current.
 */
package com.ralvitro.tidur;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the control buttons wired in onCreate. It is also passed as the
 * first three arguments of the PlaylistAdapter constructor in refreshPlaylistView, so row clicks
 * arrive in onTrackClick and long presses in onCreateTrackContextMenu.
 */
public class Audio304108 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    private static boolean firstLaunch = true;
    /**
     * Request codes for the storage permission step of setting a sound. Each is mapped back to a
     * RingtoneManager type in requestStoragePermission and again in onRequestPermissionsResult, so
     * a new sound kind needs a code and a case in both places.
     */
    private static final int REQUEST_WRITE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_WRITE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen started by requestSettingsPermission;
     * onActivityResult matches it and, when the permission is now held, moves on to the storage
     * step.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for the managed dialogs of onCreateDialog and onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the metadata
     * lookup, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. The group tells onContextItemSelected which action was picked, while
     * the item id carries the track position, because onCreateTrackContextMenu adds each entry
     * with the position as its id.
     */
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD_FILE = 12;
    private static final int MENU_GROUP_CANCEL_SCHEDULED_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_ADD_TO_QUEUE = 15;
    private static final int MENU_GROUP_STOP_AFTER_THIS = 16;
    private static final int MENU_GROUP_STOP_NOW = 17;
    private static final int MENU_GROUP_START_FROM_BEGINNING = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    /**
     * Static, so one navigator serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

    /**
     * Last swatch color received in onToolbarSwatchReady, which also paints it onto the music
     * controls background.
     */
    private int toolbarColor;

    // A stream URL known to have no track info, so it isn't queried again.
    volatile String lastBadHtml;

    /**
     * Created in onCreate. playTrackAt and several click handlers call getAdapter on recyclerView
     * without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the track resource arrays need expanding through Audio304108_PlaylistManager. It
     * decides whether onRestart reloads, onStop saves and onCreate asks for the refresh menu item,
     * and it survives recreation in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, whichever of onServiceConnected and refreshPlaylistView first finds both a
     * playlist and a service plays track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean pendingTrackStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance, just before a configuration change recreates
     * the activity, and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Records that refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu shows it once refreshItem is found, and the value is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set from playlistExpandable in onCreate
     * and restored from the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Request code and track position of a set-as-sound request waiting for a permission answer.
     * -1 in both means none is pending, and onActivityResult proceeds only when both differ from
     * -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved and compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Playlist shown in the list. PlaylistManagerReceiver replaces it when a new one arrives, and
     * it may become the very instance the service holds when onServiceConnected finds the two are
     * the same list.
     */
    private Playlist playlist;

    private AudioCacheStore cacheObserver;

    private MenuItem refreshItem;

    // Track info dialog state.
    boolean showingTrackInfo;
    /**
     * Item whose info lookup is in progress. It is saved as a parcelable, so after recreation
     * onPrepareDialog can start the lookup again; showStreamTrackInfo and the cancel and failure
     * paths set it back to null.
     */
    AudioItem pendingItem;
    /**
     * Texts for the info dialog. showStreamTrackInfo fills them for streams and onPrepareDialog
     * reads them. Each is saved and restored with the instance state, so a dialog reopened after
     * rotation shows the same values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState takes it,
     * onPrepareDialog posts it back, and showStreamTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Content view inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Running metadata lookup, kept so that the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    MetadataTask infoLoadTask;

    /**
     * Cache status pass, cancelled and dropped in onStop.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Views cached on first lookup. seekBar and trackTitleView are nulled in onStop and elsewhere
     * to force a fresh lookup; a null trackTitleView also makes updateSeekBar reload the title
     * from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * Accent color passed when the app name is used in share text. -1 means not yet set, and
     * onCreate fills it.
     */
    int themeColor = -1;

    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Service instance taken from the player binder. It is null until onServiceConnected and again
     * after onDestroy, and most handlers check it before sending an intent to the service's class.
     */
    private AudioService audioService;
    /**
     * Receivers created and registered in onStart and unregistered and nulled in onStop; the null
     * checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cache service instance and bound flag, set by cacheConnection. When cacheService is null,
     * the download and delete menu actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast messageToast = null;

    /**
     * Tints for the controls. applyToolbarColors overwrites both from the toolbar theme or swatch,
     * and the indicators use primaryColor for an active mode and secondaryColor otherwise.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceStarted is set when bindService is called and serviceBound when the connection
     * arrives, so between the two only serviceStarted is true. onStop unbinds if either is set and
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Feature switches for the context menu entries and the toolbar share item; each entry is
     * added and handled only while its flag is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility phase for progressBlinker, flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on that
     * thread's looper; used to show dialogs from lookup results.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Receives the AudioService binding requested in onStart or playTrackAt and reconciles the
     * service's playlist with this screen's.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast expects the service to return a ServiceBinder; any other binder throws
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A service that is already paused at connection time gets the blinking time label
            // that a Paused broadcast would otherwise start.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // If the service already holds a non-empty playlist that isSameAs this one, the screen
            // adopts the service's instance, so index and playback state are shared, and the
            // adapter is pointed at it. If the service has no playlist or an empty one, it is
            // given this one. A different non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeFromSavedPosition(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeFromSavedPosition(false);
                }

                // A track start requested before the service connected is carried out now, from
                // the first track.
                if (pendingTrackStart) {
                    playTrackAt(0);
                    pendingTrackStart = false;
                }
            }

            // Indicators are refreshed through getShuffleMode and getRepeatMode, which read the
            // stored preferences before the playlist or service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference, and onStop still
            // unbinds because serviceStarted stays set.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Uses the same binder contract as the player connection; once connected, the cache
            // service is asked to load the cache stored under Audio304108_cache.dat.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.loadCache("Audio304108_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the observer; cacheService keeps its reference.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Builds the share text for one item, wrapped in the listening_to string. With a title, the
     * parts that are present follow in brackets, in the order album, artist, year, separated by
     * commas. For example, title "Song" with artist "Band" alone gives "Song (Band)"; adding album
     * "Live" gives "Song (Live, Band)". The URL follows after a space when isRemote() is true.
     * Without a title, the URL alone is used, whatever isRemote() says. A null item, or one with
     * neither title nor URL, gives "" so the caller falls back to the app's name.
     */
    private String buildListeningText(AudioItem item)    {
        String text = "";

        if (item != null)   {
            String title = item.title;

            if (title != null && title.length() > 0)  {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                text = title;

                if (hasAlbum || hasArtist || hasYear)   {
                    text += " (";

                    if (hasAlbum)   {
                        text += album;

                        if (hasArtist)  {
                            text += ", " + artist;
                        }

                        if (hasYear)    {
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        text += artist;

                        if (hasYear)    {
                            text += ", " + year;
                        }
                    }
                    else    {
                        text += year;
                    }

                    text += ")";
                }

                if (item.isRemote())    {
                    if (text.length() > 0)  {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
            else    {
                String url = item.uri;

                if (url != null && url.length() > 0)    {
                    text = item.uri;
                }
            }
        }

        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a track as ringtone, notification or alarm sound. requestCode is one of
     * the REQUEST_WRITE_PERMISSION_* codes. pos is the track position, which setAsRingtone takes
     * as its pos argument. Both are kept in the pending fields until the asynchronous answer
     * arrives, through the rationale dialog or onRequestPermissionsResult. They return to -1 once
     * the request ends or is declined.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermission(int requestCode, int pos)
    {
        // The pending fields are written first because the rationale dialog's positive button
        // reads pendingRequestCode when clicked, and onRequestPermissionsResult reads
        // pendingTrackPosition.
        pendingRequestCode = requestCode;
        pendingTrackPosition = pos;

        // When the permission is not yet granted, the request goes out asynchronously and the
        // track is set later, from onRequestPermissionsResult.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain to the user why we need this permission.
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for the read/write storage permission.
                                ActivityCompat.requestPermissions(Audio304108.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);

                                break;

                            default:
                                // I guess we don't try again.
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // I guess we don't try again.
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
            } else {
                // System will just request this right away.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

            // Returns with the pending fields still set; onRequestPermissionsResult or the
            // rationale dialog's other buttons use and reset them.
            return;
        } else {
            // We already have the permission.
            switch (requestCode) {
                case REQUEST_WRITE_PERMISSION_RINGTONE:
                    setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_PERMISSION_NOTIFICATION:
                    setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_PERMISSION_ALARM:
                    setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // An unknown requestCode does nothing, but the pending fields are still reset.
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks Audio304108_PlaylistManager to load the saved playlist from Audio304108_playlist.json,
     * passing maxAge in milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter triggers
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge)
    {
        final Intent intent = new Intent(
                "com.ralvitro.tidur.Audio304108.PlaylistManager.action.LOAD",
                null, this, Audio304108_PlaylistManager.class);

        intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME",
                "Audio304108_playlist.json");
        intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Shows the info dialog for a live stream from a lookup result. pendingItem and infoLoadTask
     * are cleared at once, before the post, so a recreation in between does not restart the
     * lookup. The dialog work is posted to mainHandler so it runs on that handler's thread,
     * whatever thread the result listener calls from.
     */
    void showStreamTrackInfo(final AudioItem item, final PlaylistResult result)
    {
        pendingItem = null;
        infoLoadTask = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String lineBreak = System.getProperty("line.separator");

                    // With no result, or the empty one passed for a URL already known to have no
                    // info, only the item title is shown, and the stream section stays hidden
                    // because its text is empty.
                    if (result == null || result == PlaylistResult.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // A non-empty song title is appended after a blank line. For example, item
                        // title Radio with song Tune gives Radio, an empty line, then Tune.
                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineBreak + lineBreak +
                                    result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Stream status text, one line each: online or offline, current and unique
                        // listeners, peak, maximum and bitrate, joined with the platform line
                        // separator.
                        trackInfoShoutcast = (result.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                lineBreak + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) +
                                lineBreak + getString(R.string.metadata_peak_listeners,
                                result.peakListeners) +
                                lineBreak + getString(R.string.metadata_max_listeners,
                                result.maxListeners) +
                                lineBreak + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    }

                    // This path clears artist, year and album, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoAlbum = "";
                    trackInfoDescription = item.description;

                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills the view only while it is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button already has and only tints it primaryColor;
     * SEQUENTIAL and any other mode reset the shuffle drawable with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)   {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (icon != null)   {
            switch (shuffle)   {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message)    {
        // The shuffle mode can either be set on the current playlist,
        // or on the playlist being played. If they are the same, both
        // are set.
        Playlist currentPlaylist = null;

        // The local list is shuffled first and remembered, so the playback list below can be
        // compared with its new order.
        if (playlist != null)   {
            currentPlaylist = playlist;
            playlist.shuffleMode = shuffle;

            if (shuffle == Playlist.ShuffleMode.SHUFFLE)    {
                playlist.shuffle();
            }
        }

        Playlist playbackPlaylist = ((audioService != null ? audioService.getPlaylist() : null));

        if (playbackPlaylist != null)   {
            playbackPlaylist.shuffleMode = shuffle;

            if (shuffle == Playlist.ShuffleMode.SHUFFLE)    {
                // The playback list is shuffled separately only when there is no local list or its
                // order differs. When both have the same order, for example the shared instance
                // adopted in onServiceConnected, the second shuffle is skipped.
                if (currentPlaylist == null || (!playbackPlaylist.hasSameOrder(currentPlaylist)))  {
                    playbackPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffle);

        // Put the playback state in SharedPreferences, so we use it when launching
        // the playlist, if possible.
        SharedPreferences preferences = getSharedPreferences("com.ralvitro.tidur.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null)    {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // Stored by enum name; getShuffleMode reads it back with valueOf, so renaming a
                // ShuffleMode constant makes an old stored value throw.
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)    {
            showToast(message);
        }
    }

    /**
     * Every mode sets its own drawable, so the icon follows the mode whatever order the changes
     * come in. Active modes get primaryColor and OFF gets secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat)  {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);

        if (icon != null) {
            switch (repeat) {
                case OFF:
                    icon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String message)   {
        // Repeat mode is set both on the service and on the playlist.

        if (audioService != null)   {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null)   {
            playlist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);

        // Put the playback state in SharedPreferences, so we use it when launching
        // the playlist, if possible.
        SharedPreferences sharedPreferences = getSharedPreferences("com.ralvitro.tidur.AudioActivity", Context.MODE_PRIVATE);

        if (sharedPreferences != null)    {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                // Stored by enum name and read back with valueOf in getRepeatMode, so the constant
                // names must stay stable.
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)    {
            showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by which; a back press or outside
     * touch goes to cancelListener instead. Used by both permission steps.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * When both buttons exist, exactly one is visible. Pause shows only when the service is
     * playing and holds this screen's playlist, so while another playlist plays, this screen still
     * offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)  {
        boolean isSamePlaylist = isPlaying && isPlayingCurrentPlaylist();

        // The pause button is shown while this playlist is playing.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isSamePlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isSamePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Is this URL different from the last one known to have no track info?
    private boolean isNewHtml(String html)  {
        boolean newHtml = false;

        // A null URL counts as not new, so no lookup is started for it; with lastBadHtml still
        // null, every non-null URL is new.
        if (html != null) {
            if (!html.equals(lastBadHtml))    {
                newHtml = true;
            }
        }

        return newHtml;
    }

    /**
     * Called from CacheStatusTask on its background thread. It returns false without a cache
     * service or URL; otherwise it returns true only if a file exists at the path the service maps
     * the URL to.
     */
    private static boolean isCachedLocally(Audio304108 activity, String url)   {
        return activity.cacheService != null && url != null && url.length() > 0
                && new File(activity.cacheService.getPath(url)).exists();
    }

    private void showToast(String message)  {
        if (message != null && message.length() > 0)    {
            if (messageToast == null)   {
                messageToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (messageToast != null)   {
                messageToast.setText(message);
                messageToast.show();
            }
        }
    }

    /**
     * First step of setting a sound when the app may not write system settings. After the user
     * agrees, the system settings screen for this package opens, and onActivityResult continues
     * with requestStoragePermission using the pending fields set here. Declining or cancelling
     * clears them.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestSettingsPermission(int requestCode, int pos)   {
        pendingRequestCode = requestCode;
        pendingTrackPosition = pos;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask for settings permissions.
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse(
                                "package:com.ralvitro.tidur"));

                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

                        break;

                    default:
                        // I guess we don't try again.
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // I guess we don't try again.
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Sets primaryColor and secondaryColor and tints the controls. An inputColor of -1 means take
     * the primary from the toolbar theme's text colors; if no toolbar theme is found, primaryColor
     * keeps its previous value. secondaryColor starts equal to the primary and is replaced by the
     * theme's secondary color when the theme exists.
     */
    private void applyToolbarColors(int inputColor)  {
        if (inputColor == -1)    {
            int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeTextColors(this, theme));
            }
        }
        else    {
            this.primaryColor = inputColor;
        }

        this.secondaryColor = this.primaryColor;

        int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeTextColors(this, theme),
                    this.primaryColor);
        }

        // Play, pause, prev, next and the time labels use primaryColor. The shuffle and repeat
        // indicators get secondaryColor here until updateShuffleIndicator or updateRepeatIndicator
        // tints an active mode.
        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null)   {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if (pauseIcon != null)   {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null)  {
            titleText.setTextColor(this.primaryColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null)    {
            currentTimeText.setTextColor(this.primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);

        if (prevIcon != null)   {
            prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);

        if (nextIcon != null)   {
            nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null)   {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null)   {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null)    {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    /**
     * Final step of setting a sound. It needs mounted external storage, a playlist, a valid
     * position and a non-live item, and a plain ringtone also needs telephony; each failure shows
     * a long toast. SetRingtoneService does the work and receives the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setAsRingtone(int pos, int type)   {
        String externalState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalState))    {
            AudioItem item = null;

            if (playlist != null)   {
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }

                if (item != null)   {
                    if (item.source.isLive())   {
                        // getRingtoneTypeName throws for any type outside the three
                        // RingtoneManager constants, so callers pass only those.
                        CharSequence errorText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)  {
                            // No ringtone except alarm/notification on devices
                            // without a telephony radio.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else  {
                            final Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.ralvitro.tidur.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ralvitro.tidur.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ralvitro.tidur.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                }
                else    {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else    {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else  {
            CharSequence errorText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text)  {
        if (totalTimeView == null)  {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)  {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes pos current in the playlist and asks the service to play it. The adapter lookup only
     * checks that there is an item at pos. Without a connected service, only the index changes.
     */
    private void playTrackAt(int pos)
    {
        // Set the index.
        if (playlist != null)   {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)    {
            item = (AudioItem) adapter.getItem(pos);
        }

        if (item != null) {
            if (audioService != null) {
                // The service gets this screen's playlist each time, so playing a track switches
                // the service over from whatever list it held.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumeFromSavedPosition(false);

                final Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                // The track index travels as an extra with the service's own play action.
                intent.putExtra("com.ralvitro.tidur.extra.TRACK_INDEX", pos);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar reload the title
                // from the service's now-playing text.
                trackTitleView = null;

                // If the service is not yet bound, the activity binds now and the connection
                // callback updates the seek bar; otherwise the seek bar is updated at once.
                if (serviceBound == false)   {
                    serviceStarted = true;
                    bindService(intent, playerConnection, 0 | Context.BIND_AUTO_CREATE);
                }
                else    {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String text)    {
        if (currentTimeView == null)    {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)    {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lowercases Audio and appends _event, giving audio_event.
     */
    private static String getEventName()    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the localized name of a RingtoneManager type for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)     {
        String name;

        switch (type)  {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private void setTrackTitle(String title)    {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)  {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks Audio304108_PlaylistManager to expand the tracks from the resource arrays. A starting
     * playlist with the stored modes and no addTracks call, unlike the default path in onCreate,
     * goes to the manager through setCurrentPlaylist. The EXPAND intent then names the four arrays
     * and the file to save to afterwards. Progress shows on the refresh item until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()   {
        final Intent intent = new Intent(
                "com.ralvitro.tidur.Audio304108.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio304108_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.name = "Audio304108/playlist_786910_714223_304108";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();

        Playlist initialList = builder.build();
        Audio304108_PlaylistManager.setCurrentPlaylist(initialList);

        intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio304108_track_files);
        intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio304108_track_titles);
        intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio304108_track_descriptions);
        intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio304108_track_types);
        intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME",
                "Audio304108_playlist.json");
        intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, and scrolls to
     * the row savePlaybackPosition stored under listIndex, or 0 if none. Does nothing when
     * onCreate has not found the list view.
     */
    private void refreshPlaylistView()  {
        if (recyclerView == null)   {
            return;
        }

        // The first time through, set up the adapter. After that, change
        // the playlist in the adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio304108));
        }
        else    {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)    {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)    {
            int position = preferences.getInt("listIndex", 0);

            if (layoutManager != null)  {
                layoutManager.scrollToPosition(position);
            }
        }

        // A pending start plays track 0 if the service is stopped, or paused on another playlist;
        // a service paused on this playlist, or one that is playing, is left alone. The flag is
        // cleared only once both playlist and service exist, so a later call can still act on it.
        if (pendingTrackStart)   {
            if (playlist != null && audioService != null) {
                boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean startTrack = false;

                if (audioService.isStopped()) {
                    startTrack = true;
                }
                else if (audioService.isPaused())   {
                    // If the service is paused, we decide whether to start a track
                    // based on whether its playlist is the same as this one.
                    if (!isOurPlaylist) {
                        startTrack = true;
                    }
                }

                if (startTrack) {
                    playTrackAt(0);
                }

                pendingTrackStart = false;
            }
        }
    }

    /**
     * The stored preference comes first, with OFF as the default name; the playlist, then the
     * service, then OFF are used only when getSharedPreferences returns null. A stored name that
     * is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()   {
        Playlist.RepeatMode repeat = null;
        SharedPreferences preferences = getSharedPreferences("com.ralvitro.tidur.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null)    {
            String repeatName = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            repeat = Playlist.RepeatMode.valueOf(repeatName);
        }

        if (repeat == null) {
            if (playlist != null)   {
                repeat = playlist.repeatMode;
            }
            else    {
                if (audioService != null)   {
                    repeat = audioService.getRepeatMode();
                }
                else    {
                    repeat = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeat;
    }

    /**
     * Same order as getRepeatMode: the stored preference with SEQUENTIAL as default, and the
     * playlist and service only when there is no preferences object. An unknown stored name
     * throws.
     */
    private Playlist.ShuffleMode getShuffleMode()   {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences preferences = getSharedPreferences("com.ralvitro.tidur.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null)    {
            String shuffleName = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffle = Playlist.ShuffleMode.valueOf(shuffleName);
        }

        if (shuffle == null) {
            if (playlist != null)   {
                shuffle = playlist.shuffleMode;
            }
            else    {
                if (audioService != null)   {
                    shuffle = audioService.getShuffleMode();
                }
                else    {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffle;
    }

    /**
     * Saves the list scroll position, plus the playlist's playback state name and current index
     * when there is a playlist. The first fully visible row is used; when none is fully visible,
     * findFirstCompletelyVisibleItemPosition gives -1 and 0 is stored.
     */
    private void savePlaybackPosition() {
        // Save the current playback position.
        if (layoutManager == null)  {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (index == -1)  {
            index = 0;
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)    {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)   {
                editor.putInt("listIndex", index);

                if (playlist != null)   {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this screen's, whether or not it is
     * playing; the receivers and the seek bar use it to ignore other playlists.
     */
    private boolean isPlayingCurrentPlaylist()  {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android M, apps need no runtime grant to write settings, so the result is true; from
     * M on, Settings.System.canWrite decides.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings()  {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasTelephony()  {
        // Without a telephony manager, we assume there is telephony.
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null)    {
            int type = manager.getPhoneType();

            // PHONE_TYPE_NONE marks a device without a phone radio, where the ringtone entry is
            // left out of the context menu and setAsRingtone refuses a ringtone.
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the options menu does
     * not exist yet, the request is remembered and onCreateOptionsMenu carries it out.
     */
    private void showRefreshAction()    {
        if (refreshItem != null)    {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else    {
            // The action will be available eventually, so plan on
            // starting progress in onCreateOptionsMenu().
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one and drops any remembered request, so a menu
     * created later does not show progress.
     */
    void hideRefreshAction()    {
        if (refreshItem != null)    {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Stops the blinker and leaves the current time visible, whichever phase it was in. Does
     * nothing while the time view has not been looked up.
     */
    private void stopProgressBlink()    {
        if (progressBlinker != null && currentTimeView != null)    {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the seek bar from the service, looking the bar up on every call. It is enabled
     * only when the service holds this playlist. Max is then the duration, progress and labels
     * show the position, and -1 for either shows 0:00. A playing service starts the once-a-second
     * progressUpdater.
     */
    private void updateSeekBar()    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())   {
                    seekBar.setMax(audioService.getDuration());

                    // Reloads the title only when the cached title view has been cleared, as
                    // onStop and playTrackAt do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())   {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else    {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call. Only user drags reach the service, so the
                // updater's own setProgress calls do not seek; a drag while another playlist plays
                // only moves the label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()   {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())   {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else    {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to Audio304108_PlaylistManager through its static setter, then
     * starts the SAVE action for Audio304108_playlist.json; the setter is called before
     * startService.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent(
                "com.ralvitro.tidur.Audio304108.PlaylistManager.action.SAVE",
                null, this, Audio304108_PlaylistManager.class);

        intent.putExtra("com.ralvitro.tidur.PlaylistManager.extra.FILENAME",
                "Audio304108_playlist.json");
        Audio304108_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Blinks the current time label while playback is paused by flipping its visibility each tick.
     * A Paused state starts it, and stopProgressBlink and onStop stop it, leaving the label
     * visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null)    {
                if (blinkVisible)   {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else    {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible ? true : false;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position and reposts itself every 1000 ms
     * while the service is playing. The loop ends once playback stops or seekBar is null, which
     * onStop arranges. A position of -1 sets progress -1 and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()   {
        public void run()   {
            if (audioService != null)   {
                if (seekBar != null)    {
                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())   {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass that reconciles the cache service's records with the playlist, the files on
     * disk and the playback state, and reports whether anything changed. activity must be set
     * before execute, because doInBackground reads it. The loops stop early once the task is
     * cancelled.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio304108 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;

            // Nothing is checked without both a playlist and a cache service; the result is then
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled =
                        CachePreferences.isCachingEnabled();
                boolean downloadQueued =
                        CachePreferences.isAutoDownloadEnabled();

                // With a service, states are matched to playback too. An item counts as current
                // only when the service holds this playlist and its current item matches;
                // otherwise items are compared with an empty item.
                if (activity.audioService != null) {
                    boolean isOurPlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    AudioItem currentItem = isOurPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    for (int i = 0;
                         i < size && isCancelled() == false;
                         ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String from = item.uri;
                            boolean isCurrent = item.matches(currentItem);

                            if (activity.cacheService.contains(from)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(from);

                                if (cacheItem.downloaded) {
                                    // The downloaded flag is kept only when cachingEnabled is set
                                    // and a file exists at the service's local path. In every
                                    // other case it is cleared.
                                    boolean localExists = cachingEnabled
                                            && isCachedLocally(activity, from);

                                    if (localExists == false) {
                                        activity.cacheService.setDownloaded(from,
                                                false);
                                        cacheChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are downloaded only when automatic download is on
                                // and the item is downloadable and not live.
                                if (downloadQueued &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    // Start queued downloads, if we're supposed
                                    // to.
                                    if (item.isDownloadable() && !item.source.isLive())  {
                                        activity.cacheService.download(item.uri,
                                                false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming that is not the
                                    // current track of this playlist is set to STOPPED.
                                    if (isOurPlaylist == false || isCurrent == false) {
                                        activity.cacheService.setStatus(from,
                                                CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // If we're still playing from when we read currentItem,
                            // set that item's status as appropriate.
                            if (isOurPlaylist) {
                                // The current item's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and unchanged while
                                // stopped. These calls set cacheChanged even when the record
                                // already had that state, so the list is redrawn.
                                if (isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(from,
                                                    CacheItem.CacheState.STREAMING);
                                            cacheChanged = true;
                                        } else {
                                            activity.cacheService.setStatus(from,
                                                    CacheItem.CacheState.PLAYING);
                                            cacheChanged = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(from,
                                                CacheItem.CacheState.PAUSED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are reconciled, by the same
                    // rule as above.
                    int size = activity.playlist.size();

                    for (int i = 0;
                         i < size && isCancelled() == false;
                         ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String from = item.uri;

                            if (activity.cacheService.contains(from)
                                    && activity.cacheService.getItem(from).downloaded
                                    && !(cachingEnabled && isCachedLocally(activity, from))) {
                                activity.cacheService.setDownloaded(from,
                                        false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                // We need a playlist to visit. Without one, we can't
                // do anything here.

                if (activity.playlist != null) {
                    // Also, we need a cache service.
                    AudioCacheService service = activity.cacheService;
                }
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The whole list is redrawn only when the pass changed something
         * and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)    {
            Boolean cacheChanged = (Boolean) result;

            if (!isCancelled() && cacheChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onTrackClick(int which) {
        if (which >= 0) {
            playTrackAt(which);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the track position as its item id, which onContextItemSelected reads back.
     * Track info is offered only when the item exists, and the ringtone entry also needs
     * telephony. An invalid position leaves the menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int which) {
        AudioItem item = null;

        if (playlist != null && playlist.isValidIndex(which)) {
            item = playlist.getItem(which);

            if (item != null)   {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, which, 0, R.string.audio_context_menu_track_info);
            }
            else    {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())  {
                menu.add(MENU_GROUP_SET_AS_RINGTONE, which, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled)   {
                menu.add(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, which, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled)  {
                menu.add(MENU_GROUP_SET_AS_ALARM_SOUND, which, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)   {
                menu.add(MENU_GROUP_SHARE, which, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio304108_activity_title);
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
    public String[] getParentClassNamesArray()    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = true;

        reachable = parentNavigator.isReachable(this, "material");

        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. The result code is ignored and
     * canWriteSettings is checked again; only when the permission is held and a request is pending
     * does the storage step follow. Every result is still passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean hasPermission = true;

        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            hasPermission = canWriteSettings();

            if (hasPermission)
            {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control buttons. Play hands the playlist to the service and plays its current index, or 0
     * without a playlist. Unlike playTrackAt it does not bind, so it does nothing before the
     * service connects.
     */
    @Override
    public void onClick(View v) {
        if (v != null)  {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    final Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    intent.putExtra("com.ralvitro.tidur.extra.TRACK_INDEX",
                            ((playlist != null ? playlist.getCurrentIndex() : 0)));
                    intent.putExtra("com.ralvitro.tidur.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track
                // itself; otherwise only the local index moves and the list is redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    // Skip to the previous track and update the highlight.
                    if (playlist != null)   {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)    {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next)  {
                // Same split as prev, with the local advance marked MANUAL.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    // Skip to the next track and update the highlight.
                    if (playlist != null)   {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)    {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)  {
                // Toggles between sequential and shuffle, based on the stored mode rather than the
                // playlist's field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)    {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else    {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)   {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context menu picks by group; the item id is the track position set in
     * onCreateTrackContextMenu. An id of -1, or a group not listed, goes to super. Every listed
     * group returns true even if its action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result;

        if (id != -1)    {
            result = true;
            int pos = id;

            switch (item.getGroupId()) {
                case MENU_GROUP_SET_AS_RINGTONE:
                    if (ringtoneEnabled) {
                        // Setting a sound is a chain: without the write-settings permission the
                        // settings screen comes first, then the storage permission, then
                        // setAsRingtone. The two other sound kinds below follow the same chain.
                        if (canWriteSettings())    {
                            requestStoragePermission(REQUEST_WRITE_PERMISSION_RINGTONE, pos);
                        }
                        else    {
                            requestSettingsPermission(REQUEST_WRITE_PERMISSION_RINGTONE, pos);
                        }
                    }
                    break;

                case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled)   {
                        if (canWriteSettings())    {
                            requestStoragePermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, pos);
                        }
                        else    {
                            requestSettingsPermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, pos);
                        }
                    }
                    break;

                case MENU_GROUP_SET_AS_ALARM_SOUND:
                    if (alarmSoundEnabled)  {
                        if (canWriteSettings())    {
                            requestStoragePermission(REQUEST_WRITE_PERMISSION_ALARM, pos);
                        }
                        else    {
                            requestSettingsPermission(REQUEST_WRITE_PERMISSION_ALARM, pos);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;

                        // The share text is built from the item; when it comes out empty,
                        // listening_to is used with the app name instead. ACTION_SEND with plain
                        // text lets the user choose where to send it.
                        if (playlist != null) {
                            AudioItem shared = playlist.getItem(pos);

                            if (shared != null) {
                                String message = buildListeningText(shared);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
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
                    break;

                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem showItem = playlist.getItem(pos);

                        if (showItem != null) {
                            showItem.source.isLive();

                            // The lookup is not started here: showing the progress dialog calls
                            // onPrepareDialog, which reads pendingItem and starts the matching
                            // task.
                            pendingItem = showItem;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case MENU_GROUP_PLAY:
                    playTrackAt(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_ADD_TO_QUEUE:
                    playTrackAt(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_STOP_AFTER_THIS:
                    // Only the current track of the playlist the service holds can be stopped. The
                    // stop-after entry sends the pause action, and the stop entry below sends the
                    // stop action.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))   {
                        if (playlist.isCurrent(pos))    {
                            audioService.startPosition = 0;
                            audioService.setResumeFromSavedPosition(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;

                case MENU_GROUP_STOP_NOW:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))   {
                        if (playlist.isCurrent(pos))    {
                            audioService.startPosition = 0;
                            audioService.setResumeFromSavedPosition(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;

                case MENU_GROUP_START_FROM_BEGINNING:
                    // For the current track of the service's playlist, the service seeks to 0; for
                    // any other track, only the cache's saved progress for its URI is reset. The
                    // list is redrawn when either happened.
                    if (audioService != null && playlist != null)   {
                        boolean changed = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(pos))   {
                            audioService.startPosition = 0;
                            audioService.setResumeFromSavedPosition(false);
                            audioService.seekTo(0);

                            if (cacheService != null)   {
                                cacheService.setProgress(playlist.getUri(pos), 0);
                            }

                            changed = true;
                        }
                        else if (cacheService != null)  {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                            changed = true;
                        }

                        if (changed)    {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)    {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null)  {
                        AudioItem downloadItem = playlist.getItem(pos);

                        if (downloadItem != null) {
                            // Only downloadable, non-live items are fetched. With the cache
                            // service connected it is called directly; otherwise AudioCacheService
                            // is started with the DOWNLOAD action, the URI and an autoplay flag.
                            if (downloadItem.isDownloadable() && !downloadItem.source.isLive())  {
                                if (cacheService != null) {
                                    cacheService.download(downloadItem.uri,
                                            false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.ralvitro.tidur.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra("com.ralvitro.tidur.extra.FROM_URI",
                                            downloadItem.uri);
                                    intent.putExtra("com.ralvitro.tidur.extra.AUTOPLAY",
                                            true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD_FILE:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(pos);

                        // Same as download-and-play, with autoplay false.
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.source.isLive())  {
                            if (cacheService != null)   {
                                cacheService.download(downloadItem.uri,
                                        false, false);
                            }
                            else    {
                                Intent intent = new Intent(
                                        "com.ralvitro.tidur.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.ralvitro.tidur.extra.FROM_URI",
                                        downloadItem.uri);
                                intent.putExtra("com.ralvitro.tidur.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_SCHEDULED_DOWNLOAD:
                    if (playlist != null)   {
                        AudioItem downloadItem;

                        // Cancelling needs the connected cache service; this entry has no intent
                        // fallback.
                        if (cacheService != null &&
                                (downloadItem = playlist.getItem(pos)) != null) {
                            cacheService.cancelDownload(downloadItem.uri);
                        }
                    }
                    break;

                case MENU_GROUP_DELETE_FILE:
                    if (playlist != null)   {
                        AudioItem downloadItem = playlist.getItem(pos);

                        if (downloadItem != null) {
                            // Deleting goes through the connected service, or through a DELETE
                            // intent to AudioCacheService when it is not connected.
                            if (cacheService != null) {
                                cacheService.deleteItem(downloadItem.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.ralvitro.tidur.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.ralvitro.tidur.extra.FROM_URI",
                                        downloadItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else    {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the controls and list, restores the saved state, then gets a playlist. If the manager
     * is not already loading, an expandable playlist is loaded from its file and a plain one is
     * built straight from the resource arrays. If a load is in progress, the playlist arrives
     * later through PlaylistManagerReceiver, and only the flags and refresh progress are restored
     * here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio304108_activity_title);

        // The controls layout is inflated into the music_controls stub; NO_ID leaves the inflated
        // root with its own id from the layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view, because it is used at once without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)   {
            themeColor = AppUtils.getAccentColor(this);
        }

        boolean showTrackInfoDialog = false;

        // A restored pendingItem means a track info lookup was under way; for an expandable
        // playlist this makes the load below use a max age of 0.
        if (savedInstanceState != null)  {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)    {
                showTrackInfoDialog = true;
            }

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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingTrackStart = false;

        if (!Audio304108_PlaylistManager.isLoading(this))   {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio304108_track_types,
                    R.array.Audio304108_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The max age stays 0 while a track info dialog is showing or being fetched;
                // otherwise it is 86,400,000 ms.
                long maxAge = 0;

                if (!showingTrackInfo && !showTrackInfoDialog)    {
                    // Start loading the playlist from a file.
                    maxAge = 24 * 60 * 60 * 1000;   // 24 hours.
                }

                startPlaylistLoad(maxAge);
            } else {
                // Build the playlist from defaults.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);

                builder.name =
                        "Audio304108/playlist_786910_714223_304108";
                builder = builder.addTracks(this,
                        R.array.Audio304108_track_files,
                        R.array.Audio304108_track_titles,
                        R.array.Audio304108_track_descriptions,
                        R.array.Audio304108_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = this.getClass().getName();

                // Non-expandable tracks need no manager, so the list is built here with the stored
                // modes and shown at once.
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else    {
            // On a fresh start while a load is running, the flags are worked out again; after
            // recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio304108_track_types,
                        R.array.Audio304108_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio304108_PlaylistManager.isExpanding(this))  {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colors are applied now; onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are created once per id, until removeDialog discards them. The track info
     * dialog's OK and cancel both clear showingTrackInfo, so it is not reopened after recreation,
     * and its view is kept in trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()    {
                                public void onClick(DialogInterface dialog, int whichButton)  {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener()   {
                                public void onCancel(DialogInterface dialog)    {
                                    showingTrackInfo = false;
                                }
                            });

                    dialog = builder.create();
                }
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                    ProgressDialog progress = new ProgressDialog(this);

                    dialog = progress;
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    // Cancelling the progress dialog cancels the lookup and removes the dialog, so
                    // the next showDialog builds a new one and onPrepareDialog starts a new
                    // lookup. Nothing happens when no task is running.
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener()    {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (infoLoadTask != null)   {
                                infoLoadTask.cancel(true);
                                infoLoadTask = null;
                                pendingItem = null;

                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is shown as an action when enabled and removed otherwise. Refresh stays only when
     * needRefreshAction is set, and a progress request made before the menu existed is carried out
     * now. Without refresh, refreshItem is null, so showRefreshAction only records requests.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)   {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)    {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)    {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else    {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)  {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else    {
            // Remove Refresh.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoLoadTask != null)   {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.goto_current_track: {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;

            case R.id.stop: {
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }

                    handled = true;
                }
                break;

            // With a service track, the text is listening_to with the service's now-playing text,
            // unless that is the no_track string, then a space and the URI for a remote item.
            // Now-playing text T with a remote item at URI U gives listening_to(T), a space and U.
            // Without a service track, the playlist's current item goes through
            // buildListeningText. An empty result falls back to the app name.
            case R.id.share: {
                    String message = "";

                    if (audioService != null && audioService.hasTrack())    {
                        String playing = audioService.getNowPlayingText();

                        if (playing != null && playing.length() > 0 &&
                                playing.equals(getString(R.string.no_track)) == false) {
                            message = getString(R.string.listening_to, playing);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null && currentItem.isRemote())   {
                            if (message.length() > 0)   {
                                message += " ";
                            }

                            message += currentItem.uri;
                        }
                    }
                    else {
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            message = buildListeningText(playlist.getCurrentItem());
                        }
                    }

                    if (message.length() == 0) {
                        message = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);

                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(intent);

                    handled = true;
                }
                break;

            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it when the expanded list arrives.
            case R.id.refresh:  {
                    savePlaybackPosition();

                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;

                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items act only with a playlist, and only then count as handled.
            case R.id.repeat_mode_off:
                if (playlist != null)   {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)   {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)   {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        if (handled == false)   {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The list position is saved on every pause so refreshPlaylistView can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingConfig = false;
    }

    /**
     * Fills the info dialog each time it is shown, and for the progress dialog starts the lookup.
     * Each section's heading, divider and text show only when its text is non-empty, so an empty
     * field hides the whole section; a missing title shows track_has_no_title instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)   {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)  {
            if (showingTrackInfo)   {
                if (trackInfoView != null)  {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)   {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)  {
                            textView.setText(trackInfoTitle);
                        }
                        else    {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View dialogDivider = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)    {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (dialogDivider != null)  {
                            dialogDivider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)   {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else    {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (dialogDivider != null)  {
                            dialogDivider.setVisibility(View.GONE);
                        }

                        if (textView != null)   {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    dialogDivider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)   {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (dialogDivider != null)  {
                            dialogDivider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)   {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else    {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (dialogDivider != null)  {
                            dialogDivider.setVisibility(View.GONE);
                        }

                        if (textView != null)   {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    dialogDivider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (dialogDivider != null)  {
                            dialogDivider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)   {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else    {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (dialogDivider != null)  {
                            dialogDivider.setVisibility(View.GONE);
                        }

                        if (textView != null)   {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dialogDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)   {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (dialogDivider != null)  {
                            dialogDivider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)   {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else    {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (dialogDivider != null)  {
                            dialogDivider.setVisibility(View.GONE);
                        }

                        if (textView != null)   {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    dialogDivider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)   {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (dialogDivider != null)  {
                            dialogDivider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)   {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out its
                            // content.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run()   {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else    {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (dialogDivider != null)  {
                            dialogDivider.setVisibility(View.GONE);
                        }

                        if (textView != null)   {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)   {
            // Live streams are looked up through ListenerHub, unless the URL is the one known to
            // have no info, which goes straight to the empty result. Other items use
            // AssetMetadataTask for bundled assets and StreamMetadataTask for everything else.
            // Each task is stored in infoLoadTask so it can be cancelled.
            if (pendingItem != null)    {
                if (pendingItem.source.isLive())  {
                    if (isNewHtml(pendingItem.uri)) {
                        final AudioItem item = pendingItem;
                        infoLoadTask = new ListenerHub(new Audio304108ResultListener(this, item)) ;
                        infoLoadTask.execute(item.uri);
                    }
                    else {
                        showStreamTrackInfo(pendingItem, PlaylistResult.empty());
                    }
                } else {
                    final AudioItem item = pendingItem;

                    // Asset tracks are opened from the app's assets, prefixed with playlist.folder
                    // when one is set. For example, folder "audio" with uri "a.mp3" opens
                    // "audio/a.mp3". openFd throws IOException for a missing asset or one that
                    // cannot be opened as a descriptor. In that case the progress dialog is
                    // removed and the info dialog shows the item's own title and description.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(new Audio304108TrackInfoCallback(this, item));

                        infoLoadTask = task;

                        try {
                            String streamPath = item.uri;
                            // With the list still loading after a restart there is no folder yet.
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))    {
                                streamPath = folder + "/" + streamPath;
                            }

                            AssetFileDescriptor fd =
                                    this.getAssets().openFd(streamPath);

                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingItem = null;
                            infoLoadTask = null;

                            if (mainHandler != null)    {
                                mainHandler.post(new Audio304108ShowBlankInfo(this, item));
                            }
                        }
                    } else {
                        StreamMetadataTask task = new StreamMetadataTask(new Audio304108TrackInfoCallback(this, item));

                        infoLoadTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else    {
                // There is nothing to look up. The removal and the failure toast are posted
                // because this dialog is still being prepared for display.
                if (mainHandler != null)    {
                    mainHandler.post(new Audio304108InfoFailedToast(this));
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes; a repeat mode
     * outside the three known ones checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parent = menu.findItem(R.id.shuffle_mode);

        if (parent != null)   {
            SubMenu sub  = parent.getSubMenu();

            if (sub != null)    {
                int itemId;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                else    {
                    itemId = R.id.shuffle_mode_on;
                }

                MenuItem item = sub.findItem(itemId);

                if (item != null)   {
                    item.setChecked(true);
                }
            }
        }

        parent = menu.findItem(R.id.repeat_mode);

        if (parent != null)   {
            SubMenu sub  = parent.getSubMenu();

            if (sub != null)    {
                int itemId;
                Playlist.RepeatMode repeat = getRepeatMode();

                switch (repeat) {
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
                        break;
                }

                MenuItem item = sub.findItem(itemId);

                if (item != null)   {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage step. On a grant, the pending track is set as the sound matching the
     * request code; on a denial nothing happens. The pending fields are cleared in every case,
     * including codes passed on to super.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted! Do the thing again.
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_WRITE_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted! Do the thing again.
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_WRITE_PERMISSION_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted! Do the thing again.
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * When returning to an expandable playlist, the manager's status decides: EXPANDED expands
     * again, SAVED reloads the file with a 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart()  {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            LoadStatus status = Audio304108_PlaylistManager.getStatus(this);

            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()  {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match the reads in onCreate. The info dialog's scroll is read from the live view
     * only while it is showing; otherwise no scroll value is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)    {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)   {
            if (trackInfoView != null)  {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start. serviceStarted is set before the connection arrives, so a second
        // onStart or a playTrackAt does not bind again. PLAYER_TYPE 0 is sent with the START
        // action.
        if (!serviceBound && !serviceStarted)    {
            serviceStarted = true;

            final Intent intent = new Intent(
                    "com.ralvitro.tidur.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.ralvitro.tidur.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, 0 | Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)   {
            IntentFilter intentFilter = new IntentFilter("com.ralvitro.tidur.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.ralvitro.tidur.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralvitro.tidur.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralvitro.tidur.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralvitro.tidur.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)    {
                // Registered with the app's broadcast permission, so only broadcasts from senders
                // holding it are delivered; unregistered in onStop.
                registerReceiver(audioServiceReceiver, intentFilter, "com.ralvitro.tidur.permission.BROADCAST", null);
            }
        }

        if (ringtoneReceiver == null)   {
            IntentFilter intentFilter = new IntentFilter("com.ralvitro.tidur.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.ralvitro.tidur.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)    {
                registerReceiver(ringtoneReceiver, intentFilter, "com.ralvitro.tidur.permission.BROADCAST", null);
            }
        }

        if (playlistReceiver == null)   {
            IntentFilter intentFilter = new IntentFilter("com.ralvitro.tidur.Audio304108.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.ralvitro.tidur.Audio304108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ralvitro.tidur.Audio304108.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ralvitro.tidur.Audio304108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ralvitro.tidur.Audio304108.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)    {
                registerReceiver(playlistReceiver, intentFilter, "com.ralvitro.tidur.permission.BROADCAST", null);
            }
        }

        // Brings the seek bar up to date at once; the connection callback updates it again once
        // the service is bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving it.
        if (playlistExpandable && !Audio304108_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null)   {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // A bind still waiting for its connection, or whose service disconnected, is released too.
        if (serviceBound || serviceStarted)   {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // The blinker is stopped even when the label was never looked up: it holds the screen.
        if (progressBlinker != null)    {
            progressBlinker.stop();
            if (currentTimeView != null)    {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        if (audioServiceReceiver != null)   {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)   {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)   {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next onStart looks the views up again; a null seekBar also ends the
        // progressUpdater loop at its next run.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch color of -1 means none and keeps the current background. textColor goes to
     * applyToolbarColors, where -1 likewise means the theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)    {
        int colorToUse = swatchColor;

        if (colorToUse != -1)   {
            toolbarColor = colorToUse;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)    {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reacts to AudioService broadcasts only while the service holds this screen's playlist. State
     * changes update the buttons, seek bar, blinker and title and redraw the list. Position
     * changes move the seek bar, now-playing text and errors become the title, and TRACK_CHANGED
     * is matched but changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Don't update the UI if we're using a different context.
            if (isPlayingCurrentPlaylist()) {
                if ("com.ralvitro.tidur.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ralvitro.tidur.extra.STATE");
                    int serviceType = intent.getIntExtra("com.ralvitro.tidur.extra.PLAYER_TYPE", 0);

                    // valueOf throws IllegalArgumentException for a state name that is not a
                    // PlaybackState constant, and NullPointerException when the extra is missing.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                        break;

                        case Playing: {
                            // updateSeekBar restarts the once-a-second updater, which stops by
                            // itself once playback is no longer playing.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopProgressBlink();
                        }
                        break;

                        case Preparing: {
                            if (audioService != null)   {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopProgressBlink();

                            if (seekBar != null)   {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                        }
                        break;

                        case Stopped: {
                            if (seekBar == null)    {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)    {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopProgressBlink();

                            // A stopped service clears the title, unless the title already shows
                            // the no_track text.
                            if (statusText != null) {
                                if (statusText.equals(getString(R.string.no_track)) == false)  {
                                    setTrackTitle("");
                                }
                            }
                        }
                        break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralvitro.tidur.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int currentPosition = intent.getIntExtra("com.ralvitro.tidur.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.ralvitro.tidur.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newTitle = intent.getStringExtra("com.ralvitro.tidur.extra.NOW_PLAYING_TEXT");

                    // An empty title becomes no_track. While stopped, a new title is blanked
                    // unless the title shown was no_track, matching the Stopped handling above.
                    if (newTitle == null || newTitle.length() == 0)  {
                        newTitle = getString(R.string.no_track);
                    }
                    else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && statusText.equals(
                                    getString(R.string.no_track)) == false) {
                                // Don't update the status text if the last title wasn't
                                // "No track selected".
                                newTitle = "";
                            }
                        }
                    }

                    setTrackTitle(newTitle);
                } else if ("com.ralvitro.tidur.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ralvitro.tidur.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ralvitro.tidur.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver  {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralvitro.tidur.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ralvitro.tidur.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Hands the new playlist to the service and keeps its position. If the service holds a
         * list that is neither equal to the field playlist nor the same playlist, nothing changes.
         * For an unequal but same list, the current index is carried over: the service list's
         * index is kept if its item matches the service's current item; otherwise that item is
         * searched in the new list, first by item, then by URI. The playback state is then copied,
         * and the service gets the new list.
         */
        private void syncWithService(Playlist playlist)
        {
            if (audioService != null && playlist != null)   {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null)  {
                    Playlist.prepareComparison();

                    if (servicePlaylist.isEqualTo(Audio304108.this.playlist) == false) {
                        if (servicePlaylist.isSameAs(playlist) == false)    {
                            return;
                        }

                        // For example, a service list at index 3 whose item is the service's
                        // current item sets index 3 on the new list. If it is not, and the current
                        // item sits at 5 in the new list, index 5 is set.
                        int localTrack = servicePlaylist.getCurrentIndex();

                        // Find the current track's index in the new playlist.
                        if (localTrack == -1 || !AudioItem.areSame(
                                servicePlaylist.getItem(localTrack), audioService.getCurrentItem())) {
                            AudioItem current = audioService.getCurrentItem();

                            if (current != null)    {
                                localTrack = playlist.indexOf(current);

                                if (localTrack == -1)   {
                                    // Try by track URL.
                                    localTrack = playlist.indexOf(current.uri);
                                }
                            }
                            else    {
                                localTrack = -1;
                            }
                        }

                        // An index that is not valid in the new list, including -1, leaves the new
                        // list's current index unchanged.
                        if (playlist.isValidIndex(localTrack))  {
                            playlist.setCurrentIndex(localTrack);
                        }
                    }

                    playlist.playbackState = audioService.getPlaybackState();
                }

                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // playbackMatches is computed before the field is replaced, so it compares the
            // service's list with the old one. It is false without a service or when the service
            // holds a different list, and true otherwise, including when the service has no list.
            // The new list then takes the stored repeat and shuffle modes, is synced with the
            // service, shown, saved, and handed to the service when playbackMatches is true.
            if ("com.ralvitro.tidur.Audio304108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))   {
                // Create or update the adapter.
                boolean playbackMatches = (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                audioService.getPlaylist().isSameAs(playlist) == false)) ? false : true;
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newList = Audio304108_PlaylistManager.getCurrentPlaylist();

                if (newList != null)   {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithService(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (playbackMatches)    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // If this playlist is paused, start the time blinker.
                    if (audioService != null && isPlayingCurrentPlaylist())   {
                        if (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ralvitro.tidur.Audio304108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))   {
                // Respond to a failed load by expanding the playlist.
                expandPlaylist();
            }
            else if ("com.ralvitro.tidur.Audio304108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))   {
                // Replace the adapter.
                boolean  playbackMatches = (audioService == null ||
                        (audioService.getPlaylist() != null &&
                        audioService.getPlaylist().isSameAs(playlist) == false)) ? false : true;
                // Same steps as a load, without the save, since the expand request already asked
                // to save afterwards. The refresh progress is hidden even when no list came back.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newList = Audio304108_PlaylistManager.getCurrentPlaylist();

                if (newList != null)   {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithService(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playbackMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.ralvitro.tidur.Audio304108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))   {
            }
            else if ("com.ralvitro.tidur.Audio304108.PlaylistManager.broadcast.ERROR".equals(action))   {
                // Update UI appropriately.
                String statusName = intent.getStringExtra("com.ralvitro.tidur.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the broadcast carries a name that
                    // is not a LoadStatus constant. Only ERROR_EXPANDING changes the UI; every
                    // other status is ignored.
                    LoadStatus status = LoadStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING: {
                                hideRefreshAction();
                            }
                            break;
                    }
                }
            }
        }
    }
}

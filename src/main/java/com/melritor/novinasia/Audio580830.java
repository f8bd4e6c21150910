package com.melritor.novinasia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Serves as the click listener for the player controls and as the adapter's item-click and
 * context-menu callback, so PlaylistAdapter calls onPlaylistItemClick and
 * onCreatePlaylistContextMenu here. Both services and all three local receivers are attached in
 * onStart and detached in onStop, so every field that points to them is usable only between those
 * two calls.
 */
public class Audio580830 extends AndromoActivity implements View.OnClickListener,
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /*********************************************************************/
    // UI members
    /*********************************************************************/

    /** Context menu group Id for menu item to show track info. */
    private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
    /** Context menu group Id for menu item to set as ringtone. */
    private static final int CONTEXT_MENU_GROUP_ID_SET_RINGTONE = 1;
    /** Context menu group Id for menu item to set as notification sound. */
    private static final int CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    /** Context menu group Id for menu item to set as alarm sound. */
    private static final int CONTEXT_MENU_GROUP_ID_SET_ALARM_SOUND = 3;
    /** Context menu group Id for menu item to share (send) track. */
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    /** Context menu group Id for menu item to download item and play it when done. */
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_FROM_INTERNET = 11;
    /** Context menu group Id for menu item to queue audio item for download. */
    private static final int CONTEXT_MENU_GROUP_ID_QUEUE_FOR_DOWNLOAD = 12;
    /** Context menu group Id for menu item to cancel audio from downloading/queuing. */
    private static final int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    /** Context menu group Id for menu item to play cached file. */
    private static final int CONTEXT_MENU_GROUP_ID_PLAY_CACHED_FILE = 14;
    /** Context menu group Id for menu item to play streaming file. */
    private static final int CONTEXT_MENU_GROUP_ID_PLAY_STREAMING_FILE = 15;
    /** Context menu group Id for menu item to pause currently playing audio. */
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    /** Context menu group Id for menu item to stop currently playing/paused audio. */
    private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
    /** Context menu group Id for menu item to reset currently playing/paused audio to
     *  beginning. */
    private static final int CONTEXT_MENU_GROUP_ID_RESET_TO_BEGINNING = 18;
    /** Context menu group Id for menu item to delete cached file. */
    private static final int CONTEXT_MENU_GROUP_ID_DELETE_CACHED_FILE = 19;

    /** Dialog id of the track info dialog. */
    private static final int DIALOG_TRACK_INFO = 2;
    /** Dialog id of the "getting track info" progress dialog. */
    private static final int DIALOG_PROGRESS = 3;
    /** Request code for the system "modify system settings" screen. */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    private static boolean defaultEnabled = true;

    /** Helper for checking whether the parent Activity is reachable. */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /** Icon resource id for the application. */
    int appIconResId = -1;
    /** Has the configuration been retained? */
    private boolean configRetained;
    /** Protected RecyclerView for the items. */
    protected RecyclerView recyclerView;
    /** Protected LayoutManager instance for the RecyclerView. */
    protected LinearLayoutManager layoutManager;
    /** Menu item for manual refresh. */
    private MenuItem refreshItem;
    /** Flag for delayed start of the manual refresh display. */
    private boolean progressWhenReady;
    /** Toast message display. */
    private Toast toast = null;
    /** Main TextView title. */
    private TextView trackTitleView;
    /** Main TextView current time. */
    private TextView currentTimeView;
    /** Main TextView total time. */
    private TextView totalTimeView;
    /** Main ImageButton play button. */
    private ImageButton playButton;
    /** Main ImageButton pause button. */
    private ImageButton pauseButton;
    /** Main seekbar. */
    private SeekBar seekBar;

    /** Display rotation at creation time. */
    private int rotation = -1;
    /** Primary theme color. */
    private int primaryColor = -536870913;
    /** Secondary theme color. */
    private int secondaryColor = -536870913;
    /** Toolbar color. */
    private int toolbarColor;

    /** String for currently playing track, etc. */
    private String statusText;

    /** Context menu option flags. */
    private boolean showRingtoneOption = true;
    /**
     * Like showRingtoneOption, each of these flags is checked twice: once when the context menu is
     * built and again when the chosen entry is handled. Setting one to false both hides the entry
     * and makes a selection of that group do nothing.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /** Show the share item as an action. */
    private boolean showShareAction = true;

    /*********************************************************************/
    // Player members
    /*********************************************************************/

    /** The audio service. */
    private AudioService audioService;
    /** The service bound state. */
    private boolean serviceBound = false;
    /** The bind pending state. */
    private boolean bindPending = false;

    /** Is the blinking text currently visible? */
    private boolean blinkVisible = false;

    /*********************************************************************/
    // File/player id members
    /*********************************************************************/

    /** Request code for handling runtime permissions result. */
    private int permissionRequestCode = -1;

    /** Track index for handling runtime permissions result. */
    private int permissionTrackIndex = -1;

    /*********************************************************************/
    // Audio Playlist members
    /*********************************************************************/

    /** The set ringtone receiver instance. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** The playlist manager receiver. */
    private PlaylistManagerReceiver playlistReceiver;

    /** The broadcast manager. */
    private LocalBroadcastManager broadcastManager;

    /** The audio service receiver instance. */
    private AudioServiceReceiver audioServiceReceiver;

    /*********************************************************************/
    // Audio Cache members
    /*********************************************************************/

    /** The audio cache service connection. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder binder) {
            // The binder is cast to ServiceBinder and the service object is read from its
            // reference, which works only when the cache service runs in this process and returns
            // that binder type. cacheService must be set before the sync task below starts,
            // because the task reads it from this activity.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheConnected = true;
            // The shared cache file is selected first and this activity's own cache file is then
            // merged into it, so the entries loaded here join whatever the shared cache already
            // tracks. A new sync task is created on each connection, so every rebind after onStop
            // re-checks the cached state of all tracks.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio580830_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio580830.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flags are cleared here; onStart checks cacheConnected to decide whether to
            // bind again.
            cacheConnected = false;
            currentCacheEntry = null;
        }
    };

    /** Is the audio cache service connected? */
    private boolean cacheConnected;

    /** The audio cache service. */
    private AudioCacheService cacheService;

    /** The audio cache controller entry for the currently loaded track. */
    private AudioCacheControl currentCacheEntry;

    /*********************************************************************/
    // Track Info members
    /*********************************************************************/

    /** Track info dialog. */
    private View trackInfoView;
    /** Track info title. */
    String trackInfoTitle;
    /** Track info album. */
    String trackInfoAlbum;
    /** Track info artist. */
    String trackInfoArtist;
    /** Track info year. */
    String trackInfoYear;
    /** Shoutcast metadata info. */
    String trackInfoShoutcast;
    /** Track info description. */
    String trackInfoDescription;
    /** Track info scrollview y. */
    int trackInfoScrollY;

    /** The running track metadata task, if any. */
    BaseMetadataTask pendingTask;

    /** The audio item for the pending track metadata task. */
    AudioItem pendingItem;

    /** The URL of the item that last failed retrieving its track info. */
    volatile String lastFailedUrl;

    /** Is the track info dialog displayed? */
    boolean showingTrackInfo;

    /*********************************************************************/
    // Playlist members
    /*********************************************************************/

    /** Can the playlist be expanded (by refresh)? */
    private boolean playlistExpandable;

    /** Should the first track be played once the playlist is ready? */
    private boolean autoPlayPending;

    /** Is a refresh option needed? */
    private boolean refreshNeeded;

    /** The audio items. */
    private Playlist playlist;

    /** Track number being automatically played. */
    private int autoPlayTrack = -1;

    /*********************************************************************/
    // Cache members
    /*********************************************************************/

    /** AsyncTask for synchronizing cache state. */
    private CacheSyncTask cacheSyncTask;

    /*********************************************************************/
    // Player type members
    /*********************************************************************/

    /** Current player type. */
    private PlayerType playerType = PlayerType.STREAM;

    /** The main thread handler. */
    private final Handler handler = new Handler();

    /*********************************************************************/
    // Service event handlers
    /*********************************************************************/

    /** The audio service connection. */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder binder) {
            // The service object is read through the binder's reference, as in the cache
            // connection. refreshPlayerUi runs before the playlists are reconciled, so the
            // controls show the service's state at once; if reconciliation then starts a track,
            // the state broadcasts update them again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Set UI now in case service state changes or errors
            refreshPlayerUi();

            // A service already paused on this activity's playlist gets the blinking time display
            // on connection, so a pause that happened before binding is still shown.
            if ((audioService != null) && (isPlaylistPlaying()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist playlistFromService = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given the activity's list, with
                // its resume position reset to 0 and auto-resume switched off.
                if ((playlistFromService == null) ||
                        (playlistFromService.size() == 0)) {
                    // Service has no playlist yet - use playlist from Activity
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When both lists are the same list, the activity adopts the service's
                    // instance instead of keeping its own, so the current index, shuffle order and
                    // player state shown in the rows are the ones the service uses. A different
                    // list is left alone: the service keeps playing it and isPlaylistPlaying stays
                    // false for this activity.
                    if (playlist.isSameList(playlistFromService)) {
                        playlist = playlistFromService;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                }

                // Auto play waits for the bound service because playTrack needs audioService. An
                // explicit track from the launching intent wins over autoPlayPending, and both are
                // cleared so the play request is made only once. Example: AutoPlayTrack 4 plays
                // index 4 and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are drawn from the stored modes, which getShuffleMode and
            // getRepeatMode read from preferences before looking at any playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // bindPending stays true from the bind call until onStop, even after a connection, so
            // onStart will not bind again until onStop has unbound and cleared both flags.
            serviceBound = false;
        }
    };

    /** A blinking timer for the current time while paused. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick flips the visibility. blinkVisible starts false, so the first tick
                // hides the time and sets the flag to true, the second shows it again, and so on;
                // stopProgressBlink forces the view visible when blinking ends.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /*********************************************************************/
    // UI event handlers
    /*********************************************************************/

    /** The progress bar update. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs on the seek bar's message queue and posts itself again every 1000 ms only while
            // the service reports playing, so the loop ends by itself on pause or stop and
            // refreshPlayerUi starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report; the time label then
                    // shows 0:00 instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Get the UI text for "Listening to: ...".
     * @param item to get.
     * @return UI text string.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds the share text for one item. The title gets a parenthesised suffix from whichever
        // of artist, album and year are non-empty, joined by a comma and a space. Example: title
        // Song, artist Ann, no album, year 1999 gives Song (Ann, 1999); with only an album Best it
        // gives Song (Best). The result is passed as the argument of the listening_to string.
        String delim = "";
        String text = "";
        String title = "";
        String track_artist = "";
        String track_album = "";
        String track_year = "";
        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                track_artist = item.artist;
                track_album = item.album;
                track_year = item.year;

                boolean haveArtist = (track_artist != null) && (track_artist.length() > 0);
                boolean haveAlbum = (track_album != null) && (track_album.length() > 0);
                boolean haveYear = (track_year != null) && (track_year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    delim = ", ";
                    title += " (";
                    if (haveArtist) {
                        title += track_artist;
                        if (haveAlbum) {
                            title += delim + track_album;
                        }
                        if (haveYear) {
                            title += delim + track_year;
                        }
                    } else if (haveAlbum) {
                        title += track_album;
                        if (haveYear) {
                            title += delim + track_year;
                        }
                    } else if (haveYear) {
                        title += track_year;
                    }
                    title += ")";
                }

                // Items that ask for their uri to be shared get it after the title, separated by
                // one space.
                if (item.shouldShareUri()) {
                    delim = " ";
                    if (title.length() > 0) {
                        text = title + delim + item.uri;
                    } else {
                        text = item.uri;
                    }
                } else {
                    text = title;
                }
            } else {
                // Without a title only the uri is used, and artist, album and year are ignored. A
                // null item or an empty uri leaves the text empty, yet the listening_to template
                // is still returned around it, so the result is never an empty string.
                String strUri = item.uri;
                if ((strUri != null) && (strUri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Called to set a song as ringtone/notification sound/alarm sound.  Requests the
     * storage permission first if it has not been granted.
     * @param rc is the request code identifying the sound type.
     * @param trackIndex is the position of the track within the playlist.
     */
    private void requestSetRingtone(final int rc, final int trackIndex) {
        // The request code and track index are kept in fields because the answer arrives later, in
        // a dialog callback, onRequestPermissionsResult or onActivityResult, none of which
        // receives the index. Codes 1, 2 and 3 stand for ringtone, notification and alarm both
        // here and as the permission request code, so the result switch maps them back to the same
        // RingtoneManager types.
        permissionRequestCode = rc;
        permissionTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the confirm dialog explains the
            // storage request first. OK asks for the permission with the stored code; Cancel, any
            // other button or dismissing the dialog clears the pending code and index.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogOnClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio580830.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener dialogOnCancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dialogOnClickListener, dialogOnCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        rc);
            }
        } else {
            // Permission already granted: the sound is set right away and the pending values are
            // cleared, since no callback will follow. An rc other than 1, 2 or 3 does nothing
            // beyond that reset.
            switch (rc) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Start a background load of the saved playlist for this Activity.
     * @param ttl is the maximum age of the saved file before it is expired.
     */
    private void schedulePlaylistLoad(long ttl) {
        // Asks the playlist manager service to load this activity's saved JSON file. ttl is the
        // maximum file age in milliseconds; callers pass 86400000, which is 24 hours, or 0. The
        // answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local broadcast to
        // PlaylistManagerReceiver, which on NOT_LOADED rebuilds the list through expandPlaylist.
        Intent intent = new Intent("com.example.audioapp.Audio580830.PlaylistManager.action.LOAD");
        intent.setClass(this, Audio580830_PlaylistManager.class);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio580830_playlist.json");
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
        startService(intent);
    }

    /**
     * Fill the track info fields from the item and its metadata.
     * @param item being shown.
     * @param info the track info, or the empty version if unable to get.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata info) {
        String shoutcastInfo;
        // Metadata counts as present only when it is not the shared empty() instance, compared by
        // reference.
        if ((info != null) && (info != TrackMetadata.empty())) {
            String eol = System.getProperty("line.separator");
            // With a current song, the title becomes the item title, two line separators, then the
            // song, e.g. Radio One, a blank line, Some Song. The statistics block holds online or
            // offline (status non-zero means online), current and unique listeners, peak, maximum
            // and bitrate, one per line with no separator after the last.
            if (info.getCurrentSong().length() > 0) {
                trackInfoTitle = item.title + eol + eol + info.getCurrentSong();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcastInfo = "";
            shoutcastInfo += getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
            shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol;
            shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + eol;
            shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + eol;
            shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        // Artist, album and year are always set to empty strings, so onPrepareDialog hides those
        // three sections for every track; the description comes straight from the item and may be
        // null.
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Show the track info dialog with data obtained in a background thread.
     * @param item being played.
     * @param info the track info, or empty version if unable to get.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // Called when a metadata fetch finishes, possibly off the main thread, so the dialog work
        // is posted to the handler created with this activity. The pending task and item are
        // cleared first, which makes a later cancel of the progress dialog find no task and do
        // nothing.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        // The progress dialog is removed rather than dismissed so the next request
                        // builds a new one. showingTrackInfo must be true before showDialog,
                        // because onPrepareDialog fills the views only when it is set, and the
                        // scroll position starts at the top for each new track.
                        removeDialog(DIALOG_PROGRESS);
                        fillTrackInfo(item, info);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        hasUrlChanged(item.uri);
                    }
                });
        }
    }

    /**
     * The fetch is over and the previous info dialog goes, so the next one is built anew.
     */
    void dismissTrackInfoDialog() {
        // removeDialog also discards the managed dialog instance, so the next showDialog goes
        // through onCreateDialog and inflates a fresh view.
        pendingTask = null;
        pendingItem = null;
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * New track info starts at the top of the dialog.
     */
    void applyTrackInfoValues() {
        trackInfoScrollY = 0;
    }

    /**
     * The tracks carry no album art, so the info dialog shows none and there is nothing to update.
     */
    void updateAlbumArt() {
    }

    /**
     * Update the indicator image for shuffle.
     * @param shuffleMode selected.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL, and any value not listed, sets the plain shuffle icon with the secondary
        // tint; SHUFFLE keeps the current drawable and only switches it to the primary tint.
        ImageButton shuffleButton =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
            default:
            case SEQUENTIAL:
            {
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }

            case SHUFFLE:
            {
                shuffleButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * Apply and store the shuffle mode.
     * @param shuffleMode selected.
     * @param message to show on Toast if not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Both the Activity's list and the service's list get the mode. When they are the same
        // list it is already shuffled here, and the hasSameOrder check below keeps it from being
        // shuffled twice.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling reorders the activity's list in place, so the adapter is told to
                // redraw every row; recyclerView must already exist here.
                this.playlist.shuffle();
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        // After reconciliation the service's list may be the same object as this.playlist or a
        // different one, so it is given the mode separately.
        Playlist playlist =
                (audioService == null ? null : audioService.getPlaylist());
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffle the service playlist unless it was already shuffled above
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null) {
                    playlist.shuffle();
                } else if (!playlist.hasSameOrder(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored under PLAYLIST_MODE in the shared preferences file. getShuffleMode
        // reads this value before any playlist, so the stored string decides the mode on the next
        // toggle, menu check or playlist load.
        SharedPreferences settings = getPreferencesStore();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Update the indicator image for repeat.
     * @param repeatMode selected.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF, and any value not listed, shows the plain repeat icon in the secondary tint;
        // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both in the primary
        // tint.
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
            default:
            case OFF:
            {
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }

            case ONE_TRACK:
            {
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }

            case ALL_TRACKS:
            {
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * Apply and store the repeat mode.
     * @param repeatMode selected.
     * @param message to show on Toast if not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service receives the mode through its setter while the activity's list gets the
        // field directly; both happen before the indicator is redrawn and the value is stored
        // under REPEAT_MODE, which getRepeatMode reads first.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getPreferencesStore();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Method to show confirmation dialog.
     * @param message to display.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogOnClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // One click listener serves both buttons and tells them apart by its which argument, while
        // the cancel listener covers the back key and touches outside the dialog, so every way out
        // of the dialog reaches one of the two listeners.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogOnClickListener)
                .setNegativeButton(android.R.string.cancel, dialogOnClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Set the play and pause button states.
     * @param playing if true, show pause; otherwise, show play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when the service is playing and its playlist is this activity's; in
        // every other case the play button is shown. Once both views are found, exactly one of
        // them is visible after the call. Each view is looked up again only while its field is
        // null.
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Is a cached file present?
     * @param uri of the track.
     * @return true if the file exists.
     */
    private boolean isCachedFileAvailable(String uri) {
        // No cache service, or a null or empty uri, counts as not available.
        return (cacheService != null) && (uri != null) && (uri.length() > 0) &&
                new File(cacheService.getCachePath(uri)).exists();
    }

    /**
     * Returns false for a null url or one equal to lastFailedUrl, and true otherwise. Example:
     * with lastFailedUrl set to a stream's uri, asking again for that stream gives false, so
     * onPrepareDialog shows empty info at once instead of starting another fetch.
     */
    private boolean hasUrlChanged(String url) {
        boolean changed;
        if ((url == null) || (url.equals(lastFailedUrl))) {
            changed = false;
        } else {
            changed = true;
        }
        return(changed);
    }

    /**
     * Reached only on API 23 and later, since canWriteSettings is always true below that. The code
     * and index are stored first; OK opens the system write-settings screen for this package with
     * startActivityForResult, and onActivityResult continues the request from the stored values.
     * Cancel or dismissal clears them.
     */
    private void requestWriteSettings(final int rc, final int trackIndex) {
        permissionRequestCode = rc;
        permissionTrackIndex = trackIndex;
        DialogInterface.OnClickListener dialogOnClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                };
        DialogInterface.OnCancelListener dialogOnCancelListener =
                new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogOnClickListener, dialogOnCancelListener);
    }

    /**
     * Make the service use the given playlist, keeping its current track.
     * @param playlist to hand to the service.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Hands playlist to the service while keeping the service on the track it is playing.
        // Nothing happens without a bound service or a list. When the service holds a list that is
        // not the same list per isSameList, the method returns before the handover, so the service
        // keeps playing its own list.
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // isIdentical compares the service list with this.playlist; both callers assign
                // the new list to this.playlist first, so a service already holding an identical
                // list skips the index search and only copies the state.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.isSameList(playlist)) {
                        return;
                    }
                    // The service list's current index is trusted only when the item there matches
                    // the service's current item. Otherwise the new list is searched for the item
                    // object, then for its uri. Example: the index is 2 but the item there is not
                    // the one playing; if the playing item is found at 5 the new list's current
                    // index becomes 5, and if it is found nowhere the result is -1 and the index
                    // is left unchanged.
                    int playQueueIndex = servicePlaylist.getCurrentIndex();
                    if ((playQueueIndex == -1) ||
                            (!AudioItem.areSame(servicePlaylist.getItem(playQueueIndex),
                                    audioService.getCurrentItem()))) {
                        // Current play queue entry not matching service;
                        // find matching item in playlist
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            playQueueIndex = playlist.indexOfItem(serviceItem);
                            if (playQueueIndex == -1) {
                                // Couldn't find AudioItem object match; try by URI
                                playQueueIndex = playlist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            playQueueIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(playQueueIndex)) {
                        playlist.setCurrentIndex(playQueueIndex);
                    }
                }
                // The new list takes the service's playback state, which savePlaylistState later
                // stores under playerState.
                playlist.playerState = audioService.getState();
            }
            // Whenever the method gets this far, match or no match, the service receives the list
            // and its resume position is reset; only a different list returns early.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Show a single, reused Toast message.
     * @param message to show.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored. A single Toast is created once and its text replaced
        // on later calls, so rapid messages update one Toast instead of creating several.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Set the UI text for total playback time.
     * @param text to set.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Apply theme colors.
     * @param primaryColor value to use for general UI elements; use -1
     * to derive it from the toolbar theme.
     */
    private void applyThemeColors(int primaryColor) {
        // -1 asks for the active color of the toolbar theme; if the theme attribute resolves to 0,
        // this.primaryColor keeps its earlier value. Any other value is taken as given.
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.themedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.resolveActiveColor(toolbarContext);
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        primaryColor = this.primaryColor;
        // The secondary color starts equal to the primary one and is replaced by the toolbar
        // theme's inactive color, derived from the primary color, when that theme exists. The
        // secondary tint goes only to the shuffle and repeat indicators.
        secondaryColor = primaryColor;

        // Calculate automatically-adjusted secondary color
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.themedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.resolveInactiveColor(toolbarContext, this.primaryColor);
        }

        // Play
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        // Play, pause, title, current time, previous, next and total time all take the primary
        // color; each view is optional and skipped when it is absent from the layout.
        if (playImageView != null) {
            playImageView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Pause
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Current track name
        TextView currentTrackTextView = (TextView)findViewById(R.id.track_title);
        if (currentTrackTextView != null) {
            currentTrackTextView.setTextColor(this.primaryColor);
        }

        // Current position time
        TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(this.primaryColor);
        }

        // Previous
        ImageView prevImageView = (ImageView)findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Next
        ImageView nextImageView = (ImageView)findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Shuffle indicator
        ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Repeat indicator
        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Total time
        TextView timeTotalTextView = (TextView)findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index with an item,
     * not a live stream, and for the ringtone type a phone radio. Each failure shows a long Toast
     * and stops. Otherwise SetRingtoneService receives the item, the playlist folder and the type,
     * and reports back through the RINGTONE_SET or ERROR broadcast that SetRingtoneReceiver
     * listens for.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device without a phone radio can still use notification and alarm
                        // sounds; only the ringtone type is refused.
                        if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.melritor.novinasia.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.melritor.novinasia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.melritor.novinasia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the UI text for current playback position.
     * @param text to set.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Play the track.
     * @param index is the position of the track within the playlist.
     */
    private void playTrack(int index) {
        // The list's current index moves first, even when nothing is played afterwards. The item
        // is read through the adapter, so recyclerView must be set. With an item and a service,
        // the list is handed over with no resume position and auto-resume off, and a play intent
        // carries the index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melritor.novinasia.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing trackTitleView makes the next setTrackTitle look the view up again. If the
            // service is not bound yet, binding with the same intent leads to playerConnection,
            // which refreshes the UI; otherwise the UI is refreshed here.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Internal method for returning the analytics event name.
     * @return the analytics event name.
     */
    private static String getAnalyticsEventName() {
        // Returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Get ringtone type name.
     * @param ringtoneType to get.
     * @return string resource.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to their display names and throws
        // IllegalArgumentException for any other value; every caller here passes one of the three.
        int resId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void setTrackTitle(String text) {
        // statusText is kept even when the view is missing, because onSaveInstanceState stores it
        // and refreshPlayerUi and the receivers compare it with the no_track string.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /** Schedule an asynchronous expansion of the playlist. */
    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the list from the four parallel resource arrays
        // (files, titles, descriptions, track types) and save it to the same JSON file the load
        // reads. The playlist built here, with its fixed id, automatic load mode, stored modes and
        // this class as owner, goes into the manager's static current-playlist slot before the
        // service starts. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        Intent intent = new Intent("com.example.audioapp.Audio580830.PlaylistManager.action.EXPAND");
        intent.setClass(getApplicationContext(), Audio580830_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio580830/playlist_1019752_783800_580830";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio580830_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio580830_track_files);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio580830_track_titles);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio580830_track_descriptions);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio580830_track_types);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio580830_playlist.json");
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Attach the playlist to the RecyclerView and start any pending auto play.
     */
    private void updateAdapter() {
        // Does nothing before onCreate has set recyclerView. The adapter is created on the first
        // call and afterwards only given the new list, so RecyclerView keeps one adapter across
        // playlist loads.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio580830);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter autoPlaylistAdapter = (PlaylistAdapter)adapter;
            if (autoPlaylistAdapter != null) {
                autoPlaylistAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the first fully visible row saved by savePlaylistState. Those values
        // live in the activity's own preferences, a file separate from the one holding the shuffle
        // and repeat modes.
        SharedPreferences settings =
                getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int lastListIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastListIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // Auto play starts only when the service is stopped, or paused on a different list; a
            // service playing anything, or paused on this same list, is left alone. The flags are
            // cleared either way so the request is one-shot. Without a bound service the flags
            // stay set and playerConnection handles them on connect.
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameAsService = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, shared by every caller of this
     * method.
     */
    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences("com.melritor.novinasia.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPreferencesStore();
        if (settings != null) {
            // The stored name defaults to OFF. valueOf never returns null and throws
            // IllegalArgumentException for a string that is not a constant name, so the fallback
            // chain below runs only if the preferences object is null.
            String strPlaylistMode = settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(strPlaylistMode);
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
        return(repeatMode);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences settings = getPreferencesStore();
        if (settings != null) {
            // Same scheme as getRepeatMode: the name stored under PLAYLIST_MODE, defaulting to
            // SEQUENTIAL, decides, and the playlist or service value is used only without a
            // preferences object.
            String strPlaylistMode = settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(strPlaylistMode);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return(playlistMode);
    }

    /**
     * Save the list position and playlist state.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible;
            // -1 means no row is fully visible, for example with an empty list, and is stored as 0
            // so updateAdapter scrolls to the top.
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences settings =
                    getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // The player state name and current index are stored only when a list exists;
                    // the scroll position is stored regardless.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Is the displayed playlist also the one the service is playing?
     * @return true if the displayed playlist is the service's playlist.
     */
    private boolean isPlaylistPlaying() {
        // This test gates most UI updates: seeking, previous and next, the service broadcasts and
        // the pause button all act only when the service's list is the same as the one shown here.
        boolean isPlaying;
        if (audioService == null) {
            isPlaying = false;
        } else if (playlist == null) {
            isPlaying = false;
        } else {
            isPlaying = playlist.isSameList(audioService.getPlaylist());
        }
        return(isPlaying);
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Below API 23 writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return(canWrite);
    }

    private boolean hasPhoneService() {
        // Defaults to true when the telephony service is unavailable; only a reported phone type
        // of NONE counts as no phone.
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }
        return (hasPhoneService);
    }

    /**
     * Show refresh progress in the option bar, or remember to do so once the menu exists.
     */
    private void showRefreshProgress() {
        // Before the options menu exists refreshItem is null, so the request is remembered in
        // progressWhenReady and onCreateOptionsMenu shows the progress later; the flag is also
        // saved across recreation.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Hide refresh progress in the option bar.
     */
    private void hideRefreshProgress() {
        // Clears the pending flag even without a menu item, so a later menu creation does not show
        // stale progress.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Save the current playlist.
     */
    private void savePlaylist() {
        // Publishes the current list through the manager's static slot and asks the manager
        // service to write it to the JSON file; the manager answers with PLAYLIST_SAVED, which
        // needs no action here.
        Intent intent = new Intent("com.example.audioapp.Audio580830.PlaylistManager.action.SAVE");
        intent.setClass(this, Audio580830_PlaylistManager.class);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio580830_playlist.json");
        Audio580830_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopProgressBlink() {
        // The time view is forced visible after stopping, since the blinker may have left it
        // hidden halfway through a cycle.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up on every call because onStop clears the field. When the
        // service is playing this list, the bar is enabled and, once the player is prepared, its
        // maximum is the track duration and its progress the current position.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only when no title is set or it still shows
                    // no_track, so text set by the broadcasts is not overwritten on each refresh.
                    if ((trackTitleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String time;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    } else {
                        time = "0:00";
                    }
                    setTotalTime(time);
                    // Starts the one-second progress loop; progressUpdater keeps reposting only
                    // while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh. Only changes made by the user seek;
                // setProgress calls from the updater and receivers report fromUser as false and so
                // never feed back into the player. Seeking happens only while this list is
                // playing, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No service, or another list playing: the controls fall back to the no-track
                // state, the blink stops and all rows are redrawn; recyclerView must be set here.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*********************************************************************/
    // UI event handlers
    /*********************************************************************/

    @Override
    public final void onPlaylistItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION value of -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu contextMenu, int position) {
        // Each entry uses the track position as its item id and the action as its group id, which
        // is how onContextItemSelected gets both back. A position outside the list leaves the menu
        // empty.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Note: need telephony service to set ringtone
            if (showRingtoneOption && hasPhoneService()) {
                contextMenu.add(CONTEXT_MENU_GROUP_ID_SET_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                contextMenu.add(CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION_SOUND,
                        position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                contextMenu.add(CONTEXT_MENU_GROUP_ID_SET_ALARM_SOUND,
                        position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                contextMenu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
            // Play, pause, stop and reset are offered for every row; pause and stop act only on
            // the current track of the list the service plays, and reset otherwise only clears the
            // stored progress.
            contextMenu.add(CONTEXT_MENU_GROUP_ID_PLAY_CACHED_FILE, position, 0, R.string.audio_context_menu_goto_track);
            contextMenu.add(CONTEXT_MENU_GROUP_ID_PLAY_STREAMING_FILE, position, 0, R.string.audio_context_menu_play);
            contextMenu.add(CONTEXT_MENU_GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
            contextMenu.add(CONTEXT_MENU_GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);
            contextMenu.add(CONTEXT_MENU_GROUP_ID_RESET_TO_BEGINNING, position, 0, R.string.audio_context_menu_reset);
            // The four cache entries appear only for downloadable items that are not live streams,
            // matching the checks in the download and queue handlers.
            if ((item != null) && item.isDownloadable() && !item.trackType.isLiveStream()) {
                contextMenu.add(CONTEXT_MENU_GROUP_ID_DOWNLOAD_FROM_INTERNET, position, 0, R.string.audio_context_menu_cache_and_play);
                contextMenu.add(CONTEXT_MENU_GROUP_ID_QUEUE_FOR_DOWNLOAD, position, 0, R.string.audio_context_menu_cache);
                contextMenu.add(CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_stop_cache);
                contextMenu.add(CONTEXT_MENU_GROUP_ID_DELETE_CACHED_FILE, position, 0, R.string.audio_context_menu_delete_cache);
            }
        }
    }

    /*********************************************************************/
    // Function overrides from base classes
    /*********************************************************************/

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio580830_activity_title);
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
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return(true);
    }

    /**
     * Colors the music controls once the toolbar colors are known.
     * @param toolbarColor is the toolbar color (ignored if -1).
     * @param primaryColor is the color for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        // A toolbar color of -1 leaves the controls' background untouched. The primary color is
        // passed on as given, and applyThemeColors treats -1 as a request to derive it from the
        // toolbar theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*********************************************************************/
    // Overrides
    /*********************************************************************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
            // Back from the system write-settings screen: if the grant is now present, the stored
            // ringtone request continues through requestSetRingtone, which may still ask for the
            // storage permission; otherwise the stored request is dropped. The base class is
            // called afterwards for every request code.
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                    requestSetRingtone(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles clicks on the player controls.
     * @param v is the originating view.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the activity's list to the service with no resume position and plays the
            // list's current index, or 0 without a list. Unlike playTrack this does not bind, so
            // it does nothing before the service is connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.melritor.novinasia.extra.TRACK_INDEX",
                            (playlist == null ? 0 : playlist.getCurrentIndex()));
                    intent.putExtra("com.melritor.novinasia.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent to whatever the service is playing, even another
                    // list, as long as the service is bound.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next are sent to it; otherwise
                // only the selection in the local list moves and the rows are redrawn, without
                // starting playback.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // The toggle starts from the stored mode, not from the list, so it agrees with the
                // menu check marks.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a Toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * The context menu selection handler.  The menu item id is the track index
     * in the playlist and the group id selects the action.
     * @param item is the selected menu item.
     * @return true if handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // The item id is the track index set in onCreatePlaylistContextMenu; an id of -1 goes to
        // the base class, as do unknown group ids.
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int trackIndex = id;
        int groupId = item.getGroupId();
        switch (groupId) {
            case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        // pendingItem must be set before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to choose and start the metadata fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ID_SET_RINGTONE:
                if (showRingtoneOption) {
                    // Each sound type first needs the write-settings grant and then the storage
                    // permission; the codes 1, 2 and 3 are carried through both steps so the right
                    // RingtoneManager type is applied at the end.
                    if (canWriteSettings()) {
                        requestSetRingtone(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION_SOUND:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestSetRingtone(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ID_SET_ALARM_SOUND:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestSetRingtone(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ID_SHARE:
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The share text is built from the chosen row, not from what the
                            // service is playing.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppColors.getAppName(this, appIconResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ID_DOWNLOAD_FROM_INTERNET:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // The play intent names the track index, playlist id, manager key prefix
                        // and title, and carries a second PendingIntent that loads the saved
                        // playlist JSON; it is then wrapped in a PendingIntent for the cache
                        // service. Fresh request codes from IdGenerator keep each PendingIntent
                        // distinct, since Android reuses an existing PendingIntent whose intent
                        // matches and whose request code is equal, without comparing extras.
                        int requestId = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.melritor.novinasia.audio.action.PLAY");
                        playIntent.setClass(this, AudioService.class);
                        playIntent.putExtra("com.melritor.novinasia.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.melritor.novinasia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.melritor.novinasia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.melritor.novinasia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio580830_PlaylistManager.getKeyPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.melritor.novinasia.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio580830_PlaylistManager.createLoadIntent(this,
                                "Audio580830_playlist.json");
                        playIntent.putExtra("com.melritor.novinasia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent =
                                PendingIntent.getService(this, requestId, playIntent, 0);
                        // A null PendingIntent ends the action with a Toast; true is still
                        // returned because the menu item was handled.
                        if (autoplayIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return(true);
                        }
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent with the uri, autoplay set and the
                        // PendingIntent starts the service instead.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            intent = new Intent("com.example.app.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.app.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.example.app.extra.AUTOPLAY", true);
                            intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ID_QUEUE_FOR_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Queues the file without playback; the unbound path sends the same
                        // DOWNLOAD intent with autoplay false.
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.example.app.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.app.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.example.app.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ID_PLAY_CACHED_FILE:
            case CONTEXT_MENU_GROUP_ID_PLAY_STREAMING_FILE:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_GROUP_ID_PAUSE:
                // Pause and stop apply only when the chosen row is the current track of the list
                // the service is playing; auto-resume is turned off before the intent is sent.
                if ((audioService != null) && (playlist != null) &&
                        (playlist.isSameList(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(trackIndex))) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_GROUP_ID_STOP:
                if ((audioService != null) && (playlist != null) &&
                        (playlist.isSameList(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(trackIndex))) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_GROUP_ID_RESET_TO_BEGINNING:
                if ((audioService != null) && (playlist != null)) {
                    boolean playerReset = false;
                    // For the track the service is on, playback seeks to 0 and the cached progress
                    // is zeroed; for any other track only the stored progress in the cache is
                    // reset. Rows redraw only when one of the two happened.
                    if (playlist.isSameList(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        playerReset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        playerReset = true;
                    }
                    if (playerReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ID_DELETE_CACHED_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Deletes through the bound cache service or, failing that, with a
                            // DELETE intent carrying the uri.
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.example.app.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.app.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return(true);
    }

    /*********************************************************************/
    // OnCreate/OnDestroy
    /*********************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is obtained here because onStart registers the three
        // receivers with it.
        broadcastManager =
                LocalBroadcastManager.getInstance(this);

        // Set title
        setToolbarTitle(R.string.Audio580830_activity_title);

        // The music controls are inflated from their own layout into the stub; with NO_ID the
        // inflated root keeps the id its layout gives it.
        ViewStub musicControls =
                (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView must exist in the layout; playTrack, refreshPlayerUi and several handlers
        // use it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconResId == -1) {
            appIconResId = AppColors.getAppIconResId(this);
        }

        boolean delayUpdate;

        // delayUpdate is true when the track info dialog was showing or a fetch was still pending
        // when the state was saved. The restore keys must match those written in
        // onSaveInstanceState; lastFailedUrl uses the key LastBad7Html.
        if (savedInstanceState != null) {
            delayUpdate = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = delayUpdate;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                delayUpdate = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            delayUpdate = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack from the launching intent selects a track to play once the service and
            // list are ready; -1 means none. autoPlayPending is always false here, so only an
            // explicit track triggers auto play.
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from the saved JSON with a
        // 24-hour limit, or with a ttl of 0 while the track info dialog is being restored; a list
        // that cannot be expanded is built right away from the four resource arrays and attached.
        if (!Audio580830_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio580830_track_types,
                    R.array.Audio580830_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Reload without age limit while the track info is being restored
                schedulePlaylistLoad((!showingTrackInfo && !delayUpdate) ? 86400000L : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio580830/playlist_1019752_783800_580830";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio580830_track_files,
                        R.array.Audio580830_track_titles, R.array.Audio580830_track_descriptions,
                        R.array.Audio580830_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                updateAdapter();
            }
        } else {
            // Activity was recreated while the playlist was loading
            if (savedInstanceState == null) {
                // Recreated while the manager is still loading: the saved state already holds
                // these flags, so they are recomputed only on a fresh start, and the refresh
                // progress returns if an expand is running. The list itself arrives later through
                // PlaylistManagerReceiver.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio580830_track_types,
                        R.array.Audio580830_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio580830_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 derives the colors from the toolbar theme; onToolbarSwatchReady applies them again
        // when it runs.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
        {
            // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position. Both OK and cancel clear showingTrackInfo, which is what
            // onSaveInstanceState then stores.
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener dialogOnClickListener =
                    new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    showingTrackInfo = false;
                }
            };
            DialogInterface.OnCancelListener dialogOnCancelListener =
                    new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialog = builder.setCancelable(true).setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, dialogOnClickListener).
                    setOnCancelListener(dialogOnCancelListener).create();
            break;
        }

        case DIALOG_PROGRESS:
        {
            // Cancelling the indeterminate progress dialog stops the fetch and removes the dialog
            // only while a task is recorded; after showTrackInfo has cleared pendingTask, a cancel
            // does nothing here.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                }
            });
            dialog = progressDialog;
            break;
        }

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return(dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When showShareAction is set the share entry is forced into the action bar with its icon;
        // otherwise it is removed.
        if (showShareAction) {
            int shareActionMode = MenuItem.SHOW_AS_ACTION_ALWAYS;
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(shareActionMode);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            shareActionMode);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only when the list can be expanded; its MenuItem is remembered
        // for showRefreshProgress and hideRefreshProgress, and progress requested before the menu
        // existed is shown now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater, the menu and the false flag, and its return value
        // decides whether the menu is shown.
        return(super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The running metadata fetch is cancelled with interruption allowed, and the activity
        // drops its references to the fetch and the service.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.share:
        {
            String shareText = "";
            // With a prepared service the share text uses its now-playing text, unless empty or
            // no_track, followed by a space and the uri for items that share it; otherwise it uses
            // the list's current item. An empty result falls back to listening_to with the app
            // name.
            if ((audioService != null) && (audioService.isPrepared())) {
                String songTitle = audioService.getNowPlayingText();
                if ((songTitle != null) && (songTitle.length() > 0) && (!songTitle.equals(getString(R.string.no_track)))) {
                    shareText = getString(R.string.listening_to, songTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && (audioItem.shouldShareUri())) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppColors.getAppName(this, appIconResId));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
        }

        // No track lookup is done; this entry always shows the no_current_track message.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The list position is saved before the rebuild so updateAdapter can restore it when
            // PLAYLIST_EXPANDED arrives.
            savePlaylistState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;

        case R.id.shuffle_mode_on:
            // handled stays false for the two shuffle entries, so after the mode is set the item
            // is also passed to the base class.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            // The repeat entries act only when a list exists; without one they pass to the base
            // class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.stop:
            // The menu's stop is sent only when the service is bound, but the entry always counts
            // as handled.
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return(true);
            } else {
                return(false);
            }
        } else {
            return(true);
        }
    }

    @Override
    protected void onPause() {
        // Saves scroll position, player state and current index each time the activity leaves the
        // foreground; configRetained is reset and becomes true again only in
        // onRetainCustomNonConfigurationInstance.
        super.onPause();
        savePlaylistState();
        configRetained = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Runs every time the info dialog is shown. Each section's heading, underline and text
            // are shown together when its value is non-empty and hidden together otherwise; the
            // title falls back to track_has_no_title.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle == null) || (trackInfoTitle.length() == 0) ?
                            getString(R.string.track_has_no_title) : trackInfoTitle);
                }

                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistUnderline =
                        trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistUnderline != null) {
                        artistUnderline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistUnderline != null) {
                        artistUnderline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumUnderline =
                        trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumUnderline != null) {
                        albumUnderline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumUnderline != null) {
                        albumUnderline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearUnderline = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearUnderline != null) {
                        yearUnderline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearUnderline != null) {
                        yearUnderline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastUnderline =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastUnderline != null) {
                        shoutcastUnderline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastUnderline != null) {
                        shoutcastUnderline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionUnderline =
                        trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionUnderline != null) {
                        descriptionUnderline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out; it
                            // is restored only in this branch, so a track without a description
                            // always opens at the top.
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
                    if (descriptionUnderline != null) {
                        descriptionUnderline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Start the metadata task; its callback shows the track info
            final AudioItem item = pendingItem;
            // Live streams fetch their status page, unless the uri is the one that last failed, in
            // which case empty info is shown without a fetch. Other tracks read their tags from
            // the bundled asset or through CacheMetadataTask. pendingTask is recorded so
            // cancelling the progress dialog or destroying the activity can stop the fetch.
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (hasUrlChanged(item.uri)) {
                        pendingItem = item;
                        BaseMetadataTask.Listener callback = new BaseMetadataTask.Listener() {
                            @Override
                            public void onMetadata(TrackMetadata value) {
                                showTrackInfo(item, value);
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(new Audio580830_StreamInfoListener(this, item));
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    BaseMetadataTask.Listener callback =
                            new BaseMetadataTask.Listener() {
                        @Override
                        public void onMetadata(TrackMetadata value) {
                            showTrackInfo(item, value);
                        }
                    };
                    // Assets are opened here as an AssetFileDescriptor and handed to the task;
                    // other tracks pass only their uri to CacheMetadataTask.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(new Audio580830_TagInfoListener(this, item));
                        pendingTask = task;
                        try {
                            String uri = item.uri;
                            String directoryLocation;
                            if (playlist == null) {
                                directoryLocation = null;
                            } else {
                                directoryLocation = playlist.folder;
                            }
                            String path;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // audio and uri a.mp3 give audio/a.mp3, while a null or empty folder
                            // leaves a.mp3.
                            if ((directoryLocation == null) ||
                                    ("".equals(directoryLocation))) {
                                path = uri;
                            } else {
                                path = directoryLocation + "/" + uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio580830_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        CacheMetadataTask task = new CacheMetadataTask(new Audio580830_TagInfoListener(this, item));
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item, such as a progress dialog restored with nothing saved
                // under GettingTrackInfo, the failure runnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio580830_TrackInfoFailure(this));
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat menu items that match the current modes.
     * @param menu is the menu to initialize.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before the menu shows, the sub-menu entries matching the stored shuffle and repeat modes
        // are checked; repeat values not listed check OFF.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                int id;
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                case OFF:
                default:
                    id = R.id.repeat_mode_off;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        int trackIndex;
        switch (requestCode) {
        case 1:
            // Only the first result is read, because every request here asks for the storage
            // permission alone. A grant applies the sound type for the stored track index; a
            // denial does nothing more.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = permissionTrackIndex;
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

        case 2:
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = permissionTrackIndex;
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

        case 3:
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = permissionTrackIndex;
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The stored request is cleared after any result, including codes handled by the base
        // class.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return: an EXPANDED status rebuilds from
        // resources, a SAVED status reloads the JSON with the 24-hour limit, and other statuses
        // leave the list as it is.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus =
                    Audio580830_PlaylistManager.loadStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(86400000L);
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
        // Marks that the configuration is being retained across recreation; onPause clears the
        // flag again.
        configRetained = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Every key here is read back in onCreate. The pending item is saved as a Parcelable so
        // onCreate can restore an interrupted fetch; the scroll position is taken from the live
        // view only while the info dialog is showing.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from the preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while serviceBound or bindPending is true; bindPending stays set from
        // the bind call until onStop, which keeps repeated onStart calls from binding twice.
        if ((!serviceBound) && (!bindPending)) {
            bindPending = true;

            Intent intent = new Intent("com.melritor.novinasia.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.melritor.novinasia.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not yet connected; its connection callback
        // merges the cache files and starts CacheSyncTask.
        if (!cacheConnected) {
            bindService(new Intent("com.example.app.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.melritor.novinasia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melritor.novinasia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melritor.novinasia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melritor.novinasia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melritor.novinasia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.melritor.novinasia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melritor.novinasia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.example.audioapp.Audio580830.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.audioapp.Audio580830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.audioapp.Audio580830.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.audioapp.Audio580830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.audioapp.Audio580830.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Shows the no-track state until the player connection arrives, or the live state when the
        // service is already known.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving.
        if (playlistExpandable && (!Audio580830_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound; the task checks
        // isCancelled on every row.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is called even when only bindPending is set, because bindService was
        // already called for that connection.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink starts again when the service connects after a restart.
        stopProgressBlink();
        // Force the views to be looked up again
        trackTitleView = null;
        seekBar = null;

        // Hides the refresh progress; onRestart may start a new expand.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /*********************************************************************/
    // Set Ringtone specific broadcast members
    /*********************************************************************/

    /** The set ringtone receiver. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melritor.novinasia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melritor.novinasia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** The playlist manager receiver. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioapp.Audio580830.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameAsService is computed before the field is replaced, against the list this
                // activity showed: it is true when the service has no list or holds that same
                // list.
                boolean sameAsService = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameList(playlist)))) {
                    sameAsService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistFromManager = Audio580830_PlaylistManager.getCurrentPlaylist();
                if (playlistFromManager != null) {
                    // The manager's list replaces the activity's, but the stored shuffle and
                    // repeat modes override whatever the file held. It is then reconciled with the
                    // service, attached, saved back and, when sameAsService, handed to the service
                    // with no resume position.
                    playlist = playlistFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlayerUi();

                    if ((audioService != null) && (isPlaylistPlaying()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.example.audioapp.Audio580830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.example.audioapp.Audio580830.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsService = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameList(playlist)))) {
                    sameAsService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistFromManager = Audio580830_PlaylistManager.getCurrentPlaylist();
                if (playlistFromManager != null) {
                    // Same handling as a load, except that nothing is saved here, since the expand
                    // request already asked the manager to save, and the refresh progress ends.
                    playlist = playlistFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.example.audioapp.Audio580830.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do; the playlist already reflects the saved state
            } else if ("com.example.audioapp.Audio580830.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name. Only an
                    // expand error changes the UI, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /** The audio cache service receiver. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** The audio service receiver. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // All of the following broadcasts are relative to the
            // playlist. Exit if it isn't playing.

            if (!isPlaylistPlaying()) {
                // Every broadcast from the player is ignored unless the service is playing this
                // activity's list, so broadcasts about another list never change these controls.
                return;
            }

            if ("com.melritor.novinasia.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.melritor.novinasia.extra.STATE");
                intent.getIntExtra("com.melritor.novinasia.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum constant name; valueOf throws for an unknown or
                // missing name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // 0:00; Playing refreshes everything, which restarts the progress loop; Paused
                    // shows the play button and starts the blink; Stopped resets bar and time and
                    // blanks the title unless it already reads no_track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        if ((statusText != null) && (!statusText.equals(
                                getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // All rows are redrawn after every state change, whatever the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melritor.novinasia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing; the seek bar must already
                    // have been found by refreshPlayerUi.
                    int position = intent.getIntExtra("com.melritor.novinasia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.melritor.novinasia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.melritor.novinasia.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text while the service is stopped becomes
                // a blank title unless the current title is null or already reads no_track, in
                // which case the new text is shown. Example: stopped, title Song, new text Song B
                // gives a blank title.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.melritor.novinasia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.melritor.novinasia.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing message leaves it
                // unchanged.
                String message = intent.getStringExtra("com.melritor.novinasia.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /** Synchronizes the cache states of the playlist items with the cache and player. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; cacheConnection does so.
         */
        Audio580830 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and reconciles each playlist row's cache record with the
            // storage and, when the player is bound, with what it is playing. It stops early when
            // cancelled and returns whether any record changed.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.cacheService != null)) {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean downloadAllowed = NetworkUtils.isAvailable();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // currentItem is the empty() item when another list is playing.
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A record flagged cached whose file is missing, or whose
                                    // storage is unavailable, loses the flag. A DOWNLOADED record
                                    // without the flag gets it when the file exists and otherwise
                                    // drops back to NONE. Example: flag true but file missing, so
                                    // the flag becomes false and changed is true.
                                    if (!(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(uri)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED download is queued again when the network is available,
                                // and only for downloadable items that are not live streams. A row
                                // still marked PLAYING or STREAMING that is not the current track
                                // of the playing list is set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's state follows the player: STREAMING or PLAYING
                            // while playing, depending on isStreaming, PAUSED while paused; in any
                            // other player state the row is skipped by the continue.
                            if (playlistPlaying && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the cached flag and DOWNLOADED records are
                    // reconciled; playback states are left untouched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(uri)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(uri)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the task was not cancelled, something changed and the
            // view still exists; this runs on the main thread.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}

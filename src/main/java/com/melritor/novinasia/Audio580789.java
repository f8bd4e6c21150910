/*
 * Shows an audio playlist in a list with player controls. It binds to AudioService for playback
 * and to AudioCacheService for downloads, and keeps the screen in step with both through local
 * broadcasts. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio580789_PlaylistManager, whose broadcasts replace the playlist field and hand it to the
 * playback service. onStart binds the services and registers the receivers, onStop saves, unbinds
 * and unregisters, and the service connection applies any pending autoplay. Track info goes from a
 * context menu through a progress dialog and a fetch task to showTrackInfo, which posts the filled
 * info dialog.
 */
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
 * Acts as click listener for the player buttons, and as item click listener and context menu
 * creator for the playlist rows, so PlaylistAdapter calls back into onPlaylistItemClick and
 * onCreatePlaylistContextMenu.
 */
public class Audio580789 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
// Constants

    private static final int REQUEST_CODE_PERMISSION_RINGTONE		= 1;
    /**
     * Each code serves both as the permission request code and as the selector that
     * handleRingtoneRequest and onRequestPermissionsResult map to a RingtoneManager type; while a
     * dialog or request is open the code sits in pendingPermissionCode.
     */
    private static final int REQUEST_CODE_PERMISSION_NOTIFICATION	= 2;
    private static final int REQUEST_CODE_PERMISSION_ALARM			= 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key must match on
     * both sides for the saved value to be found after rotation.
     */
    private static final String KEY_SHOWING_TRACK_INFO				= "ShowingTrackInfo";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION             = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE         = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT                     = "StatusText";
    private static final String KEY_LAST_BAD_HTML                   = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO              = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE                = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST               = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM                = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR                 = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST            = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION		  = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y             = "TrackInfoScrollY";

// Receiver classes

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Mirrors AudioService broadcasts on the player controls. Every broadcast is dropped
         * unless the service holds the same list as this activity, so events about another
         * playlist leave this screen unchanged.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            String text;
            AudioService.PlaybackState playbackState;
            RecyclerView.Adapter adapter;

            if ("com.melritor.novinasia.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.melritor.novinasia.extra.STATE");
                intent.getIntExtra("com.melritor.novinasia.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact PlaybackState name; a missing extra or an unknown name
                // makes it throw inside the receiver.
                playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState)
                {
                    // A new track is starting: the title comes from the service, the buttons show
                    // the playing state, any pause blink stops, and progress and time restart at
                    // zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // onStop clears seekBar, so it is looked up again here. The title is blanked
                    // unless it already shows the no-track string, which is kept so the bar still
                    // says there is no track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            text = "";
                            setTrackTitle(text);
                        }
                        break;

                    // updatePlayerUi reloads duration, position and title and, while the service
                    // plays, starts the once-a-second progressUpdater loop.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;

                    // Paused keeps the time but makes it blink through statusBlinker; a later
                    // Preparing, Stopped or Playing state stops the blink again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (statusBlinker != null)
                            statusBlinker.start();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can show the new state
                // of the current row; recyclerView is set in onCreate, before onStart registers
                // this receiver.
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.melritor.novinasia.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra drives both the seek bar and the time text; with no seek bar
                // cached neither changes.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.melritor.novinasia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.melritor.novinasia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // A missing or empty text shows the no-track string. While the service is stopped
                // any other text is blanked unless the bar already shows no-track, matching the
                // Stopped case above.
                text = intent.getStringExtra("com.melritor.novinasia.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.melritor.novinasia.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.melritor.novinasia.broadcast.ERROR".equals(action))
            {
                // The error message takes the title's place and is kept in statusText, so
                // updatePlayerUi leaves it alone while the title view stays cached.
                String errorMessage = intent.getStringExtra("com.melritor.novinasia.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered in onStart for the set and error actions of SetRingtoneService; neither
            // action changes the screen.
            String action = intent.getAction();
            if ("com.melritor.novinasia.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.melritor.novinasia.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do.
            }
        }
    }

    /**
     * Takes the results of Audio580789_PlaylistManager: a load or an expansion replaces the
     * playlist field with the manager's current playlist and syncs it to the service, a failed
     * load starts an expansion, and an expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            Playlist playlist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean playableChange;

            if ("com.melritor.novinasia.Audio580789.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service playlist is replaced only when it is absent or already the current one
                playableChange = true;
                // Evaluated before the playlist field is replaced, so it compares the service list
                // with the old playlist. Since && binds tighter than ||: no service gives false, a
                // service without a list gives true, a service holding the same list gives true,
                // and any other service list gives false.
                if (audioService == null || audioService.getPlaylist() != null
                        && audioService.getPlaylist().isSameList(Audio580789.this.playlist) == false)
                {
                    playableChange = false;
                }

                // Initialize shuffleMode and repeatMode
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // Get the loaded playlist
                playlist = Audio580789_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the old playlist, the adapter and the service untouched.
                if (playlist != null)
                {
                    Audio580789.this.playlist = playlist;
                    Audio580789.this.playlist.repeatMode = repeatMode;
                    Audio580789.this.playlist.shuffleMode = shuffleMode;

                    // Make sure the cached state of the player matches the current track index
                    syncServicePlaylist(Audio580789.this.playlist);

                    // Update the playlist adapter
                    refreshPlaylistAdapter();

                    // Update the button appearances
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Immediately save the playlist
                    savePlaylist();

                    // Make sure the playlist is set in the service
                    if (playableChange)
                    {
                        // playableChange can only be true when audioService was non-null above, so
                        // no null check is needed here; the service's resume position is reset for
                        // the new list.
                        audioService.setPlaylist(Audio580789.this.playlist);
                        audioService.resumePosition = 0;
                    }

                    // Update the UI state
                    updatePlayerUi();
                    // A paused service on this list makes the time blink, as onServiceConnected
                    // does.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (statusBlinker != null)
                                statusBlinker.start();
                        }
                    }
                }
            }
            else if ("com.melritor.novinasia.Audio580789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager reports the saved playlist as not loaded, the list is built
                // again from the resource arrays; that expansion reports back with
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.melritor.novinasia.Audio580789.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The service playlist is replaced only when it is absent or already the current one
                playableChange = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && audioService.getPlaylist().isSameList(Audio580789.this.playlist) == false)
                {
                    playableChange = false;
                }

                // Initialize shuffleMode and repeatMode
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // Get the expanded playlist
                playlist = Audio580789_PlaylistManager.getCurrentPlaylist();
                // Same steps as for PLAYLIST_LOADED, except that no save is started here, because
                // expandPlaylist already asks the manager to save after expanding, and the pause
                // blink is not restarted.
                if (playlist != null)
                {
                    Audio580789.this.playlist = playlist;
                    Audio580789.this.playlist.repeatMode = repeatMode;
                    Audio580789.this.playlist.shuffleMode = shuffleMode;

                    // Make sure the cached state of the player matches the current track index
                    syncServicePlaylist(Audio580789.this.playlist);

                    // Update the playlist adapter
                    refreshPlaylistAdapter();

                    // Update the button appearances
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Make sure the playlist is set in the service
                    if (playableChange)
                    {
                        audioService.setPlaylist(Audio580789.this.playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner shown by expandPlaylist is hidden whether or not a playlist came
                // back.
                hideRefreshIndicator();
            }
            else if ("com.melritor.novinasia.Audio580789.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.melritor.novinasia.Audio580789.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Extract the new PlaylistStatus value from the intent.
                String statusValue = intent.getStringExtra("com.melritor.novinasia.PlaylistManager.extra.STATUS");

                // A missing status extra is ignored. A status string that is not a
                // PlaylistStatus name makes valueOf throw.
                if (statusValue == null)
                    return;

                // Only an expansion error changes the screen, by hiding the spinner that
                // expandPlaylist showed; save and load errors are ignored.
                PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                switch (status)
                {
                    case ERROR_SAVING:
                        break;

                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshIndicator();
                        break;

                    default:
                        break;
                }
            }
        }
    }

// Service Connections

    /**
     * Class for interacting with the AudioService service
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Keeps the bound service instance, refreshes the controls and then reconciles the two
        // playlists. Each later step checks audioService for null before using it.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get the AudioService instance
            ServiceBinder serviceBinder = (ServiceBinder)service;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            audioBound = true;
            updatePlayerUi();

            // Blink the time while paused
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (statusBlinker != null)
                        statusBlinker.start();
                }
            }

            // An empty or missing service list gets the activity's list. When the service already
            // holds the same list, the activity adopts the service's instance and gives it to the
            // adapter, so both share one current index and state. A different service list is left
            // as it is.
            if (playlist != null && audioService != null)
            {
                // Get the AudioService instance playlist
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    // Reset the audio service playlist
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameList(serviceList))
                {
                    // Set the playlist
                    playlist = serviceList;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Start playing immediately (if 'autoPlayTrack' is specified).
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                // Autoplay is pending
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update the button appearances
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, and
            // bindRequested stays set, so onStart does not bind again before onStop.
            audioBound = false;
        }
    };

    /**
     * Class for interacting with the AudioCacheService service
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // The shared cache file is selected before the activity's own cache file is merged into
        // it, and only then does CacheSyncTask check the tracks against the files on storage.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get the AudioCacheService instance
            ServiceBinder serviceBinder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio580789_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's playlist and services through this reference; onStop
            // cancels it.
            cacheSyncTask.activity = Audio580789.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheBinder = null;
        }
    };

// Members

    private static boolean              initialized	    		= true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentChecker m_parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The list shown in the recycler and handed to the service. Once onServiceConnected finds the
     * same list in the service, this is the very object the service holds, so index changes made
     * here are seen there.
     */
    private Playlist                    playlist;
    private AudioService                audioService;
    private AudioCacheService           audioCacheService;
    private ServiceBinder               cacheBinder;

    private AudioServiceReceiver        audioServiceReceiver;
    private SetRingtoneReceiver			ringtoneReceiver;
    private PlaylistManagerReceiver     playlistReceiver;

    private boolean						audioBound				= false;
    private boolean						cacheBound;
    private boolean						retainingInstance; // True while a non-configuration instance is being retained

    private LocalBroadcastManager		localBroadcastManager;

    private CacheSyncTask               cacheSyncTask;

    /**
     * -1 means no ringtone request is pending. The pair is set before a permission dialog and read
     * again in onActivityResult and onRequestPermissionsResult, which finish or drop the request.
     */
    private int				pendingPermissionCode   = -1;
    private int             pendingTrackIndex       = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar                     seekBar;
    private TextView                    totalTimeView;
    private TextView                    currentTimeView;
    private View m_trackInfoView;

    private TextView                    trackTitleView;
    private ImageButton					playButton;
    private ImageButton					pauseButton;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * fetch listeners run on the main thread.
     */
    private final Handler               uiHandler				= new Handler();
    /**
     * Each tick flips the time view: blinkVisible starts false, so the first tick hides the time,
     * the second shows it, and so on. stopStatusBlink ends the blink with the view visible.
     */
    private BlinkTimer                  statusBlinker           = new BlinkTimer(new Runnable()
    {

        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is saved across
     * rotation and compared with the no-track string to decide whether a new title may replace it.
     */
    private String						statusText;

    /**
     * True while the info dialog is open; its OK button and cancel clear it, and onCreate reloads
     * the playlist at once when it was set at rotation.
     */
    boolean showingTrackInfo;
    int m_trackInfoScrollY;
    /**
     * The info dialog's texts: filled by TrackInfoDisplayRunnable, drawn by onPrepareDialog and
     * saved in the bundle so the dialog can be rebuilt after rotation.
     */
    String m_trackInfoTitle;
    String m_trackInfoArtist;
    String m_trackInfoAlbum;
    String m_trackInfoYear;
    String m_trackInfoShoutcast;
    String m_trackInfoDescription;
    /**
     * The item whose info is being fetched; set from the context menu, read when the progress
     * dialog is prepared, and cleared when a result arrives or the fetch is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    BaseMetadataTask trackInfoTask;
    /**
     * Compared with a stream URI in isNewHtml; a match skips the page fetch and shows empty
     * metadata. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    private int rotation 		= -1;
    private int toolbarColor;
    /**
     * -1 means not yet set; onCreate fills it before it is passed to AppColors for the share
     * fallback text.
     */
    int accentColor				= -1;
    private int activeColor		= -536870913;
    private int inactiveColor	= -536870913;

    /**
     * -1 means no track is waiting to be played automatically.
     */
    private int autoPlayTrack				= -1;
    private PlayerType playerType			= PlayerType.STREAM;
    private boolean autoPlayPending;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean progressWhenReady;
    /**
     * Feature switches for the context menu and share entries; each starts enabled.
     */
    private boolean ringtoneEnabled 		= true;
    private boolean notificationEnabled 	= true;
    private boolean alarmEnabled 			= true;
    private boolean shareEnabled 			= true;
    private boolean shareMenuEnabled		= true;
    private boolean blinkVisible            = false;
    /**
     * Set when bindService is called and cleared in onStop; it prevents a second bind before the
     * connection sets audioBound.
     */
    private boolean bindRequested 			= false;

    private MenuItem refreshMenuItem;

    private Toast toast 					= null;

// Runnables

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Drops the progress dialog so the next showDialog builds it anew.
     */
    protected class TrackInfoClearRunnable implements Runnable
    {
        Audio580789 activity;

        TrackInfoClearRunnable(Audio580789 owner)
        {
            activity = owner;
        }

        @Override
        public void run()
        {
            activity.removeDialog(3);
        }
    }

    /**
     * Shows the info dialog with empty metadata, so only the title and description appear.
     */
    protected class TrackInfoFailureRunnable implements Runnable
    {
        Audio580789 activity;
        AudioItem item;

        TrackInfoFailureRunnable(Audio580789 owner, AudioItem item)
        {
            activity = owner;
            this.item = item;
        }

        @Override
        public void run()
        {
            activity.showTrackInfo(item, TrackMetadata.empty());
        }
    }

    protected class TrackInfoDisplayRunnable implements Runnable
    {
        private AudioItem item;
        private TrackMetadata metadata;

        Audio580789 activity;

        TrackInfoDisplayRunnable(Audio580789 owner)
        {
            activity = owner;
        }

        void setAudioItem(AudioItem item)
        {
            this.item = item;
        }

        void setMetada(TrackMetadata metadataResponse)
        {
            this.metadata = metadataResponse;
        }

        /**
         * Runs on the main thread through uiHandler. With metadata the title gets the current song
         * below a blank line: title "News" and song "Tune" give "News", two line separators, then
         * "Tune". Artist, album and year are blanked in every case, so those dialog sections stay
         * hidden. Dialog 2 is then shown and filled by onPrepareDialog.
         */
        @Override
        public void run()
        {
            activity.removeDialog(3);
            final String lineSeparator = System.getProperty("line.separator");

            // Fill in the track info fields from the metadata, if available
            if (metadata != null && metadata != TrackMetadata.empty())
            {
                if (metadata.getCurrentSong().length() > 0)
                    activity.m_trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getCurrentSong();
                else
                    activity.m_trackInfoTitle = item.title;
                // The stream block gives the online status, current and unique listeners, peak
                // listeners, maximum listeners and bitrate, one per line.
                activity.m_trackInfoShoutcast = activity.getString(metadata.status != 0 ? R.string.metadata_status_online
                        : R.string.metadata_status_offline)
                        + lineSeparator + activity.getString(R.string.metadata_current_listeners
                        , metadata.currentListeners, metadata.uniqueListeners)
                        + lineSeparator + activity.getString(R.string.metadata_peak_listeners
                        , metadata.peakListeners)
                        + lineSeparator + activity.getString(R.string.metadata_max_listeners
                        , metadata.maxListeners)
                        + lineSeparator + activity.getString(R.string.metadata_bitrate, metadata.bitrate);
            }
            else
            {
                activity.m_trackInfoTitle = item.title;
                activity.m_trackInfoShoutcast = "";
            }

            activity.m_trackInfoArtist = "";
            activity.m_trackInfoAlbum = "";
            activity.m_trackInfoYear = "";
            activity.m_trackInfoDescription = item.description;

            // New info starts scrolled to the top; showingTrackInfo is set before showDialog so
            // onPrepareDialog draws the fields.
            activity.m_trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            activity.isNewHtml(item.uri);
        }
    }

    /**
     * Forwards tag metadata to showTrackInfo, which posts to the main thread, so the callback may
     * arrive on any thread.
     */
    protected class TrackInfoMetadataListener implements BaseMetadataTask.Listener
    {
        Audio580789 activity;
        AudioItem item;

        TrackInfoMetadataListener(Audio580789 owner, AudioItem item)
        {
            activity = owner;
            this.item = item;
        }

        @Override
        public void onMetadata(TrackMetadata metadata)
        {
            activity.showTrackInfo(item, metadata);
        }
    }

    protected class TrackInfoHtmlListener
    {
        Audio580789 activity;
        AudioItem item;

        TrackInfoHtmlListener(Audio580789 owner, AudioItem item)
        {
            activity = owner;
            this.item = item;
        }

        /**
         * A null page gives empty metadata; otherwise the page text is parsed into TrackMetadata.
         */
        public void onHtmlReceived(String html)
        {
            TrackMetadata metadataResponse;
            if (html != null)
                metadataResponse = new TrackMetadata(html);
            else
                metadataResponse = TrackMetadata.empty();
            activity.showTrackInfo(item, metadataResponse);
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        Audio580789 activity;

        /**
         * Walks the list, stopping early once cancelled. With a playback service it also sets the
         * status of the service's current track and stops stale playing marks; without one it only
         * checks cached flags against the files. The Boolean result tells onPostExecute whether to
         * redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentList = activity.playlist;
            boolean changed = false;
            if (currentList != null && activity.audioCacheService != null)
            {
                // Storage and network are checked once per run rather than once per track.
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean downloadAllowed = NetworkUtils.isAvailable();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared instead
                    // of the service's current item.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A track flagged as cached loses the flag when its file is
                                // missing or storage is unavailable.
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && activity.isCachedFilePresent(url)))
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCachedFilePresent(url))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads are queued again while the network is
                                // available, for downloadable tracks that are not live streams.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                        activity.audioCacheService.queueDownload(item.uri);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: playing and
                            // streaming gives STREAMING, playing otherwise gives PLAYING, paused
                            // gives PAUSED; any other state skips the track and leaves its status
                            // as it was.
                            if (samePlaylist && isCurrent)
                            {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    else
                                        newStatus = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the cached flag and the downloaded status
                    // are reconciled with the files.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached)
                                {
                                    // A consistent cached entry is skipped so it does not count as
                                    // a change.
                                    if (storageAvailable && activity.isCachedFilePresent(url))
                                        continue;
                                    activity.audioCacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && activity.isCachedFilePresent(url))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws only when a status changed and onStop has not cancelled the task.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

// Methods

    private String buildNowPlayingText(AudioItem currentItem)
    {
        // Builds the share text for a track from its title, artist, album, year and URI.
        String nowPlaying = "";
        if (currentItem != null)
        {
            if (currentItem.title != null && currentItem.title.length() > 0)
            {
                nowPlaying = currentItem.title;

                String title = currentItem.title;
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis lists artist, album and year in that order, joined by ", ":
                // artist "Band" and year "Y" give "Song (Band, Y)"; only album "Live" gives "Song
                // (Live)"; none of the three gives plain "Song".
                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlaying = title + " (";
                    if (hasArtist)
                    {
                        nowPlaying += artist;
                        if (hasAlbum)
                            nowPlaying += ", " + album;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            nowPlaying += album;
                            if (hasYear)
                                nowPlaying += ", " + year;
                        }
                        else if (hasYear)
                        {
                            nowPlaying += year;
                        }
                    }

                    nowPlaying += ")";
                }

                // For items that share their URI it is appended after a space; a track with no
                // title but a URI uses the bare URI instead.
                if (currentItem.shouldShareUri())
                    nowPlaying = (nowPlaying.length() > 0 ? nowPlaying + " " : nowPlaying) + currentItem.uri;

            }
            else if (currentItem.uri != null && currentItem.uri.length() > 0)
            {
                nowPlaying = currentItem.uri;
            }
        }
        // The result is wrapped in the listening_to string for a null or empty item as well.
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The static checker decides whether the parent screen is reachable, with "material" as
        // its argument.
        return m_parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio580789_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getAnalyticsEventName()
    {
        String result = "Audio";
        // Gives "audio_event".
        return result.toLowerCase() + "_event";
    }

    /**
     * True for any non-null value that differs from lastBadHtml; null never counts as new. It is
     * called with stream URIs, so a URI stored in lastBadHtml is not fetched again.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && html.equals(lastBadHtml) == false);
    }

    /**
     * False without a cache service or a cached file for the track. Otherwise it checks whether
     * the file exists at the cache path.
     */
    private boolean isCachedFilePresent(String url)
    {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getCachePath(url)).exists();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists only from API 23, so older versions skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        // Can always write settings prior to Marshmallow (API 23)
        return true;
    }

    private void handleRingtoneRequest(int ringtoneType, int trackIndex)
    {
        // Both values are kept in fields because the dialog and permission callbacks finish the
        // request later. With storage permission already granted the sound is set at once and the
        // fields cleared; otherwise the ringtone type is the request code, which
        // onRequestPermissionsResult uses to pick the sound type.
        pendingPermissionCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingPermissionCode, which still holds
                                // ringtoneType when the user agrees.
                                ActivityCompat.requestPermissions(Audio580789.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener
                        , new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // A code other than the three request codes sets nothing but still clears the pending
            // pair.
            switch (ringtoneType)
            {
                case REQUEST_CODE_PERMISSION_RINGTONE:
                    setSoundAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_PERMISSION_NOTIFICATION:
                    setSoundAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_PERMISSION_ALARM:
                    setSoundAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system "modify system settings" screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both values must still be pending; the request re-enters handleRingtoneRequest,
                // which next checks the storage permission.
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
                    handleRingtoneRequest(pendingPermissionCode, pendingTrackIndex);
            }
            else
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Player buttons start AudioService with its action strings instead of calling it directly,
     * and do nothing while no service is bound. Prev and next move the local list instead when the
     * service is not on this list.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            // If no service connection, then don't bother.
            if (audioService != null)
            {
                // Play first hands the activity's list to the service, then asks for its current
                // index, or 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction()
                        , null, this, audioService.getClass());
                playIntent.putExtra("com.melritor.novinasia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.melritor.novinasia.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // If no service connection, then don't bother.
            if (audioService != null)
            {
                Intent playIntent = new Intent(audioService.getPauseAction()
                        , null, this, audioService.getClass());
                startService(playIntent);
            }
        }
        else if (id == R.id.stop)
        {
            // If no service connection, then don't bother.
            if (audioService != null)
            {
                Intent playIntent = new Intent(audioService.getStopAction()
                        , null, this, audioService.getClass());
                startService(playIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // With this list in the service, the service steps back and its broadcasts update the
            // screen.
            if (isPlayingCurrentPlaylist())
            {
                Intent playIntent = new Intent(audioService.getPreviousAction()
                        , null, this, audioService.getClass());
                startService(playIntent);
            }
            // If the service is not playing this playlist, step back locally and refresh the list
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent playIntent = new Intent(audioService.getNextAction()
                        , null, this, audioService.getClass());
                startService(playIntent);
            }
            // If the service is not playing this playlist, advance locally and refresh the list
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL is switched to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast
            // at each step.
            switch (repeatMode)
            {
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

    /**
     * Item ids are track positions and group ids are actions, as set in
     * onCreatePlaylistContextMenu; an id of -1 is not a track and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId())
        {
            // Setting a sound needs write access to system settings first; without it the user is
            // asked, and onActivityResult continues the request.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        handleRingtoneRequest(REQUEST_CODE_PERMISSION_RINGTONE, trackIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_RINGTONE, trackIndex);
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        handleRingtoneRequest(REQUEST_CODE_PERMISSION_NOTIFICATION, trackIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_NOTIFICATION, trackIndex);
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        handleRingtoneRequest(REQUEST_CODE_PERMISSION_ALARM, trackIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_ALARM, trackIndex);
                }
                break;

            // Share
            case 4:
            {
                if (shareEnabled)
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            // The share text comes from buildNowPlayingText; the app name is used
                            // only when that text is empty.
                            String title = buildNowPlayingText(item);
                            if (title.length() == 0)
                                title = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            }

            // Track info
            case 6:
            {
                // The item is stored before dialog 3 is shown because onPrepareDialog reads it to
                // start the fetch; it is also saved in the bundle, so a rotation restarts the
                // lookup.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        item.trackType.isLiveStream();
                        gettingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            }

            // Download, then play
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && item.trackType.isLiveStream() == false)
                    {
                        // Create the play intent for the download service to use
                        int requestId = IdGenerator.nextId();
                        Playlist playlist = this.playlist;
                        String trackTitle = item.title;
                        Intent playIntent = new Intent("com.melritor.novinasia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.melritor.novinasia.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.melritor.novinasia.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.melritor.novinasia.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.melritor.novinasia.extra.PLAYLIST_MANAGER_PREFIX", Audio580789_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.melritor.novinasia.extra.TITLE", trackTitle);
                        Intent playlistIntent = Audio580789_PlaylistManager.createLoadIntent(this, "Audio580789_playlist.json");
                        playIntent.putExtra("com.melritor.novinasia.extra.PLAYLIST_LOAD_INTENT"
                                , PendingIntent.getService(this, IdGenerator.nextId(), playlistIntent, 0));
                        PendingIntent result = PendingIntent.getService(this, requestId, playIntent, 0);

                        if (result != null)
                        {
                            // With the cache service bound the download is requested directly;
                            // otherwise the service is started with an intent carrying the URI,
                            // the autoplay flag and the play intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(item.uri, false, true, result);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.example.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.example.app.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.example.app.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", result);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download without playing
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Same checks as download and play, but nothing plays afterwards.
                    if (item != null && item.isDownloadable() && item.trackType.isLiveStream() == false)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(item.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.example.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.example.app.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.example.app.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            // Cancel download
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                        audioCacheService.cancelDownload(item.uri);
                }
                break;

            // Play / select
            case 14:
            case 15:
                // Both the go-to and the play entries start the chosen track.
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause
            case 16:
                // Pause and stop act only on the track the service is on, and only when the
                // service holds this list.
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Replay from the beginning
            case 18:
                // The current track is sought back to 0 and its stored progress cleared; for any
                // other track only the stored progress is cleared, which needs the cache service.
                // Rows redraw only after a change.
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // Reset the stored progress of the track
                        audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        updated = true;
                    }
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Delete downloaded file
            case 19:
                // Deletes the cached file through the bound service, or by starting the cache
                // service with a delete intent.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.example.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.app.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group returns true so the menu event stops here.
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the controls, wires the buttons, restores saved state, then gets the playlist:
        // from the manager when the list can expand, or built from resources otherwise. No load
        // starts while the manager is already loading, since its broadcast brings the list.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio580789_activity_title);

        // Set up the builtin player controls
        ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
        if (playerControls != null)
        {
            playerControls.setLayoutResource(R.layout.music_controls);
            playerControls.setInflatedId(View.NO_ID);	// Do not inherit the ViewStub ID
            View inflatedView = playerControls.inflate();
            // A failed inflation hides the stub.
            if (inflatedView == null)
                playerControls.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Get the items recycler view and set a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler; many methods use recyclerView directly.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppColors.getAppIconResId(this);

        // Handle states that should be preserved across rotation
        boolean gettingInfo;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // gettingInfo is true when a track info lookup was running at save time; it forces an
            // immediate reload below.
            gettingInfo = (gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO)) != null;
            m_trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            m_trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            m_trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            m_trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            m_trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            m_trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            m_trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            gettingInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launch intent carries no AutoPlayTrack.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (Audio580789_PlaylistManager.isLoading(this) == false)
        {
            // Whether the list can expand is decided from the track type and track file arrays;
            // such a list gets the refresh action in the menu.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio580789_track_types
                    , R.array.Audio580789_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Reload at once if track info is being shown; otherwise only when older than a day
                boolean forceLoad = showingTrackInfo || gettingInfo;
                // The age is in milliseconds: 0 accepts no saved file as fresh, and 86400000 is
                // one day.
                loadPlaylistIfStale(forceLoad ? 0L : 86400000L);
            }
            else
            {
                Playlist.Builder builder = new Playlist.Builder(this);
                // Same id as expandPlaylist uses, so the list is identified the same way on both
                // paths.
                builder.id = "Audio580789/playlist_1019752_783800_580789";
                builder = builder.fromResources(this, R.array.Audio580789_track_files
                        , R.array.Audio580789_track_titles
                        , R.array.Audio580789_track_descriptions
                        , R.array.Audio580789_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // While the manager is busy the flags are worked out again only on a fresh start;
            // after rotation they came from the bundle. A running expansion shows the spinner
            // again.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio580789_track_types
                    , R.array.Audio580789_track_files);
            if (Audio580789_PlaylistManager.isExpanding(this))
                showRefreshIndicator();
        }

        // Volume keys then change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create and configure ads if needed
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyToolbarTheme resolve the colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * Dialog 2 is the track info dialog built from audio_track_info, dialog 3 the progress dialog
     * shown while info is fetched. Closing dialog 2 by OK or cancel clears showingTrackInfo so it
     * is not rebuilt after rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                m_trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(m_trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {

                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog so it is
                // built again for the next lookup; with no task running nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share shows in the action bar when enabled. The refresh item exists only when
     * needRefreshAction is set, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshIndicator();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base overload also receives the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Interrupts a running lookup and drops the service reference; unbinding happens in onStop.
     */
    @Override
    protected void onDestroy()
    {
        // Cancel the track lookup task if it exists
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean processed;

        switch (menuItem.getItemId())
        {
            // The entry only shows a toast; no jump is made.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // The list position is saved before a new expansion replaces the rows.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            // Repeat entries need a playlist; without one the item goes on to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;

            // The text comes from the service when it is prepared, with the stream URI added for
            // items that share it; otherwise from the playlist's current item; with neither, the
            // app name is used.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    // Append the stream URI if one is known
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUri())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = buildNowPlayingText(playlist.getCurrentItem());

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                processed = true;
                break;

            // Shuffle entries return false, so the base class also receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                processed = true;
                break;

            default:
                processed = false;
                break;
        }

        if (processed == false)
        {
            if (super.onOptionsItemSelected(menuItem))
                return true;
        }
        return processed;
    }

    /**
     * Saves the list position and play state on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Case 2 fills the info dialog, hiding each section whose text is empty. Case 3 starts the
     * lookup for gettingTrackInfoItem when the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                if (showingTrackInfo && m_trackInfoView != null)
                {
                    TextView trackTitleView = (TextView) m_trackInfoView.findViewById(R.id.title_text);
                    // An empty title shows track_has_no_title.
                    if (trackTitleView != null)
                        trackTitleView.setText((m_trackInfoTitle != null && m_trackInfoTitle.length() > 0)
                                ? m_trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeading = m_trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = m_trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) m_trackInfoView.findViewById(R.id.artist_text);
                    if (m_trackInfoArtist != null && m_trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null)
                        {
                            artistView.setText(m_trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = m_trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = m_trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) m_trackInfoView.findViewById(R.id.album_text);
                    if (m_trackInfoAlbum != null && m_trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null)
                        {
                            albumView.setText(m_trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = m_trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = m_trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) m_trackInfoView.findViewById(R.id.year_text);
                    if (m_trackInfoYear != null && m_trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null)
                        {
                            yearView.setText(m_trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = m_trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = m_trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) m_trackInfoView.findViewById(R.id.shoutcast_text);
                    if (m_trackInfoShoutcast != null && m_trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(m_trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = m_trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = m_trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) m_trackInfoView.findViewById(R.id.description_text);
                    if (m_trackInfoDescription != null && m_trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null)
                        {
                            descriptionView.setText(m_trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) m_trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the new text is laid out.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, m_trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                if (gettingTrackInfoItem != null)
                {
                    AudioItem item = gettingTrackInfoItem;
                    // Live streams fetch their info page, unless the URI equals lastBadHtml, in
                    // which case empty metadata is shown at once.
                    if (item.trackType.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            gettingTrackInfoItem = item;
                            TrackInfoHtmlListener metadataListener = new TrackInfoHtmlListener(this, item);
                            HtmlFetchTask fetchTask = new HtmlFetchTask(new Audio580789_StreamInfoListener(this, item));
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        gettingTrackInfoItem = item;
                        TrackInfoMetadataListener metadataListener = new TrackInfoMetadataListener(this, item);
                        // Assets are opened through the asset manager; other files go through
                        // CacheMetadataTask by URI.
                        if (item.isAsset())
                        {
                            AssetMetadataTask metadataTask = new AssetMetadataTask(new Audio580789_TagInfoListener(this, item));
                            trackInfoTask = metadataTask;
                            try
                            {
                                String uri = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // A playlist folder prefixes the asset name: folder "music" and
                                // uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves
                                // "a.mp3".
                                String assetUri = assetFolder != null && "".equals(assetFolder) == false
                                        ? assetFolder + "/" + uri : uri;
                                AssetFileDescriptor afd = getAssets().openFd(assetUri);
                                metadataTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // a fallback runnable is posted.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (uiHandler != null)
                                    uiHandler.post(new Audio580789_TrackInfoFallback(this, item));
                            }
                        }
                        else
                        {
                            CacheMetadataTask metadataTask = new CacheMetadataTask(new Audio580789_TagInfoListener(this, item));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (uiHandler != null)
                    uiHandler.post(new Audio580789_TrackInfoFailure(this));
                break;
        }
    }

    /**
     * Checks the radio items that match the saved shuffle and repeat modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the initial state of the shuffle mode radio buttons
        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        if (parentItem != null)
        {
            SubMenu children = parentItem.getSubMenu();
            if (children != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleMenuItem = children.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null)
                {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        // Set the initial state of the repeat mode radio buttons
        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null)
        {
            SubMenu children = parentItem.getSubMenu();
            if (children != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatMenuItem = children.findItem(id);
                if (repeatMenuItem != null)
                {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant sets the sound for the track in pendingTrackIndex; the pending pair is cleared
     * whatever the result, also for requests handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_PERMISSION_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case REQUEST_CODE_PERMISSION_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case REQUEST_CODE_PERMISSION_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Lists built only from resources are not refreshed on restart.
        if (playlistExpandable)
        {
            // Refresh the ads now
            AdManager.reset();

            // Expand again if the playlist was expanded; reload it if it was saved and is older than a day
            PlaylistStatus status = Audio580789_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistIfStale(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState)
    {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set while a configuration change keeps the instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the live dialog only while it is shown; otherwise no scroll
     * key is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfoItem);
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && m_trackInfoView != null)
        {
            View scrollView = m_trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                m_trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, m_trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, m_trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, m_trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, m_trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, m_trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, m_trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, m_trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        // The player type is read on each start. bindRequested keeps a second start before the
        // connection arrives from binding twice. Receivers are created and registered only when
        // null, which onStop ensures.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService service so it will be started if it is not already running.
        if (!audioBound && !bindRequested)
        {
            bindRequested = true;
            Intent playIntent = new Intent("com.melritor.novinasia.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.melritor.novinasia.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever cacheBound is false; its connection sets the flag.
        if (!cacheBound)
            bindService(new Intent("com.example.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Initialize audioServiceReceiver
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melritor.novinasia.broadcast.STATE_CHANGED");
            filter.addAction("com.melritor.novinasia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melritor.novinasia.broadcast.POSITION_CHANGED");
            filter.addAction("com.melritor.novinasia.broadcast.TRACK_CHANGED");
            filter.addAction("com.melritor.novinasia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Initialize ringtoneReceiver
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melritor.novinasia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melritor.novinasia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Initialize playlistReceiver
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melritor.novinasia.Audio580789.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melritor.novinasia.Audio580789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melritor.novinasia.Audio580789.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melritor.novinasia.Audio580789.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melritor.novinasia.Audio580789.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Update the UI
        updatePlayerUi();
    }

    @Override
    protected void onStop()
    {
        // Saves an expandable list unless the manager is already saving or expanding, cancels the
        // sync task, unbinds both services and unregisters the receivers. View references are
        // cleared so they are looked up again.
        super.onStop();

        if (playlistExpandable && Audio580789_PlaylistManager.isSavingOrExpanding(this) == false)
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audioService service, but do not let the service stop itself
        if (audioBound || bindRequested)
        {
            // Unbinds also when a bind was only requested, since bindService was called in both
            // cases.
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Release audioServiceReceiver
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Release ringtoneReceiver
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Release playlistReceiver
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink starts again when the service connects after a restart.
        stopStatusBlink();
        trackTitleView = null;
        seekBar = null;
        hideRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int themeColor, int accentColor)
    {
        // -1 means no theme colour; otherwise the controls background takes the toolbar colour,
        // and the accent goes to applyToolbarTheme.
        if (themeColor != -1)
        {
            toolbarColor = themeColor;
            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null)
            {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public final void onPlaylistItemClick(int position)
    {
        // Guard against the refresh item and any other non-track item
        if (position < 0)
            return;

        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id is the action and its item id the track position, which
     * onContextItemSelected reads back. The ringtone entry needs telephony; cache entries appear
     * only for downloadable tracks that are not live streams.
     */
    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || playlist.isValidIndex(position) == false)
            return;

        AudioItem currentItem = playlist.getItem(position);
        if (currentItem != null)
        {
            menu.setHeaderTitle(currentItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (this.ringtoneEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (this.notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (this.alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (this.shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        menu.add(14, position, 0, R.string.audio_context_menu_goto_track);
        menu.add(15, position, 0, R.string.audio_context_menu_play);
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_reset);
        if (currentItem != null && currentItem.isDownloadable() && !currentItem.trackType.isLiveStream())
        {
            menu.add(11, position, 0, R.string.audio_context_menu_cache_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_cache);
            menu.add(13, position, 0, R.string.audio_context_menu_stop_cache);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_cache);
        }
    }

// AudioPlayerActivity Methods

    private void applyToolbarTheme(int toolbarAccent)
    {
        // -1 resolves the active colour from the toolbar theme; without that theme attribute
        // activeColor keeps its previous value. The inactive colour is derived from the active one
        // and here applied only to the shuffle and repeat indicators.
        if (toolbarAccent == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                toolbarAccent = ThemeUtils.resolveActiveColor(ThemeUtils.themedContext(this, toolbarTheme));
                this.activeColor = toolbarAccent;
            }
        }
        else
        {
            this.activeColor = toolbarAccent;
        }
        inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.resolveInactiveColor(ThemeUtils.themedContext(this, toolbarTheme), this.activeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(this.activeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(this.activeColor);
        }

        ImageView previousImage = (ImageView) findViewById(R.id.prev);
        if (previousImage != null)
        {
            previousImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null)
        {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    private void expandPlaylist()
    {
        // Sends the resource array ids to the manager, which expands them into a list and answers
        // with PLAYLIST_EXPANDED or ERROR; the spinner shows until then.
        Intent expandIntent = new Intent("com.melritor.novinasia.Audio580789.PlaylistManager.action.EXPAND"
                , null, getApplicationContext(), Audio580789_PlaylistManager.class);

        // Store the playlist options for this activity
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio580789/playlist_1019752_783800_580789";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager's current playlist is set to a list built only with this activity's id, load
        // mode and saved modes before the service starts.
        Audio580789_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.melritor.novinasia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio580789_track_files);
        expandIntent.putExtra("com.melritor.novinasia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio580789_track_titles);
        expandIntent.putExtra("com.melritor.novinasia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio580789_track_descriptions);
        expandIntent.putExtra("com.melritor.novinasia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio580789_track_types);
        expandIntent.putExtra("com.melritor.novinasia.PlaylistManager.extra.FILENAME", "Audio580789_playlist.json");
        expandIntent.putExtra("com.melritor.novinasia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshIndicator();
    }

    private void loadPlaylistIfStale(long maxAge)
    {
        // Asks the manager to load the saved JSON file, passing maxAge in milliseconds; the answer
        // reaches PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.melritor.novinasia.Audio580789.PlaylistManager.action.LOAD"
                , null, this, Audio580789_PlaylistManager.class);
        loadIntent.putExtra("com.melritor.novinasia.PlaylistManager.extra.FILENAME", "Audio580789_playlist.json");
        loadIntent.putExtra("com.melritor.novinasia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    // Matches the given playlist to the state of the service playlist and hands it to the service
    private void syncServicePlaylist(Playlist newList)
    {
        // A service list that is a different list keeps playing and newList is not handed over.
        // For the same list that is not identical, newList's index moves to the service's track:
        // the service's own index is used if its item still matches the service's current item,
        // otherwise the item is searched in newList by item, then by URI. The service on "b.mp3"
        // at index 1 with newList holding it at 3 gives index 3.
        if (audioService != null && newList != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.checkState();

                if (serviceList.isIdentical(playlist) == false)
                {
                    if (serviceList.isSameList(newList) == false)
                        return;

                    // Find the index of the service's current track in the new playlist
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem()) == false)
                    {
                        AudioItem targetItem = audioService.getCurrentItem();
                        if (targetItem != null)
                        {
                            currentIndex = newList.indexOfItem(targetItem);
                            if (currentIndex == -1)
                                currentIndex = newList.indexOfUri(targetItem.uri);
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(currentIndex))
                        newList.setCurrentIndex(currentIndex);
                }

                // Set the cached playback state
                newList.playerState = audioService.getState();
            }

            // Also reached when the service holds no list.
            audioService.setPlaylist(newList);
            audioService.resumePosition = 0;
        }
    }

    private void playTrackAt(int trackIndex)
    {
        // The index moves even when nothing can play. The item is taken from the adapter; with no
        // adapter, no item or no service the call ends there.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // Don't bother if there is no service connection, or if we can't find the item.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (audioItem == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoResume(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.melritor.novinasia.extra.TRACK_INDEX", trackIndex);

        // Start the service to play this item and bind to it if not already bound
        startService(playIntent);
        // trackTitleView is cleared so the next title finds the view again. Without a binding the
        // play intent also binds, and onServiceConnected then refreshes the screen.
        trackTitleView = null;
        if (audioBound == false)
        {
            bindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
            updatePlayerUi();
    }

    private void refreshPlaylistAdapter()
    {
        // The adapter is created once and afterwards only given the new list; the scroll position
        // saved by savePlaylistState is restored.
        if (recyclerView == null)
            return;

        // Set up our playlist adapter if it isn't created yet
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio580789));
        }
        else
        {
            // Set the current playlist
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Check for a pending autoplay operation
        if (playlist != null && audioService != null)
        {
            // Autoplay runs only when the service is stopped, or paused on another list, so a
            // track already playing from this list is not restarted. autoPlayTrack is cleared
            // either way, autoPlayPending only when one of the two branches ran.
            if (autoPlayTrack >= 0)
            {
                boolean cachedPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() == true && cachedPlaylist == false))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean cachedPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() == true && cachedPlaylist == false))
                    playTrackAt(0);
            }
            else
            {
                return;
            }
            autoPlayPending = false;
        }
    }

    private void savePlaylist()
    {
        // The manager saves its current playlist, so the activity's list is made current before
        // the service starts.
        Intent saveIntent = new Intent("com.melritor.novinasia.Audio580789.PlaylistManager.action.SAVE"
                , null, this, Audio580789_PlaylistManager.class);
        saveIntent.putExtra("com.melritor.novinasia.PlaylistManager.extra.FILENAME", "Audio580789_playlist.json");
        Audio580789_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved, or 0 when none is. With a playlist its player
            // state and current index are stored too; commit writes synchronously.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

// Utility Methods

    private void setCurrentTimeText(String currentTime)
    {
        // The view is looked up once and then cached; onStop does not clear it.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void showRefreshIndicator()
    {
        // Without a menu item yet, remember to show the indicator once the menu is created
        if (refreshMenuItem != null)
        {
            // The spinner replaces the refresh icon until hideRefreshIndicator.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    private void hideRefreshIndicator()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        progressWhenReady = false;
    }

    /**
     * Blinking stops only once the time view has been found. The view is made visible so the
     * time shows steadily again.
     */
    private void stopStatusBlink()
    {
        if (statusBlinker != null && currentTimeView != null)
        {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayerUi()
    {
        boolean shown;
        int pos;
        String text;
        // The seek bar is looked up again on each call, since onStop clears it. Service on this
        // list and prepared fills duration, position, times and possibly the title; on this list
        // but not prepared only resets progress; otherwise the controls go to zero with the
        // no-track title.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when no view is cached,
                    // nothing was set, or the no-track string shows, so an error message stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);
                    pos = audioService.getDuration();
                    if (pos != -1)
                        text = TimeFormatter.format(pos);
                    else
                        text = "0:00";
                    setTotalTimeText(text);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. A drag seeks only while the service plays
                // this list, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                shown = audioService.isPlaying();
                updatePlayPauseButtons(shown);
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                text = getString(R.string.no_track);
                setTrackTitle(text);
                stopStatusBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void setSoundAs(int trackIndex, final int ringtoneType)
    {
        // Check for media mounted
        String mediaState = Environment.getExternalStorageState();

        // Checks run in order: mounted storage, a playlist, a valid index, a track that is not a
        // live stream and, for ringtones, telephony; each failure shows a toast.
        // SetRingtoneService then gets the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(mediaState))
        {
            if (this.playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (item.trackType.isLiveStream())
            {
                String description = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                Toast.makeText(this, description, Toast.LENGTH_LONG).show();
                return;
            }
            else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            {
                // Only the ringtone needs a device with telephony.
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            else
            {
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.melritor.novinasia.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.melritor.novinasia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.melritor.novinasia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(ringtoneIntent);
            }
        }
        else
        {
            String description = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, description, Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is kept even when no view is found, so the text survives until a view exists
        // or the state is saved.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only while playing and the service holds this list; the play
        // button shows otherwise.
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener
            , DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this)
        .setMessage(prompt)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener).create().show();
    }

    private String getSoundTypeName(int type)
    {
        // Only the three RingtoneManager types have names; any other type throws.
        int id;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                id = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                id = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                id = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(id);
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadataResponse)
    {
        // Clears the lookup state on the calling thread, then posts the display runnable to
        // uiHandler, so listeners on a background thread can call it.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler != null)
        {
            TrackInfoDisplayRunnable updateInfo = new TrackInfoDisplayRunnable(this);
            updateInfo.setAudioItem(item);
            updateInfo.setMetada(metadataResponse);
            uiHandler.post(updateInfo);
        }
    }

    /**
     * The fetch is over: the pending task and item are cleared, as showTrackInfo does.
     */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * New track info starts at the top of the dialog.
     */
    void updateTrackInfoViews()
    {
        m_trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built anew for the next track.
     */
    void prepareTrackInfoDialog()
    {
        removeDialog(2);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Change the audioService mode
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // Change the cached playlist mode
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Update the indicator button
        updateRepeatIndicator(repeatMode);

        // Save the new state
        SharedPreferences prefs = getPrefs();
        // The mode goes to the service, the local playlist, the indicator and the REPEAT_MODE
        // preference, which getRepeatMode reads back; menu entries pass a null message and show no
        // toast.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        int indicatorColor;
        // OFF uses the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in
        // the active colour, ALL_TRACKS the plain icon in the active colour.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorColor = activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = inactiveColor;
                    break;

            }
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Set the shuffle mode on the local playlist and shuffle it if turned on
        if (playlist != null)
        {
            // Turning shuffle on reorders the local list and redraws the rows; turning it off
            // leaves the order as it is.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        // Do the same for the service playlist (if found).
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            // The service list is shuffled only when its order differs from the local list, or
            // there is no local list, so a list shared by both is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || serviceList.hasSameOrder(playlist) == false))
                serviceList.shuffle();
        }

        // Update the button appearance
        updateShuffleIndicator(shuffleMode);

        // Save the new state
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // SHUFFLE keeps the current drawable and takes the active colour; other modes use the
        // shuffle icon in the inactive colour.
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int indicatorColor;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = inactiveColor;
                    break;

                case SHUFFLE:
                    indicatorColor = activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = inactiveColor;
                    break;
            }
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // PLAYLIST_MODE defaults to SEQUENTIAL, and a stored name that is not a ShuffleMode
            // makes valueOf throw. The playlist and service fallbacks apply only when no
            // preferences object is returned.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE"
                    , Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // REPEAT_MODE defaults to OFF and follows the same rules as getShuffleMode.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE"
                    , Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private SharedPreferences getPrefs()
    {
        // A preferences file shared by name, apart from getPreferences, which holds the list
        // position and play state.
        return getSharedPreferences("com.melritor.novinasia.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // Most screen updates rest on this: a service, a playlist, and the service holding the
        // same list.
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    private void showToast(String message)
    {
        // One Toast is reused, so a new message replaces the one on screen.
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
    {
        // Keeps the pending pair and, on OK, opens the system screen for changing system settings
        // for this package with request code 50, which onActivityResult handles.
        pendingPermissionCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        requestIntent.setData(Uri.parse("package:com.melritor.novinasia"));
                        startActivityForResult(requestIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener
                , new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

}

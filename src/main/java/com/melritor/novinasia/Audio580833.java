/*
 * Runs one audio playlist screen: it shows the track list and the transport controls, sends play,
 * pause, stop, previous and next to AudioService as intents, and redraws from the service's state
 * and its local broadcasts. The playlist is either built at once from resource arrays or, when it
 * is expandable, loaded, expanded and saved by Audio580833_PlaylistManager, whose broadcasts
 * replace the activity's playlist and merge it into the service. onStart binds AudioService and
 * AudioCacheService and registers three receivers, and onStop unbinds and unregisters them.
 * Shuffle and repeat modes are kept in shared preferences and copied onto both the local playlist
 * and the service playlist. Per-track context menu actions set a track as a ringtone, notification
 * or alarm sound behind a write-settings and then a storage permission step, share it, show its
 * metadata in a dialog, or manage its cached download.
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
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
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
 * Implements the adapter's click and context-menu callbacks itself, so refreshPlaylistView passes
 * this activity to the PlaylistAdapter three times, once for each role.
 */
public class Audio580833 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    private static boolean enabled;
    /**
     * Shared by every instance; isParentReachable delegates to it with this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker activityHelper;

    static {
        enabled = true;
        activityHelper = new AndromoActivity.ParentChecker();
    }

    /**
     * Obtained in onCreate. All three receivers below are registered on it in onStart and removed
     * in onStop, so they only hear broadcasts sent through the in-process bus while the activity
     * is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; methods here check it
     * for null, directly or through isPlayingThisPlaylist, before they use it.
     */
    private AudioService audioService;
    /**
     * Set in the cache connection callback and cleared on disconnect and in onStop; while it is
     * null the cache menu actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private PlayerType playerType;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound;
    /**
     * Marks that bindService has been called though the connection may not have arrived yet, so
     * onStart does not bind a second time and onStop still unbinds a pending binding.
     */
    private boolean bindRequested;
    private boolean cacheBound;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays; when true, the playlist
     * goes through the manager's load, expand and save actions instead of being built straight
     * from the resource arrays. Saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; set only along with playlistExpandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshItem is found. It is saved in the instance state, so a running
     * spinner survives recreation.
     */
    private boolean startProgressWhenReady;
    private boolean configChanging;
    /**
     * Phase of the pause blink: the next tick shows the label when this is true and hides it when
     * false.
     */
    private boolean blinkOn;
    /**
     * Track info dialog state. The strings fill dialog 2 in onPrepareDialog and are saved in
     * onSaveInstanceState; trackInfoItem is the track whose metadata is being fetched and
     * trackInfoTask the running fetch, and both are cleared when the result is shown or the fetch
     * is cancelled.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    BaseMetadataTask trackInfoTask;
    /**
     * Uri saved under the key "LastBad7Html"; when a live stream's uri equals it, onPrepareDialog
     * shows empty metadata instead of starting an HTML fetch. volatile makes a write from any
     * thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Which sound to set once permissions are granted: 1 ringtone, 2 notification, 3 alarm, -1
     * none. The same number is the context menu group and the permission request code, so
     * onRequestPermissionsResult can map the answer back to the type.
     */
    private int pendingPermissionType;
    /**
     * Playlist index of the track to set as a sound, or -1; it is kept with pendingPermissionType
     * across the permission dialogs and always cleared together with it.
     */
    private int pendingTrackIndex;
    /**
     * Track to start once both playlist and service are present, read from the launching intent's
     * "AutoPlayTrack" extra; -1 means none. Whichever of onServiceConnected and
     * refreshPlaylistView first runs with both present consumes it.
     */
    private int autoPlayTrack;
    /**
     * highlightColor colours the transport buttons, title and times; tintColor, from
     * resolveInactiveColor, colours the shuffle and repeat indicators when their mode is off.
     * applyThemeColors recomputes both.
     */
    private int highlightColor;
    private int tintColor;
    private int toolbarColor;
    int appNameId;
    private boolean autoPlayPending;
    /**
     * Last text given to setTrackTitle. It is compared with the no_track string to tell the idle
     * title from a real one, and it is saved across recreation.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Looked up on first use by the setters. onStop drops trackTitleView and seekBar, and
     * playTrack drops trackTitleView, so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu, or null while the menu has none or has not been created
     * yet.
     */
    private MenuItem refreshItem;
    /**
     * One Toast reused by showToast, so a new message replaces the text on screen instead of
     * queueing behind the previous one.
     */
    private Toast toast;
    /**
     * Local playlist. For an expandable list it stays null until the manager's loaded or expanded
     * broadcast arrives; after the hand-over in onServiceConnected it can be the very object the
     * service plays.
     */
    private Playlist playlist;
    private AudioCacheControl cacheHandle;
    /**
     * Drives the pause blink of the current-time label with the flip step built in the
     * constructor.
     */
    private BlinkTimer blinker;
    private CacheSyncTask cacheSyncTask;
    /**
     * Activities are constructed on the main thread, so this handler posts to the main queue;
     * showTrackInfo and the metadata fallbacks use it to reach the dialogs from any thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display, read in onCreate; -1 until then.
     */
    private int displayRotation;

    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Posts itself again every 1000 ms through seekBar.postDelayed while the service reports
     * playing; once playback stops, the chain ends after one last update.
     */
    private Runnable progressUpdater;

    /**
     * Sets the -1 sentinels (no pending permission, no auto-play track, unknown rotation, app name
     * not yet resolved), the default colours used until applyThemeColors runs, and every menu
     * option on. It then builds the two service connections, the blink step and the progress step,
     * which all reach back into this instance.
     */
    public Audio580833() {
        this.appNameId = -1;
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.highlightColor = 0xDFFFFFFF;
        this.tintColor = 0xDFFFFFFF;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkOn = false;
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The cast to ServiceBinder holds only when the service runs in this process and
                // returns its own binder object; serviceRef then yields the service itself.
                Audio580833.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio580833.this.serviceBound = true;
                // Redraws now that service state can be read, and restarts the blink that onStop
                // ended when this list is paused.
                Audio580833.this.refreshPlaybackUi();
                if (Audio580833.this.audioService != null && Audio580833.this.isPlayingThisPlaylist() && Audio580833.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio580833.this.startBlinking();
                }
                // Playlist hand-over. If the service already holds a non-empty list that
                // isSameList as ours, this activity adopts the service's object, so both share
                // one current index and one shuffle order. If the service holds nothing, it
                // receives ours. A different non-empty list in the service is left alone.
                if (Audio580833.this.playlist != null && Audio580833.this.audioService != null) {
                    final Playlist servicePlaylist = Audio580833.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio580833.this.playlist.isSameList(servicePlaylist)) {
                            Audio580833.this.playlist = servicePlaylist;
                            // Adopting the service's list resets its resumePosition and turns
                            // auto-resume off.
                            Audio580833.this.audioService.resumePosition = 0;
                            Audio580833.this.audioService.setAutoResume(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) Audio580833.this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio580833.this.audioService.setPlaylist(Audio580833.this.playlist);
                        Audio580833.this.audioService.resumePosition = 0;
                        Audio580833.this.audioService.setAutoResume(false);
                    }
                    // An index from the launching intent takes precedence over the plain auto-play
                    // flag, which starts track 0; each is cleared once used, so a later reconnect
                    // does not play it again.
                    if (Audio580833.this.autoPlayTrack >= 0) {
                        Audio580833.this.playTrack(Audio580833.this.autoPlayTrack);
                        Audio580833.this.autoPlayTrack = -1;
                        Audio580833.this.autoPlayPending = false;
                    } else if (Audio580833.this.autoPlayPending) {
                        Audio580833.this.playTrack(0);
                        Audio580833.this.autoPlayPending = false;
                    }
                }
                // The icons follow the saved preferences, which were copied onto the playlists
                // when they were built.
                Audio580833.this.updateShuffleIconAndRepeat();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio580833.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Obtained through the same in-process binder cast as the audio service.
                Audio580833.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio580833.this.cacheBound = true;
                // selectCache picks "audio_cache.dat" before loadAndMerge reads
                // "Audio580833_cache.dat", and the sync task starts only after both, so it
                // reconciles the merged entries.
                Audio580833.this.audioCacheService.selectCache("audio_cache.dat");
                Audio580833.this.audioCacheService.loadAndMerge("Audio580833_cache.dat");
                // A new task per connection. Its activity field is set before execute because
                // doInBackground reads the activity's fields; onStop cancels it.
                Audio580833.this.cacheSyncTask = new CacheSyncTask();
                Audio580833.this.cacheSyncTask.activity = Audio580833.this;
                Audio580833.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio580833.this.cacheBound = false;
                Audio580833.this.cacheHandle = null;
            }
        };
        // Blink step for the paused state. Each tick flips the current-time label between VISIBLE
        // and INVISIBLE. INVISIBLE keeps the label's space, so the row does not reflow on
        // every tick.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio580833.this.currentTimeView != null) {
                    Audio580833.this.currentTimeView.setVisibility(Audio580833.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                    Audio580833.this.blinkOn = !Audio580833.this.blinkOn;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Ends the chain when the service or the seek bar is gone, for example after
                // onStop has dropped seekBar.
                if (Audio580833.this.audioService == null) {
                    return;
                }
                if (Audio580833.this.seekBar == null) {
                    return;
                }
                final int position = Audio580833.this.audioService.getPosition();
                // getPosition gives -1 when there is no position; the bar then receives -1 and the
                // label shows 0:00.
                if (position != -1) {
                    Audio580833.this.seekBar.setProgress(position);
                    Audio580833.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio580833.this.seekBar.setProgress(position);
                    Audio580833.this.setCurrentTime("0:00");
                }
                // Only a playing service reschedules; pause or stop ends the 1000 ms loop until
                // refreshPlaybackUi posts it again.
                if (Audio580833.this.audioService.isPlaying()) {
                    Audio580833.this.seekBar.postDelayed(Audio580833.this.progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Builds the share line for one track. With title "Song", artist "Band" and year "1999" but no
     * album, the title becomes "Song (Band, 1999)"; if shouldShareUri is true the uri follows
     * after a space. With no title the uri alone is used, and a null item leaves the text empty.
     * The result always goes through the listening_to format string.
     */
    private String buildListeningText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present, and the present parts are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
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
                    title = details + ")";
                }
                if (item.shouldShareUri()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. It is handed an
     * empty playlist shell carrying the id, saved modes and owner class, plus the four resource
     * array ids, the json file name and a request to save after expanding. The PLAYLIST_EXPANDED
     * broadcast installs the result, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        final Intent action = new Intent("com.melritor.novinasia.Audio580833.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio580833_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio580833/playlist_1019752_783800_580833";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getSavedShuffleMode();
        builder.repeatMode = this.getSavedRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio580833_PlaylistManager.setCurrentPlaylist(builder.build());
        action.putExtra("com.melritor.novinasia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio580833_track_files);
        action.putExtra("com.melritor.novinasia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio580833_track_titles);
        action.putExtra("com.melritor.novinasia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio580833_track_descriptions);
        action.putExtra("com.melritor.novinasia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio580833_track_types);
        action.putExtra("com.melritor.novinasia.PlaylistManager.extra.FILENAME", "Audio580833_playlist.json");
        action.putExtra("com.melritor.novinasia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(action);
        this.startRefreshAnimation();
    }

    /**
     * Yields "audio_event": "Audio" lowercased plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other value throws
     * IllegalArgumentException; the callers here only pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(final int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(nameId);
    }

    /**
     * Asks the manager to load the saved json file, passing maxAgeMillis as the MAX_AGE_MILLISECS
     * extra; callers pass 86,400,000 (one day) or 0. The receiver handles PLAYLIST_LOADED, and
     * handles PLAYLIST_NOT_LOADED by starting a full expand.
     */
    private void loadPlaylistIfStale(final long maxAgeMillis) {
        final Intent action = new Intent("com.melritor.novinasia.Audio580833.PlaylistManager.action.LOAD", null, this, Audio580833_PlaylistManager.class);
        action.putExtra("com.melritor.novinasia.PlaylistManager.extra.FILENAME", "Audio580833_playlist.json");
        action.putExtra("com.melritor.novinasia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(action);
    }

    /**
     * Second gate of the set-as-sound flow, after write-settings. It stores the request, then
     * either asks for WRITE_EXTERNAL_STORAGE with the type number 1 to 3 as request code, first
     * showing an explanatory dialog when the platform says a rationale is due, or, when the
     * permission is already held, sets the sound at once and clears the pending state. Example:
     * type 3 with the permission held calls setTrackAsSound with TYPE_ALARM.
     */
    private void saveWithStoragePermission(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        // This branch runs when the permission is not yet held.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Any answer other than positive drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio580833.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio580833.this.pendingPermissionType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio580833.this.pendingPermissionType = -1;
                                Audio580833.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio580833.this.pendingPermissionType = -1;
                        Audio580833.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is due, so the request goes out directly and its answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
            return;
        }
        // The local numbers 1 to 3 are not RingtoneManager's constants: 3 maps to TYPE_ALARM,
        // whose value is 4.
        switch (pendingPermissionType) {
            case 1:
                this.setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist, the icon and
     * the REPEAT_MODE preference that getSavedRepeatMode reads back. commit writes synchronously,
     * so the value is stored before the toast appears.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the icon and the
     * PLAYLIST_MODE preference. Switching to SHUFFLE reorders the local list and redraws it;
     * switching to SEQUENTIAL only sets the field, with no reorder call here.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        final Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled separately only when there is no local list or
            // hasSameOrder reports that its order differs from the local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a
     * touch outside reaches the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Null or empty messages are ignored, so callers can pass null to change a mode silently, as
     * the options menu does.
     */
    private void showToast(final String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * Fills the track info fields from a finished fetch and shows dialog 2. The work is posted to
     * mainHandler so the dialogs are touched on the main thread whatever thread calls this. With
     * metadata, the title gets the current song after two line breaks and the stream section is
     * filled; without it only the item title remains. Artist, album and year are blanked, so those
     * sections stay hidden.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    Audio580833.this.removeDialog(3);
                    // The metadata is compared by identity with the object TrackMetadata.empty()
                    // returns, not by content.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        final String property = System.getProperty("line.separator");
                        String trackInfoTitle;
                        if (trackMetadata.getCurrentSong().length() > 0) {
                            trackInfoTitle = audioItem.title + property + property + trackMetadata.getCurrentSong();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        Audio580833.this.trackInfoTitle = trackInfoTitle;
                        // Stream section lines: online or offline by status, then current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, one per
                        // line.
                        Audio580833.this.trackInfoShoutcast = Audio580833.this.getString((trackMetadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + property
                                + Audio580833.this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + property
                                + Audio580833.this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + property
                                + Audio580833.this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + property
                                + Audio580833.this.getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    } else {
                        Audio580833.this.trackInfoTitle = audioItem.title;
                        Audio580833.this.trackInfoShoutcast = "";
                    }
                    Audio580833.this.trackInfoArtist = "";
                    Audio580833.this.trackInfoAlbum = "";
                    Audio580833.this.trackInfoYear = "";
                    Audio580833.this.trackInfoDescription = audioItem.description;
                    Audio580833.this.trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the view only when it is set.
                    Audio580833.this.showingTrackInfo = true;
                    Audio580833.this.showDialog(2);
                    Audio580833.this.isChangedBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; with lastBadHtml null, any
     * non-null uri counts as changed.
     */
    private boolean isChangedBadHtml(final String anObject) {
        return anObject != null && !anObject.equals(this.lastBadHtml);
    }

    /**
     * The fetch is over and the previous info dialog goes, so the next one is built anew.
     */
    void dismissTrackInfoDialog() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        this.removeDialog(2);
    }

    /**
     * New track info starts at the top of the dialog.
     */
    void applyTrackInfoValues() {
        this.trackInfoScrollY = 0;
    }

    /**
     * The tracks carry no album art, so the info dialog shows none and there is nothing to update.
     */
    void updateAlbumArt() {
    }

    /**
     * False when the cache service is unbound or the uri is null or empty; otherwise it checks on
     * disk for the path returned by getCachePath.
     */
    private boolean cachedFileExists(final String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getCachePath(uri)).exists();
    }

    /**
     * Computes the control colours and applies them. A color of -1 means take the active colour of
     * the toolbar theme; any other value is used as is. The tint starts equal to the highlight and
     * becomes resolveInactiveColor of it when the toolbar theme attribute resolves. The int -1 is
     * the same value as opaque white, so that colour also takes the theme path.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.highlightColor = ThemeUtils.resolveActiveColor(ThemeUtils.themedContext(this, themeId));
            }
        } else {
            this.highlightColor = color;
        }
        this.tintColor = this.highlightColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.resolveInactiveColor(ThemeUtils.themedContext(this, toolbarTheme), this.highlightColor);
        }
        // Transport buttons, title and times take the highlight; the shuffle and repeat indicators
        // take the tint, which updateShuffleIcon and updateRepeatIcon set again per mode when they
        // run.
        final ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.highlightColor);
        }
        final TextView time = (TextView) this.findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.highlightColor);
        }
        final ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.highlightColor);
        }
    }

    /**
     * Starts a track by index. The local cursor moves first, even when nothing plays; play is sent
     * only if the adapter has an item at that index and the service reference exists. The playlist
     * is handed to the service before the play intent, so the index in TRACK_INDEX refers to the
     * list just handed over.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.melritor.novinasia.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi take the branch that rewrites
            // the title from getNowPlayingText.
            this.trackTitleView = null;
            // Without a bound service, binds with the same intent and leaves the redraw to
            // onServiceConnected.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. When the service plays this
     * playlist and is prepared, the bar's maximum is the duration and the progress loop starts if
     * playing; when not prepared the bar sits at 0. Otherwise everything returns to the idle look
     * with the no_track title and the list is redrawn. The seek bar is looked up on each call
     * because onStop drops it.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when there is no cached view, no status yet, or
                    // the idle text; a real title such as an error message set by the receiver
                    // stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Each call installs a new listener in place of the last. Only user drags seek,
                // and only while this playlist is the one playing; the label follows the thumb
                // either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio580833.this.audioService != null) {
                            if (Audio580833.this.isPlayingThisPlaylist()) {
                                Audio580833.this.audioService.seekTo(progress);
                            }
                            Audio580833.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index, in this activity's own preferences; refreshPlaylistView scrolls back to
     * listIndex.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            // getPreferences(MODE_PRIVATE) is private to this activity class, unlike getAudioPrefs, which
            // holds the shuffle and repeat modes.
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager and asks it to save to the json file; the receiver
     * listens for PLAYLIST_SAVED and ERROR.
     */
    private void savePlaylistFile() {
        final Intent action = new Intent("com.melritor.novinasia.Audio580833.PlaylistManager.action.SAVE", null, this, Audio580833_PlaylistManager.class);
        action.putExtra("com.melritor.novinasia.PlaylistManager.extra.FILENAME", "Audio580833_playlist.json");
        Audio580833_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(action);
    }

    /**
     * Looks the label up once and keeps it; if the layout has no such view, the text is dropped.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Checks in order before passing the work to SetRingtoneService: external storage mounted, a
     * playlist present, a valid index with an item, a track that is not a live stream, and
     * telephony when the type is a ringtone. Each failed check shows its own long toast and stops.
     * The service receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(final int index, final int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds go
                    // ahead on devices without it.
                    if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.melritor.novinasia.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.melritor.novinasia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.melritor.novinasia.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * With the menu item present, swaps in the progress layout as its action view; without it,
     * records the request so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshAnimation() {
        boolean startProgressWhenReady = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Needs the label to be known, because the blink can leave it INVISIBLE and stopping must make
     * it VISIBLE again.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Used on stop: finds the seek bar again if onStop dropped it, then zeroes the bar and the
     * label.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * SEQUENTIAL resets the drawable and uses the tint; SHUFFLE keeps the current drawable and
     * uses the highlight.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                case SHUFFLE:
                    color = this.highlightColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the repeat drawable and ONE_TRACK the repeat-one drawable; OFF ends
     * with the tint and the other two with the highlight.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.highlightColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.highlightColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads both modes from preferences, not from the playlists, so the icons follow the user's
     * last choice.
     */
    private void updateShuffleIconAndRepeat() {
        this.updateShuffleIcon(this.getSavedShuffleMode());
        this.updateRepeatIcon(this.getSavedRepeatMode());
    }

    /**
     * Pause is shown only when playing is true and the service is playing this playlist. The other
     * button gets GONE, so the two share one slot.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the text as statusText even when the view is missing, so later comparisons and the
     * saved state still see it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Installs the current playlist in the list and restores the saved scroll row. The adapter is
     * created on the first call and only given the new list afterwards. Then, with both a playlist
     * and the service present, a pending auto-play starts when the service is stopped, or paused
     * on a different list; a paused playback of this same list is left alone. The auto-play index
     * is consumed either way.
     */
    private void refreshPlaylistView() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio580833));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSameList(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSameList(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * One fixed preferences file holds the shuffle and repeat modes; getSavedShuffleMode and
     * getSavedRepeatMode read them and the two setters write them.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.melritor.novinasia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default. valueOf throws IllegalArgumentException for a stored
     * name that matches no constant. The playlist and service fallbacks are reached only when
     * getAudioPrefs yields null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        Playlist.RepeatMode repeatMode;
        if (audioPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (audioPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * The guard for treating the service as ours: true only when both exist and the service's
     * playlist isSameList as the local one.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameList(this.audioService.getPlaylist());
    }

    /**
     * A device without a TelephonyManager is counted as having telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier releases have no such runtime
     * check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First gate of the set-as-sound flow when write-settings access is missing. It stores the
     * request and, on OK, opens the system screen for this package's write-settings access with
     * request code 50, which onActivityResult picks up; any other answer or a cancel clears the
     * pending state.
     */
    private void requestWriteSettingsThenSave(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri names this app, so the settings screen opens on its
                        // entry.
                        intent.setData(Uri.parse("package:com.melritor.novinasia"));
                        Audio580833.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio580833.this.pendingPermissionType = -1;
                        Audio580833.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio580833.this.pendingPermissionType = -1;
                Audio580833.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void merge(final Playlist newPlaylist) {
        // With no service playlist, the new one is handed over as is. When the service list is not
        // identical to the local one but isSameList as the new one, the new list's cursor moves to
        // the service's track: the service list's current index if its item matches the current
        // item, else a search by item and then by uri. Example: the service is at index 4 of an
        // older copy whose item 4 is not the current item; that item is found at 6 in the new
        // list, so the cursor becomes 6.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        // A list that is not the same stays with the service, and nothing is
                        // handed over.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the hand-over.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    @Override
    public final void onPlaylistItemClick(final int index) {
        // Negative indexes are ignored; any other row starts through playTrack.
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. The group id names the action and the item id carries the track
     * index, which is how onContextItemSelected learns both. The info entry needs an item,
     * set-as-sound and share entries follow the menu flags, the ringtone entry also needs
     * telephony, and cache entries appear only for downloadable tracks that are not live streams.
     */
    @Override
    public final void onCreatePlaylistContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            contextMenu.add(14, index, 0, R.string.audio_context_menu_goto_track);
            contextMenu.add(15, index, 0, R.string.audio_context_menu_play);
            contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
            contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
            contextMenu.add(18, index, 0, R.string.audio_context_menu_reset);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                contextMenu.add(11, index, 0, R.string.audio_context_menu_cache_and_play);
                contextMenu.add(12, index, 0, R.string.audio_context_menu_cache);
                contextMenu.add(13, index, 0, R.string.audio_context_menu_stop_cache);
                contextMenu.add(19, index, 0, R.string.audio_context_menu_delete_cache);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio580833_activity_title);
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
        // Class names of the parent screens, from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return Audio580833.activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Return from the write-settings screen: if access is now granted and a request is
        // pending, the flow moves on to the storage permission step; if not, the request is
        // dropped. Other request codes go only to the superclass.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.saveWithStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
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
     * Control bar clicks. Play hands the playlist to the service and starts from the playlist's
     * current index, or 0 without a playlist. Previous and next go to the service only while it
     * plays this list; otherwise they just move the local cursor and redraw, so the choice plays
     * on the next Play. Shuffle toggles from the saved mode, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.melritor.novinasia.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melritor.novinasia.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (this.getSavedRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context menu choices by group id, with the item id as the track index. Choices
     * whose preconditions fail still return true, so the event ends here; unknown groups and an
     * item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    // Setting a sound needs write-settings access first and storage permission
                    // second; without write access the flow detours through the system settings
                    // screen.
                    if (this.canWriteSettings()) {
                        this.saveWithStoragePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsThenSave(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveWithStoragePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsThenSave(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveWithStoragePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsThenSave(3, itemId);
                    }
                }
                return true;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem shareItem = this.playlist.getItem(itemId);
                        if (shareItem != null) {
                            String text = this.buildListeningText(shareItem);
                            // An empty share text falls back to listening_to with the app name.
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppColors.getAppName(this, this.appNameId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            case 6:
                if (this.playlist != null) {
                    final AudioItem infoItem = this.playlist.getItem(itemId);
                    if (infoItem != null) {
                        infoItem.trackType.isLiveStream();
                        // The item is stored before showDialog(3) because onPrepareDialog reads
                        // trackInfoItem to choose and start the fetch.
                        this.trackInfoItem = infoItem;
                        this.showDialog(3);
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    // Cache and play: a PendingIntent for AudioService's PLAY action is built and
                    // passed along with the download request as its autoplay intent. It carries
                    // the track index, playlist id, the manager's action prefix, the title when
                    // known, and a nested PendingIntent for the manager's load action on the json
                    // file.
                    final AudioItem cacheItem = this.playlist.getItem(itemId);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.trackType.isLiveStream()) {
                        // The platform treats PendingIntents whose intents differ only in extras
                        // and that share a request code as one token, and flag 0 keeps an existing
                        // token with its old extras, so each gets a request code from
                        // IdGenerator.nextId.
                        final int requestCode = IdGenerator.nextId();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = cacheItem.title;
                        final Intent playIntent = new Intent("com.melritor.novinasia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.melritor.novinasia.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.melritor.novinasia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.melritor.novinasia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.melritor.novinasia.extra.PLAYLIST_MANAGER_PREFIX", Audio580833_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.melritor.novinasia.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio580833_PlaylistManager.createLoadIntent(this, "Audio580833_playlist.json");
                        playIntent.putExtra("com.melritor.novinasia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with the same uri and
                            // autoplay intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(cacheItem.uri, false, true, service);
                            } else {
                                final Intent downloadIntent = new Intent("com.example.app.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.app.extra.FROM_URI", cacheItem.uri);
                                downloadIntent.putExtra("com.example.app.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    final AudioItem downloadItem = this.playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
                        // Download only: queued on the bound service or sent as a DOWNLOAD intent
                        // with AUTOPLAY false.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(downloadItem.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.example.app.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.example.app.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("com.example.app.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem currentItem = this.playlist.getItem(itemId);
                    if (currentItem != null) {
                        this.audioCacheService.cancelDownload(currentItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                // Go to track and play both start the track through playTrack.
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop apply only when the row is the current track of the list the
                // service is playing; a choice on any other row changes nothing.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Reset rewinds the playing track to 0 and clears its stored cache progress;
                    // for any other row only the cache progress is cleared, which needs the cache
                    // service. The list is redrawn only when something changed.
                    if (this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (this.playlist != null) {
                    // Deletes the cached copy directly, or through a DELETE intent when the cache
                    // service is not bound.
                    final AudioItem removeItem = this.playlist.getItem(itemId);
                    if (removeItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(removeItem.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.example.app.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.example.app.extra.FROM_URI", removeItem.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Sets up the controls and list, restores track info and menu state from the bundle, reads the
     * auto-play index from the intent, then obtains the playlist. With the manager idle, an
     * expandable list is loaded from its file with a one-day age limit (86,400,000 ms), or 0 when
     * track info is showing or being restored, and any other list is built from the four resource
     * arrays at once. With the manager busy, its pending broadcast supplies the list and only a
     * running expand restarts the spinner.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio580833_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id set in its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that item changes do not alter the list view's own
        // size, which saves layout passes.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // Resolved once; appNameId is later given to AppColors.getAppName for the fallback share
        // text.
        if (this.appNameId == -1) {
            this.appNameId = AppColors.getAppIconResId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            // A parcelled item means a fetch was under way when the state was saved, which also
            // counts as restoring track info.
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audio580833_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio580833_track_types, R.array.Audio580833_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylistIfStale(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio580833/playlist_1019752_783800_580833";
                final Playlist.Builder trackBuilder = builder.fromResources(this, R.array.Audio580833_track_files, R.array.Audio580833_track_titles, R.array.Audio580833_track_descriptions, R.array.Audio580833_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = this.getSavedShuffleMode();
                trackBuilder.repeatMode = this.getSavedRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                // Built synchronously from the resource arrays, so the list is shown at once
                // without waiting for any broadcast.
                this.playlist = trackBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                // On a fresh start with the manager busy the two flags are computed here; after
                // recreation they come from the bundle.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio580833_track_types, R.array.Audio580833_track_files);
            }
            if (Audio580833_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner goes into contentAdLayout; onDelayedAdLoad loads it again there.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info view and 3 the indeterminate progress shown while
     * metadata is fetched. The platform creates each id once until removeDialog, and calls
     * onPrepareDialog on every show, which refills dialog 2 and starts a fetch for dialog 3.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio580833.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio580833.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait cancels the fetch and removes the dialog, so the next
                // request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio580833.this.trackInfoTask != null) {
                            Audio580833.this.trackInfoTask.cancel(true);
                            Audio580833.this.trackInfoTask = null;
                            Audio580833.this.trackInfoItem = null;
                            Audio580833.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, pins the share item to the action bar when enabled (2 is
     * SHOW_AS_ACTION_ALWAYS) and keeps the refresh item only when needRefreshAction is set. A
     * spinner requested before the menu existed starts now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata fetch and drops the item and service references before the
        // activity goes.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu. Refresh stores the scroll state and re-expands the playlist. Repeat choices
     * need a playlist and otherwise fall through to the superclass. Stop sends the service's stop
     * action when a service reference exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.refresh) {
            this.savePlaybackState();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (itemId == R.id.share) {
            // Share text comes from the service's now-playing text while it is prepared, plus the
            // uri when shouldShareUri allows, or else from the playlist's current item. Example:
            // now-playing "Song" with a shareable uri gives listening_to of "Song", then a space
            // and the uri; an empty result falls back to listening_to with the app name.
            String text = "";
            if (this.audioService != null && this.audioService.isPrepared()) {
                final String nowPlaying = this.audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                    text = this.getString(R.string.listening_to, nowPlaying);
                }
                final AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.shouldShareUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                text = this.buildListeningText(this.playlist.getCurrentItem());
            }
            final String shareText = text.length() == 0
                    ? this.getString(R.string.listening_to, AppColors.getAppName(this, this.appNameId)) : text;
            final Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(intent);
            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (itemId == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
        } else {
            handled = false;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves scroll and playback position each time the screen leaves the foreground.
     * configChanging is cleared here, and onRetainCustomNonConfigurationInstance, which the
     * platform calls after onPause when recreating, sets it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configChanging = false;
    }

    /**
     * For dialog 2, fills the view from the track info fields; for dialog 3, starts the fetch
     * whose result closes it.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, Shoutcast, description) is shown with its heading and
        // divider only when its text is non-empty. GONE removes all three from the layout.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String trackInfoTitle;
                    // A null or empty title shows the track_has_no_title string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackInfoTitle = this.trackInfoTitle;
                    } else {
                        trackInfoTitle = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(trackInfoTitle);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling at once would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio580833.this.trackInfoScrollY);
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
            return;
        }
        if (id == 3) {
            // Chooses how to fetch metadata: a live stream through HtmlFetchTask unless its uri
            // equals lastBadHtml, in which case empty metadata is shown at once; an asset through
            // AssetMetadataTask on a descriptor opened from the app's assets; anything else
            // through CacheMetadataTask with the uri. With no item, a failure runnable is posted
            // instead.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.trackType.isLiveStream()) {
                    if (this.isChangedBadHtml(trackInfoItem.uri)) {
                        this.trackInfoItem = trackInfoItem;
                        final Audio580833_StreamInfoListener htmlCallback = new Audio580833_StreamInfoListener(this, trackInfoItem);
                        final HtmlFetchTask htmlFetchTask = new HtmlFetchTask(htmlCallback);
                        this.trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{trackInfoItem.uri});
                        return;
                    }
                    this.showTrackInfo(trackInfoItem, TrackMetadata.empty());
                    return;
                }
                this.trackInfoItem = trackInfoItem;
                final Audio580833_TagInfoListener metadataCallback = new Audio580833_TagInfoListener(this, trackInfoItem);
                if (trackInfoItem.isAsset()) {
                    final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataCallback);
                    this.trackInfoTask = assetMetadataTask;
                    try {
                        final String uri = trackInfoItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is folder and uri joined with "/", or the uri alone when
                        // the folder is null or empty. Example: folder "audio" and uri "a.mp3"
                        // give "audio/a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        // If the asset cannot be opened, the fetch state is cleared and the
                        // fallback runnable is posted to the main thread.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Audio580833_TrackInfoFallback(this, trackInfoItem));
                        }
                        return;
                    }
                }
                final CacheMetadataTask cacheMetadataTask = new CacheMetadataTask(metadataCallback);
                this.trackInfoTask = cacheMetadataTask;
                cacheMetadataTask.execute(new String[]{trackInfoItem.uri});
                return;
            }
            if (this.mainHandler != null) {
                this.mainHandler.post(new Audio580833_TrackInfoFailure(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the radio entries that match the saved modes each time the menu is shown; a
        // repeat value other than ONE_TRACK or ALL_TRACKS checks the Off entry.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleId;
                if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                } else {
                    shuffleId = R.id.shuffle_mode_on;
                }
                final MenuItem shuffleChoice = shuffleMenu.findItem(shuffleId);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatId;
                switch (this.getSavedRepeatMode()) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem repeatChoice = repeatMenu.findItem(repeatId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Answer to the storage permission request. Codes 1 to 3 are the pending types; a grant
        // sets the pending track as that sound, and a denial does nothing more. The pending state
        // is cleared after any code, so a later answer cannot reuse it.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to a stopped screen with an expandable list, the manager's saved status
        // decides: EXPANDED starts a fresh expand and SAVED a load with the one-day age limit;
        // other statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus playlistStatus = Audio580833_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Saves the track info state and menu flags under the keys onCreate reads back. The info
        // dialog's scroll offset is read from the live view while it is showing, so the reopened
        // dialog returns to the same spot through onPrepareDialog's posted scroll.
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Binds the audio service with a START intent unless it is bound or a bind is pending,
        // binds the cache service, registers the three receivers if absent, then redraws from
        // whatever service reference is held.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.melritor.novinasia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melritor.novinasia.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent("com.example.app.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.melritor.novinasia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melritor.novinasia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melritor.novinasia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melritor.novinasia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melritor.novinasia.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.melritor.novinasia.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.melritor.novinasia.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.melritor.novinasia.Audio580833.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.melritor.novinasia.Audio580833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.melritor.novinasia.Audio580833.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.melritor.novinasia.Audio580833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.melritor.novinasia.Audio580833.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding it; the
        // remaining steps release what onStart acquired.
        if (this.playlistExpandable && !Audio580833_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            // Unbinding also covers a bind still pending, which bindRequested marks; both flags
            // reset so the next onStart binds again.
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The blink starts again when the service connects after a restart.
        this.stopBlinking();
        // Cached views are dropped so the next start looks them up again, and the spinner is
        // stopped.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        // Colours the control bar with the toolbar background, skipped when it is -1, and
        // reapplies the control colours from the text colour, where -1 again means resolve from
        // the theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.melritor.novinasia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melritor.novinasia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the playlist manager's answers. LOADED and EXPANDED install the manager's current
     * playlist with the saved modes, merge it into the service and redraw the list; LOADED also
     * saves it back and redraws the player, and EXPANDED stops the spinner. NOT_LOADED falls back
     * to a full expand, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.melritor.novinasia.Audio580833.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old local list before it is replaced: hand over only when
                // the service exists and has no list or one that isSameList as ours. Example: the
                // service plays a list that is not the same as ours, so handToService is false and
                // that list is left alone.
                boolean handToService = true;
                if (Audio580833.this.audioService == null
                        || Audio580833.this.audioService.getPlaylist() != null && !Audio580833.this.audioService.getPlaylist().isSameList(Audio580833.this.playlist)) {
                    handToService = false;
                }
                final Playlist.RepeatMode savedRepeatMode = Audio580833.this.getSavedRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = Audio580833.this.getSavedShuffleMode();
                final Playlist currentPlaylist = Audio580833_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio580833.this.playlist = currentPlaylist;
                    Audio580833.this.playlist.repeatMode = savedRepeatMode;
                    Audio580833.this.playlist.shuffleMode = savedShuffleMode;
                    // merge runs with this.playlist already pointing at the new list.
                    Audio580833.this.merge(Audio580833.this.playlist);
                    Audio580833.this.refreshPlaylistView();
                    Audio580833.this.updateShuffleIconAndRepeat();
                    Audio580833.this.savePlaylistFile();
                    if (handToService) {
                        Audio580833.this.audioService.setPlaylist(Audio580833.this.playlist);
                        Audio580833.this.audioService.resumePosition = 0;
                    }
                    Audio580833.this.refreshPlaybackUi();
                    if (Audio580833.this.audioService != null && Audio580833.this.isPlayingThisPlaylist()
                            && Audio580833.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A paused playback of the freshly installed list restarts the blink.
                        Audio580833.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.melritor.novinasia.Audio580833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio580833.this.expandPlaylist();
                return;
            }
            if ("com.melritor.novinasia.Audio580833.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handToService = true;
                if (Audio580833.this.audioService == null
                        || Audio580833.this.audioService.getPlaylist() != null && !Audio580833.this.audioService.getPlaylist().isSameList(Audio580833.this.playlist)) {
                    handToService = false;
                }
                final Playlist.RepeatMode savedRepeatMode = Audio580833.this.getSavedRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = Audio580833.this.getSavedShuffleMode();
                final Playlist currentPlaylist = Audio580833_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio580833.this.playlist = currentPlaylist;
                    Audio580833.this.playlist.repeatMode = savedRepeatMode;
                    Audio580833.this.playlist.shuffleMode = savedShuffleMode;
                    Audio580833.this.merge(Audio580833.this.playlist);
                    Audio580833.this.refreshPlaylistView();
                    Audio580833.this.updateShuffleIconAndRepeat();
                    if (handToService) {
                        Audio580833.this.audioService.setPlaylist(Audio580833.this.playlist);
                        Audio580833.this.audioService.resumePosition = 0;
                    }
                }
                Audio580833.this.stopRefreshAnimation();
                return;
            }
            if (!"com.melritor.novinasia.Audio580833.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.melritor.novinasia.Audio580833.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.melritor.novinasia.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws IllegalArgumentException for a status string that matches no
                    // constant.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio580833.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies the audio service's broadcasts to the controls, but only while the service plays
     * this activity's playlist; while it plays any other list, every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio580833.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.melritor.novinasia.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.melritor.novinasia.extra.STATE");
                intent.getIntExtra("com.melritor.novinasia.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title with Pause and a zeroed bar; Stopped zeroes the
                // bar and blanks a real title; Playing redraws fully; Paused shows Play and starts
                // the blink. The list is redrawn for every state so the rows follow the new state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio580833.this.audioService != null) {
                            Audio580833.this.setTrackTitle(Audio580833.this.audioService.getNowPlayingText());
                        }
                        Audio580833.this.updatePlayPauseButtons(true);
                        Audio580833.this.stopBlinking();
                        if (Audio580833.this.seekBar != null) {
                            Audio580833.this.seekBar.setProgress(0);
                        }
                        Audio580833.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio580833.this.resetProgress();
                        Audio580833.this.updatePlayPauseButtons(false);
                        Audio580833.this.stopBlinking();
                        if (Audio580833.this.statusText != null && !Audio580833.this.statusText.equals(Audio580833.this.getString(R.string.no_track))) {
                            Audio580833.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio580833.this.refreshPlaybackUi();
                        Audio580833.this.updatePlayPauseButtons(true);
                        Audio580833.this.stopBlinking();
                        break;
                    case Paused:
                        Audio580833.this.updatePlayPauseButtons(false);
                        Audio580833.this.startBlinking();
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Audio580833.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.melritor.novinasia.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio580833.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.melritor.novinasia.extra.SEEK_POSITION", 0);
                    Audio580833.this.seekBar.setProgress(position);
                    Audio580833.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.melritor.novinasia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.melritor.novinasia.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // While the service is stopped, a non-empty text blanks a real title instead
                    // of showing it; an empty or missing text shows no_track. Example: service
                    // Stopped, statusText "Song" and new text "Song" give an empty title.
                    if (Audio580833.this.audioService != null && Audio580833.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio580833.this.statusText != null
                            && !Audio580833.this.statusText.equals(Audio580833.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio580833.this.getString(R.string.no_track);
                }
                Audio580833.this.setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.melritor.novinasia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.melritor.novinasia.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast shows the service's message as the title, when it carries
                // one.
                final String errorMessage = intent.getStringExtra("com.melritor.novinasia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio580833.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; doInBackground reads the activity's fields
         * from the worker thread.
         */
        Audio580833 activity;

        /**
         * Walks every playlist item the cache tracks and makes its entry agree with the disk: a
         * cached flag without an existing file is cleared, and a DOWNLOADED entry is flagged
         * cached if its file exists or reset to NONE if not. With the service present it also
         * re-queues QUEUED downloads when online, marks PLAYING or STREAMING entries STOPPED
         * unless they are the current track of this list, and writes the current item's live
         * state. It stops early on cancel and returns whether any entry changed.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean storageAvailable = NetworkUtils.isStorageAvailable();
                final boolean connected = NetworkUtils.isAvailable();
                if (this.activity.audioService != null) {
                    final boolean playingThisPlaylist = this.activity.playlist.isSameList(this.activity.audioService.getPlaylist());
                    // When another list is playing, the comparison item is AudioItem.empty(), and
                    // the current-item branch below also requires playingThisPlaylist.
                    final AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && this.activity.cachedFileExists(uri))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cachedFileExists(uri)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Re-queueing is skipped offline and for live or non-downloadable
                                // tracks, and it does not count as a change.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other service state it is left as it is and the
                            // loop moves on.
                            if (playingThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the disk check runs, and no play states are
                    // touched.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && this.activity.cachedFileExists(uri)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.cachedFileExists(uri)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Redraws the list on the main thread only when an entry changed and the task was not
            // cancelled.
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.playlistView != null) {
                final RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

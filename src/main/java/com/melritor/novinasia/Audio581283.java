/*
 * An activity that lists one playlist of audio tracks and drives playback through a bound audio
 * service, with a second bound service that keeps a download cache for the same tracks. The
 * playlist is either built straight from resource arrays or obtained from a playlist manager
 * service that loads, expands and saves it and answers with local broadcasts, which
 * PlaylistManagerReceiver handles. Playback commands go out as startService intents, and state,
 * position, title and error updates come back as local broadcasts that AudioServiceReceiver turns
 * into seek bar, time, title and play/pause changes. Bindings and receivers are set up in onStart
 * and released in onStop. Shuffle and repeat choices persist in shared preferences. Ringtone-type
 * actions from the context menu pass through a write-settings step and a storage-permission step,
 * with the chosen action and track carried between callbacks in pendingRequestCode and
 * pendingItemIndex.
 */
package com.melritor.novinasia;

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

import com.melritor.novinasia.Playlist.AdvanceReason;
import com.melritor.novinasia.Playlist.RepeatMode;
import com.melritor.novinasia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar buttons, and it is also the item
 * click listener and context menu creator that refreshPlaylistView passes to the PlaylistAdapter
 * it builds.
 */
public class Audio581283 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

	/**
	 * Lowercases the type prefix and appends a suffix, giving "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean defaultEnabled = true;

	/**
	 * One checker is shared by every instance and is queried only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Holds -1 until onCreate replaces it with the app icon resource id, which the share fallbacks
	 * then pass to AppColors.getAppName.
	 */
	int defaultArtResId = -1;
	/**
	 * Carries the chosen sound action (1 ringtone, 2 notification, 3 alarm) across the permission
	 * dialog, the system write-settings screen and the permission result callback; -1 means
	 * nothing is pending, and every finishing or refusing path resets it to -1.
	 */
	private int pendingRequestCode = -1;
	/**
	 * The playlist index that goes with pendingRequestCode, reset to -1 together with it.
	 */
	private int pendingItemIndex = -1;
	/**
	 * Re-read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set true when the system retains a non-configuration instance, and false again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True when the track resources describe a playlist the manager must expand. It decides
	 * whether onCreate loads from the cache, whether onRestart re-expands or reloads, and whether
	 * onStop saves. It survives recreation through the instance state.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When set, the next service connection or playlist view refresh starts track 0, unless
	 * autoPlayIndex asks for a specific track first. Both consumers clear it.
	 */
	private boolean refreshPending;
	/**
	 * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes that
	 * item.
	 */
	private boolean needsRefresh;
	/**
	 * Marks that the refresh spinner was requested before the menu item existed, so
	 * onCreateOptionsMenu can show it once the item is created. It is also saved across
	 * recreation.
	 */
	private boolean progressStarted;
	private MenuItem refreshMenuItem;

	/**
	 * True while the track info dialog (id 2) is on screen; both dialog dismiss paths clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied when the
	 * dialog is prepared, so a recreated dialog reopens at the same place.
	 */
	int trackInfoScrollY;
	/**
	 * The inflated info layout, created once per dialog 2 instance in onCreateDialog and searched
	 * by onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * The metadata fetch in flight, kept so the wait dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	BaseMetadataTask pendingTask;
	/**
	 * The track whose info is being fetched; set before showDialog(3) and cleared when the result
	 * arrives or the fetch is abandoned.
	 */
	AudioItem pendingItem;

	/**
	 * The trackInfo strings are filled by showTrackInfo and read by onPrepareDialog for dialog 2.
	 * They are stored in the instance state so a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;

	/**
	 * Mirrors the last text set on the title view. It is kept even when the view is missing, and
	 * it is compared with the no_track string to decide whether a new title may replace it.
	 */
	private String statusText;

	/**
	 * Flips on each blink tick, so the current time view alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is used
	 * once by onServiceConnected or refreshPlaylistView and then reset.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Stream URL compared by hasNewHtml; when a live stream's URL equals it, track info is shown
	 * with empty metadata instead of fetching. It is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * The list this activity shows. It may be the same instance the audio service plays, after
	 * onServiceConnected adopts the service's copy.
	 */
	private Playlist playlist;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Running cache reconciliation, started when the cache service connects and cancelled in
	 * onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * A single toast is reused so that a new message replaces the text of the one on screen rather
	 * than queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * -1 is 0xFFFFFFFF, and clearing bit 0x20000000 leaves 0xDFFFFFFF: as an ARGB color, white at
	 * alpha 223. applyToolbarColors replaces it when the theme supplies a color.
	 */
	private int activeColor = -1 & ~0x20000000;
	private int inactiveColor = -1 & ~0x20000000;

	/**
	 * True from bindService until the connection is released in onStop, so onStart does not bind a
	 * second time while a bind is still pending.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	/**
	 * Set from the binder in onServiceConnected and left non-null after a disconnect, so many
	 * methods test it rather than serviceBound.
	 */
	private AudioService audioService;

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheControl pendingServiceTask;

	/**
	 * The four flags gate both the context menu entries and their handlers; the ringtone entry
	 * also needs telephony.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
	 */
	private boolean shareActionEnabled = true;

	private ImageButton playButton, pauseButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private int toolbarColor;
	/**
	 * Created while the activity is constructed, so it posts onto the main thread's looper; track
	 * info results are moved back onto the UI thread through it.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Connects to the audio service and reconciles the activity's playlist with whatever the
	 * service is already playing.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			// The binder exposes the service through serviceRef; get() can yield null, which is
			// why the code below tests audioService before use.
			ServiceBinder binder = (ServiceBinder)iservice;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Refreshing first makes the seek bar, times and title reflect the service before any
			// playlist swap.
			refreshPlaybackUi();
			
			if (audioService != null) {
				// A track left paused on this list resumes its blinking time display after
				// reconnecting.
				if(isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist currentList = audioService.getPlaylist();
				// A service with no list, or an empty one, takes this activity's list, with the
				// resume position cleared and auto-resume off.
				if (currentList == null || currentList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				} else {
					// When the service already plays the same list, the activity adopts the
					// service's instance so that both share the current index and order, and the
					// adapter is rebound to that instance.
					if (playlist.isSameList(currentList)) {
						playlist = currentList;
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentList);
						}
					}
				}
				// An autoplay request from the launching intent wins over a pending refresh. Both
				// flags are cleared, so neither fires a second time from refreshPlaylistView.
				if (autoPlayIndex >= 0) {
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					refreshPending = false;
				} else {
					if (refreshPending) {
						playTrackAt(0);
						refreshPending = false;
					}
				}
			}
			// Indicators are redrawn from the stored preferences after the service is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Connects to the cache service, points it at the shared cache file, merges in this activity's
	 * own cache file, and then starts a CacheSyncTask to reconcile entries. The merge happens
	 * after selectCache, so the merged entries go into the selected cache.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder iservice) {
			ServiceBinder binder = (ServiceBinder)iservice;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio581283_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio581283.this;
			cacheSyncTask.execute();
		}
		
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// Anything waiting for the cache service is dropped once it is gone.
			pendingServiceTask = null;
		}
	};

	/**
	 * Each tick toggles the current time view, which makes it blink while paused. stopBlinking
	 * stops the timer and restores VISIBLE.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and current time once, then reposts itself after 1000 ms while the
	 * service is playing. It stops rescheduling as soon as playback stops. refreshPlaybackUi
	 * starts the first run.
	 */
	private Runnable progressUpdater = new Runnable() {

		public void run() {
			if (audioService == null) return;

			if (seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 means the service has no position, so the time text falls back
				// to "0:00".
				if (position != -1) {
					
					seekBar.setProgress(position);
					
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles cache entries for each playlist track with the files on storage and with the live
	 * playback state, off the main thread. doInBackground returns whether any entry changed, and
	 * onPostExecute refreshes the list rows only in that case. The owning activity must be
	 * assigned to the activity field before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio581283 activity;

		protected final Object doInBackground(Object aobj[]) {
			// Any status or flag change sets this, which decides whether the rows are redrawn
			// afterwards.
			boolean dataChanged = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Storage and network availability are sampled once per run, not per track.
				boolean storageAvailable = NetworkUtils.isStorageAvailable();
				boolean prefetchAllowed = NetworkUtils.isAvailable();
				if (activity.audioService != null) {
					// If another list is playing, an empty item stands in as the current track,
					// and the playlistActive guard below keeps playback states from being written.
					boolean playlistActive = activity.playlist.isSameList(activity.audioService.getPlaylist());
					AudioItem currentTrack = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < numTracks; trackIndex++) {
						// onStop cancels the task, and the loop stops at the next track.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							boolean isCurrentTrack = item.isSameTrack(currentTrack);
							String url = item.uri;
							// Only URLs the cache service already tracks are reconciled; the
							// current track's playback state is still written further down for an
							// untracked URL.
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// An entry not flagged cached but marked DOWNLOADED gets its flag
								// set if its file exists, and is reset to NONE if not.
								if (!cacheItem.cached) {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// The file check runs only while storage is available.
										// Otherwise itemExists is false, so a DOWNLOADED entry is
										// reset to NONE rather than flagged as cached.
										boolean itemExists = (storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) ? (new File(activity.audioCacheService.getCachePath(url))).exists() : false;
										if (itemExists) {
											activity.audioCacheService.setItemFlag(url, true);
										} else {
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										dataChanged = true;
									}
								} else {
									// The same storage rule applies here. Without storage a
									// cached entry loses its cached flag, because no file check is
									// made.
									boolean itemExists = (storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) ? (new File(activity.audioCacheService.getCachePath(url))).exists() : false;
									// A cached entry whose file is gone loses its cached flag, and
									// the row is redrawn.
									if (!itemExists) {
										activity.audioCacheService.setItemFlag(url, false);
										dataChanged = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED entries are handed back to the download queue when the
								// network is up, but only for downloadable tracks that are not
								// live streams.
								if (prefetchAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && !(playlistActive && isCurrentTrack)) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}

							// The track now playing from this list gets its live state. For
							// example, a playing stream becomes STREAMING, a playing local file
							// becomes PLAYING, and a paused track becomes PAUSED.
							if (playlistActive && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									dataChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only files and flags are reconciled; no
					// playback state is read or written.
					int numTracks = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < numTracks; trackIndex++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (!cacheItem.cached) {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean itemExists = (storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) ? (new File(activity.audioCacheService.getCachePath(url))).exists() : false;
										if (itemExists) {
											activity.audioCacheService.setItemFlag(url, true);
										} else {
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										dataChanged = true;
									}
								} else {
									boolean itemExists = (storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) ? (new File(activity.audioCacheService.getCachePath(url))).exists() : false;
									if (!itemExists) {
										activity.audioCacheService.setItemFlag(url, false);
										dataChanged = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// AsyncTask's untyped result carries the flag boxed.
			return (new Boolean(dataChanged));
		}

		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread, and skips the redraw when the task was cancelled or nothing
		 * changed.
		 */
		protected final void onPostExecute(Object obj) {
			Boolean dataChanged = (Boolean)obj;
			if (!isCancelled() && dataChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Turns audio service broadcasts into control bar updates. Every broadcast is ignored unless
	 * the service is playing this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistActive()) {
				return;
			}
			
			if ("com.melritor.novinasia.broadcast.STATE_CHANGED".equals(action)) {
				// The state extra must hold an exact PlaybackState name; valueOf throws on any
				// other value.
				String state = intent.getStringExtra("com.melritor.novinasia.extra.STATE");
				int playerType = intent.getIntExtra("com.melritor.novinasia.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
				// A track being prepared gets its title, shows the pause button, stops any blink
				// and rewinds the progress display to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Stopped:
					// onStop nulls seekBar, so it is looked up again before it is reset.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is blanked on stop unless it already reads no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						// Paused playback makes the current time blink until another state calls
						// stopBlinking.
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the rows, so per-track state in the list follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.melritor.novinasia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position broadcasts move both the seek bar and the time text; they are
					// skipped while no seek bar is cached.
					int seekPos = intent.getIntExtra("com.melritor.novinasia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
				return;
			}
			if ("com.melritor.novinasia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String name = intent.getStringExtra("com.melritor.novinasia.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty text arriving while the service is
				// stopped blanks the title, unless the title already reads no_track.
				if (name == null || name.length() == 0){
					name = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					name = "";
				}
				setTrackTitle(name);
				return;
			}
			if ("com.melritor.novinasia.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			// An error message replaces the title; a broadcast without one changes nothing.
			if ("com.melritor.novinasia.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.melritor.novinasia.extra.ERROR_MESSAGE");
				if (errorMessage != null ) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.melritor.novinasia.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.melritor.novinasia.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's replies to load, expand and save requests.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melritor.novinasia.Audio581283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before playlist is replaced, so it tests whether the service plays the
				// old list, or has no list at all.
				boolean autoRefresh = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)));
				// The stored shuffle and repeat modes are carried onto the newly loaded list, so
				// that what the manager loads does not override the user's choice.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedList = Audio581283_PlaylistManager.getCurrentPlaylist();
				if(loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service receives the list first, so the adapter and indicators are
					// redrawn against the list the service holds. The loaded list is then saved
					// back through the manager.
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();
					// A service that was on the old list, or on none, is handed the new instance
					// and its resume position is cleared.
					if (autoRefresh) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlaybackUi();

					// As on connect, a paused track in this list resumes blinking.
					if (audioService != null) {
						if (isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
				return;

			} else if ("com.melritor.novinasia.Audio581283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No cached list could be loaded, so the list is expanded from the resource arrays
				// instead; the answer comes back as PLAYLIST_EXPANDED or ERROR.
				startPlaylistExpand();
				return;

			} else if ("com.melritor.novinasia.Audio581283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean autoRefresh = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedList = Audio581283_PlaylistManager.getCurrentPlaylist();
				if(loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Same hand-over as for a loaded list, but no save here, since
					// startPlaylistExpand asks the manager to save after expanding.
					if (autoRefresh) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The spinner is hidden even when the manager returned no list.
				hideRefreshProgress();
				return;

			} else if ("com.melritor.novinasia.Audio581283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;

			} else if ("com.melritor.novinasia.Audio581283.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.melritor.novinasia.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status name is parsed with valueOf, so an unknown name throws. Only an
					// expansion error changes the UI, by hiding the spinner.
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
				return;

			} else {
				return;
			}
		}
	}

	/**
	 * Builds the share text for one track and wraps it in the listening_to string. Without a title
	 * it uses the URI. Otherwise the title is followed by the non-empty artist, album and year in
	 * parentheses, and by the URI when the item asks for it to be shared. For example, title
	 * "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; with only album "B" the
	 * result is "Song (B)".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String trackTitle = (item.title != null && item.title.length() > 0) ? item.title : null;
			if ((trackTitle == null) || (trackTitle.length() == 0)) {
				String trackUrl = (item.uri != null && item.uri.length() > 0) ? item.uri : null;
				if ((trackUrl != null) && (trackUrl.length() > 0)) {
					nowPlayingText = item.uri;
				}
			} else {
				String artist = item.artist;
				boolean artistUsed = (artist != null) && (artist.length() > 0);
				String album = item.album;
				boolean albumUsed = (album != null) && (album.length() > 0);
				String year = item.year;
				boolean yearUsed = (year != null) && (year.length() > 0);
				if (artistUsed || albumUsed || yearUsed) {
					trackTitle = trackTitle + " (";
					if (artistUsed) {
						trackTitle += artist;
						if (albumUsed) {
							trackTitle += ", " + album;
						}
						if (yearUsed) {
							trackTitle += ", " + year;
						}
					} else if (albumUsed) {
						trackTitle += album;
						if (yearUsed) {
							trackTitle += ", " + year;
						}
					} else if (yearUsed) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				// The URI is appended after a space, giving, for example, "Song (A, 1999) "
				// followed by the URI.
				if (item.shouldShareUri()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
				nowPlayingText = trackTitle;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Before API 23 (M), changing system settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Second step of the sound-setting flow, run once writing settings is allowed. With storage
	 * permission granted, the sound is set at once and the pending fields cleared. Otherwise it
	 * shows a rationale dialog or requests the permission directly, and onRequestPermissionsResult
	 * finishes the job using the same request code.
	 */
	private void ensureStoragePermissionThenSet(int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// The rationale is shown when the platform reports that the user refused before;
			// accepting it leads to the same permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The click runs later, so it reads the stored code rather than the
							// parameter.
							ActivityCompat.requestPermissions(Audio581283.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), action, cancelListener);
			} else {
				ActivityCompat.requestPermissions(Audio581283.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Request codes map to sound types: 1 is the ringtone, 2 the notification sound and 3
			// the alarm; any other code only clears the pending fields.
			switch (requestCode) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the user to allow system settings changes, then opens the system write-settings screen
	 * for this app with request code 50. onActivityResult resumes with
	 * ensureStoragePermissionThenSet if the grant is now present. Refusing or cancelling clears
	 * the pending fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.melritor.novinasia"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), action, cancelListener);
	}

	/**
	 * Null or empty messages are dropped. The toast is created once with empty text and then
	 * reused.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * Reads the stored shuffle mode name, defaulting to SEQUENTIAL. A stored name that is not a
	 * ShuffleMode constant makes valueOf throw. The fallbacks below apply only when no preferences
	 * object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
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
	 * Applies a shuffle mode to the activity's list and to the service's list, redraws the
	 * indicator, persists the choice and optionally shows a toast. Switching to SHUFFLE reorders
	 * the activity's list and redraws the rows.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist currentList = audioService != null ? audioService.getPlaylist() : null;
		if (currentList != null) {
			currentList.shuffleMode = shuffleMode;
			// The service's list is shuffled only when hasSameOrder reports that its order differs
			// from the activity's list, or when there is no activity list.
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !currentList.hasSameOrder(playlist))) {
				currentList.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the next getShuffleMode call sees the new value.
				edit.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Same lookup as getShuffleMode, for the repeat mode, with OFF as the default and valueOf
	 * throwing on an unknown stored name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
	 * Pushes the repeat mode to the service and the activity's list, redraws the indicator and
	 * persists the mode name.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button constant it receives;
	 * dismissing the dialog any other way goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener action, DialogInterface.OnCancelListener cancelListener) {
		Dialog dialog = (new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, action)
				.setNegativeButton(android.R.string.cancel, action)
				.setOnCancelListener(cancelListener)
				.create());
		dialog.show();
	}

	/**
	 * Swaps the refresh item for a progress view. If the menu item does not exist yet,
	 * progressStarted is set true so onCreateOptionsMenu can show it later; if it exists, the flag
	 * is false.
	 */
	private void showRefreshProgress() {
		boolean reset = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			reset = false;
		}
		progressStarted = reset;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressStarted = false;
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active. Every other mode restores the plain
	 * shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon, tinted
	 * active and inactive respectively.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Picks the active and inactive colors and tints the control bar with them. A value of -1
	 * means the active color comes from the toolbar theme; when no theme is set, activeColor keeps
	 * its current value. An opaque white title color also equals -1 and takes the same theme path.
	 * The inactive color is derived from the active one through the theme, or equals it when there
	 * is no theme.
	 */
	private void applyToolbarColors(int colorFilter) {
		if (colorFilter == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				colorFilter = ThemeUtils.resolveActiveColor(ThemeUtils.themedContext(this, toolbarTheme));
				activeColor = colorFilter;
			}
		} else {
			activeColor = colorFilter;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.resolveInactiveColor(ThemeUtils.themedContext(this, toolbarTheme), activeColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}
		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(activeColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start inactive here; their indicator methods switch them to active
		// when a mode is on.
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that there is a playlist, that the index
	 * is valid, that the track is not a live stream and that a ringtone is only set on a device
	 * with telephony. It then hands the item, the playlist folder and the sound type to
	 * SetRingtoneService. Each failed check shows a long toast and stops.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String ringtoneName = getRingtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.trackType.isLiveStream()) {
			String ringtoneName = getRingtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_live_stream, ringtoneName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.melritor.novinasia.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.melritor.novinasia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.melritor.novinasia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Maps one of the three RingtoneManager types to its label and throws IllegalArgumentException
	 * for any other type.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeNameId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			typeNameId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeNameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeNameId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return (getString(typeNameId));
	}

	/**
	 * The view is looked up lazily and cached; onStop and playTrackAt null the cache so the next
	 * call finds the current view.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String title) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(title);
		}
	}

	private void setTotalTimeText(String title) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(title);
		}
	}

	/**
	 * Makes the index current on the activity's list, fetches the item through the adapter, hands
	 * the list to the service and sends a play intent with the index. Nothing is sent when there
	 * is no adapter, no item or no service, although the current index has already moved.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {

				audioService.setPlaylist(playlist);
				
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);

				// The intent names the service's own play action and class, so the bound service
				// instance receives it.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.melritor.novinasia.extra.TRACK_INDEX", index);
				startService(intent);
				
				this.trackTitleView = null;
				// If the service is not bound yet, it is bound with the same intent and
				// onServiceConnected refreshes the UI; otherwise the UI is refreshed right away.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Does nothing until the time view has been looked up, since restoring visibility needs it.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each context menu entry puts its action in the group id and the playlist index in the item
	 * id; onContextItemSelected reads both back.
	 */
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_CACHE_AND_PLAY = 11;
	private static final int CONTEXT_GROUP_CACHE = 12;
	private static final int CONTEXT_GROUP_STOP_CACHE = 13;
	private static final int CONTEXT_GROUP_GOTO_TRACK = 14;
	private static final int CONTEXT_GROUP_PLAY = 15;

	private static final int PLAYLIST_GROUP_PAUSE = 16;
	private static final int PLAYLIST_GROUP_STOP = 17;
	private static final int PLAYLIST_GROUP_RESET = 18;
	private static final int CONTEXT_GROUP_DELETE_CACHE = 19;

	@Override
	public void onPlaylistItemClick(int index) {
		// Negative indexes, such as a row no longer in the adapter, are ignored.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreatePlaylistContextMenu(ContextMenu menu, int index) {
		// Entries are added only for a valid index. An index that is valid but holds no item still
		// gets the playback entries, under a generic header.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check setRingtone makes.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(CONTEXT_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
			menu.add(CONTEXT_GROUP_GOTO_TRACK, index, 0, R.string.audio_context_menu_goto_track);
			menu.add(CONTEXT_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
			menu.add(PLAYLIST_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
			menu.add(PLAYLIST_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
			menu.add(PLAYLIST_GROUP_RESET, index, 0, R.string.audio_context_menu_reset);
			// Cache entries are offered only for downloadable tracks that are not live streams.
			if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
				menu.add(CONTEXT_GROUP_CACHE_AND_PLAY, index, 0, R.string.audio_context_menu_cache_and_play);
				menu.add(CONTEXT_GROUP_CACHE, index, 0, R.string.audio_context_menu_cache);
				menu.add(CONTEXT_GROUP_STOP_CACHE, index, 0, R.string.audio_context_menu_stop_cache);
				menu.add(CONTEXT_GROUP_DELETE_CACHE, index, 0, R.string.audio_context_menu_delete_cache);
			}
		}
	}

	/**
	 * Dispatches context menu picks. The item id is the playlist index set in
	 * onCreatePlaylistContextMenu, and every group handled here returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// RecyclerView.NO_ID is -1L, so a cast value of -1 marks an entry without a row and goes
		// to the superclass.
		if (index != (int)RecyclerView.NO_ID) {
			switch (item.getGroupId()) {
			case CONTEXT_GROUP_RINGTONE:
				if (ringtoneMenuEnabled) {
					// Writing settings is asked for first; the storage step follows from here or
					// from onActivityResult.
					if (canWriteSettings()) {
						ensureStoragePermissionThenSet(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				return true;
			case CONTEXT_GROUP_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermissionThenSet(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				return true;
			case CONTEXT_GROUP_ALARM_SOUND:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermissionThenSet(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				return true;
			case CONTEXT_GROUP_SHARE:
				if (shareMenuEnabled) {
					AudioItem audioItem;
					String message;
					Intent intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Share text comes from the picked track's metadata; the app name is
							// the fallback when the text is empty.
							message = buildNowPlayingText(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppColors.getAppName(this, defaultArtResId));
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
				return true;
			case CONTEXT_GROUP_STOP_CACHE:
				if (playlist != null && audioCacheService != null) {
					AudioItem stopItem = playlist.getItem(index);
					if (stopItem != null) {
						audioCacheService.cancelDownload(stopItem.uri);
					}
				}
				return true;
			case CONTEXT_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.trackType.isLiveStream();
						// The item is parked in pendingItem and picked up when onPrepareDialog
						// prepares the wait dialog (id 3), which starts the fetch.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			case CONTEXT_GROUP_PLAY:
			case CONTEXT_GROUP_GOTO_TRACK:
				playTrackAt(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case CONTEXT_GROUP_CACHE_AND_PLAY:
				if (playlist == null) {
					return true;
				}
				// Builds a play intent for this track and wraps it in a PendingIntent that the
				// cache service fires once the download completes. The intent also carries a
				// PendingIntent for reloading the saved playlist.
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable()) {
					if (!audioItem.trackType.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator, so it is
						// not matched against an earlier PendingIntent built from an equal intent.
						int requestId = IdGenerator.nextId();
						Playlist audioPlaylist = playlist;
						String title = audioItem.title;
						String fromUri = audioItem.uri;
						Intent playIntent = new Intent("com.melritor.novinasia.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.melritor.novinasia.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.melritor.novinasia.extra.PLAYER_TYPE", 0);
						if (audioPlaylist != null) {
							playIntent.putExtra("com.melritor.novinasia.extra.PLAYLIST_ID", audioPlaylist.id);
						}
						playIntent.putExtra("com.melritor.novinasia.extra.PLAYLIST_MANAGER_PREFIX", Audio581283_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.melritor.novinasia.extra.TITLE", title);
						}
						Intent audioLoadIntent = Audio581283_PlaylistManager.createLoadIntent(this, "Audio581283_playlist.json");
						playIntent.putExtra("com.melritor.novinasia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), audioLoadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						if (pendingIntent != null) {
							// With the cache service bound the download is requested directly.
							// Otherwise an equivalent DOWNLOAD intent with autoplay and the same
							// PendingIntent starts the service.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(fromUri, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.example.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
								cacheIntent.putExtra("com.example.app.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			case CONTEXT_GROUP_CACHE:
				if (playlist == null) {
					return true;
				}
				AudioItem uncacheItem = playlist.getItem(index);
				if (uncacheItem != null && uncacheItem.isDownloadable()) {
					if (!uncacheItem.trackType.isLiveStream()) {
						// Queues a download without autoplay, either directly or through a
						// DOWNLOAD intent when the cache service is not bound.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(uncacheItem.uri);
						} else {
							Intent unCacheIntent = new Intent("com.example.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							unCacheIntent.putExtra("com.example.app.extra.FROM_URI", uncacheItem.uri);
							unCacheIntent.putExtra("com.example.app.extra.AUTOPLAY", false);
							startService(unCacheIntent);
						}
					}
				}
				return true;
			case CONTEXT_GROUP_DELETE_CACHE:
				if (playlist == null) {
					return true;
				}
				AudioItem clearItem = playlist.getItem(index);
				// Deletes the cached file through the bound service, or through a DELETE intent
				// when the service is not bound.
				if (audioCacheService != null && clearItem != null) {
					audioCacheService.deleteCachedFile(clearItem.uri);
				} else if (clearItem != null) {
					Intent clearIntent = new Intent("com.example.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					clearIntent.putExtra("com.example.app.extra.FROM_URI", clearItem.uri);
					startService(clearIntent);
				}
				return true;
			case PLAYLIST_GROUP_PAUSE:
				if (audioService != null) {
					// Pause and stop act only when the picked row is the current track of the list
					// the service is playing; other rows do nothing.
					boolean isTrack = (playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if (isTrack) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			case PLAYLIST_GROUP_STOP:
				if (audioService != null) {
					boolean isTrack = (playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if (isTrack) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			case PLAYLIST_GROUP_RESET:
				if (audioService != null && playlist != null) {
					// Reset seeks to 0 when the row is the current playing track, and separately
					// clears the stored progress for the row's URI in the cache. The rows are
					// redrawn if either happened.
					boolean isTrack = (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

					if (isTrack) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
					}
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
					}
					if (isTrack || audioCacheService != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
			}
		}
		return(super.onContextItemSelected(item));
	}

	private SharedPreferences getPrefs() {
		// A shared preferences file named for the audio activity, holding the shuffle and repeat
		// modes. It is separate from getPreferences, which savePlaybackState and
		// refreshPlaylistView use and which is private to this activity class.
		return getSharedPreferences("com.melritor.novinasia.AudioActivity", Context.MODE_PRIVATE);
	}

	private boolean hasTelephony() {
		// A missing telephony manager counts as telephony present; PHONE_TYPE_NONE counts as none.
		TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (mgr == null) {
			return true;
		}
		return mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Saves the current list through the playlist manager. The list is handed over through the
	 * manager's static setter before the service is started, so it is in place when the SAVE
	 * request is handled.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.melritor.novinasia.Audio581283.PlaylistManager.action.SAVE", null, this, Audio581283_PlaylistManager.class);
		intent.putExtra("com.melritor.novinasia.PlaylistManager.extra.FILENAME", "Audio581283_playlist.json");

		Audio581283_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the playlist to the audio service, keeping the current track when the service plays the same list.
	private void syncPlaylistWithService(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				// The check runs against the playlist field, which both callers have just set to
				// newList.
				if (!serviceList.isIdentical(playlist)) {
					// A service on an unrelated list keeps it, and newList is not handed over.
					if (!serviceList.isSameList(newList)) {
						return;
					}
					// The service's current index is trusted only when its item matches the
					// service's current item. Otherwise the item is looked up in newList, first as
					// an item and then by URI; -1 means it was not found.
					int currentIndex = serviceList.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newList.indexOfItem(currentItem);
							if (currentIndex == -1) {
								currentIndex = newList.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index that is invalid for newList, such as -1, leaves newList's current
					// index unchanged.
					if (newList.isValidIndex(currentIndex)) {
						newList.setCurrentIndex(currentIndex);
					}
				}
				newList.playerState = audioService.getState();
			}
			// Reached also when the service has no list yet; then newList is handed over without
			// any index recovery.
			audioService.setPlaylist(newList);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Asks the playlist manager to load the saved list if it is no older than the given age.
	 * onCreate passes 0 when track info was showing or a fetch was pending, and otherwise one day,
	 * 24*60*60*1000 = 86,400,000 ms.
	 */
	private void loadPlaylistFromCache(long maxAgeMillisecs) {
		Intent intent = new Intent("com.melritor.novinasia.Audio581283.PlaylistManager.action.LOAD", null, this, Audio581283_PlaylistManager.class);
		intent.putExtra("com.melritor.novinasia.PlaylistManager.extra.FILENAME", "Audio581283_playlist.json");
		intent.putExtra("com.melritor.novinasia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * list's player state and current track. refreshPlaylistView scrolls back to the stored row.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
		int listIndex = 0;
		int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleIndex != RecyclerView.NO_POSITION) {
			listIndex = firstVisibleIndex;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt("listIndex", listIndex);
				if (playlist != null) {
					edit.putString("playerState", playlist.playerState.name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}

	/**
	 * True only when the service is playing the same list as the activity. Most UI updates and
	 * commands depend on this test.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()));
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; a null URL counts as not new.
	 */
	private boolean hasNewHtml(String url) {
		return(url != null && !url.equals(lastBadHtml));
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen. The result code is not consulted; the grant is
		// checked again directly, and with a pending action the storage step follows.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					ensureStoragePermissionThenSet(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Handles the control bar buttons. Play hands the list to the service and plays the list's
	 * current index, or 0 without a list. Pause and stop go straight to the service.
	 */
	public void onClick(View v) {
		if (v != null) {
			switch(v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.melritor.novinasia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.melritor.novinasia.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));					
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));					
				}
				break;
			case R.id.prev:
				// Previous and next go to the service when it plays this list; otherwise they only
				// move the cursor of the activity's list and redraw the rows, without starting
				// playback.
				if(isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));					
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if(isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));					
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// The shuffle button toggles between the two modes and shows a toast naming the
				// new one.
				if(getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each step.
				RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Handles options menu items. Items that leave result false, such as the two shuffle choices,
	 * are passed to the superclass as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.refresh:
			// The visible row is saved first, so the rebuilt list view scrolls back to it.
			savePlaybackState();
			startPlaylistExpand();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.share:
			String title = "";
			String message = "";
			Intent intent = null;
			// The prepared service's now-playing text is preferred, with no_track treated as
			// empty, and the URI is appended when the item allows it. Otherwise the list's current
			// item is used through buildNowPlayingText, and the app name is the last fallback.
			if (audioService != null && audioService.isPrepared()) {
				title = audioService.getNowPlayingText();
				if(title != null && title.length() > 0) {
					if(title.equals(getString(R.string.no_track))) {
						title = "";
					}
				} else {
					title = "";
				}
				if (title.length() > 0) {
					message = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if(audioItem != null && audioItem.shouldShareUri()) {
					if(message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				message = buildNowPlayingText(audioItem);
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppColors.getAppName(this, defaultArtResId));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			result = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
			break;
		default:
			break;
		}
		if(!result) {
			if(super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays. An empty playlist
	 * carrying the id and the current modes is set on the manager before the intent is sent, and
	 * the manager saves the result itself. The spinner shows until PLAYLIST_EXPANDED or an
	 * expansion error arrives.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.melritor.novinasia.Audio581283.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio581283_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio581283/playlist_1019752_783800_581283";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio581283_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.melritor.novinasia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio581283_track_files);
		intent.putExtra("com.melritor.novinasia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio581283_track_titles);
		intent.putExtra("com.melritor.novinasia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio581283_track_descriptions);
		intent.putExtra("com.melritor.novinasia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio581283_track_types);
		intent.putExtra("com.melritor.novinasia.PlaylistManager.extra.FILENAME", "Audio581283_playlist.json");
		intent.putExtra("com.melritor.novinasia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, with the activity as listener and menu creator, or hands
	 * the current list to the existing adapter, then scrolls to the saved row. A pending autoplay
	 * or refresh starts playback only when the service is stopped, or paused on a list that
	 * isSameList reports as different. For example, a service paused on this same list keeps its
	 * track.
	 */
	private void refreshPlaylistView() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio581283));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if(playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean newList = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !newList)) {
					playTrackAt(autoPlayIndex);
				}
				autoPlayIndex = -1;
				refreshPending = false;
			} else if (refreshPending) {
				boolean newList = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !newList)) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and playback state are saved each time the activity leaves the
		// foreground.
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Fills the managed dialogs before they are shown. Dialog 2 shows the collected track info;
	 * dialog 3 is the wait dialog, and preparing it starts the metadata fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// INFO DIALOG
		if (id == 2) {
			// Each optional section (artist, album, year, stream stats, description) hides its
			// heading, divider and text when its string is null or empty.
			if (showingTrackInfo && trackInfoView != null) {

				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (!(trackInfoArtist != null && trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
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
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (!(trackInfoAlbum != null && trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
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
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (!(trackInfoYear != null && trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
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
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (!(trackInfoDescription != null && trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Posting the scroll lets the dialog lay out first; scrolling earlier
							// would be lost.
							scrollView.post(new Runnable() {
								   public void run() {
								        scrollView.scrollTo(0, trackInfoScrollY);
								    }
								});
						}
					}
				}
			}
			
			return;
		}

		// WAIT DIALOG
		if (id == 3) {
			final AudioItem item = pendingItem;
			// With no pending item, a failure handler is posted to the main thread instead of
			// starting a fetch.
			if (item == null) {
				if (mainHandler != null) {
					mainHandler.post(new Audio581283_TrackInfoFailure(this));
				}
				return;
			}
			
			// fetch metadata differently for live streams, assets and other tracks.
			if (item.trackType.isLiveStream()) {
				// A live stream whose URL matches lastBadHtml gets empty metadata at once; any
				// other stream URL is fetched as HTML.
				if (!hasNewHtml(item.uri)) {
					showTrackInfo(item, TrackMetadata.empty());
				} else {
					pendingItem = item;
					BaseMetadataTask.Listener htmlListener = new BaseMetadataTask.Listener() {
						@Override
						public void onMetadata(TrackMetadata data) {
							showTrackInfo(item, data);
						}
					};
					HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio581283_StreamInfoListener(this, item));
					pendingTask = htmlTask;
					htmlTask.execute(new String[]{item.uri});
				}
				return;
			}
			
			pendingItem = item;
			BaseMetadataTask.Listener listener = new BaseMetadataTask.Listener() {
				@Override
				public void onMetadata(TrackMetadata data) {
					showTrackInfo(item, data);
				}
			};
			// Bundled assets are read through an asset file descriptor, with the playlist folder
			// prefixed when one is set. If the asset cannot be opened, the pending state is
			// cleared and a fallback handler is posted.
			if (item.isAsset()) {
				final AssetMetadataTask task = new AssetMetadataTask(new Audio581283_TagInfoListener(this, item));
				pendingTask = task;
				try {
					String fileToLoad = item.uri;
					String folder = playlist != null ? playlist.folder : null;
					if(folder != null && !"".equals(folder)) {
						fileToLoad = folder + "/" + fileToLoad;
					}
					task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileToLoad)});
				} catch (IOException e) {
					e.printStackTrace();
					pendingTask = null;
					pendingItem = null;
					if (mainHandler != null) {
						mainHandler.post(new Audio581283_TrackInfoFallback(this, item));
					}
				}
			} else {
				// Any other track is read through the cache metadata task, keyed by its URI.
				CacheMetadataTask cacheTask = new CacheMetadataTask(new Audio581283_TagInfoListener(this, item));
				pendingTask = cacheTask;
				cacheTask.execute(new String[]{item.uri});
			}
		}
	}
	
	/**
	 * Clears the pending fetch and, on the main thread, replaces the wait dialog with the info
	 * dialog. Missing or empty metadata shows just the item title. Stream metadata adds the
	 * current song under the title and a block of status, listener and bitrate lines; for example,
	 * a nonzero status starts the block with the online line. The description always comes from
	 * the item, and the dialog opens scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata results) {
		pendingTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					// Empty metadata is recognised by identity with the shared
					// TrackMetadata.empty() instance.
					if (results == null || results == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
					} else {
						String newline = System.getProperty("line.separator");
						
						String title = item.title;
						if(results.getCurrentSong().length() > 0) {
							title = item.title + newline + newline + results.getCurrentSong();
						}
						
						String shoutcast = "";
						shoutcast += getString(results.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += newline + getString(R.string.metadata_current_listeners, results.currentListeners, results.uniqueListeners);
						shoutcast += newline + getString(R.string.metadata_peak_listeners, results.peakListeners);
						shoutcast += newline + getString(R.string.metadata_max_listeners, results.maxListeners);
						shoutcast += newline + getString(R.string.metadata_bitrate, results.bitrate);
						
						trackInfoTitle = title;
						trackInfoShoutcast = shoutcast;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
					}
					trackInfoDescription = item.description;
					
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The fetch is over: the pending task and item are cleared, as showTrackInfo does.
	 */
	void resetTrackInfo() {
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * New track info starts at the top of the dialog.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * The info dialog is built anew for the next track.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes; OFF and any other
	 * repeat mode check the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;

		SubMenu shuffleMenu = null;
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			shuffleMenu = menuItem.getSubMenu();
			if (shuffleMenu != null) {
				menuItem = shuffleMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		SubMenu repeatMenu = null;
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			repeatMenu = menuItem.getSubMenu();
			if (repeatMenu != null) {
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					break;
				}
				menuItem = repeatMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return(super.onPrepareOptionsMenu(menu));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Finishes the storage step with the index saved before the request. A denial does
		// nothing, and the pending fields are cleared in every case, including codes passed to the
		// superclass.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For an expandable list, the manager's stored status decides: an expanded list is
		// expanded again, and a saved one is reloaded if no older than one day.
		if (playlistIsExpandable) {
			AdManager.reset();
			PlaylistStatus playlistStatus = Audio581283_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFromCache(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// A fetch in progress is saved as its item, so onCreate can tell a fetch was pending and
		// load the list with a maximum age of 0.
		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is taken from the live dialog view, so the restored dialog can
		// reopen at the same place.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		
		state.putBoolean("StartProgressWhenActionReady", progressStarted);
		state.putBoolean("NeedRefreshAction", needsRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the three local receivers. Each receiver is registered
	 * only if its field is null, and onStop unregisters and nulls them, so each start registers
	 * them once.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		// serviceBinding keeps a second bind from being issued while the first is still pending.
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.melritor.novinasia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.melritor.novinasia.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.example.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.melritor.novinasia.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.melritor.novinasia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.melritor.novinasia.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.melritor.novinasia.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.melritor.novinasia.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.melritor.novinasia.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.melritor.novinasia.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.melritor.novinasia.Audio581283.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.melritor.novinasia.Audio581283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.melritor.novinasia.Audio581283.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.melritor.novinasia.Audio581283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.melritor.novinasia.Audio581283.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Brings the control bar in line with the service, looking up the seek bar again on every
	 * call. When this list is active and the track is prepared, it sets the seek range, the title
	 * (only if it is unset or no_track), both times, and the progress updater. Any other state
	 * disables the seek bar and resets the bar to no track.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
					seekBar.setEnabled(true);
					if(audioService.isPrepared()) {
						seekBar.setMax(audioService.getDuration());
						if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						String timeString = "0:00";
						int currentPosition = audioService.getPosition();
						if (currentPosition != -1) {
							seekBar.setProgress(currentPosition);
							timeString = TimeFormatter.format(currentPosition);
						} else {
							seekBar.setProgress((int)0);
							timeString = "0:00";
						}
						setCurrentTimeText(timeString);
						
						timeString = "0:00";
						int duration = audioService.getDuration();
						if(duration != -1) {
							timeString = TimeFormatter.format(duration);
						}
						setTotalTimeText(timeString);
								
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					} else {
						seekBar.setProgress(0);
					}

					// The listener is installed again on each refresh. Only user drags seek, and
					// only while this list is active, but the time text follows the drag either
					// way.
					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							if (fromUser && audioService != null) {
								if (isPlaylistActive()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}

						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});
			
					updatePlayPauseButtons(audioService.isPlaying());
			
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	
	/**
	 * The pause button shows only while playing from this activity's list; every other case shows
	 * the play button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		
		playing = playing && isPlaylistActive();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Releases what onStart set up. An expandable list not yet saved is saved, the cache sync is
	 * cancelled, both services are unbound, and the receivers are unregistered. Cached views are
	 * nulled so they are looked up again next time.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistIsExpandable) {
			if(!Audio581283_PlaylistManager.isSaved(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The blink starts again when the service connects after a restart.
		stopBlinking();
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
		return(parentClasses);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String titleString = getString(R.string.Audio581283_activity_title);
		return(titleString);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String titleString = "Audio";
		return(titleString);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A toolbar swatch other than -1 also colors the control bar background; the title color is
	 * then used for the control tints.
	 */
	@Override
	protected void onToolbarSwatchReady(int selectedColor, int titleColor) {
		if(selectedColor != -1) {
			toolbarColor = selectedColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(titleColor);
	}
	
	/**
	 * A metadata fetch still in flight is cancelled before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;
		
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Shows share as an action or removes it, and keeps the refresh item only when a refresh is
	 * possible. A spinner requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if(this.needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressStarted) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return(super.onCreateOptionsMenu(menuInflater, menu, false));
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Sets up the activity. The broadcast manager is obtained first because onStart registers
	 * receivers with it. The control stub is inflated before the buttons are looked up, since they
	 * live in its layout. Saved state is restored, the autoplay request is read, and the playlist
	 * source is chosen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio581283_activity_title);
		
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so later lookups of music_controls find
			// the inflated layout rather than the stub.
			musicControlsStub.setInflatedId(View.NO_ID);
			if(musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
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
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultArtResId == -1) {
			defaultArtResId = AppColors.getAppIconResId(this);
		}
		
		boolean listIsActivePlaylist = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a track info fetch was interrupted; it forces a fresh
			// cache load with a maximum age of 0.
			if (pendingItem != null) {
				listIsActivePlaylist = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;

		// When the manager is not busy loading, an expandable list is loaded from the cache;
		// otherwise the list is built straight from the resource arrays and shown at once.
		if (!Audio581283_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio581283_track_types, R.array.Audio581283_track_files);
			if (playlistIsExpandable) {
				needsRefresh = true;
				loadPlaylistFromCache(showingTrackInfo || listIsActivePlaylist ? 0 : 24 * 60 * 60 * 1000);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio581283/playlist_1019752_783800_581283";
				builder = builder.fromResources(this, R.array.Audio581283_track_files, R.array.Audio581283_track_titles, R.array.Audio581283_track_descriptions, R.array.Audio581283_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();
			}
		} else {
			// While the manager is still loading, no new request is made; a fresh start only
			// recomputes expandability, and the spinner is shown if an expansion is running.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio581283_track_types, R.array.Audio581283_track_files);
				needsRefresh = playlistIsExpandable;
			}
			if (Audio581283_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes the first tint use the toolbar theme; onToolbarSwatchReady may tint again
		// later.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog; OK and
	 * cancel both clear showingTrackInfo. Dialog 3 is an indeterminate wait dialog whose cancel
	 * stops the fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// INFO DIALOG
		if (id == 2) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = (new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
                    })
					.create());
			return(dialog);
		} else if (id == 3) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			
			return(progressDialog);
		} 

		return(super.onCreateDialog(id));
	}
}

/*
 * Loads, expands and saves a playlist on the IntentService worker thread. Each step's progress is
 * kept as a status in private SharedPreferences, and results go out as local broadcasts. Loading
 * reads a file through Playlist.PlaylistLoader, rejects it if its timestamp is older than a
 * maximum age, and hands the result to AudioService. Expanding rebuilds the current playlist with
 * tracks from string-array resources and can then save it. The loaded or expanded playlist lives
 * in a static field shared with other classes. A CANCEL intent is handled in onStartCommand on the
 * main thread, so it can flag the loader or builder that is already running.
 */
package com.melritor.novinasia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio580833_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.melritor.novinasia.Audio580833.PlaylistManager.";
	private static final String PREFS_NAME = "com.melritor.novinasia.Audio580833.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.melritor.novinasia.PlaylistManager.";

	// ---------------------------------------------------- Inbound actions

	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";

	// Params for ACTION_SAVE / ACTION_LOAD:

	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Used only when a load intent has no max-age extra; createLoadIntent always sets 0, which
	 * turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE = 86400000; // 24 hours in msecs
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// Params for ACTION_EXPAND:

	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// ---------------------------------------------------- Outbound broadcasts

	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";

	private static final String PPL_ACTION_PREFIX =
		ACTION_PREFIX + "broadcast.";

	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String ACTION_ERROR =
		PPL_ACTION_PREFIX + "ERROR";

	/**
	 * Broadcast actions are built on this same prefix, so receivers can use it to match every
	 * action this service sends.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Static so it outlives a single service instance; it is replaced only after a successful load
	 * or expand, and expand and save both read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The fields below are volatile because onStartCommand and onDestroy read or change them on
	 * the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	// Outbound playlist broadcasts:

	private static final String ACTION_PLAYLIST_LOADED =
		PPL_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
		PPL_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED =
		PPL_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED =
		PPL_ACTION_PREFIX + "PLAYLIST_EXPANDED";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not an enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus rslt = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			rslt = PlaylistStatus.valueOf(prefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()
			));
		return rslt;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent msg = new Intent(
			ACTION_LOAD, null, context, Audio580833_PlaylistManager.class
		);
		msg.putExtra(EXTRA_FILENAME, filename);
		// Since loadPlaylist only checks age when maxAge > 0, a playlist loaded through this
		// intent is accepted however old its file is.
		msg.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return msg;
	}

	public Audio580833_PlaylistManager() {
		super("Audio580833_PlaylistManager");
	}

	/**
	 * Returns null on expiry, on an I/O error or when the loader reports cancellation or failure.
	 * The loader is kept in a field so a CANCEL can reach it. Example: with maxAge 86400000 and a
	 * file stamped 90000000 ms before now, age exceeds maxAge and the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist rslt = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading is not counted in
				// the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this , filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					boolean expired = false;
					final long age = now - loader.timestamp;
					// A saved time in the future also counts as expired
					if (maxAge > 0 && (age < 0 || age > maxAge))
						expired = true;
					if (!expired) {
						rslt = loader.toPlaylist(this); // Use rslt as the playlist obj from a loaded file
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(rslt);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException fne) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return rslt;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				if (filename != null && !"".equals(filename)) {
					Playlist loaded = loadPlaylist(filename, maxAge);
					// Any of three cancellation flags stops the result from being reported. The
					// expander field can still hold the builder from an earlier expand in this
					// instance, so that builder's cancel state counts here as well.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (loaded != null) {
							if (loaded != null) {
								Intent msg = new Intent();
								msg.setAction(ACTION_PLAYLIST_LOADED);
								msg.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast goes out,
								// so receivers calling getCurrentPlaylist see the new one. A
								// failed load leaves the previous playlist in place.
								currentPlaylist = loaded;
								msg.putExtra(EXTRA_FILENAME, filename);
								msg.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
								broadcastManager.sendBroadcast(msg);
							}
						} else {
							Intent msg = new Intent();
							msg.setAction(ACTION_PLAYLIST_NOT_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status set by loadPlaylist so receivers can tell cases
							// such as NOT_FOUND and STALE apart.
							msg.putExtra(EXTRA_STATUS, this.status.name());
							msg.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(msg);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the static field, so a later reassignment does not change
				// the playlist this run expands.
				Playlist base = currentPlaylist;
				if (base != null) {
					Playlist expanded = null;
					final String curPlaylistId = base.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// The filename is used for saving after expanding (if autosaved):
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename (null) passes this test. savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					} else if (base != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder keeps the base playlist's id and name and copies its
							// album-level fields. The expanded playlist therefore replaces the
							// base under the same id. Storing the builder in a field lets
							// onStartCommand and onDestroy cancel it.
							expander = new Playlist.PlaylistBuilder(base.id, base.name);
							if (expander != null) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								builder.urlPrefix = base.urlPrefix;
								builder.author = base.author;
								builder.albumTitle = base.albumTitle;
								builder.albumImageUrl = base.albumImageUrl;
								builder.category = base.category;
								expanded = builder.addTracks(filenames, titles, descriptions, trackTypes)
									.build();
							} else
								expanded = null;
						}
					}
					// A cancel seen after building takes precedence over a non-null result, so a
					// cancelled expansion never replaces the current playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, curPlaylistId);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expanded);
							if (expanded != null) {
								Intent msg = new Intent();
								msg.setAction(ACTION_PLAYLIST_EXPANDED);
								msg.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								msg.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcastManager.sendBroadcast(msg);
							}
							// Autosave:
							if (saveAfterExpanding)
								savePlaylist(expanded, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, curPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the shared playlist holds at the moment this intent is handled.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. This lets CANCEL flag
	 * the loader and builder mid-run. The CANCEL intent is still queued through super, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running. Loads and builds that are still active are marked
		// cancelled so they stop reporting results.
		if (status != PlaylistStatus.SAVING && loader != null)
			if (loader.isLoading() || loader.isSaving())
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();

		super.onDestroy();
	}

	/**
	 * Uses commit, which writes synchronously, so readStatus in another component sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so each caller sets the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msg = new Intent();
		msg.setAction(ACTION_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			msg.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(msg);
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it reports ERROR_SAVING. The
	 * saver is also stored in loader, so a CANCEL can mark it. onDestroy skips it while the status
	 * is SAVING.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && !(filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			Playlist.PlaylistLoader saver = null;
			loader = saver = new Playlist.PlaylistLoader(pl);
			if (saver != null) {
				try {
					saver.save(this , filename);
					setStatus(PlaylistStatus.SAVED);
					Intent msg = new Intent();
					msg.setAction(ACTION_PLAYLIST_SAVED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					msg.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(msg);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

}

/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * as a local broadcast. LOAD, EXPAND and SAVE intents are queued and handled one at a time in
 * onHandleIntent, while CANCEL is acted on at once in onStartCommand on the main thread by
 * flagging and cancelling the current loader or builder. Every step writes its PlaylistStatus both
 * to a field and to private SharedPreferences, so the static helpers can query progress from any
 * context. A static current playlist links the steps: LOAD or setCurrentPlaylist fills it, and
 * EXPAND and SAVE read it.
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
import java.util.concurrent.TimeUnit;

public class Audio580789_PlaylistManager extends IntentService
{
	/**
	 * These four are volatile because the main thread (cancel, onDestroy) and the worker thread
	 * both read and write them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	/**
	 * Static, so it outlives this service instance; it is replaced after a successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;

	static Intent createLoadIntent(Context packageContext, String fileName)
	{
		Intent i = new Intent(Audio580789_PlaylistManager.ACTION_LOAD, null, packageContext, Audio580789_PlaylistManager.class);
		i.putExtra(Audio580789_PlaylistManager.EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist accept a stored playlist of any age.
		i.putExtra(Audio580789_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	public static String getPrefix()
	{
		return "com.melritor.novinasia.Audio580789.PlaylistManager.";
	}

	private static final String PREFS_NAME = "com.melritor.novinasia.Audio580789.PlaylistManager";
	private static final String ACTION_LOAD = "com.melritor.novinasia.Audio580789.PlaylistManager.action.LOAD";
	private static final String ACTION_LOADED = "com.melritor.novinasia.Audio580789.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_NOT_LOAD = "com.melritor.novinasia.Audio580789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPAND = "com.melritor.novinasia.Audio580789.PlaylistManager.action.EXPAND";
	private static final String ACTION_EXPANDED = "com.melritor.novinasia.Audio580789.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SAVE = "com.melritor.novinasia.Audio580789.PlaylistManager.action.SAVE";
	private static final String ACTION_SAVED = "com.melritor.novinasia.Audio580789.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_CANCEL = "com.melritor.novinasia.Audio580789.PlaylistManager.action.CANCEL";
	private static final String ACTION_ERROR = "com.melritor.novinasia.Audio580789.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.melritor.novinasia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.melritor.novinasia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.melritor.novinasia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.melritor.novinasia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.melritor.novinasia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melritor.novinasia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melritor.novinasia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melritor.novinasia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.melritor.novinasia.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public Audio580789_PlaylistManager()
	{
		super("Audio580789_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns a playlist only when it is loaded and fresh enough, setting FRESH, STALE, NOT_FOUND
	 * or ERROR_LOADING. If the loader is cancelled or reports failure without throwing, the status
	 * stays LOADING and null is returned.
	 */
	private Playlist loadPlaylist(String pathName, long maxAgeInMillisecs)
	{
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				long ms = System.currentTimeMillis();
				this.loader.load(this, pathName);
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					// age of the stored playlist
					ms -= this.loader.timestamp;
					if (maxAgeInMillisecs <= 0 || (ms >= 0 && ms <= maxAgeInMillisecs))
					{
						result = this.loader.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the caller broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * service instance. isLoading also counts EXPANDING.
	 */
	static final boolean isExpanding(ContextWrapper context)
	{
		return Audio580789_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static final boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio580789_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static final boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static final PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// A missing key yields UNKNOWN. valueOf throws if the stored string names no constant.
		SharedPreferences prefs = context.getSharedPreferences(Audio580789_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * commit writes synchronously, so a readStatus right after this call sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(Audio580789_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// A loader is not cancelled while saving, so a save that is under way can finish.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (this.builder != null && (this.builder.isRunning() || this.builder.isPending()))
			this.builder.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, which is how CANCEL reaches work
	 * already in progress. The CANCEL intent is still queued, and onHandleIntent ignores it.
	 * Nothing shown resets cancelled, so later queued intents on this instance see it as true.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int taskId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio580789_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (this.builder != null)
					this.builder.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, taskId);
	}

	@SuppressWarnings("unused")
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio580789_PlaylistManager.ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio580789_PlaylistManager.EXTRA_FILENAME);
				// If the extra is absent, the default max age is 24 hours (86,400,000 ms).
				long maxAge = intent.getLongExtra(Audio580789_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, TimeUnit.SECONDS.toMillis(24 * 60 * 60 * 1));
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = this.loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading and wins even over a playlist that
					// loaded.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || ( (this.builder != null && this.builder.isCancelled()) ))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent i = new Intent();
								i.setAction(Audio580789_PlaylistManager.ACTION_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast so receivers can
								// fetch it with getCurrentPlaylist.
								Audio580789_PlaylistManager.currentPlaylist = playlist;
								i.putExtra(Audio580789_PlaylistManager.EXTRA_FILENAME, filename);
								i.putExtra(Audio580789_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(i);
							}
						}
						else
						{
							Intent i = new Intent();
							i.setAction(Audio580789_PlaylistManager.ACTION_NOT_LOAD);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name tells receivers why nothing loaded: STALE,
							// NOT_FOUND, ERROR_LOADING or LOADING.
							i.putExtra(Audio580789_PlaylistManager.EXTRA_STATUS, this.status.name());
							i.putExtra(Audio580789_PlaylistManager.EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(i);
						}
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else
			{
				if (Audio580789_PlaylistManager.ACTION_EXPAND.equals(action))
				{
					this.setStatus(PlaylistStatus.EXPANDING);
					Playlist p = Audio580789_PlaylistManager.currentPlaylist;
					Playlist expandedPlaylist = null;
					if (p != null)
					{
						final String playlistId = p.id;
						// The four resource ids come from intent extras and default to 0.
						final int filesResId = intent.getIntExtra(Audio580789_PlaylistManager.EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(Audio580789_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
						final int descResId = intent.getIntExtra(Audio580789_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(Audio580789_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
						final String filename = intent.getStringExtra(Audio580789_PlaylistManager.EXTRA_FILENAME);
						// An empty filename turns saving off. A null filename still lets the flag
						// through, and savePlaylist then reports ERROR_SAVING.
						final boolean savePlaylistAfterExpanding = ("".equals(filename)) ? false
							: intent.getBooleanExtra(Audio580789_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
						String[] x, y, z, w;
						if (this.cancelled)
						{
							this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							this.broadcastError(null, p.id);
							return;
						}
						else
						{
							if (p != null)
							{
								final Resources r = this.getResources();
								if (r != null)
								{
									// The builder copies the current playlist's id, name and album
									// metadata, and the tracks come from the four string arrays.
									this.builder = new Playlist.PlaylistBuilder(p.id, p.name);
									if (this.builder != null)
									{
										x = r.getStringArray(filesResId);
										y = r.getStringArray(titlesResId);
										z = r.getStringArray(descResId);
										w = r.getStringArray(trackTypesResId);
										this.builder.urlPrefix = p.urlPrefix;
										this.builder.albumTitle = p.albumTitle;
										this.builder.author = p.author;
										this.builder.albumDescription = p.albumDescription;
										this.builder.category = p.category;
										expandedPlaylist = this.builder.addTracks(x, y, z, w).build();
									}
								}
							}
						}
						// Builder cancellation is checked after build, so a cancelled expansion is
						// never published.
						if (this.builder != null && this.builder.isCancelled())
						{
							this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							this.broadcastError(null, playlistId);
						}
						else
						{
							if (expandedPlaylist != null)
							{
								this.setStatus(PlaylistStatus.EXPANDED);
								AudioService.onPlaylistExpanded(expandedPlaylist);
								if (expandedPlaylist != null)
								{
									Intent i = new Intent();
									i.setAction(Audio580789_PlaylistManager.ACTION_EXPANDED);
									i.addCategory(Intent.CATEGORY_DEFAULT);
									// The expanded playlist replaces the current one before the
									// broadcast and before the optional save.
									Audio580789_PlaylistManager.currentPlaylist = expandedPlaylist;
									i.putExtra(Audio580789_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
									this.broadcastManager.sendBroadcast(i);
								}
								if (savePlaylistAfterExpanding)
									this.savePlaylist(expandedPlaylist, filename);
							}
							else
							{
								this.setStatus(PlaylistStatus.ERROR_EXPANDING);
								this.broadcastError(null, playlistId);
							}
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, null);
					}
				}
				else
				{
					if (Audio580789_PlaylistManager.ACTION_SAVE.equals(action))
					{
						this.setStatus(PlaylistStatus.SAVING);
						// If no playlist is current, savePlaylist reports ERROR_SAVING.
						Playlist playlist = Audio580789_PlaylistManager.currentPlaylist;
						final String filename = intent.getStringExtra(Audio580789_PlaylistManager.EXTRA_FILENAME);
						savePlaylist(playlist, filename);
					}
					else
					{
						if (Audio580789_PlaylistManager.ACTION_CANCEL.equals(action))
						{
							// cancelling is handled in onStartCommand
						}
					}
				}
			}
		}
	}

	/**
	 * Wraps the playlist in a new loader and writes it to filePath. Success sets SAVED and
	 * broadcasts; invalid arguments or an IOException both fall through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filePath)
	{
		if (playlist != null && filePath != null && !"".equals(filePath))
		{
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing this.loader makes cancel and onDestroy target this saving loader.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
				return;
			try
			{
				this.loader.save(this, filePath);
				this.setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(Audio580789_PlaylistManager.ACTION_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(Audio580789_PlaylistManager.EXTRA_FILENAME, filePath);
				this.broadcastManager.sendBroadcast(i);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filePath, null);
	}

	/**
	 * The status is always sent; the filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(final String sourceFilePath, final String playlistId)
	{
		Intent i = new Intent();
		i.setAction(Audio580789_PlaylistManager.ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Audio580789_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (sourceFilePath != null)
			i.putExtra(Audio580789_PlaylistManager.EXTRA_FILENAME, sourceFilePath);
		if (playlistId != null)
			i.putExtra(Audio580789_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(i);
	}

	/**
	 * Lets other code set the playlist that EXPAND and SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio580789_PlaylistManager.currentPlaylist;
	}
}

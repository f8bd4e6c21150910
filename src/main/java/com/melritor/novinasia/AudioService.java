package com.melritor.novinasia;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: an asset from the app's assets, a remote file or a
 * live stream from its URL. Screens bind to it, hand it their playlist and send it the actions
 * below; it tells them what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * The names are sent as the STATE extra and read back with valueOf.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.melritor.novinasia.";
	public static final String ACTION_START = PREFIX + "audio.action.START";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/** The running service, for the playlist managers' hooks. */
	private static volatile AudioService instance;

	/**
	 * Where the next track that PLAY starts begins, in milliseconds. It is used once.
	 */
	public int resumePosition;
	/**
	 * Whether a PLAY of the paused current track resumes it rather than starting it again. It is
	 * used once, then is true again.
	 */
	private boolean autoResume = true;

	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private boolean streaming;
	private int startPosition;
	private int playerType;
	/** A PLAY that waits for its playlist to be loaded by the playlist's manager. */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		instance = null;
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				// Another list, or none: its manager loads it and hands it over through
				// onPlaylistLoaded, which then plays the track.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				try
				{
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					pendingPlaylistId = null;
				}
			}
			else
			{
				play(index);
			}
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null)
			{
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
			{
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	/**
	 * A playlist manager loaded a list; a PLAY that waits for it plays now.
	 */
	static void onPlaylistLoaded(Playlist loaded)
	{
		final AudioService service = instance;
		final Playlist list = loaded;
		if (service != null && list != null)
		{
			service.handler.post(new Runnable()
			{
				public void run()
				{
					service.playlistArrived(list);
				}
			});
		}
	}

	/**
	 * A playlist manager expanded a list; a PLAY that waits for it plays now, if it has tracks.
	 */
	static void onPlaylistExpanded(Playlist expanded)
	{
		onPlaylistLoaded(expanded);
	}

	private void playlistArrived(Playlist list)
	{
		if (pendingPlaylistId != null && pendingPlaylistId.equals(list.id) && list.size() > 0)
		{
			pendingPlaylistId = null;
			setPlaylist(list);
			play(pendingTrackIndex);
		}
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if (playlist != null)
		{
			playlist.playerState = state;
		}
	}

	public void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared()
	{
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	/**
	 * Whether the current track plays from the network.
	 */
	public boolean isStreaming()
	{
		return player != null && streaming;
	}

	/**
	 * The track's title, or its URI when it has none; empty with no track.
	 */
	public String getNowPlayingText()
	{
		if (currentItem == null)
		{
			return "";
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/**
	 * Milliseconds into the track, or -1 with no prepared track.
	 */
	public int getPosition()
	{
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/**
	 * The track's length in milliseconds, or -1 when it has none.
	 */
	public int getDuration()
	{
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int position)
	{
		if (isPrepared())
		{
			player.seekTo(position);
			Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Starts the track at the index, or the first track for -1. The paused current track resumes
	 * instead, unless autoResume was turned off for this call.
	 */
	private void play(int index)
	{
		if (playlist == null || playlist.size() == 0)
		{
			return;
		}
		if (index == -1)
		{
			index = 0;
		}
		boolean resume = autoResume && state == PlaybackState.Paused && index == playlist.getCurrentIndex() && AudioItem.areSame(currentItem, playlist.getItem(index));
		autoResume = true;
		if (resume)
		{
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		if (item == null)
		{
			stop();
			return;
		}
		releasePlayer();
		currentItem = item;
		startPosition = resumePosition;
		resumePosition = 0;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			setDataSource(item);
		}
		catch (IOException | RuntimeException e)
		{
			fail(item);
			return;
		}
		broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
		setState(PlaybackState.Preparing);
		Intent textIntent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcastManager.sendBroadcast(textIntent);
		player.prepareAsync();
	}

	private void setDataSource(AudioItem item) throws IOException
	{
		streaming = false;
		if (item.isAsset())
		{
			String path = item.uri;
			if (playlist.folder != null && !"".equals(playlist.folder))
			{
				path = playlist.folder + "/" + path;
			}
			AssetFileDescriptor descriptor = getAssets().openFd(path);
			try
			{
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			}
			finally
			{
				descriptor.close();
			}
		}
		else
		{
			File cached = AudioCacheMap.cachedFile(item.uri);
			if (cached != null)
			{
				player.setDataSource(cached.getPath());
			}
			else
			{
				streaming = true;
				player.setDataSource(item.uri);
			}
		}
	}

	private void pause()
	{
		if (state == PlaybackState.Playing && player != null)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	/**
	 * Stops and tells the screens which track could not be played.
	 */
	private void fail(AudioItem item)
	{
		stop();
		Intent intent = broadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, item.title != null && item.title.length() > 0 ? item.title : item.uri));
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		if (mp != player)
		{
			return;
		}
		if (startPosition > 0)
		{
			mp.seekTo(startPosition);
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * The next track follows by the playlist's repeat mode; with none to follow, playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (mp != player)
		{
			return;
		}
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
		{
			play(playlist.getCurrentIndex());
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		if (mp == player && currentItem != null)
		{
			fail(currentItem);
		}
		return true;
	}

	private void setState(PlaybackState state)
	{
		this.state = state;
		if (playlist != null)
		{
			playlist.playerState = state;
		}
		Intent intent = broadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent broadcast(String action)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}

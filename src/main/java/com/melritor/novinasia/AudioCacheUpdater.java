/*
 * Records one finished download in a cache map file and broadcasts the outcome locally. Each
 * SET_DOWNLOADED request takes the cached map for that file name, or reads it from disk, or starts
 * an empty one when the file is missing. It marks the key as downloaded, writes the map back, and
 * answers with SAVED or ERROR.
 */
package com.melritor.novinasia;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, downloaded to PATH) in a cache file that is not the current
 * one, AUDIO_CACHE_FILENAME, and reports SAVED, echoing AUTOPLAY and AUTOPLAY_INTENT, or ERROR.
 * It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String PREFIX = "com.example.app.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Entering the foreground comes before the base class queues the intent for
		// onHandleIntent.
		AudioCacheSaver.enterForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction()))
		{
			return;
		}
		String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String path = intent.getStringExtra(PREFIX + "extra.PATH");
		// The action starts as ERROR and only becomes SAVED after the write succeeds, so an
		// IOException leaves the ERROR action in place.
		Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null)
			{
				try
				{
					map = AudioCacheMap.read(this, fileName);
				}
				catch (FileNotFoundException e)
				{
					map = new AudioCacheMap(null);
				}
			}
			// Only the bare name is stored: "/a/b.mp3" gives "b.mp3", and a path with no '/' gives
			// index -1 + 1 = 0, so the whole path is kept.
			map.setFileName(key, path.substring(path.lastIndexOf('/') + 1));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.write(this, fileName);
			broadcast.setAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
			broadcast.putExtra(PREFIX + "extra.PATH", path);
			broadcast.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
			broadcast.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", (PendingIntent)intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The key goes on both SAVED and ERROR broadcasts.
		broadcast.putExtra(PREFIX + "extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}

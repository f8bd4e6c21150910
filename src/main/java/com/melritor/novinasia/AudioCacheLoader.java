/*
 * Each intent is handled on the worker thread: a successful read is registered with
 * AudioCacheService under the same file name, then one local broadcast reports the outcome.
 */
package com.melritor.novinasia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files, registers its map with AudioCacheService and
 * reports LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String PREFIX = "com.example.app.";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent != null ? intent.getStringExtra(PREFIX + "extra.FILENAME") : null;
		// Returns without any broadcast, so no listener hears of it.
		if (fileName == null || fileName.length() == 0)
		{
			return;
		}
		String result;
		try
		{
			// A failed read never reaches putCacheMap, so any map already registered stays.
			AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		// The action ends with the result, for example the prefix plus
		// "AudioCacheLoader.broadcast.LOADED".
		Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.FILENAME", fileName);
		// The intent is non-null here because a null one returned earlier; the flag defaults to
		// false.
		broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}

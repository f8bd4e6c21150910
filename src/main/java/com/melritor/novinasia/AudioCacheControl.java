package com.melritor.novinasia;

import android.app.PendingIntent;

/**
 * The commands on the currently selected audio cache, all keyed by the track's URL.
 */
public interface AudioCacheControl
{
	void setItemStatus(String key, CacheItem.CacheState status);

	/** Saves the track's playback position. */
	void setItemProgress(String key, int progress);

	/** Marks the track's file as downloaded or not. */
	void setItemFlag(String key, boolean flag);

	boolean queueDownload(String key);

	boolean downloadFile(String key, boolean overwrite, boolean playAfter, PendingIntent playIntent);

	void cancelDownload(String key);

	boolean deleteCachedFile(String key);

	CacheItem getCacheItem(String key);

	boolean isTracked(String key);

	boolean isInCache(String key);

	String getCachePath(String key);
}

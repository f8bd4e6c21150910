package com.melritor.novinasia;

/**
 * The cache entry of one track, keyed by the track's URL.
 */
public class CacheItem
{
	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/** Whether the track's file is downloaded into the cache folder. */
	public boolean cached;
	public CacheState state = CacheState.NONE;
	/** The bare name of the downloaded file in the cache folder. */
	public String fileName = "";
	/** The saved playback position, in milliseconds. */
	public int progress;

	public static CacheItem createEmpty()
	{
		return new CacheItem();
	}

	CacheItem copy()
	{
		CacheItem item = new CacheItem();
		item.cached = cached;
		item.state = state;
		item.fileName = fileName;
		item.progress = progress;
		return item;
	}
}

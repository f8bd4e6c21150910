package com.melritor.novinasia;

/**
 * Told of each change of a cache entry.
 */
public interface CacheStatusListener
{
	void onStatusChanged(String key, CacheItem.CacheState newStatus);
}

package com.melritor.novinasia;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by track URL. Receivers change it on the main thread while
 * workers read and save it, so every method is synchronized. Downloaded files live in one cache
 * folder; an entry holds only the bare file name.
 */
public class AudioCacheMap
{
	/**
	 * Told when the map deletes a downloaded file by itself.
	 */
	public interface FileDeleteCallback
	{
		void onFileDeleted(String key, String filePath, boolean succeeded);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	/** The cache file that every screen selects. */
	static final String SHARED_CACHE_FILE = "audio_cache.dat";

	CacheStatusListener statusListener;
	FileDeleteCallback deleteCallback;
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(FileDeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
	}

	/**
	 * The entry for the key, created when absent.
	 */
	private CacheItem entry(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = CacheItem.createEmpty();
			items.put(key, item);
		}
		return item;
	}

	private void changed(String key, CacheItem item)
	{
		CacheStatusListener listener = statusListener;
		if (listener != null)
		{
			listener.onStatusChanged(key, item.state);
		}
	}

	public synchronized void setStatus(String key, CacheItem.CacheState status)
	{
		CacheItem item = entry(key);
		item.state = status;
		changed(key, item);
	}

	public synchronized void setProgress(String key, int progress)
	{
		CacheItem item = entry(key);
		if (item.progress != progress)
		{
			item.progress = progress;
			changed(key, item);
		}
	}

	public synchronized void setDownloaded(String key, boolean downloaded)
	{
		CacheItem item = entry(key);
		if (item.cached != downloaded)
		{
			item.cached = downloaded;
			changed(key, item);
		}
	}

	public synchronized void setFileName(String key, String fileName)
	{
		CacheItem item = entry(key);
		item.fileName = fileName;
		changed(key, item);
	}

	public synchronized boolean isTracked(String key)
	{
		return key != null && items.containsKey(key);
	}

	public synchronized boolean isInCache(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		return item != null && item.cached;
	}

	/**
	 * Null for an unknown key.
	 */
	public synchronized CacheItem.CacheState getStatus(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.state : null;
	}

	/**
	 * A copy of the entry, or an empty one for an unknown key.
	 */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.copy() : CacheItem.createEmpty();
	}

	/**
	 * The downloaded file's path, or "" when the key has no file name.
	 */
	public synchronized String getFilePath(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		if (item == null || item.fileName == null || item.fileName.length() == 0)
		{
			return "";
		}
		return getCacheDirectory() + "/" + item.fileName;
	}

	/**
	 * The downloaded file of a track that the shared cache holds, or null.
	 */
	static File cachedFile(String uri)
	{
		AudioCacheMap cache = AudioCacheService.getCacheMap(SHARED_CACHE_FILE);
		File file = cache != null && cache.isInCache(uri) ? new File(cache.getFilePath(uri)) : null;
		return file != null && file.isFile() ? file : null;
	}

	/**
	 * The app's folder for downloaded tracks on shared storage, or in its own files when there is
	 * none.
	 */
	public String getCacheDirectory()
	{
		Context context = NovinasiaApplication.getContext();
		File directory = context.getExternalFilesDir("audio_cache");
		if (directory == null)
		{
			directory = new File(context.getFilesDir(), "audio_cache");
		}
		return directory.getAbsolutePath();
	}

	/**
	 * A new bare file name for the key, keeping the extension of its URL.
	 */
	public String createFileName(String key)
	{
		String name = key.substring(key.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String extension = dot > 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
		return Integer.toHexString(key.hashCode()) + "_" + System.currentTimeMillis() + extension;
	}

	/**
	 * Takes in the entries of the other map, which carries the newer changes; a downloaded file
	 * that only this map knows of is kept.
	 */
	public void merge(AudioCacheMap other)
	{
		Map<String, CacheItem> newer;
		synchronized (other)
		{
			newer = new LinkedHashMap<String, CacheItem>();
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
			{
				newer.put(entry.getKey(), entry.getValue().copy());
			}
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : newer.entrySet())
			{
				CacheItem mine = items.get(entry.getKey());
				CacheItem theirs = entry.getValue();
				if (mine != null && mine.cached && !theirs.cached)
				{
					theirs.cached = true;
					theirs.fileName = mine.fileName;
				}
				items.put(entry.getKey(), theirs);
			}
		}
	}

	/**
	 * Reads a cache file from the app's files; a missing file throws FileNotFoundException.
	 */
	static AudioCacheMap read(Context context, String fileName) throws IOException
	{
		InputStream in = context.openFileInput(fileName);
		try
		{
			AudioCacheMap map = new AudioCacheMap(null);
			JSONArray entries = new JSONObject(Playlist.readText(in)).getJSONArray("items");
			for (int i = 0; i < entries.length(); i++)
			{
				JSONObject entry = entries.getJSONObject(i);
				CacheItem item = CacheItem.createEmpty();
				item.cached = entry.getBoolean("cached");
				item.fileName = entry.getString("fileName");
				item.progress = entry.getInt("progress");
				item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
				// A download that was running when the file was saved is queued again.
				if (item.state == CacheItem.CacheState.DOWNLOADING)
				{
					item.state = CacheItem.CacheState.QUEUED;
				}
				map.items.put(entry.getString("key"), item);
			}
			return map;
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException("Unreadable cache file " + fileName, e);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Writes the map to a cache file in the app's files, through a temporary file.
	 */
	void write(Context context, String fileName) throws IOException
	{
		byte[] data;
		try
		{
			JSONArray entries = new JSONArray();
			synchronized (this)
			{
				for (Map.Entry<String, CacheItem> entry : items.entrySet())
				{
					CacheItem item = entry.getValue();
					entries.put(new JSONObject().put("key", entry.getKey()).put("cached", item.cached).put("fileName", item.fileName).put("progress", item.progress).put("state", item.state.name()));
				}
			}
			data = new JSONObject().put("version", 1).put("items", entries).toString().getBytes("UTF-8");
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		File temporary = context.getFileStreamPath(fileName + ".tmp");
		OutputStream out = new FileOutputStream(temporary);
		try
		{
			out.write(data);
		}
		finally
		{
			out.close();
		}
		if (!temporary.renameTo(context.getFileStreamPath(fileName)))
		{
			throw new IOException("Unable to replace " + fileName);
		}
	}
}

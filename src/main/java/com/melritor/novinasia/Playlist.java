package com.melritor.novinasia;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index. The list is shared between a screen and the
 * audio service, and the main thread changes it while workers read it, so access is synchronized.
 * Shuffling reorders the tracks themselves, so the play order is the list order.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum LoadMode { AUTOMATIC }

	/**
	 * Why the list moves on: a user's request, or the end of the current track.
	 */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public String id;
	public String name;
	/** Asset sub-folder: an asset track is read from folder/uri, or from uri alone. */
	public String folder;
	public String ownerClassName;
	public String urlPrefix;
	public String albumTitle;
	public String albumDescription;
	public String albumImageUrl;
	public String author;
	public String category;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/** When the tracks were built, in epoch milliseconds; a saved copy keeps it. */
	public long timestamp;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;

	public synchronized int size()
	{
		return items.size();
	}

	public synchronized boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/**
	 * Null for an index outside the list.
	 */
	public synchronized AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public synchronized String getItemUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	synchronized void add(AudioItem item)
	{
		items.add(item);
	}

	public synchronized int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * An index outside the list means no current track.
	 */
	public synchronized void setCurrentIndex(int index)
	{
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public synchronized boolean isCurrentIndex(int index)
	{
		return index != -1 && index == currentIndex;
	}

	public synchronized AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public synchronized int indexOfItem(AudioItem item)
	{
		int index = items.indexOf(item);
		if (index == -1)
		{
			for (int i = 0; i < items.size(); i++)
			{
				if (items.get(i).isSameTrack(item))
				{
					return i;
				}
			}
		}
		return index;
	}

	public synchronized int indexOfUri(String uri)
	{
		for (int i = 0; uri != null && i < items.size(); i++)
		{
			if (uri.equals(items.get(i).uri))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the previous track. At the first track it wraps to the last when all tracks
	 * repeat, and otherwise stays.
	 */
	public synchronized void previous()
	{
		if (currentIndex > 0)
		{
			currentIndex--;
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
		{
			currentIndex = items.size() - 1;
		}
	}

	/**
	 * Moves to the track that follows by the repeat mode: at a track's end ONE_TRACK stays on it;
	 * past the last track ALL_TRACKS wraps to the first. Returns false when no track follows, and
	 * the index then stays where it is.
	 */
	public synchronized boolean next(AdvanceReason reason)
	{
		if (items.isEmpty())
		{
			return false;
		}
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
		{
			return true;
		}
		if (currentIndex + 1 < items.size())
		{
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS)
		{
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/**
	 * Puts the tracks in a random order; the current track stays current.
	 */
	public synchronized void shuffle()
	{
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null)
		{
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * The same logical list: the same id, whatever copy of it this is.
	 */
	public boolean isSameList(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}

	public synchronized boolean hasSameOrder(Playlist other)
	{
		if (other == null)
		{
			return false;
		}
		List<String> uris = uris();
		return uris.equals(other.uris());
	}

	/**
	 * The same list with the same tracks in the same order.
	 */
	public boolean isIdentical(Object other)
	{
		return other == this || (other instanceof Playlist && isSameList((Playlist)other) && hasSameOrder((Playlist)other));
	}

	private synchronized List<String> uris()
	{
		List<String> uris = new ArrayList<String>();
		for (AudioItem item : items)
		{
			uris.add(item.uri);
		}
		return uris;
	}

	/**
	 * Kept for callers that check the list state before comparing lists; the synchronized
	 * methods keep each list consistent, so there is nothing to check.
	 */
	public static void checkState()
	{
	}

	/**
	 * Whether any entry must be expanded on a worker before the list can be shown.
	 */
	public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId)
	{
		String[] files = context.getResources().getStringArray(trackFilesArrayId);
		String[] types = context.getResources().getStringArray(trackTypesArrayId);
		for (int i = 0; i < files.length && i < types.length; i++)
		{
			if (AudioItem.TrackType.parse(types[i]).isExpandable())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a screen's playlist, or the template its manager expands.
	 */
	public static class Builder
	{
		public String id;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		private final Playlist playlist = new Playlist();

		/**
		 * Remote entries are relative to the media server that the settings name.
		 */
		public Builder(Context context)
		{
			playlist.urlPrefix = context.getString(R.string.media_server_url);
		}

		/**
		 * Adds one track per row of the four parallel arrays.
		 */
		public Builder fromResources(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId)
		{
			Resources resources = context.getResources();
			addTracks(playlist, playlist.urlPrefix, resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId), resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
			return this;
		}

		public Playlist build()
		{
			playlist.id = id;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			playlist.timestamp = System.currentTimeMillis();
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * A relative file gets the URL prefix, when there is one.
	 */
	static void addTracks(Playlist playlist, String urlPrefix, String[] files, String[] titles, String[] descriptions, String[] types)
	{
		for (int i = 0; i < files.length; i++)
		{
			AudioItem.TrackType type = AudioItem.TrackType.parse(i < types.length ? types[i] : null);
			String uri = files[i];
			if (urlPrefix != null && type != AudioItem.TrackType.ASSET && !uri.contains("://"))
			{
				uri = urlPrefix + uri;
			}
			playlist.add(new AudioItem(uri, i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "", type));
		}
	}

	/**
	 * Reads and writes a playlist file in the app's files folder, as JSON. A load can be cancelled
	 * from another thread by setting state to CANCELLED.
	 */
	public static class PlaylistLoader
	{
		public enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.PENDING;
		/** When the loaded list was built, in epoch milliseconds. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoadState.FAILED;
		}

		public boolean isLoading()
		{
			return state == LoadState.LOADING;
		}

		public boolean isSaving()
		{
			return state == LoadState.SAVING;
		}

		public Playlist toPlaylist(Context context)
		{
			return playlist;
		}

		/**
		 * A missing file throws FileNotFoundException; an unreadable one IOException.
		 */
		public void load(Context context, String fileName) throws IOException
		{
			if (!setState(LoadState.LOADING))
			{
				return;
			}
			InputStream in = null;
			try
			{
				in = context.openFileInput(fileName);
				JSONObject json = new JSONObject(readText(in));
				Playlist loaded = new Playlist();
				loaded.id = text(json, "id");
				loaded.name = text(json, "name");
				loaded.folder = text(json, "folder");
				loaded.ownerClassName = text(json, "ownerClassName");
				loaded.urlPrefix = text(json, "urlPrefix");
				loaded.albumTitle = text(json, "albumTitle");
				loaded.albumDescription = text(json, "albumDescription");
				loaded.albumImageUrl = text(json, "albumImageUrl");
				loaded.author = text(json, "author");
				loaded.category = text(json, "category");
				loaded.timestamp = json.getLong("timestamp");
				loaded.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++)
				{
					if (isCancelled())
					{
						return;
					}
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
					item.artist = text(track, "artist");
					item.album = text(track, "album");
					item.year = text(track, "year");
					loaded.add(item);
				}
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				timestamp = loaded.timestamp;
				playlist = loaded;
				setState(LoadState.DONE);
			}
			catch (JSONException | IllegalArgumentException e)
			{
				setState(LoadState.FAILED);
				throw new IOException("Unreadable playlist " + fileName, e);
			}
			catch (IOException e)
			{
				setState(LoadState.FAILED);
				throw e;
			}
			finally
			{
				if (in != null)
				{
					in.close();
				}
			}
		}

		/**
		 * Writes a snapshot of the list to a temporary file and then renames it, so the file is
		 * never left half written.
		 */
		public void save(Context context, String fileName) throws IOException
		{
			setState(LoadState.SAVING);
			File file = context.getFileStreamPath(fileName);
			File temporary = context.getFileStreamPath(fileName + ".tmp");
			try
			{
				byte[] data = toJson().toString().getBytes("UTF-8");
				OutputStream out = new FileOutputStream(temporary);
				try
				{
					out.write(data);
				}
				finally
				{
					out.close();
				}
				if (!temporary.renameTo(file))
				{
					throw new IOException("Unable to replace " + file);
				}
				setState(LoadState.DONE);
			}
			catch (JSONException | IOException e)
			{
				setState(LoadState.FAILED);
				temporary.delete();
				throw e instanceof IOException ? (IOException)e : new IOException(e);
			}
		}

		private JSONObject toJson() throws JSONException
		{
			synchronized (playlist)
			{
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("folder", playlist.folder);
				json.put("ownerClassName", playlist.ownerClassName);
				json.put("urlPrefix", playlist.urlPrefix);
				json.put("albumTitle", playlist.albumTitle);
				json.put("albumDescription", playlist.albumDescription);
				json.put("albumImageUrl", playlist.albumImageUrl);
				json.put("author", playlist.author);
				json.put("category", playlist.category);
				json.put("timestamp", playlist.timestamp);
				json.put("playerState", playlist.playerState.name());
				json.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					track.put("type", item.trackType.name());
					tracks.put(track);
				}
				json.put("tracks", tracks);
				return json;
			}
		}

		/**
		 * A cancelled loader stays cancelled.
		 */
		private synchronized boolean setState(LoadState newState)
		{
			if (state == LoadState.CANCELLED)
			{
				return false;
			}
			state = newState;
			return true;
		}

		private static String text(JSONObject json, String key) throws JSONException
		{
			return json.isNull(key) ? null : json.getString(key);
		}
	}

	/**
	 * Expands a screen's track arrays on a worker thread: an expandable entry is fetched over HTTP
	 * and replaced by the tracks it lists, one URL per line (relative to the list's own URL), each
	 * titled by the #EXTINF line before it; other entries pass through. cancel() may be called
	 * from another thread; build() then returns null.
	 */
	public static class PlaylistBuilder
	{
		public String urlPrefix;
		public String albumTitle;
		public String albumDescription;
		public String albumImageUrl;
		public String author;
		public String category;
		private final String id;
		private final String name;
		private String[] files = new String[0];
		private String[] titles = new String[0];
		private String[] descriptions = new String[0];
		private String[] types = new String[0];
		private volatile boolean cancelled;
		private volatile boolean started;
		private volatile boolean running;

		public PlaylistBuilder(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		/**
		 * Not started yet.
		 */
		public boolean isPending()
		{
			return !started;
		}

		public boolean isRunning()
		{
			return running;
		}

		/**
		 * The expanded list, or null when an entry could not be fetched or the build was
		 * cancelled.
		 */
		public Playlist build()
		{
			started = true;
			running = true;
			try
			{
				Playlist playlist = new Playlist();
				playlist.id = id;
				playlist.name = name;
				playlist.urlPrefix = urlPrefix;
				playlist.albumTitle = albumTitle;
				playlist.albumDescription = albumDescription;
				playlist.albumImageUrl = albumImageUrl;
				playlist.author = author;
				playlist.category = category;
				Playlist rows = new Playlist();
				Playlist.addTracks(rows, urlPrefix, files, titles, descriptions, types);
				for (int i = 0; i < rows.size() && !cancelled; i++)
				{
					AudioItem row = rows.getItem(i);
					if (row.trackType.isExpandable())
					{
						expand(playlist, row);
					}
					else
					{
						playlist.add(row);
					}
				}
				playlist.timestamp = System.currentTimeMillis();
				return cancelled ? null : playlist;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
			finally
			{
				running = false;
			}
		}

		private void expand(Playlist playlist, AudioItem row) throws IOException
		{
			URL listUrl = new URL(row.uri);
			HttpURLConnection connection = (HttpURLConnection)listUrl.openConnection();
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + row.uri);
				}
				String title = null;
				for (String line : readText(connection.getInputStream()).split("\\r?\\n"))
				{
					line = line.trim();
					if (line.startsWith("#EXTINF:"))
					{
						title = line.indexOf(',') != -1 ? line.substring(line.indexOf(',') + 1).trim() : null;
					}
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						playlist.add(new AudioItem(new URL(listUrl, line).toString(), title != null ? title : row.title, row.description, AudioItem.TrackType.FILE));
						title = null;
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
		}
	}

	static String readText(InputStream in) throws IOException
	{
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		char[] buffer = new char[4096];
		for (int count; (count = reader.read(buffer)) != -1; )
		{
			text.append(buffer, 0, count);
		}
		return text.toString();
	}
}

package com.melritor.novinasia;

import android.content.Context;
import android.content.res.Resources;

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

	public enum LoadMode { AUTOMATIC, MANUAL }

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
}

package com.melritor.novinasia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path (under the playlist folder), a remote file
 * URL or a live stream URL, as the track type says.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kinds of entries a screen's track_types array names. An expandable entry is a remote
	 * playlist that the playlist manager replaces by the tracks it lists.
	 */
	public enum TrackType
	{
		ASSET, FILE, STREAM, PLAYLIST;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		public boolean isExpandable()
		{
			return this == PLAYLIST;
		}

		/**
		 * Parses a track_types entry such as "asset" or "stream"; anything else is a remote file.
		 */
		public static TrackType parse(String name)
		{
			for (TrackType type : values())
			{
				if (type.name().equalsIgnoreCase(name != null ? name.trim() : ""))
				{
					return type;
				}
			}
			return FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/**
	 * The "no track" item. It matches no item, itself included.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return trackType == TrackType.ASSET;
	}

	/**
	 * Remote files and live streams can be fetched by URL; assets come with the app.
	 */
	public boolean isDownloadable()
	{
		return !isAsset();
	}

	public boolean shouldShareUri()
	{
		return !isAsset() && uri != null && uri.length() > 0;
	}

	public boolean isSameTrack(AudioItem other)
	{
		return other != null && this != EMPTY && other != EMPTY && uri != null && uri.length() > 0 && uri.equals(other.uri) && trackType == other.trackType;
	}

	public static boolean areSame(AudioItem first, AudioItem second)
	{
		return first != null && first.isSameTrack(second);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}

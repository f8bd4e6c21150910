package com.melritor.novinasia;

/**
 * What is known of a track beyond its title: a live stream's status page (listener counts,
 * bitrate, current song) or a file's tags (artist, album, year).
 */
public class TrackMetadata
{
	private static final TrackMetadata EMPTY = new TrackMetadata();

	/** Non-zero while the stream is on the air. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String currentSong = "";
	public String artist;
	public String album;
	public String year;

	public TrackMetadata()
	{
	}

	/**
	 * Parses a live-stream server's status page, whose body is one line of seven fields: current
	 * listeners, status, peak listeners, max listeners, unique listeners, bitrate and the current
	 * song (which may hold commas).
	 */
	public TrackMetadata(String html)
	{
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
		{
			throw new IllegalArgumentException("Not a status page");
		}
		currentListeners = Integer.parseInt(fields[0].trim());
		status = Integer.parseInt(fields[1].trim());
		peakListeners = Integer.parseInt(fields[2].trim());
		maxListeners = Integer.parseInt(fields[3].trim());
		uniqueListeners = Integer.parseInt(fields[4].trim());
		bitrate = Integer.parseInt(fields[5].trim());
		currentSong = fields[6].trim();
	}

	/**
	 * The one "nothing known" instance; callers compare with it by identity.
	 */
	public static TrackMetadata empty()
	{
		return EMPTY;
	}

	public String getCurrentSong()
	{
		return currentSong;
	}
}

package com.melritor.novinasia;

import android.content.Context;

/**
 * The user's playback settings.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/**
	 * Tracks always stream through AudioService; there is no other player to choose.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}

package com.melritor.novinasia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's metadata off the main thread. The screens cancel it when the wait dialog
 * goes away.
 */
public abstract class BaseMetadataTask<P> extends AsyncTask<P, Void, TrackMetadata>
{
	/**
	 * Takes the metadata on the main thread; it is null when none could be read.
	 */
	public interface Listener
	{
		void onMetadata(TrackMetadata data);
	}

	private final Listener listener;

	/**
	 * The listener takes the task's result; a task that reports otherwise passes null.
	 */
	protected BaseMetadataTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(TrackMetadata data)
	{
		listener.onMetadata(data);
	}

	/**
	 * Reads the tags of the retriever's data source and releases it.
	 */
	static TrackMetadata readTags(MediaMetadataRetriever retriever)
	{
		try
		{
			TrackMetadata tags = new TrackMetadata();
			tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return tags;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}

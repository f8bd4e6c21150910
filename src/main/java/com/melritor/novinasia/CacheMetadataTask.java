package com.melritor.novinasia;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.HashMap;

/**
 * Reads the tags of a remote track: from its downloaded file when the cache holds one, otherwise
 * from its URL.
 */
public class CacheMetadataTask extends BaseMetadataTask<String>
{
	public CacheMetadataTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(String... uris)
	{
		String uri = uris[0];
		try
		{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			File cached = AudioCacheMap.cachedFile(uri);
			if (cached != null)
			{
				retriever.setDataSource(cached.getPath());
			}
			else
			{
				retriever.setDataSource(uri, new HashMap<String, String>());
			}
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}
}

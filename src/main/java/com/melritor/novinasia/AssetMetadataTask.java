/*
 * Hands one asset's file, offset and length to a MediaMetadataRetriever on the background thread
 * and turns its tags into TrackMetadata through readTags from BaseMetadataTask.
 */
package com.melritor.novinasia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its file descriptor.
 */
public class AssetMetadataTask extends BaseMetadataTask<AssetFileDescriptor>
{
	public AssetMetadataTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors)
	{
		AssetFileDescriptor descriptor = descriptors[0];
		try
		{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			// Offset and length are passed because an asset descriptor can point into a larger
			// file.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			// A read failure gives null instead of throwing.
			return null;
		}
		finally
		{
			try
			{
				// Closed on every path, success or failure.
				descriptor.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}

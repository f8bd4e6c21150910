package com.melritor.novinasia;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, 7.html beside the stream's URL, and parses it into
 * TrackMetadata. A failure is reported with its code and the stream URL, then empty metadata
 * follows, so the listener always gets a result.
 */
public class HtmlFetchTask extends BaseMetadataTask<String>
{
	/** The page could not be fetched. */
	public static final int ERROR_UNREACHABLE = -1;
	/** The fetch was cancelled. */
	public static final int ERROR_CANCELLED = -2;
	/** The page is not a status page. */
	public static final int ERROR_NOT_A_STATUS_PAGE = -3;

	public interface LoadListener
	{
		void onLoaded(TrackMetadata metadata);

		void onError(String url, int errorType);
	}

	private final LoadListener listener;
	private String url;
	private int error;

	public HtmlFetchTask(LoadListener listener)
	{
		super(null);
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls)
	{
		url = urls[0];
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(new URL(url), "7.html").openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				error = ERROR_UNREACHABLE;
				return null;
			}
			return new TrackMetadata(Playlist.readText(connection.getInputStream()));
		}
		catch (IOException e)
		{
			error = ERROR_UNREACHABLE;
		}
		catch (IllegalArgumentException e)
		{
			error = ERROR_NOT_A_STATUS_PAGE;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata)
	{
		if (metadata == null)
		{
			listener.onError(url, error);
		}
		listener.onLoaded(metadata != null ? metadata : TrackMetadata.empty());
	}

	@Override
	protected void onCancelled()
	{
		listener.onError(url, ERROR_CANCELLED);
	}
}

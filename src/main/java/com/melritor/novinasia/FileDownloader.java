/*
 * Downloads files over HTTP for local listeners, one request at a time on a single worker thread.
 * Each start intent either queues a download or cancels one by its URI. A shared concurrent map
 * holds a cancel flag for each URI; the main thread sets the flag and the worker polls it between
 * reads. Data goes to a ".part" file that is renamed to the target path only when complete. Each
 * outcome goes out as a local broadcast.
 */
package com.melritor.novinasia;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download after another on a worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. A CANCEL request is taken at once
 * on the main thread. Every report carries the cache file name of its request.
 */
public class FileDownloader extends Service
{
	private static final String PREFIX = "com.example.app.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
	private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
	private static final String EXTRA_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * A single thread runs the downloads in the order they were requested.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/** The requests not finished yet, by URI, with whether each was cancelled. */
	private final Map<String, Boolean> requests = new ConcurrentHashMap<String, Boolean>();

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		// A null intent or a missing FROM_URI is ignored.
		String uri = intent != null ? intent.getStringExtra(EXTRA_FROM_URI) : null;
		if (uri == null)
		{
			return START_NOT_STICKY;
		}
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			// Only a URI that is queued or running gets its flag set; the worker reports its
			// CANCELLED later. An unknown URI gets CANCELLED at once.
			if (requests.containsKey(uri))
			{
				requests.put(uri, true);
			}
			else
			{
				send(intent, "CANCELLED");
			}
		}
		else
		{
			// The entry is added before the task is queued, so a cancel that arrives while the
			// task waits is still seen at its first check.
			requests.put(uri, false);
			worker.execute(new Runnable()
			{
				public void run()
				{
					download(intent);
				}
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Every flag is set, so a running loop stops at its next read. shutdown() still runs the
		// queued tasks, and each one reports CANCELLED straight away.
		for (String uri : requests.keySet())
		{
			requests.put(uri, true);
		}
		worker.shutdown();
		super.onDestroy();
	}

	private boolean isCancelled(String uri)
	{
		// A URI with no entry counts as not cancelled.
		return Boolean.TRUE.equals(requests.get(uri));
	}

	private void download(Intent request)
	{
		String uri = request.getStringExtra(EXTRA_FROM_URI);
		File file = new File(request.getStringExtra(EXTRA_TO_PATH));
		// For example, "/c/a.mp3" is written as "/c/a.mp3.part", so the target path never holds a
		// partial file.
		File partial = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;
		try
		{
			if (isCancelled(uri))
			{
				send(request, "CANCELLED");
				return;
			}
			send(request, "DOWNLOADING");
			connection = (HttpURLConnection)new URL(uri).openConnection();
			String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			// Any status other than 200, 206 included, is reported as an error.
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
			{
				fail(request, "HTTP " + status + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any ';' is matched, lowercased, so "Audio/MPEG;
			// charset=x" is checked as "audio/mpeg". The list entries must be lowercase to match.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
			{
				fail(request, "Unacceptable content type " + type);
				return;
			}
			// This is -1 when the server sends no length, and it goes out as TOTAL_BYTES
			// unchanged.
			long total = connection.getContentLength();
			long done = 0;
			// Starting at 0 makes the first chunk always send a report; after that, reports come
			// at most once every 500 ms.
			long lastReport = 0;
			file.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partial);
			try
			{
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; )
				{
					// The flag is checked after each read and before the write, so a cancel drops
					// the chunk just read.
					if (isCancelled(uri))
					{
						break;
					}
					out.write(buffer, 0, count);
					done += count;
					if (System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL_MILLIS)
					{
						lastReport = System.currentTimeMillis();
						Intent progress = report(request, "PROGRESS");
						progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
						progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			// A cancel deletes the partial file. DOWNLOADED is sent only after the rename
			// succeeds.
			if (isCancelled(uri))
			{
				partial.delete();
				send(request, "CANCELLED");
			}
			else if (partial.renameTo(file))
			{
				Intent downloaded = report(request, "DOWNLOADED");
				downloaded.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
				PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
				if (autoplayIntent != null)
				{
					downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}
				LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
			}
			else
			{
				fail(request, "Unable to write " + file);
			}
		}
		catch (IOException e)
		{
			// On an I/O failure the partial file is deleted and the exception text becomes the
			// error message.
			partial.delete();
			fail(request, e.toString());
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
			// The entry is removed on every outcome, so a later cancel for this URI is answered
			// with CANCELLED at once.
			requests.remove(uri);
		}
	}

	private Intent report(Intent request, String name)
	{
		// Every report carries the source URI, the target path and the cache file name from its
		// request.
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		intent.putExtra(EXTRA_CACHE_FILENAME, request.getStringExtra(EXTRA_CACHE_FILENAME));
		return intent;
	}

	private void send(Intent request, String name)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(report(request, name));
	}

	private void fail(Intent request, String message)
	{
		Intent error = report(request, "ERROR");
		error.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(error);
	}
}

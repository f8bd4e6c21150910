/*
 * Deletes every given path on a background thread and passes one combined result to the callback
 * on the main thread.
 */
package com.melritor.novinasia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports back on it.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleteFinished(boolean success);
	}

	private final DeleteCallback callback;

	public AsyncFileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for (String path : paths)
		{
			// The &= keeps deleting after a failure, and any failure makes the result false; with
			// no paths it stays true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		// The callback may be null.
		if (callback != null)
		{
			callback.onDeleteFinished(success);
		}
	}
}

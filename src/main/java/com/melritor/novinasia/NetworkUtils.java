package com.melritor.novinasia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether downloads can run now: a network is connected, and the shared storage that holds the
 * cache folder is mounted.
 */
public final class NetworkUtils
{
	private NetworkUtils()
	{
	}

	public static boolean isAvailable()
	{
		ConnectivityManager manager = (ConnectivityManager)NovinasiaApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
		return network != null && network.isConnected();
	}

	public static boolean isStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}

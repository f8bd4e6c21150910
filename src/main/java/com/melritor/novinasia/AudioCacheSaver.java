package com.melritor.novinasia;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered for FILENAME to that cache file in the app's
 * files, and reports SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String PREFIX = "com.example.app.";
	/** Apart from the download notification, so ending this one leaves that one. */
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * Puts a service started with startForegroundService in the foreground, on the cache's
	 * notification channel.
	 */
	static void enterForeground(Service service)
	{
		service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
			.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		enterForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent != null ? intent.getStringExtra(PREFIX + "extra.FILENAME") : null;
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		if (map != null)
		{
			try
			{
				map.write(this, fileName);
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}

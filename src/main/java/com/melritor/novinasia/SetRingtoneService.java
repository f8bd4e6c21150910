/*
 * onHandleIntent runs on the IntentService's worker, one intent at a time. It reads the track, its
 * asset folder and the sound type from the extras. open picks where the bytes come from, store
 * copies them into a new media store entry, and the entry's URI becomes the default sound for that
 * type. A local broadcast then reports the outcome.
 */
package com.melritor.novinasia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (from the assets,
 * the cache or its URL) into the public folder for that sound through the media store and sets it
 * as the default. It answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Prefixes both the extra keys and the two result actions, so senders and receivers must build
	 * the same strings.
	 */
	private static final String PREFIX = "com.melritor.novinasia.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Starts as ERROR and changes only after the default is set. An exception or a null URI
		// from store therefore still reports ERROR.
		String result = PREFIX + "ERROR";
		try
		{
			InputStream in = open(item, folder);
			try
			{
				Uri sound = store(item, type, in);
				if (sound != null)
				{
					RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
					result = PREFIX + "RINGTONE_SET";
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException | RuntimeException e)
		{
			// An IOException or RuntimeException is logged and falls through, so the result
			// broadcast still goes out.
			e.printStackTrace();
		}
		Intent broadcast = new Intent(result);
		// An intent filter matches only if it lists every category of the intent, so receivers
		// must include CATEGORY_DEFAULT.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private InputStream open(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			// With folder "songs" and uri "a.mp3" the asset read is "songs/a.mp3". A null or empty
			// folder reads the uri alone.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		File cached = AudioCacheMap.cachedFile(item.uri);
		return cached != null ? new FileInputStream(cached) : new URL(item.uri).openStream();
	}

	/**
	 * Copies the track into the public folder for the sound type, under its own file name, and
	 * registers it in the media store; returns its media store URI.
	 */
	private Uri store(AudioItem item, int type, InputStream in) throws IOException
	{
		// ALARM picks the alarms folder, NOTIFICATION the notifications folder, and any other type
		// the ringtones folder.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		// Keeps the text after the last '/', or the whole uri if there is none: "a/b/song.mp3"
		// gives "song.mp3".
		String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		String mimeType = URLConnection.guessContentTypeFromName(name);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		Uri sound;
		OutputStream out;
		// From Android 10 the entry is inserted first with a relative path, and the bytes go
		// through the resolver's stream. A failed insert leaves out null, and store returns null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
			sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			out = sound != null ? getContentResolver().openOutputStream(sound) : null;
		}
		else
		{
			File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			// Here the file is written directly and its path is stored in DATA. If the insert
			// returns null, the file is still written, but no default is set.
			sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		}
		if (out == null)
		{
			return null;
		}
		try
		{
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) != -1; )
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			out.close();
		}
		return sound;
	}
}

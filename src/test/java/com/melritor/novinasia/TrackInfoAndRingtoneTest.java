/*
 * Tests three background pieces without a screen: HtmlFetchTask reading a live stream's status
 * page from a local MediaServer, AssetMetadataTask reading an asset's tags through the shadow
 * retriever, and SetRingtoneService copying an asset into the media store and making it a default
 * sound. Results arrive through callbacks or local broadcasts and are stored in fields.
 * ServiceHost.await then idles the main looper and runs any recorded service starts through real
 * service instances until the awaited field changes, for up to ten seconds.
 */
package com.melritor.novinasia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest
{
	/**
	 * JUnit makes a new test instance per test, so each test gets a new ServiceHost, whose
	 * constructor clears the registered cache maps.
	 */
	private final ServiceHost host = new ServiceHost();
	private Application app;
	/**
	 * Written by the listeners and read by the await conditions; loaded is set back to null before
	 * each fetch so the next await waits for that fetch's callback.
	 */
	private TrackMetadata loaded;
	private String failedUrl;
	private int failure;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
	}

	private HtmlFetchTask.LoadListener recorder()
	{
		// Records both outcomes, so a test can check a failure as well as a success.
		return new HtmlFetchTask.LoadListener()
		{
			public void onLoaded(TrackMetadata metadata)
			{
				loaded = metadata;
			}

			public void onError(String url, int errorType)
			{
				failedUrl = url;
				failure = errorType;
			}
		};
	}

	@Test
	public void aLiveStreamsStatusPageGivesItsListenersAndSong() throws Exception
	{
		MediaServer server = MediaServer.start();
		try
		{
			new HtmlFetchTask(recorder()).execute("http://localhost:8765/live/radio");
			assertTrue(host.await(() -> loaded != null));
			// Each field must match what the media server's status page gives for this stream.
			assertEquals(1, loaded.status);
			assertEquals(3, loaded.currentListeners);
			assertEquals(2, loaded.uniqueListeners);
			assertEquals(10, loaded.peakListeners);
			assertEquals(100, loaded.maxListeners);
			assertEquals(128, loaded.bitrate);
			assertEquals("Radio Song", loaded.getCurrentSong());

			loaded = null;
			new HtmlFetchTask(recorder()).execute("http://localhost:8765/media/morning.wav");
			assertTrue(host.await(() -> loaded != null));
			// A failed fetch still calls onLoaded, with the shared empty metadata; the identity
			// check proves it is that same object. onError gets the URL and a failure type.
			assertTrue(loaded == TrackMetadata.empty());
			assertEquals(HtmlFetchTask.ERROR_UNREACHABLE, failure);
			assertEquals("http://localhost:8765/media/morning.wav", failedUrl);

			loaded = null;
			new HtmlFetchTask(recorder()).execute("http://localhost:8765/bad/stream");
			assertTrue(host.await(() -> loaded != null));
			// A reachable page that is not a stream status page gives a different failure type
			// from one that cannot be reached.
			assertEquals(HtmlFetchTask.ERROR_NOT_A_STATUS_PAGE, failure);
			assertEquals("http://localhost:8765/bad/stream", failedUrl);
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void anAssetsTagsComeFromTheDevicesRetriever() throws Exception
	{
		// The device's decoder: the retriever knows the asset by its place in the package.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
		// The transform keys each descriptor by its start offset, so the task's own openFd of the
		// same asset below resolves to this same data source.
		AssetFileDescriptor asset = app.getAssets().openFd("chime.wav");
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		new AssetMetadataTask(data -> loaded = data).execute(app.getAssets().openFd("chime.wav"));
		assertTrue(host.await(() -> loaded != null));
		assertEquals("The Bells", loaded.artist);
		assertEquals("Chimes", loaded.album);
		assertEquals("1999", loaded.year);
	}

	@Test
	public void anAssetBecomesTheDefaultRingtoneAndAMissingTrackFails() throws Exception
	{
		// Registered before any start, so no broadcast is missed; the list keeps both answers in
		// the order they are sent.
		List<Intent> answers = ServiceHost.record("com.melritor.novinasia.SetRingtoneService.RINGTONE_SET", "com.melritor.novinasia.SetRingtoneService.ERROR");

		// Robolectric only records the start; await delivers it to SetRingtoneService through
		// ServiceHost.runStarted.
		app.startService(ringtoneIntent(new AudioItem("chime.wav", "Chime", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM));
		assertTrue(host.await(() -> answers.size() == 1));
		assertEquals("com.melritor.novinasia.SetRingtoneService.RINGTONE_SET", answers.get(0).getAction());
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		assertNotNull(sound);
		Cursor stored = app.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null);
		assertTrue(stored.moveToFirst());
		// An alarm sound is stored under Alarms/ with the asset's file name.
		assertEquals("Alarms/", stored.getString(0));
		assertEquals("chime.wav", stored.getString(1));
		stored.close();
		InputStream copy = app.getContentResolver().openInputStream(sound);
		int length = 0;
		// Counts the stored copy byte by byte; it must hold 4044 bytes.
		while (copy.read() != -1)
		{
			length++;
		}
		copy.close();
		assertEquals(4044, length);

		// A missing asset must end in the ERROR broadcast, which is the second answer.
		app.startService(ringtoneIntent(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE));
		assertTrue(host.await(() -> answers.size() == 2));
		assertEquals("com.melritor.novinasia.SetRingtoneService.ERROR", answers.get(1).getAction());
	}

	private Intent ringtoneIntent(AudioItem item, int type)
	{
		// The explicit component lets ServiceHost.runStarted find the service class from the
		// intent.
		Intent intent = new Intent(app, SetRingtoneService.class);
		// These extra keys must match the ones SetRingtoneService reads.
		intent.putExtra("com.melritor.novinasia.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.melritor.novinasia.SetRingtoneService.RINGTONE_TYPE", type);
		return intent;
	}
}

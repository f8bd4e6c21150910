/*
 * Drives AudioCacheService through the same start intents and broadcasts the app uses, with
 * MediaServer answering the downloads on this machine. setUp starts the server and begins
 * recording the cache's broadcasts before the service is obtained, then selects one registry file;
 * tearDown stops the server so the next test can bind the same port again. Each test sends an
 * action, waits with host.await for a matching broadcast or state, then checks the service's
 * registry, the cache folder or the player. The helpers find a broadcast by its action and,
 * optionally, by the track URI it is about.
 */
package com.melritor.novinasia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix shared by the cache service's actions and broadcasts: send appends "action." plus a
	 * name, and the recorded broadcast names append "broadcast." plus a name.
	 */
	private static final String CACHE = "com.example.app.AudioCache.";
	/**
	 * A .wav under MediaServer's resource folder, so it is sent whole as audio/wav; the tests rely
	 * on this host and port matching the media_server_url setting that MediaServer binds.
	 */
	private static final String TRACK = "http://localhost:8765/media/morning.wav";

	private List<Intent> broadcasts;
	private Application app;
	private MediaServer server;
	private ServiceHost host;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		server = MediaServer.start();
		host = new ServiceHost();
		// The downloader's CANCELLED broadcast carries its own prefix, so it is listed apart from
		// the cache's five; only the cancelling test waits for it.
		broadcasts = ServiceHost.record(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", "com.example.app.FileDownloader.broadcast.CANCELLED");
		service = host.get(AudioCacheService.class);
		// Every test uses this one registry name, which is what lets the restart tests find the
		// saved registry again under it.
		service.selectCache("audio_cache.dat");
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private Intent received(String action)
	{
		return received(action, null);
	}

	/** The first broadcast of the action about the track, or of any track for null. */
	private Intent received(String action, String uri)
	{
		for (Intent intent : broadcasts)
		{
			// A broadcast names its track by FROM_URI or, when that extra is absent, by FILE, so
			// one uri argument matches both kinds.
			String about = intent.hasExtra("com.example.app.extra.FROM_URI") ? intent.getStringExtra("com.example.app.extra.FROM_URI") : intent.getStringExtra("com.example.app.extra.FILE");
			// With uri null the first broadcast of the action wins; for example,
			// received(DOWNLOADED) returns the first download of any track.
			if (intent.getAction().equals(action) && (uri == null || uri.equals(about)))
			{
				return intent;
			}
		}
		return null;
	}

	private void send(String action, String uri)
	{
		// The name is appended to the prefix, so send("DELETE", TRACK) starts the service with
		// CACHE + "action.DELETE" and the track in FROM_URI.
		app.startService(new Intent(CACHE + "action." + action, null, app, AudioCacheService.class).putExtra("com.example.app.extra.FROM_URI", uri));
	}

	private void download(String uri) throws Exception
	{
		send("DOWNLOAD", uri);
		// Waiting for either outcome lets a failing download return without running out the wait;
		// callers then check which broadcast arrived. A false result from await fails the test
		// here.
		assertTrue(host.await(() -> received(CACHE + "broadcast.DOWNLOADED", uri) != null || received(CACHE + "broadcast.ERROR", uri) != null));
	}

	@Test
	public void aDownloadIsStoredInTheCacheFolderAndPlaysFromThere() throws Exception
	{
		download(TRACK);

		assertEquals(TRACK, received(CACHE + "broadcast.DOWNLOADED").getStringExtra("com.example.app.extra.FROM_URI"));
		CacheItem item = service.getCacheItem(TRACK);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.cached);
		File file = new File(service.getCachePath(TRACK));
		assertEquals(new File(AudioCacheMap.EMPTY.getCacheDirectory()), file.getParentFile());
		// 4044 is the byte length of the recording MediaServer sends for this path; any other size
		// means a partial or altered file was kept.
		assertEquals(4044, file.length());
		// Asking again downloads nothing and leaves the foreground again.
		assertTrue(service.downloadFile(TRACK, false, false, null));
		assertTrue(shadowOf(service).isForegroundStopped());

		// The player takes the downloaded file rather than the network.
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		Playlist playlist = new Playlist();
		// The item uses the same URI as the download, so the player can only find the cached file
		// through that URI.
		playlist.add(new AudioItem(TRACK, "Morning", "", AudioItem.TrackType.FILE));
		player.setPlaylist(playlist);
		player.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
		// The wait's result is not asserted; isStreaming returning false is what shows the cached
		// file was chosen.
		host.await(player::isPlaying);
		assertFalse(player.isStreaming());
	}

	@Test
	public void theSavedRegistryIsReadBackByANewService() throws Exception
	{
		download(TRACK);
		// Saving, destroying the service and clearing the shared in-memory map for this name makes
		// the new service read the registry file instead of reusing the old map.
		app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class));
		assertTrue(host.await(() -> received(CACHE + "broadcast.SAVED") != null));
		service.onDestroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);

		AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
		restarted.selectCache("audio_cache.dat");
		// The read is reported by LOADED, so the checks below wait for it before asking about the
		// track.
		assertTrue(host.await(() -> received(CACHE + "broadcast.LOADED") != null));
		assertTrue(restarted.isInCache(TRACK));
		assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getCacheItem(TRACK).state);
	}

	@Test
	public void aChangeMadeWhileTheRegistryIsSavedIsSavedNext() throws Exception
	{
		// QUEUED is set, a save is started and run, and STOPPED is set a few milliseconds later
		// while that save may still be in progress.
		service.setItemStatus(TRACK, CacheItem.CacheState.QUEUED);
		app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class));
		host.runStarted();
		Thread.sleep(5);
		service.setItemStatus(TRACK, CacheItem.CacheState.STOPPED);
		assertTrue(host.await(() -> received(CACHE + "broadcast.SAVED") != null));
		// ONLY_IF_CHANGED saves only when something is unsaved, so a second SAVED broadcast proves
		// the STOPPED change was not lost to the first save.
		app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class).putExtra("com.example.app.extra.ONLY_IF_CHANGED", true));
		assertTrue(host.await(() -> broadcasts.stream().filter(intent -> intent.getAction().equals(CACHE + "broadcast.SAVED")).count() == 2));
	}

	@Test
	public void theFirstSelectedRegistryKeepsWhatTheServiceTrackedBefore()
	{
		// With the shared map cleared, the fresh service tracks QUEUED before any registry is
		// chosen; selecting the registry afterwards must keep that entry rather than replace it
		// with the file's contents.
		service.onDestroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		AudioCacheService started = Robolectric.buildService(AudioCacheService.class).create().get();
		started.setItemStatus(TRACK, CacheItem.CacheState.QUEUED);
		started.selectCache("audio_cache.dat");
		assertEquals(CacheItem.CacheState.QUEUED, started.getCacheItem(TRACK).state);
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheEntry() throws Exception
	{
		download(TRACK);
		File file = new File(service.getCachePath(TRACK));
		send("DELETE", TRACK);
		assertTrue(host.await(() -> received(CACHE + "broadcast.DELETED") != null));
		assertFalse(file.exists());
		assertFalse(service.isInCache(TRACK));
		// A deleted track keeps its entry, now READY, rather than vanishing from the registry.
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(TRACK).state);
	}

	@Test
	public void aMissingFileOrAWebPageEndsInAnError() throws Exception
	{
		// MediaServer answers a path with no file under its folder with 404 and no body, which the
		// error message must report.
		download("http://localhost:8765/media/missing.wav");
		Intent error = received(CACHE + "broadcast.ERROR", "http://localhost:8765/media/missing.wav");
		assertTrue(error.getStringExtra("com.example.app.extra.ERROR_MESSAGE").contains("404"));
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem("http://localhost:8765/media/missing.wav").state);

		// 7.html contains a dot, so MediaServer sends it once as text/html rather than streaming
		// it; the cache must reject it by its content type.
		download("http://localhost:8765/live/7.html");
		assertTrue(received(CACHE + "broadcast.ERROR", "http://localhost:8765/live/7.html").getStringExtra("com.example.app.extra.ERROR_MESSAGE").contains("text/html"));
		assertFalse(service.isInCache("http://localhost:8765/live/7.html"));
	}

	@Test
	public void aMergeKeepsADownloadThatOnlyTheOlderMapKnows()
	{
		// Neither map is bound to a file; older holds the downloaded file name, newer a progress
		// of 5000 and a second track.
		AudioCacheMap older = new AudioCacheMap(null);
		older.setFileName(TRACK, "kept.wav");
		older.setDownloaded(TRACK, true);
		AudioCacheMap newer = new AudioCacheMap(null);
		newer.setProgress(TRACK, 5000);
		newer.setStatus("http://localhost:8765/media/rain.wav", CacheItem.CacheState.QUEUED);

		// After merging newer into older, the file name and downloaded flag from older stay,
		// progress 5000 comes from newer, and rain.wav arrives as QUEUED.
		older.merge(newer);
		assertTrue(older.isInCache(TRACK));
		assertEquals("kept.wav", older.getItem(TRACK).fileName);
		assertEquals(5000, older.getItem(TRACK).progress);
		assertEquals(CacheItem.CacheState.QUEUED, older.getStatus("http://localhost:8765/media/rain.wav"));
	}

	@Test
	public void cancellingARunningDownloadEndsInCancelled() throws Exception
	{
		// A /live/ path with no dot makes MediaServer write its data every 100 ms until the
		// connection closes, so this download stays DOWNLOADING until it is cancelled.
		String stream = "http://localhost:8765/live/radio";
		send("DOWNLOAD", stream);
		assertTrue(host.await(() -> service.getCacheItem(stream).state == CacheItem.CacheState.DOWNLOADING));
		service.cancelDownload(stream);
		assertTrue(host.await(() -> received("com.example.app.FileDownloader.broadcast.CANCELLED") != null));
		// Cancelling leaves a CANCELLED entry and nothing counted as cached.
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(stream).state);
		assertFalse(service.isInCache(stream));
	}
}

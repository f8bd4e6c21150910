/*
 * Exercises the per-screen playlist managers by building each IntentService and calling its
 * onHandleIntent directly with EXPAND, SAVE and LOAD intents, then reading the broadcasts it
 * sends. Actions are named domain + screen + ".PlaylistManager.action.", extras domain +
 * "PlaylistManager.extra.", and a screen's string arrays are found by name, such as screen +
 * "_track_files". A MediaServer runs in each test, since expansion fails with ERROR_EXPANDING once
 * it is stopped. The manager's current playlist is static, so tests set a template before
 * expanding and clear it before loading, which proves a load reads the file.
 */
package com.melritor.novinasia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The managers run through the intents their screens send, with the screens' own strings.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Prefixes for the Audio581283 screen; checkRoundTrip builds the same shapes for other
	 * screens, one of which uses a different domain.
	 */
	private static final String SCREEN = "com.melritor.novinasia.Audio581283.PlaylistManager.";
	private static final String EXTRA = "com.melritor.novinasia.PlaylistManager.extra.";
	/**
	 * The file the Audio581283 manager saves to and loads from in the app's private files.
	 */
	private static final String FILE = "Audio581283_playlist.json";

	/**
	 * Starts empty, so last returns null until listen replaces it.
	 */
	private List<Intent> broadcasts = new ArrayList<Intent>();
	private Application app;
	private MediaServer server;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		server = MediaServer.start();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private void listen(String prefix)
	{
		// Records one manager's five broadcasts; each call replaces the list, which drops any
		// broadcasts recorded before it.
		String broadcast = prefix + "broadcast.";
		broadcasts = ServiceHost.record(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED", broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
	}

	private Intent last(String name)
	{
		Intent found = null;
		for (Intent intent : broadcasts)
		{
			// Matching by suffix lets one helper serve every screen's prefix; the last match is
			// returned.
			if (intent.getAction().endsWith("broadcast." + name))
			{
				found = intent;
			}
		}
		return found;
	}

	/** Runs an intent the way the manager's worker thread does. */
	private static void handle(Class<? extends IntentService> manager, Intent intent) throws Exception
	{
		// onHandleIntent is protected, so it is reached by reflection and runs on the test thread;
		// idling the main looper afterwards delivers what the manager posted, such as the list it
		// hands to the player.
		IntentService service = Robolectric.buildService(manager).create().get();
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent expandIntent(Class<? extends IntentService> manager, String prefix, String extra, String screen)
	{
		Intent intent = new Intent(prefix + "action.EXPAND", null, app, manager);
		// getIdentifier returns 0 for an array the screen lacks, so a misspelt name reaches the
		// manager as id 0.
		Resources ids = new Resources(screen);
		intent.putExtra(extra + "FILES_RES_ID", ids.files);
		intent.putExtra(extra + "TITLES_RES_ID", ids.titles);
		intent.putExtra(extra + "DESCRIPTIONS_RES_ID", ids.descriptions);
		intent.putExtra(extra + "TRACK_TYPES_RES_ID", ids.types);
		intent.putExtra(extra + "FILENAME", screen + "_playlist.json");
		// Saving after expanding makes one intent produce both the EXPANDED and the SAVED
		// broadcasts.
		intent.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private Intent loadIntent(long maxAge)
	{
		Intent intent = new Intent(SCREEN + "action.LOAD", null, app, Audio581283_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		// The oldest a saved file may be, in milliseconds, before a load reports STALE.
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	private Playlist template(String screen)
	{
		Playlist.Builder builder = new Playlist.Builder(app);
		// The id screen + "/playlist" is what waitingPlayer asks for and what a LOAD must report
		// back.
		builder.id = screen + "/playlist";
		return builder.build();
	}

	/** A player whose PLAY waits for the screen's list, as it does while the list is loaded. */
	private AudioService waitingPlayer(String screen) throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		// The player asks for track 1 of a list it does not hold; its load intent is an immutable
		// broadcast that nothing answers, so the player can only receive the list through the
		// manager's expansion.
		Intent play = new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1).putExtra(AudioService.EXTRA_PLAYLIST_ID, screen + "/playlist");
		play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getBroadcast(app, 0, new Intent("unanswered"), PendingIntent.FLAG_IMMUTABLE));
		player.onStartCommand(play, 0, 1);
		return player;
	}

	@Test
	public void expandFetchesTheListedTracksAndSavesTheList() throws Exception
	{
		listen(SCREEN);
		Audio581283_PlaylistManager.setCurrentPlaylist(template("Audio581283"));
		AudioService player = waitingPlayer("Audio581283");
		handle(Audio581283_PlaylistManager.class, expandIntent(Audio581283_PlaylistManager.class, SCREEN, EXTRA, "Audio581283"));

		assertNotNull(last("PLAYLIST_EXPANDED"));
		Playlist expanded = Audio581283_PlaylistManager.getCurrentPlaylist();
		// The Audio581283 arrays list five tracks: an asset first, server recordings at indexes 1
		// and 4, a live stream at index 2 and "Evening" at index 3.
		assertEquals(5, expanded.size());
		assertTrue(expanded.getItem(0).isAsset());
		assertEquals("http://localhost:8765/media/morning.wav", expanded.getItem(1).uri);
		assertTrue(expanded.getItem(2).trackType.isLiveStream());
		assertEquals("Evening", expanded.getItem(3).title);
		assertEquals("http://localhost:8765/media/rain.wav", expanded.getItem(4).uri);
		assertEquals("the player takes the expanded list", 5, player.getPlaylist().size());
		assertNotNull(last("PLAYLIST_SAVED"));
		assertTrue(app.getFileStreamPath(FILE).isFile());
		// The status read back from storage must reflect the save that expansion made.
		assertEquals(PlaylistStatus.SAVED, Audio581283_PlaylistManager.readStatus(app));
	}

	@Test
	public void loadGivesBackTheSavedListWhileItIsFresh() throws Exception
	{
		listen(SCREEN);
		Audio581283_PlaylistManager.setCurrentPlaylist(template("Audio581283"));
		handle(Audio581283_PlaylistManager.class, expandIntent(Audio581283_PlaylistManager.class, SCREEN, EXTRA, "Audio581283"));
		Playlist saved = Audio581283_PlaylistManager.getCurrentPlaylist();
		// Index 3 is set before saving so the load can be shown to restore it; the static list is
		// then cleared so the load must read the file.
		saved.setCurrentIndex(3);
		handle(Audio581283_PlaylistManager.class, new Intent(SCREEN + "action.SAVE", null, app, Audio581283_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE));
		Audio581283_PlaylistManager.setCurrentPlaylist(null);

		// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, well over the time since the save.
		handle(Audio581283_PlaylistManager.class, loadIntent(24 * 60 * 60 * 1000L));

		assertEquals(saved.id, last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = Audio581283_PlaylistManager.getCurrentPlaylist();
		// The loaded list must match the saved one, including index 3, its timestamp and the
		// live-stream type of item 2 after the JSON round trip.
		assertTrue(loaded.isIdentical(saved));
		assertEquals(3, loaded.getCurrentIndex());
		assertEquals(saved.timestamp, loaded.timestamp);
		assertTrue(loaded.getItem(2).trackType.isLiveStream());
	}

	@Test
	public void loadOfAnOldOrMissingFileIsNotLoaded() throws Exception
	{
		listen(SCREEN);
		// Nothing has been saved yet in this test, so the status is NOT_FOUND.
		handle(Audio581283_PlaylistManager.class, loadIntent(24 * 60 * 60 * 1000L));
		assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		Playlist old = template("Audio581283");
		// Two days back is 172,800,000 ms, over the one-day limit of 86,400,000, so the load
		// reports STALE.
		old.timestamp = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
		new Playlist.PlaylistLoader(old).save(app, FILE);
		handle(Audio581283_PlaylistManager.class, loadIntent(24 * 60 * 60 * 1000L));
		assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// The file is replaced with text that is not valid JSON, which must give ERROR_LOADING
		// rather than STALE or NOT_FOUND.
		app.getFileStreamPath(FILE).delete();
		app.openFileOutput(FILE, Context.MODE_PRIVATE).write("{broken".getBytes("UTF-8"));
		handle(Audio581283_PlaylistManager.class, loadIntent(24 * 60 * 60 * 1000L));
		assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void anExpansionThatCannotFetchItsListSendsAnError() throws Exception
	{
		// With the server down the listed tracks cannot be fetched, so expansion ends in ERROR;
		// the server is started again so tearDown has one to stop.
		server.stop();
		listen(SCREEN);
		Audio581283_PlaylistManager.setCurrentPlaylist(template("Audio581283"));
		handle(Audio581283_PlaylistManager.class, expandIntent(Audio581283_PlaylistManager.class, SCREEN, EXTRA, "Audio581283"));
		assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
		server = MediaServer.start();
	}

	@Test
	public void everyScreensStringsReachItsManager() throws Exception
	{
		checkRoundTrip(Audio580789_PlaylistManager.class, "com.melritor.novinasia.", "Audio580789");
		// This screen's strings use a different domain, so its actions and extras carry that
		// prefix.
		checkRoundTrip(Audio580830_PlaylistManager.class, "com.example.audioapp.", "Audio580830");
		checkRoundTrip(Audio580833_PlaylistManager.class, "com.melritor.novinasia.", "Audio580833");
	}

	private void checkRoundTrip(Class<? extends IntentService> manager, String domain, String screen) throws Exception
	{
		String prefix = domain + screen + ".PlaylistManager.";
		String extra = domain + "PlaylistManager.extra.";
		listen(prefix);
		// Each manager holds its current playlist statically, so it is set and read by reflection
		// on the class.
		manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, template(screen));
		AudioService player = waitingPlayer(screen);
		handle(manager, expandIntent(manager, prefix, extra, screen));
		assertNotNull(screen, last("PLAYLIST_EXPANDED"));
		// The player's list must hold as many tracks as the manager's expanded list, which shows
		// the expansion reached the waiting player.
		assertEquals(screen, ((Playlist)manager.getDeclaredMethod("getCurrentPlaylist").invoke(null)).size(), player.getPlaylist().size());
		assertNotNull(screen, last("PLAYLIST_SAVED"));
		// This LOAD carries no MAX_AGE extra; the list just saved must come back under the
		// screen's id.
		Intent load = new Intent(prefix + "action.LOAD", null, app, manager);
		load.putExtra(extra + "FILENAME", screen + "_playlist.json");
		handle(manager, load);
		assertEquals(screen, screen + "/playlist", last("PLAYLIST_LOADED").getStringExtra(extra + "PLAYLIST_ID"));
	}

	/**
	 * Ids of the four string arrays a screen's EXPAND intent names, looked up from names built on
	 * the screen, such as screen + "_track_titles".
	 */
	private static final class Resources
	{
		final int files;
		final int titles;
		final int descriptions;
		final int types;

		Resources(String screen)
		{
			android.content.res.Resources resources = RuntimeEnvironment.getApplication().getResources();
			String pkg = RuntimeEnvironment.getApplication().getPackageName();
			files = resources.getIdentifier(screen + "_track_files", "array", pkg);
			titles = resources.getIdentifier(screen + "_track_titles", "array", pkg);
			descriptions = resources.getIdentifier(screen + "_track_descriptions", "array", pkg);
			types = resources.getIdentifier(screen + "_track_types", "array", pkg);
		}
	}
}

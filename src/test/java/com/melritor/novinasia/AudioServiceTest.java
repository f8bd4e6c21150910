/*
 * Plays a two-track playlist through AudioService by calling onStartCommand directly and reading
 * the state, now-playing and error broadcasts it sends. ShadowMediaPlayer is told that every
 * source lasts 1000 ms, so idling the main looper past that ends a track and lets the repeat mode
 * choose what follows. send idles the main looper after each command, so whatever the command
 * posted has run before the assertions read the broadcasts.
 */
package com.melritor.novinasia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * The failing-source test registers an exception against SECOND's data source alone, so the
	 * two URIs must stay distinct.
	 */
	private static final String FIRST = "http://localhost:8765/one.mp3";
	private static final String SECOND = "http://localhost:8765/two.mp3";

	private List<Intent> broadcasts;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp()
	{
		// Each source reports a length of 1000 ms and no preparation delay; getDuration is
		// expected to return that 1000.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Recording starts before the service is created, so broadcasts sent during creation are
		// caught too.
		broadcasts = ServiceHost.record(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_ERROR);
		service = Robolectric.buildService(AudioService.class).create().get();
		playlist = new Playlist();
		playlist.id = "test/list";
		playlist.add(new AudioItem(FIRST, "One", "", AudioItem.TrackType.FILE));
		playlist.add(new AudioItem(SECOND, "Two", "", AudioItem.TrackType.FILE));
		service.setPlaylist(playlist);
	}

	private void send(String action, int index)
	{
		Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
		intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		// The command runs on the test thread; idling the main looper afterwards runs the
		// callbacks and broadcasts it posted.
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The extra of the last broadcast of the action. */
	private String last(String action, String extra)
	{
		// Every recorded broadcast is scanned and the value overwritten on each match, so the last
		// match wins; null means the action never arrived.
		String value = null;
		for (Intent intent : broadcasts)
		{
			if (action.equals(intent.getAction()))
			{
				value = intent.getStringExtra(extra);
			}
		}
		return value;
	}

	private String lastState()
	{
		return last(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE);
	}

	private String lastText()
	{
		return last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT);
	}

	private void finishTrack()
	{
		// 1100 ms is 100 ms past the 1000 ms every source reports, so one idle ends the current
		// track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	@Test
	public void playsAndFollowsTheTransportActions()
	{
		send(AudioService.ACTION_PLAY, 0);
		assertEquals("Playing", lastState());
		assertEquals("One", lastText());
		assertEquals(1000, service.getDuration());

		// -1 is passed where no track index applies.
		send(AudioService.ACTION_NEXT, -1);
		assertEquals("Two", lastText());
		assertEquals(1, playlist.getCurrentIndex());
		send(AudioService.ACTION_PREVIOUS, -1);
		assertEquals("One", lastText());

		send(AudioService.ACTION_PAUSE, -1);
		assertEquals("Paused", lastState());
		assertTrue(service.isPaused());
		// The play button resumes the paused track rather than starting it again.
		send(AudioService.ACTION_PLAY, 0);
		assertEquals("Playing", lastState());

		send(AudioService.ACTION_STOP, -1);
		assertEquals("Stopped", lastState());
		// After STOP the position reads -1 and no current item remains.
		assertEquals(-1, service.getPosition());
		assertNull(service.getCurrentItem());
	}

	@Test
	public void aTracksEndAdvancesByTheRepeatMode()
	{
		// Index 1 is the last track, so under the default repeat mode its end stops playback.
		send(AudioService.ACTION_PLAY, 1);
		finishTrack();
		assertEquals("OFF stops after the last track", "Stopped", lastState());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(AudioService.ACTION_PLAY, 1);
		finishTrack();
		assertEquals("ONE_TRACK plays the same track again", 1, playlist.getCurrentIndex());
		assertEquals("Playing", lastState());

		// The mode changes while track 1 plays again; its end wraps to index 0, and the following
		// end moves on to index 1.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		finishTrack();
		assertEquals("ALL_TRACKS wraps to the first track", 0, playlist.getCurrentIndex());
		assertEquals("One", lastText());
		finishTrack();
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void aPlayForAListItDoesNotHoldLoadsItThroughItsManagerFirst() throws Exception
	{
		Playlist saved = new Playlist();
		// The player is left holding no list, so playing this id requires the load intent to fetch
		// the saved file.
		saved.id = "Audio581283/playlist_1019752_783800_581283";
		saved.add(new AudioItem(FIRST, "One", "", AudioItem.TrackType.FILE));
		saved.add(new AudioItem(SECOND, "Two", "", AudioItem.TrackType.FILE));
		new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Audio581283_playlist.json");
		service.setPlaylist(null);

		// What a download's autoplay sends once the screen is gone: the list's id and how to load it.
		Intent play = new Intent(AudioService.ACTION_PLAY);
		play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
		play.putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id);
		// The pending intent wraps the Audio581283 manager's load intent for the file just saved.
		play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(RuntimeEnvironment.getApplication(), 1, Audio581283_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), "Audio581283_playlist.json"), 0));
		service.onStartCommand(play, 0, 1);
		// The load runs through the manager's service rather than the main looper alone, so the
		// test waits with a ServiceHost until playback starts.
		assertTrue(new ServiceHost().await(() -> service.isPlaying()));
		assertEquals(saved.id, service.getPlaylist().id);
		assertEquals("Two", service.getNowPlayingText());
	}

	@Test
	public void aSourceThatCannotBeOpenedSendsAnError()
	{
		// The IOException registered for SECOND's data source makes setting that source fail; the
		// last broadcast must then be the error, and the state must fall back to Stopped.
		ShadowMediaPlayer.addException(DataSource.toDataSource(SECOND), new IOException("unreachable"));
		send(AudioService.ACTION_PLAY, 1);
		Intent error = broadcasts.get(broadcasts.size() - 1);
		assertEquals(AudioService.BROADCAST_ERROR, error.getAction());
		assertEquals("Unable to play Two", error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
		assertEquals("Stopped", lastState());
	}
}

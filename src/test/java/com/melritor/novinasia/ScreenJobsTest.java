/*
 * Runs every test once per screen returned by screens(), with a fresh ScreenHost launched in setUp
 * and closed in tearDown. Each test drives the screen the way a user does: taps on rows and
 * buttons, options-menu and context-menu choices, and permission answers. It then polls with
 * host.await until the player service, the cache service, the views or the toasts reach the
 * expected state. The helpers read the expected titles from the screen's own resource arrays, the
 * URIs from the list adapter, and the two services from the host.
 */
package com.melritor.novinasia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Every job a screen offers, run through the screen as a user runs it. Each screen's list holds an
 * asset (row 0), a remote file (row 1), a live stream (row 2) and, on the expandable lists, the
 * two recordings the media server's playlist names (rows 3 and 4).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest
{
	/**
	 * Item ids of the screen's context menu, passed to host.chooseFromContextMenu and
	 * host.contextItem; each must equal the id the screen gives that job, or a test picks a
	 * different job.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 3;
	private static final int SHARE = 4;
	private static final int TRACK_INFO = 6;
	private static final int CACHE_AND_PLAY = 11;
	private static final int CACHE = 12;
	private static final int STOP_CACHE = 13;
	private static final int PLAY = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int RESET = 18;
	private static final int DELETE_CACHE = 19;

	/**
	 * The {0} pattern names each run after its screen; each row gives the screen name and whether
	 * its list expands with the media server's playlist.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		// Only Audio580833 keeps a fixed list, so the tests that need rows 3 and 4 or a refresh
		// item check expandable first.
		return Arrays.asList(new Object[][] {
			{ "Audio581283", true },
			{ "Audio580789", true },
			{ "Audio580830", true },
			{ "Audio580833", false },
		});
	}

	private final String screen;
	private final boolean expandable;
	/**
	 * Not final because the refresh test closes this host and launches another; tearDown then
	 * closes whichever host is current.
	 */
	private ScreenHost host;

	public ScreenJobsTest(String screen, boolean expandable)
	{
		this.screen = screen;
		this.expandable = expandable;
	}

	@Before
	public void setUp() throws Exception
	{
		host = ScreenHost.launch(screen);
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	private String[] titles()
	{
		// Looks up "<screen>_track_titles" by name at run time, so each parameterized screen
		// supplies its own array; if the name is missing, getIdentifier returns 0 and
		// getStringArray throws.
		return host.app.getResources().getStringArray(host.app.getResources().getIdentifier(screen + "_track_titles", "array", host.app.getPackageName()));
	}

	private String rowTitle(int row)
	{
		return ((TextView)host.row(row).findViewById(R.id.row_title)).getText().toString();
	}

	private AudioService player()
	{
		return host.services.get(AudioService.class);
	}

	private AudioCacheService cache()
	{
		return host.services.get(AudioCacheService.class);
	}

	private String uri(int row)
	{
		// Reads from the adapter rather than from resources, so the result follows the list's
		// current order, including a shuffled one.
		return ((PlaylistAdapter)host.list().getAdapter()).getItem(row).uri;
	}

	private void playRow(int row) throws Exception
	{
		host.row(row).performClick();
		// Fails the calling test here if the tap does not start playback within the time await
		// allows.
		assertTrue(host.await(() -> player().isPlaying()));
	}

	private Intent sharedText()
	{
		// Robolectric hands out started activities in order and removes each one as it is read, so
		// every share must be read once, in the order it was made.
		Intent shared = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		return shared;
	}

	@Test
	public void theListOpensWithItsTracks()
	{
		String[] titles = titles();
		// An expandable list shows one more row than its titles array has entries.
		assertEquals(expandable ? titles.length + 1 : titles.length, host.rows());
		for (int row = 0; row < 3; row++)
		{
			assertEquals(titles[row], rowTitle(row));
		}
		if (expandable)
		{
			// These two titles come from the media server's playlist, not from resources.
			assertEquals("Evening", rowTitle(3));
			assertEquals("Rain", rowTitle(4));
		}
		// No row has been tapped yet, so the track title shows the empty-track text.
		assertEquals(host.app.getString(R.string.no_track), host.text(R.id.track_title));
	}

	@Test
	public void aTappedRowPlaysAndTheControlsFollowThePlayer() throws Exception
	{
		playRow(1);
		assertEquals(titles()[1], host.text(R.id.track_title));
		// The remote file in row 1 lasts thirty seconds, shown as minutes and seconds.
		assertEquals("0:30", host.text(R.id.time_total));
		assertEquals(View.GONE, host.activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, host.activity.findViewById(R.id.pause).getVisibility());

		SeekBar seekBar = (SeekBar)host.activity.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would; 12000 ms is 12 s, which
		// the current-time view shows as "0:12".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
		assertTrue(host.await(() -> "0:12".equals(host.text(R.id.time_current))));
		// Uses >= because playback keeps moving after the seek.
		assertTrue(player().getPosition() >= 12000);

		host.click(R.id.pause);
		assertTrue(host.await(() -> player().isPaused() && host.activity.findViewById(R.id.play).getVisibility() == View.VISIBLE));
		View time = host.activity.findViewById(R.id.time_current);
		// While paused, the current-time view switches between visible and invisible.
		assertTrue("the time blinks while paused", host.await(() -> time.getVisibility() == View.INVISIBLE));
		host.click(R.id.play);
		// Resuming must keep the position reached before the pause, not restart the track, and
		// must leave the time shown again.
		assertTrue(host.await(() -> player().isPlaying() && player().getPosition() >= 12000 && time.getVisibility() == View.VISIBLE));

		host.click(R.id.next);
		// With the list in order, next moves from row 1 to row 2 and prev moves back, and playback
		// goes on across both changes.
		assertTrue(host.await(() -> titles()[2].equals(host.text(R.id.track_title)) && player().isPlaying()));
		host.click(R.id.prev);
		assertTrue(host.await(() -> titles()[1].equals(host.text(R.id.track_title)) && player().isPlaying()));
		assertEquals("Playing", ((TextView)host.row(1).findViewById(R.id.row_state)).getText().toString());

		host.click(R.id.pause);
		assertTrue(blinks(time));
		// Stopping the activity must halt the blink with the view left visible, even though the
		// player is still paused.
		host.controller.pause().stop();
		assertEquals("a stopped screen blinks no more", View.VISIBLE, time.getVisibility());
		// The player is still paused when the screen returns, so the blink must start again.
		host.controller.restart().resume();
		assertTrue("and blinks again when it is back", blinks(time));
	}

	/** Whether the view is hidden within the next blinks. */
	private boolean blinks(View view) throws Exception
	{
		// Each poll advances the main looper's clock by 500 ms, so the blink timers fire without
		// waiting in real time; the result is true once the view is seen hidden.
		return host.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return view.getVisibility() == View.INVISIBLE;
		});
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() throws Exception
	{
		playRow(0);
		// The shuffle indicator toggles shuffle and reports it with a toast, and the options
		// menu's check state must follow.
		host.click(R.id.indicator_shuffle);
		assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		assertTrue(host.optionsItem(R.id.shuffle_mode_on).isChecked());
		// A shuffle reorders the adapter, so each row view must show its adapter item; otherwise a
		// tap would play a different track from the one shown.
		for (int row = 0; row < host.rows(); row++)
		{
			assertEquals("row " + row + " shows the track a tap plays", ((PlaylistAdapter)host.list().getAdapter()).getItem(row).title, rowTitle(row));
		}
		host.chooseOption(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());

		// Starting from no repeat, each tap on the indicator moves one step: one track, then all
		// tracks, then off again.
		host.click(R.id.indicator_repeat);
		assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		host.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		host.click(R.id.indicator_repeat);
		assertEquals(host.app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		// The menu sets a repeat mode directly, whatever the indicator showed.
		host.chooseOption(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		assertTrue(host.optionsItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void shareFromTheMenuAndTheContextMenu() throws Exception
	{
		playRow(1);
		host.chooseOption(R.id.share);
		// For the playing remote track, the text is the formatted listening_to string, then a
		// space and the row's URI. The asset in row 0, shared from its context menu, gives only
		// the formatted title.
		assertEquals(host.app.getString(R.string.listening_to, titles()[1]) + " " + uri(1), sharedText().getStringExtra(Intent.EXTRA_TEXT));

		host.chooseFromContextMenu(0, SHARE);
		assertEquals(host.app.getString(R.string.listening_to, titles()[0]), sharedText().getStringExtra(Intent.EXTRA_TEXT));
	}

	private View trackInfo(int row) throws Exception
	{
		// Opens the track-info dialog for the row, waits for it to show, keeps its root view so
		// the caller can read the fields after the dismiss, and closes it so the next call opens a
		// fresh one.
		host.chooseFromContextMenu(row, TRACK_INFO);
		assertTrue(host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		View info = dialog.findViewById(R.id.title_text).getRootView();
		dialog.dismiss();
		// Robolectric prepares a managed dialog only when it creates it, where a device prepares it
		// on every show; removing it lets the next show prepare it as a device would.
		host.activity.removeDialog(2);
		return info;
	}

	private static String text(View view, int id)
	{
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	@Test
	public void trackInfoForAnAssetARemoteFileAndALiveStream() throws Exception
	{
		// Keys every file descriptor as "asset@<offset>", so the metadata added for row 0's asset
		// is found again when the screen opens the same asset, which has the same start offset.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
		// Row 0 plays the first entry of the screen's "<screen>_track_files" array.
		android.content.res.AssetFileDescriptor asset = host.app.getAssets().openFd(host.app.getResources().getStringArray(host.app.getResources().getIdentifier(screen + "_track_files", "array", host.app.getPackageName()))[0]);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
		// A remote file's metadata is keyed by its URI instead.
		ShadowMediaMetadataRetriever.addMetadata(uri(1), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning Songs");

		View info = trackInfo(0);
		assertEquals(titles()[0], text(info, R.id.title_text));
		assertEquals("The Bells", text(info, R.id.artist_text));
		// No album was added for the asset, so its album line is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

		info = trackInfo(1);
		assertEquals("Morning Songs", text(info, R.id.album_text));
		// A remote file is not a live stream, so the stream-status section stays hidden.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

		// The live stream's details come from its status page on the media server: current song,
		// online status, bitrate 128, and 3 listeners of whom 2 are unique.
		info = trackInfo(2);
		assertTrue(text(info, R.id.title_text).endsWith("Radio Song"));
		assertTrue(text(info, R.id.shoutcast_text).startsWith(host.app.getString(R.string.metadata_status_online)));
		assertTrue(text(info, R.id.shoutcast_text).contains(host.app.getString(R.string.metadata_bitrate, 128)));
		assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
	}

	@Test
	public void trackInfoBeingFetchedWhenTheScreenIsRecreatedStillShows() throws Exception
	{
		host.chooseFromContextMenu(0, TRACK_INFO);
		// recreate replaces the activity, so host.activity must be pointed at the new one before
		// any view lookup.
		host.controller.recreate();
		host.activity = (AndromoActivity)host.controller.get();
		// A device shows the progress dialog again as it restores the screen, before the list is
		// back; Robolectric leaves that to the test.
		host.activity.showDialog(3);
		// The fetch started before the recreate must still end in the info dialog on the new
		// activity.
		assertTrue(host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
	}

	@Test
	public void trackInfoThatHasNothingToDescribeSaysSo() throws Exception
	{
		// No track info has been fetched on this fresh screen, so showing the dialog gives a toast
		// instead of a dialog.
		host.activity.showDialog(3);
		assertTrue(host.await(() -> host.app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void setAsRingtoneNotificationAndAlarmSoundThroughThePermissionSteps() throws Exception
	{
		ShadowActivity activity = shadowOf(host.activity);
		AppOpsManager appOps = (AppOpsManager)host.app.getSystemService(AppOpsManager.class);
		// With the settings right refused, choosing a sound job must first ask for that right in a
		// dialog.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		host.chooseFromContextMenu(0, RINGTONE);
		// The right to change system settings: the screen asks, and the user agrees and grants it.
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		host.idle();
		// The positive button sends the user to the system's write-settings screen, started for a
		// result.
		ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Result code 0 is RESULT_CANCELED, yet the flow goes on, so the screen checks the app-op
		// mode again instead of relying on the result code.
		activity.receiveResult(settings.intent, 0, null);
		// The storage right: the screen asks, and the user grants it.
		ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Robolectric does not answer permission requests itself, so the test grants the
		// permission and delivers the callback.
		host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		// The ringtone is set only after both rights are held; await polls until the system
		// default appears.
		assertTrue(host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null));

		// Both rights stay granted, so the later jobs run with no prompts, and a remote file (row
		// 1) works as well as an asset.
		host.chooseFromContextMenu(1, NOTIFICATION_SOUND);
		assertTrue(host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null));
		host.chooseFromContextMenu(0, ALARM_SOUND);
		assertTrue(host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null));

		host.chooseFromContextMenu(2, ALARM_SOUND);
		// A live stream cannot be a sound; the toast names the kind of sound that was asked for.
		assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsTheListAgainAndTheSavedListLoadsNextTime() throws Exception
	{
		if (!expandable)
		{
			// A list without a playlist has no refresh item, so the test ends here.
			assertNull(host.optionsItem(R.id.refresh));
			return;
		}
		File saved = host.app.getFileStreamPath(screen + "_playlist.json");
		// The first expansion writes the playlist file; it must exist before the refresh and the
		// second launch.
		assertTrue(host.await(saved::isFile));
		host.chooseOption(R.id.refresh);
		// While the refresh runs, the item shows an action view, which is cleared when it ends.
		assertNotNull(host.optionsItem(R.id.refresh).getActionView());
		assertTrue(host.await(() -> host.optionsItem(R.id.refresh).getActionView() == null));
		assertEquals(5, host.rows());

		// The next start reads the saved list, with no need of the media server.
		host.close();
		host = ScreenHost.launch(screen, false);
		// Both a row count of 5 and the title of row 4 match the first launch.
		assertEquals(5, host.rows());
		assertEquals("Rain", rowTitle(4));
	}

	@Test
	public void downloadPlayAndDeleteFromTheContextMenu() throws Exception
	{
		// Only a remote file is offered for download: the stream (row 2) and the asset (row 0)
		// have no download item.
		assertNull("a live stream is not offered for download", host.contextItem(2, CACHE));
		assertNull("an asset is not offered for download", host.contextItem(0, CACHE));
		// Waits for both the cache service and the list view before using the context menu.
		assertTrue(host.await(() -> cache() != null && host.activity.findViewById(R.id.recycler) != null));

		host.chooseFromContextMenu(1, CACHE);
		assertTrue(host.await(() -> cache().isInCache(uri(1))));
		File file = new File(cache().getCachePath(uri(1)));
		assertTrue(file.isFile());

		host.chooseFromContextMenu(1, CACHE_AND_PLAY);
		assertTrue(host.await(() -> player().isPlaying()));
		assertFalse("a downloaded track plays from its file", player().isStreaming());
		assertEquals(uri(1), player().getCurrentItem().uri);

		host.chooseFromContextMenu(1, PAUSE);
		assertTrue(host.await(() -> player().isPaused()));
		host.chooseFromContextMenu(1, RESET);
		assertTrue(host.await(() -> player().getPosition() == 0));
		host.chooseFromContextMenu(1, STOP);
		assertTrue(host.await(() -> player().isStopped()));
		host.chooseFromContextMenu(0, PLAY);
		assertTrue(host.await(() -> player().isPlaying() && uri(0).equals(player().getCurrentItem().uri)));

		host.chooseFromContextMenu(1, DELETE_CACHE);
		assertTrue(host.await(() -> !file.exists() && !cache().isInCache(uri(1))));

		// A download that is still running stops when asked to.
		host.server.delayMillis = 3000;
		host.chooseFromContextMenu(1, CACHE);
		assertTrue(host.await(() -> cache().getCacheItem(uri(1)).state == CacheItem.CacheState.DOWNLOADING));
		host.chooseFromContextMenu(1, STOP_CACHE);
		assertTrue(host.await(() -> cache().getCacheItem(uri(1)).state == CacheItem.CacheState.CANCELLED));
		// A cancelled download leaves the track out of the cache.
		assertFalse(cache().isInCache(uri(1)));

		// The screen comes back on mobile data: its cache sync pass finds the file and keeps the flag.
		host.server.delayMillis = 0;
		host.chooseFromContextMenu(1, CACHE);
		assertTrue(host.await(() -> cache().isInCache(uri(1))));
		shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// Stopping and resuming the screen starts its cache sync pass while mobile data is the
		// active network.
		host.controller.pause().stop();
		host.controller.restart().resume();
		host.idle();
		// The sync pass runs on AsyncTask.SERIAL_EXECUTOR, which runs its tasks one at a time in
		// order. Once this empty task finishes, all tasks queued before it have finished too; the
		// wait is capped at ten seconds.
		FutureTask<Void> synced = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(synced);
		synced.get(10, TimeUnit.SECONDS);
		// The downloaded file still exists, so the sync pass keeps the cached flag.
		assertTrue(cache().isInCache(uri(1)));
	}

	@Test
	public void stopFromTheMenu() throws Exception
	{
		playRow(0);
		host.chooseOption(R.id.stop);
		// The stop is complete only when the player reports stopped and the play button is shown
		// again.
		assertTrue(host.await(() -> player().isStopped() && host.activity.findViewById(R.id.play).getVisibility() == View.VISIBLE));
	}
}

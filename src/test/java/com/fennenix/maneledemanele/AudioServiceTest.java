/*
 * Drives AudioService through the intents it accepts and logs every local broadcast it sends, so
 * each test can compare the exact ordered sequence of events. setUp attaches a three-track
 * playlist to a freshly created service and registers a receiver that turns each broadcast into an
 * "ACTION value" string. The command helper clears that log, calls onStartCommand directly, then
 * advances the main looper so queued preparation and playback callbacks run before the log is
 * copied. Timings in the assertions follow from the media info each track is given in setUp.
 */
package com.fennenix.maneledemanele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Track URIs are this plus the index plus .mp3. Playback runs on the media info registered for
	 * each of these URIs in setUp.
	 */
	private static final String URL = "http://localhost:8000/track";
	/**
	 * Common prefix of the service's broadcast actions (PREFIX + broadcast.NAME), its extras
	 * (PREFIX + extra.NAME) and the station class that the notification opens.
	 */
	private static final String PREFIX = "com.fennenix.maneledemanele.";

	/**
	 * Filled by the receiver when the main looper runs. Each helper clears it and then copies it,
	 * so entries look like TRACK_CHANGED 1.
	 */
	private final List<String> events = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		final List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			items.add(new AudioItem(URL + i + ".mp3", "Track " + i, "", AudioItem.Type.FILE));
			// Registers each URI with ShadowMediaPlayer as 1000 ms long and prepared after 10 ms.
			// The position and end-of-track assertions depend on these two numbers.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + i + ".mp3"), new ShadowMediaPlayer.MediaInfo(1000, 10));
		}
		playlist = new Playlist(items);
		// The notification test expects the content intent to target exactly this class name.
		playlist.id = PREFIX + "Radio247773";
		service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(playlist);

		final IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + action);
		}
		// An intent's categories must all appear in the filter, so CATEGORY_DEFAULT is added in
		// case the broadcasts carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// Strips the prefix, so a log entry starts with STATE_CHANGED rather than the full
				// action.
				final String action = intent.getAction().substring((PREFIX + "broadcast.").length());
				final String[] extras = {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "TRACK_INDEX", "ERROR_MESSAGE"};
				// Adds one entry per known extra present, in this array's order, so a broadcast
				// carrying two of them adds two entries.
				for (String extra : extras) {
					if (intent.hasExtra(PREFIX + "extra." + extra)) {
						events.add(action + " " + intent.getExtras().get(PREFIX + "extra." + extra));
					}
				}
			}
		}, filter);
	}

	/**
	 * A negative trackIndex means no TRACK_INDEX extra is sent, as with pause and stop.
	 */
	private List<String> command(final String action, final int trackIndex) {
		final Intent intent = new Intent(action);
		if (trackIndex >= 0) {
			intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
		}
		// Clearing first keeps events from earlier commands out of the result.
		events.clear();
		service.onStartCommand(intent, 0, 1);
		// 20 ms covers the 10 ms preparation delay, so the prepared and started callbacks fire,
		// and stays far short of the 1000 ms track end.
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		return new ArrayList<>(events);
	}

	@Test
	public void commandsBroadcastInOrderAndTheNotificationOpensTheStation() {
		// Playing track 1 from stopped: the track change comes first, then Preparing, then the
		// title as now-playing text, then Playing once prepared.
		assertEquals(Arrays.asList("TRACK_CHANGED 1", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track 1", "STATE_CHANGED Playing"),
				command(service.getPlayAction(), 1));
		// The foreground notification opens the playlist's station, marked fromNotification.
		final Notification notification = shadowOf(service).getLastForegroundNotification();
		final Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PREFIX + "Radio247773", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		// Pause reports position 10: the 20 ms idle minus the 10 ms spent preparing.
		assertEquals(Arrays.asList("STATE_CHANGED Paused", "POSITION_CHANGED 10"), command(service.getPauseAction(), -1));
		// The same track while paused resumes where it was, with no new track.
		assertEquals(Arrays.asList("STATE_CHANGED Playing"), command(service.getPlayAction(), 1));
		// Stop resets the reported position to 0.
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "POSITION_CHANGED 0"), command(service.getStopAction(), -1));
	}

	@Test
	public void theEndOfAListThatDoesNotRepeatStops() {
		// Index 2 is the last of three tracks, so when it ends there is no next track.
		command(service.getPlayAction(), 2);
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "POSITION_CHANGED 0"), playToEnd());
	}

	private List<String> playToEnd() {
		events.clear();
		// 20 ms already idled by the play command plus 995 ms gives 1015 ms. That passes the 10 ms
		// preparation plus the 1000 ms duration, so completion fires.
		ShadowLooper.idleMainLooper(995, TimeUnit.MILLISECONDS);
		return new ArrayList<>(events);
	}

	@Test
	public void playerErrorSendsErrorAndStops() {
		final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 10);
		// The error fires 100 ms into playback, with the given what and extra codes passed to the
		// player's error listener.
		info.scheduleErrorAtOffset(100, 1, -1004);
		// Registering track 0's URI again replaces the media info set in setUp.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + "0.mp3"), info);
		command(service.getPlayAction(), 0);
		events.clear();
		// 200 ms passes the 10 ms preparation plus the 100 ms error offset.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		// The error text comes from the app's string resource, and the Stopped state follows it.
		assertEquals(Arrays.asList("ERROR " + RuntimeEnvironment.getApplication().getString(R.string.unable_to_play_track), "STATE_CHANGED Stopped"), events);
	}

	@Test
	public void autoplayForAnotherPlaylistWaitsForItsManagerToLoadIt() {
		// With no current playlist, a play intent that names a playlist id cannot start at once.
		service.setPlaylist(null);
		final Intent intent = new Intent(service.getPlayAction());
		intent.putExtra(PREFIX + "extra.TRACK_INDEX", 1);
		intent.putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id);
		service.onStartCommand(intent, 0, 1);
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		// Still Stopped: the requested track waits until a playlist is supplied.
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());

		// Static call, made as a playlist manager would make it. The held track index 1 then
		// starts.
		AudioService.onPlaylistLoaded(playlist);
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		assertEquals("Track 1", service.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}
}

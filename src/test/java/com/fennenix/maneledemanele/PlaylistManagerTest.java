/*
 * Runs once per station in STATIONS, loading that station's Radio<id>_PlaylistManager by name and
 * creating it through Robolectric. Its static helpers are reached by reflection by name alone, and
 * handle calls onHandleIntent directly on the test thread, clearing received first and then idling
 * the main looper so the local broadcasts are recorded. Assertions check the last broadcast, the
 * status the manager stores, and the current playlist against the local radio server's port for
 * the station.
 */
package com.fennenix.maneledemanele;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Each station's playlist manager, driven by the intents its station sends, against the local radio
 * server. The intents are handled on the test thread; broadcasts arrive when the main looper idles.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String EXTRA = "com.fennenix.maneledemanele.PlaylistManager.extra.";
	/** In the local radio server's order: the station at place i is served on port 8000 + i. */
	private static final int[] STATIONS = {247773, 247774, 247845, 247846, 247847, 247848, 247849, 247850,
			247851, 247852, 247853, 247854, 247897, 247898, 247900, 247901, 247902, 247903, 247904, 247905,
			247906, 247907, 247908, 247909, 247973, 248088, 248089, 248090, 248091};

	/**
	 * Each row is a station id and its place, so a run is named like Radio247773.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0,number,#}")
	public static List<Object[]> stations() {
		List<Object[]> list = new ArrayList<>();
		for (int place = 0; place < STATIONS.length; place++) {
			list.add(new Object[] {STATIONS[place], place});
		}
		return list;
	}

	private final int station;
	private final int port;
	private final String file;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private Class<?> managerClass;
	private IntentService manager;

	public PlaylistManagerTest(int station, int place) {
		this.station = station;
		// For example, 247845 at place 2 is served on port 8002.
		this.port = 8000 + place;
		this.file = "Radio" + station + "_playlist.json";
	}

	@Before
	public void setUp() throws Exception {
		LocalRadio.ensureRunning();
		managerClass = Class.forName("com.fennenix.maneledemanele.Radio" + station + "_PlaylistManager");
		// Created but never started; intents go through handle instead of the service's own
		// worker.
		manager = Robolectric.buildService(managerClass.asSubclass(IntentService.class)).create().get();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix() + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@Test
	public void loadsNothingThenExpandsSavesAndReloads() throws Exception {
		// With no playlist file yet, a load ends as NOT_FOUND.
		handle((Intent) call("createLoadIntent", app, file));
		expectStatus("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

		// As a station expands: a seed playlist through the static, the four arrays in the intent.
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
		seed.id = "com.fennenix.maneledemanele.Radio" + station;
		seed.folder = "Radio" + station + "/list";
		seed.source = Playlist.PlaylistSource.AUTOMATIC;
		seed.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		seed.repeatMode = Playlist.RepeatMode.OFF;
		call("setCurrentPlaylist", seed.build());
		Intent expand = action("EXPAND");
		for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
			// TRACK_TYPES maps to "types" and the others are lowercased, so FILES looks up the
			// array Radio247773_track_files for the first station.
			String name = "Radio" + station + "_track_" + (array.equals("TRACK_TYPES") ? "types" : array.toLowerCase());
			expand.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
		}
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		handle(expand);
		// Expanding with SAVE_AFTER_EXPANDING sends exactly two broadcasts, EXPANDED first and
		// SAVED last.
		assertEquals(2, received.size());
		assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
		assertEquals(seed.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		expectStatus("PLAYLIST_SAVED", PlaylistStatus.SAVED);
		expectStream(seed.folder);

		handle(action("SAVE"));
		expectStatus("PLAYLIST_SAVED", PlaylistStatus.SAVED);

		// Clears the current playlist, so the next load must come from the saved file.
		call("setCurrentPlaylist", (Playlist) null);
		// A one-day maximum age accepts the file that was just saved.
		handle(load(86400000L));
		expectStatus("PLAYLIST_LOADED", PlaylistStatus.FRESH);
		expectStream(seed.folder);

		// The pause makes the file older than the one-millisecond limit below, so that load
		// reports STALE.
		Thread.sleep(5);
		handle(load(1L));
		expectStatus("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
	}

	@Test
	public void aCancelEndsTheLoadAsCancelled() throws Exception {
		// The cancel goes through onStartCommand rather than handle, and the load that follows is
		// expected to end as CANCELLED_LOADING.
		manager.onStartCommand(action("CANCEL"), 0, 1);
		handle((Intent) call("createLoadIntent", app, file));
		expectStatus("ERROR", PlaylistStatus.CANCELLED_LOADING);
	}

	@Test
	public void anUnreadablePlaylistFileEndsTheLoadInError() throws Exception {
		try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
			// Truncated JSON, so reading the playlist fails and the load ends as ERROR_LOADING.
			out.write("{\"items\": 3".getBytes());
		}
		handle((Intent) call("createLoadIntent", app, file));
		expectStatus("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
	}

	private String prefix() throws Exception {
		return (String) call("getActionPrefix");
	}

	/** An intent as the station builds it: the action under the manager's prefix and the file name. */
	private Intent action(String name) throws Exception {
		return new Intent(prefix() + "action." + name, null, app, managerClass).putExtra(EXTRA + "FILENAME", file);
	}

	private Intent load(long maxAgeMillis) throws Exception {
		return action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
	}

	private void handle(Intent intent) throws Exception {
		received.clear();
		Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
		// onHandleIntent must be declared by the manager class itself, and it may not be public.
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(manager, intent);
		ShadowLooper.idleMainLooper();
	}

	private Object call(String name, Object... args) throws Exception {
		// Takes the first static declared method with that name; overloads are not told apart, so
		// the arguments must fit that one, and if no such method exists the call throws
		// NoSuchMethodException.
		for (Method method : managerClass.getDeclaredMethods()) {
			if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers())) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The last broadcast is the given one, and the stored status (and any status it carries) is the given one. */
	private void expectStatus(String broadcast, PlaylistStatus status) throws Exception {
		// Requires at least one broadcast since the last handle.
		Intent last = received.get(received.size() - 1);
		assertEquals(prefix() + "broadcast." + broadcast, last.getAction());
		// The STATUS extra is compared only when the broadcast carries it; the stored status is
		// always checked.
		if (last.hasExtra(EXTRA + "STATUS")) {
			assertEquals(status.name(), last.getStringExtra(EXTRA + "STATUS"));
		}
		assertEquals(status, call("readStatus", app));
	}

	/** The current playlist holds the live stream the playlist file names, and keeps its folder. */
	private void expectStream(String folder) throws Exception {
		Playlist playlist = (Playlist) call("getCurrentPlaylist");
		// The first entry is the stream on the station's own port, and the playlist holds two
		// entries.
		assertEquals("http://localhost:" + port + "/stream", playlist.getUri(0));
		assertEquals(2, playlist.size());
		assertEquals(folder, playlist.folder);
	}
}

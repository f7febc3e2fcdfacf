/*
 * Drives one station screen through its jobs, once for each station id from stations(), with the
 * station started from the launcher's own intent. setUp reads the station's line from
 * stubs/stations.txt, the same file RadioServer reads, along with the station's track resources.
 * It then registers the live stream and the recorded track with Robolectric's media player and tag
 * reader, so both can be played and read. Each test begins with open(). Every later click, menu
 * pick or context-menu pick goes through a helper that settles the ServiceHost before the test
 * checks the screen, the AudioService state, the saved modes or the intents the host recorded in
 * handled and others.
 */
package com.fennenix.maneledemanele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.WebPageServer;

/**
 * Every job of a station screen, for each station, through the station as the launcher opens it,
 * against the local radio server. The services the station uses run through {@link ServiceHost};
 * AudioService plays through Robolectric's media player.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {
	/**
	 * Prefix for the built strings the tests compare against: the station class name, the refresh
	 * action, the SetRingtoneService extra keys and the prefs file name.
	 */
	private static final String PACKAGE = "com.fennenix.maneledemanele";

	/**
	 * Each id names both a station class (PACKAGE + ".Radio" + id) and its resources
	 * (Radio<id>_...). The runner makes one test instance per row and names the run from it, e.g.
	 * Radio247774.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
	public static List<Object[]> stations() {
		return Arrays.asList(new Object[][] {
				{"247774"}, {"247846"}, {"247973"},
				{"247847"}, {"247849"}, {"247905"},
				{"247850"}, {"247903"}, {"248089"},
				{"247773"}, {"247851"}, {"247907"},
				{"247897"}, {"247902"}, {"248088"},
				{"247848"}, {"247853"}, {"247908"},
				{"247852"}, {"247900"}, {"247901"},
				{"247845"}, {"247906"},
				{"247904"}, {"247909"}, {"248090"},
				{"247898"}, {"248091"}, {"247854"},
		});
	}

	private final String id;
	private final Application app = RuntimeEnvironment.getApplication();
	/** The station's line of the local radio server's station file. */
	private String[] server;
	/**
	 * Only index 1, the recorded track's title, is compared; the live stream's row is checked
	 * against its expanded item's own title instead.
	 */
	private String[] titles;
	private String streamUrl;
	private String trackUrl;
	/**
	 * A new host comes from each open(); its handled and others lists are what the intent checks
	 * read.
	 */
	private ServiceHost host;
	private AudioService audio;
	/**
	 * Kept so rotationKeepsTheTrackInfoShown can recreate the activity; station must be reread
	 * from it afterwards.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity station;

	public StationTest(String id) {
		this.id = id;
	}

	@Before
	public void setUp() throws Exception {
		// Started before the station file is read, so the server for this line is up before any
		// test opens the station.
		LocalRadio.ensureRunning();
		// The last line starting with "id|" wins; with none, server stays null and the tag lines
		// below fail. Fields as RadioServer reads them: 2 bitrate, 3 max listeners, 5 to 7 artist,
		// album and year, 8 the ';'-separated song titles.
		for (String line : Files.readAllLines(Paths.get("stubs", "stations.txt"))) {
			if (line.startsWith(id + "|")) {
				server = line.split("\\|");
			}
		}
		// The ids differ per station, so the names are resolved at run time; an unknown name gives
		// 0 and getStringArray then throws.
		String[] files = app.getResources().getStringArray(resource("array", "Radio" + id + "_track_files"));
		titles = app.getResources().getStringArray(resource("array", "Radio" + id + "_track_titles"));
		// The first entry is the live stream's playlist file on the station's port, the second its recorded track.
		streamUrl = files[0].substring(0, files[0].lastIndexOf('/')) + "/stream";
		trackUrl = files[1];
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamUrl), new ShadowMediaPlayer.MediaInfo(3600000, 10));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(trackUrl), new ShadowMediaPlayer.MediaInfo(5000, 10));
		// The recorded track's tags, for Robolectric's stand-in tag reader.
		DataSource track = DataSource.toDataSource(trackUrl);
		// Fields 5, 6 and 7 of the line are the track's artist, album and year; the second track
		// info dialog checks them back.
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, server[5]);
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, server[6]);
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, server[7]);
	}

	@Test
	public void opensFromTheLauncherWithItsListAndAutoPlaysTheLiveStream() throws Exception {
		open();

		assertEquals(app.getString(resource("string", "Radio" + id + "_activity_title")),
				((AppCompatActivity) station).getSupportActionBar().getTitle());
		RecyclerView list = station.findViewById(R.id.recycler);
		// Two rows: the live stream and the recorded track.
		assertEquals(2, list.getAdapter().getItemCount());
		// The live stream's playlist file is expanded through the manager to the stream it names.
		assertEquals(streamUrl, item(0).uri);
		assertEquals(item(0).title, text(row(0), R.id.row_title));
		assertEquals(titles[1], text(row(1), R.id.row_title));
		assertEquals(streamUrl, audio.getCurrentItem().uri);
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals(item(0).title, text(station, R.id.track_title));
	}

	@Test
	public void buttonsRowClickAndMenuStopReachTheServiceAndTheScreenFollowsIt() throws Exception {
		open();

		// Pause and play swap which of the two buttons is visible, following the service state.
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());
		assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());

		// The row click switches playback to the recorded track; settle runs before the check so
		// the service has picked it up.
		row(1).performClick();
		host.settle();
		assertEquals(trackUrl, audio.getCurrentItem().uri);
		assertEquals(titles[1], text(station, R.id.track_title));
		// Moves the main looper's clock 2 s on while the 5 s track plays; pausing holds the
		// position, so the current time reads 0:02.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		click(R.id.pause);
		assertEquals("0:02", text(station, R.id.time_current));

		// Stop also resets the shown time to 0:00 and empties the title.
		click(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
		assertEquals("0:00", text(station, R.id.time_current));
		assertEquals("", text(station, R.id.track_title));

		// Playing again first means the options-menu Stop is also checked from a playing state.
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
	}

	@Test
	public void optionsMenuSharesRefreshesGoesToTheTrackAndSetsTheModes() throws Exception {
		open();

		menu(R.id.share);
		// The shared text is the listening_to string with the item title, then a space and the
		// stream URL.
		assertEquals(app.getString(R.string.listening_to, item(0).title) + " " + streamUrl, shared());

		AudioItem before = item(0);
		// Cleared so the refresh's intent is the first one handled afterwards.
		host.handled.clear();
		menu(R.id.refresh);
		assertEquals(PACKAGE + ".Radio" + id + ".PlaylistManager.action.EXPAND", host.handled.get(0).getAction());
		// The refresh puts a new item object in the list, though its uri is unchanged.
		assertNotSame(before, item(0));
		assertEquals(streamUrl, item(0).uri);

		// Here, with the live stream as the current item, this entry only gives the
		// no_current_track toast.
		menu(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		int[] repeatItems = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
		Playlist.RepeatMode[] repeatModes = {Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.OFF};
		// Parallel arrays: picking entry i must set mode i both on the playlist and, by name,
		// under REPEAT_MODE in the AudioActivity prefs. The loop ends on OFF.
		for (int i = 0; i < repeatItems.length; i++) {
			menu(repeatItems[i]);
			assertEquals(repeatModes[i], audio.getPlaylist().repeatMode);
			assertEquals(repeatModes[i].name(), modes().getString("REPEAT_MODE", null));
		}
		// Shuffle is saved under PLAYLIST_MODE, not a shuffle-named key.
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
	}

	@Test
	public void aRefreshKeepsTheRepeatAndShuffleModesChosenFromTheMenu() throws Exception {
		open();
		// ONE_TRACK and SHUFFLE are picked, so the check after the refresh sees these picks rather
		// than whatever the playlist held before.
		menu(R.id.repeat_mode_single);
		menu(R.id.shuffle_mode_on);

		AudioItem before = item(0);
		menu(R.id.refresh);
		assertNotSame(before, item(0));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
	}

	@Test
	public void trackInfoShowsTheStreamServersStatusOrTheTrackTags() throws Exception {
		open();

		// For the live stream the title view holds the item title, two line separators, then the
		// server's current song. RadioServer moves to the next song every 30 s, so any title from
		// field 8 is accepted.
		AlertDialog info = trackInfo(0);
		String title = text(info, R.id.title_text);
		String sep = System.getProperty("line.separator");
		assertTrue(title, title.startsWith(item(0).title + sep + sep));
		assertTrue(title, Arrays.asList(server[8].split(";")).contains(title.substring((item(0).title + sep + sep).length())));
		String status = text(info, R.id.shoutcast_text);
		// The status text starts with the online label and a separator, contains the max listeners
		// from field 3, and ends with the bitrate from field 2.
		assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online) + sep));
		assertTrue(status, status.contains(app.getString(R.string.metadata_max_listeners, Integer.parseInt(server[3]))));
		assertTrue(status, status.endsWith(app.getString(R.string.metadata_bitrate, Integer.parseInt(server[2]))));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		// Closed before the next dialog is opened, so getLatestDialog later gives the track's
		// dialog.
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		info = trackInfo(1);
		assertEquals(titles[1], text(info, R.id.title_text));
		assertEquals(server[5], text(info, R.id.artist_text));
		assertEquals(server[6], text(info, R.id.album_text));
		assertEquals(server[7], text(info, R.id.year_text));
		// For the recorded track the tags are shown and the Shoutcast status view is gone, the
		// reverse of the stream's dialog.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void aStatusUrlThatGaveNoStatusIsNotAskedAgain() throws Exception {
		// Plain HTML with status 200 stands for a stream host that is no Shoutcast server;
		// requests() counts the hits on it.
		WebPageServer page = WebPageServer.start(200, "<html><body>Welcome</body></html>");
		try {
			// The station's saved playlist (it loads that before it expands) holds a live stream
			// whose server is no Shoutcast server.
			String other = "http://localhost:" + page.port() + "/stream";
			// Registered so the media player can prepare this URL like the station's own stream.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other), new ShadowMediaPlayer.MediaInfo(3600000, 10));
			Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(app);
			saved.id = PACKAGE + ".Radio" + id;
			saved.expand(new String[] {other}, new String[] {"Other radio"}, new String[] {""}, new String[] {"LIVE_STREAM"});
			// Saved under the file name the station loads, so item 0 on opening is this URL rather
			// than the station's own stream.
			new Playlist.PlaylistLoader(saved.build()).save(app, "Radio" + id + "_playlist.json");
			open();
			assertEquals(other, item(0).uri);

			assertEquals("Other radio", text(trackInfo(0), R.id.title_text));
			// The first track info asks the page once; after the dialog is closed, a second track
			// info leaves the count at 1, and the title is still shown without a status.
			assertEquals(1, page.requests());
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertEquals("Other radio", text(trackInfo(0), R.id.title_text));
			assertEquals(1, page.requests());
		} finally {
			// In finally, so the page's port is freed even when an assertion fails.
			page.stop();
		}
	}

	@Test
	public void soundEntriesSetTheTrackThroughSetRingtoneServiceAfterThePermissions() throws Exception {
		open();
		// As the app ships, every station has these entries switched off (constant false, like its
		// cache actions), so the menu offers track info and share only.
		assertEquals(Arrays.asList(6, 4), groups(1));
		switchOnSoundEntries();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With the switches on and external storage mounted, the three sound groups appear in
		// order between track info and share.
		assertEquals(Arrays.asList(6, 1, 2, 3, 4), groups(1));

		// Without leave to write settings the station asks, then opens the system screen.
		setCanWriteSettings(false);
		// Ringtone for the recorded track's row.
		select(1, 1);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.write_settings_permission_request), text(ask, android.R.id.message));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		ShadowActivity.IntentForResult settings = shadowOf(station).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// Back with the leave, it asks for the storage permission, and with it sets the ringtone.
		setCanWriteSettings(true);
		// Returns from the settings screen as if the user came back with the leave now given.
		shadowOf(station).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(station).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
		// Nothing has reached SetRingtoneService yet; the ringtone intent waits for the storage
		// permission.
		assertEquals(0, host.others.size());
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Robolectric only records the permission request, so the result is delivered by hand,
		// with the grant already in place in case the station checks it again.
		station.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		host.settle();
		assertSetAs(RingtoneManager.TYPE_RINGTONE);

		// With both held, the notification and alarm sounds go straight to the service.
		select(1, 2);
		assertSetAs(RingtoneManager.TYPE_NOTIFICATION);
		select(1, 3);
		assertSetAs(RingtoneManager.TYPE_ALARM);

		// A live stream is refused with its message.
		select(0, 3);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		// One intent for each of the three sounds; the refused live stream added none.
		assertEquals(3, host.others.size());
	}

	@Test
	public void contextMenuSharesTheRow() throws Exception {
		open();

		// Group 4 of the recorded track's row.
		select(1, 4);
		assertEquals(app.getString(R.string.listening_to, titles[1] + " " + trackUrl), shared());
	}

	@Test
	public void rotationKeepsTheTrackInfoShown() throws Exception {
		open();
		Dialog before = trackInfo(1);

		// Destroys and rebuilds the activity as on a configuration change; the old reference is
		// stale, so station is read again.
		controller.recreate();
		station = controller.get();
		host.settle();
		Dialog after = ShadowDialog.getLatestDialog();
		// A new dialog object, yet still showing the same track's title and artist.
		assertNotSame(before, after);
		assertTrue(after.isShowing());
		assertEquals(titles[1], text(after, R.id.title_text));
		assertEquals(server[5], text(after, R.id.artist_text));
	}

	@Test
	public void upReturnsToTheLauncher() throws Exception {
		open();
		ActionBar bar = ((AppCompatActivity) station).getSupportActionBar();
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		menu(android.R.id.home);
		Intent up = shadowOf(station).getNextStartedActivity();
		assertEquals(StationListActivity.class.getName(), up.getComponent().getClassName());
		// Up starts the launcher with CLEAR_TOP and finishes the station.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(station.isFinishing());
	}

	// --- helpers ---

	/** Opens the launcher, picks this station from its list and opens what it starts, as Android would. */
	private void open() throws Exception {
		host = new ServiceHost(app);
		// audio is the host's AudioService, used by the state checks.
		audio = host.audio;
		StationListActivity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
		ListView stations = launcher.findViewById(R.id.list);
		// The station's position in the launcher's list is its index in station_classes; a class
		// not listed gives -1 and the click then fails.
		int place = Arrays.asList(app.getResources().getStringArray(R.array.station_classes)).indexOf(PACKAGE + ".Radio" + id);
		// A row view is built with a null convertView, since the click needs a view for the
		// position.
		stations.performItemClick(stations.getAdapter().getView(place, null, stations), place, place);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		shadowOf(launcher).clearNextStartedActivities();
		// The station is built with the launcher's own intent and taken through setup(), so it
		// sees the same extras it would get from Android. Clearing the launcher's queue beforehand
		// keeps that intent from being read again.
		controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		station = controller.get();
		host.settle();
	}

	/**
	 * Both click and menu settle the host after acting, so the checks that follow see the
	 * service's reaction.
	 */
	private void click(int viewId) throws Exception {
		station.findViewById(viewId).performClick();
		host.settle();
	}

	private void menu(int itemId) throws Exception {
		shadowOf(station).clickMenuItem(itemId);
		host.settle();
	}

	/** The groups of the context menu of a row, as the row's adapter builds it. */
	private List<Integer> groups(int position) {
		List<Integer> groups = new ArrayList<>();
		ContextMenuBuilder menu = contextMenu(position);
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	/** Picks the entry of a group from a row's context menu. */
	private void select(int position, int group) throws Exception {
		ContextMenuBuilder menu = contextMenu(position);
		for (int i = 0; i < menu.size(); i++) {
			// Only the first entry of the group is picked; if there is none, an AssertionError
			// names the group.
			if (menu.getItem(i).getGroupId() == group) {
				station.onContextItemSelected(menu.getItem(i));
				host.settle();
				return;
			}
		}
		throw new AssertionError("no entry of group " + group);
	}

	private ContextMenuBuilder contextMenu(int position) {
		// A new builder on each call; createContextMenu fills it through the row's own
		// context-menu code without showing anything, and select then hands the entry straight to
		// onContextItemSelected.
		ContextMenuBuilder menu = new ContextMenuBuilder(station);
		row(position).createContextMenu(menu);
		return menu;
	}

	/** Asks for a row's track info and waits for the dialog that shows it. */
	private AlertDialog trackInfo(int position) throws Exception {
		// Group 6 is track info; the dialog may come after background work, so settling goes on
		// until the latest dialog is showing and has its title view.
		select(position, 6);
		host.settle(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private String shared() {
		// Takes the next started activity off the shadow's queue, so each call uses up one intent,
		// which must be a plain-text ACTION_SEND.
		Intent share = shadowOf(station).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	private SharedPreferences modes() {
		// The repeat and shuffle picks are saved in the prefs file named after AudioActivity.
		return app.getSharedPreferences(PACKAGE + ".AudioActivity", Context.MODE_PRIVATE);
	}

	private void assertSetAs(int type) {
		// The newest intent in others is checked. The type extra defaults to -1, so a missing type
		// fails, and the folder is built from the station id.
		Intent set = host.others.get(host.others.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(trackUrl, ((AudioItem) set.getParcelableExtra(PACKAGE + ".SetRingtoneService.AUDIO_ITEM")).uri);
		assertEquals(type, set.getIntExtra(PACKAGE + ".SetRingtoneService.RINGTONE_TYPE", -1));
		assertEquals("Radio" + id + "/radio_playlist_838973_340820_" + id, set.getStringExtra(PACKAGE + ".SetRingtoneService.AUDIO_FOLDER"));
	}

	/** Turns on the station's ringtone, notification and alarm switches. */
	private void switchOnSoundEntries() throws Exception {
		// Only fields declared on the station's own class are searched, matched on the lower-cased
		// name; exactly three must be found and set.
		int found = 0;
		for (Field field : station.getClass().getDeclaredFields()) {
			if (field.getType() == boolean.class && !Modifier.isStatic(field.getModifiers())
					&& field.getName().toLowerCase().matches(".*(ringtone|notification|alarm).*")) {
				field.setAccessible(true);
				field.setBoolean(station, true);
				found++;
			}
		}
		assertEquals(3, found);
	}

	private void setCanWriteSettings(boolean allowed) {
		// False sets MODE_ERRORED for this uid and package rather than the default mode.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private AudioItem item(int position) {
		return (AudioItem) ((PlaylistAdapter) ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}

	private View row(int position) {
		RecyclerView list = station.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition gives null for a row that is not laid out; both rows of
		// this two-row list are.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * Activity, Dialog and View each have their own findViewById, hence three overloads; each
	 * casts the found view to TextView.
	 */
	private static String text(Activity activity, int viewId) {
		return ((TextView) activity.findViewById(viewId)).getText().toString();
	}

	private static String text(Dialog dialog, int viewId) {
		return ((TextView) dialog.findViewById(viewId)).getText().toString();
	}

	private static String text(View parent, int viewId) {
		return ((TextView) parent.findViewById(viewId)).getText().toString();
	}

	private int resource(String type, String name) {
		// getIdentifier gives 0 when no resource of that type and name exists.
		return app.getResources().getIdentifier(name, type, app.getPackageName());
	}
}

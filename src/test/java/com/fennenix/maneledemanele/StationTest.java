package com.fennenix.maneledemanele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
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
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.WebPageServer;

/**
 * Every job of a station screen (../shared/gaps/station-checklist.md), for each station built so
 * far, through the station as the launcher opens it, against the local radio server. The services
 * the station uses run through {@link ServiceHost}; AudioService plays through Robolectric's media
 * player.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {
	private static final String PACKAGE = "com.fennenix.maneledemanele";

	@ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
	public static List<Object[]> stations() {
		return Arrays.asList(new Object[][] {
				{"247774"}, {"247846"}, {"247973"},
				{"247847"}, {"247849"}, {"247905"},
				{"247850"}, {"247903"}, {"248089"},
				{"247773"}, {"247851"}, {"247907"},
				{"247897"}, {"247902"}, {"248088"},
				{"247848"}, {"247853"}, {"247908"},
		});
	}

	private final String id;
	private final Application app = RuntimeEnvironment.getApplication();
	private String[] titles;
	private String streamUrl;
	private String trackUrl;
	private ServiceHost host;
	private AudioService audio;
	private ActivityController<? extends Activity> controller;
	private Activity station;

	public StationTest(String id) {
		this.id = id;
	}

	@Before
	public void setUp() {
		LocalRadio.ensureRunning();
		String[] files = app.getResources().getStringArray(resource("array", "Radio" + id + "_track_files"));
		titles = app.getResources().getStringArray(resource("array", "Radio" + id + "_track_titles"));
		// The first entry is the live stream's playlist file on the station's port, the second its recorded track.
		streamUrl = files[0].substring(0, files[0].lastIndexOf('/')) + "/stream";
		trackUrl = files[1];
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamUrl), new ShadowMediaPlayer.MediaInfo(3600000, 10));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(trackUrl), new ShadowMediaPlayer.MediaInfo(5000, 10));
		DataSource track = DataSource.toDataSource(trackUrl);
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
	}

	@Test
	public void opensFromTheLauncherWithItsListAndAutoPlaysTheLiveStream() throws Exception {
		open();

		assertEquals(app.getString(resource("string", "Radio" + id + "_activity_title")),
				((android.support.v7.app.AppCompatActivity) station).getSupportActionBar().getTitle());
		RecyclerView list = station.findViewById(R.id.recycler);
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals(streamUrl, item(0).uri);
		assertEquals(titles[1], text(row(1), R.id.row_title));
		assertEquals(streamUrl, audio.getCurrentItem().uri);
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals(item(0).title, text(station, R.id.track_title));
	}

	// --- helpers ---

	/** Opens the launcher, picks this station from its list and opens what it starts, as Android would. */
	private void open() throws Exception {
		host = new ServiceHost(app);
		audio = host.audio;
		StationListActivity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
		ListView stations = launcher.findViewById(R.id.list);
		int place = Arrays.asList(app.getResources().getStringArray(R.array.station_classes)).indexOf(PACKAGE + ".Radio" + id);
		stations.performItemClick(stations.getAdapter().getView(place, null, stations), place, place);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		station = controller.get();
		host.settle();
	}

	private AudioItem item(int position) {
		return (AudioItem) ((PlaylistAdapter) ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}

	private View row(int position) {
		RecyclerView list = station.findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(Activity activity, int viewId) {
		return ((TextView) activity.findViewById(viewId)).getText().toString();
	}

	private static String text(View parent, int viewId) {
		return ((TextView) parent.findViewById(viewId)).getText().toString();
	}

	private int resource(String type, String name) {
		return app.getResources().getIdentifier(name, type, app.getPackageName());
	}
}

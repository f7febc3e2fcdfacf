package com.fennenix.maneledemanele;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennenix.maneledemanele.AudioService.PlaybackState;
import com.fennenix.maneledemanele.Playlist.AdvanceMode;
import com.fennenix.maneledemanele.Playlist.PlaylistExpander;
import com.fennenix.maneledemanele.Playlist.PlaylistSource;
import com.fennenix.maneledemanele.Playlist.RepeatMode;
import com.fennenix.maneledemanele.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and its own track-click and
 * track-menu listener for the PlaylistAdapter that refreshPlaylistView creates.
 */
public class Radio247853 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
	/**
	 * -1 means unset. onCreate fills it from StationNames.getDefaultNameId, and the value is
	 * passed to StationNames.getName to build the fallback share text when no track text is
	 * available.
	 */
	int themeColor = -1;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// A bgColor of -1 means there is no swatch color, so the previous toolbarColor is kept and
		// the control bar is left alone. The text color still goes to applyToolbarColor, which
		// treats -1 as the toolbar theme's text color.
		if (bgColor != -1) {
			this.toolbarColor = bgColor;

			// Looked up by id each time because the control bar comes from a ViewStub inflated in
			// onCreate and may be absent.
			final LinearLayout controls = findViewById(R.id.music_controls);

			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}

	private static boolean initialized = true;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Holds one of the PERMISSION_TYPE_* values, or -1 when no request is in progress. Together
	 * with pendingTrackIndex it carries a ringtone, notification or alarm request across the
	 * rationale dialog, the system permission prompt and the write-settings screen. Both are reset
	 * to -1 whenever that flow ends.
	 */
	private int pendingPermissionType = -1;

	/**
	 * These values also serve as request codes for ActivityCompat.requestPermissions, so
	 * onRequestPermissionsResult can switch on the request code to learn which sound type to set.
	 */
	private static final int PERMISSION_TYPE_RINGTONE = 1;
	private static final int PERMISSION_TYPE_NOTIFICATION = 2;
	private static final int PERMISSION_TYPE_ALARM = 3;

	/**
	 * Playlist position that the pending sound request applies to, or -1.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * serviceBound becomes true in onServiceConnected. serviceBindRequested stops onStart from
	 * issuing a second bindService while one is still outstanding. onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate both the context-menu entries and their handlers. With the values set here,
	 * only the share entry is offered, plus track info when the item exists.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;

	/**
	 * The trackInfo fields hold what the track-information dialog shows. They survive recreation
	 * through onSaveInstanceState and onCreate, and onPrepareDialog refills the dialog's views
	 * from them.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched. It is non-null while the progress dialog is up, and it
	 * is saved as a Parcelable across recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata AsyncTask. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	InfoTask metadataTask;
	/**
	 * Compared with a live stream's uri in differsFromLastHtml; when the two are equal, no stream
	 * request is made and an empty result is shown. Saved and restored under the "LastBad7Html"
	 * key.
	 */
	volatile String lastHtml;

	private int toolbarColor;
	/**
	 * Tint for the control icons and texts. applyToolbarColor replaces it with the theme text
	 * color or the swatch text color.
	 */
	private int controlColor = 0xdfffffff;
	private int accentControlColor = 0xdfffffff;
	/**
	 * Last text passed to setTitleText. It is kept even when the title view is missing, so it can
	 * be saved and shown again after recreation.
	 */
	private String statusText;

	private boolean blinkVisible = false;
	/**
	 * Created on the main thread, so runnables posted to it from metadata paths run on the UI
	 * thread, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();

	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask loadTask;
	private AudioCacheBinding cacheLoader;

	/**
	 * True when the track resource arrays must be expanded by the playlist manager. It decides
	 * whether the list is loaded from the manager, refreshed in onRestart and saved in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Track index from the "AutoPlayTrack" launch extra, or -1. It is consumed once, by
	 * refreshPlaylistView or onServiceConnected, whichever first has both a playlist and the
	 * service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only on a fresh launch that did not come from the notification; when no explicit index
	 * was given, track 0 is played.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfiguration;

	/**
	 * The menu's refresh item while needRefresh holds. It is null until the menu exists, so
	 * startProgressWhenReady records a spinner request that onCreateOptionsMenu honors later.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefresh;

	/**
	 * The list shown by the adapter. onServiceConnected can swap it for the service's own
	 * instance, and PlaylistManagerReceiver can swap it for the manager's loaded list.
	 */
	private Playlist playlist;

	/**
	 * Control views are looked up lazily. onStop nulls seekBar and trackTitleView so they are
	 * found again, and playTrack nulls trackTitleView so that refreshPlaybackUi rewrites the
	 * title.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private int lastRotation = -1;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The receivers registered in onStart use this in-process broadcast manager, so only
		// broadcasts sent inside the app's process reach them.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio247853_activity_title);

		final ViewStub controls = findViewById(R.id.music_controls);

		if (controls != null) {
			// The stub is replaced by the radio_controls layout. Using NO_ID as the inflated id
			// lets the inflated root keep the id it has in that layout.
			controls.setLayoutResource(R.layout.radio_controls);
			controls.setInflatedId(ViewStub.NO_ID);
			if (controls.inflate() == null) {
				controls.setVisibility(View.GONE);
			}
		}
		// The same buttons are tinted in applyToolbarColor and toggled in updatePlayPauseButtons;
		// their clicks are dispatched by view id in onClick.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true); // Hint for performance optimization

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = StationNames.getDefaultNameId(this);
		}

		// Starts as the saved dialog flag and also becomes true when a fetch was pending. Either
		// way, the playlist is then loaded with a max age of 0 instead of one day.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the control-bar title only when a text was saved.
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// For example, a launch from the home screen with no saved state gives true. A rotation
		// (saved state present) or a tap on the playback notification gives false, and also clears
		// any AutoPlayTrack index.
		autoPlayPending = ((savedInstanceState == null) && !fromNotification);
		if (!autoPlayPending) {
			autoPlayTrack = -1;
		}
		// While the manager is neither loading nor expanding, an expandable list is loaded
		// asynchronously and arrives through PlaylistManagerReceiver. A fixed list is built here from the resource
		// arrays and shown at once.
		if (!Radio247853_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio247853_track_types, R.array.Radio247853_track_files);
			if (playlistExpandable) {
				// Keeps the refresh entry in the options menu for an expandable list.
				needRefresh = true;
				// 86400000 ms is 24 hours. A saved playlist up to a day old is requested, unless
				// the track-info dialog was showing or being fetched, in which case 0 is passed.
				loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
			} else {
				// A fixed list reads the four resource arrays directly. It uses the same asset
				// folder, repeat mode OFF and class-name id as expandPlaylist, and the shuffle
				// mode comes from getPlaybackMode.
				final PlaylistExpander pe = new PlaylistExpander(this);
				pe.folder = "Radio247853/radio_playlist_838973_340820_247853";
				final PlaylistExpander expander = pe.withResources(this, R.array.Radio247853_track_files, R.array.Radio247853_track_titles, R.array.Radio247853_track_descriptions, R.array.Radio247853_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaybackMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is busy. On a fresh start the expandable flag is computed here; after
			// recreation it was already restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio247853_track_types, R.array.Radio247853_track_files);
				needRefresh = playlistExpandable;
			}
			// Shows the refresh spinner now, or defers it until the menu exists.
			if (Radio247853_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 selects the toolbar theme's text color for the controls.
		applyToolbarColor(-1);
	}

	private void applyToolbarColor(int color) {
		// With -1, the text color of the theme named by the toolbar_theme attribute is used. If
		// that attribute resolves to 0, controlColor keeps its previous value.
		if (color == -1) {
			final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				controlColor = color;
			}
		} else {
			controlColor = color;
		}
		accentControlColor = controlColor;
		// The accent color is taken from the same toolbar theme, with controlColor passed as the
		// second argument; it stays equal to controlColor when the attribute resolves to 0.
		final int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			accentControlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), controlColor);
		}
		// Only the play, pause and stop icons are tinted; SRC_IN paints them in the color while
		// keeping their shape. The title and time texts take the same color.
		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(controlColor);
		}
		final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(controlColor);
		}
		final ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad again into the same layout that onCreate used.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void startRefreshAnimation() {
		// With a menu, the refresh item's action view is expanded and the request is cleared.
		// Without one, the request is remembered in startProgressWhenReady and replayed by
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Cleared in both cases, so a later onCreateOptionsMenu does not restart the spinner.
		startProgressWhenReady = false;
	}

	private void loadPlaylist(final long maxAgeMS) {
		// Sends LOAD for the saved JSON file with maxAgeMS as the maximum-age extra. The answer
		// returns to PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
		// makes it fall back to expandPlaylist.
		final Intent intent = new Intent("com.fennenix.maneledemanele.Radio247853.PlaylistManager.action.LOAD", null, this, Radio247853_PlaylistManager.class);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247853_playlist.json");
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(intent);
	}

	private void expandPlaylist() {
		final Intent intent = new Intent("com.fennenix.maneledemanele.Radio247853.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio247853_PlaylistManager.class);

		// The playlist built here carries only the folder, modes and id. It is stored as the
		// manager's current playlist before the EXPAND request starts, and the request passes the
		// four resource array ids with SAVE_AFTER_EXPANDING set. The result arrives as
		// PLAYLIST_EXPANDED, which also stops the spinner started below.
		final PlaylistExpander pe = new PlaylistExpander(this);
		pe.folder = "Radio247853/radio_playlist_838973_340820_247853";
		pe.source = PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getPlaybackMode();
		pe.repeatMode = RepeatMode.OFF;
		pe.id = getClass().getName();
		Radio247853_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247853_track_files);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247853_track_titles);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247853_track_descriptions);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247853_track_types);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247853_playlist.json");
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void savePlaylist() {
		final Intent intent = new Intent("com.fennenix.maneledemanele.Radio247853.PlaylistManager.action.SAVE", null, this, Radio247853_PlaylistManager.class);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247853_playlist.json");
		// The list to save is handed over through the manager's static current playlist before the
		// SAVE request is started.
		Radio247853_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return from the stopped state, an expandable list is refreshed according to the
		// manager's stored status. EXPANDED expands again, SAVED reloads with the one-day limit,
		// and any other status leaves the list as it is.
		if (playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus status = Radio247853_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as both listeners; later calls
		// only swap the playlist into it.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, // Context
				this, // Track click listener
				this, // Track menu listener
				playlist, // Playlist
				R.layout.audio_list_row_radio247853
				));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the first fully visible row, which savePlaybackState stored in this
		// activity's own preferences.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt(KEY_LISTINDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// An auto-play request is honored only when the service is stopped, or is paused on a
		// different playlist. For example, autoPlayTrack 2 with the service paused on this same
		// list plays nothing. The request is consumed either way, so onServiceConnected will not
		// retry it.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				final boolean changed = !playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || (audioService.isPaused() && changed)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				final boolean changed = !playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || (audioService.isPaused() && changed)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * A named preferences file, separate from the activity's own getPreferences file. It holds
	 * PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.fennenix.maneledemanele.AudioActivity", Context.MODE_PRIVATE);
	}

	private ShuffleMode getPlaybackMode() {
		// Precedence is the saved PLAYLIST_MODE, then the activity playlist's mode, then the
		// service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
		// valueOf throw IllegalArgumentException.
		ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final String savedMode = prefs.getString("PLAYLIST_MODE", null);
			if (savedMode != null) {
				shuffleMode = ShuffleMode.valueOf(savedMode);
			}
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void setPlaylistMode(final ShuffleMode shuffleMode, final String toast) {
		// Applies the mode to the activity's list and to the service's list, which may be the same
		// object. It stores the mode with a synchronous commit so getPlaybackMode sees it at once,
		// and shows the toast only for non-empty text.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	private void setRepeatMode(final RepeatMode repeatMode, final String toast) {
		// Follows the same pattern as setPlaylistMode, but the service receives the mode through
		// setRepeatMode instead of a field on its playlist.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so that onPrepareDialog and
				// onSaveInstanceState can reach its fields. OK and cancel both clear
				// showingTrackInfo, so neither onPrepareDialog nor the saved state treats the
				// dialog as showing any longer.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			case DIALOG_GETTING_TRACK_INFO:
				// Cancelling stops the fetch and removes the dialog, so the next showDialog builds
				// a fresh dialog and onPrepareDialog starts a new fetch. When no task is running,
				// the cancel does nothing further.
				final ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(final DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dlg;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// onPrepareDialog runs on every showDialog, including when a managed dialog is restored
		// after recreation, so the content is rebuilt from the fields each time.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Nothing is filled in unless the dialog is meant to be showing and its view
				// exists.
				if (!showingTrackInfo || (trackInfoView == null)) {
					break;
				}
				final TextView title = trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					// An empty or missing title falls back to the track_has_no_title string.
					title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artist = trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stream status, description) shows
				// its heading, separator line and text only when its field is non-empty. Otherwise
				// all three are hidden with GONE, so no empty gap is left.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView album = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView year = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView description = trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the restore runs after the dialog's layout pass, since a
							// scroll before the content is measured would not reach
							// trackInfoScrollY.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// pendingItem was set by the context menu or restored from the bundle. The task
				// chosen here reports back through listener objects that are given this activity
				// and the item.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream is queried only when its uri differs from lastHtml.
						// Otherwise the dialog opens straight away with an empty result, showing
						// only the title and description.
						if (differsFromLastHtml(item.uri)) {
							pendingItem = item;
							final StreamInfoTask streamTask = new StreamInfoTask(new Radio247853_StreamInfoListener(this, item));
							metadataTask = streamTask;
							streamTask.execute(new String[]{ item.uri });
						} else {
							showTrackInfo(item, TrackResult.empty());
						}
					} else {
						pendingItem = item;
						final TrackInfoCallback infoCallback = new Radio247853_TrackInfoListener(this, item);

						// Asset tracks are read through a file descriptor, with the playlist
						// folder prefixed when it is non-empty. For example, folder "F" and uri
						// "a.mp3" open "F/a.mp3".
						if (item.isAsset()) {
							final AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
							metadataTask = assetTask;
							try {
								String source = item.uri;
								if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
									source = playlist.folder + "/" + source;
								}

								assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(source) });
							} catch (final IOException e) {
								e.printStackTrace();
								// If the asset cannot be opened, the fetch state is cleared before
								// the fallback dialog is posted.
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									// Posted so the dialog swap runs after onPrepareDialog
									// returns, not while the progress dialog is being prepared.
									handler.post(new Radio247853_ShowItemInfo(this, item));
								}
							}
						} else {
							// Any other non-stream track is fetched from its uri.
							final RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
							metadataTask = remoteTask;
							remoteTask.execute(new String[]{ item.uri });
						}
					}
				} else {
					// With no pending item, for instance after a cancel, the progress dialog is
					// removed and the failure is told.
					if (handler != null) {
						handler.post(new Radio247853_TrackInfoError(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Repeat choices count as handled only when a playlist exists; otherwise they fall
			// through to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Shuffle choices change the mode but leave handled false, so the item is also passed
			// to the superclass.
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position and player state are stored before the list is re-expanded.
				savePlaybackState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				// Without a service nothing is sent, but the item still counts as handled.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Radio247853.this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.share:
			{
				// The share text is chosen in order: the service's now-playing text (unless it is
				// empty or the no_track string), followed by the uri of a remote current item;
				// else the playlist's current item through buildListeningText; else the station
				// name. For example, now-playing "Song" and remote uri "u" give listening_to
				// formatted with "Song", then " u".
				String message = "";

				if ((audioService != null) && audioService.hasCurrentTrack()) {
					final String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackTitle);
					}
					final AudioItem trackItem = audioService.getCurrentItem();
					if ((trackItem != null) && trackItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += trackItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					message = buildListeningText(playlist.getCurrentItem());
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, StationNames.getName(this, themeColor));
				}

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
			}
			break;
		}
		// Returns false only when neither this switch nor the superclass handled the item.
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is promoted to the action bar when there is room. When shareInMenu is false, it is
		// removed from the menu entirely.
		if (shareInMenu) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. A spinner requested before the
		// menu was built starts now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here stores the scroll position every time the activity leaves the foreground,
		// not only when it stops.
		savePlaybackState();

		retainingConfiguration = false;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row. NO_POSITION, as with an empty list, is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0; // Default to the top
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// "listIndex" is the same key as KEY_LISTINDEX, which refreshPlaylistView
					// reads back. The player state name and current index are stored beside it.
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfiguration = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is written only while a fetch is pending, so onCreate reads null
		// otherwise.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows. Otherwise no offset
		// is written, and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View textScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (textScrollView != null) {
				trackInfoScrollY = textScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// Both flags are checked so that a restart while a bind is still pending does not bind
		// twice. The START intent carries player type 3, the same value this class assigns to
		// audioService.playerType everywhere.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			final Intent startIntent = new Intent("com.fennenix.maneledemanele.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when it is null. This matches onStop, which
		// unregisters each receiver and nulls it.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.broadcast.STATE_CHANGED");
			filter.addAction("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED");
			filter.addAction("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED");
			filter.addAction("com.fennenix.maneledemanele.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.Radio247853.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fennenix.maneledemanele.Radio247853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fennenix.maneledemanele.Radio247853.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fennenix.maneledemanele.Radio247853.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fennenix.maneledemanele.Radio247853.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// On a restart, audioService still holds the reference kept through onStop, so the
		// controls are refreshed before the new connection arrives. On a first start this does
		// nothing.
		refreshPlaybackUi();
	}

	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Because canWrite() does not exist before Android 6.0
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasPhoneService() {
		// A missing telephony manager counts as phone-capable. Only PHONE_TYPE_NONE returns false,
		// which hides the ringtone entry and blocks setting a ringtone.
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void refreshPlaybackUi() {
		// Nothing is updated unless the service is playing this activity's playlist.
		if ((audioService != null) && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is rewritten only when the title view reference was dropped by onStop
				// or playTrack; setTitleText then looks the view up again.
				if (trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}

				final int position = audioService.getPosition();

				// A position of -1 is shown as "0:00".
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// Starts the one-second position poll, which keeps rescheduling itself
						// while playback continues.
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());

		}
	}

	/**
	 * Check if the player is actually playing the current playlist.
	 *
	 * @return True if playlists are equal, false otherwise
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void updatePlayPauseButtons(final boolean play) {
		// The service's playing flag counts only for this playlist. Exactly one of play and pause
		// is visible.
		final boolean playing = play && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton =  findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton =  findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTimeText(final String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTitleText(final String text) {
		// Stored before the view check, so the text is kept even when the control bar is absent.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// Leaves the time text visible, because the timer may stop while the text is in its hidden
		// phase.
		if ((blinkTimer != null) && (timeCurrentView != null)) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio247853_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		// Both binding flags are cleared so the next onStart binds again. audioService itself is
		// kept until onDestroy.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropped so the views are looked up afresh after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// The metadata task is cancelled before the activity goes away. The pending item and the
		// service reference are dropped as well.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// The binder's serviceRef may yield null, so every use below checks audioService. After
		// the controls are refreshed, a service paused on this playlist makes the time text blink.
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// Called when the connection with the service is established
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == PlaybackState.Paused)) {
				startBlinking();
			}

			if ((playlist != null) && (audioService != null)) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty list that is the same playlist, its
				// instance replaces the activity's, so both share one current index and mode. If
				// it holds none, or an empty one, it receives the activity's list. A different
				// non-empty list is left alone.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) { // There is a playlist already
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else { // Update audio service's playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// As in refreshPlaylistView, playback starts only when the service is stopped, or
				// paused on a different playlist.
				final boolean changed = !playlist.isSamePlaylist(audioService.getPlaylist());
				// After the service's instance has been adopted, changed is false. A paused
				// service therefore keeps its track, while a stopped service still starts the
				// requested one.
				final boolean mayPlay = (audioService.isStopped()) || (audioService.isPaused() && changed);
				if (autoPlayTrack >= 0) {
					if (mayPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						if (mayPlay) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private void playTrack(final int index) {
		if (playlist != null) {
			// The index is set on the activity's list first, then the item is taken from the
			// adapter. Nothing is sent unless both the item and the service exist.
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, Radio247853.this, audioService.getClass());

			intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropped so that refreshPlaybackUi writes the new track's title.
			trackTitleView = null;

			// When the service is not bound, the play intent itself is used to bind, and the UI
			// refresh waits for onServiceConnected.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	@Override
	public void onTrackClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
		AudioItem item;

		// Each entry uses the action as its group id and the track position as its item id;
		// onContextItemSelected reads both back.
		if ((playlist == null) || !playlist.isValidIndex(position)) {
			return;
		}
		item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed) {
			if (hasPhoneService()) {
				menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationAllowed) {
			menu.add(MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}

	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int id;

		id = item.getItemId();
		// An item id of -1 carries no track position and goes straight to the superclass.
		if (id != -1) {
			switch (item.getGroupId()) {
				case MENU_SET_RINGTONE:
					if (ringtoneAllowed) {
						// Writing system sound settings needs the write-settings grant first.
						// Without it, the system screen is shown and the storage step follows in
						// onActivityResult. When the type is not allowed, the case breaks to the
						// final return true.
						if (canWriteSettings()) {
							runWithStoragePermission(PERMISSION_TYPE_RINGTONE, id);
							return true;
						} else {
							runWithWriteSettingsPermission(PERMISSION_TYPE_RINGTONE, id);
							return true;
						}
					}
					break;
				case MENU_SET_NOTIFICATION:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							runWithStoragePermission(PERMISSION_TYPE_NOTIFICATION, id);
							return true;
						} else {
							runWithWriteSettingsPermission(PERMISSION_TYPE_NOTIFICATION, id);
							return true;
						}
					}
					break;
				case MENU_SET_ALARM:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							runWithStoragePermission(PERMISSION_TYPE_ALARM, id);
							return true;
						} else {
							runWithWriteSettingsPermission(PERMISSION_TYPE_ALARM, id);
							return true;
						}
					}
					break;
				case MENU_SHARE:
				{
					Intent shareIntent = null;
					// The shared text falls back to the station name when buildListeningText
					// yields nothing. A missing item or playlist shows an error toast, and the
					// menu item still counts as handled.
					if (shareAllowed) {
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String message = buildListeningText(audioItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to, StationNames.getName(this, themeColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
							return true;
						}
					}
				}
				break;
				case MENU_TRACK_INFO:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// The fetch itself starts in onPrepareDialog, which reads pendingItem
							// when the progress dialog is shown.
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;
				case MENU_DOWNLOAD_AND_PLAY:
				{
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(id);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// A fresh request code for each PendingIntent stops Android from
							// reusing an earlier one with an equal intent, so each download
							// carries its own play intent. The play intent also embeds a
							// PendingIntent that reloads the playlist file.
							final int requestCode = IdGenerator.next();
							final Playlist currentPlaylist = playlist;
							final String trackTitle = audioItem.title;
							final Intent playIntent = new Intent("com.fennenix.maneledemanele.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX", Radio247853_PlaylistManager.getActionPrefix());
							if ((trackTitle != null) && !trackTitle.isEmpty()) {
								playIntent.putExtra("com.fennenix.maneledemanele.extra.TITLE", trackTitle);
							}
							final Intent loadIntent = Radio247853_PlaylistManager.createLoadIntent(this, "Radio247853_playlist.json");
							playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null) {
								// With a cache service the download starts directly; otherwise a
								// DOWNLOAD intent with AUTOPLAY true carries the play intent.
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
								} else {
									final Intent downloadIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}
								buildEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					return true;
				}
				case MENU_DOWNLOAD:
				{
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(id);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Uses the same routing as download-and-play, but without auto-play.
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri);
								return true;
							}
							final Intent downloadIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);
							startService(downloadIntent);
							return true;
						}
					}
					return true;
				}
				case MENU_CANCEL_DOWNLOAD:
				{
					if ((playlist != null) && (cacheService != null)) {
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					return true;
				}
				case MENU_PLAY:
				case MENU_PLAY_STREAM:
					playTrack(id);
					buildEventName();
					getActivityTitleForAnalytics();
					return true;
				case MENU_PAUSE:
					// Pause and stop act only when the service is playing this list and the chosen
					// row is its current track. Otherwise the item is consumed without effect.
					if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						return true;
					}
					return true;
				case MENU_STOP:
					if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						return true;
					}
					return true;
				case MENU_REMOVE:
				{
					// Resets the track's cached progress to 0, first stopping playback when it is
					// the current track of this list. The list is redrawn only when something was
					// reset.
					if ((audioService != null) && (playlist != null)) {
						boolean removed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(id), 0);
							}
							removed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
							removed = true;
						}
						if (removed) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					return true;
				}
				case MENU_DELETE:
				{
					// Deletes the cached file for the track, directly through the cache service
					// when it is present, otherwise through a DELETE intent.
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteFromCache(audioItem.uri);
								return true;
							}
							final Intent deleteIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
							return true;
						}
					}
					return true;
				}
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}

		// Reached after a break, that is, when a gated case was not allowed or sharing produced no
		// intent.
		return true;
	}

	private boolean differsFromLastHtml(final String contents) {
		// Null contents count as unchanged. For example, lastHtml null and contents "u" give true;
		// "u" against "u" gives false.
		return (contents != null) && !contents.equals(lastHtml);
	}

	void showTrackInfo(final AudioItem item, final TrackResult result) {
		// The fetch state is cleared at once. The dialog swap is posted to the main-thread
		// handler, so when called from onPrepareDialog it runs only after that call returns.
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String shoutcastInfo;

					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// A null result, or the TrackResult.empty() instance (compared by reference),
					// shows only the item title and no stream block.
					if ((result == null) || (result == TrackResult.empty())) {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					} else {
						final String newline = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0) {
							// When there is a song title, the item title, a blank line and the
							// song title are stacked; for example "Station", "", "Song".
							trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The stream block lists, one per line, the online or offline status,
						// current and unique listeners, the peak, the maximum and the bitrate.
						shoutcastInfo = getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastInfo += newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						shoutcastInfo += newline + getString(R.string.metadata_peak_listeners, result.peakListeners);
						shoutcastInfo += newline + getString(R.string.metadata_max_listeners, result.maxListeners);
						shoutcastInfo += newline + getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked so that onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A new dialog starts scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					differsFromLastHtml(item.uri);
				}
			});
		}
	}

	private void loadIntoPlaylist(final Playlist newPlaylist) {
		// Before the service gets newPlaylist, the service's position and state are carried over.
		// When the service's list matches neither the activity's current list nor the new
		// playlist, the service is playing something else and is left untouched.
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only when it points at the item the service
					// is actually playing. Otherwise the current item is searched in the new list
					// by item, then by uri, giving -1 when it is not found.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid in the new list leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied even when the lists already match, and the service is
				// then switched to the new list.
				newPlaylist.playerState = audioService.getState();
			}
			// With no service playlist, the new one is handed over as it is.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio247853_activity_title);
	}

	final class CacheSyncTask extends AsyncTask {
		Radio247853 activity;

		/**
		 * Runs on a background thread and reconciles the cache record of every playlist track with
		 * the files on disk and with the service's playback. The activity field must be set before
		 * execute. It returns the modified flag, which onPostExecute uses to redraw the list.
		 */
		@Override
		protected Object doInBackground(final Object[] params) {
			boolean modified = false;

			if ((activity.playlist != null) && (activity.cacheService != null)) {
				final boolean isWifi = NetworkState.isWifi();
				final boolean isMobile = NetworkState.isConnected();

				if (activity.audioService != null) {
					final boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, every track is compared against
					// AudioItem.empty(), so none counts as current.
					final AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						// Checked before each track, so cancel(true) ends the walk early.
						if (isCancelled()) {
							break;
						}

						final AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							final String uri = item.uri;
							final boolean isItemCurrent = item.isSameAs(currentItem);

							if (activity.cacheService.isTracked(uri)) {
								final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A completed record stays completed only when
								// NetworkState.isWifi() is true and a non-empty cached file name
								// points at an existing file. Otherwise it is marked not
								// completed.
								if (cacheItem.completed) {
									boolean treatAsSaved = isWifi;
									if (treatAsSaved && ((activity.cacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() == 0) || !new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists())) {
										treatAsSaved = false;
									}

									if (!treatAsSaved) {
										activity.cacheService.setCompleted(uri, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean treatAsDownloaded = isWifi;
									if (treatAsDownloaded && ((activity.cacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() == 0) || !new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists())) {
										treatAsDownloaded = false;
									}

									if (treatAsDownloaded) {
										activity.cacheService.setCompleted(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}

								final CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads of downloadable, non-stream tracks are queued
								// again while a network is connected.
								if (isMobile && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									if (!isCurrent || !isItemCurrent) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused.
							if (isCurrent && isItemCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the completion checks run.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}

						final AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							final String uri = item.uri;

							if (activity.cacheService.isTracked(uri)) {
								final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.completed) {
									boolean treatAsSaved = isWifi;
									if (treatAsSaved && ((activity.cacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() == 0) || !new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists())) {
										treatAsSaved = false;
									}

									if (!treatAsSaved) {
										activity.cacheService.setCompleted(uri, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean treatAsDownloaded = isWifi;
									if (treatAsDownloaded && ((activity.cacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() == 0) || !new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists())) {
										treatAsDownloaded = false;
									}

									if (treatAsDownloaded) {
										activity.cacheService.setCompleted(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService service = activity.cacheService;
			}

			// Boxed because the raw AsyncTask returns Object; onPostExecute unboxes it.
			return new Boolean(modified);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Object result) {
			final boolean modified = ((Boolean)result).booleanValue();

			// A cancelled task, or a cache with no changes, leaves the list as it is.
			if (!isCancelled() && modified && (activity.recyclerView != null)) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// Called when the connection with the service is established
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The cache file is switched before the per-activity file is merged into it.
			cacheService.changeFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio247853_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fennenix.maneledemanele.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Computed before the playlist is replaced. It is true when the service has no list or
			// holds the same playlist as the activity's old one, and only then is the new list
			// pushed to the service.
			final boolean autoPlay = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

			if ("com.fennenix.maneledemanele.Radio247853.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// A freshly loaded playlist gets the saved repeat mode and the current shuffle mode.
				final RepeatMode previousRepeatMode = RepeatMode.valueOf(
					getAudioPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
				final ShuffleMode previousPlaybackMode = getPlaybackMode();

				// The loaded list comes from the manager's static current playlist; a null there
				// leaves the activity unchanged.
				final Playlist oldPlaylist = Radio247853_PlaylistManager.getCurrentPlaylist();
				if (oldPlaylist != null) {
					playlist = oldPlaylist;
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousPlaybackMode;
					loadIntoPlaylist(playlist);
					refreshPlaylistView();
					// The list is saved right away, with the modes just applied.
					savePlaylist();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();

					if ((audioService != null) && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == PlaybackState.Paused) {
							startBlinking();
						}
					}
				}

				return;
			}

			if ("com.fennenix.maneledemanele.Radio247853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be used, so the list is built from the resource arrays
				// instead.
				expandPlaylist();

				return;
			}

			if ("com.fennenix.maneledemanele.Radio247853.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED but not saved here, because expandPlaylist asked
				// the manager to save after expanding. The spinner stops even when no playlist
				// came back.
				final RepeatMode previousRepeatMode = RepeatMode.valueOf(
					getAudioPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
				final ShuffleMode previousPlaybackMode = getPlaybackMode();

				final Playlist oldPlaylist = Radio247853_PlaylistManager.getCurrentPlaylist();
				if (oldPlaylist != null) {
					playlist = oldPlaylist;
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousPlaybackMode;
					loadIntoPlaylist(playlist);
					refreshPlaylistView();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();

				return;
			}

			if ("com.fennenix.maneledemanele.Radio247853.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			if ("com.fennenix.maneledemanele.Radio247853.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must hold a PlaylistStatus name. Only an expansion error needs
				// UI work, which is stopping the spinner.
				final String status = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");

				if (status != null) {
					final PlaylistStatus stat = PlaylistStatus.valueOf(status);

					switch (stat) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}

				return;
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Broadcasts about another playlist are ignored, as is every broadcast while
			// audioService is null.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
				PlaybackState playbackState;
				final String playbackMode = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");

				intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState name.
				playbackState = PlaybackState.valueOf(playbackMode);
				switch (playbackState) {
					case Preparing:
						// Preparing shows the pause button at once and resets the progress before
						// the track starts.
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						// Restarts the position poll through refreshPlaybackUi.
						refreshPlaybackUi();

						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Stopped:
						resetProgress();

						updatePlayPauseButtons(false);
						stopBlinking();

						// The title is cleared unless it already shows the no_track text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
				}
				// Every state change redraws the list so the rows can reflect the new state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
				int seekPosition;

				if (seekBar != null) {
					// A missing extra reads as 0, shown as the start of the track.
					seekPosition = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekPosition = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String playingText = intent.getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track string. Non-empty text is blanked instead when
				// it arrives while the service is stopped and the title shows something other than
				// no_track.
				if ((playingText == null) || (playingText.length() == 0)) {
					playingText = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						playingText = "";
					}
				}
				setTitleText(playingText);
			} else if ("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.fennenix.maneledemanele.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
				// A null message leaves the title as it is.
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int position;

			// Polls the position once a second and reposts itself only while playing, so the loop
			// ends when playback stops. A position of -1 shows "0:00" and is also passed to the
			// seek bar.
			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Blinks the elapsed-time text
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable() {
			@Override
			public void run() {
				// Each tick flips the visibility. INVISIBLE keeps the text's space, so the
				// controls do not shift.
				if (timeCurrentView != null) {
					timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}

		final int id = v.getId();

		if (id == R.id.play) {
			// Play hands the activity's list to the service and plays its current index, or index
			// 0 when there is no list.
			if (audioService != null) {
				Intent intent;

				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				intent = new Intent(audioService.getPlayAction(), null, Radio247853.this, audioService.getClass());
				intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
				startService(intent);

				buildEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent;

				intent = new Intent(audioService.getPauseAction(), null, Radio247853.this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent;

				intent = new Intent(audioService.getStopAction(), null, Radio247853.this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this list, the service moves tracks. Otherwise only the local
			// index moves, and the list is redrawn so the selection changes without starting
			// playback.
			if (isPlayingCurrentPlaylist()) {
				final Intent intent = new Intent(audioService.getPreviousAction(), null, Radio247853.this, audioService.getClass());

				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio247853.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				final Intent intent = new Intent(audioService.getNextAction(), null, Radio247853.this, audioService.getClass());

				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(AdvanceMode.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio247853.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes based on getPlaybackMode, showing the matching
			// toast.
			if (getPlaybackMode() == ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode;
			// having no playlist counts as OFF.
			switch ((playlist != null) ? playlist.repeatMode : RepeatMode.OFF) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	private void runWithStoragePermission(final int permissionType, final int trackIndex) {
		// The request is stored first because the prompt's answer arrives later, in
		// onRequestPermissionsResult. When a rationale is needed, OK requests the permission with
		// pendingPermissionType as the request code, while the negative button or cancel drops the
		// request. With permission already granted, the sound is set now and the request is
		// cleared.
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio247853.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(final DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
			}
		} else {
			switch (permissionType) {
				case PERMISSION_TYPE_RINGTONE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_TYPE_NOTIFICATION:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_TYPE_ALARM:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Uses the stored track index, and an empty grantResults, as from an interrupted prompt,
		// counts as denied. Other request codes go to the superclass, and the pending request is
		// cleared in every case.
		switch (requestCode) {
			case PERMISSION_TYPE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_TYPE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_TYPE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	private void runWithWriteSettingsPermission(final int permissionType, final int trackIndex) {
		// The system screen's outcome is checked in onActivityResult, so a positive answer keeps
		// the pending values. Any other button, or a cancel, clears them.
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fennenix.maneledemanele"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						return; // Don't reset pendingPermissionType and pendingTrackIndex
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(final DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The result code is not consulted; the permission is checked again. If it is now granted,
		// the stored request continues to the storage-permission step.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
					runWithStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument. Back or a
		// touch outside the dialog goes to the cancel listener.
		final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}

	private void setTrackAsSound(final int index, final int soundType) {
		// Requires mounted external storage, and live streams cannot be set. A ringtone also needs
		// phone service, while notification and alarm sounds do not. The item, playlist folder and
		// sound type go to SetRingtoneService, whose RINGTONE_SET or ERROR broadcast is delivered
		// to SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						boolean isTelephonyDevice = hasPhoneService();

						if (isTelephonyDevice || (soundType != RingtoneManager.TYPE_RINGTONE)) {
							final Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", soundType);

							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(final int soundType) {
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	private void showToast(final String message) {
		// A single Toast is reused, so quick toggles replace the text shown instead of queueing
		// several toasts.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Context-menu group ids; the item id of each entry is the track position.
	 */
	private static final int MENU_SET_RINGTONE = 1;
	private static final int MENU_SET_NOTIFICATION = 2;
	private static final int MENU_SET_ALARM = 3;
	private static final int MENU_SHARE = 4;

	private static final int MENU_TRACK_INFO = 6;

	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_STREAM = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REMOVE = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static final String KEY_LISTINDEX = "listIndex";

	private String buildListeningText(final AudioItem item) {
		// Builds the text placed inside the listening_to string: the title, then album, artist and
		// year in brackets, in that order, comma-separated and only those present. For example,
		// title "Song" with album "A" and artist "B" gives "Song (A, B)", and artist "B" alone
		// gives "Song (B)". A remote item then appends a space and its uri.
		String message = "";

		if (item != null) {
			final String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean haveAlbum = ((album != null) && (album.length() > 0)) ? true : false;
				final boolean haveArtist = ((artist != null) && (artist.length() > 0)) ? true : false;
				final boolean haveYear = ((year != null) && (year.length() > 0)) ? true : false;

				message = title;
				if (haveAlbum || haveArtist || haveYear) {
					message += " (";
					if (haveAlbum) {
						message += album;
						if (haveArtist) {
							message += ", ";
							message += artist;
						}
						if (haveYear) {
							message += ", ";
							message += year;
						}
					} else {
						if (haveArtist) {
							message += artist;
							if (haveYear) {
								message += ", ";
								message += year;
							}
						} else if (haveYear) {
							message += year;
						}
					}
					message += ")";
				}
				if (item.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.uri;
				}
			} else { // Use the web address instead of album/artist info
				// Without a title only the uri is used, with no bracket part and no second copy of
				// the uri.
				final String webAddress = item.uri;

				if ((webAddress != null) && (webAddress.length() > 0)) {
					message = item.uri;
				}
			}
		}

		// A null item still yields listening_to formatted with an empty string.
		return getResources().getString(R.string.listening_to, message);
	}
}

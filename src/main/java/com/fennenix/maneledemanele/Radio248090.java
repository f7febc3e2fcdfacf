/*
 * Shows one radio playlist, drives its playback through a bound AudioService, and keeps the
 * control bar and list rows in step with what the service reports. In onCreate the playlist is
 * either built at once from resource arrays or, when it is expandable, requested from
 * Radio248090_PlaylistManager. The manager's broadcasts, received only between onStart and onStop,
 * then deliver the loaded or expanded list, which is handed to the adapter and to the service.
 * Playback commands go to the service as started-service intents, and the service answers through
 * local broadcasts carrying state, position, now-playing text and errors. autoPlayTrack and
 * initialPlayPending hold a pending first play until both the playlist and the service connection
 * exist.
 */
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener, so restorePlaylistView passes this same object to the adapter for all
 * three roles.
 */
public class Radio248090 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
	/**
	 * Resource id of the station name used in share text when no track text can be built; -1 means
	 * not resolved yet, and onCreate fills it once from StationNames.
	 */
	int defaultNameId = -1;

	/**
	 * Set by the audio connection callbacks and cleared in onStop after unbinding. Together with
	 * serviceBinding it stops onStart and playTrack from binding a second time.
	 */
	private boolean serviceBound;
	private boolean cacheBound;
	/**
	 * Taken from the binder's serviceRef when the connection is made and set back to null in
	 * onDestroy, so every use is guarded by a null check.
	 */
	private AudioService audioService;
	/**
	 * Set only when cacheServiceConnection receives its binder. When it is null, the download and
	 * delete actions fall back to starting AudioCacheService with explicit intents.
	 */
	private AudioCacheService audioCacheService;
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

	private static String getEventName()
	{
		// Lower-casing "Radio" and appending a suffix gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio248090_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	/**
	 * Refresh action taken from the inflated options menu. It is null before the menu exists and
	 * whenever needRefreshAction is false.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-animation request made before refreshMenuItem existed, so
	 * onCreateOptionsMenu can start the animation later. It is saved in the instance state so the
	 * request survives recreation.
	 */
	private boolean showRefreshProgress;
	/**
	 * True only for an expandable playlist. It decides whether the refresh item is kept or removed
	 * from the menu.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the track resources describe a list the playlist manager must expand. It selects the
	 * load path in onCreate, enables saving in onStop and reloading in onRestart, and is kept
	 * across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * One Toast created on first use by showToast and then reused, with its text replaced on each
	 * call.
	 */
	private Toast toast = null;

	// playlist stuff
	private Playlist playlist;
	private AudioCacheBinding loadTask;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType preferredSource = PlayerType.STREAM;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private CacheSyncTask cacheSyncTask;
	private ImageButton playButton, pauseButton, stopButton;
	private int toolbarColor;
	/**
	 * Colour for the control icons and texts; applyToolbarColor overwrites it from the toolbar
	 * theme or from the swatch.
	 */
	private int textColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * These capability flags decide which context-menu entries exist and whether their handlers
	 * act. As initialised here, only sharing is enabled, together with the share action in the
	 * options menu.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * True on a fresh launch that did not come from the notification. Whichever of
	 * onServiceConnected or restorePlaylistView first sees both a playlist and a service plays
	 * track 0 if allowed and then clears the flag.
	 */
	private boolean initialPlayPending;
	/**
	 * Next visibility the blink step applies to the elapsed-time text; each step flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state and re-applied in
	 * onCreate, and the Stopped handling compares it with the no_track string.
	 */
	private String statusText;
	/**
	 * Handler created with the activity on its thread. Task callbacks use it to post dialog work
	 * back to that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * While playback is paused this blinks the elapsed-time text by flipping its visibility each
	 * time BlinkTimer runs the task. It is started on the Paused state and stopped on Preparing,
	 * Stopped and Playing, which also force the text visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Copies the service position into the seek bar and elapsed-time text, then re-posts itself
	 * after 1000 ms only while the service reports playing. Because of that condition the loop
	 * ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none, so the text falls back to 0:00
					// instead of a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// The repeat is posted on the seek bar when it exists; the branch below
						// posts on timeCurrentView instead.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// track info dialog stuff
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. onSaveInstanceState captures it while the dialog
	 * is showing, and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
	/**
	 * Field texts of the track info dialog. showTrackInfo fills them, onPrepareDialog renders them
	 * for dialog 2, and they go through the instance state so the dialog can be rebuilt after
	 * recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched. A non-null value means the lookup behind progress dialog 3
	 * is in progress, and it is parcelled into the instance state so onCreate knows a lookup was
	 * running.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running info lookup. It is kept so cancelling dialog 3 or destroying the activity can
	 * cancel it.
	 */
	InfoTask trackInfoTask;
	/**
	 * A live-stream url equal to this value makes hasNewHtml return false, so onPrepareDialog
	 * shows empty stream info without a network lookup. It is declared volatile, so writes to it
	 * are visible across threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is meant to be visible. The OK button and cancelling clear it, and it is
	 * saved so the dialog state survives recreation.
	 */
	boolean showingTrackInfo;

	// things to do on start
	private boolean serviceBinding = false;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none. The first
	 * of onServiceConnected or restorePlaylistView that has both playlist and service consumes it
	 * once.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// get reference to service and update gui as needed
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// The UI is refreshed as soon as the connection exists, so a service that was already
			// playing shows its title, time and buttons at once.
			updatePlaybackUi();

			// Reconnecting to a paused service that holds this list restarts the blinking time
			// text.
			if (audioService != null && isCurrentPlaylistActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist temp = audioService.getPlaylist();
				// An empty or missing service list is replaced by this screen's list, with
				// auto-play off, so nothing starts playing just because of binding.
				if (temp == null || temp.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					// if this is the same playlist we loaded, use the service's copy
					if (playlist.isSamePlaylist(temp))
					{
						playlist = temp;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(temp);
						}
					}
				}

				// Example: a service paused on another list gives isCurrent false, so mayAutoPlay
				// is true; a service paused on this list, or one that is playing, gives false, and
				// the pending index is only consumed.
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrent);
				if (autoPlayTrack >= 0)
				{
					if (mayAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1; // avoid duplicate auto play
					initialPlayPending = false;
				}
				else if (initialPlayPending)
				{
					if (mayAutoPlay)
					{
						playTrack(0);
					}
					initialPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service. On connect it passes audio_cache.dat to changeFile and
	 * then Radio248090_cache.dat to loadAndMerge, in that order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio248090_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// A lost cache connection also drops loadTask.
			loadTask = null;
		}
	};

	/**
	 * True only when the service exists and holds a list that isSamePlaylist reports as this one.
	 * It gates the service broadcasts, the play/pause buttons and the choice between service and
	 * local prev/next.
	 */
	private boolean isCurrentPlaylistActive()
	{
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private SharedPreferences getAudioPreferences()
	{
		// Named preferences file shared with the repeat and shuffle settings. The list position
		// instead goes to the activity's own getPreferences file.
		return getSharedPreferences("com.fennenix.maneledemanele.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Precedence: saved PLAYLIST_MODE preference, then this playlist's mode, then the service's
	 * mode, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getAudioPreferences();
		String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
		{
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL; // default
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, plus the list's player state and current index when a
	 * list exists, in the activity's preferences. commit writes synchronously before the next
	 * lifecycle step, and restorePlaylistView reads listIndex back.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row gives -1, which is stored as 0 so a later scroll has a valid
			// target.
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager service to load the JSON file, passing maxAge in milliseconds. The
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * makes the receiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.fennenix.maneledemanele.Radio248090.PlaylistManager.action.LOAD",
				null, this, Radio248090_PlaylistManager.class);

		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio248090_playlist.json");
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		// saves the list and state
		Intent intent = new Intent("com.fennenix.maneledemanele.Radio248090.PlaylistManager.action.SAVE",
				null, this, Radio248090_PlaylistManager.class);

		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio248090_playlist.json");
		// The intent carries only the file name, so the list to save is handed to the manager
		// through its static setter before the service is started.
		Radio248090_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist()
	{
		// creates new playlist from the default tracks
		Intent intent = new Intent("com.fennenix.maneledemanele.Radio248090.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio248090_PlaylistManager.class);
		// The template gets folder, modes and id here but, unlike onCreate, no withResources call;
		// the resource arrays go to the manager as extras instead. Both build paths use the class
		// name as the id.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio248090/radio_playlist_838973_340820_248090";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();
		Radio248090_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248090_track_files);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248090_track_titles);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248090_track_descriptions);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248090_track_types);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio248090_playlist.json");
		// The manager is asked to save the expanded list itself, and its PLAYLIST_EXPANDED
		// broadcast later stops the refresh animation.
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or swaps the playlist into the existing one, scrolls to the
	 * saved row, and, once both playlist and service exist, consumes any pending auto-play.
	 */
	private void restorePlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			// The activity serves as context and as both adapter listeners;
			// R.layout.audio_list_row_radio248090 is the row layout.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio248090));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// restore position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int pos = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(pos);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// A pending auto-play starts only while the service is stopped, or is paused on
				// a different list. A service that is playing, or is paused on this same list, is
				// not restarted, but the pending index is still consumed.
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !isCurrent))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (initialPlayPending)
				{
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped()
							|| (audioService.isPaused() && !isCurrent))
					{
						playTrack(0);
					}
				}
				else
				{
					// early return to avoid resetting flag
					return;
				}
			}

			// Both pending flags are cleared only when a list and a service were present;
			// otherwise onServiceConnected still sees initialPlayPending and can start the first
			// play later.
			initialPlayPending = false;
		}
	}

	private void startRefreshAnimation()
	{
		// if the menu item does not exist yet, the animation starts once it is created
		showRefreshProgress = true;
		if (refreshMenuItem != null)
		{
			// Expanding the refresh item's action view shows the progress state. The request flag
			// is cleared only once the animation really started.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			showRefreshProgress = false;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showRefreshProgress = false;
	}

	/**
	 * Passing -1 takes the text colour from the toolbar theme attribute; any other value is used
	 * directly. The play, pause and stop icons are then tinted with it through SRC_IN, and the
	 * title and time texts get the same colour.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			// no color given: take it from the toolbar theme, if there is one
			int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				// Without a toolbar theme attribute, textColor keeps its previous value.
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		}
		else
		{
			// text color comes from onToolbarSwatchReady
			textColor = color;
		}
		accentColor = textColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			// The accent colour is derived from the themed context with textColor as fallback;
			// without a theme it stays equal to textColor.
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		play = (ImageView) findViewById(R.id.pause);
		if (play != null)
		{
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(textColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(textColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Works only when the service holds this list. It shows elapsed time, starts the progress loop
	 * while playing, and sets the play/pause buttons.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isCurrentPlaylistActive())
		{
			// set current time, if we have a current track
			if (audioService.hasCurrentTrack())
			{
				// The title is written only when trackTitleView was cleared (onStop, playTrack),
				// so it is refreshed once after those events rather than on every call.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						// The first progress update is posted one second ahead; progressUpdater
						// then keeps re-posting itself while playback continues.
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio248090_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// specify radio controls
		if (stub != null)
		{
			// The stub is switched to the radio control layout before inflating. NO_ID keeps the
			// id the inflated layout declares, so later findViewById calls for music_controls and
			// the buttons resolve.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			// The buttons are looked up only after the stub is inflated, because they live in
			// radio_controls.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// bind RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; this call and many later adapter calls
		// dereference recyclerView without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultNameId == -1)
		{
			defaultNameId = StationNames.getDefaultNameId(this);
		}

		Intent intent;

		// gettingTrackInfo is true when the info dialog was showing or a lookup was running. In
		// that case the playlist load below passes a max age of 0 instead of 86400000 ms (24 × 60
		// × 60 × 1000, one day).
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			// Saved-state keys here must match the ones written in onSaveInstanceState, including
			// the spelling LastBad7Html.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
			{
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
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// notification clicked (user wants to play)
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// if create is called because of a rotation, we will NOT reset
		initialPlayPending = savedInstanceState == null && !fromNotification;
		if (!initialPlayPending)
		{
			autoPlayTrack = -1;
		}

		// A manager that is already loading or expanding will broadcast its result later, so a new
		// request is sent only when it is idle.
		if (!Radio248090_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio248090_track_types, R.array.Radio248090_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// An expandable list is loaded from the saved JSON. needRefreshAction keeps the
				// refresh item in the menu.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable list is built synchronously from the four resource arrays, so
				// it is shown at once without a manager round-trip.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio248090/radio_playlist_838973_340820_248090";
				builder = builder.withResources(this,
						R.array.Radio248090_track_files, R.array.Radio248090_track_titles,
						R.array.Radio248090_track_descriptions, R.array.Radio248090_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = this.getClass().getName();

				playlist = builder.build();

				restorePlaylistView();
			}
		}
		else
		{
			// While the manager is busy, only a fresh launch recomputes the flags; recreation
			// keeps the values restored from the bundle.
			if (savedInstanceState == null)
			{
				// load resources to check if the saved list is expandable or not
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio248090_track_types, R.array.Radio248090_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion shows the refresh animation, deferred until the menu exists if
			// necessary.
			if (Radio248090_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 derives the icon and text colour from the theme until the toolbar swatch arrives.
		applyToolbarColor(-1); // set proper initial state of buttons
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs: id 2 shows the gathered track info and id 3 is the indeterminate
		// progress shown while a lookup runs. onPrepareDialog fills or starts them on each
		// showDialog.
		switch (id)
		{
			case 2:
				// The inflated view is kept so onPrepareDialog can fill its fields and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// cancel loading from source
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);
		// With sharing enabled the share item is forced into the action bar with its share icon;
		// otherwise it is removed.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable lists. A refresh requested before the menu
		// existed is started now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean handled = false;

		switch (id)
		{
			case R.id.refresh:
				// The visible row is saved before expanding, so restorePlaylistView can scroll
				// back after the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// The stop action is sent to the service as a started-service intent, not as a
					// direct call.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// The shuffle items do not set handled, so after changing the mode the result still
			// comes from the superclass.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.goto_current_track:
				// This item always answers with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The share text is chosen in order: the service's now-playing text, unless empty or
			// equal to no_track, with the uri appended for a remote item; otherwise the playlist's
			// current item; otherwise the station name.
			case R.id.share:
			{
				String nowPlaying = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to,
							StationNames.getName(this, defaultNameId));
				}

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sharingIntent);

				handled = true;
				break;
			}
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	/**
	 * Reconnects everything onStop released: reads the preferred player type, binds the audio
	 * service, registers the three local receivers and refreshes the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		preferredSource = PodcastPreferences.getPlayerType(this);

		// open connections to service, register receiver
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.fennenix.maneledemanele.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers go through LocalBroadcastManager, so only broadcasts from this process arrive.
		// The null checks keep a repeated onStart from registering twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.broadcast.STATE_CHANGED");
			filter.addAction("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED");
			filter.addAction("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED");
			filter.addAction("com.fennenix.maneledemanele.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.Radio248090.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fennenix.maneledemanele.Radio248090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fennenix.maneledemanele.Radio248090.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fennenix.maneledemanele.Radio248090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fennenix.maneledemanele.Radio248090.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes from an already bound service; a new binding refreshes again in
		// onServiceConnected.
		updatePlaybackUi();
	}

	/**
	 * Undoes onStart in reverse: saves an expandable list, cancels the cache sync, unbinds,
	 * unregisters the receivers, and drops the cached views and the refresh animation.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// save playlist if it is expandable
		if (playlistExpandable && !Radio248090_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			// Both flags are reset, so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// views are looked up again when needed
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// The lookup is cancelled so its callbacks do not reach a destroyed activity's dialogs.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * For expandable lists, reads the manager's last status: EXPANDED expands again and returns;
	 * SAVED reloads the file with a one-day max age; any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Radio248090_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving the row here lets restorePlaylistView scroll back when the list is shown again.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Every key written here must match the read in onCreate; the scroll offset is written only
	 * while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * False without a cache service or for a null or empty name; otherwise true only when the path
	 * the service reports for that name exists on disk.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	// brings the cache states of the playlist items in line with the player and the files
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
	{
		/**
		 * Must be set before execute; doInBackground and onPostExecute dereference it without a
		 * check.
		 */
		Radio248090 activity;

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Runs on a background thread and walks every playlist item, stopping early once
		 * cancelled. It brings each tracked item's completion and status into line with wifi, the
		 * file on disk and the service state, and returns whether anything changed.
		 */
		@Override
		protected Boolean doInBackground(Object... unused)
		{
			boolean isDataChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean isWifiReceived = NetworkState.isWifi();
				boolean isConnectedReceived = NetworkState.isConnected();
				if (activity.audioService != null)
				{
					boolean isSameAsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, an empty placeholder item makes
					// isSameTrack false for every row.
					AudioItem playerItem = isSameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem == null)
						{
							continue;
						}
						String uri = playlistItem.uri;
						boolean isSameTrack = playlistItem.isSameAs(playerItem);

						if (activity.audioCacheService.isTracked(uri))
						{
							CacheItem item = activity.audioCacheService.getCacheItem(uri);
							// A completed item stays completed only on wifi with its cached file
							// present. Example: on mobile data, or with the file deleted, it is
							// set back to not completed.
							if (item.completed)
							{
								if (!(isWifiReceived && activity.isCachedFilePresent(item.fileName)))
								{
									activity.audioCacheService.setCompleted(uri, false);
									isDataChanged = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (isWifiReceived && activity.isCachedFilePresent(item.fileName))
								{
									activity.audioCacheService.setCompleted(uri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								isDataChanged = true;
							}

							// The state is taken from the CacheItem fetched above, so the status
							// writes just made do not change this check.
							CacheItem.CacheState state = item.state;

							// Queued items start downloading only while connected, and only when
							// downloadable and not a live stream.
							if (isConnectedReceived && state == CacheItem.CacheState.QUEUED)
							{
								if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
								{
									activity.audioCacheService.downloadFile(playlistItem.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isSameAsService || !isSameTrack))
							{
								// stale playing status
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								isDataChanged = true;
							}
						}

						// The row matching the service's current track is set to STREAMING or
						// PLAYING while playing, or to PAUSED while paused.
						if (isSameAsService && isSameTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								isDataChanged = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								isDataChanged = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only the completion checks run; playing and queued states
					// are left alone.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem == null)
						{
							continue;
						}
						String uri = playlistItem.uri;
						if (activity.audioCacheService.isTracked(uri))
						{
							CacheItem item = activity.audioCacheService.getCacheItem(uri);
							if (item.completed)
							{
								if (!(isWifiReceived && activity.isCachedFilePresent(item.fileName)))
								{
									activity.audioCacheService.setCompleted(uri, false);
									isDataChanged = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (isWifiReceived && activity.isCachedFilePresent(item.fileName))
								{
									activity.audioCacheService.setCompleted(uri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								isDataChanged = true;
							}
						}
					}
				}
			}
			return isDataChanged;
		}

		@Override
		protected void onPostExecute(Boolean isDataChanged)
		{
			// Runs on the UI thread and redraws rows only for an uncancelled pass that changed
			// something.
			if (!isCancelled() && isDataChanged)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Updates the title, time, seek bar and buttons from service broadcasts; every broadcast is
	 * ignored unless the service holds this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isCurrentPlaylistActive())
			{
				return;
			}

			if ("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackState =
						intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");

				intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);

				// A missing or unknown STATE extra makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(playbackState))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing already shows the pause button and a zeroed time, before
						// playback really starts.
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null)
						{
							// The seek bar is looked up again because onStop cleared the cached
							// reference.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// The title is cleared on stop unless it already shows the no_track text.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						// progressUpdater schedules itself
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							// Pausing starts the blink that marks the time as frozen.
							blinker.start();
						}
						break;
					default:
						break;
				}

				// Any state change redraws every row so per-track indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// POSITION_CHANGED gives the seek position directly; a missing extra counts as
					// 0.
					int position =
							intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position =
							intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
				return;
			}

			if ("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText =
						intent.getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. Text arriving while the service is stopped and the
				// title shows something other than no_track is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
				return;
			}

			if ("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}

			if ("com.fennenix.maneledemanele.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
				if (message != null)
				{
					// Service errors are shown in the title line; a missing message leaves the
					// title as it was.
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// nothing to do
			}
			else if ("com.fennenix.maneledemanele.SetRingtoneService.ERROR".equals(action))
			{
				// nothing to do
			}
		}
	}

	// hands the given playlist to the audio service, keeping the service's current track
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		// The list reaches the service with its current track preserved. A service list that
		// neither matches this screen's list nor isSamePlaylist with the new one is left in place.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches((Object) playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The index is searched again when the service's index is -1 or no longer
					// points at the service's current item. The lookup goes first by item, then by
					// uri.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index not found in the new list is not applied, so the new list keeps its
					// own current index.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The player state is copied from the service so the new list reports the same
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Completes the manager requests sent by loadPlaylist, expandPlaylist and savePlaylist; the
	 * lists themselves are passed through the manager's static current playlist, not through the
	 * intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fennenix.maneledemanele.Radio248090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service's list with the
				// list this screen showed until now.
				boolean serviceNeedsList = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// A stored REPEAT_MODE that is not a constant makes valueOf throw; without a
				// stored value it defaults to OFF.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loaded = Radio248090_PlaylistManager.getCurrentPlaylist();

				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);

					restorePlaylistView();
					// The loaded list is saved straight back, now carrying the current repeat and
					// shuffle modes.
					savePlaylist();

					if (serviceNeedsList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isCurrentPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.fennenix.maneledemanele.Radio248090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved list: the list is rebuilt from the resources, and
				// PLAYLIST_EXPANDED follows.
				expandPlaylist();
			}
			else if ("com.fennenix.maneledemanele.Radio248090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serviceNeedsList = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist expanded = Radio248090_PlaylistManager.getCurrentPlaylist();

				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);

					restorePlaylistView();

					if (serviceNeedsList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The animation stops even when the manager returned no list.
				stopRefreshAnimation();
			}
			else if ("com.fennenix.maneledemanele.Radio248090.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// nothing to do
			}
			else if ("com.fennenix.maneledemanele.Radio248090.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// A STATUS extra that is not a PlaylistStatus constant makes valueOf throw.
					// Only an expansion error changes the UI, by stopping the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Requires mounted external storage, a playlist, a valid index, and an item that is not a live
	 * stream. A ringtone also needs telephony; notification and alarm sounds do not. Every failure
	 * shows a toast; success starts SetRingtoneService with the item, the playlist folder and the
	 * sound type.
	 */
	private void setTrackAsSound(int index, int settingsId)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(settingsId)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (hasTelephony() || settingsId != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", settingsId);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Radio248090.this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(settingsId)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int nameId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	private boolean canWriteSettings()
	{
		// From API 23 the app needs the user's write-settings grant; older versions always allow
		// it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * The pending sound request and its track index survive the settings screen, the rationale
	 * dialog and the permission callback; -1 in both means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	// opens the system settings screen where the user can allow writing settings
	private void requestWriteSettingsPermission(int requestId, int trackIndex)
	{
		permissionRequestCode = requestId;
		permissionTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.fennenix.maneledemanele"));
								// Request code 50 is matched in onActivityResult, which continues
								// the request once the grant exists.
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Request ids 1, 2 and 3 mean ringtone, notification sound and alarm sound. With storage
	 * permission already granted the sound is set at once; otherwise a rationale dialog or the
	 * system request comes first, and onRequestPermissionsResult finishes the job.
	 */
	private void requestPermissionThenSet(final int requestId, final int trackIndex)
	{
		permissionRequestCode = requestId;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// give user more info and get ok
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio248090.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE },
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// clear request data, do not set
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// clear request data
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						}
				);
			}
			else
			{
				// result callback will try to set ringtone, etc. if allowed
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestId);
			}
		}
		else
		{
			switch (requestId)
			{
				case 1:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	private boolean hasTelephony()
	{
		// Defaults to true when no TelephonyManager is available; false only when the phone type
		// is PHONE_TYPE_NONE.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = true;
		if (manager != null)
		{
			int phone = manager.getPhoneType();
			result = phone != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				// Returning from the settings screen continues with the storage step only if
				// writing is now allowed and a request is still pending; otherwise the pending
				// request is dropped.
				if (canWriteSettings())
				{
					if (permissionRequestCode != -1 && permissionTrackIndex != -1)
					{
						requestPermissionThenSet(permissionRequestCode, permissionTrackIndex);
					}
				}
				else
				{
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One listener serves both buttons; its which argument tells OK from Cancel.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * The request code is the request id from requestPermissionThenSet, and the track comes from
	 * permissionTrackIndex. A denied or empty result sets nothing, and both fields are cleared in
	 * every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		boolean success;

		switch (requestCode)
		{
			case 1:
				success = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (success)
				{
					setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				success = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (success)
				{
					setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				success = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (success)
				{
					setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
				return;
		}

		// clear request ID
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// An item id of -1 carries no track index, so it goes straight to the superclass.
		if (id == -1)
		{
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		boolean handled = false;

		// the group id tells the action, the item id the track index
		int groupId = item.getGroupId();
		switch (groupId)
		{
			// The item is stored and dialog 3 shown; onPrepareDialog then starts the matching
			// lookup.
			case 6:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null)
					{
						selectedItem.type.isLiveStream();
						gettingTrackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;

			case 1:
				// Sound requests first need the write-settings grant, then storage permission.
				// Returning true ends handling even while those steps are still pending.
				if (canSetRingtone)
				{
					if (canWriteSettings())
					{
						requestPermissionThenSet(1, id);
					}
					else
					{
						requestWriteSettingsPermission(1, id);
					}
					return true;
				}
				break;

			case 2:
				if (canSetNotificationSound)
				{
					if (canWriteSettings())
					{
						requestPermissionThenSet(2, id);
					}
					else
					{
						requestWriteSettingsPermission(2, id);
					}
					return true;
				}
				break;

			case 3:
				if (canSetAlarmSound)
				{
					if (canWriteSettings())
					{
						requestPermissionThenSet(3, id);
					}
					else
					{
						requestWriteSettingsPermission(3, id);
					}
					return true;
				}
				break;

			case 4:
				// Builds the share text from the chosen track, falling back to the station name
				// when it is empty.
				if (canShare)
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null)
						{
							String nowPlaying = buildNowPlayingText(selectedItem);
							if (nowPlaying.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to,
										StationNames.getName(this, defaultNameId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;

			case 11:
				// download the track, then play it
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh code from IdGenerator, so separate
						// requests do not collapse into one PendingIntent.
						int requestCode = IdGenerator.next();

						Playlist currentPlaylist = playlist;

						String trackTitle = selectedItem.title;

						intent = new Intent("com.fennenix.maneledemanele.audio.action.PLAY",
								null, this, AudioService.class);
						intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", id);
						intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
						{
							intent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
								Radio248090_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
						{
							intent.putExtra("com.fennenix.maneledemanele.extra.TITLE", trackTitle);
						}
						// A second PendingIntent wrapping the manager's load intent for the
						// playlist file travels inside the play intent.
						Intent listIntent = Radio248090_PlaylistManager.createLoadIntent(this, "Radio248090_playlist.json");
						intent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
								IdGenerator.next(), listIntent, 0));
						PendingIntent pendingPlayIntent = PendingIntent.getService(this,
								requestCode, intent, 0);
						if (pendingPlayIntent != null)
						{
							// With a bound cache service the download starts directly with the
							// play intent; otherwise a DOWNLOAD intent with AUTOPLAY and that
							// PendingIntent is sent to the cache service.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(selectedItem.uri, false, true, pendingPlayIntent);
							}
							else
							{
								intent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class
								);

								intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
								intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;

			case 12:
				// download the track
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						// Plain download without auto-play, direct when the cache service is bound
						// and by intent otherwise.
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(selectedItem.uri);
						}
						else
						{
							intent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;

			case 13:
				// Cancelling a download needs the bound cache service; there is no intent
				// fallback.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null)
					{
						audioCacheService.cancelDownload(selectedItem.uri);
						return true;
					}
				}
				break;

			case 14:
			case 15:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16:
				// Pause applies only to the row that is the current index of the list the service
				// is playing; any other row falls through.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case 18:
				// reset the track's progress
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(id), 0);
						}
						handled = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(id), 0);
						handled = true;
					}
					// The row progress changed, so all rows are redrawn. Without an adapter the
					// method still ends in the final return true.
					if (handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case 19:
				// delete the cached file
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteFromCache(selectedItem.uri);
						}
						else
						{
							intent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Groups that break also return true here, even when their guard failed, such as a
		// disabled capability.
		return true;
	}

	/**
	 * Sets the current index, then, with an adapter item and a service, hands the list to the
	 * service and sends PLAY with the index. Without a service only the index moves. When not
	 * bound, the same intent is also used to bind, and onServiceConnected refreshes the controls.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes the next updatePlaybackUi write the new
				// track's title.
				trackTitleView = null;
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is recorded even when the title view cannot be found, so it still reaches the
		// saved state.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only when playing and the service holds this list. Example: the service
		// playing another list gives false, so Play stays visible.
		boolean hasCurrentPlayer = isPlaying && isCurrentPlaylistActive();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(hasCurrentPlayer ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(hasCurrentPlayer ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onTrackClick(int track)
	{
		// A negative index, such as a row no longer in the adapter, is ignored.
		if (track < 0)
		{
			return;
		}
		playTrack(track);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses a group id handled in onContextItemSelected and the track index as item id.
	 * The ringtone entry needs telephony, and invalid indexes get no menu.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int track)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(track))
			{
				AudioItem audioItem = playlist.getItem(track);

				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, track, Menu.NONE, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (canSetRingtone && hasTelephony())
				{
					menu.add(1, track, Menu.NONE, R.string.audio_context_menu_ringtone);
				}

				if (canSetNotificationSound)
				{
					menu.add(2, track, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}

				if (canSetAlarmSound)
				{
					menu.add(3, track, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}

				if (canShare)
				{
					menu.add(4, track, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * A background colour of -1 leaves the control bar background as it was; the text colour,
	 * possibly -1, goes to applyToolbarColor, which treats -1 as taken from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the content ad again once the delayed ad load is signalled.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// shows the heading, line and text of one track info field, or hides them when the value is empty;
	// returns the text view if it was filled
	private TextView showTrackInfoField(int headingId, int lineId, int textId, String value)
	{
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		if (value != null && value.length() > 0)
		{
			if (heading != null)
			{
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null)
			{
				line.setVisibility(View.VISIBLE);
			}
			if (text != null)
			{
				text.setText(value);
				text.setVisibility(View.VISIBLE);
			}
			// Returns the text view, possibly null, whenever the value is non-empty; callers treat
			// non-null as shown.
			return text;
		}
		if (heading != null)
		{
			heading.setVisibility(View.GONE);
		}
		if (line != null)
		{
			line.setVisibility(View.GONE);
		}
		if (text != null)
		{
			text.setVisibility(View.GONE);
		}
		return null;
	}

	/**
	 * For id 2, fills the info dialog from the saved fields. For id 3, starts the lookup for
	 * gettingTrackInfoItem, picking the stream, asset or remote task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						// An empty or missing title shows the track_has_no_title text.
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}
					showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
					showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
					showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
					showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
							trackInfoShoutcast);
					// The saved scroll is restored only when a description is shown, and it is
					// posted so it runs after the dialog's layout.
					if (showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text,
							trackInfoDescription) != null)
					{
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				break;

			case 3:
				AudioItem item = gettingTrackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Live streams use the stream lookup unless the url equals lastBadHtml, in
						// which case empty info is shown at once.
						if (hasNewHtml(item.uri))
						{
							gettingTrackInfoItem = item;
							StreamInfoTask.ResolveListener callback =
									new Radio248090_StreamInfoListener(this, item);
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, TrackResult.empty());
						}
					}
					else
					{
						gettingTrackInfoItem = item;
						TrackInfoCallback callback =
								new Radio248090_TrackInfoListener(this, item);
						if (item.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;
							try
							{
								String url = item.uri;
								String playlistFolder = (playlist != null) ? playlist.folder : null;
								// Assets are opened relative to the playlist folder. Example:
								// folder Radio248090/radio_playlist_838973_340820_248090 and uri
								// track.mp3 give
								// Radio248090/radio_playlist_838973_340820_248090/track.mp3.
								if (playlistFolder != null && !"".equals(playlistFolder))
								{
									url = playlistFolder + "/" + url;
								}
								assetInfoTask.execute(getAssets().openFd(url));
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the lookup state is cleared and
								// item info is shown through the handler instead.
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Radio248090_ShowItemInfo(this, item));
								}
							}
						}
						else
						{
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(item.uri);
						}
					}
				}
				else
				{
					// With no item to look up, an error runnable is posted instead.
					if (handler != null)
					{
						handler.post(new Radio248090_TrackInfoError(this));
					}
				}
				break;
		}
	}

	/**
	 * Called by the lookup listeners. It clears the lookup state at once and posts the dialog work
	 * to the handler, which closes dialog 3 and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult trackResult)
	{
		// Reset the task and the item
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					String title;
					String shoutcast;
					removeDialog(3);
					// The result is compared by reference with TrackResult.empty(); only a real
					// result builds stream details.
					if (trackResult != null && trackResult != TrackResult.empty())
					{
						String newLine = System.getProperty("line.separator");
						// Example: item title Station and song Hit give Station, two line breaks,
						// then Hit; an empty song title leaves just Station.
						title = trackResult.getSongTitle().length() > 0 ?
								item.title
										+ newLine + newLine
										+ trackResult.getSongTitle() : item.title;
						// The stream block has five lines: online or offline status, current and
						// unique listeners, peak, maximum, and bitrate.
						shoutcast = getString(trackResult.online != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newLine
								+ getString(R.string.metadata_current_listeners,
								trackResult.currentListeners, trackResult.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners,
								trackResult.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners,
								trackResult.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate,
								trackResult.bitrate);
					}
					else
					{
						title = item.title;
						shoutcast = "";
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					// Only title, stream details and the item's description are filled; artist,
					// album and year stay empty, so onPrepareDialog hides those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	boolean hasNewHtml(final String url)
	{
		// False for a null url or one equal to lastBadHtml.
		return url != null && !url.equals(lastBadHtml);
	}

	// builds the "listening to" text for a track: title (artist, album, year) and, for remote tracks, the url
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				// Example: title Song, artist A, no album, year 1999 gives Song (A, 1999); only
				// album X gives Song (X); only year gives Song (1999). Without artist, album or
				// year the title stays bare.
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + item.artist;
						if (hasAlbum)
						{
							details = details + ", " + item.album;
						}
						if (hasYear)
						{
							details = details + ", " + item.year;
						}
					}
					else if (!hasAlbum)
					{
						if (hasYear)
						{
							details = details + item.year;
						}
					}
					else
					{
						details = details + item.album;
						if (hasYear)
						{
							details = details + ", " + item.year;
						}
					}
					title = details + ")";
				}
				// Remote items append their uri after a space.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				// With no title, the uri alone becomes the text.
				text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			Intent intent;
			int id = view.getId();

			if (id == R.id.play)
			{
				// Play hands this list to the service and sends the list's current index, or 0
				// when there is no list.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					return;
				}
			}

			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
					return;
				}
			}

			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
					return;
				}
			}

			else if (id == R.id.prev)
			{
				// Prev and next go to the service only when it holds this list; otherwise they
				// move the local current index and redraw the rows without playing.
				if (isCurrentPlaylistActive())
				{
					intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
					return;
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
						return;
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (id == R.id.next)
			{
				if (isCurrentPlaylistActive())
				{
					intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
					return;
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
						return;
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getPlaylistMode
				// resolves, and shows the matching toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}

			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. The current mode comes
				// from the playlist, or from the saved preference when there is none.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode
						: Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and to the playlist when they exist and always stores it in
	 * REPEAT_MODE, where the loaded and expanded lists pick it up. A toast appears only for a
	 * non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		// always save for next create
		SharedPreferences preferences =
				getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * The mode is applied to this list, to whatever list the service holds, and to PLAYLIST_MODE,
	 * which getPlaylistMode reads first from then on.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences =
				getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// The Toast is created once with empty text; later calls only replace the text and
			// show it again.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
}

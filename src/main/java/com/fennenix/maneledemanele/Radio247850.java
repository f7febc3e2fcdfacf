/*
 * Shows a radio station's track list and controls playback through a bound AudioService, reacting
 * to local broadcasts rather than polling for most updates. onCreate builds the playlist directly
 * from resource arrays, or asks Radio247850_PlaylistManager to load or expand it. The manager
 * reports back through PlaylistManagerReceiver, which installs the playlist and aligns it with
 * whatever the service is playing. onStart binds the service and registers the receivers, and
 * onStop releases both. AudioServiceReceiver keeps the title, play/pause buttons and position
 * display current. The track context menu leads to track-info dialogs, sharing, cache actions and
 * a permission chain for setting ringtone, notification or alarm sounds.
 */
package com.fennenix.maneledemanele;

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
import android.graphics.Color;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the transport buttons and as the adapter's track-click and
 * context-menu listener, which is why refreshTrackList passes this three times when it builds the
 * PlaylistAdapter.
 */
public class Radio247850 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

	private static boolean enabled = true;

	/**
	 * Static, so one checker is shared by every instance; isParentReachable queries it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * True when the resource track arrays need expanding by the playlist manager. It decides
	 * whether the playlist travels through the manager's load, save and expand actions, whether
	 * onStop saves it and whether onRestart reloads it. It is kept across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * Every key written here is read back in onCreate under the same name, so a key renamed in one
	 * place must be renamed in the other. trackInfoItem is written only when non-null, because
	 * onCreate treats a restored item as a pending info request.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save track info
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog only while it is showing. Otherwise no
		// offset is stored and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save menu state (refresh)
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Save load/save status
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save status text
		outState.putString("StatusText", statusText);
	}

	/**
	 * Last text passed to setTrackTitle, recorded even when the title view is missing. The
	 * receivers compare it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;

	/**
	 * These two fields carry the chosen sound type and playlist row across permission dialogs, the
	 * system permission prompt and the write-settings screen. A value of -1 means nothing is
	 * pending, and every outcome path resets both.
	 */
	private int permissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * These values serve both as the type argument of setTrackAs and as the runtime-permission
	 * request codes that onRequestPermissionsResult switches on.
	 */
	private static final int WRITE_RINGTONE_SOURCE = 1;
	private static final int WRITE_NOTIFICATION_SOURCE = 2;
	private static final int WRITE_ALARM_SOURCE = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int PERMISSION_SETTINGS_ACTIVITY_REQUEST = 50;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism. The first is the
	 * finished info dialog, the second the progress dialog shown while info loads.
	 */
	private static final int DIALOG_TRACK_DETAILS = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Set by showTrackInfo and cleared by the dialog's OK and cancel handlers. onPrepareDialog
	 * fills the dialog only while it is true, and onSaveInstanceState reads the scroll offset only
	 * while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Root view of the track-details dialog, inflated in onCreateDialog. onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared by isNewBadHtml against a track URI. Declared volatile, so a value written on one
	 * thread is seen by reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched. It is non-null from the context-menu request until
	 * showTrackInfo, a dialog cancel or onDestroy clears it.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	InfoTask infoLoader;

	/**
	 * Set true when the framework asks for a non-configuration instance, and reset to false in
	 * onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null before the menu exists and whenever the menu drops it.
	 * startRefreshProgress and stopRefreshProgress expand or collapse its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * True when a spinner start was requested while refreshItem was still null.
	 * onCreateOptionsMenu replays it.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists.
	 */
	private boolean needRefreshAction;

	private Playlist playlist;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing.
	 */
	private Toast toast = null;

	/**
	 * The -1 value means not yet chosen; onCreate replaces it with the default station name id.
	 * Share text falls back to that station's name.
	 */
	int stationId = -1;
	/**
	 * Starting colours, replaced by applyThemeColor during onCreate and again when the toolbar
	 * swatch is ready.
	 */
	private int iconColor = 0xdfffffff, accentColor = 0xdfffffff;
	private SeekBar seekBar;
	private TextView currentTimeView, trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * serviceBinding marks a bind that has been requested but not yet completed. Together with
	 * serviceBound it keeps onStart from binding twice; onStop clears both.
	 */
	private boolean serviceBound = false, cacheBound, serviceBinding = false;
	private AudioCacheBinding audioCacheConnection;
	/**
	 * With these three false, onCreateTrackContextMenu adds no ringtone, notification or alarm
	 * entries, and onContextItemSelected ignores those groups.
	 */
	private boolean ringtoneEnabled = false, notificationEnabled = false,
		alarmEnabled = false;
	private boolean shareEnabled = true, shareVisible = true;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * autoPlayOnStart and autoPlayTrack are consumed by whichever of onServiceConnected or
	 * refreshTrackList first has both a playlist and a bound service. Each of them clears the
	 * flags, so autoplay is attempted once.
	 */
	private boolean autoPlayOnStart;
	private int autoPlayTrack = -1;

	/**
	 * True only when the service is bound, a playlist exists and the service is playing that same
	 * playlist. AudioServiceReceiver ignores every broadcast while this is false, so another
	 * screen's playback does not change this UI.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
	 * getPreferences, which holds the list scroll index and player state.
	 */
	private static final String CACHE_PREFS_NAME = "com.fennenix.maneledemanele.AudioActivity";

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(CACHE_PREFS_NAME,
			Context.MODE_PRIVATE);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.fennenix.maneledemanele.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	/**
	 * Handles the playlist manager's result broadcasts. The new playlist is taken from the
	 * manager's static current-playlist slot, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.fennenix.maneledemanele.Radio247850.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. It is true when the service has
				// no playlist or holds the same one as the old field. In that case the service is
				// handed the new instance below even if syncServicePlaylist returned early.
				boolean restart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// valueOf throws if the stored name is not a RepeatMode constant. A missing key
				// gives OFF.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
					getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio247850_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs before refreshTrackList, so the adapter is built with the current index
					// and player state copied from the service.
					syncServicePlaylist(playlist);

					refreshTrackList();
					// Only the loaded branch writes the playlist back. The expand request already
					// asks the manager to save after expanding.
					savePlaylistToFile();
					if (restart) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					// If the service is paused on this playlist, the time display starts blinking
					// again, as it would after a Paused broadcast.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
						blinkTimer.start();
				}
				return;
			}

			// When the manager reports nothing loaded, the playlist is rebuilt from the resource
			// arrays through an expand request.
			if ("com.fennenix.maneledemanele.Radio247850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			if ("com.fennenix.maneledemanele.Radio247850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean restart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
					getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio247850_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshTrackList();
					if (restart) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops whether or not a playlist came back, so a null result does not
				// leave it running.
				stopRefreshProgress();
				return;
			}

			if ("com.fennenix.maneledemanele.Radio247850.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws on a status name that PlaylistStatus lacks. Only an expanding
				// error stops the spinner; load and save errors leave the UI as it is.
				String statusStr = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					switch (PlaylistStatus.valueOf(statusStr)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
					}
				}
			}
		}

	}

	/**
	 * Mirrors service playback into the control panel. The first check drops every broadcast
	 * unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist())
				return;

			if ("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");
				intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or not a PlaybackState name, so the
				// sender must always include it.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// A new track is starting, so the title comes from the service and the seek
					// bar and clock reset to zero. Blinking stops so the clock stays visible.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPause(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPause(false);
						stopBlinking();
						// On stop the title is blanked unless it already shows the no_track text.
						// That text stays, and any track name is cleared.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPause(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPause(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Redraws every row so the adapter can reflect the new playback state. trackList
				// is set in onCreate and used here without a null check.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}

			// Both branches show the same formatted time; the seek bar is skipped when it is null,
			// as it is after onStop clears it.
			if ("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
					return;
				}
				int position = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
				setCurrentTime(TimeFormatter.format(position));
				return;
			}

			if ("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no_track string. Non-empty text is blanked
				// while the service is stopped and the title is not no_track. For example, "Song
				// A" arriving after a stop leaves the title as "".
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						text = "";
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}

			if ("com.fennenix.maneledemanele.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}

	}

	// Brings the new playlist in line with the one the audio service is playing
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service already holds another instance of the same playlist, this copies its
		// current track into the new one. The track is matched by item, then by URI, in case
		// positions moved. For example, if the service sits at index 4 on track X and X is now at
		// index 2, index 4 no longer holds X, so indexOf finds 2 and the new playlist's current
		// index becomes 2. If the service holds a different playlist, the method returns and
		// leaves the service untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
					if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							servicePlaylistIndex = newPlaylist.indexOf(serviceItem);
							if (servicePlaylistIndex == -1)
								servicePlaylistIndex = newPlaylist.indexOfUri(serviceItem.uri);
						} else {
							servicePlaylistIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(servicePlaylistIndex))
						newPlaylist.setCurrentIndex(servicePlaylistIndex);
				}
				// The new playlist takes the service's playback state whether or not the index
				// needed aligning.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The view is looked up lazily and cached; if the layout has no time view, the call does
	 * nothing.
	 */
	private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(s);
	}

	/**
	 * statusText is updated even when the view is absent, so the text survives into
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void updatePlayPause(boolean playing) {
		// Exactly one of play and pause is visible once both are found. Pause shows only when
		// playing and the service is on this playlist; in every other case play shows.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Created on the thread that builds the activity. showTrackInfo and the info-failure paths
	 * post their UI work through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each tick flips the clock between visible and invisible, so a paused position flashes. While
	 * currentTimeView is null a tick changes nothing, including blinkOn.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	private boolean blinkOn = false;

	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Stops the timer and forces the clock visible so blinking never ends with the text hidden. It
	 * has no effect until currentTimeView has been looked up.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Polls the service position once a second and reschedules itself with postDelayed only while
	 * the service reports playing, so the loop ends by itself on pause or stop. A position of -1
	 * shows "0:00". updatePlaybackUi starts the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * On connect, the service is taken from the binder's reference and the UI is refreshed. The
	 * two playlists are then reconciled: an empty service playlist gets this one, and a matching
	 * one replaces this activity's instance so both share the current index and state. Any pending
	 * autoplay runs after that.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
				blinkTimer.start();

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) trackList
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so autoplay is allowed when the service is stopped, or
				// paused on a different playlist. Paused on this playlist gives false, so a paused
				// track is not restarted.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
				// An explicit track index from the intent wins over playing the first track. Both
				// flags are cleared even when autoplay was not allowed, so it is never retried
				// later.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay)
						playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect the service first switches to the shared cache file, then merges this screen's
	 * own cache file into it. The order decides which file receives the merge.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheBound = true;
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio247850_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheConnection = null;
		}
	};

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Receivers for service and manager broadcasts register on this local manager in onStart
		// and unregister in onStop.
		localBroadcastManager = LocalBroadcastManager
			.getInstance(this);

		setToolbarTitle(R.string.Radio247850_activity_title);

		// Inflate player control panel and hook up event handlers
		ViewStub stub = (ViewStub)findViewById(com.fennenix.maneledemanele.R.id.music_controls);
		// The stub is replaced by the radio_controls layout. NO_ID lets the inflated root keep its
		// own id, so the play, pause, stop and time views are found by their ids below.
		if (stub != null) {
			stub.setLayoutResource(com.fennenix.maneledemanele.R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The recycler must exist in the layout; later code such as playTrack and the receivers
		// calls it without a null check.
		trackList = (RecyclerView) findViewById(com.fennenix.maneledemanele.R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (stationId == -1)
			stationId = StationNames.getDefaultNameId(this);

		// A restored non-null trackInfoItem means an info request was in flight. It makes the load
		// below use a maximum age of 0 instead of a day.
		boolean showTrackDetails = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				showTrackDetails = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay only for a new activity not opened from the notification
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// When autoplay is off, an explicit track index from the intent is discarded too.
		if (!autoPlayOnStart) {
			autoPlayTrack = -1;
		}

		// If the manager is already loading or expanding, no new request is made. The result
		// broadcast reaches the receiver registered in onStart, and the spinner is shown only for
		// an expand.
		if (Radio247850_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// On recreation the restored flags are kept; only a fresh start recomputes them
				// from the resource arrays.
				playlistExpandable = Playlist.isExpandable(this, com.fennenix.maneledemanele.R.array.Radio247850_track_types, com.fennenix.maneledemanele.R.array.Radio247850_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio247850_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		} else {
			// Expandable playlists are requested from the manager with a maximum file age of
			// 86400000 ms, which is 24 hours, or 0 when track info was showing or pending.
			// Otherwise the playlist is built here from the resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, com.fennenix.maneledemanele.R.array.Radio247850_track_types, com.fennenix.maneledemanele.R.array.Radio247850_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				requestPlaylistLoad(showingTrackInfo || showTrackDetails ? 0
					: 86400000L);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander
					.folder = "Radio247850/radio_playlist_838973_340820_247850";
				playlistExpander = playlistExpander
					.withResources(this,
						com.fennenix.maneledemanele.R.array.Radio247850_track_files,
						com.fennenix.maneledemanele.R.array.Radio247850_track_titles,
						com.fennenix.maneledemanele.R.array.Radio247850_track_descriptions,
						com.fennenix.maneledemanele.R.array.Radio247850_track_types);
				Playlist.PlaylistExpander expander = playlistExpander;
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				// The id is the class name, the same value expandPlaylist gives its playlist.
				expander.id = getClass().getName();
				playlist = playlistExpander.build();
				refreshTrackList();
			}
		}

		// Volume rocker controls music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
		// Records the screen rotation at creation time in displayRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
			.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing WHITE makes applyThemeColor take the icon colour from the toolbar theme.
		applyThemeColor(Color.WHITE);
	}

	private int displayRotation = -1;
	private int toolbarColor;

	// Color.WHITE (-1) means: take the icon color from the toolbar theme
	private void applyThemeColor(int color) {
		// If the toolbar theme does not resolve (0), iconColor keeps its previous value. The
		// accent starts as the icon colour and is replaced by the theme's accent when a theme
		// exists. The icon colour then tints the three buttons and colours the title and clock.
		if (color == Color.WHITE) {
			int theme = ThemeUtils.resolveAttr(this,
				com.fennenix.maneledemanele.R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				iconColor = color;
			}
		} else {
			iconColor = color;
		}
		accentColor = iconColor;
		int theme = ThemeUtils.resolveAttr(this, com.fennenix.maneledemanele.R.attr.toolbar_theme);
		if (theme != 0)
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), iconColor);

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(iconColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(iconColor);
		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds share text from the item's fields and wraps it in the listening_to format. For title
	 * "Song", artist "A", no album and year "1999" the inner text is "Song (A, 1999)". A remote
	 * item appends a space and its URI. With no title the URI alone is used, and with neither the
	 * inner text is empty.
	 */
	private String getListeningText(AudioItem item) {
		String trackName = "";
		if (item != null
				&& item.title != null && item.title.length() > 0) {
			String artistName = item.artist;
			String albumName = item.album;
			String yearName = item.year;

			boolean hasArtist = artistName != null && artistName.length() > 0;
			boolean hasAlbum = albumName != null && albumName.length() > 0;
			boolean hasYear = yearName != null && yearName.length() > 0;
			trackName = item.title;
			if (hasArtist || hasAlbum || hasYear) {
				trackName += " (";
				if (hasArtist) {
					trackName += artistName;
					if (hasAlbum)
						trackName += ", " + albumName;
					if (hasYear)
						trackName += ", " + yearName;
				} else if (hasAlbum) {
					trackName += albumName;
					if (hasYear)
						trackName += ", " + yearName;
				} else if (hasYear) {
					trackName += yearName;
				}
				trackName += ")";
			}
			if (item.isRemote()) {
				trackName = trackName.length() > 0
					? trackName + " " : "";
				trackName += item.uri;
			}
		} else if (item != null
				&& item.uri != null
				&& item.uri.length() > 0) {
			trackName = item.uri;
		}

		return getString(
			R.string.listening_to, trackName);
	}

	/**
	 * Records the pending type and row, then either sets the sound directly or starts the
	 * storage-permission request. The type doubles as the request code, so
	 * onRequestPermissionsResult can tell the sound types apart. In the rationale path OK requests
	 * permission, while Cancel or dismissal clears the pending values.
	 */
	private void setTrackAs(int type, int index) {
		permissionRequest = type;
		pendingTrackIndex = index;

		// First, check whether WRITE_EXTERNAL_STORAGE permission needed
		int permissionCheck = android.support.v4.content.ContextCompat
			.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Need to show rationale for needing write access
				showConfirmDialog(getString(
					R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
							switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio247850.this,
									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							permissionRequest = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				// No explanation needed; request the permission

				ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		} else {
			// Maps the request type to the matching RingtoneManager constant. Any other type sets
			// nothing, and the pending values are cleared in every case.
			switch (type) {
				case WRITE_RINGTONE_SOURCE:
					setTrackSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case WRITE_NOTIFICATION_SOURCE:
					setTrackSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case WRITE_ALARM_SOURCE:
					setTrackSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Uses the row saved by setTrackAs and checks only the first grant result. The pending values
	 * are cleared after every request code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		final String permissions[], int[] grantResults) {

		switch (requestCode) {
		case WRITE_RINGTONE_SOURCE:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case WRITE_NOTIFICATION_SOURCE:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case WRITE_ALARM_SOURCE:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode,
				permissions, grantResults);
			break;
		}

		permissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid row, not a live
	 * stream, and a phone for ringtones. Each failure shows a toast and stops. On success
	 * SetRingtoneService receives the item, the playlist folder and the type, and reports back by
	 * broadcast.
	 */
	private void setTrackSound(int playlistIndex, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(
				this,
				getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem currentItem = null;
			if (playlist.isValidIndex(playlistIndex))
				currentItem = playlist.getItem(playlistIndex);
			if (currentItem != null) {
				if (currentItem.type.isLiveStream()) {
					// Can't set playlist item because it is a live stream
					int id;
					id = R.string.unable_to_set_live_stream;
					Toast.makeText(
						this,
						getString(id, getSoundTypeName(type)),
						Toast.LENGTH_LONG).show();
					return;
				}

				if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(
						this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(
					this, SetRingtoneService.class);
				intent.putExtra(
					"com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", currentItem);
				intent.putExtra(
					"com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra(
					"com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(
					this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for anything but the three RingtoneManager types; every caller here passes one of
	 * those.
	 */
	private String getSoundTypeName(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * Returns "radio_event", the lower-cased activity type with a suffix.
	 */
	private static String getEventPrefix() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Null or empty messages are ignored. Otherwise the shared Toast's text is replaced and shown
	 * again.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0) return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Applies the mode to the service and the playlist, then persists it under REPEAT_MODE, where
	 * PlaylistManagerReceiver reads it for newly loaded playlists. commit writes synchronously
	 * before the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Sets the mode on this playlist and on the service's playlist, which may be the same object,
	 * and persists it under PLAYLIST_MODE for getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Precedence: the saved preference, then this playlist's mode, then the service's mode, then
	 * SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		if (mode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Asks the manager to load the playlist file if it is no older than the given age in
	 * milliseconds. The result arrives as a PlaylistManagerReceiver broadcast.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent(
			"com.fennenix.maneledemanele.Radio247850.PlaylistManager.action.LOAD", null, this,
			Radio247850_PlaylistManager.class);
		intent.putExtra(
			"com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247850_playlist.json");
		intent.putExtra(
			"com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);

		startService(intent);
	}

	/**
	 * May be called from an info listener off the UI thread. It clears the pending loader and item
	 * at once, then posts the dialog work to the handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult info) {
		infoLoader = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the details dialog is shown, so the
					// two never stack.
					removeDialog(DIALOG_GET_TRACK_INFO);

					String status;
					// A reference comparison: an info result counts as empty only if it is the
					// very object TrackResult.empty() returns.
					if (info != null && info != TrackResult
							.empty()) {
						String newLine = System
							.getProperty("line.separator");
						// A non-empty stream song title is appended after a blank line. For
						// example, "Station" and "Tune" give "Station", a blank line, then "Tune".
						trackInfoTitle = info.getSongTitle()
							.length() > 0 ? item.title
							+ newLine + newLine + info
								.getSongTitle() : item.title;
						// An online value of 0 is shown as offline, any other value as online.
						status = ((getString(info.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)
							+ newLine)
							+ getString(
							R.string.metadata_current_listeners,
							info.currentListeners,
							info.uniqueListeners)
							+ newLine + getString(
							R.string.metadata_peak_listeners,
							info.peakListeners))
							+ newLine
							+ getString(
								R.string.metadata_max_listeners,
								info.maxListeners)
							+ newLine
							+ getString(
								R.string.metadata_bitrate,
								info.bitrate);
					} else {
						trackInfoTitle = item.title;
						status = "";
					}
					// The stream status goes into its own section. Artist, album and year are
					// blanked so onPrepareDialog hides their sections, and the scroll resets to
					// the top.
					trackInfoShoutcast = status;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_DETAILS);
					isNewBadHtml(item.uri);
				}

			});
		}
	}

	/**
	 * The details dialog's view is inflated on each creation and kept for onPrepareDialog and
	 * state saving; OK and cancel both end showingTrackInfo. The progress dialog's cancel aborts
	 * the task only when one is running, which also clears the pending item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_DETAILS:
			trackInfoView = LayoutInflater.from(this).inflate(
				R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(
					android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
							DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
				.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(
							DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
				.create();

		case DIALOG_GET_TRACK_INFO:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(
				R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(
					DialogInterface dialog) {
					if (infoLoader != null) {
						infoLoader.cancel(true);
						infoLoader = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}

			});
			return dialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * For the details dialog, each section is filled from its field, and empty sections are hidden
	 * together with their heading and rule. For the progress dialog, this starts the lookup that
	 * fits the item type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_DETAILS) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				View heading;
				View horizontalRule;

				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(trackInfoTitle != null
						&& trackInfoTitle.length() > 0
						? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				horizontalRule = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null
					&& trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (horizontalRule != null)
						horizontalRule.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (horizontalRule != null)
						horizontalRule.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				horizontalRule = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null
					&& trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (horizontalRule != null)
						horizontalRule.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (horizontalRule != null)
						horizontalRule.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				horizontalRule = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null
					&& trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (horizontalRule != null)
						horizontalRule.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (horizontalRule != null)
						horizontalRule.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
				horizontalRule = trackInfoView
					.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
					&& trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (horizontalRule != null)
						horizontalRule.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (horizontalRule != null)
						horizontalRule.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
					.findViewById(R.id.description_heading);
				horizontalRule = trackInfoView
					.findViewById(R.id.description_line);
				final TextView dtv = (TextView) trackInfoView
					.findViewById(R.id.description_text);
				if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (horizontalRule != null)
						horizontalRule.setVisibility(View.VISIBLE);
					if (dtv != null) {
						dtv.setText(trackInfoDescription);
						dtv.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved offset is applied after the dialog content is
							// laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView
										.scrollTo(
											0,
											trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (horizontalRule != null)
						horizontalRule.setVisibility(View.GONE);
					if (dtv != null) {
						dtv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// Live streams use StreamInfoTask unless isNewBadHtml rejects the URI, in which case
			// empty info is shown at once. Bundled assets open a file descriptor, and other items
			// use RemoteInfoTask. With no pending item an error runnable is posted.
			final AudioItem infoItem = trackInfoItem;
			if (infoItem != null) {
				if (infoItem.type.isLiveStream()) {
					if (isNewBadHtml(infoItem.uri)) {
						trackInfoItem = infoItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(
							new Radio247850_StreamInfoListener(this, infoItem));
						infoLoader = streamInfoTask;
						streamInfoTask
							.execute(new String[]{infoItem.uri});
					} else {
						showTrackInfo(infoItem, TrackResult
							.empty());
					}
				} else {
					trackInfoItem = infoItem;
					TrackInfoCallback listener = new Radio247850_TrackInfoListener(this, infoItem);
					if (infoItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(
							listener);
						infoLoader = assetInfoTask;
						try {
							String path = infoItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// With folder "Radio247850/radio_playlist_838973_340820_247850" and
							// URI "a.mp3" the asset path is that folder, a slash, then "a.mp3". A
							// null or empty folder uses the URI alone.
							String trackPath = folder != null
								&& !""
									.equals(folder)
										? folder
										+ "/"
										+ path
										: path;
							assetInfoTask
								.execute(new AssetFileDescriptor[]{getAssets()
									.openFd(
										trackPath)});
						} catch (IOException e) {
							e.printStackTrace();
							infoLoader = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio247850_ShowItemInfo(this, infoItem));
							}
						}
					} else {
						RemoteInfoTask artworkTask = new RemoteInfoTask(
							listener);
						infoLoader = artworkTask;
						artworkTask
							.execute(new String[]{
								infoItem.uri});
					}
				}
			} else if (handler != null) {
				handler.post(new Radio247850_TrackInfoError(this));
			}
		}
	}

	/**
	 * True for any non-null URI different from lastBadHtml; a null URI gives false.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Seeds the manager's static slot with a playlist built without the resource arrays, then
	 * sends those array ids so the manager expands them. The expanded playlist is saved to the
	 * same file the load and save actions use. Starts the spinner, which the EXPANDED or ERROR
	 * broadcast stops.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fennenix.maneledemanele.Radio247850.PlaylistManager.action.EXPAND", null,
			getApplicationContext(),
			Radio247850_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.folder = "Radio247850/radio_playlist_838973_340820_247850";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = getClass().getName();
		Radio247850_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID",
			com.fennenix.maneledemanele.R.array.Radio247850_track_files);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID",
			com.fennenix.maneledemanele.R.array.Radio247850_track_titles);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			com.fennenix.maneledemanele.R.array.Radio247850_track_descriptions);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			com.fennenix.maneledemanele.R.array.Radio247850_track_types);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247850_playlist.json");
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		startService(intent);
		startRefreshProgress();
	}

	/**
	 * The adapter is created the first time and only re-pointed afterwards, keeping its listeners.
	 * The scroll restores to the listIndex that saveListState stored. Autoplay then runs under the
	 * same rules as onServiceConnected, but only once the service is bound.
	 */
	private void refreshTrackList() {
		if (trackList == null)
			return;

		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio247850));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				// With no explicit track and no start-up autoplay there is nothing to do, so the
				// method returns without touching the flags.
				if (!autoPlayOnStart)
					return;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Expanding the refresh item's action view shows the progress indicator. Without the item the
	 * request is remembered for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * The pending flag is cleared even when there is no item, so a later menu creation does not
	 * start a stale spinner.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshPending = false;
	}

	/**
	 * True only with a bound cache service and a non-empty name whose cached path exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Reconciles cache records with the files on disk and with playback. A completed record whose
	 * file is missing, or which is checked off Wi-Fi, becomes incomplete. A downloaded record
	 * becomes complete if its file exists on Wi-Fi, otherwise it resets to NONE. Queued
	 * downloadable non-stream tracks start downloading when connected. Without a bound audio
	 * service only the first two rules apply.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio247850 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// connected holds the Wi-Fi check and gates file-availability decisions;
				// downloadAllowed holds the general connection check and gates new downloads.
				boolean connected = NetworkState.isWifi();
				boolean downloadAllowed = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean playlistPlaying = activity.playlist
						.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, a placeholder item is compared against
					// each track instead of the service's current item.
					AudioItem currentItem = playlistPlaying
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();
					int limit = activity.playlist.size();
					changed = false;
					for (int i = 0; i < limit && !isCancelled(); i++) {
						AudioItem track = activity.playlist
							.getItem(i);
						if (track != null) {
							String trackUri = track.uri;
							boolean playlistCurrent = track
								.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(trackUri)) {
								CacheItem cache = activity.audioCacheService
									.getCacheItem(trackUri);
								if (cache.completed) {
									if (!(connected && activity.isCachedFileAvailable(cache.fileName))) {
										activity.audioCacheService.setCompleted(trackUri, false);
										changed = true;
									}
								} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									if (connected && activity.isCachedFileAvailable(cache.fileName)) {
										activity.audioCacheService.setCompleted(trackUri, true);
									} else {
										activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cache.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService
											.downloadFile(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!playlistPlaying || !playlistCurrent)) {
									activity.audioCacheService
										.setStatus(trackUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playlistPlaying && playlistCurrent) {
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState stateIfPlaying;
									if (activity.audioService.isStreaming())
										stateIfPlaying = CacheItem.CacheState.STREAMING;
									else
										stateIfPlaying = CacheItem.CacheState.PLAYING;
									activity.audioCacheService
										.setStatus(trackUri, stateIfPlaying);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService
										.setStatus(trackUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int limit = activity.playlist.size();
					changed = false;
					for (int i = 0; i < limit && !isCancelled(); i++) {
						AudioItem track = activity.playlist
							.getItem(i);
						if (track != null) {
							String trackUri = track.uri;
							if (activity.audioCacheService.isTracked(trackUri)) {
								CacheItem cache = activity.audioCacheService
										.getCacheItem(trackUri);
								if (cache.completed) {
									if (connected && activity.isCachedFileAvailable(cache.fileName))
										continue;
									activity.audioCacheService.setCompleted(trackUri, false);
								} else {
									if (cache.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (connected && activity.isCachedFileAvailable(cache.fileName)) {
										activity.audioCacheService.setCompleted(trackUri, true);
									} else {
										activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Rows are redrawn only when the task was not cancelled and some record changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Records that the instance is being retained across a configuration change; onPause resets
	 * the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();

		saveListState();
		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, so refreshTrackList
	 * can scroll back. It also stores the player state and current index when a playlist exists.
	 */
	private void saveListState() {
		if (layoutManager == null)
			return;

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) index = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					editor.putString(
						"playerState", playlist.playerState.name());
					editor.putInt(
						"currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is busy, cancels the sync
	 * task, unbinds the service and unregisters the three receivers. Nulling each receiver lets
	 * onStart register it again. The cached title view and seek bar are dropped so they are looked
	 * up afresh.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable
				&& !Radio247850_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(
				audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(
				playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * The manager reads the playlist from its static slot, so setCurrentPlaylist has to run before
	 * startService.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent(
			"com.fennenix.maneledemanele.Radio247850.PlaylistManager.action.SAVE", null, this,
			Radio247850_PlaylistManager.class);
		intent.putExtra(
			"com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247850_playlist.json");
		Radio247850_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Binds the service with the START action and player type 3, unless a bind is already complete
	 * or pending. Each receiver is registered only if onStop released it, so repeated starts never
	 * register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (! (serviceBound || serviceBinding)) {
			serviceBinding = true;
			Intent intent = new Intent(
				"com.fennenix.maneledemanele.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra(
				"com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection,
				Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.broadcast.STATE_CHANGED");
			filter.addAction("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED");
			filter.addAction("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED");
			filter.addAction("com.fennenix.maneledemanele.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager
					.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
			filter
				.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.fennenix.maneledemanele.Radio247850.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter
				.addAction("com.fennenix.maneledemanele.Radio247850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter
				.addAction("com.fennenix.maneledemanele.Radio247850.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter
				.addAction("com.fennenix.maneledemanele.Radio247850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fennenix.maneledemanele.Radio247850.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager
					.registerReceiver(playlistManagerReceiver, filter);
		}

		updatePlaybackUi();
	}

	/**
	 * Acts only while the service plays this playlist. The title is set only when trackTitleView
	 * is still null, which is why playTrack nulls it. The one-second position poll starts when
	 * playing.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(
						audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTime(position != -1
					? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000);
			} else {
				setCurrentTime("0:00");
			}
			updatePlayPause(audioService.isPlaying());
		}
	}

	/**
	 * Moves this playlist to the row and reads the item through the adapter. Nothing plays without
	 * both an item and a bound service. The service gets the playlist and a play intent for the
	 * row. If the service is not bound, the same intent is used to bind it; otherwise the UI
	 * refreshes at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem trackItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		if (adapter != null)
			trackItem = (AudioItem) adapter.getItem(index);
		if (trackItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
				intent.putExtra(
					"com.fennenix.maneledemanele.extra.TRACK_INDEX", index);
				startService(intent);

				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection,
						Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onTrackClick(int index) {
		if (index < 0)  return;

		playTrack(index);

		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Play restarts the playlist's current row, or row 0 without a playlist. Previous and next go
	 * through the service while it plays this playlist; otherwise they only move the local index
	 * and redraw. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;

		int id = v.getId();

		Intent intent;
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				int index = playlist != null
					? playlist.getCurrentIndex() : 0;
				intent.putExtra(
					"com.fennenix.maneledemanele.extra.TRACK_INDEX", index);
				intent.putExtra(
					"com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventPrefix();
				getActivityTitleForAnalytics();
			}
			return;
		}

		if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
			return;
		}

		if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
			return;
		}

		if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null,
					this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
			return;
		}

		if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null,
					this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
			return;
		}

		if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
			return;
		}

		if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
				? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
			}
			return;
		}
	}

	/**
	 * Only expandable playlists are refreshed. An EXPANDED status expands again and a SAVED status
	 * reloads with the one-day limit; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio247850_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				requestPlaylistLoad(86400000L);
		}
	}

	/**
	 * The group id encodes the action and the item id carries the playlist row, which
	 * onContextItemSelected reads back. This menu adds groups 6, 1, 2, 3 and 4, and the info entry
	 * appears only when the row has an item.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isCellular()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * True when no telephony service is available or the device reports any phone type other than
	 * NONE.
	 */
	private boolean isCellular() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null
			|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}

		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio247850_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Share is pinned to the toolbar or removed. Refresh is kept only when needRefreshAction is
	 * set, and a spinner requested before the menu existed starts now that the item is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				startRefreshProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The shuffle choices leave handled false, so after the mode changes those items are also
	 * offered to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();

		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.refresh) {
			saveListState();
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.share) {
			// Share text comes from the service's now-playing text (not the no_track text) plus a
			// remote URI. Failing that it uses the playlist's current item, and as a last resort
			// the station name.
			String listeningText = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
					listeningText = getString(R.string.listening_to, trackName);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					listeningText += listeningText.length() > 0 ? " " : "";
					listeningText += currentItem.uri;
				}
			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				listeningText = getListeningText(playlist.getCurrentItem());
			}
			if (listeningText.length() == 0)
				listeningText = getString(R.string.listening_to,
					StationNames.getName(this, stationId));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningText);
			startActivity(intent);
			handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;

			return false;
		} else {
			return true;
		}
	}

	/**
	 * The item id is the playlist row, and -1 goes straight to the superclass. Groups 1 to 3 set
	 * sounds after a write-settings check, 4 shares, 6 opens info, 11, 12, 13 and 19 act on the
	 * cache, 14 and 15 play, and 16 to 18 pause, stop or reset progress.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int playlistIndex = item.getItemId();

		if (playlistIndex == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
		case 1:
			// On older platforms canWriteSettings is always true, so this goes straight to
			// setTrackAs.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setTrackAs(WRITE_RINGTONE_SOURCE, playlistIndex);
				} else {
					requestWriteSettings(WRITE_RINGTONE_SOURCE, playlistIndex);
				}
			}
			break;

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setTrackAs(WRITE_NOTIFICATION_SOURCE, playlistIndex);
				} else {
					requestWriteSettings(WRITE_NOTIFICATION_SOURCE, playlistIndex);
				}
			}
			break;

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setTrackAs(WRITE_ALARM_SOURCE, playlistIndex);
				} else {
					requestWriteSettings(WRITE_ALARM_SOURCE, playlistIndex);
				}
			}
			break;

		case 4:
			Intent intent = null;
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(playlistIndex);
					if (selectedItem != null) {
						String listeningText = getListeningText(selectedItem);
						if (listeningText.length() == 0)
							listeningText = getString(R.string.listening_to, StationNames
								.getName(this, stationId));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listeningText);
					} else {
						Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			if (intent != null) {
				startActivity(intent);
			}
			break;

		case 6:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(playlistIndex);
				if (selectedItem != null) {
					selectedItem.type.isLiveStream();
					trackInfoItem = selectedItem;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			break;

		case 12:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(playlistIndex);
				if (selectedItem != null
					&& selectedItem.isDownloadable()
					&& !selectedItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(selectedItem.uri);
					} else {
						Intent dlIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class);
						dlIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
						dlIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);
						startService(dlIntent);
					}
				}
			}
			break;

		case 11:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(playlistIndex);
				if (selectedItem != null
					&& selectedItem.isDownloadable()
					&& !selectedItem.type.isLiveStream()) {
					// Two separate request codes keep the play PendingIntent and the playlist-load
					// PendingIntent distinct. Two PendingIntents with equal intents and the same
					// code would be treated as one. The play intent fires once the download
					// finishes, either through the bound cache service or through a DOWNLOAD
					// intent with autoplay set.
					int requestCode = IdGenerator.next();
					Playlist planned = playlist;
					String trackTitle = selectedItem.title;
					final Intent playIntent = new Intent(
						"com.fennenix.maneledemanele.audio.action.PLAY", null, this,
						AudioService.class);
					playIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX",
						playlistIndex);
					playIntent.putExtra(
						"com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
					if (planned != null)
						playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID",
							planned.id);
					playIntent.putExtra(
						"com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
						Radio247850_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty())
						playIntent.putExtra("com.fennenix.maneledemanele.extra.TITLE",
							trackTitle);

					Intent playlistManagerIntent = Radio247850_PlaylistManager.createLoadIntent(
							this, "Radio247850_playlist.json");
					PendingIntent playlistManagerPendingIntent = PendingIntent.getService(this,
							IdGenerator.next(), playlistManagerIntent, 0);
					playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT",
							playlistManagerPendingIntent);

					PendingIntent pendingIntent = PendingIntent.getService(this,
							requestCode, playIntent, 0);
					if (pendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(selectedItem.uri, false, true,
									pendingIntent);
						} else {
							Intent dlIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							dlIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
							dlIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
							dlIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(dlIntent);
						}
						getEventPrefix();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem track = playlist.getItem(playlistIndex);
				if (track != null) {
					audioCacheService
						.cancelDownload(track.uri);
				}
			}
			break;

		case 19:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(playlistIndex);
				if (selectedItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFromCache(selectedItem.uri);
					} else {
						Intent dlIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DELETE", null, getApplicationContext(),
								AudioCacheService.class);
						dlIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
						startService(dlIntent);
					}
				}
			}
			break;

		case 14:
		case 15:
			playTrack(playlistIndex);

			getEventPrefix();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only when the row is the current track of the playlist the service is
		// playing.
		case 16:
			if (audioService != null
				&& playlist != null
				&& playlist
					.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentIndex(playlistIndex)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent pauseIntent = new Intent(
					audioService.getPauseAction(), null, this,
					audioService.getClass());
				startService(pauseIntent);
			}
			break;

		case 17:
			if (audioService != null
				&& playlist != null
				&& playlist
					.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentIndex(playlistIndex)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent stopIntent = new Intent(
					audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(stopIntent);
			}
			break;

		// The cached progress resets to 0 for the row, and playback stops first if the row is the
		// one playing. Rows are redrawn only when something was reset.
		case 18:
			if (audioService != null && playlist != null) {
				boolean trackAdvanced;
				if (playlist
					.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(playlistIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					trackAdvanced = true;
					if (audioCacheService != null)
						audioCacheService.setProgress(
							playlist.getUri(playlistIndex), 0);
				} else if (audioCacheService != null) {
					trackAdvanced = true;
					audioCacheService.setProgress(
						playlist.getUri(playlistIndex), 0);
				} else {
					trackAdvanced = false;
				}

				if (trackAdvanced) {
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Before Android 6.0 no runtime check exists, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Stores the pending request, then offers the system write-settings screen for this package.
	 * onActivityResult continues the flow after the user returns.
	 */
	private void requestWriteSettings(int type, int index) {
		permissionRequest = type;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fennenix.maneledemanele"));
						startActivityForResult(intent, PERMISSION_SETTINGS_ACTIVITY_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequest = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * One click listener serves both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The result code is not used; the permission is checked again instead. When granted,
	 * setTrackAs resumes and may still ask for storage permission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PERMISSION_SETTINGS_ACTIVITY_REQUEST) {
			if (canWriteSettings()) {
				if (permissionRequest != -1
					&& pendingTrackIndex != -1) {
					setTrackAs(permissionRequest, pendingTrackIndex);
				}
			} else {
				permissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A white background is ignored; any other colour paints the view with the music_controls id
	 * and is kept in toolbarColor. The primary colour then retints the controls, and white there
	 * falls back to the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
		if (backgroundColor != Color.WHITE) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(com.fennenix.maneledemanele.R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(primaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Cancels an in-flight info task and drops the pending item and service reference before the
	 * superclass finishes teardown.
	 */
	@Override
	protected void onDestroy() {
		// Release info loading variables so these aren't leaked
		if (infoLoader != null) {
			infoLoader.cancel(true);
			infoLoader = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Loads the content ad into its layout once the delayed load fires.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}

}

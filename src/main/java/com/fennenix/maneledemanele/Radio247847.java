/*
 * Runs the player screen for one radio playlist. It shows the playlist in a RecyclerView, plays it
 * through a bound AudioService, and offers per-track actions from a context menu: set as sound,
 * share, download and track info. The playlist is either built from resource arrays in onCreate,
 * or loaded and expanded by Radio247847_PlaylistManager, which answers through local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds the audio service and registers three local
 * receivers, and onStop undoes both. Whichever comes second, the service connection or the
 * playlist's arrival, does any pending auto-play. The playlist, audioService and the
 * pending-permission and track-info fields are shared by the callbacks, dialogs and receivers
 * below.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click, track-tap and track-menu listener, so the transport buttons and
 * the list rows all end in onClick, onTrackClick and
 * onCreateTrackContextMenu/onContextItemSelected of this one object.
 */
public class Radio247847 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

	private static boolean sEnabled = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Header color from onToolbarSwatchReady; it is also used as the background of the music
	 * controls.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved as
	 * "StatusText", and compared with the no_track string to decide whether a stop should clear
	 * the title.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy. Every use below is either
	 * null-checked or guarded by isPlaylistPlaying, which itself checks for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Bound flag and instance for the cache service; cacheService is read by the sync task,
	 * cachedFileExists and the download, cancel and delete menu actions.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;

	/**
	 * Content of the track info dialog (id 2). It is filled by setStreamTrackInfo or the info
	 * listeners, read in onPrepareDialog, and carried across recreation through the saved-state
	 * bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set before showDialog(3), cleared by showTrackInfo,
	 * by a cancel or by a failed asset open, and saved as "GettingTrackInfo" so a recreated
	 * activity knows a fetch was running.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	InfoTask trackInfoTask;
	/**
	 * URL of a stream whose info page failed to load; isNewHtml skips a new fetch for it. volatile
	 * makes a write from another thread visible to the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources call for PlaylistManager to load, expand and save the playlist
	 * as JSON, rather than for building it in place.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot request to start playing once both the service and the playlist exist; consumed by
	 * onServiceConnected or setupAdapter.
	 */
	private boolean autoPlayOnResume;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	/**
	 * Set when the refresh progress was requested before the options menu existed;
	 * onCreateOptionsMenu then starts it.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; only an expandable playlist gets one.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is up; cleared by its OK and cancel handlers, saved across
	 * recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * This activity's playlist. onServiceConnected may swap it for the service's own instance of
	 * the same list, so later index and mode changes hit both sides.
	 */
	private Playlist playlist;
	private AudioCacheBinding playlistLoadTask;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means unset; onCreate fills it with the default station name id, which is used as the
	 * share text when nothing better is known.
	 */
	int artworkResId = -1;

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm, as mapped in requestSetSound) and track
	 * position waiting on a permission answer; -1 in either means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created once and reused, so each showToast call replaces the text of the same toast.
	 */
	private Toast toast = null;

	/**
	 * Tint for the controls and text; applyThemeColor overwrites both values.
	 */
	private int themeColorPrimary = -536870913;
	private int themeColorSecondary = -536870913;

	/**
	 * serviceBound is true between onServiceConnected and an unbind or disconnect. serviceStarting
	 * marks a bind in flight, so onStart does not bind twice; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and which actions
	 * onContextItemSelected will carry out.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * The visibility the next blink tick applies to the time view; each tick flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the UI thread, so runnables posted from info callbacks run on
	 * that thread.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It wins over
	 * autoPlayOnResume and is cleared after one use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the AudioService binder. It aligns the service's playlist with this one and then
	 * performs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service instance; the code below checks
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			refreshPlayerUi();

			// Resumes the paused-time blink when the service is paused on this same playlist.
			if (audioService != null && isPlaylistPlaying() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// If the service already holds a non-empty copy of this playlist, that copy is adopted
			// so both sides share one object. A service that is on a different non-empty playlist
			// is left as it is here.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Same playlist in the service, use the service's copy
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Auto-play may start only if the service is stopped, or paused on another
				// playlist (&& binds before ||). Example: if the service is paused on this
				// playlist, mayPlay is false and the user's paused track is not restarted.
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !playlistPlaying;
				// A track picked by the launch intent takes priority; both auto-play flags are
				// cleared even when mayPlay is false, so the request never fires twice.
				if (autoPlayTrack >= 0) {
					if (mayPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnResume = false;
					return;
				}
				// Without a picked track, a fresh launch plays from index 0.
				if (autoPlayOnResume) {
					if (mayPlay) {
						playTrack(0);
					}
					autoPlayOnResume = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service switches to the shared cache file and merges this activity's
	 * own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			cacheService.changeFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio247847_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoadTask = null;
		}
	};

	// Toggles the visibility of the current time while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies blinkVisible and then flips it, so the time text alternates
			// between shown and hidden while paused.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				// Flipping after applying keeps successive ticks alternating regardless of the
				// starting value.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time once, then reposts itself every 1000 ms for as long as the
	 * service reports playing; it stops by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					// -1 from getPosition means no position, shown as "0:00".
					if (progress != -1) {
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}

					// Rescheduling goes through a view's post queue, which runs on the UI thread.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				int progress = audioService.getPosition();
				if (progress != -1) {
					setTimeText(TimeFormatter.format(progress));
				}
				else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the text "title (album, artist, year)", leaving out the empty parts, and wraps it in
	 * the listening_to string. Example: title "Song", no album, artist "A", year "1999" gives
	 * "Song (A, 1999)". A title-less item falls back to its uri.
	 */
	private String nowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses are added only if at least one detail exists; a bare title stays
				// bare.
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details = details + album;
						if (hasArtist) {
							details = details + ", " + artist;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasArtist) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + artist;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// Remote items also get their uri, after a space, so shared text says where to
				// listen.
				if (item.isRemote()) {
					// Append the URL of the track
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					text = title;
				}
			} else {
				// An empty uri leaves text empty, though the listening_to wrapper is still
				// applied.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request, then makes sure external storage can be written. A missing permission
	 * leads to a rationale dialog or a direct system request, whose request code is the sound
	 * type; onRequestPermissionsResult then finishes the work. With the permission already
	 * granted, the sound is set now.
	 */
	private void requestSetSound(int type, int position) {
		pendingPermissionType = type;
		pendingPermissionTrack = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The system asks for a rationale, so the user sees the explanation first; the request
			// is sent only if they press OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Any button other than OK, including the default, drops the pending
						// request.
						switch (which) {
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending type (1 to 3), the value
								// onRequestPermissionsResult switches on.
								ActivityCompat.requestPermissions(Radio247847.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				showPermissionDialog(message, onClickListener, onCancelListener);
				return;
			}
			// No rationale needed, so the system request is sent at once with the type as request
			// code.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			return;
		}
		// Maps the internal type to the RingtoneManager constant that setAsSound and
		// SetRingtoneService expect.
		switch (type) {
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Cleared once the work is handed off, so onActivityResult cannot run it again.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Asks PlaylistManager to load the saved JSON playlist, no older than maxAgeMillis. The answer
	 * comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second makes the receiver
	 * expand the playlist from resources.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.fennenix.maneledemanele.Radio247847.PlaylistManager.action.LOAD",
				null, this, Radio247847_PlaylistManager.class);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247847_playlist.json");
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called when a track info fetch ends. It clears the fetch state at once, then on the UI
	 * thread closes the progress dialog, fills the dialog fields and opens the info dialog with
	 * scrolling reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Closes and discards the managed progress dialog, so its next showDialog(3)
					// builds a fresh one.
					removeDialog(3);
					setStreamTrackInfo(item, trackResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the shuffle mode to this playlist and to the service's (possibly the same object),
	 * then saves it under PLAYLIST_MODE, which currentPlaylistMode reads first. Menu callers pass
	 * null and so show no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		// The service may hold a different playlist object; setting both keeps them in step.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so the next currentPlaylistMode call sees the new
				// value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Like setPlaylistMode, but the service is told through setRepeatMode. The saved REPEAT_MODE
	 * is what PlaylistManagerReceiver puts on each loaded or expanded playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Fills the info dialog for a live stream. With stream data, the title becomes the item title,
	 * two line breaks, then the song title, and a status block lists online state, current and
	 * unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
	 * emptied so onPrepareDialog hides those sections.
	 */
	private void setStreamTrackInfo(AudioItem item, TrackResult trackResult) {
		String shoutcastText;
		// TrackResult.empty() is compared by reference and means that no stream data came back.
		if (trackResult != null && trackResult != TrackResult.empty()) {
			String nl = System.getProperty("line.separator");
			// An empty song title leaves just the station title, with no blank lines.
			if (trackResult.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + nl + nl + trackResult.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			shoutcastText = getString(trackResult.online != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline) + nl
					+ getString(R.string.metadata_current_listeners,
							trackResult.currentListeners, trackResult.uniqueListeners) + nl
					+ getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + nl
					+ getString(R.string.metadata_max_listeners, trackResult.maxListeners) + nl
					+ getString(R.string.metadata_bitrate, trackResult.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * One click listener serves both buttons; callers switch on the button code passed in.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener onClickListener,
									  DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Shows pause only when playing is true and the service is on this playlist; otherwise shows
	 * play. Buttons are looked up on first use and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// A service playing some other playlist still shows the play button here.
		boolean playlistPlaying = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playlistPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playlistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache service is not bound or the name is empty; otherwise checks that the
	 * cache service's path for the name exists on disk.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachedPath(path)).exists();
	}

	// False for the stream URL whose info page already failed to load
	private boolean isNewHtml(String url) {
		// A null url is also treated as not new, so no stream info fetch starts for it.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Explains the need to modify system settings; on OK it opens the system screen for this
	 * package with request code 50. onActivityResult then resumes through requestSetSound if the
	 * permission was granted.
	 */
	private void requestWriteSettings(int type, int trackPosition) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackPosition;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// Request the permission to write to settings
						Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data uri limits the settings screen to this app's package.
						permIntent.setData(Uri.parse("package:com.fennenix.maneledemanele"));
						startActivityForResult(permIntent, 50);
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};
		showPermissionDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * Hands newPlaylist to the service without losing the track it is on. When the service holds
	 * the same list under another object, the current index is carried over. The playback state is
	 * copied as well. A service on an unrelated playlist is left untouched.
	 */
	private void attachPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// matches compares with this activity's current playlist; only a service list that
				// differs from it, yet is the same playlist as newPlaylist, gets its index carried
				// over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the track the service is on
					int index = servicePlaylist.getCurrentIndex();
					// The service list's index is trusted only if it still points at the service's
					// current item. Otherwise that item is searched in newPlaylist, first as an
					// item and then by uri. Example: the service is on item X, its list says 4,
					// and newPlaylist has X at 2, so the index becomes 2.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1, or one past the new list's end, leaves newPlaylist's own
					// current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carries Playing, Paused and the other states so the list rows show the right
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			// The service is given newPlaylist even when it had no playlist before.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * -1 means that no color is given, so the primary color is taken from the toolbar theme's text
	 * color. If the theme attribute is missing, the previous primary stays. The secondary color is
	 * the theme's accent, defaulting to the primary. Play, pause, stop, track title and time are
	 * all tinted with the primary.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				themeColorPrimary = color;
			}
		}
		else {
			themeColorPrimary = color;
		}

		// Starting secondary at the primary is its fallback when there is no toolbar theme.
		themeColorSecondary = themeColorPrimary;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			themeColorSecondary = ThemeUtils.getAccentColor(
					ThemeUtils.getThemedContext(this, toolbarTheme), themeColorPrimary);
		}
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(themeColorPrimary, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(themeColorPrimary, PorterDuff.Mode.SRC_IN);
		}

		TextView trackView = (TextView) findViewById(R.id.track_title);
		if (trackView != null) {
			trackView.setTextColor(themeColorPrimary);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(themeColorPrimary);
		}

		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(themeColorPrimary, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * telephony if the type is ringtone. Each failure shows a long toast and stops. On success
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				else {
					item = null;
				}
				if (item != null) {
					// A live stream has no file to use as a sound, so it is refused with the
					// type's name in the message.
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Devices without a phone radio cannot take a ringtone, though notification
					// and alarm sounds still go through.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * The time view is looked up once and cached; onStop does not clear it.
	 */
	private void setTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Makes position the playlist's current index, hands the playlist to the service and sends a
	 * play intent with that index. Nothing is sent if the adapter has no item there or the service
	 * is missing.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// Setting the index first lets the service read the right track from the playlist it
			// receives.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached view makes the next refreshPlayerUi call setTrackTitle with the
			// new now-playing text.
			trackTitleView = null;
			// Not bound yet: the same play intent is used to bind, and onServiceConnected
			// refreshes the UI when the binder arrives.
			if (!serviceBound) {
				// Service isn't bound yet, bind it
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	/**
	 * Also records statusText, which the state receiver and onSaveInstanceState depend on.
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

	/**
	 * Returns the display name of a RingtoneManager type; any other value throws
	 * IllegalArgumentException, so callers may pass only ringtone, notification or alarm.
	 */
	private String soundTypeName(int type) {
		int typeStringId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					typeStringId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					typeStringId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		else {
			typeStringId = R.string.alarm_sound;
		}
		return getString(typeStringId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String broadcastEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks PlaylistManager to rebuild the playlist from the four track resource arrays and to save
	 * it to the JSON file afterwards. The expander holds the folder, modes and id, and is handed
	 * over through the manager's static current playlist before the intent is sent. The refresh
	 * progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fennenix.maneledemanele.Radio247847.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio247847_PlaylistManager.class);
		// The built playlist carries only settings here; the manager fills in the tracks from the
		// resource ids in the extras.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio247847/radio_playlist_838973_340820_247847";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio247847_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio247847_track_files);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio247847_track_titles);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio247847_track_descriptions);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio247847_track_types);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247847_playlist.json");
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The progress runs now if the menu exists, or starts once it is created.
		showRefreshItem();
	}

	/**
	 * Creates the list adapter, or points the existing one at the current playlist, then scrolls
	 * to the "listIndex" saved by savePlaylistState. If the service is already there, it also runs
	 * the one-shot auto-play that onServiceConnected would otherwise run.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		// Setup RecyclerView adapter with new playlist
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this,
							this, playlist, R.layout.audio_list_row_radio247847));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore saved index
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// A position that was never saved defaults to 0, the top of the list.
		if (prefs != null) {
			int firstVisiblePosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}
		// Both playlist and service are needed; if the service is not connected yet,
		// onServiceConnected handles the auto-play later.
		if (playlist != null && audioService != null) {
			// Same rule as in onServiceConnected: play only if the service is stopped, or paused
			// on another playlist.
			if (autoPlayTrack >= 0) {
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistPlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// No auto-play is pending, so the flags stay as they are.
				if (!autoPlayOnResume) {
					return;
				}
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistPlaying) {
					playTrack(0);
				}
			}
			// Reached after either auto-play branch, so the request is consumed whether or not it
			// played.
			autoPlayOnResume = false;
		}
	}

	/**
	 * A named preferences file for the playback modes, separate from the activity-private file
	 * used for list position.
	 */
	private SharedPreferences getSettingsPrefs() {
		return getSharedPreferences("com.fennenix.maneledemanele.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Shuffle mode in order of precedence: saved PLAYLIST_MODE, this playlist's mode, the
	 * service's mode, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode currentPlaylistMode() {
		SharedPreferences prefs = getSettingsPrefs();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		// A saved name that matches no constant makes valueOf throw.
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row (0 if none), plus the playlist's state name and current
	 * index, to the activity-private preferences; setupAdapter reads "listIndex" back.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example when the list is empty.
			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The shared guard for everything that follows the service: true only when the service is
	 * bound and holds the same playlist as this activity.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Stopping the timer mid-cycle could leave the time hidden, so it is made visible again.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Below API 23 there is no runtime check for writing system settings, so the answer is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a phone type of NONE counts as
	 * no telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view now if the menu exists; otherwise progressWhenReady
	 * asks onCreateOptionsMenu to do it.
	 */
	private void showRefreshItem() {
		boolean startedProgress = false;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startedProgress = true;
		}
		// Start the progress once the menu is created
		progressWhenReady = !startedProgress;
	}

	/**
	 * Puts the seek bar at 0 and the time at "0:00", looking up the seek bar if onStop cleared it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Also clears the deferred flag, so a later menu creation does not restart the progress.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Updates title, time and buttons only while the service is on this playlist. The title is
	 * refreshed only when the cached title view is null, which playTrack and onStop arrange. The
	 * progress loop restarts only while playing.
	 */
	private void refreshPlayerUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Starts the per-second updater; it stops by itself once the service no longer
					// plays.
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Publishes the playlist through the manager's static slot, then asks the manager to write it
	 * to the JSON file; the outcome comes back as PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.fennenix.maneledemanele.Radio247847.PlaylistManager.action.SAVE",
				null, this, Radio247847_PlaylistManager.class);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247847_playlist.json");
		Radio247847_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * A negative position (no row) is ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		broadcastEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the row position as its item id and the action as its group id, which
	 * onContextItemSelected decodes. Group 6 is track info; groups 1 to 4 appear only when their
	 * flags allow them, and a ringtone also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio247847_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 is the write-settings screen opened by requestWriteSettings. If settings can now
	 * be written and a request is pending, it goes on through requestSetSound, which may still ask
	 * for storage permission; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					requestSetSound(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the transport and mode controls by view id. Play, pause and stop go to the
	 * service as intents. Previous and next go to the service only while it is on this playlist;
	 * otherwise they move this playlist's index and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				// Play resumes at the playlist's current index, or 0 without a playlist.
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
				startService(intent);
				broadcastEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// The service is on this playlist, so it moves tracks itself and reports back through
			// broadcasts.
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle, starting from the effective mode that
			// currentPlaylistMode works out.
			if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
			// counts as OFF.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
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

	/**
	 * The menu item id carries the track position and the group id carries the action, as set in
	 * onCreateTrackContextMenu. Any known group that reaches break still reports the item as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// An item id of -1 carries no track position, so the superclass handles the item.
		if (position != -1) {
			int groupId = item.getGroupId();
			// Group 6 (track info) is handled after the switch; all other groups go through it.
			if (groupId != 6) {
				switch (groupId) {
					// Groups 1 to 3 set the track as ringtone, notification or alarm sound. The
					// system write-settings permission comes first, then requestSetSound checks
					// storage access.
					case 1:
						if (ringtoneAllowed) {
							if (canWriteSettings()) {
								requestSetSound(1, position);
								return true;
							}
							requestWriteSettings(1, position);
							return true;
						}
						break;
					case 2:
						if (notificationAllowed) {
							if (canWriteSettings()) {
								requestSetSound(2, position);
								return true;
							}
							requestWriteSettings(2, position);
							return true;
						}
						break;
					case 3:
						if (alarmAllowed) {
							if (canWriteSettings()) {
								requestSetSound(3, position);
								return true;
							}
							requestWriteSettings(3, position);
							return true;
						}
						break;
					// Shares the track's description as plain text, using the station name when
					// the text is empty.
					case 4:
						if (shareAllowed) {
							Intent intent = null;
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null) {
									String title = nowPlayingText(audioItem);
									if (title.length() == 0) {
										title = getString(R.string.listening_to,
												StationNames.getName(this, artworkResId));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, title);
								}
								else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;
					// Group 11 downloads the track and then plays it. A play PendingIntent carries
					// the index, playlist id, manager prefix, title and a nested PendingIntent
					// that loads the saved playlist, so the service can rebuild the list itself.
					// Live streams and non-downloadable items are skipped.
					case 11:
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Each PendingIntent gets its own IdGenerator.next() request code,
								// since the system matches PendingIntents by request code and
								// intent.
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.fennenix.maneledemanele.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
										Radio247847_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.fennenix.maneledemanele.extra.TITLE", title);
								}
								// Lets the service load the playlist
								Intent loadIntent = Radio247847_PlaylistManager.createLoadIntent(this,
										"Radio247847_playlist.json");
								playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (pendingIntent != null) {
									// A bound cache service takes the download directly; otherwise
									// a DOWNLOAD intent with AUTOPLAY true carries the same
									// PendingIntent.
									if (cacheService != null) {
										cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
									}
									else {
										Intent downloadIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT",
												pendingIntent);
										startService(downloadIntent);
									}
									broadcastEventName();
									getActivityTitleForAnalytics();
									return true;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break;
					// Group 12 downloads only, with no playback afterwards; the same live stream
					// and downloadable checks apply.
					case 12:
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadFile(audioItem.uri);
									return true;
								}
								Intent intent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
						break;
					// Group 13 cancels a download, and needs a bound cache service.
					case 13:
						if (playlist != null && cacheService != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}
						break;
					// Groups 14 and 15 both play the track at this position.
					case 14:
					case 15:
						playTrack(position);
						broadcastEventName();
						getActivityTitleForAnalytics();
						return true;
					// Groups 16 and 17 pause or stop, but only if this row is the service's
					// current track on this playlist.
					case 16:
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							return true;
						}
						break;
					case 17:
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							return true;
						}
						break;
					// Group 18 resets the track's saved progress to 0. When it is the service's
					// current track, playback stops first. The list is redrawn only if something
					// changed.
					case 18:
						if (audioService != null && playlist != null) {
							boolean changed = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
								if (cacheService != null) {
									cacheService.setProgress(playlist.getUri(position), 0);
								}
								changed = true;
							} else if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break;
					// Group 19 removes the track from the cache, directly if the cache service is
					// bound, otherwise through a DELETE intent.
					case 19:
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								if (cacheService != null) {
									cacheService.deleteFromCache(audioItem.uri);
									return true;
								}
								Intent intent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
								startService(intent);
								return true;
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			} else if (playlist != null) {
				// Track info: pendingTrack is set, and showDialog(3) leads to onPrepareDialog,
				// which starts the fetch matching the track type.
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingTrack = audioItem;
					showDialog(3);
				}
			}
			// Known actions that fell through, and group 6, still report the item as handled.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts link this screen with the audio, ringtone and playlist services; the
		// receivers are registered in onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio247847_activity_title);

		// Puts the radio controls into the stub. NO_ID keeps the id from the inflated layout, and
		// the stub is hidden if inflation returns null.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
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

		// The layout must contain the recycler; it is used without a null check here and in
		// several handlers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means no station name id has been chosen yet.
		if (artworkResId == -1) {
			artworkResId = StationNames.getDefaultNameId(this);
		}

		boolean gettingTrackInfo;
		// Restores the track info and menu state. A saved pendingTrack means an info fetch was
		// running, and gettingTrackInfo then decides the load age below.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			// The key must match onSaveInstanceState exactly.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restoring the status text refills the title before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}
		boolean fromNotification;
		// "AutoPlayTrack" picks the track to auto-play; "fromNotification" marks a launch that
		// must not auto-play.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else {
			fromNotification = false;
		}
		// Only a fresh launch that did not come from the notification auto-plays; any other start
		// discards the picked track.
		autoPlayOnResume = savedInstanceState == null && !fromNotification;
		if (!autoPlayOnResume) {
			autoPlayTrack = -1;
		}

		// If the manager is idle, the playlist source is decided now; if it is busy, its pending
		// broadcast will deliver the playlist.
		if (!Radio247847_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio247847_track_types,
					R.array.Radio247847_track_files);
			if (playlistExpandable) {
				// Load the saved playlist, place refresh icon in options menu
				needRefreshAction = true;
				// Loads the saved playlist with a maximum age of 86400000 ms, that is 24 hours;
				// while a track info dialog is shown or being fetched, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else {
				// Build the playlist from resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Not expandable: the playlist is built in place from the resource arrays and
				// shown at once, with no broadcast round trip.
				expander.folder = "Radio247847/radio_playlist_838973_340820_247847";
				Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio247847_track_files,
						R.array.Radio247847_track_titles,
						R.array.Radio247847_track_descriptions,
						R.array.Radio247847_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = currentPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				setupAdapter();
			}
		} else {
			// On a fresh start the flags are worked out from resources; after recreation the
			// bundle has already restored them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio247847_track_types, R.array.Radio247847_track_files);
			}
			// Keeps the refresh progress visible for an expansion started before this instance
			// existed.
			if (Radio247847_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display rotation at creation is recorded in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Uses the toolbar theme's colors until onToolbarSwatchReady supplies real ones.
		applyThemeColor(-1);
	}

	/**
	 * Builds the managed dialogs: 2 is track info and 3 is the progress dialog shown while
	 * fetching. onPrepareDialog fills or starts them on every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dlg, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dlg) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				ProgressDialog progressDlg = new ProgressDialog(this);
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				// Cancelling stops the running fetch and discards the dialog, so a later request
				// starts fresh.
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				return progressDlg;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Inflates the radio menu. The share item is shown always or removed, and the refresh item is
	 * kept only for an expandable playlist, with any deferred progress started here.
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
		}
		else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept so show/hideRefreshItem can expand or collapse its action view
		// later.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshItem();
			}
		}
		else {
			// Clearing refreshItem makes showRefreshItem defer instead of touching a removed item.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch and drops the service reference; unbinding itself happens in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles menu commands. Unhandled items, including both shuffle ones, which leave handled
	 * false, go on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Saves the list position first, since expanding replaces the playlist and
			// setupAdapter restores the position from preferences.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				broadcastEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.share:
				String title = "";
				// Share text comes from the service's now-playing text, unless it is the no_track
				// placeholder, plus the uri of a remote current item. With nothing playing, the
				// playlist's current item is used, and the station name is the last fallback.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (title.length() > 0) {
							title = title + " ";
						}
						title = title + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = nowPlayingText(playlist.getCurrentItem());
				}

				if (title.length() == 0) {
					title = getString(R.string.listening_to,
							StationNames.getName(this, artworkResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saving on every pause keeps the list position and current track across any later stop or
	 * kill.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, fills each section of the info view and hides sections whose text is empty.
	 * For dialog 3, starts the fetch that ends in showTrackInfo or an error runnable.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Runs only while the info dialog is meant to be showing and its view exists.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional section (artist, album, year, stream status, description) has
					// a heading, a divider line and a text, shown or hidden together.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(trackInfoArtist);
							infoText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(trackInfoAlbum);
							infoText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(trackInfoYear);
							infoText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(trackInfoShoutcast);
							infoText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(trackInfoDescription);
							infoText.setVisibility(View.VISIBLE);
							// Scrolling is posted so it happens after layout, restoring the
							// position saved in onSaveInstanceState.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Restore the saved scroll position
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// A null pendingTrack means there is nothing to fetch, and the error runnable is
				// posted instead.
				final AudioItem track = pendingTrack;
				if (track != null) {
					// Live streams get stream status info unless their url already failed once, in
					// which case the dialog shows empty stream data.
					if (track.type.isLiveStream()) {
						if (isNewHtml(track.uri)) {
							// Fetch the stream's status info
							pendingTrack = track;
							StreamInfoTask task = new StreamInfoTask(new Radio247847_StreamInfoListener(this, track));
							trackInfoTask = task;
							task.execute(new String[]{track.uri});
							return;
						}
						showTrackInfo(track, TrackResult.empty());
						return;
					}
					pendingTrack = track;
					TrackInfoCallback listener = new Radio247847_TrackInfoListener(this, track);
					// Bundled assets are read through an AssetFileDescriptor under the playlist
					// folder; everything else is fetched remotely by uri.
					if (track.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String fileName = track.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// The folder is prefixed when present: folder "f" and file "t.mp3"
							// give "f/t.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							// The asset could not be opened, so the fetch state is cleared and the
							// item's own info is shown.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Radio247847_ShowItemInfo(this, track));
							}
							return;
						}
					}
					RemoteInfoTask task = new RemoteInfoTask(listener);
					trackInfoTask = task;
					task.execute(new String[]{track.uri});
					return;
				}
				if (handler != null) {
					handler.post(new Radio247847_TrackInfoError(this));
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the sound types sent by requestSetSound. A grant sets the pending track as
	 * that sound; the pending request is cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Coming back from a stop, an expandable playlist is refreshed according to the manager's last
	 * status: EXPANDED expands again, SAVED reloads with the 24-hour age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio247847_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the in-flight track info fetch, the dialog contents and scroll, the menu progress
	 * flags and the status text, which onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		// Saved even when null, so a restore reproduces the exact value.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view only while the dialog is shown; otherwise the last
		// stored value is kept.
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

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceStarting) {
			// Marks the bind as in flight so repeated onStart calls do not bind again before the
			// connection arrives.
			serviceStarting = true;

			Intent startIntent = new Intent("com.fennenix.maneledemanele.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register receivers
		if (audioReceiver == null) {
			// State, text, position, track and error broadcasts from the audio service all go to
			// AudioServiceReceiver.
			IntentFilter audioFilter = new IntentFilter("com.fennenix.maneledemanele.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.fennenix.maneledemanele.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		// Each receiver is registered only when its field is null, so onStop's unregister-and-null
		// keeps start and stop paired.
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.fennenix.maneledemanele.Radio247847.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.fennenix.maneledemanele.Radio247847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.fennenix.maneledemanele.Radio247847.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.fennenix.maneledemanele.Radio247847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.fennenix.maneledemanele.Radio247847.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Shows current state at once if the service is already bound; otherwise
		// onServiceConnected does this.
		refreshPlayerUi();
	}

	/**
	 * Saves the playlist unless the manager is busy saving or expanding, cancels the cache sync,
	 * unbinds the audio service, unregisters the receivers and drops cached views so they are
	 * looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// A manager save or expansion in progress will write the file itself, so no second save is
		// queued.
		if (playlistExpandable && !Radio247847_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// A null title view lets the next refreshPlayerUi set the title again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int headerColor, int fabColor) {
		// -1 means the swatch gave no header color; the controls keep their background, but theme
		// colors are still applied from fabColor.
		if (headerColor != -1) {
			toolbarColor = headerColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				// Use the same color as the toolbar
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(fabColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	 * Applies playlists delivered by PlaylistManager. LOADED and EXPANDED replace the playlist,
	 * set the saved repeat mode and the effective shuffle mode, hand it to the service and rebind
	 * the list. NOT_LOADED falls back to expanding, and an expansion error hides the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fennenix.maneledemanele.Radio247847.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: the service is re-pointed only if it had
				// no playlist or held the old one.
				boolean attachToService = audioService != null && (
						audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// A loaded playlist gets the saved repeat mode and the shuffle mode from
				// currentPlaylistMode, whatever was saved with it.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						getSettingsPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
				// The manager exposes its result through a static slot; a null result leaves the
				// current playlist in place.
				Playlist newPlaylist = Radio247847_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Carries the service's current track into the new list before the adapter
					// shows it.
					attachPlaylistToService(playlist);
					setupAdapter();
					// Saving right after a load keeps the saved file in step with the modes just
					// applied.
					savePlaylist();
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlayerUi();
					if (audioService != null && isPlaylistPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// No saved playlist, or one older than the limit, so it is rebuilt from resources.
			if ("com.fennenix.maneledemanele.Radio247847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Same as LOADED without the save, since the expand request already asked the manager
			// to save.
			if ("com.fennenix.maneledemanele.Radio247847.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean attachToService = audioService != null && (
						audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						getSettingsPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
				Playlist newPlaylist = Radio247847_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					setupAdapter();
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshItem();
				return;
			}
			if (!"com.fennenix.maneledemanele.Radio247847.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.fennenix.maneledemanele.Radio247847.PlaylistManager.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");
				if (message != null) {
					// Only an expansion error changes the UI; save and load errors are ignored.
					switch (PlaylistStatus.valueOf(message)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors audio service broadcasts into the title, time, seek bar, buttons and list, but only
	 * while the service is on this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only track the service while it plays this playlist
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");
				intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);
				// The state name from the extra must be one of the PlaybackState constants.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing: shows the new title and the pause button, and resets progress to
					// zero before playback starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						// Reset the seekbar and text
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Stopped: resets progress and shows play. A title showing a track is cleared,
					// while the no_track text is left.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused: shows play and blinks the time until playback resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Row states depend on the service state, so every state change redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Seek position from the service; only the time text moves when the seek bar has not
			// been looked up.
			if ("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
					return;
				}
				int seekPosition = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(seekPosition));
				return;
			}
			// An empty now-playing text shows no_track. A real text is replaced by "" while the
			// service is stopped and the title shows a track, so a stop is not overwritten by a
			// stale title.
			if ("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");
				if (trackTitle != null && trackTitle.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				}
				else {
					trackTitle = getString(R.string.no_track);
				}
				setTrackTitle(trackTitle);
				return;
			}
			// Errors put the service's message in the title line.
			if (!"com.fennenix.maneledemanele.broadcast.TRACK_CHANGED".equals(action)
					&& "com.fennenix.maneledemanele.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	// Syncs the cache state of the playlist's tracks with the cache service
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Owning activity whose playlist, services and list the task reads and updates.
		 */
		Radio247847 activity;

		/**
		 * Walks the playlist and reconciles each tracked item's cache state with the files on disk
		 * and with the service. It returns whether anything changed, and onPostExecute redraws the
		 * list only then. The loop checks isCancelled on each item, so cancelling in onStop ends
		 * it early.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// Completion counts only on Wi-Fi, and queued downloads start only when connected.
				boolean allowCaching = NetworkState.isWifi();
				boolean allowDownloading = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Without this playlist in the service, the current item is the empty item, so
					// no track counts as current.
					AudioItem currentItem = playlistPlaying
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem == null) {
							continue;
						}
						String uri = playlistItem.uri;
						// Marks the row that the service state below updates.
						boolean isCurrentTrack = playlistItem.isSameAs(currentItem);
						if (activity.cacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// A completed item whose file is missing, or any completed item off
							// Wi-Fi, is marked incomplete.
							if (cacheItem.completed) {
								// Marked complete, but the cached file may be gone
								if (!(allowCaching && activity.cachedFileExists(cacheItem.fileName))) {
									activity.cacheService.setCompleted(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A finished download becomes complete if its file is present on
								// Wi-Fi; otherwise its state goes back to NONE.
								if (allowCaching && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setCompleted(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// Queued items are handed to the cache service for download when
							// connected, except live streams and non-downloadable items.
							if (allowDownloading && status == CacheItem.CacheState.QUEUED) {
								if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
									activity.cacheService.downloadFile(playlistItem.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!playlistPlaying || !isCurrentTrack)) {
								// A row still marked playing or streaming that is not the
								// service's current track is set to STOPPED.
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track's state is taken from the service even if the cache
						// does not track its uri.
						if (playlistPlaying && isCurrentTrack) {
							// Update the status of the track the service is on
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// No service: only the completion checks run, with no play state changes.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem == null) {
							continue;
						}
						String uri = playlistItem.uri;
						if (activity.cacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// A completed item whose file is still present on Wi-Fi needs no
							// change, and is skipped without marking changed.
							if (cacheItem.completed) {
								if (allowCaching && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setCompleted(uri, false);
							} else {
								// Only DOWNLOADED items need work; every other state is skipped.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (allowCaching && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setCompleted(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only for a finished, uncancelled pass that changed something.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

/*
 * Drives a radio playlist screen: a RecyclerView of tracks plus play, pause and stop controls that
 * send intents to AudioService and follow its state through local broadcasts. onCreate builds the
 * views and then either asks Radio247851_PlaylistManager to load the saved playlist or builds one
 * directly from resource arrays; the manager's broadcasts install the loaded list, sync it into
 * the service and refresh the adapter. onStart binds the service and registers the receivers, and
 * onStop saves, unbinds and unregisters them. The playlist field is shared by every path, and
 * pendingRequestCode/pendingRingtoneType carry a chosen sound action across permission prompts.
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
 * Acts as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu callback, so row events from PlaylistAdapter come straight back into playTrack and
 * the context-menu handlers here.
 */
public class Radio247851 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
	private static boolean initialized = true;
	/**
	 * Shared by all instances; only isParentReachable queries it, with the theme name "material".
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	private int toolbarColor;

	/**
	 * -1 means unset; onCreate replaces it with StationNames.getDefaultNameId, and both share
	 * paths pass it to StationNames.getName for the fallback text when no track text could be
	 * built.
	 */
	int stationNameRes = -1;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; nearly every method null-checks it
	 * because broadcasts, clicks and menu items can arrive before the bind completes.
	 */
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop unbinds or the system reports a disconnect;
	 * playTrack uses it to decide whether it must bind again.
	 */
	private boolean serviceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last text passed to setTrackTitle, even when the view was missing; it is saved
	 * in instance state and compared with R.string.no_track so a stop does not blank that
	 * placeholder.
	 */
	private String statusText;
	/**
	 * Cancelled and dropped in onStop; a cancelled task skips its adapter refresh in
	 * onPostExecute.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; reset to 0 for each new dialog, captured in
	 * onSaveInstanceState and reapplied by onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold what the track info dialog shows; setTrackInfoText fills them,
	 * onPrepareDialog reads them, and they survive recreation through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched for the progress dialog; saved as a Parcelable so a
	 * recreated activity can restart the fetch in onPrepareDialog.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info task for pendingTrack; cancelled when the progress dialog is cancelled or
	 * the activity is destroyed, and cleared by showTrackInfo once a result arrives.
	 */
	InfoTask pendingTask;
	/**
	 * Compared by isNewUrl to decide whether a live stream's info needs a new fetch; volatile so a
	 * write from any thread is seen by the UI thread reading it. It is saved and restored under
	 * the key "LastBad7Html".
	 */
	volatile String lastUrl;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand; it
	 * decides whether onCreate loads through the manager and whether onStop and onRestart save or
	 * reload the file.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate only for a fresh launch that did not come from a notification; whichever of
	 * onServiceConnected or refreshPlaylistView first sees both a playlist and a service consumes
	 * it, so auto-play fires at most once.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the framework asks for a non-configuration instance and cleared again in onPause.
	 */
	private boolean stateRetained;

	/**
	 * Holds the context menu group chosen (1 ringtone, 2 notification, 3 alarm) while a permission
	 * dialog or the system settings screen is open; -1 means nothing pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name this holds the playlist position of the chosen track, because callers pass
	 * the row position as the type argument; -1 means nothing pending. Position 0 is a valid
	 * value.
	 */
	private int pendingRingtoneType = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioCacheService audioCacheService;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner should run once the menu item exists, since
	 * expandPlaylist can be called before onCreateOptionsMenu has created it; saved across
	 * recreation.
	 */
	private boolean refreshProgressActive;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheBinding cacheBinding;

	/**
	 * Overwritten in onStart from PodcastPreferences before any playback starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Toast toast = null;
	/**
	 * Overwritten by applyToolbarTheme, which onCreate calls with -1 and onToolbarSwatchReady
	 * calls again with the real swatch.
	 */
	private int controlColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * Set before bindService and cleared in onStop, so onStart does not issue a second bind while
	 * one is still pending.
	 */
	private boolean serviceBinding = false;

	@SuppressWarnings("unused")
	private boolean cacheServiceBound = false;

	/**
	 * These flags decide which actions onCreateTrackContextMenu offers and onContextItemSelected
	 * honours; as initialised here only the share action is available.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Toggled by the blink runnable on each tick so the paused time readout alternates between
	 * visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Bound to the thread that constructs the activity, so showTrackInfo and the info error paths
	 * post their dialog work there whichever thread calls them.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Rotation read from the default display in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means play nothing
	 * specific, and the auto-play code resets it to -1 after use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Dialog ids routed through showDialog, onCreateDialog and onPrepareDialog; TRACK_INFO shows
	 * the result and GETTING_TRACK_INFO is the progress dialog that starts the fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Keys in the shared "AudioActivity" preferences file; both store an enum constant's name and
	 * are read back with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Request code for the system write-settings screen; its result is handled in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_PRIV_SETTINGS = 50;

	/**
	 * These three codes equal the context menu groups 1 to 3 that setRingtoneWithPermission
	 * forwards to requestPermissions, which is how onRequestPermissionsResult maps a grant back to
	 * ringtone, notification or alarm.
	 */
	private static final int REQUEST_FILE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;

	/**
	 * Connection to AudioService: on connect it adopts or installs the playlist, restores the
	 * paused blink and runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder wraps the service in serviceRef; the null checks below cover a get() that
			// yields null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist is synced, so it only updates the UI if the service already
			// holds this activity's list.
			refreshPlaybackState();

			if (audioService != null)
			{
				// When reconnecting to a paused service that plays this list, restart the blinking
				// time readout so the paused state is visible again.
				if (isPlaylistActive())
				{
					AudioService.PlaybackState state = audioService.getState();

					switch (state)
					{
						case Paused:
						{
							if (blinkTimer != null)
								blinkTimer.start();

							break;
						}
					}
				}
			}

			// If the playlist loaded before the service connected, reconcile the two: an empty
			// service receives our list, a service holding the same list lends us its instance
			// (with its current index and state) and the adapter switches to it, and a service
			// holding another list is left untouched.
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist p = audioService.getPlaylist();

					if ((p == null) || (p.size() == 0))
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					else
					{
						if (playlist.isSamePlaylist(p))
						{
							playlist = p;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

							if (adapter != null)
								adapter.setPlaylist(p);
						}
					}

					// Auto-play decision: play when the service is stopped, or paused on a
					// different list. Example: the service is paused on this same list, so
					// shouldPlay is false and the user's paused track is not restarted. The flags
					// are cleared either way so the request is not repeated.
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
					if (autoPlayTrack >= 0)
					{
						if (shouldPlay)
							playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						if (shouldPlay)
							playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService used by the cache menu actions and CacheSyncTask.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			// The shared cache file is selected first, then this screen's own cache file is merged
			// into it; reversing the calls would merge into whatever file was active before.
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio247851_cache.dat");
		}

		@Override public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// Dropping the binding lets a later connection be set up afresh.
			cacheBinding = null;
		}
	};

	/**
	 * Blinks the time readout while paused; it is started on Paused and stopped with the view
	 * forced visible on Preparing, Playing and Stopped.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time readout once and, while the service is still playing, reposts
	 * itself one second later on whichever view exists, so the chain ends by itself when playback
	 * stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();

					// A position of -1 means the service has none; the bar is set to -1 and the
					// readout shows "0:00".
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1)
						setCurrentTime(TimeFormatter.format(seekPosition));
					else
						setCurrentTime("0:00");

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text for a track. With a title it yields "title (artist, album, year)"
	 * keeping only the non-empty parts, plus the uri for remote items; without a title it yields
	 * just the uri. Example: title "Song", empty artist, album "A", year "1999" gives "Song (A,
	 * 1999)", then wrapped by R.string.listening_to.
	 */
	private String describeNowPlaying(AudioItem item)
	{
		String desc = "";

		if (item != null)
		{
			String title = item.title;

			if ((title != null) && (title.length() > 0))
			{
				desc = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// The parentheses are added only when at least one of artist, album or year is
				// non-empty, and commas only separate parts that exist.
				if (hasArtist || hasAlbum || hasYear)
				{
					desc += " (";

					if (hasArtist)
					{
						desc += artist;

						if (hasAlbum)
							desc += ", " + album;

						if (hasYear)
							desc += ", " + year;
					}
					else
					{
						if (hasAlbum)
						{
							desc += album;

							if (hasYear)
								desc += ", " + year;
						}
						else
						{
							if (hasYear)
								desc += year;
						}
					}

					desc += ")";
				}

				// Remote items get their uri appended after a space so the shared text carries a
				// link to the stream.
				if (item.isRemote())
				{
					if (desc.length() > 0)
						desc += " ";

					desc += item.uri;
				}
			}
			else
			{
				String url = item.uri;

				if ((url != null) && (url.length() > 0))
					desc = item.uri;
			}
		}

		return getString(R.string.listening_to, desc);
	}

	/**
	 * Second step of the sound actions, reached once write-settings access is available:
	 * requestCode 1, 2 or 3 selects ringtone, notification or alarm, and type is the playlist
	 * position. The pair is stored first because the rationale dialog and
	 * onRequestPermissionsResult finish the work later from these fields.
	 */
	private void setRingtoneWithPermission(int requestCode, int type)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = type;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform says a rationale is due, explain first; OK requests the permission
			// with the stored code, and Cancel or dismissing the dialog clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Radio247851.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								}

								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					});
			}
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
		else
		{
			switch (requestCode)
			{
				case 1:
					setAsSound(type, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(type, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file, passing the maximum age in
	 * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.fennenix.maneledemanele.Radio247851.PlaylistManager.action.LOAD", null, this, Radio247851_PlaylistManager.class);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247851_playlist.json");
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Finishes a track info fetch. The pending fields are cleared at once so the progress dialog's
	 * cancel listener no longer cancels a finished task; the dialog swap runs on mainHandler.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result)
	{
		pendingTask = null;
		pendingTrack = null;

		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfoText(item, result);
					trackInfoScrollY = 0;
					// Set before showDialog because onPrepareDialog fills the views only while
					// showingTrackInfo is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the shuffle mode to both the activity's list and the service's list, which may be
	 * different objects, then persists it so getPlaylistMode returns it on later launches. The
	 * option menu passes null and so shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist p = null;

		if (audioService != null)
			p = audioService.getPlaylist();

		if (p != null)
			p.shuffleMode = mode;

		SharedPreferences prefs = getPlayerPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so the mode is on disk before any later read of the
				// preferences.
				editor.commit();
			}
		}

		if ((toastMsg != null) && (toastMsg.length() > 0))
			showToast(toastMsg);
	}

	/**
	 * Same pattern as setPlaylistMode for the repeat mode; the service is updated through its own
	 * setter rather than by writing the list field.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getPlayerPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((toastMsg != null) && (toastMsg.length() > 0))
			showToast(toastMsg);
	}

	/**
	 * Fills the dialog fields from a fetch result. A null result or the TrackResult.empty()
	 * instance (compared by reference) yields only the item title; otherwise the title gains the
	 * stream's song title after a blank line and trackInfoShoutcast gets five lines: online state,
	 * current and unique listeners, peak, max and bitrate.
	 */
	private void setTrackInfoText(AudioItem item, TrackResult result)
	{
		String shoutcast = "";

		if ((result == null) || (result == TrackResult.empty()))
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		else
		{
			String eol = System.getProperty("line.separator");

			if (result.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + eol + eol + result.getSongTitle();
			}
			else
				trackInfoTitle = item.title;

			String onOff = getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
			String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
			String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
			String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
			String bitrate = getString(R.string.metadata_bitrate, result.bitrate);

			shoutcast += onOff + eol + currentListeners + eol + peakListeners + eol + maxListeners + eol + bitrate;
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always blanked here, so onPrepareDialog hides those three
		// sections for dialogs built by this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; Back or
	 * touching outside goes to cancelListener instead, so callers must clear their state in both.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Shows pause instead of play only when the service is playing and it is playing this
	 * activity's list; playing another list still shows play here. Buttons are looked up lazily
	 * because the controls come from a ViewStub.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean state = playing;

		state = state && isPlaylistActive();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (state)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (state)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only for a non-null url that differs from lastUrl; while lastUrl is null every non-null
	 * url counts as new.
	 */
	private boolean isNewUrl(String url)
	{
		return (url != null) && !url.equals(lastUrl);
	}

	/**
	 * First step of the sound actions on devices where this package may not yet write system
	 * settings. OK opens the platform's write-settings screen for this package, and
	 * onActivityResult resumes through setRingtoneWithPermission with the stored pair if access
	 * was then granted.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int ringtoneType)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener()
		{
			@Override public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fennenix.maneledemanele"));
						startActivityForResult(intent, REQUEST_CODE_PRIV_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Points the service at newPlaylist without losing its place. If the service holds a different
	 * playlist, it returns and the service is left alone. If it holds the same list as another
	 * instance, the current track is carried over first: the service's own index is kept while it
	 * still points at the service's current item; otherwise the item is looked up by equality,
	 * then by uri. The index is applied only when valid. When the service has no playlist yet,
	 * newPlaylist is handed over directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();

				if (!servicePlaylist.matches(playlist))
				{
					// the service holds another playlist, leave it alone
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int currentTrackIndex = servicePlaylist.getCurrentIndex();

					if ((currentTrackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentTrackItem = audioService.getCurrentItem();

						if (currentTrackItem != null)
						{
							currentTrackIndex = newPlaylist.indexOf(currentTrackItem);

							if (currentTrackIndex == -1)
								currentTrackIndex = newPlaylist.indexOfUri(currentTrackItem.uri);
						}
						else
							currentTrackIndex = -1;
					}

					if (newPlaylist.isValidIndex(currentTrackIndex))
						newPlaylist.setCurrentIndex(currentTrackIndex);
				}

				// The service's playback state is copied onto the new list even when the service
				// already matches it, so the adapter can show playing or paused correctly.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached when the service had no list or had this one; either way the service now
			// holds newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reuses one Toast so a quick series of shuffle or repeat messages replaces the text shown
	 * instead of queueing several toasts.
	 */
	private void showToast(String message)
	{
		if (message != null)
		{
			if (message.length() > 0)
			{
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * swatch -1 means derive the control colour from the toolbar theme's text colour; any other
	 * value is used as given. The accent colour is then derived from that control colour through
	 * the same theme, and the play, pause and stop icons and the title and time texts are tinted.
	 */
	private void applyToolbarTheme(int swatch)
	{
		if (swatch == -1)
		{
			int resID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (resID != 0)
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resID));
		}
		else
			controlColor = swatch;

		accentColor = controlColor;
		int resID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (resID != 0)
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resID), controlColor);

		ImageView iv = (ImageView)findViewById(R.id.play);

		if (iv != null)
			iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		iv = (ImageView)findViewById(R.id.pause);

		if (iv != null)
			iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView)findViewById(R.id.track_title);

		if (tv != null)
			tv.setTextColor(controlColor);

		tv = (TextView)findViewById(R.id.time_current);

		if (tv != null)
			tv.setTextColor(controlColor);

		iv = (ImageView)findViewById(R.id.stop);

		if (iv != null)
			iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * position is a playlist index and soundType a RingtoneManager type. Checks run in order:
	 * external storage mounted, a playlist, a valid item, not a live stream, and for ringtones
	 * only, a phone radio. Any failure shows a toast and stops; otherwise SetRingtoneService
	 * receives the item, the asset folder and the type.
	 */
	private void setAsSound(int position, int soundType)
	{
		boolean canWrite = true;

		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			canWrite = false;

		if (canWrite)
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Only the ringtone type is refused on devices without telephony; notification
					// and alarm sounds are still set there.
					if (!hasPhoneService())
					{
						if (soundType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * The time view is looked up lazily because onStop and the ViewStub inflation mean it may not
	 * be cached yet.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Makes index the current track and starts it in the service. The item is checked through the
	 * adapter, so nothing plays if the adapter has no row there or the service is not connected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null)
			item = (AudioItem)adapter.getItem(index);

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes refreshPlaybackState rewrite the title,
				// because it only sets the title while this view is null.
				trackTitleView = null;

				// A play intent also serves as the bind intent when not bound; onServiceConnected
				// then refreshes the UI, otherwise the refresh happens at once.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackState();
				}
			}
		}
	}

	/**
	 * statusText is recorded before the view lookup, so the text survives into saved state even
	 * while the view is missing.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Maps a RingtoneManager type to its user-facing name for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int type)
	{
		int resID = -1;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resID = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resID = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resID = R.string.alarm_sound;
				break;

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(resID);
	}

	/**
	 * Background reconciliation of cache records with the files on disk and the service's playback
	 * state for each playlist item. doInBackground returns a Boolean saying whether any record
	 * changed, and onPostExecute redraws the list only then; fields are read through the activity
	 * reference.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Radio247851 activity;

		@Override protected final void onCancelled()
		{
		}

		@Override protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			Playlist playlist = activity.playlist;

			if ((playlist != null) && (activity.audioCacheService != null))
			{
				final boolean networkAvailable = NetworkState.isConnected();
				final boolean wifi = NetworkState.isWifi();
				boolean playing = false;
				AudioItem nowPlaying = null;

				if (activity.audioService != null)
				{
					// When the service holds the same list, nowPlaying is its current item and
					// playing is true, meaning that list is in the service rather than that audio
					// is running; otherwise nowPlaying is AudioItem.empty().
					boolean sync = playlist.isSamePlaylist(activity.audioService.getPlaylist());

					if (sync)
					{
						nowPlaying = activity.audioService.getCurrentItem();
						playing = true;
					}
					else
						nowPlaying = AudioItem.empty();

					int syncSize = playlist.size();

					for (int i = 0; i < syncSize; i++)
					{
						// Checked at the top of each item so cancelling from onStop stops the loop
						// promptly.
						if (isCancelled())
							break;

						AudioItem item = playlist.getItem(i);

						if (item == null)
							continue;

						final String fromUri = item.uri;
						boolean isPlaying = item.isSameAs(nowPlaying);

						if (activity.audioCacheService.isTracked(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

							// A completed record whose file cannot be confirmed is marked
							// incomplete; a DOWNLOADED record becomes completed if its file is
							// confirmed and drops back to NONE otherwise. The file check only runs
							// while the network is connected.
							if (cacheItem.completed)
							{
								boolean fileExists = false;

								if (networkAvailable)
								{
									if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										String path = activity.audioCacheService.getCachedPath(cacheItem.fileName);

										if (new File(path).exists())
											fileExists = true;
									}
								}

								if (!fileExists)
								{
									activity.audioCacheService.setCompleted(fromUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileExists = false;

								if (networkAvailable)
								{
									if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										String path = activity.audioCacheService.getCachedPath(cacheItem.fileName);

										if (new File(path).exists())
											fileExists = true;
									}
								}

								if (fileExists)
									activity.audioCacheService.setCompleted(fromUri, true);
								else
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);

								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// Queued items start downloading only on wifi, and only for
							// downloadable items that are not live streams.
							if (wifi && (state == CacheItem.CacheState.QUEUED))
							{
								if (item.isDownloadable())
								{
									if (!item.type.isLiveStream())
										activity.audioCacheService.downloadFile(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
							{
								// A record still marked playing or streaming for an item that is
								// not the service's current one is reset to STOPPED.
								if (!playing || !isPlaying)
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current item's record mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; in any other state the record is
						// left unchanged and the loop moves on.
						if (playing && isPlaying)
						{
							final CacheItem.CacheState status;

							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									status = CacheItem.CacheState.STREAMING;
								else
									status = CacheItem.CacheState.PLAYING;
							}
							else if (activity.audioService.isPaused())
								status = CacheItem.CacheState.PAUSED;
							else
								continue;

							activity.audioCacheService.setStatus(fromUri, status);
							changed = true;
						}
					}
				}
				else
				{
					// Without a service only the file checks run; no playback states are touched.
					int syncSize = playlist.size();

					for (int i = 0; i < syncSize; i++)
					{
						if (isCancelled())
							break;

						AudioItem item = playlist.getItem(i);

						if (item == null)
							continue;

						final String fromUri = item.uri;

						if (activity.audioCacheService.isTracked(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

							if (cacheItem.completed)
							{
								boolean fileExists = false;

								if (networkAvailable)
								{
									if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										String path = activity.audioCacheService.getCachedPath(cacheItem.fileName);

										if (new File(path).exists())
											fileExists = true;
									}
								}

								if (!fileExists)
									activity.audioCacheService.setCompleted(fromUri, false);
								else
									continue;

								changed = true;
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileExists = false;

								if (networkAvailable)
								{
									if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										String path = activity.audioCacheService.getCachedPath(cacheItem.fileName);

										if (new File(path).exists())
											fileExists = true;
									}
								}

								if (fileExists)
									activity.audioCacheService.setCompleted(fromUri, true);
								else
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);

								changed = true;
							}
							else
								continue;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				if (activity.audioCacheService != null)
				{
				}
			}

			return new Boolean(changed);
		}

		@Override protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;

			// A cancelled task skips the redraw, since the activity may already be stopped.
			if (!isCancelled())
			{
				if (changed)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Handles the transport buttons. Play hands the activity's list to the service and starts at
	 * its current index, or 0 without a list; pause and stop just send the service's actions.
	 */
	@Override public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
					startService(intent);

					final String eventName = getEventName();
					final String description = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// With the service playing this list, previous and next go to the service;
				// otherwise only the activity's list index moves and the rows are redrawn, with no
				// playback started.
				if (isPlaylistActive())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistActive())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
				// getPlaylistMode, which prefers the saved preference.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or a null
				// repeat mode counts as OFF, so the first tap turns on single-track repeat.
				switch ((playlist != null) && (playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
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
				}
			}
		}
	}

	@Override public final void onTrackClick(int position)
	{
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position < 0)
			return;

		playTrack(position);
		final String eventName = getEventName();
		final String description = getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu. Each entry's item id is the row position and its group id the
	 * action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry also needs
	 * a phone radio.
	 */
	@Override public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneAllowed && hasPhoneService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id carries the row position and the group id the action, as set up in
	 * onCreateTrackContextMenu; an id of -1 belongs to another menu and goes to the superclass.
	 * Groups 11 to 19 handle cache and playback actions for items carrying those groups.
	 */
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		if (position == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		// The fetch is not started here: showing the progress dialog triggers onPrepareDialog,
		// which reads pendingTrack and starts the right info task.
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					pendingTrack = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		boolean trackEvent = false;

		switch (groupId)
		{
			case 1:
			{
				// Write-settings access is checked first; the storage permission is then handled
				// inside setRingtoneWithPermission.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
				}

				break;
			}

			case 2:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
				}

				break;
			}

			case 3:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
				}

				break;
			}

			case 4:
			{
				if (shareAllowed)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							// An item that yields an empty description falls back to the station
							// name; a missing list or item shows an error toast and no share
							// sheet.
							String messageText = describeNowPlaying(audioItem);

							if (messageText.length() == 0)
								messageText = getString(R.string.listening_to, StationNames.getName(this, stationNameRes));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, messageText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}

				break;
			}

			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code so an earlier download's
						// pending play intent is not reused or overwritten.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						// The play intent carries the track index, playlist id, manager prefix,
						// optional title and a pending reload of the playlist file, so the service
						// can start this track once the download completes.
						Intent playIntent = new Intent("com.fennenix.maneledemanele.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null)
							playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID", currentPlaylist.id);

						playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX", Radio247851_PlaylistManager.getActionPrefix());

						if ((title != null) && !title.isEmpty())
							playIntent.putExtra("com.fennenix.maneledemanele.extra.TITLE", title);

						Intent loadIntent = Radio247851_PlaylistManager.createLoadIntent(this, "Radio247851_playlist.json");
						playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// With the cache service connected the call is direct; otherwise the same
						// request is sent as a DOWNLOAD intent that starts the cache service.
						if (audioCacheService != null)
							audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						else
						{
							Intent downloadIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}

						trackEvent = true;
					}
				}

				break;
			}

			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					// Download only, with no auto-play; the same downloadable and not-live checks
					// as group 11 apply.
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri);
							return true;
						}

						Intent intent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}

				break;
			}

			case 13:
			{
				// Cancel is only possible while the cache service is connected; otherwise it falls
				// through to the final return true.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}

				break;
			}

			case 14:
			case 15:
			{
				playTrack(position);
				trackEvent = true;
				break;
			}

			case 16:
			{
				// Pause applies only when this row is the current track of the service's list, so
				// pausing a row that is not playing does nothing.
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}

				break;
			}

			case 17:
			{
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}

				break;
			}

			// Resets the stored progress of the row to 0. If the row is the service's current
			// track, playback is stopped first; otherwise the reset needs the cache service. The
			// rows are redrawn when anything changed.
			case 18:
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean updated = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(position), 0);

						updated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);
						updated = true;
					}

					if (updated)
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
			}

			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						// Deletes the cached copy directly when connected, or through a DELETE
						// intent that starts the cache service.
						if (audioCacheService != null)
						{
							audioCacheService.deleteFromCache(audioItem.uri);
							return true;
						}

						Intent intent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}

				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		if (trackEvent)
		{
			final String eventName = getEventName();
			final String description = getActivityTitleForAnalytics();
		}

		return true;
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio247851_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	@Override
	protected void onUserLeaveHint()
	{
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Publishes a skeleton playlist (asset folder, AUTOMATIC source, current shuffle, repeat OFF,
	 * id set to this class name) as the manager's current playlist, then asks the manager to
	 * expand it from the track resource arrays and save the result. The refresh spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist()
	{
		Intent i = new Intent("com.fennenix.maneledemanele.Radio247851.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio247851_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio247851/radio_playlist_838973_340820_247851";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;

		expander.id = getClass().getName();
		Radio247851_PlaylistManager.setCurrentPlaylist(expander.build());

		i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247851_track_files);
		i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247851_track_titles);
		i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247851_track_descriptions);
		i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247851_track_types);
		i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247851_playlist.json");
		i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		showRefreshAction();
	}

	/**
	 * Shows the current playlist: the adapter is created once and later only given the new list.
	 * It scrolls to the row saved by savePlaylistPosition and then runs any pending auto-play with
	 * the same rules as onServiceConnected, covering a playlist that arrives after the service.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio247851));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if (playlist != null)
		{
			if (audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean stopped = audioService.isStopped();
					boolean shouldPlay = stopped;

					if (!shouldPlay && audioService.isPaused())
					{
						if (!samePlaylist)
							shouldPlay = true;
					}

					if (shouldPlay)
						playTrack(autoPlayTrack);

					autoPlayTrack = -1;
				}
				else if (autoPlayPending)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean shouldPlay = audioService.isStopped();

					if (!shouldPlay && audioService.isPaused())
					{
						if (!samePlaylist)
							shouldPlay = true;
					}

					if (shouldPlay)
						playTrack(0);
				}
				else
					return;

				autoPlayPending = false;
			}
		}
	}

	/**
	 * A preferences file keyed by a fixed name rather than this class, so any activity opening the
	 * same name shares the shuffle and repeat settings.
	 */
	private SharedPreferences getPlayerPrefs()
	{
		return getSharedPreferences("com.fennenix.maneledemanele.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Resolution order: the saved preference, then the activity's list, then the service, then
	 * SEQUENTIAL. A stored string that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPlayerPrefs();
		String saved = (prefs != null) ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;

		if (saved != null)
			mode = Playlist.ShuffleMode.valueOf(saved);

		if (mode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;

			if (audioService != null)
				return audioService.getShuffleMode();

			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current index, in this activity's own preferences; refreshPlaylistView
	 * restores the scroll from "listIndex".
	 */
	private void savePlaylistPosition()
	{
		int pos;

		if (layoutManager != null)
		{
			pos = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (pos == -1)
				pos = 0;
		}
		else
			return;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putInt("listIndex", pos);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * True only when both exist and the service holds this activity's list; broadcasts and button
	 * states are ignored otherwise.
	 */
	private boolean isPlaylistActive()
	{
		boolean active = false;

		if ((audioService != null) && (playlist != null))
		{
			active = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return active;
	}

	/**
	 * Before API 23 writing system settings needed no runtime grant, so access counts as
	 * available.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasPhoneService()
	{
		boolean returnMe = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		if (tm != null)
		{
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				returnMe = false;
		}

		return returnMe;
	}

	/**
	 * If the menu item does not exist yet, the request is remembered and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);

		refreshProgressActive = (refreshMenuItem == null);
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		refreshProgressActive = false;
	}

	/**
	 * Syncs the controls with the service while it holds this list: the title only when the cached
	 * title view was cleared, the time readout, a progress chain one second out while playing, and
	 * the play/pause buttons.
	 */
	private void refreshPlaybackState()
	{
		if (audioService == null)
			return;

		boolean isServiceTrack = isPlaylistActive();

		if (!isServiceTrack)
			return;

		boolean hasItem = audioService.hasCurrentTrack();

		if (hasItem)
		{
			if (trackTitleView == null)
			{
				setTrackTitle(audioService.getNowPlayingText());
			}

			int seekPosition = audioService.getPosition();

			if (seekPosition != -1)
				setCurrentTime(TimeFormatter.format(seekPosition));
			else
				setCurrentTime("0:00");

			if (audioService.isPlaying())
			{
				if (currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
		else
			setCurrentTime("0:00");

		updatePlayButtons(audioService.isPlaying());
	}

	/**
	 * The playlist is published as the manager's current one before the SAVE request, because the
	 * manager saves that shared playlist.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.fennenix.maneledemanele.Radio247851.PlaylistManager.action.SAVE", null, this, Radio247851_PlaylistManager.class);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247851_playlist.json");
		Radio247851_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the service's local broadcasts; everything is ignored while the service plays
	 * another list. STATE_CHANGED carries a PlaybackState name, and a missing or unknown name
	 * makes valueOf throw.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlaylistActive())
				return;

			if ("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");
				intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

				switch (state)
				{
					// Preparing resets the bar and time, shows pause and stops any blinking, so a
					// new track starts from a clean readout.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayButtons(true);

						if (blinkTimer != null)
						{
							if (currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						break;
					}

					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						updatePlayButtons(false);

						if (blinkTimer != null)
						{
							if (currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// The title is cleared on stop unless it is already the no-track text,
						// which stays visible.
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
						}

						break;
					}

					case Playing:
					{
						refreshPlaybackState();
						updatePlayButtons(true);

						if (blinkTimer != null)
						{
							if (currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						break;
					}

					// Paused shows play and starts the blinking time readout.
					case Paused:
					{
						updatePlayButtons(false);

						if (blinkTimer != null)
							blinkTimer.start();

						break;
					}

					default:
					{
						break;
					}
				}

				// Rows are redrawn after any state change so the adapter can mark the playing row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
				else
				{
					int seekPos = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
								nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.fennenix.maneledemanele.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");

				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Receives the playlist manager's broadcasts and installs loaded or expanded playlists, falls
	 * back to expansion when nothing was loaded, and hides the spinner when expansion ends or
	 * fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fennenix.maneledemanele.Radio247851.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean updateService = false;

				// Decided before the field is replaced: the service is updated only if it has no
				// list or holds the list this activity had until now, so another screen's playback
				// is not displaced.
				if (audioService != null)
				{
					if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))
						updateService = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
					getPlayerPrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio247851_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// Repeat comes from the saved REPEAT_MODE; shuffle comes from getPlaylistMode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The loaded list, now carrying the saved modes, is written back to its file.
					savePlaylistFile();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackState();

					if (audioService != null)
					{
						if (isPlaylistActive())
						{
							AudioService.PlaybackState state = audioService.getState();

							switch (state)
							{
								case Paused:
								{
									if (blinkTimer != null)
										blinkTimer.start();

									break;
								}
							}
						}
					}
				}
			}
			else if ("com.fennenix.maneledemanele.Radio247851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file (for example one older than the requested maximum age), so
				// the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.fennenix.maneledemanele.Radio247851.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = false;

				if (audioService != null)
				{
					if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))
						updateService = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
					getPlayerPrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio247851_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when no list came back, so the spinner never stays on after an
				// expansion.
				hideRefreshAction();
			}
			else if ("com.fennenix.maneledemanele.Radio247851.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fennenix.maneledemanele.Radio247851.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");

				if (statusStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

					switch (status)
					{
						// Load and save errors change nothing here; only an expansion error needs
						// the spinner hidden.
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.fennenix.maneledemanele.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Return from the write-settings screen: if access is now granted the stored action resumes,
	 * otherwise the pending pair is discarded. Comparing with -1 matters because position 0 is a
	 * valid stored value.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_PRIV_SETTINGS:
			{
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1)
					{
						if (pendingRingtoneType != -1)
							setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}

				break;
			}

			default:
			{
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Inflates the options menu; share becomes an always-visible action or is removed, and the
	 * refresh item is kept only when needRefreshAction is set. The kept item is stored so show and
	 * hide can reach it, and a spinner requested earlier is replayed.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem menuItem = menu.findItem(R.id.share);

			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshProgressActive)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Items handled here return true; the shuffle items change the mode but still report false so
	 * the superclass also sees them, and the repeat items are unhandled without a playlist.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean handled = true;

		switch (id)
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved before expansion so refreshPlaylistView can restore
				// it once the expanded list arrives.
				savePlaylistPosition();
				expandPlaylist();
				final String eventName = getEventName();
				final String description = getActivityTitleForAnalytics();
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;

				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;

				break;
			}

			case R.id.share:
			{
				String messageText = "";

				// Share text prefers the service's now-playing text unless it is the no-track
				// text, appending the uri for remote items; otherwise it describes the list's
				// current item, and when still empty it names the station.
				if ((audioService != null) && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
						messageText = getString(R.string.listening_to, title);

					AudioItem currentItem = audioService.getCurrentItem();

					if ((currentItem != null) && currentItem.isRemote())
					{
						if (messageText.length() > 0)
							messageText += " ";

						messageText += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					messageText = describeNowPlaying(playlist.getCurrentItem());
				}

				if (messageText.length() == 0)
					messageText = getString(R.string.listening_to, StationNames.getName(this, stationNameRes));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, messageText);
				startActivity(intent);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			}

			default:
			{
				handled = false;
				break;
			}
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				handled = true;
		}

		return handled;
	}

	/**
	 * Creates the two dialogs once; the framework then reuses them, and onPrepareDialog refreshes
	 * their content on each show.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Stored so onPrepareDialog can fill it and onSaveInstanceState can read its
				// scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});

				dialog = builder.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);

				// Cancelling the progress dialog cancels the running fetch and forgets the track,
				// so no result dialog appears afterwards.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public final void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				dialog = pd;
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Result of the storage permission request; codes 1 to 3 map to ringtone, notification and
	 * alarm, only the first result is checked, and the stored position selects the track. The
	 * pending pair is cleared afterwards for every code.
	 */
	@Override public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_FILE_PERMISSION:
			{
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
					}
				}

				break;
			}

			case REQUEST_NOTIFICATION_PERMISSION:
			{
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
					}
				}

				break;
			}

			case REQUEST_ALARM_PERMISSION:
			{
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
					}
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Refreshes the dialogs each time they show. For track info, each section (artist, album,
	 * year, trackInfoShoutcast, description) shows its heading, divider and text only when its
	 * string is non-empty, and hides all three otherwise.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					String info;
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (tv != null)
					{
						info = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
						tv.setText(info);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// Posted so the scroll is applied after layout; scrolling before
								// the text is measured would have no effect.
								scrollView.post(new Runnable()
								{
									@Override public final void run() { scrollView.scrollTo(0, trackInfoScrollY); }
								});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Starts the fetch for pendingTrack: live streams are queried only when isNewUrl
			// reports their uri as new, otherwise an empty result is shown at once; assets are
			// read from the playlist folder; other items are fetched remotely.
			final AudioItem item = pendingTrack;

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewUrl(item.uri))
					{
						pendingTrack = item;
						StreamInfoTask task = new StreamInfoTask(new Radio247851_StreamInfoListener(this, item));
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, TrackResult.empty());
					}
				}
				else
				{
					pendingTrack = item;
					TrackInfoCallback obs = new Radio247851_TrackInfoListener(this, item);

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(obs);
						pendingTask = task;

						try
						{
							String fileName = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Example: folder "a/b" and uri "t.mp3" give "a/b/t.mp3"; a null or
							// empty folder uses the uri alone.
							String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							pendingTask = null;
							pendingTrack = null;

							if (mainHandler != null)
							{
								mainHandler.post(new Radio247851_ShowItemInfo(this, item));
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(obs);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// No pending track, for example after an unexpected show of the progress dialog,
				// so the error dialog is posted instead.
				if (mainHandler != null)
				{
					mainHandler.post(new Radio247851_TrackInfoError(this));
				}
			}
		}
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);

		outState.putString("LastBad7Html", lastUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured only while the info dialog is open; otherwise the key is
		// absent and onCreate restores 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the framework is keeping instance data across the configuration change;
		// onPause clears it.
		stateRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Binds the service with a START intent unless a bind is bound or pending, and registers the
	 * three local receivers; the null checks stop a second registration, and onStop unregisters
	 * and nulls them.
	 */
	@Override protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound)
		{
			if (!serviceBinding)
			{
				serviceBinding = true;

				Intent intent = new Intent("com.fennenix.maneledemanele.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fennenix.maneledemanele.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fennenix.maneledemanele.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fennenix.maneledemanele.Radio247851.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fennenix.maneledemanele.Radio247851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fennenix.maneledemanele.Radio247851.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fennenix.maneledemanele.Radio247851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fennenix.maneledemanele.Radio247851.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Covers a service that was already bound; a fresh bind refreshes again in
		// onServiceConnected.
		refreshPlaybackState();
	}

	@Override protected void onStop()
	{
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding,
		// which would write the same file.
		if (playlistExpandable)
		{
			boolean busy = Radio247851_PlaylistManager.isSavingOrExpanding(this);

			if (!busy)
				savePlaylistFile();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes them be looked up again, and a null title view lets
		// refreshPlaybackState rewrite the title on return.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override protected void onDestroy()
	{
		// Cancelling the info task stops its result from trying to show a dialog on a destroyed
		// activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Colours the controls bar with the toolbar swatch when one was produced (-1 means none) and
	 * retints the controls with the control swatch.
	 */
	@Override protected void onToolbarSwatchReady(int toolbarSwatch, int controlSwatch)
	{
		if (toolbarSwatch != -1)
		{
			toolbarColor = toolbarSwatch;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(controlSwatch);
	}

	/**
	 * Sets up the controls, list and toolbar colours, restores dialog and status state, decides
	 * auto-play, and starts loading the playlist or builds it at once.
	 */
	@Override public void onCreate(final Bundle savedInstanceState)
	{
		boolean scrollPositionFound = false;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio247851_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated layout with the id declared inside radio_controls.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationNameRes == -1)
			stationNameRes = StationNames.getDefaultNameId(this);

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved pendingTrack means an info fetch was in progress; the flag then affects the
			// playlist load below.
			if (pendingTrack != null)
				scrollPositionFound = true;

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

			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play only on a fresh launch not opened from a notification. Example: after rotation
		// savedInstanceState is not null, so autoPlayPending is false and autoPlayTrack is reset
		// to -1.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;
		if (!autoPlayPending)
			autoPlayTrack = -1;

		// When the manager is idle: an expandable list is loaded through it, with maximum age 0
		// while a track-info dialog or fetch is being restored and 86400000 ms (24 hours)
		// otherwise; a fixed list is built here from the resource arrays.
		if (!Radio247851_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio247851_track_types, R.array.Radio247851_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				boolean skipTrackInfo = showingTrackInfo || scrollPositionFound;
				loadPlaylist(skipTrackInfo ? 0 : 86400000L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio247851/radio_playlist_838973_340820_247851";
				Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio247851_track_files, R.array.Radio247851_track_titles, R.array.Radio247851_track_descriptions, R.array.Radio247851_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// The manager is busy, so its broadcast will deliver the playlist; only the flags are
			// set, and the spinner is shown if it is expanding.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio247851_track_types, R.array.Radio247851_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio247851_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			lastRotation = display.getRotation();

		// Colours derived from the theme until onToolbarSwatchReady supplies swatch colours.
		applyToolbarTheme(-1);
	}

	/**
	 * On return to an expandable list, the manager's last status decides: EXPANDED triggers a new
	 * expansion, SAVED a reload with a 24-hour maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Radio247851_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list scroll position and current track are saved every time the activity leaves the
		// foreground.
		savePlaylistPosition();
		stateRetained = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
}

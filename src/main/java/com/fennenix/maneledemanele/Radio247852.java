/*
 * Runs a radio screen that lists stations from a playlist, plays them through a bound AudioService
 * and mirrors the player's state in its own controls. onCreate either builds the playlist straight
 * from resource arrays or asks Radio247852_PlaylistManager to load or expand it. Those results
 * come back through PlaylistManagerReceiver, which installs the list and passes it to the service
 * with syncServicePlaylist. onStart binds the service and registers three local broadcast
 * receivers, and onStop undoes both, so player updates reach the screen only between those two
 * calls. Track info goes through progress dialog 3 and then info dialog 2, and ringtone-style
 * actions pass write-settings and storage permission checks before setTrackAs runs.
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
 * Acts as the click listener for the play, pause and stop buttons. It is also PlaylistAdapter's
 * track-click and context-menu listener, because refreshPlaylistView passes this activity in all
 * three roles when it creates the adapter.
 */
public class Radio247852 extends AndromoActivity
							implements
								View.OnClickListener,
								PlaylistAdapter.OnTrackClickListener,
								PlaylistAdapter.OnTrackMenuListener
{
	/**
	 * Receivers, playTrack and several menu handlers call getAdapter() on this view directly, so
	 * onCreate must assign it before any service or broadcast callback can arrive.
	 */
	protected RecyclerView	playlistView;
	protected LinearLayoutManager	layoutManager;

	// Resource id used to look up the name shared when nothing is playing
	int	defaultStationId = -1;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index, kept while the user
     * passes through the write-settings screen and the storage permission prompt. A value of -1 in
     * both means nothing is pending, and the decline and cancel paths reset the two together.
     */
    private int				pendingPermissionRequest = -1;
    private int             pendingPermissionArg = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType  playerMode = PlayerType.STREAM;

	private Toast			toast = null;

	/**
	 * Reuses a single Toast, so each new message replaces the text of the one already created.
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

    /**
     * Maps a RingtoneManager type to the label used in setTrackAs error toasts. Only ringtone,
     * notification and alarm are accepted; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw(new IllegalArgumentException("Invalid type: " + type));
        }
    }

	private MenuItem		refreshMenuItem;
	/**
	 * Set when a refresh spinner is wanted before the options menu exists. onCreateOptionsMenu
	 * starts the spinner once refreshMenuItem is found, and the flag is kept in the saved instance
	 * state.
	 */
	private boolean			startProgressWhenReady;
	/**
	 * True only for expandable playlists. It decides whether onCreateOptionsMenu keeps the refresh
	 * item or removes it.
	 */
	private boolean			refreshNeeded;
	/**
	 * True while info dialog 2 should show data. Its OK and cancel handlers clear it, and
	 * onPrepareDialog fills fields only while it is set.
	 */
	boolean			showingTrackInfo;
	/**
	 * Chosen by Playlist.isExpandable from the track type and file arrays. An expandable list goes
	 * through the playlist manager; otherwise onCreate builds the list inline.
	 */
	private boolean			playlistExpandable;

	private Playlist		playlist;

	private ImageButton playButton, pauseButton, stopButton;

	private SeekBar 		seekBar;
	private TextView 		timeCurrentView;
	private TextView        trackTitleView;
	/**
	 * Both colours start at the same fixed value until applyThemeColors replaces them with colours
	 * from the toolbar theme.
	 */
	private int				textColor = -536870913;
	private int				accentColor = -536870913;
	// Background color of the music controls, taken from the toolbar swatch
	private int				toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored so the title survives
	 * recreation, and it is compared with the no_track string to decide whether a stop or a new
	 * now-playing text blanks the title.
	 */
	private String          statusText;
	/**
	 * serviceBound follows the audio connection callbacks. serviceStartRequested keeps onStart
	 * from binding a second time while a bind is still in flight, and onStop clears both after it
	 * unbinds.
	 */
	private boolean			serviceBound = false;
	private boolean			serviceStartRequested = false;
	/**
	 * These flags control the ringtone, notification and alarm entries in the track context menu,
	 * and the handlers check them again before acting.
	 */
	private boolean			ringtoneEnabled = false;
	private boolean			notificationSoundEnabled = false;
	private boolean			alarmSoundEnabled = false;
	private boolean			shareEnabled = true;
    private boolean			showShareAction = true;
    /**
     * Tracks which half of the blink cycle is next for the elapsed-time text.
     */
    private boolean         blinkVisible = false;

	private final Handler	mainHandler = new Handler();

	private AudioServiceReceiver		 	audioServiceReceiver;
	private SetRingtoneReceiver         	setRingtoneReceiver;
	private PlaylistManagerReceiver     	playlistManagerReceiver;
	private LocalBroadcastManager    localBroadcastManager;

	// Track to start playing once the service is connected or the playlist is ready
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	int     trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * A stream URI that isNewHtml compares against. When an item's uri equals it, dialog 3 shows
     * the item's own info instead of starting a stream query, and the value is kept across
     * recreation in the saved state.
     */
    volatile String lastBadHtml;

	/**
	 * True only for a fresh launch that does not come from the notification. The first time both a
	 * playlist and the service are present, track 0 is played if the service may start, and then
	 * the flag is cleared.
	 */
	private boolean			playFirstTrack;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean			retainingInstance;

	private View            trackInfoView;
	/**
	 * Item whose info dialog 3 is fetching. It is parcelled into the saved state and is cleared
	 * when a result is shown, when the fetch is cancelled and in onDestroy.
	 */
	AudioItem       pendingInfoItem;
	/**
	 * Running fetch for dialog 3. The dialog's cancel handler and onDestroy cancel it, and
	 * showTrackInfo drops it once a result arrives.
	 */
	InfoTask        infoTask;

	/**
	 * Cancelled and dropped in onStop, so a sync never outlives the visible screen.
	 */
	private CacheSyncTask	cacheTask;

	private AudioService    audioService;
	private AudioCacheService		audioCacheService;
	private boolean                 cacheServiceBound;
	private AudioCacheBinding       cacheBinder;
	private ServiceConnection       audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Reads the service through the binder's reference. get() can return null, so the code
			// below checks audioService before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateNowPlayingUi();

			// When this is a reconnect to a paused player on this same playlist, the elapsed time
			// resumes blinking.
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A non-empty service list that is the same playlist replaces ours, so both sides
				// share one instance and its current index. A different non-empty list is left
				// alone, and a null or empty one is replaced by ours.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(audioServicePlaylist))
					{
						playlist = audioServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioServicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				// A start is allowed when the service is stopped, or paused on another playlist.
				// && binds tighter than ||: for a paused service with playlistMatch true the test
				// is false || (true && false) = false, so a paused track of this list is not
				// restarted.
				boolean canStart = audioService.isStopped() || audioService.isPaused() && !playlistMatch;
				// An AutoPlayTrack from the intent wins over playFirstTrack. Both are consumed
				// even when playback can't start, so a later reconnect does not play again.
				if (autoPlayTrack >= 0)
				{
					if (canStart)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
					return;
				}

				if (playFirstTrack)
				{
					if (canStart)
						playTrack(0);
					playFirstTrack = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection       cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			// Runs on each cache connect and calls changeFile before loadAndMerge, with the two
			// file names shown.
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio247852_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag and binder are cleared; audioCacheService keeps its last
			// reference.
			cacheServiceBound = false;
			cacheBinder = null;
		}
	};

	// Blinks the elapsed time while playback is paused
	private BlinkTimer	blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
            if (timeCurrentView != null)
            {
                // Each tick flips the visibility, so the time alternates between shown and hidden.
                // INVISIBLE rather than GONE keeps the space, so nothing around it shifts.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
		}
	});

	/**
	 * Polls the service position once a second and reposts itself only while the service is
	 * playing, so the loop ends on its own after a pause or stop.
	 */
	private Runnable	progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			int	position;

			if (audioService != null)
			{
				if (seekBar != null)
				{
					position = audioService.getPosition();
					// A position of -1 is shown as 0:00. The seek bar is given the raw value
					// either way.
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
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");

					// Without a seek bar the repost goes through timeCurrentView, which
					// setTimeText has just looked up.
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Reconciles the cache service's record for each track with the files on disk and with the
	 * player's state, off the UI thread. It returns whether anything changed so that onPostExecute
	 * can refresh the list, and owner must be assigned before execute().
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio247852      owner;

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			Playlist ownerPlaylist = owner.playlist;
			boolean changed = false;

			if (ownerPlaylist != null && owner.audioCacheService != null)
			{
				// Network state is read once per run, so every item is judged against the same
				// snapshot.
				boolean wifiConnected = NetworkState.isWifi();
				boolean connected = NetworkState.isConnected();

				if (owner.audioService != null)
				{
					boolean playlistMatch = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the player is on another playlist, items are compared with an empty
					// item, so no entry counts as the current one.
					AudioItem currentItem = playlistMatch ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int size = owner.playlist.size();
					// The loop checks isCancelled() before each item, so a cancel from onStop ends
					// the run early.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							if (owner.audioCacheService.isTracked(url))
							{
								CacheItem currentCacheItem = owner.audioCacheService.getCacheItem(url);

								// Fix any mismatch between the completed flag and the cached file
								if (currentCacheItem.completed)
								{
									// A completed flag stands only on Wi-Fi with the cached file
									// present; otherwise it is cleared. Example: completed while
									// offline leads to setCompleted(false) and changed = true.
									if (!(wifiConnected && owner.cachedFileExists(currentCacheItem.fileName)))
									{
										owner.audioCacheService.setCompleted(url, false);
										changed = true;
									}
								}
								else if (currentCacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED item not yet marked complete is promoted when
									// its file exists on Wi-Fi, and is reset to NONE otherwise.
									if (wifiConnected && owner.cachedFileExists(currentCacheItem.fileName))
										owner.audioCacheService.setCompleted(url, true);
									else
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

									changed = true;
								}

								CacheItem.CacheState state = currentCacheItem.state;
								// A queued item starts downloading only when connected, and only
								// if it is downloadable and not a live stream.
								if (connected && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										owner.audioCacheService.downloadFile(item.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
											(!playlistMatch || !isCurrent))
								{
									// A PLAYING or STREAMING mark on anything that isn't the
									// player's current item of this playlist is outdated, so it
									// becomes STOPPED.
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Reflect the player's state on the current item
							if (playlistMatch && isCurrent)
							{
								// The current item's status mirrors the player: STREAMING or
								// PLAYING while playing and PAUSED when paused. When it is
								// neither, continue skips the changed flag.
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									else
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
								else
								{
									if (!owner.audioService.isPaused())
										continue;

									owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								}

								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file-consistency rules run, with no queue or
					// playback handling. Items that already agree with the disk are skipped with
					// continue.
					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;

							if (owner.audioCacheService.isTracked(url))
							{
								CacheItem currentCacheItem = owner.audioCacheService.getCacheItem(url);

								if (currentCacheItem.completed)
								{
									if (wifiConnected && owner.cachedFileExists(currentCacheItem.fileName))
										continue;

									owner.audioCacheService.setCompleted(url, false);
								}
								else
								{
									if (currentCacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (wifiConnected && owner.cachedFileExists(currentCacheItem.fileName))
										owner.audioCacheService.setCompleted(url, true);
									else
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}

								changed = true;
							}
						}
					}
				}
			}

			// The flag is boxed because the task is declared with raw Object types.
			return(new Boolean(changed));
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Only a run that finished without cancellation and changed something triggers a full
			// rebind of the list.
			if (!isCancelled() && ((Boolean)result).booleanValue() && owner.playlistView != null)
			{
				RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
				if (adapter != null)
				{
					// Need to reload any visible track views.
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Returns false for a null or empty name and when no cache service is bound, so callers treat
	 * all of these as a missing file.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag is set before the superclass builds the retained object.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		// On a return to the screen an expandable list is read again. EXPANDED status expands it
		// from the resources once more, and SAVED reloads the JSON with a maximum age of
		// 86,400,000 ms (24 hours).
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Radio247852_PlaylistManager.readStatus(this);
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
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			// Track info dialog; its contents are filled in by onPrepareDialog().
			case 2:
				// The inflated view is kept in trackInfoView so that onPrepareDialog and
				// onSaveInstanceState can reach its fields and its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					// Positive button
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// The OK button and cancel both clear the flag, so onPrepareDialog
								// does not fill a dialog the user has closed.
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
					.create();

			// Progress dialog shown while the track info is being fetched; the fetch starts in onPrepareDialog().
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the spinner cancels the fetch and removes dialog 3, so the
						// next showDialog(3) creates it again. With no task running the cancel
						// does nothing.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							Radio247852.this.removeDialog(3);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Each optional field hides its heading, divider and text together when it is null
				// or empty, so no empty section is left on screen.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// Null and empty titles both fall back to track_has_no_title.
						if (trackInfoTitle != null)
						{
							if (trackInfoTitle.length() > 0)
								textView.setText(trackInfoTitle);
							else
								textView.setText(getString(R.string.track_has_no_title));
						}
						else
							textView.setText(getString(R.string.track_has_no_title));
					}

					View    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View    artistLine = trackInfoView.findViewById(R.id.artist_line);

					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					View    albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View    albumLine = trackInfoView.findViewById(R.id.album_line);

					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					View    yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View    yearLine = trackInfoView.findViewById(R.id.year_line);

					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					View    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					View    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View    descriptionLine = trackInfoView.findViewById(R.id.description_line);

					textView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll restore is posted so it runs after the new text is laid
							// out. trackInfoScrollY is either the restored value or 0 as set by
							// showTrackInfo.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			}
			break;

			case 3:
			{
				// The fetcher depends on the kind of item: a live stream is queried with
				// StreamInfoTask, a remote file with RemoteInfoTask, and an asset with
				// AssetInfoTask on an opened descriptor. Results come back through the listener
				// objects built for that item.
				final AudioItem item = pendingInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A uri equal to lastBadHtml skips the query and shows the item's own
						// title and description at once, through an empty TrackResult.
						if (isNewHtml(item.uri))
						{
							pendingInfoItem = item;

							StreamInfoTask.ResolveListener listener = new Radio247852_StreamInfoListener(this, item);

							StreamInfoTask streamTask = new StreamInfoTask(listener);
							infoTask = streamTask;
							streamTask.execute(item.uri);
						}
						else
							showTrackInfo(item, TrackResult.empty());
					}
					else
					{
						pendingInfoItem = item;

						TrackInfoCallback   listener = new Radio247852_TrackInfoListener(this, item);

						if (!item.isAsset())
						{
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							infoTask = remoteTask;
							remoteTask.execute(item.uri);
						}
						else
						{
							// Asset path is relative to the playlist folder, if one is set
							AssetInfoTask   assetTask = new AssetInfoTask(listener);
							infoTask = assetTask;

							try
							{
								// Example: folder "dir" and uri "a.mp3" give "dir/a.mp3". A null
								// or empty folder leaves the uri unchanged.
								String path = item.uri, folder = (playlist != null) ? playlist.folder : null;

								if (folder != null && !"".equals(folder))
									path = folder + "/" + path;
								// A missing asset throws IOException. That path clears the pending
								// state and shows the item's own title and description.
								AssetFileDescriptor afd = getAssets().openFd(path);

								// The task is stored in infoTask before execute, so a cancel that
								// arrives mid-fetch can reach it.
								assetTask.execute(afd);
							}
							catch (IOException e)
							{
								e.printStackTrace();

								infoTask = null;
								pendingInfoItem = null;

								if (mainHandler != null)
								{
									mainHandler.post(new Radio247852_ShowItemInfo(this, item));
								}
							}
						}
					}
				}
				else
				{
					// With no pending item there is nothing to fetch, so
					// Radio247852_TrackInfoError is posted to the main thread instead.
					if (mainHandler != null)
					{
						mainHandler.post(new Radio247852_TrackInfoError(this));
					}
				}
			}
			break;
		}
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any fetch still running and drops the service reference. Unbinding itself
		// happens in onStop.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the scroll position and player state on every pause, so refreshPlaylistView can
		// restore them.
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Named preferences under a fixed name that hold PLAYLIST_MODE and REPEAT_MODE. This differs
	 * from getPreferences(), which savePlaybackState uses and which is scoped to this activity
	 * class.
	 */
	private SharedPreferences getActivityPreferences()
	{
		return getSharedPreferences("com.fennenix.maneledemanele.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The mode is resolved in this order: the stored PLAYLIST_MODE name, then the playlist's own
	 * mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode;

		SharedPreferences prefs = getActivityPreferences();
		String name = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		// valueOf throws if the stored string is not a ShuffleMode constant name.
		mode = name != null ? Playlist.ShuffleMode.valueOf(name) : null;

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else
			{
				if (audioService != null)
					mode = audioService.getShuffleMode();
				else
					mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return(mode);
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, which may be
	 * one object once onServiceConnected has adopted the service list. It then stores the name,
	 * and a non-empty message is shown as a toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit() writes synchronously, so the mode is on disk before the toast appears.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Unlike shuffle, the repeat mode reaches the service through setRepeatMode rather than by
	 * editing the service's playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * True only when bound and the service's playlist is this screen's playlist.
	 * AudioServiceReceiver, the button state and prev/next use it to ignore playback that belongs
	 * to another list.
	 */
	private boolean     isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index with an
	 * item, not a live stream, and for ringtones a phone radio. Each failure shows its own long
	 * toast, and only when all pass is SetRingtoneService started.
	 */
	private void setTrackAs(int index, int type)
	{
		String	state;

		state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem item = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);

				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						// Without a phone radio the ringtone can't be set.
						if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
						{
							// Only the ringtone type needs a phone radio; notification and alarm
							// sounds go ahead on devices without one.
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}

						Intent		intent;

						// The item, the playlist folder and the type go to the service as extras.
						// The folder is needed to locate asset tracks.
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
					else
						Toast.makeText(this,
										getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
										Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this,
							getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, for refreshPlaylistView to scroll
	 * back to. When a playlist exists it also stores the player state and current index. Nothing
	 * is saved before layoutManager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int  index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences    prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						// For last playing track
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Turns service broadcasts into control updates. Everything is dropped unless
	 * isPlaylistActive(), so another screen's playback never touches these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			String	action = intent.getAction();

			if (!isPlaylistActive())
				return;

			if ("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action))
			{
				String  stateName = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");
				intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch(state)
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");
						break;

					// Stopped looks the seek bar up again, because onStop nulls it. The title is
					// blanked unless it is null or already reads no_track.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;

					case Playing:
						updateNowPlayingUi();

						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused keeps the time text and starts the blinker; Playing and Preparing
					// stop it and make the text visible again.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null)
							blinker.start();
						break;

					default:
						break;
				}

				// After any state change the whole list is rebound, so the play indicators on the
				// rows follow the player.
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					// Need to reload any visible track views.
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action))
			{
				int position;

				// Both branches format the same SEEK_POSITION extra; the seek bar is moved only
				// when it has been found.
				if (seekBar != null)
				{
					position = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					position = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// A missing or empty text becomes no_track. Example: the service is stopped,
				// statusText is "Song" and the text "Next" arrives; it is replaced by "", so a
				// stopped player shows an empty title.
				String nowPlaying = intent.getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				else
					nowPlaying = getString(R.string.no_track);

				setTrackTitle(nowPlaying);
			}
			else if ("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fennenix.maneledemanele.broadcast.ERROR".equals(action))
			{
				// A missing error message leaves the current title unchanged.
				String errorMessage = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService results; neither branch takes any
	 * action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String	action = intent.getAction();

			if ("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.fennenix.maneledemanele.SetRingtoneService.ERROR".equals(action))
			{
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
	 * Receives Radio247852_PlaylistManager results. LOADED and EXPANDED adopt the manager's
	 * current playlist with the saved repeat and the current shuffle mode, then sync it with the
	 * service. LOADED also saves it back. NOT_LOADED falls back to expanding. Of the errors, only
	 * ERROR_EXPANDING has an effect: it stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			String	action = intent.getAction();
			boolean updatePlaylist = false;

			if ("com.fennenix.maneledemanele.Radio247852.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// updatePlaylist is decided against the old playlist before it is replaced. It is
				// true only when the service has no list or has the same playlist.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
					updatePlaylist = true;

				// A missing REPEAT_MODE falls back to OFF's name. A stored string that is not a
				// RepeatMode name makes valueOf throw.
				Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(
					getActivityPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist newPlaylist = Radio247852_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Saving also makes this list the manager's current playlist, through
					// savePlaylist.
					savePlaylist();

					if (updatePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					// The blinker restarts here for the same reason as in onServiceConnected,
					// because the list has just been swapped under a paused player.
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.fennenix.maneledemanele.Radio247852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to a full expansion from the resource arrays, and that
				// expansion starts the refresh spinner.
				expandPlaylist();
			}
			else if ("com.fennenix.maneledemanele.Radio247852.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
					updatePlaylist = true;

				Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(
					getActivityPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist newPlaylist = Radio247852_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (updatePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// EXPANDED stops the spinner even when the manager returned no playlist.
				stopRefreshProgress();
			}
			else if ("com.fennenix.maneledemanele.Radio247852.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fennenix.maneledemanele.Radio247852.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String  sStatus = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");

				if (sStatus != null)
				{
					// valueOf throws for a name that is not a PlaylistStatus. A null extra
					// is skipped above.
					PlaylistStatus status = PlaylistStatus.valueOf(sStatus);

					switch(status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			// With no service list, the new list is simply handed over below.
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// The matches test uses the playlist field, not newPlaylist. Both callers assign
				// playlist = newPlaylist just before calling, so the test is against the new list.
				if (!servicePlaylist.matches(playlist))
				{
					// A list with a different identity leaves the service untouched: the return
					// skips setPlaylist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// Carries the service's current track over. Its index is used if that slot
					// still holds the playing item; otherwise the new list is searched by item,
					// then by uri. Example: index 4 holds another item and indexOf finds the
					// playing one at 2, so the new current index is 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}

					// An index that was not found (-1) leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// playerState is copied whenever the service has a list, including when matches()
				// is true.
				newPlaylist.playerState = audioService.getState();
			}

			// playerType is set to 3 on every hand-over, as in every other place in this class
			// that sets a playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by which; a cancel goes to the
	 * separate listener.
	 */
	private void showAudioErrorDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	private boolean         canWriteSettings()
	{
		// Before Android M there is no runtime WRITE_SETTINGS check, so the permission is treated
		// as held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return(Settings.System.canWrite(this));

		return(true);
	}

	/**
	 * Remembers the request so that onActivityResult, with request code 50, can resume it through
	 * requestStoragePermission after the user comes back from system settings.
	 */
	private void            requestWriteSettingsPermission(final int requestCode, final int arg)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionArg = arg;

		showAudioErrorDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								i.setData(Uri.parse("package:com.fennenix.maneledemanele"));
								// The result arrives in onActivityResult() with request code 50.
								startActivityForResult(i, 50);

								break;

							default:
							case Dialog.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionArg = -1;
								break;
						}
					}
				},

				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionArg = -1;
					}
				});
	}

	private boolean         hasPhoneRadio()
	{
		boolean result;

		TelephonyManager    tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
		{
			// A device reports no radio only when its phone type is PHONE_TYPE_NONE; a missing
			// TelephonyManager counts as having one.
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				result = false;
			else
				result = true;
		}
		else
			result = true;

		return(result);
	}

	/**
	 * Expanding the refresh item's action view shows the progress. If the menu isn't built yet,
	 * the request is parked in startProgressWhenReady.
	 */
	private void    startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * The parked request is cleared even when there is no item to collapse, so a later menu build
	 * doesn't start the spinner.
	 */
	private void    stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// All receiver registration in onStart and removal in onStop go through this instance.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Just uses values from strings.xml resources.
		setToolbarTitle(R.string.Radio247852_activity_title);

		{
			// Puts the radio controls into the stub. setInflatedId(NO_ID) keeps the inflated
			// root's own id from its layout, and a failed inflate hides the stub.
			ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
			if (stub != null)
			{
				stub.setLayoutResource(R.layout.radio_controls);
				stub.setInflatedId(View.NO_ID);
				if (stub.inflate() == null)
					stub.setVisibility(View.GONE);
			}

			// The buttons are looked up only if not set already, and each gets this activity as
			// its click listener.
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

			// A fixed size lets the RecyclerView skip relayout when the adapter's contents change.
			playlistView = (RecyclerView) findViewById(R.id.recycler);
			playlistView.setHasFixedSize(true);
			layoutManager = new LinearLayoutManager(this);
			playlistView.setLayoutManager(layoutManager);
		}

		// The default station name id is used by the share actions when nothing better is
		// available.
		if (defaultStationId == -1)
			defaultStationId = StationNames.getDefaultNameId(this);

		boolean fromNotification = false;
		boolean hasAnyInfo = false;
		// hasAnyInfo records whether track info was showing or being fetched. In that case the
		// playlist below is loaded with maximum age 0 instead of 24 hours.
		if (savedInstanceState != null)
		{
			boolean  v;

			v = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = v;
			hasAnyInfo = (hasAnyInfo || v);

			// Key names here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			hasAnyInfo = (hasAnyInfo || pendingInfoItem != null);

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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent activityIntent = getIntent();
		if (activityIntent != null)
		{
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);

			// Suppresses the default auto-play when started from the notification.
			fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
		}

		// Default auto-play applies only to a fresh start that does not come from the
		// notification; otherwise any AutoPlayTrack extra is dropped as well. Example: after a
		// rotation, saved state exists, so playFirstTrack is false and autoPlayTrack is -1.
		playFirstTrack = (savedInstanceState == null) && (!fromNotification);
		if (!playFirstTrack)
			autoPlayTrack = -1;

		// An idle manager means an expandable list is loaded asynchronously and arrives through
		// PlaylistManagerReceiver. A fixed list is built here from the resource arrays and shown
		// at once.
		if (!Radio247852_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio247852_track_types, R.array.Radio247852_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;

				// 86,400,000 ms is 24 hours; 0 is passed when track info state was restored.
				long maxAge = 86400000L;
				if (showingTrackInfo || hasAnyInfo)
					maxAge = 0;

				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio247852/radio_playlist_838973_340820_247852";
				builder = builder.withResources(this, R.array.Radio247852_track_files, R.array.Radio247852_track_titles,
													R.array.Radio247852_track_descriptions, R.array.Radio247852_track_types);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();

				playlist = builder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// A busy manager will deliver the list by broadcast. Only a fresh start works out
			// expandability here, because saved state has already restored those flags.
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio247852_track_types, R.array.Radio247852_track_files);
			// A spinner is started only for an expansion in progress, not for a load.
			if (Radio247852_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// The hardware volume keys adjust music volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

		final Display d = wm.getDefaultDisplay();
		if (d != null)
			displayRotation = d.getRotation();

		// -1 asks applyThemeColors to read the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Asks the manager service to load the JSON file no older than the given age. The result
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to an expansion.
	 */
	private void    loadPlaylist(long maxAgeMillisecs)
	{
		Intent  intent;

		intent = new Intent("com.fennenix.maneledemanele.Radio247852.PlaylistManager.action.LOAD", null, this,
				Radio247852_PlaylistManager.class);
		// The same file name is used by expandPlaylist, savePlaylist and the download-and-play
		// load intent, so all of them share one saved playlist.
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247852_playlist.json");
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

		startService(intent);
	}

	private void    expandPlaylist()
	{
		Intent  intent;

		intent = new Intent("com.fennenix.maneledemanele.Radio247852.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio247852_PlaylistManager.class);

		// Gives the manager a playlist built without the resource arrays but with folder, source,
		// modes and id. The manager fills it from the four array ids in the intent and saves it
		// afterwards.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio247852/radio_playlist_838973_340820_247852";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio247852_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247852_track_files);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247852_track_titles);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247852_track_descriptions);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247852_track_types);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247852_playlist.json");
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives, or until onStop.
		startRefreshProgress();
	}

	/**
	 * The playlist travels through a static setter rather than inside the intent, and the setter
	 * runs before the service is started.
	 */
	private void    savePlaylist()
	{
		Intent  intent;

		intent = new Intent("com.fennenix.maneledemanele.Radio247852.PlaylistManager.action.SAVE", null, this,
				Radio247852_PlaylistManager.class);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247852_playlist.json");
		Radio247852_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls back to the
	 * saved listIndex. When the service is bound it also carries out the one-off auto-play, using
	 * the same start rule as onServiceConnected.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null)
			return;

		if (playlistView.getAdapter() == null)
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio247852));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if (playlist != null && audioService != null)
		{
			// An explicit AutoPlayTrack is consumed here whether or not playback starts.
			if (autoPlayTrack >= 0)
			{
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistMatch)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// With no auto-play pending the method returns before clearing anything.
				if (!playFirstTrack)
					return;

				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistMatch)
					playTrack(0);
			}

			playFirstTrack = false;
		}
	}

	/**
	 * True for any non-null uri that differs from lastBadHtml; a null uri counts as not new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Clears the fetch state at once and posts the dialog switch and field updates to the main
	 * thread, so this method can be called from a task's listener.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result)
	{
		infoTask = null;
		pendingInfoItem = null;

		// Make sure everything goes on UI thread
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Dialog 3 is removed, not just dismissed, so the next info request creates it
					// again.
					Radio247852.this.removeDialog(3);

					// TrackResult.empty() is compared by identity. Example: item title "Y" with
					// song title "X" gives "Y", two line separators, then "X"; an empty song title
					// leaves just "Y".
					if (result != null && result != TrackResult.empty())
					{
						String shoutcast;

						String property = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0)
							trackInfoTitle = item.title + property + property + result.getSongTitle();
						else
							trackInfoTitle = item.title;

						// The stream section lists online status, current and unique listeners,
						// peak, maximum and bitrate, one per line.
						shoutcast = getString(result.online != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) + property +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
								property + getString(R.string.metadata_peak_listeners, result.peakListeners) + property +
								getString(R.string.metadata_max_listeners, result.maxListeners) + property +
								getString(R.string.metadata_bitrate, result.bitrate);

						trackInfoShoutcast = shoutcast;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always blanked, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					// showingTrackInfo is set before showDialog, because onPrepareDialog fills the
					// fields only when it is true.
					Radio247852.this.showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is shown it is forced into the toolbar with the share icon; otherwise the
		// item is removed.
		if (showShareAction)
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

		// refreshMenuItem is captured only when a refresh is possible, and a parked spinner
		// request is carried out now that the item exists.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the base class's three-argument overload with the inflater and false.
		return(super.onCreateOptionsMenu(inflater, menu, false));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return(super.onPrepareOptionsMenu(menu));
	}

	/**
	 * handled starts true; cases that set it false also pass the item to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean    handled;

		handled = true;

		switch(item.getItemId())
		{
			// Shuffle items change the mode but leave handled false, so the base class sees them
			// too.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			// Repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// Saves the scroll position first, then rebuilds the whole list through the manager.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				break;

			// The stop request is sent only while the service is bound.
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;

			// Message priority: the service's now-playing text plus the uri for a remote item,
			// then the playlist's current item, then the default station name. Example: "Song"
			// playing from remote uri u gives listening_to("Song") + " " + u.
			case R.id.share:
				String    message = "";
				Intent intent;

				if (audioService != null && audioService.hasCurrentTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, nowPlayingText);

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (audioItem.isRemote())
						{
							if (message.length() > 0)
								message += " ";
							message += audioItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// buildNowPlayingText already wraps the text in listening_to.
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0)
					message = getString(R.string.listening_to, StationNames.getName(this, defaultStationId));

				intent = new Intent(Intent.ACTION_SEND);
		        intent.setType("text/plain");

		        intent.putExtra(Intent.EXTRA_TEXT, message);
		        startActivity(intent);

		    	break;

			default:
		    	handled = false;
		    	break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return(handled);
	}

	/**
	 * Null views are ignored, and ids without a case do nothing.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				// The play button hands this list to the service and starts it at the list's
				// current index, or 0 when there is no list.
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						// Share the list's playlist with the player so that items can be selected from the list.
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				// When the service plays another list, prev and next only move this list's cursor
				// and redraw; no playback starts.
				case R.id.prev:
					if (isPlaylistActive())
					{
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					}
					else
					{
						if (playlist != null)
						{
							playlist.previous();

							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlaylistActive())
					{
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					}
					else
					{
						if (playlist != null)
						{
							playlist.next(Playlist.AdvanceMode.MANUAL);

							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				case R.id.indicator_shuffle:
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null mode or a
					// missing playlist counts as OFF.
					switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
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
					break;
			}
		}
	}

	/**
	 * The view is looked up lazily, because onStop and the stub inflation can leave the field
	 * unset.
	 */
	private void setTimeText(String s)
	{
		if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
            timeCurrentView.setText(s);
	}

	/**
	 * statusText is updated even when no title view is found, so saved state still holds the
	 * latest text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
            trackTitleView.setText(title);
	}

	/**
	 * Shows pause only while playing on this screen's active playlist, and shows play in every
	 * other case.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Hide play button if it is playing, else hide pause button.
		boolean isCurrent = playing && isPlaylistActive();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
            if (isCurrent)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
            if (isCurrent)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs in pairs with the restore block in onCreate, and the keys must match.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing. Otherwise no offset
		// is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View    scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Request codes 1 to 3 match the context-menu groups, and a grant replays setTrackAs with the
	 * remembered index.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAs(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAs(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAs(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending pair is cleared for every request code, including codes passed to the base
		// class.
		pendingPermissionRequest = -1;
		pendingPermissionArg = -1;
	}

	/**
	 * With permission already held, the action runs at once and the pending pair is cleared.
	 * Otherwise a rationale dialog comes first when the system asks for one, and the answer
	 * arrives in onRequestPermissionsResult.
	 */
	private void            requestStoragePermission(final int permissionRequestId, final int itemId)
	{
		pendingPermissionRequest = permissionRequestId;
		pendingPermissionArg = itemId;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showAudioErrorDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case Dialog.BUTTON_POSITIVE:
										// The field is read when the button is tapped; it still
										// holds the code stored at the start of this method unless
										// something reset it meanwhile.
										ActivityCompat.requestPermissions(Radio247852.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
										break;

									default:
									case Dialog.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingPermissionArg = -1;
										break;
								}
							}
						},

						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingPermissionRequest = -1;
								pendingPermissionArg = -1;
							}
						});
			}
			else
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestId);
		}
		else
		{
			switch (permissionRequestId)
			{
				case 1:
					setTrackAs(itemId, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAs(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAs(itemId, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionArg = -1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used when opening the write-settings screen.
		if (requestCode == 50)
		{
			// Storage is checked next only when the grant is now held and both pending values are
			// set; a refusal clears the pair.
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionArg != -1)
					requestStoragePermission(pendingPermissionRequest, pendingPermissionArg);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private static String getEventName()
	{
		return("Radio".toLowerCase() + "_event");
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is read again on every start.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Ensure audio service is started.
		if (!serviceBound && !serviceStartRequested)
		{
			// Set before bindService, so a second onStart before the connection arrives doesn't
			// bind again.
			serviceStartRequested = true;

			Intent intent = new Intent("com.fennenix.maneledemanele.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if needed, and onServiceConnected then syncs
			// the playlist and any auto-play.
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created only when null, matching onStop, which unregisters them and
		// sets them back to null.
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
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fennenix.maneledemanele.Radio247852.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fennenix.maneledemanele.Radio247852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fennenix.maneledemanele.Radio247852.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fennenix.maneledemanele.Radio247852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fennenix.maneledemanele.Radio247852.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Called on every start; it does nothing until the service is bound to this playlist.
		updateNowPlayingUi();
	}

	/**
	 * Refreshes the title, time and buttons for the active playlist, and starts the one-second
	 * progress loop while playing.
	 */
	private void updateNowPlayingUi()
	{
		if (audioService != null && isPlaylistActive())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is set only while trackTitleView is unset: on first use, or after
				// onStop or playTrack cleared it.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(progressUpdater, 1000);
			}
			else
				setTimeText("0:00");

			// The buttons are updated whether or not a track is loaded.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Moves the playlist cursor, then reads the item from the adapter. Without an adapter item or
	 * a bound service nothing starts.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The adapter is read without a null check on playlistView, so this method needs onCreate
		// to have run.
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
		{
			audioItem = (AudioItem) adapter.getItem(index);
		}

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the view lets updateNowPlayingUi set the title for the new track.
			trackTitleView = null;

			// If the service isn't bound, the same play intent is reused to bind to it.
			if (!serviceBound)
			{
				serviceStartRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlayingUi();
			}
		}
	}

	@Override
	public final void onTrackClick(int index)
	{
		// Negative indexes are ignored.
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Group ids name the action and item ids carry the track index, which onContextItemSelected
	 * reads back.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		AudioItem audioItem;
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);
					// The track info entry appears only when the item exists; without an item the
					// header falls back to a generic title.
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				// The ringtone entry also needs a phone radio, matching the check in setTrackAs.
				if (ringtoneEnabled && hasPhoneRadio())
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				if (notificationSoundEnabled)
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				if (alarmSoundEnabled)
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

				if (shareEnabled)
					menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index; an id of -1 goes straight to the base class.
		int index = item.getItemId();
		if (index != -1)
		{
			AudioItem audioItem;
			switch (item.getGroupId())
			{
				// Track info: the item is recorded and dialog 3 is shown, and onPrepareDialog then
				// starts the fetch.
				case 6:
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingInfoItem = audioItem;
							showDialog(3);
						}
					}
					return(true);

				// Without WRITE_SETTINGS the flow detours through system settings and resumes in
				// onActivityResult with code 50; otherwise it goes straight to the storage check.
				case 1:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(1, index);
						else
							requestWriteSettingsPermission(1, index);
					}
					return(true);

				case 2:
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(2, index);
						else
							requestWriteSettingsPermission(2, index);
					}
					return(true);

				case 3:
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(3, index);
						else
							requestWriteSettingsPermission(3, index);
					}
					return(true);

				case 4:
					if (shareEnabled)
					{
						String message;
						Intent intent = null;

						if (playlist != null)
						{
							audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								message = buildNowPlayingText(audioItem);
								// buildNowPlayingText wraps its result in listening_to.
								if (message.length() == 0)
								{
									message = getString(R.string.listening_to,
														StationNames.getName(this, defaultStationId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");

								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}
					return(true);

				// Download then play: this case builds a PLAY intent for AudioService, with a
				// nested PendingIntent that reloads the playlist JSON, and passes it to the
				// download.
				case 11:
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioItem.isDownloadable())
							{
								if (!audioItem.type.isLiveStream())
								{
									// Create PendingIntent for playing the file once it is downloaded.
									int hash = IdGenerator.next();

									String title;
									Playlist list = playlist;

									// The intent carries the index, the player type, the playlist
									// id, the manager's action prefix and the title when it isn't
									// empty.
									Intent playIntent = new Intent("com.fennenix.maneledemanele.audio.action.PLAY", null, this, AudioService.class);
									playIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", index);
									playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
									if (list != null)
										playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID", list.id);

									playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX", Radio247852_PlaylistManager.getActionPrefix());
									title = audioItem.title;
									if (title != null && !title.isEmpty())
										playIntent.putExtra("com.fennenix.maneledemanele.extra.TITLE", title);

									Intent playlistLoadIntent = Radio247852_PlaylistManager.createLoadIntent(this, "Radio247852_playlist.json");
									playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

									// Each PendingIntent gets a fresh IdGenerator request code, so
									// separate requests don't overwrite one another.
									PendingIntent playSender = PendingIntent.getService(this, hash, playIntent, 0);
									if (playSender != null)
									{
										// When the cache service isn't bound, the same download
										// goes through a DOWNLOAD intent instead.
										if (audioCacheService != null)
											audioCacheService.startDownload(audioItem.uri, false, true, playSender);
										else
										{
											Intent intent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null,
																		getApplicationContext(), AudioCacheService.class);

											intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
											intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
											intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT", playSender);

											startService(intent);
										}

										getEventName();
										getActivityTitleForAnalytics();
									}
									else
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					return(true);

				// Download only, with no autoplay; live streams and items that are not
				// downloadable are skipped.
				case 12:
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioItem.isDownloadable())
							{
								if (!audioItem.type.isLiveStream())
								{
									if (audioCacheService != null)
										audioCacheService.downloadFile(audioItem.uri);
									else
									{
										Intent intent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null,
																	getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);

										startService(intent);
									}
								}
							}
						}
					}
					return(true);

				// Cancel needs the bound cache service; there is no intent fallback.
				case 13:
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					return(true);

				// Both group ids start the chosen track, as a row click does.
				case 14:
				case 15:
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();
					return(true);

				case 16:
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only when this list is the service's and the chosen
						// row is its current track.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					return(true);

				case 17:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					return(true);

				// Resets the saved progress to 0 and redraws. For the track that is playing,
				// playback is stopped first.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean updated = false;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							audioService.stopPlayback();

							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(index), 0);

							updated = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
							updated = true;
						}

						if (updated)
						{
							final RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
							{
								// Need to reload any visible track views.
								adapter.notifyDataSetChanged();
							}
						}
					}
					return(true);

				// Deletes from the cache directly when bound, otherwise through a DELETE intent to
				// the cache service.
				case 19:
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioCacheService != null)
								audioCacheService.deleteFromCache(audioItem.uri);
							else
							{
								Intent intent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DELETE", null,
															getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					return(true);

				default:
					return(super.onContextItemSelected(item));
			}
		}

		return(super.onContextItemSelected(item));
	}

	/**
	 * Example: title "T", artist "A", year "Y" and no album give "T (A, Y)". A remote item gets
	 * its uri appended, and an item with no title uses the bare uri.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String message = "";

		if (audioItem != null)
		{
			if (audioItem.title != null && audioItem.title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				message = audioItem.title;
				if (haveAlbum || haveArtist || haveYear)
				{
					message += " (";
					if (haveAlbum)
					{
						message += album;
						if (haveArtist)
							message += ", " + artist;
						if (haveYear)
							message += ", " + year;
					}
					else if (haveArtist)
					{
						message += artist;
						if (haveYear)
							message += ", " + year;
					}
					else if (haveYear)
						message += year;
					message += ")";
				}
				if (audioItem.isRemote())
				{
					if (message.length() > 0)
						message += " ";
					message += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0)
				message = audioItem.uri;
		}

		// The text is always wrapped in listening_to, even when empty, so the result is never
		// empty.
		message = getString(R.string.listening_to, message);

		return(message);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio247852_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * -1 means the text colour is read from the toolbar theme; if the theme attribute resolves to
	 * 0, textColor keeps its previous value.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				textColor = color;
			}
		}
		else
			textColor = color;

		// accentColor starts from textColor and is replaced by the theme's accent when the theme
		// resolves. The buttons and texts below are all tinted with textColor.
		accentColor = textColor;

		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);

		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);			// Tint the play button.

		button = (ImageView) findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);			// Tint the pause button.

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(textColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);

		button = (ImageView) findViewById(R.id.stop);
		if (button != null)
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);				// Tint the stop button.
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio247852_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// serviceStartRequested is cleared with the bind, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceStartRequested = false;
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

		// These view references are dropped and looked up again lazily after restart.
		trackTitleView = null;
		seekBar = null;

		// Collapses the spinner and clears any parked request.
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor)
	{
		// A background of -1 means there is no swatch, and the controls keep their background.
		if (bgColor != -1)
		{
			toolbarColor = bgColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		// The foreground colour is passed on as it is; -1 makes applyThemeColors read the theme.
		applyThemeColors(fgColor);
	}
}

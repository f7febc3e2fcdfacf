/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService. It
 * also offers per-track context actions: ringtone, notification or alarm sound, share, track info,
 * and cache or download. onStart binds the service and registers three local broadcast receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so most service-dependent work only
 * happens between those two calls. The playlist is either built directly from resource arrays or,
 * when expandable, loaded or expanded by Radio247774_PlaylistManager, whose broadcasts replace the
 * playlist field, push it into the service and redraw the list. Track info runs from a progress
 * dialog that starts a background task, and ringtone setting runs through settings and storage
 * permission prompts, using pendingRequestCode and pendingRingtoneType as shared state.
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
 * Acts as click listener for the transport buttons and as track-click and context-menu listener
 * for PlaylistAdapter rows, so all user actions funnel into this class.
 */
public class Radio247774 
extends AndromoActivity 
implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
	private static boolean debug = true; 
	
	/**
	 * Managed dialog ids: showDialog(DIALOG_PROGRESS) starts an info fetch in onPrepareDialog, and
	 * the fetch result later shows DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	
	/**
	 * -1 means unset; onCreate replaces it with StationNames.getDefaultNameId, and the value is
	 * later passed to StationNames.getName to build fallback share text.
	 */
	int accentColor = -1;
	/**
	 * Static, so one checker instance serves every instance of this activity for
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Both are -1 when no ringtone request is pending. pendingRequestCode holds 1, 2 or 3
	 * (ringtone, notification, alarm), and pendingRingtoneType holds the track index, not a
	 * RingtoneManager type. They are read after the settings screen or the permission dialog
	 * returns.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart; intents in this class pass the literal
	 * player type 3 instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	private int toolbarColor;
	private String statusText;
	
	/**
	 * Set in onServiceConnected and cleared only in onDestroy; nearly every playback action checks
	 * it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Maintained by cacheConnection; cacheService is consulted for downloads, deletes and progress
	 * resets, with intents to AudioCacheService used when it is null.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private Toast statusToast = null;
	
	private LocalBroadcastManager lbm;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	
	/**
	 * ARGB defaults that applyToolbarColors overwrites once the theme or toolbar swatch is known.
	 */
	private int textColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;
	
	/**
	 * serviceBinding is raised before bindService so a second onStart does not bind twice while
	 * the first connection is pending; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	/**
	 * Gate the context-menu entries and their handlers. With the initial values, only the share
	 * entry and its action are available.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	
	/**
	 * Flipped by blinkTimer on each tick to alternate the time label between visible and invisible
	 * while paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on its thread, so runnables posted from task callbacks run on the
	 * UI thread.
	 */
	private final Handler uiHandler = new Handler();
	
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once,
	 * either when the service connects or when updatePlaylistView runs with a bound service.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Contents of the track info dialog. They are saved in onSaveInstanceState and restored in
	 * onCreate so the dialog can be refilled after rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	
	/**
	 * Background info task behind the progress dialog. It is cancelled when that dialog is
	 * cancelled or the activity is destroyed, and cleared by showTrackInfo.
	 */
	InfoTask pendingTask;
	
	/**
	 * Persisted in the instance state; isNewBadUrl compares a stream URL against it to decide
	 * whether to query that stream again.
	 */
	volatile String lastBadUrl;
	
	/**
	 * True when the track types and files make the playlist expandable; this routes loading
	 * through the playlist manager service and enables saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; it asks for track 0 to
	 * auto-play once the service and playlist are both available.
	 */
	private boolean autoPlayPending;
	/**
	 * Raised when a configuration-change instance is retained and lowered again in onPause.
	 */
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Refresh action item; it is null when the menu has not been created yet or the refresh action
	 * was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh animation that was requested before refreshItem existed;
	 * onCreateOptionsMenu starts it once the item exists.
	 */
	private boolean refreshAnimating;
	/**
	 * Keeps the refresh action in the options menu; set whenever the playlist is expandable.
	 */
	private boolean needRefresh;
	
	/**
	 * Set when the info dialog is shown and cleared by its OK button or cancel; onPrepareDialog
	 * fills the dialog only while this is set.
	 */
	boolean showingTrackInfo;
	
	private Playlist playlist;
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheBinding cacheInfoHolder;
	
	/**
	 * Looked up lazily and dropped in onStop, so lookups repeat after the activity restarts.
	 */
	private SeekBar seekBar;
	private TextView timeView;
	private TextView trackTitleView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * Runs each time the audio service binds. It adopts or provides a playlist, refreshes the
	 * controls and performs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// serviceRef may yield null, which is why the code below checks audioService again
			// before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			
			// Has an effect only when the service is already on this playlist.
			updatePlaybackUi();
			// A paused track of this playlist resumes the blinking time label that indicates
			// pause.
			if ((audioService != null) && isPlaylistPlaying() 
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}
			
			if ((playlist != null) && (audioService != null)) {
				// A service with no playlist or an empty one takes this activity's list without
				// starting playback.
				Playlist ps = audioService.getPlaylist(); 
				if ((ps == null) || (ps.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(ps)) {
					playlist = ps;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(ps);
					}
				}
				
				// Auto-play never interrupts playback: it is allowed only when the service is
				// stopped, or paused on a different playlist. For example, a track of this list
				// that is paused blocks it, while a pause on another station's list allows it.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				// An explicit track from the intent wins over the default of track 0. Both
				// requests are cleared even when playback was not allowed, so they fire at most
				// once.
				if (autoPlayTrack >= 0) {
					if (mayPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (mayPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// On connect, the service switches to the shared cache file and merges in this
			// activity's own cache file.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			
			// tell the cache service to change cache files as needed
			cacheService.changeFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio247774_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheInfoHolder = null;
		}
	};
	
	/**
	 * Each timer tick toggles the time label, which produces the blinking shown while paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeView != null) {
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Copies the service position into the seek bar and time label, then reposts itself every 1000
	 * ms only while the service is playing, so a pause or stop ends the loop by itself.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means no position is available; the label then shows 0:00.
					int seek = audioService.getPosition();
					if (seek != -1) {
						seekBar.setProgress(seek);
						setTimeText(TimeFormatter.format(seek));
					}
					else {
						seekBar.setProgress(seek);
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					int seek = audioService.getPosition();
					if (seek != -1) {
						setTimeText(TimeFormatter.format(seek));
					}
					else {
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	@Override
	public final void onTrackClick(int adapterPosition) {
		if (adapterPosition < 0) {
			return;
		}
		
		playTrackAt(adapterPosition);
		
		buildAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override	
	public final void onCreateTrackContextMenu(ContextMenu menu, int adapterPosition) {
		if (playlist != null) {
			if (playlist.isValidIndex(adapterPosition)) {
				AudioItem item = playlist.getItem(adapterPosition);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				// The ringtone entry also requires telephony hardware.
				if (canSetRingtone && hasTelephony()) {
					menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
				}
				if (canSetNotificationSound) {
					menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
				}
				if (canSetAlarmSound) {
					menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (canShare) {
					menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio247774_activity_title);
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
					setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands this playlist to the service and starts it with the play action, the
				// current index (0 without a playlist) and player type 3.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent iPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				iPlay.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				iPlay.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
				startService(iPlay);
				
				buildAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// Previous and next go to the service only when it holds this playlist. Otherwise they
			// just move the local selection and redraw the rows, without starting playback.
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
			// SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist it starts from
			// OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
			case OFF:
				mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int adapterPosition = item.getItemId();
		if (adapterPosition == -1) {
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId()) {
		case 1: // ringtone
			if (canSetRingtone) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, adapterPosition);
				}
				else {
					requestWriteSettingsPermission(1, adapterPosition);
				}
			}
			return true;
		case 2: // notification sound
			if (canSetNotificationSound) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, adapterPosition);
				}
				else {
					requestWriteSettingsPermission(2, adapterPosition);
				}
			}
			return true;
		case 3: // alarm sound
			if (canSetAlarmSound) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, adapterPosition);
				}
				else {
					requestWriteSettingsPermission(3, adapterPosition);
				}
			}
			return true;
		case 4: // share
			if (canShare) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem track = playlist.getItem(adapterPosition);
					if (track != null) {
						// The share text comes from the track's own metadata, with the station
						// name as fallback text.
						String p = buildNowPlayingText(track);
						if (p.length() == 0) {
							p = getString(R.string.listening_to, StationNames.getName(this, accentColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, p);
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
				}
			}
			return true;
		case 6: // track info
			if (playlist != null) {
				AudioItem track = playlist.getItem(adapterPosition);
				if (track != null) {
					track.type.isLiveStream();
					trackInfoItem = track;
					// Only records the item; onPrepareDialog for the progress dialog then starts
					// the matching info task.
					showDialog(DIALOG_PROGRESS);
				}
			}
			return true;
		case 11: // cache this track (add to cache)
			if (playlist != null) {
				AudioItem track = playlist.getItem(adapterPosition);
				if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
					// Builds a PendingIntent that plays this row in this playlist once the
					// download completes. It carries a second PendingIntent that makes the
					// playlist manager load Radio247774_playlist.json. Separate IdGenerator
					// request codes keep the two PendingIntents from replacing each other.
					int requestCode = IdGenerator.next();
					Intent playIntent = new Intent("com.fennenix.maneledemanele.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", adapterPosition);
					playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
					playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID", playlist.id);
					playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
							Radio247774_PlaylistManager.getActionPrefix());
					
					String title = track.title;
					if ((title != null) && !title.isEmpty()) {
						playIntent.putExtra("com.fennenix.maneledemanele.extra.TITLE", title);
					}
					
					Intent loadIntent = Radio247774_PlaylistManager
							.createLoadIntent(this, "Radio247774_playlist.json");
					playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingIntent == null) {
						Toast.makeText(this, 
								R.string.error_unable_to_start_audio_service, 
								Toast.LENGTH_LONG).show();
						return true;
					}
					// Uses the bound cache service when available, otherwise sends an equivalent
					// DOWNLOAD intent to AudioCacheService.
					if (cacheService != null) {
						// add the item to the cache, and play it once downloaded
						cacheService.startDownload(track.uri, false, true, pendingIntent);
					}
					else {
						Intent downloadIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", track.uri);
						downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(downloadIntent);
					}
					break;
				}
			}
			return true;
		case 12: // download this track
			if (playlist != null) {
				AudioItem track = playlist.getItem(adapterPosition);
				if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.downloadFile(track.uri);
					}
					else {
						Intent downloadIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", track.uri);
						downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			return true;
		case 13: // cancel this download
			// Cancelling needs the bound cache service; there is no intent fallback here.
			if ((playlist != null) && (cacheService != null)) {
				AudioItem track = playlist.getItem(adapterPosition);
				if (track != null) {
					cacheService.cancelDownload(track.uri);
				}
			}
			return true;
		case 14: // play this download
		case 15: // play this track
			playTrackAt(adapterPosition);
			break;
		case 16: // pause this track
			if ((audioService != null) && (playlist != null) 
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return true;
		case 17: // stop this track
			if ((audioService != null) && (playlist != null) 
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;
		case 18: // reset the progress of this track
			// The current track is stopped before its saved progress is set to 0. Other tracks
			// only have their progress reset, which needs the cache service. Rows are redrawn when
			// a reset path ran.
			if ((audioService != null) && (playlist != null)) {
				boolean causedProgressChange = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(adapterPosition), 0);
					}
					causedProgressChange = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(adapterPosition), 0);
					causedProgressChange = true;
				}
				
				if (causedProgressChange) {
					// if caused progress reset, notify the UI
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		case 19: // uncache this track (remove from cache)
			if (playlist != null) {
				AudioItem track = playlist.getItem(adapterPosition);
				if (track != null) {
					if (cacheService != null) {
						cacheService.deleteFromCache(track.uri);
					}
					else {
						Intent deleteIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", track.uri);
						startService(deleteIntent);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		
		buildAnalyticsEventName();
		getActivityTitleForAnalytics();
		
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The local broadcast manager is also used by onStart and onStop to register and
		// unregister receivers.
		lbm = LocalBroadcastManager.getInstance(this);
		
		// set the activity title
		setToolbarTitle(R.string.Radio247774_activity_title);
		
		// find and inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// Without the stub, the control buttons below are simply not found and stay unwired.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// initialize UI Controls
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
		
		// The layout must contain R.id.recycler; later code dereferences recyclerView without a
		// null check.
		recyclerView = ((RecyclerView) findViewById(R.id.recycler));
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Only the first creation picks the default, since -1 marks the unset value.
		if (accentColor == -1) {
			accentColor = StationNames.getDefaultNameId(this);
		}
		
		// displayTrackInfo is true when the info dialog was showing or an info fetch was in
		// progress at save time; it decides how old a cached playlist may be.
		boolean displayTrackInfo = false;
		// restore the previous instance state
		if (savedInstanceState != null) {
			// has the user been viewing or loading track info?
			// (we'll know by either the ShowingTrackInfo or GettingTrackInfo
			// flags being set in the Bundle)
			displayTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = displayTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				displayTrackInfo = true;
			}
			
			// if a track info dialog was showing, have its data available
			// on rotate
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// get the saved title status string
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			// Restores whether the refresh spinner should run once the menu exists, and whether
			// the refresh action is kept.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		boolean launchedFromNotification = false;
		// get launching intent data
		Intent intent = getIntent();
		if (intent != null) {
			// The notification flag matters because a launch from a notification must not
			// auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		// Example: after rotation, savedInstanceState is non-null, so autoPlayPending is false and
		// any AutoPlayTrack extra is discarded rather than replayed.
		autoPlayPending = ((savedInstanceState == null) && !launchedFromNotification);
		if (!autoPlayPending) {
			autoPlayTrack = -1;
		}
		
		// While the manager is still loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		boolean gettingPlaylist = Radio247774_PlaylistManager.isLoadingOrExpanding(this);
		if (!gettingPlaylist) {
			// 24 * 60 * 60 * 1000L is 86,400,000 ms.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio247774_track_types, R.array.Radio247774_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// while track info is shown or loading, load any saved copy;
				// otherwise load a saved copy only if it's less than 24 hours old
				loadPlaylistCached((showingTrackInfo || displayTrackInfo) ? 0 : (24 * 60 * 60 * 1000L));
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with assets under the given folder, so no manager round trip is needed.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio247774/radio_playlist_838973_340820_247774";
				Playlist.PlaylistExpander loaded = expander.withResources(this, 
						R.array.Radio247774_track_files, 
						R.array.Radio247774_track_titles, 
						R.array.Radio247774_track_descriptions, 
						R.array.Radio247774_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				// The class name serves as the playlist id, matching the id refreshPlaylist uses.
				loaded.id = getClass().getName();
				playlist = loaded.build();
				updatePlaylistView();
			}
		}
		else {			
			// set the source only on first run, as the playlist may have already been
			// modified from its original state by a background service; a second run 
			// can be identified by the presence of savedInstanceState
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, 
						R.array.Radio247774_track_types, R.array.Radio247774_track_files);
			}
			
			// if the manager service is expanding the list, start the spinner rotating
			// on the refresh action (the receiver will stop the spinner when the expand
			// is complete)
			if (Radio247774_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// set the audio stream to music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// display an ad
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
		
		// The display may be absent, so lastRotation stays -1 then.
		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (d != null) {
			lastRotation = d.getRotation();
		}
		
		// -1 makes applyToolbarColors read the text color from the toolbar theme.
		applyToolbarColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Clearing the flag keeps a rotation from restoring a dismissed
							// dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			return builder.create();
		case DIALOG_PROGRESS:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the task, forgets the item so it is
					// not saved and refetched, and removes the dialog.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}		
		// If needRefresh turns true later, the menu must be rebuilt before refreshItem exists.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Calls the superclass's three-argument overload with the same inflater and menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}
	
	@Override
	protected void onDestroy() {
		// The running info task is cancelled so it does not call back into a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			savePlaybackState();
			refreshPlaylist();
			buildAnalyticsEventName();
			getActivityTitleForAnalytics();
			consumed = true;
			break;
		case R.id.share:
			// share what's playing now, or never-played default 
			String m = "";
			// The service's now-playing text is used unless it is empty or the no-track string,
			// and a remote current item adds its URI. Example: text "Song" with a remote URI
			// yields the listening_to text for "Song", a space, then the URI.
			if ((audioService != null) && audioService.hasCurrentTrack()) {
				String s = audioService.getNowPlayingText();
				if ((s != null) && (s.length() > 0) && !s.equals(getString(R.string.no_track))) {
					m = getString(R.string.listening_to, s);
				}
				AudioItem current = audioService.getCurrentItem();
				if ((current != null) && current.isRemote()) {
					if (m.length() > 0) {
						m += " ";
					}
					m += current.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				m = buildNowPlayingText(playlist.getCurrentItem());
			}
			// With nothing to share, the station name is used instead.
			if (m.length() == 0) {
				m = getString(R.string.listening_to, StationNames.getName(this, accentColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, m);
			startActivity(intent);
			consumed = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			consumed = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		default:
			break;
		}
		if (!consumed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Nothing is filled unless showTrackInfo has set the flag and the dialog view exists.
			if (!showingTrackInfo || (trackInfoView == null)) {
				break;
			}
			TextView dialogText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (dialogText != null) {
				String dialogItem = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) 
						? trackInfoTitle : getString(R.string.track_has_no_title);
				dialogText.setText(dialogItem);
			}
			
			View header = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			dialogText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Artist, album, year, stream info and description all follow the same rule: heading,
			// divider and text are shown together when the value is non-empty and hidden with GONE
			// otherwise.
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (dialogText != null) {
					dialogText.setText(trackInfoArtist);
					dialogText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (dialogText != null) {
					dialogText.setVisibility(View.GONE);
				}
			}
			
			header = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			dialogText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (dialogText != null) {
					dialogText.setText(trackInfoAlbum);
					dialogText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (dialogText != null) {
					dialogText.setVisibility(View.GONE);
				}
			}
			
			header = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			dialogText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (dialogText != null) {
					dialogText.setText(trackInfoYear);
					dialogText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (dialogText != null) {
					dialogText.setVisibility(View.GONE);
				}
			}
			
			header = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			dialogText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (dialogText != null) {
					dialogText.setText(trackInfoShoutcast);
					dialogText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (dialogText != null) {
					dialogText.setVisibility(View.GONE);
				}
			}
			
			header = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			dialogText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (dialogText != null) {
					dialogText.setText(trackInfoDescription);
					dialogText.setVisibility(View.VISIBLE);
					
					// The scroll is posted so it runs after layout; scrolling before the text is
					// measured would have no effect.
					final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroller != null) {
						scroller.post(new Runnable() {
							@Override
							public void run() {								
								scroller.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (dialogText != null) {
					dialogText.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_PROGRESS:
			// Copied to a final local so the runnables and task listeners see this item even if
			// the field changes.
			final AudioItem trackItem = trackInfoItem;
			if (trackItem == null) {
				// A missing item, for instance after its fetch was cancelled, posts the error
				// runnable instead of starting a task.
				if (uiHandler != null) {
					uiHandler.post(new Radio247774_TrackInfoError(this));
				}
				break;
			}
			
			// A live stream is queried only when its URL differs from lastBadUrl; otherwise the
			// dialog shows immediately with an empty result.
			if (trackItem.type.isLiveStream()) {
				if (isNewBadUrl(trackItem.uri)) {
					trackInfoItem = trackItem;
					StreamInfoTask streamTask = new StreamInfoTask(new Radio247774_StreamInfoListener(this, trackItem));
					pendingTask = streamTask;
					streamTask.execute(trackItem.uri);
				}
				else {
					showTrackInfo(trackItem, TrackResult.empty());
				}
				break;
			}
			
			// Non-stream tracks use the track info listener; assets and remote files differ only
			// in the task and its input.
			trackInfoItem = trackItem;
			TrackInfoCallback infoListener = new Radio247774_TrackInfoListener(this, trackItem);
			// Assets are opened from the playlist folder. Example: folder "a" and uri "b.mp3" open
			// "a/b.mp3", and a null or empty folder opens "b.mp3".
			if (trackItem.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(infoListener);
				pendingTask = assetTask;
				
				try {
					String subPath = trackItem.uri;
					String folder = (playlist != null) ? playlist.folder : null;
					final String trackPath = (folder != null) && !"".equals(folder) 
							? (folder + "/" + subPath) : subPath;
					assetTask.execute(getAssets().openFd(trackPath));
				}
				catch (IOException e) {
					e.printStackTrace();
					pendingTask = null;
					trackInfoItem = null;
					if (uiHandler != null) {
						uiHandler.post(new Radio247774_ShowItemInfo(this, trackItem));
					}
					return;
				}
			}
			else {
				// Any other track is fetched by URI in a remote info task.
				RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
				pendingTask = remoteTask;
				remoteTask.execute(trackItem.uri);
			}
			break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, 
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) 
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				saveAudioAsRingtoneType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) 
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				saveAudioAsRingtoneType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) 
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				saveAudioAsRingtoneType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// Pending state is cleared after every result, whether granted, denied, or handled by the
		// superclass.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdHelper.refresh();
			
			PlaylistStatus status = Radio247774_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistCached(24 * 60 * 60 * 1000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// if getting track info, save the item
		if (trackInfoItem != null) {
			// Saving the item lets onCreate treat an info fetch that was in progress as track info
			// to display.
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadUrl);
		
		// if showing track info, save it
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is written only while the dialog is showing; onCreate reads it with a
		// default of 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					trackInfoScrollY = v.getScrollY();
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
		
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// bind to the audio service, if not already bound
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			
			Intent intent = new Intent("com.fennenix.maneledemanele.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when its field is null, and onStop nulls the fields
		// after unregistering, so registrations never pile up.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.broadcast.STATE_CHANGED");
			filter.addAction("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED");
			filter.addAction("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED");
			filter.addAction("com.fennenix.maneledemanele.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				lbm.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				lbm.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.Radio247774.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fennenix.maneledemanele.Radio247774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fennenix.maneledemanele.Radio247774.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fennenix.maneledemanele.Radio247774.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fennenix.maneledemanele.Radio247774.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				lbm.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// On the very first start the service is not connected yet, so this does nothing until
		// onServiceConnected repeats it.
		updatePlaybackUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Skipped while the manager is saving or expanding, so a running job is not overlapped.
		if (playlistExpandable && !Radio247774_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// A running cache sync is cancelled so it does not redraw a stopped activity.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// unbind the service
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// unregister any receivers
		if (audioReceiver != null) {
			lbm.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			lbm.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			lbm.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Nulling trackTitleView makes the next updatePlaybackUi set the title again.
		trackTitleView = null;
		seekBar = null;		
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int backColor, int textColor) {
		// only update the controls background if we got a non-default value
		if (backColor != -1) {
			toolbarColor = backColor;
			LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
			if (llControls != null) {
				llControls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColors(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Builds "title (artist, album, year)", leaving out empty parts. Example: title "T", artist
	 * "A", no album, year "Y" gives "T (A, Y)". Remote items add a space and the URI, and an
	 * untitled item uses its URI alone. The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String op = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				// The parenthesis is added only when at least one of artist, album or year is
				// present.
				if (hasArtist || hasAlbum || hasYear) {
					String text = title + " (";
					
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					}
					else {
						if (hasAlbum) {
							text += album;
							if (hasYear) {
								text += ", " + year;
							}
						}
						else if (hasYear) {
							text += year;
						}
					}
					
					title = text + ")";
				}
				
				if (item.isRemote()) {
					op = ((title.length() > 0) ? title + " " : title) + item.uri;
				}
				else {
					op = title;
				}
			}
			else {
				if ((item.uri != null) && (item.uri.length() > 0)) {
					op = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, op);
	}
	
	/**
	 * Returns "radio_event".
	 */
	private static String buildAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Activity-independent preferences holding PLAYLIST_MODE and REPEAT_MODE, unlike
	 * getPreferences, which stores this activity's list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.fennenix.maneledemanele.AudioActivity", MODE_PRIVATE);
	}	
	
	/**
	 * Records the request and then needs write-external-storage permission. Without it, the user
	 * sees either a rationale dialog or the system prompt, and onRequestPermissionsResult finishes
	 * the job. With it, the sound is saved at once and the pending state cleared.
	 */
	private void setRingtoneWithPermission(int permissionRequestCode, int trackIndex) {
		pendingRequestCode = permissionRequestCode;
		pendingRingtoneType = trackIndex;
		
		// The storage permission request reuses permissionRequestCode as its request code, so
		// codes 1 to 3 reach onRequestPermissionsResult unchanged.
		if (ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED) {
			// must request write storage permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// explain why
				DialogInterface.OnClickListener lsn = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio247774.this, 
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				};
				
				DialogInterface.OnCancelListener clsn = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				
				showConfirmDialog(getString(R.string.file_save_permission_request), lsn, clsn);
				return;
			}
			
			// pendingRequestCode and pendingRingtoneType are used in the response
			ActivityCompat.requestPermissions(this, 
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
					permissionRequestCode);
			return;
		}
		
		// Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; other codes
		// save nothing.
		switch (permissionRequestCode) {
		case 1:
			saveAudioAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			saveAudioAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			saveAudioAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}
	
	/**
	 * Stores the pending request and asks the user to allow system settings writes. OK opens the
	 * system write-settings screen with request code 50, and any other choice or cancel drops the
	 * request.
	 */
	private void requestWriteSettingsPermission(int permissionRequestCode, int trackIndex) {
		pendingRequestCode = permissionRequestCode;
		pendingRingtoneType = trackIndex;
		
		int resId = R.string.write_settings_permission_request;
		
		DialogInterface.OnClickListener lsn = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// ACTION_MANAGE_WRITE_SETTINGS expects a package URI to open this app's own
					// permission page.
					intent.setData(Uri.parse("package:com.fennenix.maneledemanele"));
					startActivityForResult(intent, 50);
					// execution continues in onActivityResult
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		};
		
		DialogInterface.OnCancelListener clsn = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		
		showConfirmDialog(getString(resId), lsn, clsn);
	}
	
	/**
	 * The same click listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener lsn, DialogInterface.OnCancelListener clsn) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, lsn)
				.setNegativeButton(android.R.string.cancel, lsn)
				.setOnCancelListener(clsn)
				.create().show();
	}
	
	/**
	 * Called by the info task listeners. It clears pending state at once and then posts the dialog
	 * update to the UI thread, where the progress dialog is removed and the info dialog filled and
	 * shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		pendingTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS);
					
					String html;
					// TrackResult.empty() is compared by identity; a null or empty result shows
					// the item title and description only.
					if ((result != null) && (result != TrackResult.empty())) {
						String sep = System.getProperty("line.separator");
						// Example: item title "Station" and song title "Song" give "Station", a
						// blank line, then "Song".
						trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title 
								+ sep + sep + result.getSongTitle() : item.title;
						// Joins online or offline status, current and unique listeners, peak
						// listeners, max listeners and bitrate, one per line, into the stream info
						// section.
						html = getString(
								(result.online != 0) 
								? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ sep + getString(R.string.metadata_current_listeners, 
										Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + sep
								+ getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + sep
								+ getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + sep
								+ getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
					}
					else {
						trackInfoTitle = item.title;
						html = "";
					}
					
					trackInfoShoutcast = html;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewBadUrl(item.uri);
				}
			});
		}
	}
	
	/**
	 * True only for a non-null URL that differs from lastBadUrl; a null URL gives false.
	 */
	private boolean isNewBadUrl(String url) {
		return (url != null) && !url.equals(lastBadUrl);
	}
	
	/**
	 * Requires the bound cache service and a non-empty name, and then checks that the cached path
	 * exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getCachedPath(fileName)).exists();
	}
	
	/**
	 * Hands newPlaylist to the service while keeping the service's track selected. Callers have
	 * already stored newPlaylist in the playlist field. When the service has no playlist,
	 * newPlaylist is set directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureInitialized();
				// Index repair runs only when the service's playlist does not match the activity's
				// playlist.
				if (!current.matches(playlist)) {
					// A service playing an unrelated playlist is left alone.
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// keep the track the service is on selected in the new playlist
					int index = current.getCurrentIndex();
					// The service's index is trusted only if it still points at the service's
					// current item. Otherwise the item is searched in the new list, first as an
					// item and then by URI. An index that is not found stays -1 and is not
					// applied.
					if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so rows can reflect whether the service is playing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Devices without a TelephonyManager count as having telephony; only a reported
	 * PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Before API 23 (M) writing settings needs no runtime grant, so this returns true there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	/**
	 * True whenever the service holds this same playlist, whether it is playing, paused or
	 * stopped; receivers and controls use it to ignore other players.
	 */
	private boolean isPlaylistPlaying() {
		if ((audioService != null) && (playlist != null)) { 
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		else {
			return false;
		}
	}
	
	/**
	 * The pause button shows only when playback is on and the service is on this playlist;
	 * otherwise the play button shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean justPlaying = playing ? isPlaylistPlaying() : false;
		
		// Play Button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(justPlaying ? View.GONE : View.VISIBLE);
		}
		
		// Pause Button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(justPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	private void stopBlinking() {
		if ((blinkTimer != null) && (timeView != null)) {
			blinkTimer.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The seek bar is optional in the layout; the time label is reset either way.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	
	/**
	 * Expands the refresh action view to show progress. Without the menu item yet, the request is
	 * stored in refreshAnimating and started by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		}
		else {
			// start once the menu item is available
			refreshAnimating = true;
		}
	}
	
	/**
	 * Always clears the deferred flag, so a stop before the menu exists cancels a pending start.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}
	
	/**
	 * Syncs title, time, progress loop and buttons, but only while the service holds this
	 * playlist.
	 */
	private void updatePlaybackUi() {
		int seek;
		
		if ((audioService != null) && isPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				// The title is set only when the cached view reference is null, which happens
				// after onStop or playTrackAt.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				seek = audioService.getPosition();
				if (seek != -1) {
					setTimeText(TimeFormatter.format(seek));
				}
				else {
					setTimeText("0:00");
				}
				
				// Starts the one-second progress loop; the loop stops itself when playback ends.
				if (audioService.isPlaying() && (timeView != null)) {
					timeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Publishes the playlist through the manager's static setCurrentPlaylist and then asks the
	 * manager to save it to Radio247774_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.fennenix.maneledemanele.Radio247774.PlaylistManager.action.SAVE", null, 
				this, Radio247774_PlaylistManager.class);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247774_playlist.json");
		// Must precede startService so the manager finds this playlist when the request runs.
		Radio247774_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Selects the track and asks the service to play that index. Nothing is sent without an
	 * adapter item or a service. If the service is unbound, it binds again and leaves the UI
	 * update to onServiceConnected.
	 */
	private void playTrackAt(int trackNumber) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNumber);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter item, not the playlist, decides whether the index is playable.
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackNumber) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", trackNumber);
			startService(intent);
			trackTitleView = null;
			// Rebinding with the play intent lets onServiceConnected refresh the UI once
			// connected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}
	
	/**
	 * Stores the first fully visible row (NO_POSITION becomes 0), plus the playlist's player state
	 * and current index, in this activity's own preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
	
	/**
	 * Creates or updates the adapter, restores the saved scroll row, and then performs a pending
	 * auto-play under the same stopped-or-paused-elsewhere rule used in onServiceConnected.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			int layout = R.layout.audio_list_row_radio247774;
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, layout));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// The saved row is restored even for a new playlist, defaulting to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// Without a service, the auto-play flags stay set for onServiceConnected to handle.
		if ((playlist == null) || (audioService == null)) {
			return;
		}
		
		// The explicit track is consumed here whether or not playback was allowed.
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else {
			// Returns early when nothing is pending; autoPlayPending is cleared only after a check
			// has run.
			if (!autoPlayPending) {
				return;
			}
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrackAt(0);
			}
		}
		autoPlayPending = false;
	}
	
	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAgeMilliseconds;
	 * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistCached(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.fennenix.maneledemanele.Radio247774.PlaylistManager.action.LOAD", null, 
				this, Radio247774_PlaylistManager.class);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247774_playlist.json");
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}
	
	/**
	 * Publishes a fresh template with the current shuffle mode, repeat OFF and the class-name id,
	 * then asks the manager to expand it from the resource arrays and save afterwards. It starts
	 * the spinner, which stops on PLAYLIST_EXPANDED or an expand error.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.fennenix.maneledemanele.Radio247774.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Radio247774_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio247774/radio_playlist_838973_340820_247774";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// use the name of the calling class to differentiate calling activities
		expander.id = getClass().getName();
		// The template must be published before the EXPAND request is started.
		Radio247774_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247774_track_files);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247774_track_titles);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247774_track_descriptions);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247774_track_types);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247774_playlist.json");
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();
	}
	
	/**
	 * Applies the mode to both the local and the service playlist and persists it, so
	 * getShuffleMode returns it from then on.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}
	
	/**
	 * A saved PLAYLIST_MODE wins, then the local playlist, then the service, then SEQUENTIAL. A
	 * saved name that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		// A null preference falls through to the other sources.
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Repeat mode is pushed to the service and the local playlist and persisted as REPEAT_MODE,
	 * which the playlist receivers apply to every loaded or expanded list.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}
	
	/**
	 * One Toast is reused, so quick repeated taps replace the text instead of queuing toasts.
	 */
	private void showToast(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(msg);
				statusToast.show();
			}
		}
	}
	
	/**
	 * statusText mirrors the title so it survives rotation through the instance state.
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
	
	private void setTimeText(String timeString) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(timeString);
		}
	}
	
	/**
	 * With -1, the text color comes from the toolbar theme; otherwise the given color is used.
	 * Play, pause and stop are tinted with SRC_IN, and the title and time labels get the same
	 * color.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			// no color given, use the toolbar theme's text color
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			textColor = color;
		}
		
		iconColor = textColor;
		
		// iconColor starts as the text color and takes the theme's accent color when a toolbar
		// theme resolves.
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			iconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
		}
		
		// Apply color to small play, pause, stop buttons
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}			
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}		
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Requires mounted external storage and a valid track. It refuses live streams, and ringtones
	 * on devices without telephony, then hands the item, folder and type to SetRingtoneService,
	 * whose result arrives at SetRingtoneReceiver.
	 */
	private void saveAudioAsRingtoneType(int trackNumber, int type) {
		String state = Environment.getExternalStorageState(); 
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackNumber)) {
					item = playlist.getItem(trackNumber);
				}
				if (item != null) {
					// A live stream has no file to save, so the user is told which sound type
					// could not be set.
					if (item.type.isLiveStream()) {
						int resId = R.string.unable_to_set_live_stream;
						Toast.makeText(this, 
								getString(resId, getRingtoneTypeName(type)), 
								Toast.LENGTH_LONG).show();
						return;
					}
					
					// Without telephony only the ringtone type is refused; notification and alarm
					// sounds still go ahead.
					if (!hasTelephony()) {
						if (type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, 
									R.string.unable_to_set_ringtone_on_wifi, 
									Toast.LENGTH_LONG).show();
							return;
						}
					}
					
					// The playlist folder is sent so the service can locate asset tracks.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			int resId = R.string.unable_to_set_no_external_storage;
			Toast.makeText(this, 
					getString(resId, getRingtoneTypeName(type)), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Accepts only the three RingtoneManager types used here and throws IllegalArgumentException
	 * for any other.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	
	/**
	 * Receiver to monitor result of setting ringtone.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.fennenix.maneledemanele.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Receiver to monitor changes to playback status broadcast from 
	 * the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// if we're not playing tracks from this playlist,
			// this broadcast pertains to another player, so
			// ignore it
			if (!isPlaylistPlaying()) {
				return;
			}
			
			if ("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");
				intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must name a PlaybackState constant; valueOf throws for a null or
				// unknown string.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing shows the new title, switches to pause, stops blinking and zeroes the
				// progress for the new track.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					// update the controls to show that the
					// track can be stopped
					updatePlayPauseButtons(true);
					stopBlinking();
					
					if (seekBar != null) {
						// reset the seekbar to initial for a new track
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				// Stopped resets progress and buttons and blanks the title, unless it already
				// reads as no track.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					
					// clear the track title if not already showing "no track"
					if ((statusText != null) 
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Playing restarts the progress loop through updatePlaybackUi.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused shows the play button and blinks the time label.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}			
				// Every state change redraws the rows so each row's state indicator follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing SEEK_POSITION extra counts as 0.
				if (seekBar != null) {
					int seek = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(seek);					
					setTimeText(TimeFormatter.format(seek));
				}
				else {
					int seek = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seek));
				}
			}
			else if ("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no-track string. With the service stopped, new text
				// blanks the title unless it already reads as no track.
				String nowPlaying = intent.getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if ((statusText != null)
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.fennenix.maneledemanele.broadcast.ERROR".equals(action)) {
				// Service errors replace the track title; a null message is ignored.
				final String errorMessage = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Receives broadcasts from the Radio247774_PlaylistManager service
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.fennenix.maneledemanele.Radio247774.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist ps;
				
				// autoPlay is decided before the field is replaced, because isSamePlaylist compares
				// against the playlist shown until now. Reordering this would always compare the
				// new list with itself.
				boolean autoPlay = false;
				// autoPlay is true when the service has no playlist or already holds this one, and
				// only when audioService is non-null, which makes the dereference below valid.
				if (audioService != null) {
					ps = audioService.getPlaylist();
					if ((ps == null) || ps.isSamePlaylist(playlist)) {
						autoPlay = true;
					}
				}
				
				// A loaded playlist gets the saved repeat mode and the current shuffle mode,
				// whatever was saved with it.
				Playlist.RepeatMode rmd = Playlist.RepeatMode.valueOf(
						getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode smd = getShuffleMode();
				// Counterpart of setCurrentPlaylist: the manager hands over the loaded list
				// through this static accessor.
				ps = Radio247774_PlaylistManager.getCurrentPlaylist();
				if (ps != null) {
					playlist = ps;
					playlist.repeatMode = rmd;
					playlist.shuffleMode = smd;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					
					// The loaded list is saved again right away so the saved file carries the
					// modes just applied.
					savePlaylist();
					
					// A service that was idle or on this list is pointed at the new instance.
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updatePlaybackUi();
					
					if ((audioService != null) 
							&& isPlaylistPlaying() 
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			}
			else if ("com.fennenix.maneledemanele.Radio247774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy exists, for instance one that is too old or missing, so the
				// playlist is expanded from scratch.
				refreshPlaylist();
			}
			else if ("com.fennenix.maneledemanele.Radio247774.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except nothing is saved here, because the EXPAND
				// request already asks the manager to save after expanding.
				Playlist ps;
				
				boolean autoPlay = false;
				if (audioService != null) {
					ps = audioService.getPlaylist();
					if ((ps == null) || ps.isSamePlaylist(playlist)) {
						autoPlay = true;
					}
				}
				
				Playlist.RepeatMode rmd = Playlist.RepeatMode.valueOf(
						getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode smd = getShuffleMode();
				ps = Radio247774_PlaylistManager.getCurrentPlaylist();
				if (ps != null) {
					playlist = ps;
					playlist.repeatMode = rmd;
					playlist.shuffleMode = smd;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				// only on expand will refresh be reset
				stopRefreshAnimation();
			}
			else if ("com.fennenix.maneledemanele.Radio247774.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.fennenix.maneledemanele.Radio247774.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expand error stops the spinner; load and save errors leave the UI
				// unchanged.
				String sp = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");
				if (sp != null) {
					switch (PlaylistStatus.valueOf(sp)) {
					case ERROR_LOADING:
					case ERROR_SAVING:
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
	 * Background reconciliation of the cache service's records with files on disk and with the
	 * service's playback state. The activity field must be set before execute, and the Boolean
	 * result tells onPostExecute whether rows need a redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		
		/**
		 * Back reference to the owning activity, read on the background thread.
		 */
		Radio247774 activity;
		
		@Override
		protected final Object doInBackground(Object... params) {
			// Stays false unless a record was changed or the current track's status was set.
			boolean needsUpdate = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				// cacheDirIsAvailable takes NetworkState.isWifi() and downloadsAreEnabled takes
				// NetworkState.isConnected(); a cached file counts only when the first is true.
				boolean cacheDirIsAvailable = NetworkState.isWifi();
				boolean downloadsAreEnabled = NetworkState.isConnected();
				
				if (activity.audioService != null) {
					// is this the current playlist? get its current item
					boolean isCurrentPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() is used instead
					// of null for the isSameAs comparisons below.
					AudioItem currentItem = isCurrentPlaylist 
							? activity.audioService.getCurrentItem() 
									: AudioItem.empty();
					
					int trackCount = activity.playlist.size();
					// Checks isCancelled on every iteration so onStop's cancel ends the loop
					// early.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						
						boolean isCurrentTrack = item.isSameAs(currentItem);
						
						// check current cache data 
						if (activity.cacheService.isTracked(uri)) {
							// A completed record whose file is missing, or that fails the
							// availability flag, is marked incomplete.
							CacheItem cacheItem = activity.cacheService
									.getCacheItem(uri);
							// Example: a completed record with no file on disk is set not
							// completed and flags a redraw. A DOWNLOADED record that is not
							// completed becomes completed if its file exists, or NONE otherwise.
							if (cacheItem.completed) {
								if (!(cacheDirIsAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.cacheService.setCompleted(uri, false);
									needsUpdate = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheDirIsAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									// show as completed
									activity.cacheService.setCompleted(uri, true);
								}
								else {
									// show normal
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								needsUpdate = true;
							}
							
							// check the cache state
							CacheItem.CacheState status = cacheItem.state;
							// Queued items start downloading only while connected, and never for
							// live streams or items that are not downloadable.
							if (downloadsAreEnabled 
									&& (status == CacheItem.CacheState.QUEUED)) {
								// this one is queued for downloading
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.uri);
								}
							}
							else if (((status == CacheItem.CacheState.PLAYING) 
									|| (status == CacheItem.CacheState.STREAMING))
									&& (!isCurrentPlaylist || !isCurrentTrack)) {
								// A row still marked PLAYING or STREAMING that is not the
								// service's current track is set to STOPPED.
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								needsUpdate = true;
							}
						}
						
						// set current track to playing or paused
						if (isCurrentPlaylist && isCurrentTrack) {
							// The current track becomes STREAMING, PLAYING or PAUSED from the
							// service. If the service is neither playing nor paused, the row is
							// left untouched.
							CacheItem.CacheState status;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									status = CacheItem.CacheState.STREAMING;
								}
								else {
									status = CacheItem.CacheState.PLAYING;
								}
							}
							else if (activity.audioService.isPaused()) {
								status = CacheItem.CacheState.PAUSED;
							}
							else {
								continue;
							}
							activity.cacheService.setStatus(uri, status);
							needsUpdate = true;
						}
					}
				}
				else {
					// Without a service, only completion flags are reconciled; playback statuses
					// are left as they are.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						
						// check current cache data 
						if (activity.cacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.cacheService
									.getCacheItem(uri);
							// A completed record stays only when its file is available; otherwise
							// it is marked incomplete.
							if (cacheItem.completed) {
								if (cacheDirIsAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setCompleted(uri, false);
							}
							else {
								// Records that are neither completed nor DOWNLOADED need no change
								// here.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheDirIsAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									// show as completed
									activity.cacheService.setCompleted(uri, true);
								}
								else {
									// show normal
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							needsUpdate = true;
						}
					}
				}
			}
			// Boxed for the generic Object result type; onPostExecute unboxes it.
			return new Boolean(needsUpdate);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updatedUI = (Boolean) result;
			
			// updatedUI is unboxed here, relying on doInBackground never returning null.
			if (!isCancelled() && updatedUI && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
	}
	
}

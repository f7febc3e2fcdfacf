/*
 * Plays one track at a time on a MediaPlayer created for it, taking tracks from the held Playlist
 * by index. Commands arrive as started-service intents; every state, position, track, text and
 * error change goes out as a local broadcast, and setState also mirrors the state into the
 * playlist and keeps the foreground notification in step. A PLAY for a playlist the service does
 * not hold, or holds only in its pre-expansion form, is parked until a playlist manager's static
 * hook delivers the list on the main thread. MediaPlayer callbacks from a player already replaced
 * are ignored.
 */
package com.fennenix.maneledemanele;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the items of a Playlist with MediaPlayer: remote files and live streams by URL, and
 * assets under the playlist's folder. Stations bind to it, hand it their playlist, command it
 * with the action intents below and follow it through its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from the data-source call until onPrepared; in Stopped no player is held.
	 */
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	/**
	 * Exposed through the getXxxAction methods so stations can build command intents.
	 */
	private static final String ACTION_PLAY = "com.fennenix.maneledemanele.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.fennenix.maneledemanele.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.fennenix.maneledemanele.audio.action.STOP";
	private static final String ACTION_NEXT = "com.fennenix.maneledemanele.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.fennenix.maneledemanele.audio.action.PREVIOUS";

	private static final String EXTRA_PLAYER_TYPE = "com.fennenix.maneledemanele.extra.PLAYER_TYPE";
	private static final String EXTRA_TRACK_INDEX = "com.fennenix.maneledemanele.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.fennenix.maneledemanele.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.fennenix.maneledemanele.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.fennenix.maneledemanele.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.fennenix.maneledemanele.extra.ERROR_MESSAGE";

	/**
	 * Every broadcast goes through send, which adds CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.fennenix.maneledemanele.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.fennenix.maneledemanele.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.fennenix.maneledemanele.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.fennenix.maneledemanele.broadcast.ERROR";

	/**
	 * Created in onCreate from Android O on.
	 */
	private static final String NOTIFICATION_CHANNEL = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' static hooks. */
	private static WeakReference<AudioService> instance = new WeakReference<AudioService>(null);
	/**
	 * Lets the static hooks, called on worker threads, touch the service's fields only on the main
	 * thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** Written by the stations at every handoff and echoed in STATE_CHANGED. */
	public int playerType;

	/**
	 * volatile, so a read on any thread sees the latest assignment.
	 */
	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile PlaybackState state = PlaybackState.Stopped;
	/**
	 * Released and set to null before each new track, on stop and on failure.
	 */
	private MediaPlayer player;
	private boolean autoPlay;
	/**
	 * An autoplay PLAY for a playlist the service does not hold waits here until its manager
	 * reports the loaded playlist through onPlaylistLoaded.
	 */
	private String pendingPlaylistId;
	/**
	 * Track index to play once the pending playlist arrives; meaningful only while
	 * pendingPlaylistId is set.
	 */
	private int pendingTrackIndex = -1;
	/** The held playlist was replaced by its expanded version (onPlaylistExpanded). */
	private boolean playlistReplaced;
	private LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	/**
	 * Records whether startForeground is in effect, so stopForeground runs once after it.
	 */
	private boolean foreground;

	@Override
	public void onCreate() {
		super.onCreate();
		// Replaces any previous instance, so the static hooks reach the newest service.
		instance = new WeakReference<AudioService>(this);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Channels are required from Android O on; IMPORTANCE_LOW keeps the notification silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Cleared only when it still refers to this service, so a newer one stays reachable.
		if (instance.get() == this) {
			instance = new WeakReference<AudioService>(null);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// A bind may carry a PLAY intent that was also started; only startService acts on it.
		readPlayerType(intent);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = (intent != null) ? intent.getAction() : null;
		// A restart with a null intent, or an intent with no action, does nothing.
		if (action == null) {
			return START_NOT_STICKY;
		}
		readPlayerType(intent);
		// Any new command cancels an autoplay PLAY still waiting for its playlist.
		pendingPlaylistId = null;
		if (ACTION_PLAY.equals(action)) {
			final Playlist list = playlist;
			// Without TRACK_INDEX the current index is replayed, or -1 when no playlist is held.
			final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (list != null) ? list.getCurrentIndex() : -1);
			final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// Example: holding playlist "A", a PLAY with id "A" plays at once, while id "B", or
			// "A" after onPlaylistExpanded, waits for the load. A PLAY without an id always plays
			// from the held list.
			if ((playlistId != null) && ((list == null) || playlistReplaced || !playlistId.equals(list.id))) {
				// The index belongs to a playlist the service does not hold: have its manager load
				// it, and play once onPlaylistLoaded delivers it.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				// Without a load intent the request stays pending until a matching
				// onPlaylistLoaded or the next command.
				if (loadIntent != null) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						// A cancelled load can never answer, so the wait is dropped.
						pendingPlaylistId = null;
					}
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			// The track is stopped first, so listeners get Stopped and position 0 before the
			// service ends.
			stopPlayback();
			stopSelf();
		} else if (ACTION_NEXT.equals(action)) {
			final Playlist list = playlist;
			// Plays only when the playlist agrees to move; the new index is then read back from
			// it.
			if ((list != null) && list.next(Playlist.AdvanceMode.MANUAL)) {
				play(list.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			final Playlist list = playlist;
			if ((list != null) && list.previous()) {
				play(list.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	private void readPlayerType(final Intent intent) {
		if ((intent != null) && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
	}

	///
	/// Called by the playlist managers, on their worker threads
	///

	/** A freshly loaded playlist: the service plays it if an autoplay PLAY waits for it. */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// Posted to the main thread, where commands also change pendingPlaylistId.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				final AudioService service = instance.get();
				// Only a playlist whose id matches the waiting PLAY is taken; any other is
				// ignored.
				if ((service != null) && (loaded != null) && (service.pendingPlaylistId != null)
						&& service.pendingPlaylistId.equals(loaded.id)) {
					service.pendingPlaylistId = null;
					// setPlaylist clears playlistReplaced, so the fresh list counts as held.
					service.setPlaylist(loaded);
					service.play(service.pendingTrackIndex);
				}
			}
		});
	}

	/**
	 * A playlist was expanded; source is the list as it was before. When the service holds that
	 * list, an autoplay PLAY for it reloads the saved expanded list instead of indexing this one.
	 */
	public static void onPlaylistExpanded(final Playlist source) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				final AudioService service = instance.get();
				// Compared by identity: only the very object the service holds is marked.
				if ((service != null) && (source != null) && (service.playlist == source)) {
					// From now on a PLAY carrying this list's id takes the load path in
					// onStartCommand.
					service.playlistReplaced = true;
				}
			}
		});
	}

	///
	/// Called by the stations
	///

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Adopts the playlist without starting or restarting playback. */
	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		// A newly adopted list is never the replaced one.
		playlistReplaced = false;
	}

	public void setAutoPlay(final boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean hasCurrentTrack() {
		return (currentItem != null) && (state != PlaybackState.Stopped);
	}

	/** The current track's title (its URI when it has none), or the no-track text when idle. */
	public String getNowPlayingText() {
		final AudioItem item = currentItem;
		if ((item == null) || (state == PlaybackState.Stopped)) {
			return getString(R.string.no_track);
		}
		// title is never null in an AudioItem; an empty one falls back to the uri.
		return ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
	}

	/** Position in the current track in ms, or -1 when no track is loaded. */
	public int getPosition() {
		// No position while preparing, and none when stopped, since the player is then null.
		if ((player == null) || (state == PlaybackState.Preparing)) {
			return -1;
		}
		return player.getCurrentPosition();
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** True when the current track comes from the network rather than the app's assets. */
	public boolean isStreaming() {
		final AudioItem item = currentItem;
		return (item != null) && !item.isAsset();
	}

	public Playlist.ShuffleMode getShuffleMode() {
		final Playlist list = playlist;
		return (list != null) ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
		final Playlist list = playlist;
		if (list != null) {
			list.repeatMode = repeatMode;
		}
	}

	/** Stops the current track and returns to its start; the service keeps running. */
	public void stopPlayback() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// Position 0 tells listeners the track is back at its start.
		sendPosition(0);
	}

	///
	/// Playback
	///

	private void play(final int index) {
		final Playlist list = playlist;
		// No playlist or an invalid index changes nothing.
		if ((list == null) || !list.isValidIndex(index)) {
			return;
		}
		// The index is stored even when the call only resumes.
		list.setCurrentIndex(index);
		final AudioItem item = list.getItem(index);
		// Resume: PLAY on the paused track restarts the same player from where it paused, with no
		// TRACK_CHANGED.
		if ((state == PlaybackState.Paused) && (player != null) && AudioItem.areSame(item, currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// Any other PLAY, including one for the track now playing, starts that track over on a new
		// player.
		releasePlayer();
		currentItem = item;
		// Listeners get TRACK_CHANGED, then STATE_CHANGED with Preparing, then the new text.
		final Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
		trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
		send(trackChanged);
		setState(PlaybackState.Preparing);
		final Intent textChanged = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		// Read after the state has left Stopped, so it yields the new title rather than the
		// no-track text.
		textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		send(textChanged);

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Each callback first checks that it comes from the current player.
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				final String folder = list.folder;
				// Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; with no
				// folder the uri is used alone.
				final String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri;
				// openFd throws for an asset stored compressed or missing, which ends in fail().
				final AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// Closing right after setDataSource is allowed; the player keeps its own
					// reference to the data.
					afd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
			// Returns at once; onPrepared starts playback later, or onError reports a failure.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	private void pause() {
		if ((state == PlaybackState.Playing) && (player != null)) {
			player.pause();
			setState(PlaybackState.Paused);
			// The pause point is broadcast so listeners can show it.
			sendPosition(player.getCurrentPosition());
		}
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		// Ignores callbacks from a player that was released and replaced.
		if (mp != player) {
			return;
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(final MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		// The playlist moves by its repeat and shuffle modes; at the end of a list that does not
		// repeat, playback stops.
		final Playlist list = playlist;
		if ((list != null) && list.next(Playlist.AdvanceMode.AUTOMATIC)) {
			play(list.getCurrentIndex());
		} else {
			stopPlayback();
		}
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		if (mp != player) {
			// Returning true marks the error handled, so MediaPlayer does not also call
			// onCompletion.
			return true;
		}
		fail();
		return true;
	}

	/**
	 * Release, then ERROR, then Stopped, which also takes the notification down.
	 */
	private void fail() {
		releasePlayer();
		final Intent error = new Intent(BROADCAST_ERROR);
		error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track));
		send(error);
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(final PlaybackState newState) {
		state = newState;
		final Playlist list = playlist;
		if (list != null) {
			// Mirrored into the held playlist's playerState.
			list.playerState = newState;
		}
		final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		// Carries the playerType last written by a station.
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		send(intent);
		// The notification follows every state change.
		updateNotification();
	}

	private void sendPosition(final int position) {
		final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		send(intent);
	}

	private void send(final Intent intent) {
		// Receivers' filters must list CATEGORY_DEFAULT, because every category of an intent has
		// to be in the filter for it to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/** In the foreground with a notification while a track is loaded; none when stopped. */
	private void updateNotification() {
		if (state == PlaybackState.Stopped) {
			if (foreground) {
				// stopForeground(true) also removes the notification.
				stopForeground(true);
				foreground = false;
			}
			return;
		}
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon((state == PlaybackState.Paused) ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setCategory(Notification.CATEGORY_SERVICE)
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		final Playlist list = playlist;
		if ((list != null) && (list.id != null)) {
			// The playlist's id is its station's class name. fromNotification keeps the station
			// from starting playback by itself.
			final Intent open = new Intent();
			// A tap opens the station by class name in a new task.
			open.setClassName(this, list.id);
			open.putExtra("fromNotification", true);
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
		}
		// Calling startForeground again with the same id updates the notification already shown.
		startForeground(NOTIFICATION_ID, builder.build());
		foreground = true;
	}
}

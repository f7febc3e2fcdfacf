package com.fennenix.maneledemanele;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages a playlist in the background.
 */
public class Radio247906_PlaylistManager extends IntentService {
	/**
	 * Requests carry the file name under this key. It is the same string as
	 * BROADCAST_EXTRA_FILENAME, so one key serves both requests and broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME";
	public static final String BROADCAST_EXTRA_STATUS = "com.fennenix.maneledemanele.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_EXTRA_FILENAME = "com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME";
	public static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Action strings start with getActionPrefix(). The EXTRA_ keys above use a different prefix,
	 * one without "Radio247906.".
	 */
	public static final String ACTION_LOAD = "com.fennenix.maneledemanele.Radio247906.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.fennenix.maneledemanele.Radio247906.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.fennenix.maneledemanele.Radio247906.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.fennenix.maneledemanele.Radio247906.PlaylistManager.action.SAVE";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.fennenix.maneledemanele.Radio247906.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.fennenix.maneledemanele.Radio247906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.fennenix.maneledemanele.Radio247906.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.fennenix.maneledemanele.Radio247906.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = "com.fennenix.maneledemanele.Radio247906.PlaylistManager.broadcast.ERROR";

	/**
	 * Status is kept in preferences so readStatus() can read it from any component, even after this
	 * service has been destroyed.
	 */
	private static final String PREFS_NAME = "com.fennenix.maneledemanele.Radio247906.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Current playlist.
	 */
	private static Playlist currentPlaylist;
	/** Status of the last operation */
	private volatile PlaylistStatus status;
	/** Broadcaster for playlist status events */
	private LocalBroadcastManager broadcaster;
	/**
	 * These are volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() runs on the worker thread, and both sides read these references.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/** Track if operations should be cancelled */
	private volatile boolean cancelled;

	/**
	 * Create intent template for loading a playlist file from the file system.
	 * 
	 * @param context
	 *            application context
	 * @param filename
	 *            name of the playlist file
	 * @return intent template
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio247906_PlaylistManager.class);

		result.putExtra(EXTRA_FILENAME, filename);
		// a maximum age of 0 accepts the loaded copy regardless of its age
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	/**
	 * Load a playlist file from the file system.
	 * 
	 * @param filename
	 *            path to the file
	 * @param maxAgeMillis
	 *            maximum age in milliseconds for the loaded copy to be
	 *            accepted. 0 or less means to accept it always
	 * @return the loaded playlist, or null if the load did not succeed
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		// Each call gets a fresh loader, so a cancel only hits the load in progress.
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore == null) {
			return result;
		}

		try {
			// get current time before loading the file
			long now = System.currentTimeMillis();

			playlistStore.load(this, filename);
			if (playlistStore.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

			// if loading has been cancelled or has failed, stop here
			if (playlistStore.isCancelled() || playlistStore.isFailed()) {
				return result;
			}

			// now was read before load(), so time spent loading does not count. Example: a
			// timestamp 25 hours old gives an age of 90000000 ms, which is over the one-day
			// 86400000 and so STALE. A timestamp later than now gives a negative age, which is
			// also STALE unless maxAgeMillis is 0 or less.
			long age = now - playlistStore.timestamp;

			// A stale copy leaves result null, so the caller broadcasts PLAYLIST_NOT_LOADED with
			// status STALE.
			if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
				// loaded ok
				result = playlistStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(result);
			}
			else {
				// loaded stale
				setStatus(PlaylistStatus.STALE);
			}
		}
		catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND, not ERROR_LOADING. It must be caught before
			// IOException, its superclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Get playlist status (preference)
	 * 
	 * @param context
	 *            command context
	 * @return playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// This is UNKNOWN when nothing has been stored yet. valueOf() throws
		// IllegalArgumentException if the stored name matches no PlaylistStatus constant.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(Radio247906_PlaylistManager.PREFS_NAME, MODE_PRIVATE);

		if (settings != null && settings.contains(Radio247906_PlaylistManager.PREF_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(settings.getString(Radio247906_PlaylistManager.PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * @return prefix for action strings
	 */
	public static String getActionPrefix() {
		return "com.fennenix.maneledemanele.Radio247906.PlaylistManager.";
	}

	/**
	 * Set the new value for the current playlist
	 * 
	 * @param currentPlaylist
	 *            the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio247906_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Save a playlist to the file system.
	 * 
	 * @param playlist
	 *            the playlist to be saved
	 * @param filename
	 *            name of the playlist file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input fails before any file is touched, and the error broadcast carries
		// ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set before the store is created so onDestroy() leaves it running.
		setStatus(PlaylistStatus.SAVING);

		// save to file
		playlistStore = new Playlist.PlaylistLoader(playlist);

		if (playlistStore == null) {
			return;
		}

		try {
			playlistStore.save(this, filename);
			// The SAVED broadcast is sent only after save() returned without an exception.
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();

			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set playlist status (preference)
	 * 
	 * @param status
	 *            new playlist status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError() and the NOT_LOADED broadcast read it.
		// commit() writes synchronously, so readStatus() sees the new value once this returns.
		this.status = status;

		SharedPreferences settings = getSharedPreferences(Radio247906_PlaylistManager.PREFS_NAME, MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor preferenceEditor = settings.edit();

			if (preferenceEditor != null) {
				preferenceEditor.putString(Radio247906_PlaylistManager.PREF_KEY_STATUS, status.name());
				preferenceEditor.commit();
			}
		}
	}

	/**
	 * Broadcast error.
	 * 
	 * @param filename
	 *            name of the file that failed to be loaded or saved
	 * @param playlistId
	 *            ID of the playlist that failed to be expanded
	 */
	private void broadcastError(String filename, String playlistId) {
		// This sends status.name(), so setStatus() must be called before it. A null filename or
		// playlistId leaves that extra out.
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * @return the currently loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Check if a playlist is being expanded in the background
	 * 
	 * @param context
	 *            command context
	 * @return true if a playlist is being expanded, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if a playlist is being loaded or expanded in the background
	 * 
	 * @param context
	 *            command context
	 * @return true if a playlist is being loaded or expanded, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if a playlist is being saved or expanded in the background
	 * 
	 * @param context
	 *            command context
	 * @return true if a playlist is being saved or expanded, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * constructor
	 */
	public Radio247906_PlaylistManager() {
		super("Radio247906_PlaylistManager");

		// Status stays UNKNOWN until the first action sets one.
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// This is set in onCreate() because the service context is not attached in the
		// constructor. Every broadcast depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// (if saving, do not cancel)
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// The expander is cancelled whatever the status, so an expansion that would save
		// afterwards is stopped too.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// default maximum age: one day
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			// A missing or empty name ends with ERROR_LOADING, and loadPlaylist() is never called.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// This is null on cancel, failure, a missing file, an I/O error or a stale copy. The
			// status tells these cases apart.
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// check again in case loading was cancelled while we were loading
			if (cancelled || (playlistStore != null && playlistStore.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				// This path is also taken when an earlier CANCEL set cancelled, which stays true
				// for the rest of this service instance.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				// playlist loaded

				// send a broadcast to any listener
				if (playlist != null) {
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This is assigned before the broadcast so receivers calling
					// getCurrentPlaylist() see the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else {
				// playlist not loaded
				Intent broadcastIntent = new Intent();

				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This tells receivers why the load failed: STALE, NOT_FOUND, ERROR_LOADING, or
				// still LOADING when the loader was cancelled without throwing.
				broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// get the playlist to be expanded from the PlaylistManager
			Playlist playlist = currentPlaylist;
			Playlist result = null;

			// Expansion works on the static currentPlaylist, so a LOAD or setCurrentPlaylist()
			// must come first.
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = playlist.id;
			// All four array ids are required. 0 is not a valid resource id, and getStringArray()
			// throws Resources.NotFoundException for it.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes this test, and savePlaylist() then reports
			// ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// do the expansion
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				Resources resources = getResources();

				if (resources != null) {
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

					if (playlistExpander != null) {
						String filesList[] = resources.getStringArray(filesResId);
						String titlesList[] = resources.getStringArray(titlesResId);
						String descriptionsList[] = resources.getStringArray(descriptionsResId);
						String trackTypesList[] = resources.getStringArray(trackTypesResId);

						playlistExpander.folder = playlist.folder;
						playlistExpander.source = playlist.source;
						playlistExpander.shuffleMode = playlist.shuffleMode;
						playlistExpander.repeatMode = playlist.repeatMode;

						result = playlistExpander.expand(filesList, titlesList, descriptionsList, trackTypesList)
								.build();
					}
				}
			}

			// check again in case expanding was cancelled while we were
			// expanding
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (result != null) {
				// playlist expanded

				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(playlist);

				// send a broadcast to any listener
				if (result != null) {
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast, so a
					// later SAVE writes the expanded version.
					currentPlaylist = result;
					broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, result.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}

				// Saving comes after the EXPANDED broadcast, so receivers get EXPANDED first, then
				// SAVED or ERROR.
				if (saveAfterExpanding) {
					savePlaylist(result, filename);
				}
			}
			else {
				// playlist not expanded
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// no-op. Real cancelling done in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread as soon as CANCEL arrives, while onHandleIntent() may
			// still be busy with an earlier intent. Queued there, the cancel would wait its turn.
			cancelled = true;

			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// stopSelf() ends the service, so intents still queued behind the running one are not
			// handled.
			stopSelf();
		}

		// The CANCEL intent is still queued here, and onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}

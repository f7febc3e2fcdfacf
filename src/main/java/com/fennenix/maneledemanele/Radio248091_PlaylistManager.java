/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. The most recent playlist lives in a static field, so
 * it outlives each service instance. Load fills it, expand reads it and replaces it with the
 * expanded playlist, and save writes it (or the freshly expanded one) to a file. Every status
 * change goes through setStatus, which updates the field and commits it to private shared
 * preferences, so readStatus and the isX helpers can report progress from any context. Cancel
 * intents are acted on in onStartCommand on the main thread, and onDestroy also cancels work, so
 * they reach a loader or expander that is still running.
 */
package com.fennenix.maneledemanele;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio248091_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast string starts with ACTION_PREFIX, which getActionPrefix returns
	 * to outside code.
	 */
	private static final String ACTION_PREFIX = "com.fennenix.maneledemanele.Radio248091.PlaylistManager.";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL_LOADING_OR_SAVING_OR_EXPANDING = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Private preferences file whose STATUS key holds a PlaylistStatus name; setStatus writes it
	 * and readStatus parses it back.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.fennenix.maneledemanele.Radio248091.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PREFERENCES_STATUS_KEY = "STATUS";

	private static final String EXTRA_PREFIX = "com.fennenix.maneledemanele.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so the playlist survives the service stopping itself once its queue is empty; load,
	 * expand and setCurrentPlaylist replace it.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this, and once true it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio248091_PlaylistManager() {
		super("Radio248091_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, because it only tests when
	 * maxAgeMilliSecs > 0; without the extra, onHandleIntent would use its 86400000 ms default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio248091_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, stale data, missing file or IO error. Only stale, missing,
	 * failed and IO errors change the status, so a cancelled load leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String targetFilename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		// The loader goes into the field rather than a local so onStartCommand and onDestroy can
		// mark it cancelled mid-load.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null)
			return null;

		try {
			long loadStartTime = System.currentTimeMillis();
			loader.load(this, targetFilename);

			if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (loader.isCancelled() || loader.isFailed())
				return null;

			// age is measured from the moment loading started
			long age = loadStartTime - loader.timestamp;
			// Example: maxAge 86400000 with the file timestamp 90000000 ms before the start gives
			// age 90000000, which is too old, so STALE. A timestamp later than the start gives a
			// negative age and is also STALE.
			if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// Status becomes FRESH before AudioService is told, and the static field is set later
			// by the caller.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException nsfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException descx) {
			descx.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when no status was ever stored; stored values come from name() in
	 * setStatus, which valueOf reverses.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (playlistPreferences != null && playlistPreferences.contains(PLAYLIST_MANAGER_PREFERENCES_STATUS_KEY))
			resultStatus = PlaylistStatus.valueOf(playlistPreferences.getString(PLAYLIST_MANAGER_PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return resultStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code set the playlist that the save and expand actions work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio248091_PlaylistManager.lastPlaylist = playlist;
	}

	/**
	 * Empty or null input gives ERROR_SAVING plus an error broadcast. Otherwise the playlist is
	 * wrapped in a loader held in the field, and the SAVING status keeps onDestroy from cancelling
	 * that loader.
	 */
	private void savePlaylist(Playlist playlist, String targetFile) {
		if (playlist == null || targetFile == null || "".equals(targetFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(targetFile, null);
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		try {
			loader.save(this, targetFile);
			setStatus(PlaylistStatus.SAVED);
			Intent baseIntent = new Intent();
			baseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			baseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			baseIntent.putExtra(EXTRA_FILENAME, targetFile);
			broadcaster.sendBroadcast(baseIntent);
		} catch (IOException iox) {
			iox.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(targetFile, null);
		}
	}

	/**
	 * The field is set first so broadcastError reports the new value, and commit writes
	 * synchronously, so readStatus sees it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences savedPreferences = this.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (savedPreferences != null) {
			Editor editor = savedPreferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_PREFERENCES_STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is the current field value, so callers set the status before calling; a
	 * null filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from any ContextWrapper
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not interrupted; any other pending or running load is cancelled by
		// writing its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			// LOADING is recorded before validation, so an empty filename still moves through
			// LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (targetFilename == null || "".equals(targetFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(targetFilename, null);
				return;
			}

			Playlist newPlaylist = null;
			newPlaylist = loadPlaylist(targetFilename, maxAgeMilliSecs);
			// The last two tests reduce to loader != null && loader.isCancelled() and the same for
			// expander. Any cancellation overrides whatever status loadPlaylist set and is
			// reported as an error broadcast.
			if (cancelled || !(loader == null || !loader.isCancelled()) ||  !(expander == null || !expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(targetFilename, null);
				return;
			} else if (newPlaylist == null) { // eg. if !fresh
				Intent baseIntent = new Intent();
				baseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				baseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				baseIntent.putExtra(EXTRA_STATUS, status.name());
				baseIntent.putExtra(EXTRA_FILENAME, targetFilename);
				broadcaster.sendBroadcast(baseIntent);
				return;
			}

			if (newPlaylist != null) {
				Intent baseIntent = new Intent();
				baseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				baseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// lastPlaylist is updated before the broadcast, so receivers calling
				// getCurrentPlaylist see the new playlist.
				Radio248091_PlaylistManager.lastPlaylist = newPlaylist;
				baseIntent.putExtra(EXTRA_FILENAME, targetFilename);
				baseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcaster.sendBroadcast(baseIntent);
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			// The local lastPlaylist below shadows the static field, so it keeps the pre-expansion
			// playlist for the rest of this branch.
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist lastPlaylist = getCurrentPlaylist();
			String basePlaylistId = null;
			Playlist expandedPlaylist = null;
			boolean saveAfterExpanding = false;

			if (lastPlaylist != null)
				basePlaylistId = lastPlaylist.id;

			if (lastPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Missing id extras default to 0, which getStringArray cannot resolve, so callers
			// supply all four ids.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag plus a filename other than ""; a null filename passes this
			// test, and savePlaylist then reports ERROR_SAVING.
			saveAfterExpanding = !"".equals(targetFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylistId);
				return;
			} else if (lastPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander is stored in the field before expanding so a cancel can reach
					// it, and it inherits folder, source, shuffle and repeat settings from the
					// base playlist.
					this.expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.name);
					if (expander != null) {
						String[] filesArray = resources.getStringArray(filesResId);
						String[] titlesArray = resources.getStringArray(titlesResId);
						String[] descriptionsArray = resources.getStringArray(descriptionsResId);
						String[] trackTypesArray = resources.getStringArray(trackTypesResId);
						expander.folder = lastPlaylist.folder;
						expander.source = lastPlaylist.source;
						expander.shuffleMode = lastPlaylist.shuffleMode;
						expander.repeatMode = lastPlaylist.repeatMode;
						expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
					}
				}
			}

			// A cancelled expander wins over a null result, so cancellation reports
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylistId);
				return;
			} else if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, basePlaylistId);
				return;
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the base playlist, because the static field is not yet
				// replaced and this name refers to the local.
				AudioService.onPlaylistExpanded(lastPlaylist);
			}

			if (expandedPlaylist != null) {
				Intent baseIntent = new Intent();
				baseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				baseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The class-qualified name reaches the static field past the local of the same
				// name.
				Radio248091_PlaylistManager.lastPlaylist = expandedPlaylist;
				baseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcaster.sendBroadcast(baseIntent);
			}
			// The save runs after the EXPANDED broadcast, so receivers hear about the expansion
			// before any saved or error broadcast.
			if (saveAfterExpanding) {
				savePlaylist(expandedPlaylist, targetFilename);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist currentPlaylist = getCurrentPlaylist();
			final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(currentPlaylist, targetFilename);
		} else if (ACTION_CANCEL_LOADING_OR_SAVING_OR_EXPANDING.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_LOADING_OR_SAVING_OR_EXPANDING.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

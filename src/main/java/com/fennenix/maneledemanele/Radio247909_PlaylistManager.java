/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by the intent's action. Each step records a PlaylistStatus in a volatile field
 * and in private shared preferences, so other components can poll it through readStatus and the
 * is...() helpers without binding to the service. Results go out as local broadcasts, while the
 * playlist itself stays in the static loadedPlaylist for receivers to fetch. A CANCEL intent is
 * caught in onStartCommand on the main thread, which marks the active loader or expander cancelled
 * so the worker's checks after each step stop the request.
 */
package com.fennenix.maneledemanele;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio247909_PlaylistManager extends IntentService {
	
	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile.
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast copy its current name as the reason, so
	 * callers set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives one service instance and carries a loaded playlist into later EXPAND
	 * and SAVE requests and to callers of getCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Set only in onStartCommand; nothing here clears it, so once true it fails every later LOAD
	 * and EXPAND handled by this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile so that a cancel on the main thread reaches the instance the worker most recently
	 * created.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Radio247909_PlaylistManager() {
		super("Radio247909_PlaylistManager");
	}
	
	/**
	 * Broadcast actions are this prefix plus "broadcast.NAME". Extras use the shorter
	 * "com.fennenix.maneledemanele.PlaylistManager.extra." keys instead.
	 */
	public static String getActionPrefix() {
		return "com.fennenix.maneledemanele.Radio247909.PlaylistManager.";
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so a readStatus from another component right after this
		// call sees the new value. Missing preferences or editor skip only the persisted copy; the
		// field is already updated.
		SharedPreferences preferences = getSharedPreferences("com.fennenix.maneledemanele.Radio247909.PlaylistManager", MODE_PRIVATE);
		if (preferences == null) return;
	    SharedPreferences.Editor editor = preferences.edit();
	    if (editor == null) return;
		editor.putString("STATUS", status.name());
		editor.commit();
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. The value survives the service ending, so it
	 * reports the last status written, not necessarily current work. A stored string that is not a
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.fennenix.maneledemanele.Radio247909.PlaylistManager", MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.fennenix.maneledemanele.Radio247909.PlaylistManager.action.LOAD", null, context, Radio247909_PlaylistManager.class);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 means no age limit in loadPlaylist; the one-day default (86400000 ms)
		// in onHandleIntent applies only when this extra is absent.
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}
	
	/**
	 * Returns null on cancel, loader failure, stale data, a missing file or an IO error. A loader
	 * failure sets ERROR_LOADING; on cancel the status is left at LOADING for the caller to resolve.
	 */
	private Playlist loadPlaylist(String filename, long maximumAgeInMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load so load time does not count toward the age. Example: a limit
				// of 3600000 with a timestamp two hours old gives age 7200000, so the result is
				// STALE and null; a future timestamp gives a negative age, also STALE when a limit
				// is set.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long age = now - playlistLoader.timestamp;
					if ((maximumAgeInMilliseconds <= 0) || ((age >= 0) && (age <= maximumAgeInMilliseconds))) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, but loadedPlaylist is assigned later by
						// onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input fails before the loader is created, with ERROR_SAVING and an error
		// broadcast carrying the filename if any.
		if ((playlist == null) || (filename == null) || filename.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field so onDestroy and CANCEL can see it, although onDestroy leaves
		// it alone while status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(savedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * ContextWrapper even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled when the service is destroyed; loading is.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}		
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if ("com.fennenix.maneledemanele.Radio247909.PlaylistManager.action.LOAD".equals(action)) {
			// Set before validating the filename so the error broadcast reports the outcome of
			// this request.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME");
			long maximumAgeInMilliseconds = intent.getLongExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if ((filename == null) || filename.equals("")) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			String playlistId;
			Playlist playlist = loadPlaylist(filename, maximumAgeInMilliseconds);
			// Covers the cancel flag and either worker, and turns the LOADING that loadPlaylist
			// leaves on cancel into CANCELLED_LOADING.
			if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				playlistId = playlist.id;
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting because the intent carries only the id and
					// filename; receivers fetch the playlist through getCurrentPlaylist.
					loadedPlaylist = playlist;
					loadedIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
					loadedIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", playlistId);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else {
				// The status extra carries the reason set by loadPlaylist, such as NOT_FOUND,
				// STALE or ERROR_LOADING.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS", status.name());
				notLoadedIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			}
		} else if ("com.fennenix.maneledemanele.Radio247909.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the static current playlist, so a successful LOAD or
			// setCurrentPlaylist must come first.
			Playlist sourcePlaylist = loadedPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = sourcePlaylist.id;
			// All four ids default to 0; getStringArray throws Resources.NotFoundException for an
			// id that does not exist, so callers must supply each one.
			int filesResourceId = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResourceId = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResourceId = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResourceId = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off, but a null one passes this test and savePlaylist
			// then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else if (sourcePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if (playlistExpander != null) {
						String[] fileNames = resources.getStringArray(filesResourceId);
						String[] trackTitles = resources.getStringArray(titlesResourceId);
						String[] trackDescriptions = resources.getStringArray(descriptionsResourceId);
						String[] trackTypes = resources.getStringArray(trackTypesResourceId);
						// Folder, source and playback modes are copied from the source playlist so
						// the built playlist keeps them.
						playlistExpander.folder = sourcePlaylist.folder;
						playlistExpander.source = sourcePlaylist.source;
						playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
						playlistExpander.repeatMode = sourcePlaylist.repeatMode;
						expandedPlaylist = playlistExpander.expand(fileNames, trackTitles, trackDescriptions, trackTypes).build();
					}
				}
			}
			// Checked after expand because a CANCEL can arrive while it runs.
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(sourcePlaylist);
				if (expandedPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast so receivers calling getCurrentPlaylist get
					// the expanded playlist, not the source.
					loadedPlaylist = expandedPlaylist;
					expandedIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				if (saveAfterExpanding) {
					// Runs on the same worker thread, so status moves from EXPANDED to SAVING and
					// then SAVED or ERROR_SAVING before the next request starts.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ("com.fennenix.maneledemanele.Radio247909.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; none gives ERROR_SAVING through savePlaylist.
			Playlist playlist = loadedPlaylist;
			String filename = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ("com.fennenix.maneledemanele.Radio247909.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.fennenix.maneledemanele.Radio247909.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

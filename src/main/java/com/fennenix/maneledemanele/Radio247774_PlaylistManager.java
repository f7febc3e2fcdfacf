/*
 * Loads, expands and saves a Playlist on the IntentService worker thread. Each step's
 * PlaylistStatus is written to a private preference file, and each outcome is announced through
 * local broadcasts. onHandleIntent dispatches LOAD to loadPlaylist and SAVE to savePlaylist;
 * EXPAND builds a PlaylistExpander from string-array resources and can then call savePlaylist. The
 * static currentPlaylist is the shared state: LOAD and EXPAND replace it, while EXPAND and SAVE
 * read it. CANCEL is caught in onStartCommand on the main thread and sets flags that the worker
 * checks after a step returns, while the static readers let other components poll the stored
 * status.
 */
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

public class Radio247774_PlaylistManager extends IntentService {
	
	/**
	 * The action names and the status preference file name are both built from this prefix through
	 * getActionPrefix.
	 */
	private static final String PREFS_PREFIX = "com.fennenix.maneledemanele.Radio247774.";
	// Extras are keyed without the "Radio247774." part:
	private static final String EXTRA_PREFIX = "com.fennenix.maneledemanele.PlaylistManager.";
	private static final String STATUS_KEY ="STATUS";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the loaded playlist outlives a single service instance and can still be read
	 * after the service stops.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker.
	 */
	private volatile Playlist.PlaylistLoader playlistTask;
	private volatile Playlist.PlaylistExpander expandTask;
	
	/**
	 * Mirrors the last setStatus call; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
	 * it, so a status must be set before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request in onStartCommand; the LOAD and EXPAND paths check it.
	 */
	private volatile boolean cancelled;
	
	public Radio247774_PlaylistManager() {
		super("Radio247774_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return PREFS_PREFIX + "PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		// The action becomes getActionPrefix() + "action.LOAD", which is the exact string
		// onHandleIntent compares against.
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio247774_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		// No need to check whether the playlist is stale:
		loadIntent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This is the same preference file that setStatus writes to: getActionPrefix() without its
		// trailing dot. valueOf throws IllegalArgumentException if the stored string is not a
		// PlaylistStatus name.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() -1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	
	/**
	 * Returns a playlist only when it loaded and is not stale; every other outcome returns null
	 * and leaves STALE, NOT_FOUND or ERROR_LOADING as the status. For example, with the one-day
	 * default threshold (86,400,000 ms) and a timestamp 25 hours old, staleAge is 90,000,000, so
	 * the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long staleThreshold) {
		Playlist result = null;
		
		try {
			playlistTask = new Playlist.PlaylistLoader();
			if (playlistTask != null) {
				// The current time is taken before loading, so the age is measured from when the
				// load started.
				long now = System.currentTimeMillis();
				playlistTask.load(Radio247774_PlaylistManager.this, filename);
				if (playlistTask.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (playlistTask.isCancelled() || playlistTask.isFailed()) {
					// Cancelled or failed: nothing to return
					return result;
				}
				// The stale threshold is in milliseconds. 
				long staleAge = now - playlistTask.timestamp;
				// A threshold of 0 or less disables the check. A negative age, meaning a timestamp
				// in the future, also counts as stale.
				boolean staleFlag = (staleThreshold > 0)
						&& (staleAge < 0 || staleAge > staleThreshold);
				if (staleFlag) {
					// Don't try to load a stale playlist:
					setStatus(PlaylistStatus.STALE);
				}
				else {
					result = playlistTask.getPlaylist(Radio247774_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, before onHandleIntent stores the result in
					// currentPlaylist.
					AudioService.onPlaylistLoaded(result);
				}
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	
	/**
	 * Success ends with SAVED, a PLAYLIST_SAVED broadcast and an early return. A null playlist, a
	 * null or empty filename, or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces playlistTask. onDestroy leaves it untouched while the status is
			// SAVING, but a CANCEL in onStartCommand still marks it cancelled.
			playlistTask = new Playlist.PlaylistLoader(playlist);
			if (playlistTask == null) {
				return;
			}
			try {
				playlistTask.save(Radio247774_PlaylistManager.this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
				
				broadcastManager.sendBroadcast(savedIntent);
				return;

			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The file name is the prefix without its trailing dot,
		// "com.fennenix.maneledemanele.Radio247774.PlaylistManager", which is the same file the
		// static readers open.
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() -1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so a component reading the preferences after this
				// returns sees the new status.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The STATUS extra takes the current status field, so callers set the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * If no status has been stored, the result is false. Any stored name that is not a
	 * PlaylistStatus makes valueOf throw.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() -1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())) == PlaylistStatus.EXPANDING;			
		}
		return result;
	}

	/**
	 * Reads the same key as readStatus. LOADING and EXPANDING count as busy.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() -1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			PlaylistStatus status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);			
		}
		return result;
	}

	/**
	 * SAVING and EXPANDING count as busy. An absent key yields false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() -1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			PlaylistStatus status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);			
		}
		return result;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left alone so the file write can finish. A pending or running loader
		// is cancelled in every other case, and the expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistTask != null) {
				if (playlistTask.isPending() || playlistTask.isRunning()) {
					playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			// Without the extra, the threshold defaults to one day (86,400,000 ms);
			// createLoadIntent passes 0 to skip the check.
			final long staleThreshold = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
			Playlist loadedPlaylist = null;
			// Check that a filename has been provided and it's not an empty string:
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				loadedPlaylist = loadPlaylist(filename, staleThreshold);					
				// Cancellation is checked only after loadPlaylist returns. It overrides whatever
				// status was set, even if a playlist was loaded.
				if (cancelled || (playlistTask != null && playlistTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (loadedPlaylist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on a successful, non-stale load.
					currentPlaylist = loadedPlaylist;
					loadedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
					loadedIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", loadedPlaylist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
				else {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					loadedIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
					loadedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A local copy keeps the whole expansion working on one playlist, even if the static
			// field changes meanwhile.
			Playlist playlistToExpand = currentPlaylist;
			final String playlistId;
			Playlist expandedPlaylist = null;
			if (playlistToExpand != null) {
				playlistId = playlistToExpand.id;
				int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else if (playlistToExpand != null) {
					// Expand the playlist with the file names, titles, descriptions and track types from the resources:
					Resources res = getResources();
					if (res != null) {
						expandTask = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (expandTask != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expander takes source, shuffle, folder and repeat settings from
							// the current playlist so the built playlist keeps them.
							expandTask.source = playlistToExpand.source;
							expandTask.shuffleMode = playlistToExpand.shuffleMode;
							expandTask.folder = playlistToExpand.folder;
							expandTask.repeatMode = playlistToExpand.repeatMode;
							expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, and
					// currentPlaylist switches to the expanded one just after.
					AudioService.onPlaylistExpanded(playlistToExpand);
					
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
					// The save runs after the PLAYLIST_EXPANDED broadcast, so listeners see
					// EXPANDED before SAVING or SAVED.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				// With no current playlist there is no id, so the error broadcast carries only the
				// status.
				playlistId = null;
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			// SAVING is set here even when savePlaylist rejects its arguments. In that case it
			// becomes ERROR_SAVING right away.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// IntentService handles intents one at a time in order, so a CANCEL would wait behind
			// the current job; handling it here lets it reach the running loader or expander.
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				// Handle cancellation requests right away, not in the worker thread:
		        cancelled = true;
		        if (playlistTask != null) {
		        	playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
		        if (expandTask != null) {
		        	expandTask.cancel();
		        }
		        // The CANCEL intent is still passed to super below and queued, but onHandleIntent
		        // ignores it.
		        stopSelf();
			}
		}
		// super queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

}

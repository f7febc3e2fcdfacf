/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome through local broadcasts. Each request arrives as an intent. LOAD reads a file through
 * Playlist.PlaylistLoader and rejects it when it is older than a maximum age. EXPAND builds a new
 * playlist from string-array resources plus the current playlist. SAVE writes the current playlist
 * to a file. The static currentPlaylist is shared between these paths, and every status change is
 * also written to shared preferences so other components can poll it. CANCEL is intercepted in
 * onStartCommand and sets flags that onHandleIntent checks after the work returns.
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

public class Radio247897_PlaylistManager extends IntentService {		
	
	/**
	 * Outcome broadcasts are sent through LocalBroadcastManager, so only receivers inside this
	 * process get them.
	 */
	final static String BROADCAST_ACTION_PREFIX = "com.fennenix.maneledemanele.Radio247897.PlaylistManager.broadcast";
	
	final static String BROADCAST_ACTION_FINISHED_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_LOADED";
	final static String BROADCAST_ACTION_FINISHED_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_NOT_LOADED";
	final static String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_SAVED";
	final static String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + ".ERROR";
	final static String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_EXPANDED";
	
	/**
	 * Only CANCEL is visible in the package; LOAD, EXPAND and SAVE are private, and
	 * createLoadIntent is the only factory shown for them.
	 */
	final static String ACTION_PREFIX = "com.fennenix.maneledemanele.Radio247897.PlaylistManager.action";
	private final static String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
	final static String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";
	

	final static String EXTRA_PREFIX = "com.fennenix.maneledemanele.PlaylistManager.extra";
	final static String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	final static String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	
	/**
	 * Preferences file holding the last status name under STATUS; setStatus writes it and
	 * readStatus reads it.
	 */
	final static String SHARED_PREFS_NAME = "com.fennenix.maneledemanele.Radio247897.PlaylistManager";
	
	private final static String SHARED_PREFS_STATUS_KEY = "STATUS";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * reach the active loader or expander while onHandleIntent works on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;	
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Kept static so the playlist outlives the service instance, which IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Holds the last status in memory; error broadcasts read it from here, so setStatus must run
	 * before broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio247897_PlaylistManager() {
		super("Radio247897_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
	 * > 0. A LOAD intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(final Context context,final String filename) {
		Intent intent = new Intent(Radio247897_PlaylistManager.ACTION_LOAD, null, context,
    			Radio247897_PlaylistManager.class);
    	intent.putExtra(Radio247897_PlaylistManager.EXTRA_FILENAME, filename);
    	intent.putExtra(Radio247897_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}
	
	/**
	 * Returns null on stale, missing or unreadable files, with the matching status set. It also
	 * returns null when the loader reports an error, with ERROR_LOADING set, or cancellation, with
	 * the status left as it was.
	 */
	private Playlist loadPlaylist(final String filename,final long maxAge) {
		// The loader is stored in the field before loading starts, so a CANCEL arriving mid-load
		// can reach it.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return null;
		
		PlaylistStatus error = null; 
		Playlist playlist = null;
		
		try {
			// The time is taken before loading. For example, with timestamp 1000, now 5000 and
			// maxAge 3000, fileAge is 4000 and the result is STALE. A negative age, meaning a
			// timestamp in the future, is also treated as STALE.
			long currentTime = System.currentTimeMillis();
			playlistLoader.load(this,filename);
			if (playlistLoader.isFailed())
				error = PlaylistStatus.ERROR_LOADING;
			if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
				long fileAge = currentTime - playlistLoader.timestamp;
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {	
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told here; currentPlaylist is only set by the caller after it
				// checks for cancellation.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}								
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException one, because FileNotFoundException is a
			// subclass of IOException.
			error = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			error = PlaylistStatus.ERROR_LOADING;
		}
		// On a cancel without a failure, error stays null and the status stays LOADING.
		// onHandleIntent then detects the cancel itself.
		if (error != null)
			setStatus(error);
		return null;
	}
	
	/* package */ static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// A missing key yields UNKNOWN. valueOf throws IllegalArgumentException if the stored
		// string is not a constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFS_STATUS_KEY))
			status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFS_STATUS_KEY, 
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Returns the stem shared by ACTION_PREFIX and BROADCAST_ACTION_PREFIX, including the trailing
	 * dot. EXTRA_PREFIX does not start with it.
	 */
	public static String getActionPrefix() {
		return "com.fennenix.maneledemanele.Radio247897.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(final Playlist playlist,final String filename) {
		
		// A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast,
		// without touching any file.
		if(playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}
		// SAVING is set here as well as in the SAVE branch, because the expand path calls this
		// method directly.
		setStatus(PlaylistStatus.SAVING);
		// The playlist is wrapped in a loader to reuse its save. onDestroy leaves this loader
		// alone while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) 
			return;
		try {
			playlistLoader.save(this,filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}		
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (!(sharedPreferences != null))
			return;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (!(editor != null))
			return;
		editor.putString(SHARED_PREFS_STATUS_KEY,status.name());
		// commit writes synchronously, so a readStatus call made right after this returns sees the
		// new value.
		editor.commit();
	}
	
	private void broadcastError(final String filename,final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio247897_PlaylistManager.BROADCAST_ACTION_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio247897_PlaylistManager.EXTRA_STATUS,status.name());
		// Filename and playlist id are optional extras; receivers must handle their absence.
		if (filename != null) intent.putExtra(Radio247897_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(Radio247897_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so other components can call
	 * them without a service instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return Radio247897_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio247897_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio247897_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast path depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless the status is SAVING, so a save
		// that is in progress is not flagged as cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (
				playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null)
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		super.onDestroy();
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		if (!(intent != null))
			return;
		final String action = intent.getAction();
		if (Radio247897_PlaylistManager.ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			final String filename = intent.getStringExtra(Radio247897_PlaylistManager.EXTRA_FILENAME);
			// default maximum age is one day
			final long maxAge = intent.getLongExtra(Radio247897_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,86400000L);
			if ((filename != null) && !"".equals(filename))				
				playlist = loadPlaylist(filename,maxAge);
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
				return;
			}
			// Cancellation is checked after loadPlaylist returns and takes priority over its
			// result: even a playlist that loaded is dropped and CANCELLED_LOADING is broadcast.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
					(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename,null);
				return;
			} 
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio247897_PlaylistManager.BROADCAST_ACTION_FINISHED_PLAYLIST_LOADED);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					currentPlaylist=playlist;
					broadcastIntent.putExtra(Radio247897_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(Radio247897_PlaylistManager.EXTRA_PLAYLIST_ID,playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Radio247897_PlaylistManager.BROADCAST_ACTION_FINISHED_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(Radio247897_PlaylistManager.EXTRA_STATUS,status.name());
				broadcastIntent.putExtra(Radio247897_PlaylistManager.EXTRA_FILENAME,filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (Radio247897_PlaylistManager.ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);	
			String playlistId = null;
			Playlist sourcePlaylist = null;
			// Expansion needs a current playlist from an earlier load or expand; without one, the
			// error broadcast carries neither a filename nor an id.
			if ((sourcePlaylist=Radio247897_PlaylistManager.getCurrentPlaylist())!=null)
				playlistId = sourcePlaylist.id;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
				return;
			}
			// All four ids must name string-array resources, since each is passed straight to
			// getStringArray.
			int filesResId = intent.getIntExtra(Radio247897_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(Radio247897_PlaylistManager.EXTRA_TITLES_RES_ID, 0);			
			int descsResId = intent.getIntExtra(Radio247897_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(Radio247897_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(Radio247897_PlaylistManager.EXTRA_FILENAME);
			// An empty filename disables the save, but a null one does not; savePlaylist then
			// rejects the null with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Radio247897_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,playlistId);
				playlist = null;
				return;
			} else if (sourcePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = 
							new Playlist.PlaylistExpander(sourcePlaylist.id,sourcePlaylist.name);
					if (playlistExpander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descs = resources.getStringArray(descsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The expanded playlist inherits folder, source, shuffle mode and repeat
						// mode from the source playlist.
						playlistExpander.folder = sourcePlaylist.folder;
						playlistExpander.source = sourcePlaylist.source;
						playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
						playlistExpander.repeatMode = sourcePlaylist.repeatMode;
						playlist = playlistExpander.expand(files, titles, descs, trackTypes).build();
					}
				}
			}
			// The expander can be cancelled from the main thread while expand runs, so this is
			// checked only after it returns.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistId);
					return;
			}
			if (playlist != null) {
				
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the source playlist, before currentPlaylist is replaced by
				// the expanded one.
				AudioService.onPlaylistExpanded(sourcePlaylist);
				
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio247897_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					currentPlaylist=playlist;
					broadcastIntent.putExtra(Radio247897_PlaylistManager.EXTRA_PLAYLIST_ID,playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// The save runs on the same worker thread after the EXPANDED broadcast, so
				// receivers get that broadcast before SAVED or the error.
				if (saveAfterExpanding)
					savePlaylist(playlist,filename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,playlistId);
			}
		} else if (Radio247897_PlaylistManager.ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(Radio247897_PlaylistManager.getCurrentPlaylist(), 
					intent.getStringExtra(Radio247897_PlaylistManager.EXTRA_FILENAME));
		} else if (Radio247897_PlaylistManager.ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work that is already running. The CANCEL intent is still queued, and it does nothing
		// when it is handled.
		if ((intent != null) && Radio247897_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// Stopping the service triggers onDestroy, which repeats the cancellation for any
			// loader or expander still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}	
}

/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL intents, and reports each outcome through a local broadcast. Every status change
 * is stored in a volatile field and also written to private SharedPreferences, so the static
 * helpers such as readStatus can query progress from any ContextWrapper without a running
 * instance. The playlist produced by a load or an expand is kept in a static field, and EXPAND and
 * SAVE work on whatever is held there, so a load must come first. CANCEL is handled in
 * onStartCommand by setting flags that the worker checks after loading or expanding.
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

public class Radio247852_PlaylistManager extends IntentService {

	// Action constants
	static final String ACTION_PREFIX = "com.fennenix.maneledemanele.Radio247852.PlaylistManager.",
						ACTION_LOAD   = ACTION_PREFIX + "action.LOAD",
			            ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
					    ACTION_SAVE   = ACTION_PREFIX + "action.SAVE",
					    ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
					    
					    BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
					    BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
					    BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
					    BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
					    BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";
	

	// Extra data constants
	static final String EXTRA_PREFIX                 = "com.fennenix.maneledemanele.PlaylistManager.",
					    EXTRA_FILENAME               = EXTRA_PREFIX + "extra.FILENAME",
					    EXTRA_FILES_RES_ID           = EXTRA_PREFIX + "extra.FILES_RES_ID",
					    EXTRA_TITLES_RES_ID          = EXTRA_PREFIX + "extra.TITLES_RES_ID",
					    EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
					    EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
					    EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
					    EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "extra.PLAYLIST_ID",
					    EXTRA_STATUS                 = EXTRA_PREFIX + "extra.STATUS",
					    EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	
	// Attributes
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives the service instance, which stops once its queue drains; later EXPAND
	 * and SAVE intents and outside callers read it through getCurrentPlaylist.
	 */
	private static    Playlist currentPlaylist   = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy read and change these helpers on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Set only by CANCEL and never cleared, so every later LOAD or EXPAND handled by this same
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	
	// Constructor
	public Radio247852_PlaylistManager() {
		super("Radio247852_PlaylistManager");
	}
	
	

	// Static methods
	
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
		// the age limit is above zero.
		Intent intent = new Intent(Radio247852_PlaylistManager.ACTION_LOAD, null, context, Radio247852_PlaylistManager.class);
		intent.putExtra(Radio247852_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio247852_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return Radio247852_PlaylistManager.ACTION_PREFIX;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same file and key that setStatus writes; if no status has been written yet, the
		// result is UNKNOWN.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.fennenix.maneledemanele.Radio247852.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text does not name a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}		
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	
	// Override methods
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, playlistLoader holds the loader doing the save, so it is left unmarked
		// here.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename  = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day (86,400,000 ms); createLoadIntent always
				// passes 0, which disables the age check.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					 broadcastError(filename, null);

					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Checked before the null test so that a load cancelled partway reports
				// CANCELLED_LOADING instead of a plain NOT_LOADED.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				}

				// A null result covers NOT_FOUND, STALE and ERROR_LOADING; the status extra lets
				// receivers tell these apart.
				if (playlist == null) {
					Intent doneIntent = new Intent();
					doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					doneIntent.putExtra(EXTRA_STATUS, status.name());
					doneIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(doneIntent);
				} else {
					Intent doneIntent = new Intent();
					doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					doneIntent.putExtra(EXTRA_FILENAME, filename);
					doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(doneIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied into a local so that a setCurrentPlaylist call during the expand cannot
				// change the source partway through.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}

				String playlistId = sourcePlaylist.id;

				// All four array ids must be supplied; getStringArray is called on each of them,
				// including any id left at the default of 0.
				int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename still passes this test, and
				// savePlaylist then ends with ERROR_SAVING.
				boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					
						if (playlistExpander != null) {
							String[] files        = resources.getStringArray(filesResId);
							String[] titles       = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes   = resources.getStringArray(trackTypesResId);

							Playlist.PlaylistExpander expander = playlistExpander;
							expander.folder      = sourcePlaylist.folder;
							expander.source      = sourcePlaylist.source;
							expander.shuffleMode = sourcePlaylist.shuffleMode;
							expander.repeatMode  = sourcePlaylist.repeatMode;

							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
									
				// A CANCEL arriving while expand ran marks the expander as cancelled; its result
				// is then discarded instead of replacing currentPlaylist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

					return;
				}
									
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is given the source playlist, before currentPlaylist is
					// switched to the expanded one.
					AudioService.onPlaylistExpanded(sourcePlaylist);

					Intent doneIntent = new Intent();
					doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(doneIntent);
					
					if (saveAfterExpanding) {
						// A save failure is broadcast separately, after EXPANDED has already been
						// announced.
						savePlaylist(playlist, filename);
					}						
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current; if it is null or the filename is null or
				// empty, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a task that is already running instead of waiting behind it. The intent is
			// still passed to super and later reaches the empty CANCEL branch in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stopping the service triggers onDestroy, which repeats the cancellation for any
				// loader or expander still pending or running.
				stopSelf();
			}
		}

    	return super.onStartCommand(intent, flags, startId);
    }	
	
	// Other private methods
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Captured before loading, so age is measured from the moment the load began.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					return playlist;
				}
				
				// Example: timestamp 1,000 and now 90,000,000 give an age of 89,999,000 ms, which
				// is above a one-day limit of 86,400,000, so the result is STALE. A timestamp in
				// the future gives a negative age, which is also treated as stale.
				long age = currentTimeMillis - playlistLoader.timestamp;
				if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistLoader.getPlaylist(this);
				// FRESH is set only after getPlaylist returns; AudioService is then told about the
				// new playlist.
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
				
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException from save all fall through
		// to the ERROR_SAVING tail.
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the field, so a CANCEL during the save marks this saving loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Notify saved
				Intent doneIntent = new Intent();
				doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				doneIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(doneIntent);
				
				// Returns early so that a successful save skips the error broadcast below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new status as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.fennenix.maneledemanele.Radio247852.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();				
			}
		}
	}

	/**
	 * The status extra comes from the current field, so callers set the status first; each caller
	 * in this class does so.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent doneIntent = new Intent();
		doneIntent.setAction(BROADCAST_ERROR);
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			doneIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(doneIntent);		
	}
	
	
}

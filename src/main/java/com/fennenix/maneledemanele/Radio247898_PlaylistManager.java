/*
 * Loads, expands and saves playlists on a background worker thread, and reports each result to
 * listeners through local broadcasts. Every action string is getActionPrefix plus a suffix, and
 * onHandleIntent dispatches on it. Load goes through loadPlaylist; expand builds a new playlist
 * from string-array resources around the static current playlist; save goes through savePlaylist.
 * setStatus records progress both in a volatile field and in private shared preferences, so static
 * helpers such as readStatus can query it from any ContextWrapper. Expand and save read the
 * current playlist, so a load or a setCurrentPlaylist call must come first.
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

/**
 * As an IntentService, it queues incoming intents and handles them one at a time on a single
 * worker thread.
 */
public class Radio247898_PlaylistManager extends IntentService {

	// Actions which PlaylistManager responds to
	private static final String ACTION_LOAD_PREFIX = 
			com.fennenix.maneledemanele.Radio247898_PlaylistManager.getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND_PREFIX = 
			com.fennenix.maneledemanele.Radio247898_PlaylistManager.getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE_PREFIX = 
			com.fennenix.maneledemanele.Radio247898_PlaylistManager.getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL_PREFIX =
			com.fennenix.maneledemanele.Radio247898_PlaylistManager.getActionPrefix() + "action.CANCEL";
	
	// Extra data associated with the actions listed above
	private static final String EXTRA_FILENAME = 
			"com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum accepted file age. A value of 0 or less makes loadPlaylist accept a file of any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// The following arguments are for the EXPAND action
	private static final String EXTRA_FILES_RES_ID = 
			"com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only read when the filename extra is not exactly the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Keeps track of whether the thread should be cancelled
	private volatile boolean cancelled;
	
	// Current status, also persisted to the shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Broadcasts notifications to listeners
	private LocalBroadcastManager broadcaster;
	
	// Configures how notifications are broadcast
	private static final String PLAYLIST_MANAGER_PREFIX =
			com.fennenix.maneledemanele.Radio247898_PlaylistManager.getActionPrefix() + "broadcast.";
	private static final String ACTION_PLAYLIST_LOADED =
			PLAYLIST_MANAGER_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			PLAYLIST_MANAGER_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			PLAYLIST_MANAGER_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * Carried by the loaded, expanded and error broadcasts.
	 */
	private static final String EXTRA_PLAYLIST_ID =
			"com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ACTION_PLAYLIST_SAVED =
			PLAYLIST_MANAGER_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
			PLAYLIST_MANAGER_PREFIX + "ERROR";
	/**
	 * Holds a PlaylistStatus name. It is sent with the not-loaded and error broadcasts so
	 * listeners can tell why no playlist arrived.
	 */
	private static final String EXTRA_STATUS = "com.fennenix.maneledemanele.PlaylistManager.extra.STATUS";
	
	// Create the intent used to signal the PlaylistManager to load a playlist
	static Intent createLoadIntent(Context context, String filename) {
		// Builds an explicit intent that names this class, so only this service receives it.
		Intent result = new Intent(ACTION_LOAD_PREFIX, null, context, 
				com.fennenix.maneledemanele.Radio247898_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// With 0 the file is loaded whatever its timestamp. If the extra were missing,
		// onHandleIntent would fall back to one day.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return result;
	}
	/**
	 * Shared by every action and broadcast string; the static fields above are built from it.
	 */
	public static String getActionPrefix() {
		return "com.fennenix.maneledemanele.Radio247898.PlaylistManager.";
	}
	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException
	 * for a string that is not an enum name, but setStatus only ever stores name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one used in setStatus, or the two would read and
		// write different files.
		SharedPreferences sp = cw.getSharedPreferences("com.fennenix.maneledemanele.Radio247898.PlaylistManager", cw.MODE_PRIVATE);
		if(sp != null && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.getString("STATUS",  PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	/**
	 * The field is static, so the playlist outlives any one service instance and is the input for
	 * the expand and save actions.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	private static Playlist currentPlaylist;
	
	// Used in the load action to keep track of progress
	private volatile Playlist.PlaylistLoader loader;
	
	// Used in the expand action to keep track of progress
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The name is given to the worker thread.
	 */
	public Radio247898_PlaylistManager() {
		super("Radio247898_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up before any intent is handled, because every broadcast below goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// Cancels tasks when the service is destroyed
	@Override
	public void onDestroy() {
		// savePlaylist also stores its loader in this field, so the field is left alone while a
		// save is in progress.
		if(status != PlaylistStatus.SAVING && loader != null) {
			if(loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	// Handles the cancel command immediately, before passing the intent on to the worker thread
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		 // Runs on the main thread while onHandleIntent may be busy on the worker, so a cancel
		 // takes effect now instead of waiting in the queue.
		 if(intent != null) {
			 if(ACTION_CANCEL_PREFIX.equals(intent.getAction())) {
				 // Nothing in this class resets the flag. Any later load or expand handled by this
				 // same instance is therefore reported as cancelled.
				 cancelled = true;
				 if(loader != null) {
					 loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				 }
				 if(expander != null) {
					 expander.cancel();
				 }
				 this.stopSelf();
			 }
		 }
		 // The cancel intent is still queued, but onHandleIntent does nothing with it.
		 return super.onStartCommand(intent, flags, startId);
	 }
	
	// Processes tasks passed to the service
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD_PREFIX.equals(action)) {
				
			    // We are loading a playlist
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only used when the extra is absent; createLoadIntent always supplies 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);	// defaults to one day
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if(filename != null && !"".equals(filename)) {
				    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of three cancellation signals replaces whatever status loadPlaylist set
					// with CANCELLED_LOADING.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								// Alert the activity that the loading process has completed
				                Intent loadedIntent = new Intent();
				                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
				                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				                // The playlist is stored before the broadcast, so receivers that
				                // call getCurrentPlaylist see the new one.
				                setCurrentPlaylist(playlist);
				                loadedIntent.putExtra(EXTRA_FILENAME, filename);
				                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				                broadcaster.sendBroadcast(loadedIntent);
							}
						} else {
							// Status still holds the reason loadPlaylist set, for example STALE or
							// NOT_FOUND, and that reason is sent along.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND_PREFIX.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// We are expanding a playlist
				Playlist originalPlaylist = getCurrentPlaylist();
				String playlistId = null;
			    Playlist playlist = null;
			    String filename = null;
			    boolean save = false;
				if(originalPlaylist != null) { 
				    playlistId = originalPlaylist.id;
				
				    // Arrays of filenames, etc. that comprise the module
				    int filesResId = 0;
				    int titlesResId = 0;
				    int descriptionsResId = 0;
				    int trackTypesResId = 0;
				    // Each id is passed straight to getStringArray, so each must name a
				    // string-array resource.
				    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				    filename = intent.getStringExtra(EXTRA_FILENAME);
				    // A null filename passes this test. savePlaylist then rejects it and reports
				    // ERROR_SAVING.
				    if(!"".equals(filename)) {
				    	save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				    }
				
				    // A cancel that arrived before this point ends the action early, before any
				    // expander is created.
				    if(cancelled) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
				    } else {
				        if(originalPlaylist != null) {
				            Resources r = getResources();
				            if(r != null) {
				                // Kept in the field so onStartCommand or onDestroy can cancel it
				                // while expand runs.
				                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
				                if(expander != null) {
				                    String[] files = r.getStringArray(filesResId);
				                    String[] titles = r.getStringArray(titlesResId);
				                    String[] descriptions = r.getStringArray(descriptionsResId);
				                    String[] trackTypes = r.getStringArray(trackTypesResId);
				                    // Copies the original's folder, source and shuffle and repeat
				                    // modes, so the expanded playlist keeps these settings.
				                    expander.folder = originalPlaylist.folder;
				                    expander.source = originalPlaylist.source;
				                    expander.shuffleMode = originalPlaylist.shuffleMode;
				                    expander.repeatMode = originalPlaylist.repeatMode;
				                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
				                }
				            }
				        }
				    }
				}	
				
				// Without a current playlist there is no id to report, so the error broadcast
				// carries neither extra.
				if(originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
				    if(playlist != null) {
				    	setStatus(PlaylistStatus.EXPANDED);
				    	// AudioService is given the original playlist, not the expanded one,
				    	// before the expanded broadcast is sent.
				    	AudioService.onPlaylistExpanded(originalPlaylist);
				    	
				    	if(playlist != null) {
							// Alert the activity that the expanding process has completed
			                Intent expandedIntent = new Intent();
			                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                setCurrentPlaylist(playlist);
			                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcaster.sendBroadcast(expandedIntent);
				    	}
	
					    // Runs on this same worker thread after the broadcast. Status moves on to
					    // SAVING, then to SAVED or ERROR_SAVING.
					    if(save) {
					    	savePlaylist(playlist, filename);
					    }
				    } else {
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
				    }
				}
			} else if(Radio247898_PlaylistManager.ACTION_SAVE_PREFIX.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist reaches savePlaylist and ends as ERROR_SAVING.
				savePlaylist(Radio247898_PlaylistManager.currentPlaylist, filename);
			} else if(Radio247898_PlaylistManager.ACTION_CANCEL_PREFIX.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	/**
	 * Returns null unless the file was read and is recent enough. Always leaves one of FRESH,
	 * STALE, NOT_FOUND or ERROR_LOADING (also when the loader fails), unless the loader reports
	 * cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// Replaces any earlier loader, so cancellation from onStartCommand or onDestroy targets
		// this load.
		loader = new Playlist.PlaylistLoader();
        if(loader != null) {
        	try {
        		long startReadTime = System.currentTimeMillis();
        		loader.load(this, filename);
        		// A failed load sets ERROR_LOADING here and then skips the build step below.
        		if(loader.isFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        		if(loader.isCancelled() || loader.isFailed()) {
        			// No playlist is built in this case
        		} else {
        			// Example: reading starts at 1,000,000 ms and timestamp is 900,000 ms,
        			// giving an age of 100,000 ms, which is accepted if it is at most
        			// maxAgeMillis. A negative age, meaning a timestamp later than the read, is
        			// rejected unless maxAgeMillis is 0 or less.
        			long lastReadAge = startReadTime - loader.timestamp;
        			if(maxAgeMillis <= 0 || (lastReadAge >= 0 && lastReadAge <= maxAgeMillis)) {
        				// Only a playlist within the age limit is built; STALE returns null.
        				result = loader.getPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        				// AudioService is told only about accepted playlists.
        				com.fennenix.maneledemanele.AudioService.onPlaylistLoaded(result);
        			} else {
        				setStatus(PlaylistStatus.STALE);
        			}
        		}
        	} catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it has to be caught first; Java
                // rejects the reverse order.
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
        		e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		return result;
	}
	/**
	 * Success returns early from inside the try. A null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This reuse of the loader field is why onDestroy does not cancel the loader while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
					try {
							loader.save(this, filename);
						
						// If we got here, then the file was successfully saved
						setStatus(PlaylistStatus.SAVED);

						// Alert the activity that the file has been saved
		                Intent savedIntent = new Intent();
		                savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                savedIntent.putExtra(EXTRA_FILENAME, filename);
		                broadcaster.sendBroadcast(savedIntent);
		                // Returning here keeps the error steps below from overwriting SAVED.
		                return;
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * commit writes before returning, unlike apply, so a readStatus call straight afterwards sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads status for its EXTRA_STATUS value.
		status = newStatus;
		SharedPreferences sp = getSharedPreferences("com.fennenix.maneledemanele.Radio247898.PlaylistManager", MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if(ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}
	/**
	 * Listeners always get the current status. The filename and playlist id are only added when
	 * known; for example, an expand with no current playlist sends neither.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}
	/**
	 * Reads the persisted status rather than the field, so callers need no reference to the
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Uses the same persisted value as isLoadingOrExpanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
}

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
 * Handles LOAD, EXPAND, SAVE and CANCEL intents one at a time on the IntentService worker thread.
 * Each status change is also written to shared preferences, so the static getters can read it
 * without a service instance.
 */
public class Radio247848_PlaylistManager extends IntentService {
	
	// (internal awareness of) status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// our (playlist) file broadcast sender
	private LocalBroadcastManager broadcastManager;

	// last loaded or expanded playlist, shared with clients
	private static Playlist lastLoadedPlaylist;

	// current and active loader and expander objects - may be null
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;	
	
	// cancelling
	private volatile boolean cancelled; // whether a cancel has happened
	
	/**
	 * A constructor is required, and must call the super(String) constructor with a name for the
	 * worker thread.
	 */
	public Radio247848_PlaylistManager() {
		super("Radio247848_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted.
	 * Intents without this extra get 86400000 ms (24 hours) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.fennenix.maneledemanele.Radio247848.PlaylistManager.action.LOAD", null, context, Radio247848_PlaylistManager.class);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
	}
	
	/**
	 * Load a playlist from internal (app) storage and record the status of the load in
	 * shared preferences (see readStatus()).
	 * @param filename The filename from within app storage
	 * @return the loaded playlist, or null if it is missing, too old or could not be read
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	// initialize this request
    	Playlist loadedPlaylist = null;
    	
    	// do the load
    	fileLoader = new Playlist.PlaylistLoader();
    	if (fileLoader != null) {
    		try {
    			long loadStartTime = System.currentTimeMillis();			
    			
    			// load
    			fileLoader.load(this, filename);
    			// A cancelled or failed load that throws nothing returns null. A failed one sets
    			// ERROR_LOADING; a cancelled one leaves the status as set by the caller (LOADING).
    			if (fileLoader.isFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    			if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
    				// check age of it - a negative age (system date/time incorrectly set to past)
    				// counts as too old
    				long ageMilliSecs = loadStartTime - fileLoader.timestamp;
    				// Example: load started at 10000 and file timestamp 4000 gives an age of 6000.
    				// With a max age of 5000 that is STALE; with 0 or less it is FRESH whatever
    				// the age.
    				if ( (maxAgeMilliSecs <= 0) || ( (ageMilliSecs >= 0) && (ageMilliSecs <= maxAgeMilliSecs)) ) {
    					// create it
    					loadedPlaylist = fileLoader.getPlaylist(this);
    					// it is ready...
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh loads, and before any broadcast
						// goes out.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						// too old
						setStatus(PlaylistStatus.STALE);
					}					
				}

    		} catch (FileNotFoundException fnf) {    		
    			// This catch must come before the IOException one, because FileNotFoundException
    			// is a subclass of it.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}

    	return loadedPlaylist;
    }   
    
	/**
	 * Reads the status last posted by the manager from shared preferences.
	 * 
	 * @return last status posted by the manager...
	 */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// UNKNOWN when nothing is on record yet. valueOf throws if the stored text is not a
    	// constant name; setStatus always writes name().
    	PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPrefs = context.getSharedPreferences("com.fennenix.maneledemanele.Radio247848.PlaylistManager", MODE_PRIVATE);
    	// if on record currently, then return it
    	if ( (sharedPrefs != null) && (sharedPrefs.contains("STATUS"))) {
    		theStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
        return theStatus;
    }
    
    public static String getActionPrefix() {
    	return "com.fennenix.maneledemanele.Radio247848.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	lastLoadedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
    	return lastLoadedPlaylist;
    }

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Success returns early with SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
  		if ( (playlist != null) && (filename != null) && (!"".equals(filename)) ) {
  			setStatus(PlaylistStatus.SAVING);
  			fileLoader = new Playlist.PlaylistLoader(playlist);
  			if (fileLoader == null) {
  				return;
  			}
  			try {
  				fileLoader.save(this, filename);
  				setStatus(PlaylistStatus.SAVED);
  				Intent theIntent = new Intent();
  				theIntent.setAction("com.fennenix.maneledemanele.Radio247848.PlaylistManager.broadcast.PLAYLIST_SAVED");
  				theIntent.addCategory(Intent.CATEGORY_DEFAULT);
  				theIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
  				broadcastManager.sendBroadcast(theIntent);
  				return;
  			} catch (IOException ioEx) {
       			ioEx.printStackTrace();
       		}
       	}
  		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}	
	
	/**
	 * The STATUS extra is taken from the current field, so callers set the status first. Filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent theIntent = new Intent();
		theIntent.setAction("com.fennenix.maneledemanele.Radio247848.PlaylistManager.broadcast.ERROR");
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			theIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			theIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(theIntent);
	}

	/**
	 * @return whether expanding is on-going or not...
	 */
    static boolean isExpanding(ContextWrapper context) {
    	// These read the persisted status, not the instance field, so they reflect the last
    	// setStatus of any instance.
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

	/**
	 * @return whether loading or expanding is on-going or not...
	 */
    static boolean isLoadingOrExpanding(ContextWrapper context) {    	
    	PlaylistStatus status = readStatus(context);
    	return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
    } 

	/**
	 * @return whether saving or expanding is on-going or not...
	 */
    static boolean isSavingOrExpanding(ContextWrapper context) {    	
    	PlaylistStatus status = readStatus(context);
    	return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
    } 
    
    /**
     * Overridden only to init the broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
		// initialize our (playlist) file broadcast sender
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }    
    
    /**
     * A loader is not cancelled while SAVING, so a save in progress is allowed to finish.
     */
    @Override
    public void onDestroy() {
    	// ensure any loading and/or expansion is stopped
    	if ( (status != PlaylistStatus.SAVING) && (fileLoader != null) && 
    		(fileLoader.isPending() || fileLoader.isRunning()) ) {
    		fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ( (expander != null) && (expander.isPending() || expander.isRunning() )) {
    		expander.cancel();
    	}

    	super.onDestroy();
    }    
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fennenix.maneledemanele.Radio247848.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// now get extras that specify which file to read and its max age 
				final String filename = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME");
				// 24 hours when the extra is absent.
				final long maxAgeMilliSecs = intent.getLongExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ( (filename != null) && (!"".equals(filename))) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// check whether cancelled
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						// Cancellation takes precedence: even a playlist that did load is not
						// published or stored.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
				        if (loadedPlaylist != null) {
							Intent intentLoadedBroadcast = new Intent();
							intentLoadedBroadcast.setAction("com.fennenix.maneledemanele.Radio247848.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intentLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                 			// set on others' behalf
							lastLoadedPlaylist = loadedPlaylist;
                 			// include extras for the broadcast
                 			intentLoadedBroadcast.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
                 			intentLoadedBroadcast.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                 			// broadcast it
                 			broadcastManager.sendBroadcast(intentLoadedBroadcast);
						}
					} else {
						// STATUS here is NOT_FOUND, STALE or ERROR_LOADING.
						Intent intentNotLoadedBroadcast = new Intent();
						intentNotLoadedBroadcast.setAction("com.fennenix.maneledemanele.Radio247848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intentNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// include extras for the broadcast
						intentNotLoadedBroadcast.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS", status.name());
						intentNotLoadedBroadcast.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
						// broadcast it
						broadcastManager.sendBroadcast(intentNotLoadedBroadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				return;
			}
			// Works on the static lastLoadedPlaylist, so a LOAD, an earlier EXPAND or
			// setCurrentPlaylist must come first.
			if ("com.fennenix.maneledemanele.Radio247848.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// take the last loaded playlist and expand then save it, etc.
				Playlist startingPlaylist = lastLoadedPlaylist;
				if (startingPlaylist != null) {
					// save idea of previous playlist for broadcasting...
					String startingPlaylistID = startingPlaylist.id;
					Playlist expandedPlaylist = null;
					boolean saveAfterExpand = false;
					
					// extras are the resource ids of the string arrays needed for the expansion
					// and how we (optionally) then save it
					int filesArrayOfStringsResId = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayOfStringsResId = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsArrayOfStringsResId = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesArrayOfStringsResId = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					if ( (!"".equals(filename)) && (intent.getBooleanExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ) {
						saveAfterExpand = true;
					}
					// check whether cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						expandedPlaylist = null;
						broadcastError(null, startingPlaylist.id);
						return;
					} else if (startingPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in a field so that onStartCommand and onDestroy, on the main
							// thread, can cancel it mid-expansion.
							expander = new Playlist.PlaylistExpander(startingPlaylist.id, startingPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesArrayOfStringsResId);
								String[] titles = res.getStringArray(titlesArrayOfStringsResId);
								String[] descs = res.getStringArray(descsArrayOfStringsResId);
								String[] types = res.getStringArray(typesArrayOfStringsResId);
								// set expansion criteria before expansion starts
								expander.folder = startingPlaylist.folder;
								expander.source = startingPlaylist.source;
								expander.shuffleMode = startingPlaylist.shuffleMode;
								expander.repeatMode = startingPlaylist.repeatMode;
								// expand
								expandedPlaylist = expander.expand(files, titles, descs, types).build();
							}
						}
					}
			        // Checked after expand returns, so a cancel during expansion discards the
			        // result.
			        if ( (expander != null) && (expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, startingPlaylistID);
			        } else if (expandedPlaylist != null) {		
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the starting playlist, not the expanded one.
						AudioService.onPlaylistExpanded(startingPlaylist);
						if (expandedPlaylist != null) {
							Intent intentExpandedBroadcast = new Intent();
							intentExpandedBroadcast.setAction("com.fennenix.maneledemanele.Radio247848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                 			// set on others' behalf
							lastLoadedPlaylist = expandedPlaylist;
                 			// include extras for the broadcast
                 			intentExpandedBroadcast.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                 			// broadcast it
                 			broadcastManager.sendBroadcast(intentExpandedBroadcast);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, filename);
						}
			        } else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, startingPlaylistID);
			        }
			        return;
				}
				// nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;			
			}
			if ("com.fennenix.maneledemanele.Radio247848.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null lastLoadedPlaylist ends in ERROR_SAVING.
				savePlaylist(lastLoadedPlaylist, intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME"));
				return;
			}
			// This intent reaches the worker only after earlier queued ones, too late to stop
			// them.
			if ("com.fennenix.maneledemanele.Radio247848.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so it can reach a load or expansion
	 * already running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( (intent != null) && ("com.fennenix.maneledemanele.Radio247848.PlaylistManager.action.CANCEL".equals(intent.getAction())) ) {
			// Stays set for the life of this instance, so LOAD and EXPAND intents still queued
			// report as cancelled.
			cancelled = true;
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit() writes synchronously, so the stored status is in place before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences("com.fennenix.maneledemanele.Radio247848.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {			
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
}

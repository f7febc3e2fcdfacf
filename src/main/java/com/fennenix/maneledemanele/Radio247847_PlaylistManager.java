/*
 * Loads, expands and saves a playlist on the IntentService worker thread, where queued intents run
 * one at a time. The playlist being worked on is held in a static field shared by every instance,
 * and EXPAND and SAVE act on whatever LOAD or an earlier EXPAND left there. Progress is kept as a
 * PlaylistStatus both in a volatile field and in private shared preferences, which the static
 * is/read helpers query from other components. Cancel requests skip the queue in onStartCommand
 * and flag the running loader or expander. Every outcome is reported as a local broadcast whose
 * action begins with BROADCAST_PREFIX.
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

public class Radio247847_PlaylistManager extends IntentService {

	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile; the persisted copy in preferences outlives the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist survives between service instances; EXPAND and SAVE fail with
     * ERROR_EXPANDING or ERROR_SAVING while it is still null.
     */
    private static Playlist currentPlaylist;
	
	private static final String ACTION_PREFIX = "com.fennenix.maneledemanele.Radio247847.PlaylistManager.";
	protected static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.fennenix.maneledemanele.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// one day
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;
	
	/**
	 * Shared preferences file holding the status as the enum constant's name under
	 * PREFERENCE_STATUS.
	 */
	private static final String PREFERENCES_NAME = "com.fennenix.maneledemanele.Radio247847.PlaylistManager"; 
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Replaced for each load or save and each expand; volatile because onStartCommand and
	 * onDestroy cancel them from the main thread while the worker uses them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by ACTION_CANCEL and not cleared in this class, so later LOAD and EXPAND intents on
	 * the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
     * accepted; a LOAD intent without this extra gets the one-day default instead.
     */
    static final Intent createLoadIntent(final Context context, final String playlistFile){
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio247847_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	public static final String getActionPrefix(){
		return ACTION_PREFIX;
	}
	
	/**
	 * @param playlist the currentPlaylist to set
	 */
	static final void setCurrentPlaylist(Playlist playlist) {
		Radio247847_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * @return the currentPlaylist
	 */
	static final Playlist getCurrentPlaylist() {
		return Radio247847_PlaylistManager.currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so callers outside the service see the
	 * last committed value; UNKNOWN when nothing is stored, and valueOf throws if the stored text
	 * names no constant.
	 */
	static final PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
		if(prefs != null){
			if(prefs.contains(PREFERENCE_STATUS)){
				String status = prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
				st = PlaylistStatus.valueOf(status);
			}
		}
		return st;
	}

	static final boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus st = readStatus(context);
		// Returns true while EXPANDING as well, and isSavingOrExpanding does the same.
		return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
	}

	static final boolean isExpanding(ContextWrapper context){
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True for SAVING or EXPANDING; EXPANDING therefore satisfies both this and
	 * isLoadingOrExpanding.
	 */
	static final boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus st = readStatus(context);
		return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
	}
	
	public Radio247847_PlaylistManager() {
		super("Radio247847_PlaylistManager");
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy(){
		// Uses the in-memory status, i.e. the state of the work this instance was doing when
		// destroyed.
		if(status != PlaylistStatus.SAVING){
			// while saving the loader is left alone, otherwise it is cancelled
			if(playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())){
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// the expander is cancelled in any case
		if(playlistExpander!= null && (playlistExpander.isRunning() || playlistExpander.isPending())){
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Carries the current status name so receivers can tell ERROR_LOADING, CANCELLED_EXPANDING and
	 * the rest apart; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PREFIX + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
	            EXTRA_STATUS,
	            this.status.name());
		if(filename != null){
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null){
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING before any loader is
	 * created. Otherwise the playlist is wrapped in a new loader, which also makes it the target
	 * of cancel and onDestroy, then saved; success sets SAVED and broadcasts PLAYLIST_SAVED, an
	 * IOException sets ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename){
		if(playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if(playlistLoader == null){
			return;
		}
		try{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
		catch(IOException iox){
			iox.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns a playlist only when the status ends as FRESH; every other path returns null with
	 * NOT_FOUND, ERROR_LOADING or STALE, or, when cancelled, with the status left as the caller
	 * set it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis){
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader == null){
			return playlist;
		}
		try{
			// Taken before load so the time the load takes is not counted in the file's age.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A cancelled or failed load returns null. A failed one sets ERROR_LOADING; a cancelled
			// one leaves the status the caller set.
			if(playlistLoader.isFailed()){
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if(playlistLoader.isCancelled() || playlistLoader.isFailed()){
				return playlist;
			}
			// Example: with the one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms
			// before now, age exceeds the limit and the result is STALE; a timestamp later than
			// now gives a negative age and is also STALE. A limit of 0 or less skips the check.
			final long age = now- playlistLoader.timestamp;
			if(maxAgeMillis > 0){
				if(age < 0 || age > maxAgeMillis){
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent stores the playlist and broadcasts
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch(FileNotFoundException fnfx){
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException iox){
			iox.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * commit writes synchronously, so once this returns readStatus in any component sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null) {
        	final String action = intent.getAction();
        	if(ACTION_CANCEL.equals(action)){
        		cancelled = true;
        		if(playlistLoader != null){
        			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if(playlistExpander != null){
        			playlistExpander.cancel();
        		}
				this.stopSelf();
        	}
        }
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the filename is checked, so an empty filename still
            	// passes through LOADING to ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
            	if(filename == null || "".equals(filename)){
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            	// && binds tighter than ||, so any one of the three cancel signals ends the load
            	// as CANCELLED_LOADING, overriding whatever loadPlaylist set, even when a playlist
            	// was returned.
            	if(cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()){
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	// The current playlist is replaced before the broadcast so receivers calling
            	// getCurrentPlaylist see the new one.
            	if(playlist != null){
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		setCurrentPlaylist(playlist);
            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            		localBroadcastManager.sendBroadcast(broadcastIntent);
            	}
            	else{
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// The status tells receivers why nothing loaded, e.g. NOT_FOUND versus STALE.
            		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            		localBroadcastManager.sendBroadcast(broadcastIntent);
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist playlist = getCurrentPlaylist();
            	if(playlist == null){
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	final String playlistId = playlist.id;
           		// Each resource id defaults to 0, which getStringArray cannot resolve, so all four
           		// ids must be supplied.
           		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// An empty filename disables saving; a missing filename is null, passes this
            	// check, and then ends in ERROR_SAVING inside savePlaylist.
            	final boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false; 
            	
            	Playlist expandedPlaylist = null;
            	if(cancelled){
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlist.id);
            		return;
            	}
            	else{
            		final Resources resources = getResources();
            		if(resources != null){
            			// The expander gets the id and name here and the folder, source, shuffle
            			// and repeat settings copied from the current playlist before expanding it
            			// with the four parallel arrays.
            			playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            			if(playlistExpander != null){
        	            	final String[] fullFilePaths = resources.getStringArray(filesResId);
        	            	final String[] titles = resources.getStringArray(titlesResId);
        	            	final String[] descriptions = resources.getStringArray(descriptionsResId);
        	            	final String[] trackTypes = resources.getStringArray(trackTypesResId);
        	            	playlistExpander.folder = playlist.folder;
        	            	playlistExpander.source = playlist.source;
        	            	playlistExpander.shuffleMode = playlist.shuffleMode;
        	            	playlistExpander.repeatMode = playlist.repeatMode; 

        	            	expandedPlaylist = playlistExpander.expand(fullFilePaths, titles, descriptions, trackTypes).build();
            			}
            		}
            	}
            	// A cancel during expansion wins over any result the expander produced.
            	if(playlistExpander != null && playlistExpander.isCancelled()){
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	}
            	// On success the status is EXPANDED and the expanded playlist becomes current
            	// before PLAYLIST_EXPANDED is sent; an optional save then moves the status through
            	// SAVING to SAVED or ERROR_SAVING.
            	if(expandedPlaylist != null){
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(playlist);
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		setCurrentPlaylist(expandedPlaylist);
            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            		localBroadcastManager.sendBroadcast(broadcastIntent);
            		
            		if(saveAfterExpanding){
            			savePlaylist(expandedPlaylist, filename);
            		}
            	}
            	else{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again; this earlier write makes the status visible
            	// before the current playlist is fetched.
            	setStatus(PlaylistStatus.SAVING);
            	final Playlist playlist = getCurrentPlaylist();
            	savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action)){
            	// cancelling is handled in onStartCommand()
            }
        }
	}

}

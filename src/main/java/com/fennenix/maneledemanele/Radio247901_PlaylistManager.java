/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time.
 * Each outcome goes out as a local broadcast, and the status is also kept in private
 * SharedPreferences so other components can poll it through the static helpers. LOAD reads a file
 * through a PlaylistLoader, checks its age and stores the result in the static currentPlaylist.
 * EXPAND builds a full playlist from four string-array resources plus the metadata of
 * currentPlaylist, and can chain a save. SAVE writes currentPlaylist. CANCEL is handled on the
 * main thread in onStartCommand, so EXPAND and SAVE need a playlist already set by LOAD or
 * setCurrentPlaylist.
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

public class Radio247901_PlaylistManager extends IntentService {
	
	/**
	 * Replaced with a new loader on every load or save; volatile because onStartCommand and
	 * onDestroy read it on the main thread to cancel work the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Replaced on each EXPAND; volatile for the same cross-thread cancellation as playlistStore.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true here; once set, a later LOAD ends with CANCELLED_LOADING and EXPAND
	 * with CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist; LOAD and EXPAND replace it, EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	public Radio247901_PlaylistManager() {
		super("Radio247901_PlaylistManager");
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. Status
	 * becomes STALE, NOT_FOUND or ERROR_LOADING (also if load reports failed), but stays unchanged
	 * if load reports cancelled.
	 */
	private Playlist loadPlaylist(String fileName, long extraMaxAgeMilliSecs) {
		Playlist res = null;
		playlistStore = new Playlist.PlaylistLoader();		
		if(playlistStore !=null){
			try{
				// Taken before load, so time spent loading does not count toward the file's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if(playlistStore.isFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if(playlistStore.isCancelled() || playlistStore.isFailed()){
					return res;
				}
				// Example: with a max age of 86400000 (one day), a file stamped 3600000 ms before
				// now has fileAge 3600000 and is accepted; a timestamp later than now gives a
				// negative age and is treated as STALE.
				long fileAge = now - playlistStore.timestamp;
				// a max age of 0 or less accepts a file of any age
				if (extraMaxAgeMilliSecs <= 0L || (fileAge>=0L && fileAge <= extraMaxAgeMilliSecs)){
					res = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent checks for
					// cancellation and broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(res);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return res;
	}

	/**
	 * On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the file name; a
	 * null playlist, a null or empty name, or an IOException leads to ERROR_SAVING and an ERROR
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist!=null && fileName!=null && !"".equals(fileName)){
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if(playlistStore != null){
				try{
					playlistStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.fennenix.maneledemanele.Radio247901.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Returning here skips the error path below; an IOException falls through to
					// it.
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, unlike the one-day default used
	 * when the extra is absent.
	 */
	static Intent createLoadIntent(Context recycledContext, String playlistFilename) {
		Intent loadIntent =
			new Intent("com.fennenix.maneledemanele.Radio247901.PlaylistManager.action.LOAD", null, recycledContext,Radio247901_PlaylistManager.class);
		loadIntent.putExtra(
				"com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME",
				playlistFilename);
		loadIntent.putExtra(
				"com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return loadIntent;
	}
	
	/**
	 * Prefix shared by every action and broadcast string here, e.g. prefix plus "action.LOAD".
	 */
	public static String getActionPrefix(){
		return "com.fennenix.maneledemanele.Radio247901.PlaylistManager.";
	}
	
	/**
	 * Returns UNKNOWN until setStatus has stored something; afterwards, the enum constant named by
	 * the stored string.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		SharedPreferences sp =
			context.getSharedPreferences("com.fennenix.maneledemanele.Radio247901.PlaylistManager", Context.MODE_PRIVATE);
		if(sp!=null){
			if(sp.contains("STATUS")){
				res = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return res;
	}
	
	/**
	 * commit() writes synchronously, so once this returns, readStatus in any component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus){
		status = newStatus;
		SharedPreferences sp =
			getSharedPreferences("com.fennenix.maneledemanele.Radio247901.PlaylistManager", Context.MODE_PRIVATE);
		if(sp!=null){
			SharedPreferences.Editor editor = sp.edit();
			if(editor!=null){
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers set the status first, as every caller here does;
	 * a null filename or playlistId is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.fennenix.maneledemanele.Radio247901.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS", this.status.name());
		if(filename!=null){
			broadcastIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId!=null){
			broadcastIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
		return;
	}
	
	/**
	 * Reads the persisted status, so it works from any component without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True during a whole EXPAND, even one that will not save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any onHandleIntent call, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel any long-running calls
		if (status!=PlaylistStatus.SAVING){
			if(playlistStore!=null && (playlistStore.isPending() || playlistStore.isRunning())){
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander!=null && (playlistExpander.isPending() || playlistExpander.isRunning())){
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	// LOAD, EXPAND, SAVE or CANCEL
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null){
			return;
		}
		// The same filename extra names the file for LOAD and SAVE, the save target for EXPAND,
		// and the file in the broadcasts.
		final String PLAYLIST_FILENAME = "com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME";
		final String action = intent.getAction();
		if ("com.fennenix.maneledemanele.Radio247901.PlaylistManager.action.LOAD".equals(action)) {
			// Set before the file name is checked, so isLoadingOrExpanding reports true for the whole
			// request.
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(PLAYLIST_FILENAME);
			// defaults to one day
			long extraMaxAgeMillis = intent.getLongExtra(
					"com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if(fileName==null || "".equals(fileName)){
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, extraMaxAgeMillis);
			// Checked after loading; a playlist that did load is not published if any of these
			// flags is set.
			if (cancelled
					|| (playlistStore!=null && playlistStore.isCancelled())
					|| (playlistExpander!=null && playlistExpander.isCancelled())){
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			} else {
				if(playlist!=null){
					if(playlist!=null){
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.fennenix.maneledemanele.Radio247901.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set only on success, so a failed or stale load keeps the earlier
						// playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(PLAYLIST_FILENAME, fileName);
						broadcastIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.fennenix.maneledemanele.Radio247901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or still
					// LOADING if load was cancelled.
					broadcastIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra(PLAYLIST_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
		} else if ("com.fennenix.maneledemanele.Radio247901.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works from whatever playlist LOAD, EXPAND or setCurrentPlaylist stored last.
			Playlist collapsedPlaylist = currentPlaylist;
			if (collapsedPlaylist==null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
				return;
			}
			String collapsedPlaylistId = collapsedPlaylist.id;
			// All four resource id extras are needed; the default 0 names no resource.
			int filesResourceID = intent.getIntExtra(
					"com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResourceID = intent.getIntExtra(
					"com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResourceID = intent.getIntExtra(
					"com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesResourceID = intent.getIntExtra(
					"com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String saveTo = intent.getStringExtra(PLAYLIST_FILENAME);
			// A null saveTo passes this check, and savePlaylist then refuses it with ERROR_SAVING.
			boolean bSaveAfterExpanding = !"".equals(saveTo) && intent.getBooleanExtra(
					"com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			final Playlist expandedPlaylist;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, collapsedPlaylist.id);
				expandedPlaylist=null;
				return;
			} else if (collapsedPlaylist!=null) {
				Resources resources = getResources();
				if(resources!=null){
					playlistExpander = new Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.name);
					if(playlistExpander!=null){
						String[] files = resources.getStringArray(filesResourceID);
						String[] titles = resources.getStringArray(titlesResourceID);
						String[] descriptions = resources.getStringArray(descriptionsResourceID);
						String[] types = resources.getStringArray(typesResourceID);
						Playlist.PlaylistExpander expander = playlistExpander;
						// The expanded playlist takes the id and name through the constructor, and
						// folder, source, shuffle and repeat mode from the collapsed one.
						expander.folder = collapsedPlaylist.folder;
						expander.source = collapsedPlaylist.source;
						expander.shuffleMode = collapsedPlaylist.shuffleMode;
						expander.repeatMode = collapsedPlaylist.repeatMode;
						expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
					} else {
						expandedPlaylist=null;
					}
				} else {
					expandedPlaylist=null;
				}
			} else {
				expandedPlaylist=null;
			}
			// Cancellation is checked before the result, so a playlist that did build is dropped
			// if the expander was cancelled meanwhile.
			if (playlistExpander!=null && playlistExpander.isCancelled()){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, collapsedPlaylistId);
				return;
			} else if(expandedPlaylist!=null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the collapsed playlist, before currentPlaylist is replaced by
				// the expanded one below.
				AudioService.onPlaylistExpanded(collapsedPlaylist);
				if(expandedPlaylist!=null){
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.fennenix.maneledemanele.Radio247901.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, collapsedPlaylistId);
				return;
			}
			// Runs after the PLAYLIST_EXPANDED broadcast, so the status moves from EXPANDED to
			// SAVING, then SAVED or ERROR_SAVING.
			if(bSaveAfterExpanding){
				savePlaylist(expandedPlaylist, saveTo);
			}
			return;
		} else if ("com.fennenix.maneledemanele.Radio247901.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_FILENAME));
			return;
		} else if ("com.fennenix.maneledemanele.Radio247901.PlaylistManager.action.CANCEL".equals(action)) {
			// Reached only after earlier queued intents are done; the cancelling itself happened
			// in onStartCommand.
			return;
		}
	}

	@Override
	public int onStartCommand(Intent startIntent, int flags, int startId) {
		if(startIntent!=null && "com.fennenix.maneledemanele.Radio247901.PlaylistManager.action.CANCEL".equals(startIntent.getAction())) {
			cancelled = true;
			if(playlistStore!=null){ // cancel any long-running playlist loads
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(playlistExpander!=null){ // cancel any long-running playlist expansions
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(startIntent, flags, startId);
	}
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD
 * reads a file through Playlist.PlaylistLoader, EXPAND builds a new playlist from string-array
 * resources through Playlist.PlaylistExpander, and SAVE writes the current playlist to a file. The
 * loaded or expanded playlist is kept in a static field that other components read through
 * getCurrentPlaylist. Each setStatus call also writes the status to preferences, so the static
 * helpers can query progress without a service instance. CANCEL is handled in onStartCommand on
 * the main thread, by flagging the loader or expander that the worker checks afterwards.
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

public class Radio247851_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.fennenix.maneledemanele";
	/**
	 * Also names the SharedPreferences file that holds the persisted STATUS value.
	 */
	private static final String PLAYLIST_MANAGER = PACKAGE_NAME + ".Radio247851.PlaylistManager";
	
	/**
	 * Actions that callers send to this service.
	 */
	public static final String ACTION_PREFIX = PLAYLIST_MANAGER + ".action.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	/**
	 * Actions this service broadcasts locally to report results.
	 */
	private static final String BROADCAST_PREFIX = PLAYLIST_MANAGER + ".broadcast.";
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
 	public static final String EXTRA_MAX_AGE_IN_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
 	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
 	public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

 	/**
 	 * Static, so it outlives a single service instance and is shared with other components through
 	 * the getter and setter below.
 	 */
 	private static Playlist currentPlaylist;
 	
 	/**
 	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
 	 * Nothing here sets it back to false, so it stays set for the rest of this service instance.
 	 */
 	private volatile boolean cancelled;
 	private volatile Playlist.PlaylistLoader playlistFile;
 	private volatile Playlist.PlaylistExpander expander;
 	/**
 	 * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
 	 * report its name.
 	 */
 	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 	private LocalBroadcastManager broadcastManager;
 	
 	/**
 	 * A max age of 0 turns off the age check in loadPlaylist, so a file of any age loads. An
 	 * intent without this extra gets the one-day default instead.
 	 */
 	static Intent createLoadIntent(Context c, String filename) {
 		Intent intent = new Intent(ACTION_LOAD, null, c, Radio247851_PlaylistManager.class);
 		intent.putExtra(EXTRA_FILENAME, filename);
 		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
 		return intent;
 	}
 	
 	public Radio247851_PlaylistManager() {
		super("Radio247851_PlaylistManager");
	}
 	
 	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
 	}
 	
 	@Override
 	public void onDestroy() {
 		// A save in progress is left to finish; only a pending or running load is cancelled.
 		if (status != PlaylistStatus.SAVING) {
 			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
 				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
 		}
 		if (expander != null && (expander.isPending() || expander.isRunning()))
 			expander.cancel();
 		super.onDestroy();
 	}
 	
 	/**
 	 * Every action and broadcast name above starts with this, so a receiver can match either kind
 	 * by prefix.
 	 */
 	public static String getActionPrefix() {
 		return PLAYLIST_MANAGER + ".";
 	}
 	
 	static PlaylistStatus readStatus(ContextWrapper ctx) {
 		PlaylistStatus status = PlaylistStatus.UNKNOWN;
 		// Same file and key that setStatus writes; UNKNOWN is returned if no status was ever
 		// stored.
 		SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
 		if (prefs != null && prefs.contains("STATUS"))
 			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
 		return status;
 	}
 	
 	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
 		Playlist playlist = null;
	 		playlistFile = new Playlist.PlaylistLoader();
	 		if (playlistFile == null)
	 			return null;
	 		try {
	 			// Taken before the load starts, so the age is measured from the start of the
	 			// request.
	 			long now = System.currentTimeMillis();
	 			playlistFile.load(this, filename);
	 			if (playlistFile.isFailed())
	 				setStatus(PlaylistStatus.ERROR_LOADING);
	 			// A cancelled load returns null without changing the status; onHandleIntent then
	 			// records CANCELLED_LOADING.
	 			if (playlistFile.isCancelled() || playlistFile.isFailed())
	 				return null;
	 			long age = now - playlistFile.timestamp;
	 			// A timestamp in the future (negative age) also counts as stale. Example: with a
	 			// max age of 86,400,000 and a file saved 90,000,000 ms ago, the age exceeds the
	 			// limit and STALE is set.
	 			if (maxAgeInMilliSecs > 0 && (age < 0 || age > maxAgeInMilliSecs)) {
	 				setStatus(PlaylistStatus.STALE);
	 				return null;
	 			}
	 			playlist = playlistFile.getPlaylist(this);
	 			// FRESH is set before AudioService is notified of the loaded playlist.
	 			setStatus(PlaylistStatus.FRESH);
	 			AudioService.onPlaylistLoaded(playlist);
	 		} catch (FileNotFoundException e) {
	 			// leave playlist null to show playlist not loaded
	 			setStatus(PlaylistStatus.NOT_FOUND);
	 		} catch (IOException e) {
	 			e.printStackTrace();
	 			setStatus(PlaylistStatus.ERROR_LOADING);
	 		}
		return playlist;
 	}
 	
 	private void savePlaylist(Playlist playlist, String filename) {
 		// A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path at
 		// the end.
 		if (playlist != null && filename != null && !"".equals(filename)) {
 			setStatus(PlaylistStatus.SAVING);
	 		playlistFile = new Playlist.PlaylistLoader(playlist);
	 		if (playlistFile == null)
	 			return;
	 		try {
	 			playlistFile.save(this, filename);
	 			this.setStatus(PlaylistStatus.SAVED);
	 			Intent intent = new Intent();
	 			intent.setAction(ACTION_PLAYLIST_SAVED);
	 			intent.addCategory(Intent.CATEGORY_DEFAULT);
	 			intent.putExtra(EXTRA_FILENAME, filename);
	 			broadcastManager.sendBroadcast(intent);
	 			// Returning here is what keeps a successful save from falling through to the error
	 			// status below.
	 			return;
	 		} catch (IOException e) {
	 			e.printStackTrace();
	 		}
 		}
		// Reached for rejected arguments or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
 	}
 	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
 		if (prefs != null) {
 			SharedPreferences.Editor editor = prefs.edit();
 			if (editor != null) {
 				editor.putString("STATUS", status.name());
 				// commit() writes synchronously, so a readStatus call after this returns sees the
 				// new value.
 				editor.commit();
 			}
 		}
	}
 	
 	/**
 	 * Puts the current status name in the broadcast, so callers must call setStatus before this.
 	 */
 	private void broadcastError(String filename, String playlistId) { 
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);	 		
 	}
 	
 	static Playlist getCurrentPlaylist() {
 		return currentPlaylist;
 	}
 	
 	static void setCurrentPlaylist(Playlist playlist) {
 		currentPlaylist = playlist;
 	}
 	
 	static boolean isExpanding(ContextWrapper context) {
 		// Reads the persisted status, so it works from any component even when no service instance
 		// is running.
 		return readStatus(context) == PlaylistStatus.EXPANDING;
 	}
 	
 	/**
 	 * EXPANDING counts as loading here, and isSavingOrExpanding counts both SAVING and EXPANDING.
 	 */
 	static boolean isLoadingOrExpanding(ContextWrapper context) {
 		PlaylistStatus status = readStatus(context);
 		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
 	}
 	
 	static boolean isSavingOrExpanding(ContextWrapper context) {
 		PlaylistStatus status = readStatus(context);
 		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
 	}
 	
 	// =================================
 	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) // load a playlist from the given file
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 24 * 60 * 60 * 1000); // default max age = one day
				if (filename == null || "".equals(filename)) {
					// We can't proceed without a filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeInMilliSecs);
					// A CANCEL may arrive while the load is running. This check comes before the
					// null test, so even a fully loaded playlist is discarded once cancellation
					// was requested.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (newPlaylist != null) {
					 	if (newPlaylist != null) {
					 		Intent playlistSuccessIntent = new Intent();
				 			playlistSuccessIntent.setAction(ACTION_PLAYLIST_LOADED);
					 		playlistSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
					 		// Stored before the broadcast so that receivers calling
					 		// getCurrentPlaylist get the new playlist.
					 		setCurrentPlaylist(newPlaylist);
					 		playlistSuccessIntent.putExtra(EXTRA_FILENAME, filename);
					 		playlistSuccessIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					 		broadcastManager.sendBroadcast(playlistSuccessIntent);
					 	}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) { // expand the current playlist
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field and keeps the pre-expansion playlist for the
				// rest of this branch.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					Playlist newPlaylist = null;
					String playlistId = currentPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The flag defaults to false, and an empty filename turns saving off.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						newPlaylist = null;
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new playlist keeps the current id and name. The lines below also
							// copy source, folder and the shuffle and repeat modes.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(files_res_id);
								String[] titles = res.getStringArray(titles_res_id);
								String[] descriptions = res.getStringArray(descriptions_res_id);
								String[] track_types = res.getStringArray(track_types_res_id);
								// copy attributes of the current plist
								expander.source = currentPlaylist.source;
								expander.folder = currentPlaylist.folder;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								expander.repeatMode = currentPlaylist.repeatMode;
								newPlaylist = expander.expand(files, titles, descriptions, track_types).build();
							}
						}
					}
					// Checked after building because a CANCEL handled in onStartCommand can call
					// expander.cancel() during expand.
					if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the playlist as it was before expansion, because the static
						// field is only replaced below.
						AudioService.onPlaylistExpanded(currentPlaylist);
					 	if (newPlaylist != null) {
					 		Intent successIntent = new Intent();
					 		successIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					 		successIntent.addCategory(Intent.CATEGORY_DEFAULT);
					 		setCurrentPlaylist(newPlaylist);
					 		successIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					 		broadcastManager.sendBroadcast(successIntent);
					 	}
					 	// Runs after the EXPANDED broadcast, so the persisted status then moves on
					 	// to SAVING and ends as SAVED or ERROR_SAVING.
					 	if (saveAfterExpanding)
					 		savePlaylist(newPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) { // save the current playlist to the given file
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       if (intent != null) {
		// onStartCommand runs on the main thread while onHandleIntent may still be busy on the
		// worker. Acting here lets a CANCEL reach running work instead of waiting behind it in the
		// queue.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
       }
       // CANCEL intents are still passed on and queued, but onHandleIntent does nothing with them.
       return super.onStartCommand(intent, flags, startId);
    }
	
}

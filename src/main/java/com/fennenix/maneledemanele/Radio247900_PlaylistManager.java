/*
 * An IntentService that loads, expands and saves playlists on its worker thread in response to
 * LOAD, EXPAND and SAVE intents, and reports each outcome as a local broadcast. Every stage writes
 * its status both to a volatile field and to private shared preferences, so other components can
 * query it through readStatus and the is… helpers without binding to the service. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then read, so one
 * of those must come after a LOAD or setCurrentPlaylist. CANCEL intents are caught in
 * onStartCommand on the main thread, which sets the cancelled flag and cancels the active loader
 * and expander; the worker checks these after each stage.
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

public class Radio247900_PlaylistManager extends IntentService {

	/**
	 * Holds the last value passed to setStatus. broadcastError copies it into the STATUS extra,
	 * and onDestroy reads it from the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader of the current load or save. It is volatile because onStartCommand and onDestroy
	 * mark it cancelled from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by onStartCommand on a CANCEL intent. The worker checks it after a load and before
	 * an expansion.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each service instance between intents; EXPAND and SAVE
	 * operate on it.
	 */
	private static Playlist currentPlaylist;
	private static final String ACTION_PREFIX = "com.fennenix.maneledemanele.Radio247900.PlaylistManager.";

   public Radio247900_PlaylistManager() {
		super("Radio247900_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which makes loadPlaylist skip the staleness check. An intent without
	 * that extra gets the one-day default (86,400,000 ms) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.fennenix.maneledemanele.Radio247900.PlaylistManager.action.LOAD", null,
				context, Radio247900_PlaylistManager.class);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	/**
	 * Returns null when the file is missing, loading fails, the load is cancelled or the file is
	 * stale; the status it sets records which case occurred. On success it sets FRESH and notifies
	 * AudioService before onHandleIntent sends its broadcast.
	 */
	private Playlist loadPlaylist(String filename, long max_ageMillis) {
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistFile != null) {
			try {
				final long time = System.currentTimeMillis();
				// A FileNotFoundException from this call becomes NOT_FOUND; any other IOException
				// becomes ERROR_LOADING.
				playlistFile.load(this, filename);
				if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Returns null; onHandleIntent reports a cancelled loader as a cancelled load.
				if (playlistFile.isCancelled()||playlistFile.isFailed())
					return playlist;
				// Example: time 10,000 and timestamp 4,000 give age 6,000, which is accepted
				// under a one-day limit. A negative age, meaning a modification time later than
				// the start, counts as stale.
				long age = time - playlistFile.timestamp;
				// A non-positive max age disables the staleness check.
				if (max_ageMillis>0L && (age<0L || age>max_ageMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Returns the persisted status, which may have been written by an earlier run. It returns
	 * UNKNOWN when no STATUS key is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences("com.fennenix.maneledemanele.Radio247900.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs!=null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. A successful save returns early after the PLAYLIST_SAVED broadcast, and an
	 * IOException falls through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
			   Intent savedPlaylistMessage = new Intent();
			   savedPlaylistMessage.setAction("com.fennenix.maneledemanele.Radio247900.PlaylistManager.broadcast.PLAYLIST_SAVED");
			   savedPlaylistMessage.addCategory(Intent.CATEGORY_DEFAULT);
			   savedPlaylistMessage.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
			   broadcastManager.sendBroadcast(savedPlaylistMessage);
			   return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null); 
	}
	/**
	 * commit() writes synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs =
			getSharedPreferences("com.fennenix.maneledemanele.Radio247900.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				// Uses commit rather than apply, so the write finishes before the next step of the
				// handler runs.
				editor.commit();
			}
		}
	}
	/**
	 * The STATUS extra is read from the field, so callers set the error status first. The filename
	 * and the playlist id are attached only when they are non-null.
	 */
	private void broadcastError(String filename, String id) {
	   Intent errorMessage = new Intent();
	   errorMessage.setAction("com.fennenix.maneledemanele.Radio247900.PlaylistManager.broadcast.ERROR");
	   errorMessage.addCategory(Intent.CATEGORY_DEFAULT);
	   errorMessage.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS", status.name());
	   if (filename != null) {
		   errorMessage.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
	   }
	   if (id != null) {
		   errorMessage.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", id);
	   }
	   broadcastManager.sendBroadcast(errorMessage);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader that is still pending or running is marked cancelled unless a save is in
		// progress. That leaves a save in progress alone while the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending()||playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ("com.fennenix.maneledemanele.Radio247900.PlaylistManager.action.LOAD".equals(action)) {
			// Setting LOADING first makes isLoadingOrExpanding report true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME");
			final long max_ageMillis = intent.getLongExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, max_ageMillis);
			// Cancellation is tested before the null result, because loadPlaylist also returns
			// null when it is cancelled. In that case the receiver gets CANCELLED_LOADING rather
			// than PLAYLIST_NOT_LOADED.
			if (cancelled||(playlistFile!=null&&playlistFile.isCancelled())||
					(playlistExpander !=null&&playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null); 
				return;
			} else if (playlist == null) {
				Intent errorMessage = new Intent();
				errorMessage.setAction("com.fennenix.maneledemanele.Radio247900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				errorMessage.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is NOT_FOUND, STALE or ERROR_LOADING, which tells receivers why
				// no playlist arrived.
				errorMessage.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS", status.name());
				errorMessage.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(errorMessage);
				return;
			}		
			if (playlist != null) {
			   Intent readyMessage = new Intent();
			   readyMessage.setAction("com.fennenix.maneledemanele.Radio247900.PlaylistManager.broadcast.PLAYLIST_LOADED");
			   readyMessage.addCategory(Intent.CATEGORY_DEFAULT);
			   // The playlist is stored before the broadcast, so a receiver that calls
			   // getCurrentPlaylist sees the new one.
			   currentPlaylist = playlist;
			   readyMessage.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
			   readyMessage.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			   broadcastManager.sendBroadcast(readyMessage);
			}		
		} else if ("com.fennenix.maneledemanele.Radio247900.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the last loaded playlist. Without one, it fails with
			// ERROR_EXPANDING and an error broadcast that carries no filename or id.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null); 
				return;
			}
			final String id = playlist.id;
			// A resource id that is absent from the intent reads as 0.
			final int filesResId = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off. A null filename still reads the flag, and
			// savePlaylist then rejects it.
			final boolean save_afterExpanding = "".equals(filename) ? false : 
			   intent.getBooleanExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id); 
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (playlistExpander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						playlistExpander.source = playlist.source;
						playlistExpander.folder = playlist.folder;
						playlistExpander.shuffleMode = playlist.shuffleMode;
						playlistExpander.repeatMode = playlist.repeatMode;
						// The expander copies the source, folder, shuffle mode and repeat mode
						// from the loaded playlist. It then builds the result from four parallel
						// string arrays of files, titles, descriptions and track types.
						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Catches a CANCEL that arrives through onStartCommand while the expansion runs.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id); 
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
			       Intent playlistExpanded = new Intent();
			       playlistExpanded.setAction("com.fennenix.maneledemanele.Radio247900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			       playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
			       // The expanded playlist replaces the current one before receivers are told.
			       currentPlaylist = expandedPlaylist;
			       playlistExpanded.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			       broadcastManager.sendBroadcast(playlistExpanded);
				}
				// The save runs after the expansion broadcast, so PLAYLIST_EXPANDED always comes
				// before PLAYLIST_SAVED or the save error.
				if (save_afterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id); 
			}
		} else if ("com.fennenix.maneledemanele.Radio247900.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever currentPlaylist holds when the intent is handled.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME"));
		} else if ("com.fennenix.maneledemanele.Radio247900.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand.
	}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
		// instead of waiting behind the work in progress. The super call still queues the intent,
		// and onHandleIntent then does nothing with it.
		if (intent!=null && "com.fennenix.maneledemanele.Radio247900.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stops the service, and onDestroy then repeats the cancellation for any loader or
			// expander that is still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

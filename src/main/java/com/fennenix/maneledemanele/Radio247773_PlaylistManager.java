/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Outcomes are reported through LocalBroadcastManager broadcasts and through a status stored in
 * private SharedPreferences, which other components read with readStatus and the is* helpers.
 * onHandleIntent dispatches by action: LOAD goes through loadPlaylist, EXPAND builds an expander
 * from the static currentPlaylist and four string-array resources, and SAVE goes through
 * savePlaylist. CANCEL is acted on in onStartCommand, which sets the volatile cancelled flag and
 * cancels the active loader or expander while the worker may still be busy.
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

public class Radio247773_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every instance and outlives the service; LOAD and EXPAND replace
	 * it on success, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them while
	 * onHandleIntent may be running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistExpander	expander;
	/**
	 * Once set by CANCEL, it is never cleared for this instance, so every later LOAD or EXPAND
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean				cancelled;

	/**
	 * In-memory copy of the last value written by setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast send its name.
	 */
	private volatile PlaylistStatus			status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager			broadcastManager;

	public Radio247773_PlaylistManager() {
		super("Radio247773_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age; an intent without this
	 * extra gets the 86400000 ms default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.fennenix.maneledemanele.Radio247773.PlaylistManager.action.LOAD", null, context,
			Radio247773_PlaylistManager.class);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Returns the playlist only when the load succeeded and is fresh enough; otherwise it returns
	 * null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		
		if (loader != null)
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed read sets ERROR_LOADING; a cancelled load returns null without setting
				// a status, so status stays as the caller left it.
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age of the stored playlist. For example, with maxAgeMillis 86400000 and a
					// timestamp 90000000 ms old, the playlist is STALE and null is returned; a
					// negative age also counts as STALE.
					long time = now-loader.timestamp;
					if (maxAgeMillis <= 0 || (time >= 0 && time <= maxAgeMillis)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						result = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		
		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.fennenix.maneledemanele.Radio247773.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", result.name()));
		}
		
		return result;
	}
	
    public static String getActionPrefix() {
	    return "com.fennenix.maneledemanele.Radio247773.PlaylistManager.";
    }

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio247773_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING plus an
	 * error broadcast. This method replaces the loader field, so a later CANCEL targets the save
	 * loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try {
					loader.save(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					
					Intent i = new Intent();
					i.setAction("com.fennenix.maneledemanele.Radio247773.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first, and commit writes synchronously, so readStatus callers see the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.fennenix.maneledemanele.Radio247773.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.fennenix.maneledemanele.Radio247773.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the stored status, so they work from any component without a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate() {
	    super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
    public void onDestroy() {
		// A loader that is still pending or running is marked cancelled unless a save is in
		// progress; an active expander is cancelled too.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fennenix.maneledemanele.Radio247773.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the load starts, so isLoadingOrExpanding is true while
				// it runs.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
				// A null or empty filename is reported as ERROR_LOADING without reading anything.
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancel signal wins over the load result and gives CANCELLED_LOADING. A
					// null playlist without cancellation sends PLAYLIST_NOT_LOADED with the status
					// set by loadPlaylist: NOT_FOUND, STALE or ERROR_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled()))
							if (playlist != null) {
			        			if (playlist != null) {
									Intent i = new Intent();
									i.setAction("com.fennenix.maneledemanele.Radio247773.PlaylistManager.broadcast.PLAYLIST_LOADED");
									i.addCategory(Intent.CATEGORY_DEFAULT);
									// currentPlaylist is replaced before the broadcast, so
									// receivers calling getCurrentPlaylist see the new playlist.
									currentPlaylist = playlist;
									i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
									i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
									broadcastManager.sendBroadcast(i);
			        			}
			        		} else {
								Intent i = new Intent();
								i.setAction("com.fennenix.maneledemanele.Radio247773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS", status.name());
								i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
								broadcastManager.sendBroadcast(i);
			        		}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.fennenix.maneledemanele.Radio247773.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// The resource ids default to 0, so the intent must carry all four array ids
					// for getStringArray to find them.
					int filenames = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int types = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String url = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME");
					// Only an empty url turns saving off. A null url with the flag set still
					// reaches savePlaylist, which then stores ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(url) &&
						intent.getBooleanExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL received before expansion begins stops here with
					// CANCELLED_EXPANDING and the original playlist id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander copies the id, name, folder, source and shuffle and
							// repeat modes, so the expanded playlist keeps these settings of the
							// current one.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								expander.folder = playlist.folder;
								expander.source = playlist.source;
								
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expandedPlaylist =
									expander.expand(resources.getStringArray(filenames),
											resources.getStringArray(titles),
											resources.getStringArray(descriptions),
											resources.getStringArray(types)).build();
							}
						}
					}
					// Cancellation is checked again after expand returns, because CANCEL can
					// arrive from onStartCommand while expansion runs.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction("com.fennenix.maneledemanele.Radio247773.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before
							// PLAYLIST_EXPANDED is sent, and before any save that follows.
							currentPlaylist = expandedPlaylist;
							i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
							
						}
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, url);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.fennenix.maneledemanele.Radio247773.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			} else if ("com.fennenix.maneledemanele.Radio247773.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is stored here, and savePlaylist stores it again when its arguments are
				// usable.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs before the intent is queued, so a CANCEL takes effect while an earlier
			// request is still being handled.
			if ("com.fennenix.maneledemanele.Radio247773.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		// The superclass queues every intent, including CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}


}

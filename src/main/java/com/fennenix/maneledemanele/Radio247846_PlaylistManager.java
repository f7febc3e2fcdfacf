/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time. It records progress as a PlaylistStatus name in private SharedPreferences, so other
 * components can query it through the static read helpers without a service instance. Results go
 * out as local broadcasts. LOAD reads a file through PlaylistLoader and checks its age. EXPAND
 * rebuilds the static currentPlaylist from four string-array resources through PlaylistExpander
 * and can then save it. CANCEL is acted on in onStartCommand on the main thread, because
 * onHandleIntent would reach it only after the queued work; the volatile fields carry that cancel
 * across threads.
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

public class Radio247846_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND replace it, SAVE reads it, and
	 * other classes reach it through the static getter and setter.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy. broadcastError
	 * reports this field, so each caller sets the matching status before it broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand. Checked after a load finishes and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled;
	
	public Radio247846_PlaylistManager() {
		super("Radio247846_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.fennenix.maneledemanele.Radio247846.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
	 * when maxAge is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.fennenix.maneledemanele.Radio247846.PlaylistManager.action.LOAD", null, context, Radio247846_PlaylistManager.class);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancel, error, missing file or stale data. A loader error sets ERROR_LOADING;
	 * a cancel leaves the status unchanged, so the caller reports it with whatever status was set.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}
				
				// Age is measured from the moment loading began. For example, a start of 10,000
				// and a timestamp of 4,000 give an age of 6,000. That is fresh under the
				// 86,400,000 default. A negative age, meaning the timestamp is after the start,
				// also counts as stale.
				long age = startTime - loader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// AudioService is told here, before onHandleIntent stores the playlist in
				// currentPlaylist and sends PLAYLIST_LOADED.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted value, not the instance field, so it works from any context. It returns
	 * UNKNOWN when no status was ever written. Enum valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.fennenix.maneledemanele.Radio247846.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an ERROR broadcast. A
	 * successful save sends PLAYLIST_SAVED with the filename. An IOException gives ERROR_SAVING
	 * again.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction("com.fennenix.maneledemanele.Radio247846.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The field is updated first. commit writes synchronously, so readStatus sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.fennenix.maneledemanele.Radio247846.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is the current status name. Filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String id) {
		String error = status.name();
		Intent intent = new Intent();
		intent.setAction("com.fennenix.maneledemanele.Radio247846.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS", error);
		if (filename != null) {
			intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast in this class goes through this manager, so it must exist before
		// onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless the status is SAVING, which
		// leaves a save in progress alone. A running or pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING 
				&& loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread while the worker may be busy. Setting the flag and
			// cancelling the loader and expander here lets the current job see the cancel.
			if ("com.fennenix.maneledemanele.Radio247846.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		// The superclass still queues every intent, CANCEL included. That is why onHandleIntent
		// has an empty CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fennenix.maneledemanele.Radio247846.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before the filename is validated. An invalid name then
				// overwrites it with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the default of 86,400,000 ms (24 hours) applies.
				// createLoadIntent always passes 0 instead.
				final long maxAge = intent.getLongExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the null test. A load cancelled by any of the
					// three sources therefore reports CANCELLED_LOADING through the ERROR
					// broadcast, even if a playlist came back.
					if (cancelled 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// The STATUS extra carries whatever loadPlaylist left: NOT_FOUND, STALE,
						// ERROR_LOADING, or LOADING if the loader returned nothing without setting
						// a status.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.fennenix.maneledemanele.Radio247846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS", 
								status.name());
						broadcastIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.fennenix.maneledemanele.Radio247846.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if ("com.fennenix.maneledemanele.Radio247846.PlaylistManager.action.EXPAND".equals(action)) {
				// Expansion always starts from the static currentPlaylist. Without one it ends at
				// once with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				String id = null;
				Playlist playlist = Radio247846_PlaylistManager.currentPlaylist;
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					id = playlist.id;
					
					// Get references to the dynamic playlist parameters
					int filesResId = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME");
					// Saving needs a filename that is not empty and the flag set. A null filename
					// passes the first test, so savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					else {
						if (playlist != null) {
							final Resources r = getResources();
							if (r != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								
								if (expander != null) {
									// Expand it
									String[] files = r.getStringArray(filesResId);
									String[] titles = r.getStringArray(titlesResId);
									String[] descriptions = r.getStringArray(descriptionsResId);
									String[] trackTypes = r.getStringArray(trackTypesResId);
									// Folder, source, shuffle and repeat settings are copied from
									// the current playlist, so the built playlist keeps them.
									expander.folder = playlist.folder;
                                    expander.source = playlist.source;
                                    expander.shuffleMode = playlist.shuffleMode;
                                    expander.repeatMode = playlist.repeatMode;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
								else {
									playlist = null;
								}
							}
							else {
								playlist = null;
							}
						}
					}

					// The expander may have been cancelled from the main thread during expand, so
					// this is checked before any result is used.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);						
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// This receives currentPlaylist before it is replaced a few lines
							// below, which means the playlist as it was before expansion.
							AudioService.onPlaylistExpanded(Radio247846_PlaylistManager.currentPlaylist);
							
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.fennenix.maneledemanele.Radio247846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// This runs after the EXPANDED broadcast, so the status moves from
							// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				}
			}
			else if ("com.fennenix.maneledemanele.Radio247846.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist or no filename, savePlaylist immediately replaces
				// SAVING with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.fennenix.maneledemanele.Radio247846.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
}

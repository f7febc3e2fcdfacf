/*
 * Runs playlist load, expand and save requests one at a time in a background service and reports
 * each outcome through local broadcasts. Each step's status goes into a volatile field and into
 * shared preferences, so other components can query it through readStatus and its helpers without
 * binding to the service. The current playlist lives in a static field that is set before the
 * LOADED or EXPANDED broadcast goes out, and EXPAND and SAVE both work on it. A CANCEL request is
 * caught in onStartCommand, which sets flags and cancels the loader and expander that the queued
 * requests check.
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

public class Radio247850_PlaylistManager extends IntentService {
	/**
	 * 1000*60*60*24 = 86,400,000 ms. It is used only when a LOAD intent has no max-age extra;
	 * createLoadIntent always puts 0L, so its intents skip the age check.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;	// 1 day
	/**
	 * Holds the last value given to setStatus. onDestroy reads it, and it becomes the STATUS extra
	 * of each broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL and never cleared in this instance, so every later LOAD reports
	 * CANCELLED_LOADING and every later EXPAND reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist lastPlaylist;

	private LocalBroadcastManager broadcastManager;
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.fennenix.maneledemanele.Radio247850.PlaylistManager.action.LOAD",
				null, context, Radio247850_PlaylistManager.class);
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist skip the staleness check.
		intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored string is not an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				"com.fennenix.maneledemanele.Radio247850.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(
					sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	public Radio247850_PlaylistManager() {
		super("Radio247850_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.fennenix.maneledemanele.Radio247850.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These checks read the stored status, not the field, so they reflect whatever setStatus last
	 * committed, even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while saving, because savePlaylist reuses the playlistLoader
		// field for the write.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fennenix.maneledemanele.Radio247850.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is checked, so readers see activity at
				// once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME");
				long maxAgeMilliseconds = intent.getLongExtra(
						"com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename gives ERROR_LOADING. broadcastError leaves out a null
				// filename but includes an empty one.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked before the null test, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist came back. An expander left from an
					// earlier EXPAND in this instance also counts.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						final Intent i = new Intent();
						i.setAction("com.fennenix.maneledemanele.Radio247850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(i);
					} else {
						if (loadedPlaylist != null) {
							final Intent i = new Intent();
							i.setAction("com.fennenix.maneledemanele.Radio247850.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the intent goes out, so receivers can fetch it through
							// getCurrentPlaylist.
							lastPlaylist = loadedPlaylist;
							i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if ("com.fennenix.maneledemanele.Radio247850.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static playlist is copied once here, so the rest of the expansion uses the
				// same source even if setCurrentPlaylist changes the field.
				Playlist sourcePlaylist = lastPlaylist;
				String playlistId;
				Playlist expandedPlaylist = null;
				boolean save;
				String filename = "";
				
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					Resources resources;
					int filesResId = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, because !"".equals(null) is true.
					// savePlaylist later rejects it with ERROR_SAVING.
					save = !"".equals(filename) &&
							intent.getBooleanExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null &&
							(resources = getResources()) != null) {
						playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id,
								sourcePlaylist.name);
						if (playlistExpander != null) {
							// The four arrays are read by resource id and passed side by side to
							// expand.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.folder = sourcePlaylist.folder;
							playlistExpander.source = sourcePlaylist.source;
							playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
							playlistExpander.repeatMode = sourcePlaylist.repeatMode;
							expandedPlaylist = playlistExpander
									.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					// Cancellation of the expander takes precedence over any result it built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the source playlist, before lastPlaylist is
							// replaced and the broadcast is sent.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							if (expandedPlaylist != null) {
								final Intent i = new Intent();
								i.setAction("com.fennenix.maneledemanele.Radio247850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, as in LOAD, so receivers get the
								// expanded playlist from getCurrentPlaylist.
								lastPlaylist = expandedPlaylist;
								i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(i);
							}
							// The save runs after the EXPANDED broadcast. It moves the status on
							// to SAVING and then SAVED or ERROR_SAVING, so after an
							// expand-and-save the stored status shows the save result.
							if (save) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no source playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.fennenix.maneledemanele.Radio247850.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE uses the current static playlist. A null playlist or a null or empty
				// filename gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(
						"com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME"));
			} else if ("com.fennenix.maneledemanele.Radio247850.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may still be working on the
		// worker thread, so cancellation takes effect here instead of waiting in the queue. The
		// intent still goes to super and gets queued, where onHandleIntent ignores it.
		if (intent != null && "com.fennenix.maneledemanele.Radio247850.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @param maxAgeMilliseconds the maximum age of a locally saved
	 *                           playlist - if older, return null - zero value means it's not checked
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		
		// The loader is stored in the field before load, so a CANCEL or onDestroy can mark it
		// cancelled mid-load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// now is taken before loading, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!(playlistLoader.isCancelled() || playlistLoader.isFailed())) {
					// Example with a max age of 86,400,000: a timestamp 90,000,000 ms before now
					// gives STALE, and so does a timestamp in the future (negative difference). A
					// max age of 0 or less skips the check and returns the playlist as FRESH.
					if (maxAgeMilliseconds > 0 &&
							((now - playlistLoader.timestamp) < 0 || (now - playlistLoader.timestamp) > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// This handler must come before the IOException one, since FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the playlistLoader field, so a CANCEL can mark this saving loader cancelled.
			// onDestroy leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent i = new Intent();
					i.setAction("com.fennenix.maneledemanele.Radio247850.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.fennenix.maneledemanele.Radio247850.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction("com.fennenix.maneledemanele.Radio247850.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra comes from the field, so each caller runs setStatus before
		// broadcastError.
		i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
}

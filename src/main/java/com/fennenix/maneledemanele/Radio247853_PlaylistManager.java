/*
 * Runs playlist loading, expanding and saving on a background worker thread, one queued intent at
 * a time, and reports each outcome through local broadcasts. A LOAD intent reads a playlist file
 * through Playlist.PlaylistLoader, rejects it if it is older than the allowed age, and keeps it in
 * the static loadedPlaylist. EXPAND builds a larger playlist from that kept one plus string-array
 * resources and can then save it, and SAVE writes the kept playlist to a file. Every stage is
 * recorded by setStatus both in a field and in shared preferences, so the static helpers can check
 * progress from other components without a reference to the service. A CANCEL intent takes effect
 * at once in onStartCommand, before any queued work runs, by flagging the running loader or
 * expander.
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

public class Radio247853_PlaylistManager extends IntentService
{
	/**
	 * PACKAGE_NAME prefixes actions and broadcasts and also names the shared-preferences file that
	 * holds the status; EXTRA_PACKAGE_NAME is a different string and prefixes only the extra keys.
	 */
	static final String PACKAGE_NAME = "com.fennenix.maneledemanele.Radio247853.PlaylistManager";
	static final String EXTRA_PACKAGE_NAME = "com.fennenix.maneledemanele.PlaylistManager";
	static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
	static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
	static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
	static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
	static final String EXTRA_STATUS = EXTRA_PACKAGE_NAME + ".extra.STATUS";
	static final String EXTRA_FILENAME = EXTRA_PACKAGE_NAME + ".extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME + ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME + ".extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_NAME + ".extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_NAME + ".extra.MAX_AGE_MILLISECS";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the IntentService worker thread, and both sides read or write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	private volatile boolean cancelRequested;
	/**
	 * Static, so the playlist outlives each service instance between intents; LOAD and EXPAND
	 * replace it, while EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;


	public Radio247853_PlaylistManager()
	{
		super("Radio247853_PlaylistManager");
	}


	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent built
		// without this extra gets the one-day default in onHandleIntent instead.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio247853_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Returns null on cancel, loader failure, stale file, missing file or I/O error. Loader failure
	 * sets ERROR_LOADING; on cancel the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		PlaylistStatus tempStatus;

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;

		try
		{
			// Taken before load, so the age is measured from the start of the call and time spent
			// loading doesn't count.
			long currentTime = System.currentTimeMillis();

			loader.load(this, filename);

			if (loader.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.isFailed())
				return null;

			long oldFileAge = currentTime - loader.timestamp;  // in Android the base time is January 1, 1970 00:00

			// Example: with maxAgeMillisecs 86400000, a file saved 90000000 ms ago is STALE and
			// one saved 3600000 ms ago passes; a timestamp later than currentTime gives a negative
			// age, which is also STALE. A max age of 0 or less skips the check.
			if (maxAgeMillisecs > 0 && (oldFileAge < 0 || oldFileAge > maxAgeMillisecs))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService hears of the playlist here, before onHandleIntent stores it in
			// loadedPlaylist and broadcasts it.
			AudioService.onPlaylistLoaded(playlist);

			return playlist;
		}
		catch (FileNotFoundException fnfe)
		{
			// FileNotFoundException is a subclass of IOException, so it must be caught first to be
			// reported as NOT_FOUND rather than ERROR_LOADING.
			tempStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			tempStatus = PlaylistStatus.ERROR_LOADING;
		}

		setStatus(tempStatus);
		return null;
	}


	/**
	 * Reads the persisted value, so it works from any component even when the service is not
	 * running; with nothing stored it returns UNKNOWN. valueOf throws if the stored string is not
	 * a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}


	public static String getActionPrefix()
	{
		return PACKAGE_NAME + ".";
	}


	static void setCurrentPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}


	/**
	 * A null playlist or a null or empty filename ends at once with ERROR_SAVING and an error
	 * broadcast; otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
	 * ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Stored in the shared field so onDestroy can see it; onDestroy leaves the loader alone
		// while the status is SAVING, so a save is not cut short.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Obtained before any intent is handled, since every result and error path sends through
		// it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// A pending or running loader is cancelled unless a save is in progress; the expander is
		// cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Handled here on the main thread, because onHandleIntent takes one intent at a time
			// and would reach CANCEL only after the current work. cancelRequested is never
			// cleared, so any later LOAD or EXPAND handled by this same instance also ends as
			// cancelled.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelRequested = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		// The CANCEL intent is still passed to super and queued, and onHandleIntent then does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives 86400000 ms, which is 24 hours.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// loadPlaylist returns null on cancel as well as on failure, so cancellation
					// is checked first; any of the three signals wins even over a loaded playlist,
					// which is then not stored.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set only on success, so a failed or cancelled load keeps the
								// previous playlist available.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status says why: STALE, NOT_FOUND, ERROR_LOADING, or still
							// LOADING if the loader was cancelled.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = loadedPlaylist;
				if (source != null)
				{
					String playlistId = source.id;
					// A missing extra gives id 0, which is not a valid resource id, so callers
					// must supply all four arrays for getStringArray to succeed.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; an absent filename is null, passes this
					// test, and savePlaylist then ends with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;

					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Kept in the shared field before the arrays are read so that CANCEL
							// or onDestroy can stop it midway.
							expander = new Playlist.PlaylistExpander(source.id, source.name);

							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copied from the source so the expanded playlist keeps its
								// folder, source, shuffle and repeat modes.
								expander.folder = source.folder;
								expander.source = source.source;
								expander.shuffleMode = source.shuffleMode;
								expander.repeatMode = source.repeatMode;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation wins over any expanded result, which is then neither stored nor
					// broadcast.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expanded != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is handed the source playlist, while loadedPlaylist
							// becomes the expanded one below.
							AudioService.onPlaylistExpanded(source);

							if (expanded != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = expanded;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}

							// Saving runs after the EXPANDED broadcast, so receivers see the
							// expansion first and the status then moves on to SAVING and SAVED.
							if (saveAfterExpanding)
								savePlaylist(expanded, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}


	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// persist the status across invocations
		SharedPreferences preferences = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus from another component right after
				// this call sees the new value.
				editor.commit();
			}
		}
	}


	/**
	 * The status is read at send time, so every caller calls setStatus first; filename and
	 * playlistId are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}


	static Playlist getCurrentPlaylist()
	{
		// Null until a load, an expansion or setCurrentPlaylist has stored a playlist.
		return loadedPlaylist;
	}


	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// Uses the persisted status, so it answers across components and across service instances.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}

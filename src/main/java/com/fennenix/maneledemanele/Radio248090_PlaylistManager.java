/*
 * Loads, expands and saves a playlist on the IntentService worker thread, records each step as a
 * PlaylistStatus name in a private preferences file, and reports results through local broadcasts.
 * onHandleIntent picks a branch by intent action. Load reads a file through
 * Playlist.PlaylistLoader and checks its age. Expand rebuilds the static currentPlaylist from four
 * string-array resources with Playlist.PlaylistExpander and can then save it. Save writes
 * currentPlaylist to a file. Cancel requests arrive in onStartCommand on the main thread, which
 * sets volatile flags that the worker checks after each long step.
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

public class Radio248090_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.fennenix.maneledemanele.Radio248090.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.fennenix.maneledemanele.Radio248090.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.fennenix.maneledemanele.Radio248090.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.fennenix.maneledemanele.Radio248090.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys shared by the request intents and the result broadcasts; the four resource-id
	 * extras are read only by the expand branch.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; an intent without this
	 * extra gets one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.fennenix.maneledemanele.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.fennenix.maneledemanele.Radio248090.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fennenix.maneledemanele.Radio248090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fennenix.maneledemanele.Radio248090.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.fennenix.maneledemanele.Radio248090.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.fennenix.maneledemanele.Radio248090.PlaylistManager.broadcast.ERROR";

    /**
     * The trailing dot is stripped to form the preferences file name, so setStatus and readStatus
     * must keep using the same substring.
     */
    private final static String actionPrefix = "com.fennenix.maneledemanele.Radio248090.PlaylistManager.";

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read them to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast read it from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared across instances and read by other code through getCurrentPlaylist; replaced only
	 * after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand; the load and expand branches check it between
	 * steps.
	 */
	private volatile boolean cancelled;

	public Radio248090_PlaylistManager() {
		super("Radio248090_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, so the file is accepted however old it is, unlike an intent that
	 * lacks the extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio248090_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when cancelled, aborted, stale, missing or unreadable. Status is left unchanged
	 * only in the cancel case; an abort sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long max_file_age_ms) {
		Playlist ret = null;
		PlaylistStatus s = null;

		// Stored in the field rather than a local so a cancel request or onDestroy can mark this
		// loader CANCELLED while load runs.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) return null;
		try {
			long start_load_time = System.currentTimeMillis();
			this.loader.load(this, filename);
			if (this.loader.isFailed()) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
			// Nothing more to do if the loader was cancelled or aborted meanwhile
			if (this.loader.isCancelled() || this.loader.isFailed()) return null;
			// Age is measured from when loading began, e.g. start 1,000,000 ms and file timestamp
			// 400,000 ms gives 600,000 ms, which a one-day limit of 86,400,000 ms accepts; a
			// negative age, a timestamp after the start, also counts as stale.
			long file_age = start_load_time - this.loader.timestamp;
			if (max_file_age_ms > 0) {
				if (file_age < 0 || file_age > max_file_age_ms) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			ret = this.loader.getPlaylist(this);
			this.setStatus(PlaylistStatus.FRESH);
			// AudioService is told before the caller sets currentPlaylist and sends the loaded
			// broadcast.
			AudioService.onPlaylistLoaded(ret);
			return ret;
		}
		catch (FileNotFoundException e) {
			s = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e) {
			e.printStackTrace();
			s = PlaylistStatus.ERROR_LOADING;
		}
		this.setStatus(s);
		return ret;
	}

	/**
	 * Static so any context can query progress without the service instance. Returns UNKNOWN when
	 * no status was ever stored; valueOf throws IllegalArgumentException if the stored text is not
	 * a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;

		prefs = context.getSharedPreferences(actionPrefix.substring(0, actionPrefix.length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio248090_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Persists as well as caching, so readStatus and the is* helpers reflect the worker's
	 * progress.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(actionPrefix.substring(0, actionPrefix.length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit() writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				edit.commit();
			}
		}
	}

	/**
	 * Takes the status from the field, so each caller sets the failing status before calling;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Radio248090_PlaylistManager.currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they report the last recorded
	 * state even when the service has stopped.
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

	public static String getActionPrefix() {
		return actionPrefix;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every branch of onHandleIntent ends in a
		// broadcast through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
    public void onDestroy() {
        // While a save is in progress the loader is left running so the file write is not
        // interrupted; the expander is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING) {
        	if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
        			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
        	this.expander.cancel();
        }
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;

        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	// Set before validating the filename so observers see LOADING at once; the checks
        	// below replace it with the outcome.
        	this.setStatus(PlaylistStatus.LOADING);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            long max_file_age_ms = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A null or empty filename is rejected before any loader is created.
            if (filename == null || "".equals(filename)) {
        		this.setStatus(PlaylistStatus.ERROR_LOADING);
        		this.broadcastError(filename, null);
            	return;
            }

            playlist = this.loadPlaylist(filename, max_file_age_ms);
            // Checked after loading returns, so a cancel that arrived meanwhile overrides whatever
            // status loadPlaylist recorded.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
            	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            	this.broadcastError(filename, null);
            	return;
            }
            if (playlist != null) {
    			if (playlist != null) {
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// currentPlaylist is replaced before sending, so receivers that call
    				// getCurrentPlaylist see the new playlist.
    				Radio248090_PlaylistManager.currentPlaylist = playlist;
    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		        this.broadcastManager.sendBroadcast(broadcastIntent);
    			}
            	return;
            }
			// Reached when loadPlaylist returned null without cancelling; EXTRA_STATUS then
			// carries NOT_FOUND, STALE or ERROR_LOADING as set there.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        this.broadcastManager.sendBroadcast(broadcastIntent);
        }
        else if (ACTION_EXPAND.equals(action)) {
        	this.setStatus(PlaylistStatus.EXPANDING);

        	playlist = null;
    		// Expanding builds on the playlist already in memory, so it fails at once if nothing
    		// was loaded.
    		Playlist old_playlist = Radio248090_PlaylistManager.currentPlaylist;
    		if (old_playlist == null) {
            	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        		this.broadcastError(null, null);
            	return;
    		}

    		String old_playlist_id = old_playlist.id;
    		int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		int desc_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// An empty filename turns off the follow-up save; a null filename passes this test,
    		// and savePlaylist then records ERROR_SAVING.
    		boolean save_after = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    		if (this.cancelled) {
            	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		this.broadcastError(null, old_playlist.id);
            	return;
    		}
    		else if (old_playlist != null) {
        		Resources res = this.getResources();
        		if (res != null) {
        			// The expander takes the old playlist's id and name, and the next lines copy
        			// its folder, source, shuffle and repeat modes, so the expanded playlist keeps
        			// those settings.
        			this.expander = new Playlist.PlaylistExpander(old_playlist.id, old_playlist.name);
                    if (this.expander != null) {
                    	String[] files = res.getStringArray((files_res_id));
                    	String[] titles = res.getStringArray(titles_res_id);
                    	String[] descriptions = res.getStringArray(desc_res_id);
                    	String[] track_types = res.getStringArray(track_types_res_id);
                    	expander.folder = old_playlist.folder;
                    	expander.source = old_playlist.source;
                    	expander.shuffleMode = old_playlist.shuffleMode;
                    	expander.repeatMode = old_playlist.repeatMode;
                    	playlist = expander.expand(files, titles, descriptions, track_types).build();
            		}
        		}
    		}

            // A cancel during expand is seen only after expand and build return, and it discards
            // their result.
            if (this.expander != null && this.expander.isCancelled()) {
            	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		this.broadcastError(null, old_playlist_id);
            	return;
            }

			if (playlist != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the old playlist before currentPlaylist is replaced by the
				// expanded one.
				AudioService.onPlaylistExpanded(old_playlist);
    			if (playlist != null) {
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				Radio248090_PlaylistManager.currentPlaylist = playlist;
    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		        this.broadcastManager.sendBroadcast(broadcastIntent);
    			}
			}
			else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        		this.broadcastError(null, old_playlist_id);
				return;
			}

			// Saves the newly expanded playlist, which is also now currentPlaylist, to the
			// requested file.
			if (save_after) {
				this.savePlaylist(playlist, filename);
			}
        }
        else if (ACTION_SAVE.equals(action)) {
        	// savePlaylist sets SAVING again only when it has a playlist and a filename; otherwise
        	// it moves straight to ERROR_SAVING.
        	this.setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
    		this.savePlaylist(Radio248090_PlaylistManager.currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
        	// Cancelling is handled in onStartCommand
        }
    }

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Replacing the field with a saving loader, while status is SAVING, keeps
				// onDestroy from cancelling it.
				this.loader = new Playlist.PlaylistLoader(playlist);
				if (this.loader == null) return;
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        this.broadcastManager.sendBroadcast(broadcastIntent);
			        return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // earlier work is still running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	this.cancelled = true;
            	if (this.loader != null) {
            		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (this.expander != null) {
            		this.expander.cancel();
            	}
                // stopSelf asks the system to stop the service, which leads to onDestroy and its
                // own cancellation of the loader and expander.
                this.stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued, so it also reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}

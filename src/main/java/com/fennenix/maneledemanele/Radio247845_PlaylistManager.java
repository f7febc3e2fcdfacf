/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every status change is written to
 * SharedPreferences, so the static query methods can read the last recorded status from any
 * context, even while no instance is running. The current playlist lives in a static field that
 * callers read and replace through getCurrentPlaylist and setCurrentPlaylist, and it is replaced
 * here after a successful load or expansion. An expand request takes its source from that field,
 * so a load or setCurrentPlaylist must come first. Cancel requests arrive on the main thread in
 * onStartCommand and set flags and loader states that the worker checks once its call returns.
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

/**
 * Runs tasks related to a playlist (load, expand, save) in the background thread provided by the superclass,
 * <code>IntentService</code>, and reports the results through local broadcasts.
 * Use <code>createLoadIntent()</code> to obtain an <code>Intent</code> to launch this service for loading a playlist.
 */
public class Radio247845_PlaylistManager extends IntentService {
    // Name for the SharedPreferences file in which the last status of the playlist is stored.
    private static final String PREFERENCES_NAME = "com.fennenix.maneledemanele.Radio247845.PlaylistManager";

    // Prefix of the actions and broadcasts, and prefix of the extras
    private static final String ACTION_PREFIX = "com.fennenix.maneledemanele.Radio247845.PlaylistManager.";
    /**
     * Every extra key in this class is built from this prefix, while action and broadcast names
     * use ACTION_PREFIX, so senders and receivers must use the matching prefix for each.
     */
    private static final String EXTRA_PREFIX = "com.fennenix.maneledemanele.PlaylistManager.extra.";


    // The loaded playlist, available for others to use.
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * setStatus keeps the persisted copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Current status of the manager
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy, running on the main
     * thread, can cancel the work the worker thread is doing.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and not cleared anywhere in this class, so it stays set for
     * every later request this service instance handles.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, so the broadcast helpers work only after onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;


    public Radio247845_PlaylistManager() {
        super("Radio247845_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a playlist of any age, whereas a LOAD intent
     * without this extra gets the 24-hour default read in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio247845_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0l); // Always load the playlist regardless of its age
        return intent;
    }


    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * These helpers read the persisted status, not a live instance, so a status such as LOADING
     * stays reported until some later setStatus call overwrites it.
     */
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

    /**
     * Null until a load or expansion succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Sends the current status name so receivers can tell which phase failed; filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null)
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null when the load is cancelled, has failed, is stale, is missing or hits an IO
     * error. A cancel leaves the status at LOADING; a failure sets ERROR_LOADING; the other cases
     * set their own status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load starts, so the age is measured from the start of this
                // request.
                long timestamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed())
                    return playlist;
                long age = timestamp - playlistLoader.timestamp;
                // With maxAge 86400000 and a playlist stamped 90000000 ms before the request, age
                // exceeds maxAge and the result is STALE with a null return; a negative age also
                // counts as stale unless maxAge is 0 or less.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller broadcasts PLAYLIST_LOADED and before
                    // loadedPlaylist is replaced.
                    AudioService.onPlaylistLoaded(playlist);
                } else
                    setStatus(PlaylistStatus.STALE);
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
     * error broadcast carrying the filename; only success returns early after sending
     * PLAYLIST_SAVED. The SAVING status also stops onDestroy from cancelling the loader that is
     * saving.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the static readStatus() sees the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first so broadcasts sent next on this thread carry the new status.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist loadedPlaylist) {
        Radio247845_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading and/or expanding, but only if not saving
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Unlike the loader, an expander still pending or running is cancelled whatever the
        // status.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    // This method is invoked on the worker thread with a request to process.
    // Only one IntentService request will be processed at a time, in a serial work queue.
    // Requests serviced by this class are: load playlist, expand playlist, save playlist
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) { // Load the playlist unless it is stale
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000l); // 24 hours * 3600 seconds * 1000 milliseconds
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel is recognised through the flag or through the loader or expander
                    // state; any of them turns the result into CANCELLED_LOADING, so the current
                    // playlist is not replaced even if the load finished.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        broadcastLoadResult(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null; // The expanded playlist
                // A local copy, so a setCurrentPlaylist call during expansion cannot change the
                // source mid-way.
                Playlist sourcePlaylist = loadedPlaylist;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // Each of the four ids must name a string array resource; a missing extra
                    // gives 0.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME"); // Only when auto-saving
                    // Auto-saves only when SAVE_AFTER_EXPANDING is true and the filename is not
                    // the empty string.
                    boolean autosave = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false) : false;
                    // Checked before any expansion work, so a cancel that arrived earlier skips it
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        // Expand the playlist with the data from the resource arrays
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                String[] aFiles      = resources.getStringArray(filesResId);
                                String[] aTitles     = resources.getStringArray(titlesResId);
                                String[] aDEscrips   = resources.getStringArray(descriptionsResId);
                                String[] aTrackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.folder = sourcePlaylist.folder;
                                expander.source = sourcePlaylist.source;
                                expander.shuffleMode = sourcePlaylist.shuffleMode;
                                expander.repeatMode = sourcePlaylist.repeatMode;
                                // The arrays are passed in the order files, titles, descriptions,
                                // track types, which expand() relies on to pair entries.
                                playlist = expander.expand(aFiles, aTitles, aDEscrips, aTrackTypes).build();
                            }
                        }
                    }
                    // The cancel check comes first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even when build() returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) { // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist; the expanded one becomes
                        // current in broadcastExpandResult.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null)
                            broadcastExpandResult(playlist);
                        if (autosave) { // Auto-save the playlist using the filename from intent
                            // Saving happens after the expand broadcast, so the status moves
                            // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached when no playlist was produced and nothing was cancelled, for example
                // when getResources() returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; when none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel takes effect while an
        // earlier request is still running instead of waiting in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) { // Cancel loading or expanding
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Stops the service, and onDestroy then repeats the cancel for a loader or
                // expander still pending or running; the intent is still passed to super, so it is
                // queued and onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastExpandResult(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The loaded playlist is replaced before broadcasting, so receivers calling
            // getCurrentPlaylist() see the expanded playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * A null playlist sends PLAYLIST_NOT_LOADED with the status left by loadPlaylist: STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastLoadResult(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers calling getCurrentPlaylist() see the newly loaded
            // playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers use this status to tell a stale playlist from a missing file or a read
            // error.
            intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

}

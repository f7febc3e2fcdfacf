/*
 * Background service that loads, expands and saves a playlist on the IntentService worker thread,
 * handling one intent at a time, and reports each outcome with a local broadcast. Every step
 * records a status in a volatile field and also writes it to private shared preferences, so other
 * components can poll it through the static helpers. The latest playlist is kept in a static
 * field: a load or an expand replaces it, and a save writes it to a file. Cancel intents are
 * caught in onStartCommand before they are queued, so they can flag the loader or expander that is
 * running while onHandleIntent is busy.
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

public class Radio247902_PlaylistManager extends IntentService {

    public static final String BASE_PACKAGE_NAME = "com.fennenix.maneledemanele";
    public static final String MY_PACKAGE_NAME = BASE_PACKAGE_NAME + ".Radio247902";
    public static final String EXTRA_PREFIX = BASE_PACKAGE_NAME + ".PlaylistManager.";
    private static final String MANAGER_PREF_NAME = MY_PACKAGE_NAME + ".PlaylistManager";
    private static final String MANAGER_PREF_STATUS = "STATUS";
    /**
     * One day in milliseconds (1000 × 60 × 60 × 24 = 86,400,000). A load intent uses it when it
     * carries no max-age extra.
     */
    private static final long MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

    public static String getActionPrefix() {
        return MY_PACKAGE_NAME + ".PlaylistManager.";
    }

    /**
     * Actions and broadcasts use the MY_PACKAGE_NAME prefix, while extras use BASE_PACKAGE_NAME,
     * so ACTION_LOAD ends in ".Radio247902.PlaylistManager.action.LOAD" and EXTRA_FILENAME ends in
     * ".PlaylistManager.extra.FILENAME".
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread, while
     * onStartCommand and onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * This field is static, so it outlives a service instance. An expand or save intent handled by
     * a later instance still finds the playlist loaded earlier.
     */
    private static Playlist lastPlaylist;

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise the stored name is turned back
     * into the enum constant, and only names written by setStatus are expected there.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(MANAGER_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(MANAGER_PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(MANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * These checks read the stored status, not the instance field, so they answer from the last
     * setStatus call even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which requires maxAgeMillis >
     * 0, so any file that loads without failing is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio247902_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio247902_PlaylistManager() {
        // The name passed to the superclass labels the worker thread that runs onHandleIntent.
        super("Radio247902_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it stays inside the app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the save in progress and is not marked cancelled. In any
        // other state, a pending or running loader is cancelled by setting its state directly, and
        // a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                // A missing or empty filename fails at once with ERROR_LOADING. When the filename
                // is null, the error broadcast leaves the filename extra out.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // Load playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Check for cancellation
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // A cancel takes precedence over the result: even a playlist that finished
                        // loading is dropped and never becomes current.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    // Or handle the result
                    else if (playlist != null) {
                        if (playlist != null) {
                            // The playlist becomes current before the broadcast goes out, so
                            // receivers can fetch it with getCurrentPlaylist and match it by the
                            // id in the broadcast.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // A null result without a cancel leaves the reason in status, which is
                        // sent as EXTRA_STATUS. For example, a file 90,000,000 ms old under the
                        // default one-day limit arrives as STALE.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    boolean save = false;
                    Playlist newPlaylist = null;
                    // The id is captured before expanding, so error broadcasts can name the
                    // playlist whatever the expander does.
                    String playlistId = currentPlaylist.id;
                    // Get resources
                    Resources res = getResources();

                    // Each of the four ids names a string-array resource that is read below and
                    // passed to the expander.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save happens only when the flag is true and the filename is not empty. A
                    // null filename passes this test, but savePlaylist then ends with
                    // ERROR_SAVING.
                    save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand playlist while checking for cancellation
                    if (cancelled) {
                        // A cancel that arrived before expansion began is reported here, and no
                        // expander is created.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null && res != null) {
                        // The expander copies the current playlist's folder, source, shuffle mode
                        // and repeat mode, so the expanded playlist keeps those settings.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.folder = currentPlaylist.folder;
                            expander.source = currentPlaylist.source;
                            expander.shuffleMode = currentPlaylist.shuffleMode;
                            expander.repeatMode = currentPlaylist.repeatMode;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel during expand or build is checked before the result is used.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Hand the playlist as it was before expanding to the audio service
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, and the broadcast
                            // carries its id, which can differ from playlistId.
                            currentPlaylist = newPlaylist;
                            setCurrentPlaylist(currentPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // A save after expanding moves the status from EXPANDED to SAVING, then to
                        // SAVED or ERROR_SAVING, and a second broadcast follows.
                        if (save) {
                            savePlaylist(currentPlaylist, filename);
                        }
                    }
                    else {
                        // This branch is reached when expansion produced no playlist without being
                        // cancelled, or when resources were unavailable.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // The status is set here as well as inside savePlaylist, so SAVING is in place
                // before any other work. That keeps onDestroy from cancelling the loader.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * The time is read before loading, and diff = now − loader.timestamp. With a limit of
     * 86,400,000 and a diff of 90,000,000, the status becomes STALE and null is returned. A
     * negative diff, meaning the timestamp lies in the future, is stale too, and a limit of 0 or
     * less skips the test. If the loader was cancelled but did not fail, the status stays LOADING
     * and null is returned; the caller then sees loader.isCancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist result = null;
        // The loader is stored in the field before load runs, so a cancel from onStartCommand can
        // reach it during the load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long diff = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only a fresh load hands the playlist to AudioService. Stale, failed or
                        // cancelled loads do not.
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf) {
                // A missing file is reported as NOT_FOUND rather than as a loading error
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                // FileNotFoundException is a subclass of IOException and is caught first, so this
                // handler covers every other read failure.
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * The playlist is wrapped in a new loader that does the writing. The loader is kept in the
     * field, so a cancel can reach it, although onDestroy leaves it alone while the status is
     * SAVING.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        // Save current playlist
        if (currentPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(currentPlaylist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            // A null playlist, or a null or empty filename, ends with ERROR_SAVING. The filename
            // is added to the broadcast only when it is not null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before it is queued for the worker
        // thread, so a cancel acts on work that is already running. The cancelled flag is never
        // reset, so any later load or expand on this instance is reported as cancelled.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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
        // The intent, cancel included, is still passed on to the superclass, which queues it. Once
        // it reaches onHandleIntent, the cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {
        // The status is stored in two places: the field, for this instance's broadcasts, and
        // shared preferences, for readStatus. commit writes synchronously, so a reader sees the
        // new value once this returns.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(MANAGER_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(MANAGER_PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the status at the moment it is sent. The filename and
        // playlist id extras are added only when they are not null.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

}

/*
 * Loads, expands and saves the app's current playlist in the background, taking requests as
 * intents and answering through local broadcasts. CANCEL is handled at once in onStartCommand by
 * flagging the service and the live loader or expander; every other action is queued to
 * onHandleIntent. A load goes through loadPlaylist, which checks the file's age and sets a status,
 * then playlistReady stores the result in the static current playlist. An expand builds a new
 * playlist from four string-array resources and may go on to savePlaylist, and failures or cancels
 * end in broadcastError, which carries the latest status.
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
 * Runs load, expand and save requests one at a time on a single worker thread. The current status
 * is mirrored into SharedPreferences, so other components can read it through readStatus.
 */
public class Radio248088_PlaylistManager extends IntentService {

    /**
     * Prefix for the action and broadcast names, which receivers can obtain through
     * getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.fennenix.maneledemanele.Radio248088.PlaylistManager.";

    private static final String PREFERENCES_NAME = "com.fennenix.maneledemanele.Radio248088.PlaylistManager";

    private static final String BROADCAST_ERROR = EXTRA_PREFIX + "broadcast.ERROR";

    private static final String ACTION_PREFIX = EXTRA_PREFIX + "action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    /**
     * Key inside the private preferences file, written by setStatus and read by readStatus.
     */
    private static final String KEY_STATUS = "STATUS";
    /**
     * Extra keys use a different prefix from the actions, so the value returned by getActionPrefix
     * does not match these keys.
     */
    private static final String KEY_PREFIX = "com.fennenix.maneledemanele.PlaylistManager.extra.";
    private static final String KEY_PLAYLIST_STATUS = KEY_PREFIX + "STATUS";
    private static final String KEY_FILENAME = KEY_PREFIX + "FILENAME";
    private static final String KEY_PLAYLIST_ID = KEY_PREFIX + "PLAYLIST_ID";
    private static final String KEY_MAX_AGE_MILLISECS = KEY_PREFIX + "MAX_AGE_MILLISECS";
    private static final String KEY_SAVE_AFTER_EXPANDING = KEY_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String KEY_FILES_RES_ID = KEY_PREFIX + "FILES_RES_ID";
    private static final String KEY_TITLES_RES_ID = KEY_PREFIX + "TITLES_RES_ID";
    private static final String KEY_DESCRIPTIONS_RES_ID = KEY_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String KEY_TRACK_TYPES_RES_ID = KEY_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String ACTION_PLAYLIST_LOADED =
            EXTRA_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            EXTRA_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            EXTRA_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            EXTRA_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Volatile because setStatus writes it on the worker thread, while onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and save, and read on the main thread so that a cancel can reach the
     * object currently in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread. Nothing here sets it
     * back to false, so later loads and expands on this instance report cancelled.
     */
    private volatile boolean cancelled;
    /**
     * This is static so that getCurrentPlaylist and setCurrentPlaylist share one playlist across
     * service instances for as long as the process lives.
     */
    private static Playlist loadedPlaylist;

    public Radio248088_PlaylistManager() {
        super("Radio248088_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is the one savePlaylist created around the playlist being
        // written, so its state is left alone; otherwise a pending or running load is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Stays null unless the expand branch builds a playlist, and it is only examined in that
        // branch.
        Playlist expandedPlaylist = null;
        if (intent != null) {
            Resources resources;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(KEY_FILENAME);
                // The default, 1000 * 60 * 60 * 24, is 86,400,000 ms (one day); createLoadIntent
                // overrides it with 0.
                final long maxAgeMillis =
                        intent.getLongExtra(KEY_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    // This local shadows the static current playlist, which is replaced only later
                    // through playlistReady.
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // the result is only reported when nothing was cancelled
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                                (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            playlistReady(loadedPlaylist, filename);
                        }
                        else {
                            // The status sent here is whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(KEY_PLAYLIST_STATUS,
                                    status.name());
                            broadcast.putExtra(KEY_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // A cancelled loader leaves the status at LOADING, so it is replaced here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist loadedPlaylist = getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;
                    // Each of the four ids must name a string-array resource, since getStringArray
                    // throws Resources.NotFoundException for any id that does not.
                    final int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(KEY_FILENAME);
                    // Only an empty filename disables the save here; a null filename passes, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled) {
                        if (loadedPlaylist != null &&
                                (resources = getResources()) != null) {
                            // The expander starts from the id and name only; the folder, source
                            // and playback modes are copied onto it below.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                    loadedPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                expander.folder = loadedPlaylist.folder;
                                expander.source = loadedPlaylist.source;
                                expander.shuffleMode = loadedPlaylist.shuffleMode;
                                expander.repeatMode = loadedPlaylist.repeatMode;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    // A cancel that arrives during expand or build overrides any built result,
                    // and the return also skips the save.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // playlistId was captured before expansion, so the error names the
                        // playlist the request started from.
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // AudioService receives the pre-expansion playlist. The static playlist is
                        // then swapped, before the broadcast goes out, so receivers read the
                        // expanded one.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcast.putExtra(KEY_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // before SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING here means that even invalid arguments pass through SAVING before
                // ERROR_SAVING. A null current playlist also ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(KEY_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches work
        // already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, and onDestroy then repeats the
                // cancel checks.
                this.stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to the superclass, which queues it for
        // onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void playlistReady(final Playlist playlist, final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is set before the broadcast is sent, so receivers calling
        // getCurrentPlaylist see the new playlist.
        setCurrentPlaylist(playlist);
        broadcast.putExtra(KEY_FILENAME, filename);
        broadcast.putExtra(KEY_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the playlist only when the read succeeds, was not cancelled and is fresh enough;
     * every other outcome returns null, with the reason left in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the time spent loading does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed read sets ERROR_LOADING; a cancelled one returns null without changing
                // the status.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long lastModified = loader.timestamp;
                    // Example: now = 10,000 and timestamp = 4,000 give age 6,000. A maximum age of
                    // 5,000 marks it STALE, while 0 or 6,000 accepts it. A timestamp later than
                    // now gives a negative age and is STALE unless the maximum is non-positive.
                    long age = now - lastModified;
                    // a non-positive maximum age accepts playlists of any age
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING tail
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds this saving loader, so onDestroy and a cancel act on it
            // rather than on a previous load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(KEY_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                // The return skips the shared error tail, which is reached only on failure.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // This point is reached on invalid arguments or after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Both the in-memory field and the stored copy are updated, so broadcastError (which reads the
     * field) and readStatus (which reads preferences) agree.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a readStatus call made after this
        // returns sees the new value.
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status with an optional filename and playlist id; a null argument leaves
     * its extra out.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(KEY_PLAYLIST_STATUS,
                status.name());
        if (filename != null) {
            broadcast.putExtra(KEY_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(KEY_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reads the stored copy, so any component holding a ContextWrapper can check progress without
     * a reference to the service. It returns UNKNOWN when nothing has been stored yet, and
     * otherwise the last value written, even by an earlier process.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            // valueOf throws for a name that is not a PlaylistStatus constant; setStatus stores
            // only status.name() values.
            status = PlaylistStatus.valueOf(
                    preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(final Playlist loadedPlaylist) {
        Radio248088_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Each of these checks does a single readStatus call, so it compares one snapshot of the
     * stored status.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio248088_PlaylistManager.class);
        intent.putExtra(KEY_FILENAME, filename);
        intent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every action and broadcast name starts with this prefix, so a receiver can match all of them
     * with it.
     */
    public static String getActionPrefix() {
        return EXTRA_PREFIX;
    }

}

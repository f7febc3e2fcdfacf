/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the filename, playlist id or status name.
 * Every step goes through setStatus, which keeps the status in a volatile field and commits it to
 * private SharedPreferences, so other components can query it from any context through readStatus
 * and the isXxx helpers. The static loadedPlaylist links the requests: LOAD fills it, EXPAND reads
 * it and replaces it, and SAVE writes it to a file. Cancellation runs in onStartCommand on the
 * main thread, flipping the volatile cancelled flag and the current loader or expander while a
 * request is still running.
 */
package com.fennenix.maneledemanele;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and reports the results through local
 * broadcasts.
 */
public class Radio247854_PlaylistManager extends IntentService {

    /**
     * Each action and broadcast string starts with the prefix from getActionPrefix(), which a
     * static initializer can call because it only returns a constant.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Key in the PREFS_NAME preferences file; its value is the name() of a PlaylistStatus, as
     * setStatus writes and readStatus parses.
     */
    private static final String STATUS = "STATUS";

    /**
     * Long extra in milliseconds; a value of 0 or less disables the age check in loadPlaylist, and
     * the LOAD handler falls back to 86400000 (24 hours) when the extra is absent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fennenix.maneledemanele.PlaylistManager."
            + "extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennenix.maneledemanele.PlaylistManager."
            + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Used both as a request extra and as an extra in outgoing broadcasts, so receivers can match
     * a result to the file they asked for.
     */
    public static final String EXTRA_FILENAME = "com.fennenix.maneledemanele.PlaylistManager." + "extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = "com.fennenix.maneledemanele.PlaylistManager." + "extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS = "com.fennenix.maneledemanele.PlaylistManager." + "extra.STATUS";

    /**
     * Int extras holding ids of string-array resources that EXPAND passes to the expander; callers
     * must supply all four, because the default of 0 names no resource.
     */
    public static final String EXTRA_FILES_RES_ID = "com.fennenix.maneledemanele.PlaylistManager." + "extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.fennenix.maneledemanele.PlaylistManager." + "extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennenix.maneledemanele.PlaylistManager."
            + "extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennenix.maneledemanele.PlaylistManager."
            + "extra.TRACK_TYPES_RES_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process see them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String PREFS_NAME = "com.fennenix.maneledemanele.Radio247854.PlaylistManager";

    /**
     * Static, so the last loaded or expanded playlist outlives this service instance and stays
     * readable through getCurrentPlaylist() while the process lives.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read or set its
     * state while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the value stored in preferences; broadcastError sends its name, and onDestroy reads
     * it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by an ACTION_CANCEL in onStartCommand; the LOAD and EXPAND handlers test it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Creates an intent that makes this service load the given playlist file regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio247854_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null after setting STALE, NOT_FOUND or ERROR_LOADING; a
     * cancelled load also returns null. For example, with maxAge 86400000 and a file stamped
     * 90000000 ms before now, age exceeds maxAge and the result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load so the time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A failed load sets ERROR_LOADING. A cancel returns null without changing the
                // status, so the caller's LOADING status stays in place.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }

                long age = now - loader.timestamp;

                // A max age of zero or less accepts a playlist of any age
                if (maxAge > 0L) {
                    // A negative age means the timestamp lies after now; that is treated as stale
                    // too.
                    if (age < 0L || age > maxAge) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller stores the playlist in loadedPlaylist and
                // broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // Must stay ahead of the IOException catch, since FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Lets callers outside the service read the last committed status; with no stored value it
     * returns UNKNOWN, and valueOf would throw IllegalArgumentException for a string that is not
     * an enum name.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper) {
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return (prefs != null && prefs.contains(STATUS)) ? PlaylistStatus.valueOf(prefs.getString(
                STATUS, PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return "com.fennenix.maneledemanele.Radio247854.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist without sending any broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader built from it and broadcasts SAVED with the filename; a
     * null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see it; because status is SAVING, onDestroy
            // leaves this loader running.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Also reached when save throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after setStatus returns sees
     * the new value; this is why it is normally called from the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Adds the current status name so receivers can tell which failure or cancel happened;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Static helpers for callers without a service reference; they read the persisted status, not
     * the volatile field.
     */
    static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    public Radio247854_PlaylistManager() {
        // The name passed to super names the worker thread.
        super(Radio247854_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any request reaches onHandleIntent, which needs it
        // for every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels pending or running work when the service is destroyed, except a loader that is
        // in the middle of a save.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it will hold up other
     * requests to the same IntentService, but it will not hold up anything else. When all requests
     * have been handled, the IntentService stops itself, so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD sets LOADING first, so isLoadingOrExpanding is true while the file is read.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);

                    // Checked after loading, so a cancel that arrives during the load wins over a
                    // playlist that was read.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistIntent = new Intent();
                                playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending the broadcast, so receivers that call
                                // getCurrentPlaylist() see the new playlist.
                                loadedPlaylist = playlist;
                                playlistIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistIntent);
                            }

                            return;
                        }

                        // The status here can be STALE, NOT_FOUND or ERROR_LOADING.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works only on a playlist already held in loadedPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
                // the source playlist partway through.
                Playlist oldPlaylist = loadedPlaylist;

                if (oldPlaylist != null) {
                    String playlistToCancel = oldPlaylist.id;

                    Playlist newPlaylist = null;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts ends the request here with the
                    // original playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                // The expander takes the old playlist's id and name, and the next
                                // lines copy its folder, source, shuffle and repeat modes, so the
                                // expanded playlist keeps those settings.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                        oldPlaylist.name);

                                if (expander != null) {
                                    String[] filenames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.folder = oldPlaylist.folder;
                                    expander.source = oldPlaylist.source;
                                    expander.shuffleMode = oldPlaylist.shuffleMode;
                                    expander.repeatMode = oldPlaylist.repeatMode;
                                    // A cancel from onStartCommand during this call shows up in
                                    // expander.isCancelled() below.
                                    newPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation is tested before the result, so a playlist built while a cancel
                    // arrived is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToCancel);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (newPlaylist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling
                            // getCurrentPlaylist() get the expanded playlist.
                            loadedPlaylist = newPlaylist;
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // before SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToCancel);
                    }
                } else {
                    // Without a loaded playlist the error broadcast carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this moment; with none loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // Sets the same CANCELLED state that onDestroy sets on a pending or running
                    // loader.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service; its onDestroy then cancels any loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }

        // The cancel intent still goes to super and is queued, but onHandleIntent does nothing for
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}

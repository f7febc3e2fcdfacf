/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through LocalBroadcastManager. A loaded or expanded playlist is kept in a
 * static field, and later expand and save intents read it, so they need an earlier successful load
 * or a setCurrentPlaylist call. Progress is recorded as a PlaylistStatus in a field that the
 * broadcasts attach and in private shared preferences that the static is...() helpers read from
 * any context. ACTION_CANCEL is handled in onStartCommand on the main thread, where it flags the
 * running loader and expander and stops the service.
 */
package com.fennenix.maneledemanele;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fennenix.maneledemanele.Playlist.PlaylistExpander;
import com.fennenix.maneledemanele.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onHandleIntent runs intents one after another on a single worker thread, while onStartCommand
 * and the lifecycle callbacks run on the main thread; fields touched from both threads are
 * volatile.
 */
public class Radio247905_PlaylistManager extends IntentService {

    /**
     * Private preferences file that holds the last status under PREF_STATUS, so the status
     * outlives this instance and can be read without a reference to it.
     */
    private static final String PREFS = "com.fennenix.maneledemanele.Radio247905.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Every ACTION_ and BROADCAST_ string below begins with this prefix; the EXTRA_ keys use a
     * different prefix and do not.
     */
    public static final String ACTION_PREFIX = "com.fennenix.maneledemanele.Radio247905.PlaylistManager.";
    public static final String ACTION_LOAD = "com.fennenix.maneledemanele.Radio247905.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.fennenix.maneledemanele.Radio247905.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.fennenix.maneledemanele.Radio247905.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.fennenix.maneledemanele.Radio247905.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_ERROR = "com.fennenix.maneledemanele.Radio247905.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.fennenix.maneledemanele.Radio247905.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fennenix.maneledemanele.Radio247905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fennenix.maneledemanele.Radio247905.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.fennenix.maneledemanele.Radio247905.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_STATUS = "com.fennenix.maneledemanele.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RESID = "com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESID = "com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESID = "com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESID = "com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it is shared with callers through getCurrentPlaylist and setCurrentPlaylist and
     * survives the service being destroyed.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced on the worker thread for each load or save, and read on the main thread when a
     * cancel arrives or the service is destroyed.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status written by setStatus; broadcastError and
     * broadcastPlaylistNotLoaded attach its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent, which is followed by stopSelf, so it stays true for the rest of
     * this instance.
     */
    private volatile boolean cancelled = false;

    public Radio247905_PlaylistManager() {
        super("Radio247905_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio247905_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without
        // this extra gets the 24-hour default read in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the filename is checked, so isLoadingOrExpanding reports
            // true for the whole job.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is 24 hours; only a positive value enables the age check.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename==null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Broadcast the playlist
            if ((cancelled) || (playlistLoader!=null && playlistLoader.isCancelled()) ||
                    (playlistExpander!=null && playlistExpander.isCancelled())) {
                // A cancel takes precedence over the result, even when a playlist was read; the
                // expander check also catches an expander left over from an earlier expand in this
                // instance.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                // This makes the playlist current, which a later ACTION_EXPAND or ACTION_SAVE
                // depends on.
                broadcastPlaylistLoaded(playlist,filename);
            } else {
                // The status set inside loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) goes out
                // with this broadcast to explain the failure.
                broadcastPlaylistNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever playlist is current, not on a playlist named in the
            // intent.
            final Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // Each resource id extra must be supplied; a missing one reads as 0, which names no
            // resource, and getStringArray then throws Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
            final int desrResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
            final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty-string test here; savePlaylist then rejects it with
            // ERROR_SAVING.
            final boolean saveAfterExpanding = (! "".equals(filename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            // A cancel that arrives before any expansion work stops the job here, without touching
            // resources.
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // Stored in the field before expanding, so a cancel intent or onDestroy on the
                    // main thread can reach it mid-expansion.
                    this.playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
                    if (playlistExpander != null) {
                        final String[] trackFiles = resources.getStringArray(filesResId);
                        final String[] trackTitles = resources.getStringArray(desrResId);
                        final String[] trackArtists = resources.getStringArray(descResId);
                        final String[] trackTypes = resources.getStringArray(typesResId);
                        // The expanded playlist copies its folder, source, shuffle and repeat
                        // settings from the current one.
                        playlistExpander.folder = playlist.folder;
                        playlistExpander.source = playlist.source;
                        playlistExpander.shuffleMode = playlist.shuffleMode;
                        playlistExpander.repeatMode = playlist.repeatMode;
                        expandedPlaylist = playlistExpander.expand(trackFiles, trackTitles, trackArtists, trackTypes).build();
                    }
                }
            }
            // Checked after expansion so that a cancel during expand() is reported as
            // CANCELLED_EXPANDING, not as success or ERROR_EXPANDING.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the broadcast, and it receives the playlist that was
                // expanded from; broadcastPlaylistExpanded then makes expandedPlaylist current.
                AudioService.onPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(expandedPlaylist);
                if (saveAfterExpanding) {
                    // Saving rewrites the persisted status from EXPANDED to SAVING and then to
                    // SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the current playlist; a null playlist or an empty filename ends as
            // ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread as soon as the intent is delivered, so it reaches a
                // load or expand still running on the worker thread rather than waiting in the
                // queue.
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by assigning its state directly, while the expander
                    // goes through its cancel() method.
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancel for any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader reports
     * cancelled or failed after load. A failure sets ERROR_LOADING; a cancel sets no status. The
     * time is captured before loading, so load time does not count toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field rather than a local so that onStartCommand and onDestroy can cancel
        // it.
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if ((playlistLoader.isCancelled()) || (playlistLoader.isFailed())) {
                    return playlist;
                }
                final long age = now - playlistLoader.timestamp;
                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
                // is 90000000 and the playlist is STALE; a timestamp later than now gives a
                // negative age and is also stale.
                if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
                    // Too old: report as stale
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified only for a fresh load, not for a stale or failed
                    // one.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for NOT_FOUND to be told apart from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Rejected input is broadcast as ERROR_SAVING, with the filename attached when it is not
        // null.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field means onDestroy sees the saving loader, and it skips
        // cancelling it while the status is SAVING.
        playlistLoader = new PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            // Only setStatus writes this key, and it always stores an enum name, so valueOf gets a
            // known constant; if the key is absent the result is UNKNOWN.
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling here, so receivers get the reason, for example
        // ERROR_LOADING for an empty filename.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver that calls getCurrentPlaylist gets this playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the one it was built from as the current playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast methods can rely on this
        // field.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish, so a save already under way is not cut short
        // by the service stopping.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander that is pending or running is always cancelled when the service is
        // destroyed.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Receivers can use this prefix to match every action and broadcast string of this class.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller install a playlist for ACTION_EXPAND or ACTION_SAVE without going through a
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, so they work from any context without a running
     * service instance.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
}

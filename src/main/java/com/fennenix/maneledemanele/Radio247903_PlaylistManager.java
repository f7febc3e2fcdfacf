/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. onHandleIntent picks a branch by intent
 * action: loading goes through loadPlaylist and a Playlist.PlaylistLoader, expanding builds a
 * Playlist.PlaylistExpander from four string-array resources, and saving goes through
 * savePlaylist. Each step records a PlaylistStatus with setStatus, which also writes it to shared
 * preferences so the static readStatus helpers can query it. The static currentPlaylist holds the
 * last loaded or expanded playlist, and EXPAND and SAVE read it. Cancellation arrives through
 * onStartCommand on the main thread, which flags the volatile fields and stops the service.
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
 * A service that loads, expands or saves a playlist. It sends out local broadcasts that other activities should watch for in
 * order to know when a playlist has been loaded, expanded or saved, or when an error occurred.
 */
public class Radio247903_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError and the not-loaded broadcast copy its name into the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set only by a CANCEL intent and never cleared in this class, so once set, every later LOAD
     * or EXPAND handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Replaced on every load and every save, so onStartCommand and onDestroy act on whichever
     * loader was created last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    /**
     * Kept after an EXPAND finishes, so a cancelled expander from an earlier request also makes a
     * later LOAD report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist stays available across service instances; it is set here after a
     * successful load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    public Radio247903_PlaylistManager() {
        super("Radio247903_PlaylistManager");
    }

    /**
     * Set the currentPlaylist static field.
     * @param newPlaylist the playlist to make current
     */
    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
    
    /**
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Get broadcast manager for local broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Cancel loading or expanding immediately.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // The SAVING check leaves alone a loader that savePlaylist created to write a file; a
            // loader is cancelled by setting its state field, while the expander has its own
            // cancel method.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // A null intent has no action to act on, so it is ignored.
        if (intent == null) return;
        
        String action = intent.getAction();
        
        if (LOAD_ACTION.equals(action)) {
            
            setStatus(PlaylistStatus.LOADING);
            
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            
            // When the extra is absent the limit is 86,400,000 ms (24 hours); createLoadIntent
            // passes 0, which loadPlaylist treats as no age limit.
            long MAX_AGE_MILLISECS = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);  // 24 hours default
            
            // A missing or empty name fails before any loader is made; a null filename is then
            // left out of the error broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            final Playlist playlist = loadPlaylist(filename, MAX_AGE_MILLISECS);
            
            // Checked only after loading has finished, so a cancel that came in during the load
            // turns even a loaded playlist into CANCELLED_LOADING.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            // Broadcast either that the playlist is now loaded or that it was not loaded.
            //
            if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Stored before the broadcast goes out, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    
                    broadcast.putExtra(FILENAME_EXTRA, filename);
                    broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                    
                    broadcastManager.sendBroadcast(broadcast);
                }
                
                return;
            }
            
            // Reached when loadPlaylist returned null and nothing was cancelled; the status extra
            // tells receivers why, for example STALE when the file is older than the max age.
            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            
            broadcast.putExtra(STATUS_EXTRA, status.name());
            broadcast.putExtra(FILENAME_EXTRA, filename);
        
            broadcastManager.sendBroadcast(broadcast);
            
            return;
        } else if (EXPAND_ACTION.equals(action)) {
            
            setStatus(PlaylistStatus.EXPANDING);
        
            // Expansion starts from whatever the last load or expansion stored; with nothing
            // stored the request fails as ERROR_EXPANDING and the error carries neither filename
            // nor id.
            Playlist p = currentPlaylist;
            
            boolean saveAfterExpanding = false;
            
            if (p == null) {
                //broadcast that we need to load before attempting to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else {
                final String playlistId = p.id;
                
                // All four array resource ids must be supplied by the caller; each defaults to 0
                // when its extra is missing.
                int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Saving afterwards needs the flag set and a filename that is not empty; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                
                Playlist expanded = null;
                
                // This check runs before the expander is built, so a cancel that was already seen
                // skips reading the resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else if (p != null) {
                    Resources resources = this.getResources();
                    
                    if (resources != null) {
                        // Stored in the field before expand runs, so onStartCommand and onDestroy
                        // can cancel it while it works.
                        playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
                        
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(typesResId);
                            
                            // The expander carries over p's folder, source, shuffle and repeat modes.
                            playlistExpander.folder = p.folder;
                            playlistExpander.source = p.source;
                            playlistExpander.shuffleMode = p.shuffleMode;
                            playlistExpander.repeatMode = p.repeatMode;
                            // The expander is given the four arrays, and build turns the result
                            // into the new playlist.
                            expanded = playlistExpander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                
                // A cancel during expansion wins over a built result, which is then thrown away.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService receives p, the playlist as it was before expansion;
                    // currentPlaylist is replaced with the expanded one just below.
                    AudioService.onPlaylistExpanded(p);
                    
                    if (expanded != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        currentPlaylist = expanded;
                        
                        broadcast.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
                        
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    
                    // The save runs within the same intent, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING, and the saved broadcast follows
                    // the expanded one.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (SAVE_ACTION.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; with none loaded, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            savePlaylist(playlist, filename);
        } else if (CANCEL_ACTION.equals(action)) {
            //  Already finished by this point.
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
     {
          // onStartCommand runs on the main thread before the intent is queued, so a cancel
          // reaches work already in progress instead of waiting behind it. The CANCEL intent is
          // still handed to super, and onHandleIntent later does nothing with it.
          if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
              cancelled = true;
              if (playlistLoader != null) {
                  playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
              }
              
              if (playlistExpander != null) {
                  playlistExpander.cancel();
              }
              
              // Stopping the service leads to onDestroy, which checks the loader and expander
              // again.
              stopSelf();
          }
         return super.onStartCommand(intent, flags, startId);
     }
       
    private Playlist loadPlaylist(String filename, long MAX_AGE_MILLISECS) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        
        try {
            if (playlistLoader != null) {
                // The time is taken before loading starts, so the age is measured from when the
                // request began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A cancelled or failed loader yields null. A failed one sets ERROR_LOADING; a
                // cancelled one leaves the status unchanged.
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    return null;
                }
                
                // Example: with a timestamp of 1,000 and now at 90,000,000, the age is 89,999,000
                // ms, which is above 86,400,000, so the result is STALE. A negative age, meaning a
                // timestamp later than now, is also STALE, and a max age of 0 or less skips this
                // test.
                long age = now - playlistLoader.timestamp;
                
                if (MAX_AGE_MILLISECS > 0 && (age < 0 || age > MAX_AGE_MILLISECS)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                Playlist p = playlistLoader.getPlaylist(this);
                
                setStatus(PlaylistStatus.FRESH);
                // Only a fresh load notifies AudioService; stale, missing, failed and cancelled
                // loads return before this line.
                AudioService.onPlaylistLoaded(p);
                
                return p;
            } else {
                return null;
            }
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * The status is persisted with a synchronous commit so that readStatus sees it from any
     * component, even after this service has stopped.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first so the error broadcast that follows carries the new status even
        // if the preference write fails.
        status = newStatus;
        
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the stored preference rather than the field, so any component with a ContextWrapper
     * can query the status without a running service; it returns UNKNOWN if no status was ever
     * written.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null && prefs.contains(STATUS_PREFERENCE)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    private static final String PACKAGE_NAME = "com.fennenix.maneledemanele.Radio247903";
    private static final String PREFERENCES_NAME = PACKAGE_NAME + ".PlaylistManager";
    private static final String INTENT_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
    /**
     * Extra keys use a different prefix from the actions, without the Radio247903 part, so senders
     * must use these constants rather than build keys from getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.fennenix.maneledemanele.PlaylistManager.extra.";

    private static final String STATUS_PREFERENCE = "STATUS";
    /**
     * Written out in full, this equals EXTRA_PREFIX followed by MAX_AGE_MILLISECS.
     */
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";

    private static final String LOAD_ACTION = INTENT_PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION = INTENT_PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION = INTENT_PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION = INTENT_PREFIX + "action.CANCEL";
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR_BROADCAST_ACTION = INTENT_PREFIX + "broadcast.ERROR";
    
    /**
     * The max age is set to 0, so a load started from this intent skips the age test and never
     * comes back STALE.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loadIntent = new Intent(LOAD_ACTION, null, context, Radio247903_PlaylistManager.class);
        loadIntent.putExtra(FILENAME_EXTRA, filename);
        loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return loadIntent;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Save the updated playlist.
        //
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);

        // The loader field is reused to write the file; with the status already SAVING, onDestroy
        // leaves this loader uncancelled.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(FILENAME_EXTRA, filename);
            
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * The status extra is always included; filename and playlist id are added only when they are
     * not null, so receivers must allow for either one being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcast.putExtra(STATUS_EXTRA, status.name());
        
        if (filename != null) {
            broadcast.putExtra(FILENAME_EXTRA, filename);
        }
        
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * The action constants are private, so receivers use this prefix to build or match the
     * broadcast actions.
     */
    public static String getActionPrefix() {
        return INTENT_PREFIX;
    }
    
    /**
     * Like the helpers below it, this goes through readStatus, so it reflects the last stored
     * status, not just the work of a running instance.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}

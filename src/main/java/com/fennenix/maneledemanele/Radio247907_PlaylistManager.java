/*
 * Runs playlist load, expand and save requests on a background service, records each step's status
 * in a private SharedPreferences file, and reports outcomes through local broadcasts. A load reads
 * a saved file through a PlaylistLoader and checks its age. On success, the loaded-broadcast
 * helper makes it the shared current playlist. An expand takes that current playlist, fills a
 * PlaylistExpander from four string-array resources and may save the result. A CANCEL intent is
 * handled in onStartCommand, ahead of the worker queue, so it can flag work that is already
 * running.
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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread, and writes
 * each status change to SharedPreferences so other components can read it with readStatus() even
 * when the service is not running.
 */
public class Radio247907_PlaylistManager extends IntentService {
  /**
   * Shared by the received action names and the broadcast action names; getActionPrefix() exposes
   * it so receivers can build matching filters.
   */
  private static final String ACTION_PREFIX = "com.fennenix.maneledemanele.Radio247907" + ".PlaylistManager.";
  /**
   * This preferences file holds only the status key, so the static helpers can read the status
   * without a service instance.
   */
  private static final String PREFS_FILE = "com.fennenix.maneledemanele.Radio247907" + ".PlaylistManager";
  
  // Intents received
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  // Parameters for LOAD intent
  private static final String EXTRA_FILENAME = "com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME";
  /**
   * createLoadIntent() always puts 0 here, which turns off the age check in loadPlaylist(); when
   * the extra is absent, onHandleIntent() falls back to 86400000 ms, one day.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  // Parameters for EXPAND intent
  private static final String EXTRA_FILES_RES_ID = "com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  // Intents sent
  private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  
  // Parameters for sent intents
  private static final String EXTRA_PLAYLIST_ID = "com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.fennenix.maneledemanele.PlaylistManager.extra.STATUS";
  
  // SharedPreferences keys
  private static final String PREF_STATUS = "STATUS";
  
  /**
   * Static so it outlives each service instance. The broadcast helpers write it just before
   * sending, and EXPAND and SAVE read it as their input.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the worker thread by setStatus() and read on the main thread in onDestroy(), hence
   * volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set on the main thread by a CANCEL intent and checked by the LOAD and EXPAND branches on the
   * worker thread.
   */
  private volatile boolean cancelled;
  /**
   * Holds the current load loader or, during a save, the save loader, so the cancel paths can
   * reach whichever is active.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander builder;
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Creates an IntentService. Invoked by the Android system the first time a service is needed.
   */
  public Radio247907_PlaylistManager() {
    super("Radio247907_PlaylistManager");
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // The same loader field holds the save loader while status is SAVING, so a save is not flagged
    // as cancelled here; a pending or running load is.
    if ((status != PlaylistStatus.SAVING) && (loader != null) &&
        (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    
    if ((builder != null) && (builder.isRunning() || builder.isPending()))
      builder.cancel();
    
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so this can flag a
      // load or expand that is in progress. The CANCEL intent still goes to super and is queued,
      // but onHandleIntent() matches no branch for it.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (builder != null)
          builder.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((filename != null) && !"".equals(filename)) {
          final Playlist list = loadPlaylist(filename, maxAge);
          // Checked after loadPlaylist() returns. A cancel overrides whatever status the load set,
          // and the error broadcast then reports CANCELLED_LOADING.
          if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (list != null) {
            broadcastPlaylistLoaded(list, filename);
          }
          else {
            // The not-loaded broadcast carries the status loadPlaylist() left, such as STALE,
            // NOT_FOUND or ERROR_LOADING.
            broadcastPlaylistNotLoaded(filename);
          }
        }
        else {
          // Reached when the filename extra is missing or empty; no load is attempted.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist list = currentPlaylist;
        if (list != null) {
          final String playlistId = list.id;
          Playlist builtList = null;
          // Each resource id defaults to 0 when its extra is absent, so callers are expected to
          // supply all four arrays.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Example: filename "list" with the flag true gives true. A null filename passes the
          // empty-string test, but savePlaylist() then ends in ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, list.id);
            return;
          }
          else if (list != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // Kept in the field rather than a local so onStartCommand() and onDestroy() can
              // cancel it while expand() runs.
              builder =
                  new Playlist.PlaylistExpander(list.id, list.name);
              if (builder != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                builder.folder = list.folder;
                builder.source = list.source;
                builder.shuffleMode = list.shuffleMode;
                builder.repeatMode = list.repeatMode;
                builtList = builder.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          
          // Cancellation during expand() is reported ahead of any built result.
          if ((builder != null) && builder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, list.id);
          }
          else if (builtList != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the list as it was before expanding. The broadcast and the
            // save use builtList, and the broadcast also makes builtList the current playlist.
            AudioService.onPlaylistExpanded(list);
            broadcastPlaylistExpanded(builtList);
            if (saveAfterExpanding)
              savePlaylist(builtList, filename);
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
        // If no current playlist has been set, savePlaylist() receives null and ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final Playlist list = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(list, filename);
      }
    }
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(final Playlist list) {
    currentPlaylist = list;
  }
  
  /**
   * Returns UNKNOWN when no status has been stored yet; otherwise valueOf() turns the stored enum
   * name back into the constant.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
    if ((settings != null) && settings.contains(PREF_STATUS))
      status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * commit() writes synchronously, so readStatus() sees the new value as soon as this returns.
   */
  private void setStatus(final PlaylistStatus status) {
    // The field copy is what broadcastError() and broadcastPlaylistNotLoaded() put in
    // EXTRA_STATUS, so the status must be set before either broadcast is sent.
    this.status = status;
    final SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
    if (settings != null) {
      final SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns null when the file is missing, stale, unreadable, cancelled or failed. On success it
   * sets FRESH and notifies AudioService. It leaves currentPlaylist alone; the loaded broadcast
   * sets it.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {
    Playlist list = null;
    loader = new Playlist.PlaylistLoader();
    final Context appContext = this;
    if (loader != null) {
      // Local status shadows the field. It stays null unless a failure status is found, and is
      // applied once at the end. On a cancelled load it stays null, so LOADING remains until
      // onHandleIntent() sets CANCELLED_LOADING.
      PlaylistStatus status = null;
      try {
        final long startTime = System.currentTimeMillis();
        loader.load(appContext, filename);
        if (loader.isFailed()) {
          status = PlaylistStatus.ERROR_LOADING;
        }
        if (!loader.isCancelled() && !loader.isFailed()) {
          // Age of the saved playlist, measured from the moment loading started
          final long age = startTime - loader.timestamp;
          if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
            status = PlaylistStatus.STALE;
          else {
            list = loader.getPlaylist(appContext);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(list);
          }
        }
      } catch (final FileNotFoundException e) {
        status = PlaylistStatus.NOT_FOUND;
      } catch (final IOException ioe) {
        ioe.printStackTrace();
        status = PlaylistStatus.ERROR_LOADING;
      }
      if (status != null)
        setStatus(status);
    }
    return list;
  }
  
  private void savePlaylist(final Playlist list, final String filename) {
    if ((list != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the load loader in the field. onDestroy() recognises this save loader through the
      // SAVING status and leaves it uncancelled.
      loader = new Playlist.PlaylistLoader(list);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          return;
        } catch (final IOException ioe) {
          ioe.printStackTrace();
        }
      }
    }
    // Reached on a null list, a null or empty filename, or an IOException during the save; the
    // error broadcast carries ERROR_SAVING and the filename.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void broadcastPlaylistLoaded(final Playlist list, final String filename) {
    if (list != null) {
      final Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending so receivers can fetch the playlist through getCurrentPlaylist() as
      // soon as they get the broadcast.
      currentPlaylist = list;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, list.id);
      broadcastManager.sendBroadcast(intent);
    }
  }
  
  private void broadcastPlaylistNotLoaded(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistExpanded(final Playlist list) {
    if (list != null) {
      final Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // As on load, the expanded list becomes the current playlist before receivers are notified.
      currentPlaylist = list;
      intent.putExtra(EXTRA_PLAYLIST_ID, list.id);
      broadcastManager.sendBroadcast(intent);
    }
  }
  
  private void broadcastPlaylistSaved(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reads the status field, so it reports the status most recently passed to setStatus().
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(final ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading and, in isSavingOrExpanding(), as saving.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts here because an expand may end by saving its result.
   */
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context,
        Radio247907_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 turns off the staleness check, so any saved copy of the playlist is
    // accepted regardless of its timestamp.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
}

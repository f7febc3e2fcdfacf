/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, records each
 * step's status in shared preferences, and announces each outcome through local broadcasts.
 * onHandleIntent handles LOAD through loadPlaylist. It handles EXPAND by building a new playlist
 * from four string-array resources, optionally followed by savePlaylist, and it handles SAVE
 * through savePlaylist. Every status change goes through setStatus, which updates the status field
 * and the STATUS preference, so static helpers such as readStatus and isLoadingOrExpanding can
 * query progress from other components. The static currentPlaylist holds the last loaded or
 * expanded playlist, which EXPAND and SAVE read. CANCEL is intercepted in onStartCommand, on the
 * main thread, so it can stop work already running.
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

public class Radio247973_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance. LOAD and EXPAND replace it on success, and
   * setCurrentPlaylist sets it from outside.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy of the persisted status. broadcastError and the PLAYLIST_NOT_LOADED broadcast
   * read it to report the latest outcome.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced on each load or save, so a cancel from onStartCommand or onDestroy reaches whichever
   * loader is current.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  
  public Radio247973_PlaylistManager() {
    super("Radio247973_PlaylistManager");
  }
  
  /**
   * A max age of 0 disables the staleness check in loadPlaylist, which applies only when maxAge is
   * positive. An intent without this extra falls back to 86400000 ms in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.fennenix.maneledemanele.Radio247973.PlaylistManager.action.LOAD", null, context, Radio247973_PlaylistManager.class);
    intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. A failed
   * load sets ERROR_LOADING; only a cancelled one leaves the status at LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null)
      try {
        // Taken before loading, so age is measured from the start of the load. For example, maxAge
        // 86400000 and a timestamp 90000000 ms before now give age 90000000, which exceeds maxAge
        // and yields STALE.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // A failure sets ERROR_LOADING here but does not return. The next check then skips the
        // playlist and null is returned.
        if (playlistLoader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if ((!playlistLoader.isCancelled()) && (!playlistLoader.isFailed())) {
          long timestamp = playlistLoader.timestamp;
          long age = now - timestamp;
          
          // A positive max age rejects playlists older than it or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified before the caller stores the playlist in currentPlaylist.
            AudioService.onPlaylistLoaded(playlist);
            
            return playlist;
          }
          
        }
        
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is an IOException, so it must be caught first to map to NOT_FOUND
        // instead of ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    
    return playlist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    
    // Reads the same preferences file and key that setStatus writes.
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.fennenix.maneledemanele.Radio247973.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
      // constant name.
      savedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return savedStatus;
  }
  
  /**
   * The common prefix of this service's action and broadcast names.
   */
  public static String getActionPrefix() {
    return "com.fennenix.maneledemanele.Radio247973.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist, or a null or empty filename, falls through to ERROR_SAVING without writing
   * anything. PLAYLIST_SAVED is sent only after save returns without an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      
      // Replacing the loader field means onStartCommand can cancel a save. onDestroy, however,
      // leaves it alone while status is SAVING.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) {
        return;
      }
      boolean saved = false;
      try {
        playlistLoader.save(this, filename);
        
        saved = true;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
      // Only a save that returned normally sends PLAYLIST_SAVED with the filename.
      if (saved) {
        setStatus(PlaylistStatus.SAVED);
        
        Intent intent = new Intent();
        intent.setAction("com.fennenix.maneledemanele.Radio247973.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
        return;
      }
    }
    // Reached for invalid arguments and for an IOException alike. The error broadcast therefore
    // carries ERROR_SAVING either way.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * commit writes synchronously, so readStatus calls made after this returns see the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    // The field is set before persisting, so a broadcastError call right after setStatus reports
    // the new value.
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.fennenix.maneledemanele.Radio247973.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Always includes the current status. The filename and playlist id are added only when non-null,
   * so receivers must treat them as optional.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.fennenix.maneledemanele.Radio247973.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    // Reads the persisted status, so it works from any component without a reference to the
    // service.
    return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (PlaylistStatus.LOADING == currentStatus) || (PlaylistStatus.EXPANDING == currentStatus);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (PlaylistStatus.SAVING == currentStatus) || (PlaylistStatus.EXPANDING == currentStatus);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any intent is handled, because every outcome is sent through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // Leaves a saving loader running, so that destroying the service does not mark an in-progress
    // save as cancelled.
    if (status != PlaylistStatus.SAVING) {
      if ((playlistLoader != null) && ((playlistLoader.isPending()) || (playlistLoader.isRunning()))) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // Any expander that is pending or running is cancelled regardless of status.
    if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.fennenix.maneledemanele.Radio247973.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is persisted first, so isLoadingOrExpanding is true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME");
        // Defaults to one day (86400000 ms) when the intent lacks the extra. createLoadIntent
        // instead sends 0, which turns off the age check.
        long maxAge = intent.getLongExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        Playlist playlist;
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, maxAge);
          // Cancellation wins over a successful load: the status becomes CANCELLED_LOADING even if
          // loadPlaylist had set FRESH. A cancelled expander left from an earlier EXPAND also
          // makes this branch report a cancelled load.
          if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.fennenix.maneledemanele.Radio247973.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored so later EXPAND and SAVE intents operate on this playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
              broadcastIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            // The broadcast carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.fennenix.maneledemanele.Radio247973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if ("com.fennenix.maneledemanele.Radio247973.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
      
      
        // Snapshot of the static playlist, so the rest of this branch works on one object even if
        // currentPlaylist changes.
        Playlist sourcePlaylist = currentPlaylist;
        Playlist expandedPlaylist = null;
        String curId = null;
        if (sourcePlaylist != null) {
          curId = sourcePlaylist.id;
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, curId);
          return;
        }
        
        // The four resource ids default to 0 when absent. getStringArray throws
        // Resources.NotFoundException for an id that does not exist.
        int filesIdRes = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID", 0);
        
        int titlesIdRes = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", 0);
        
        int descriptionsIdRes = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        
        int trackTypesIdRes = intent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        
        boolean saveAfterExpanding = false;
        String filename = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME");
        // Saving happens only when the flag is true and the filename is not empty. A null filename
        // with the flag set still goes to savePlaylist, which rejects it with ERROR_SAVING.
        if (("".equals(filename)) || (!intent.getBooleanExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        {
          
          saveAfterExpanding = false;
        } else {
          saveAfterExpanding = true;
        }
        // Checked before any resource work, so a cancel that arrived earlier skips expansion
        // entirely.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, curId);
          return;
        } else if (sourcePlaylist != null) {
          Resources res = getResources();
          if (res != null) {
            String[] files = null;
            String[] titles = null;
            String[] descriptions = null;
            String[] trackTypes = null;
            
            
            // The expander reuses the current playlist's id and name, and copies its folder,
            // source, shuffle and repeat modes below.
            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
            if (playlistExpander != null) {
              files = res.getStringArray(filesIdRes);
              titles = res.getStringArray(titlesIdRes);
              descriptions = res.getStringArray(descriptionsIdRes);
              trackTypes = res.getStringArray(trackTypesIdRes);
              playlistExpander.folder = sourcePlaylist.folder;
              
              playlistExpander.source = sourcePlaylist.source;
              
              playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
              
              playlistExpander.repeatMode = sourcePlaylist.repeatMode;
              
              // The four arrays are passed in parallel order to expand, and build produces the new
              // playlist.
              expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // A cancel during expansion takes precedence over any result that expand produced.
        if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, curId);
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(sourcePlaylist);
          if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.fennenix.maneledemanele.Radio247973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced only on success, so a later SAVE writes the expanded playlist.
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          // Runs after PLAYLIST_EXPANDED is sent. The status then moves from EXPANDED to SAVING
          // and ends at SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(expandedPlaylist, filename);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, curId);
        }
      } else if ("com.fennenix.maneledemanele.Radio247973.PlaylistManager.action.SAVE".equals(action)) {
        // Set even for invalid input. savePlaylist then overwrites it with ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        
        savePlaylist(currentPlaylist, intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME"));
      } else if ("com.fennenix.maneledemanele.Radio247973.PlaylistManager.action.CANCEL".equals(action)) {}
  } }
  
  // Cancellation is handled here, outside the worker thread, so it can stop a running job
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {
      String action = intent.getAction();
      // This runs before the intent is queued, so it can interrupt a job currently running on the
      // worker thread.
      if ("com.fennenix.maneledemanele.Radio247973.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // Stopping the service also triggers onDestroy, which cancels pending or running work a
        // second time.
        stopSelf();
      }
    }
    // The super call queues every intent, including CANCEL, for onHandleIntent, where CANCEL has
    // no effect.
    return super.onStartCommand(intent, flags, startId);
  }
}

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
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread. Each
 * step is also written to shared preferences, so the static status queries can read progress from
 * other components.
 */
public class Radio247973_PlaylistManager
  extends IntentService
{
  private static Playlist currentPlaylist = null;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  
  public Radio247973_PlaylistManager() {
    super("Radio247973_PlaylistManager");
  }
  
  /**
   * Max age 0 turns off the staleness check in loadPlaylist, because only a positive age is
   * enforced. An intent without this extra gets 86400000 ms (24 h) instead.
   */
  static Intent createLoadIntent(Context paramContext, String paramString) {
    Intent localIntent = new Intent("com.fennenix.maneledemanele.Radio247973.PlaylistManager.action.LOAD", null, paramContext, Radio247973_PlaylistManager.class);
    localIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. Only the
   * first three set a status of their own; otherwise it stays LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong) {
    Playlist localObject1 = null;
    
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null)
      try {
        long localLong = System.currentTimeMillis();
        playlistLoader.load(this, paramString);
        if ((!playlistLoader.isCancelled()) && (!playlistLoader.isFailed())) {
          long l2 = playlistLoader.timestamp;
          // Age of the stored playlist. For example, now 100000000 minus timestamp 10000000 is
          // 90000000 ms, which is over 24 h and so STALE.
          long l1 = localLong - l2;
          
          // A positive max age rejects playlists older than it or dated in the future
          if ((paramLong > 0L) && ((l1 < 0L) || (l1 > paramLong))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            localObject1 = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the caller sends its broadcast.
            AudioService.onPlaylistLoaded(localObject1);
            
            return localObject1;
          }
          
        }
        
      }
      catch (FileNotFoundException e1)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e2)
      {
        e2.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    
    return localObject1;
  }
  
  /**
   * Gives UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if the
   * stored string is not an enum name.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.fennenix.maneledemanele.Radio247973.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getActionPrefix() {
    return "com.fennenix.maneledemanele.Radio247973.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist) {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist, or a null or empty filename, falls through to ERROR_SAVING without writing
   * anything. PLAYLIST_SAVED is sent only after save returns without an IOException.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString) {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString))) {
      setStatus(PlaylistStatus.SAVING);
      
      playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);
      if (playlistLoader == null) {
        return;
      }
      boolean saved = false;
      try {
        playlistLoader.save(this, paramString);
        
        saved = true;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
      if (saved) {
        setStatus(PlaylistStatus.SAVED);
        
        Intent i = new Intent();
        i.setAction("com.fennenix.maneledemanele.Radio247973.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", paramString);
        broadcastManager.sendBroadcast(i);
        return;
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * commit writes synchronously, so readStatus calls made after this returns see the new value.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus) {
    status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.fennenix.maneledemanele.Radio247973.PlaylistManager", 0);
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * The STATUS extra is read from the field, so callers must call setStatus before this. FILENAME
   * and PLAYLIST_ID are added only when non-null.
   */
  private void broadcastError(String paramString1, String paramString2) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.fennenix.maneledemanele.Radio247973.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS", status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper) {
    return PlaylistStatus.EXPANDING == readStatus(paramContextWrapper);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (PlaylistStatus.LOADING == localPlaylistStatus) || (PlaylistStatus.EXPANDING == localPlaylistStatus);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (PlaylistStatus.SAVING == localPlaylistStatus) || (PlaylistStatus.EXPANDING == localPlaylistStatus);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A running save is left alone so the write can finish. Loaders are cancelled only while
    // pending or running.
    if (status != PlaylistStatus.SAVING) {
      if ((playlistLoader != null) && ((playlistLoader.isPending()) || (playlistLoader.isRunning()))) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent) {
    if (paramIntent != null) {
      String str1 = paramIntent.getAction();
      if ("com.fennenix.maneledemanele.Radio247973.PlaylistManager.action.LOAD".equals(str1)) {
        setStatus(PlaylistStatus.LOADING);
        
        String str2 = paramIntent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME");
        long l = paramIntent.getLongExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        Playlist localPlaylist1;
        // A missing or empty filename is an error before any read is tried.
        if ((str2 == null) || ("".equals(str2))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str2, null);
        } else {
          localPlaylist1 = loadPlaylist(str2, l);
          // Cancellation is checked before the result, so a cancelled load reports
          // CANCELLED_LOADING even when a playlist came back.
          if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(str2, null);
          } else if (localPlaylist1 != null) {
            if (localPlaylist1 != null) {
              Intent localIntent = new Intent();
              localIntent.setAction("com.fennenix.maneledemanele.Radio247973.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              // currentPlaylist is replaced only on a successful load.
              currentPlaylist = localPlaylist1;
              localIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", str2);
              localIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
              broadcastManager.sendBroadcast(localIntent);
            }
          } else {
            Intent localIntent = new Intent();
            localIntent.setAction("com.fennenix.maneledemanele.Radio247973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // The status extra tells receivers why nothing loaded, e.g. STALE or NOT_FOUND.
            localIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS", status.name());
            localIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", str2);
            broadcastManager.sendBroadcast(localIntent);
          }
        }
      }
      else if ("com.fennenix.maneledemanele.Radio247973.PlaylistManager.action.EXPAND".equals(str1)) {
        setStatus(PlaylistStatus.EXPANDING);
      
      
        // Expansion works on the in-memory current playlist. Without one it fails at once and the
        // error carries no id.
        Playlist localPlaylist1 = currentPlaylist;
        Playlist localPlaylist2 = null;
        String curId = null;
        if (localPlaylist1 != null) {
          curId = localPlaylist1.id;
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, curId);
          return;
        }
        
        // An absent id stays 0, and getStringArray rejects that with Resources.NotFoundException.
        int filesIdRes = paramIntent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID", 0);
        
        int titlesIdRes = paramIntent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", 0);
        
        int descriptionsIdRes = paramIntent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        
        int trackTypesIdRes = paramIntent.getIntExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        
        boolean saveAfterExpanding = false;
        String filename = paramIntent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME");
        // Saving is skipped for an empty filename. A null filename with the flag set still tries
        // to save, and savePlaylist then reports ERROR_SAVING.
        if (("".equals(filename)) || (!paramIntent.getBooleanExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        {
          
          saveAfterExpanding = false;
        } else {
          saveAfterExpanding = true;
        }
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, curId);
          return;
        } else if (localPlaylist1 != null) {
          Resources res = getResources();
          if (res != null) {
            String[] files = null;
            String[] titles = null;
            String[] descriptions = null;
            String[] trackTypes = null;
            
            
            // The expander reuses the current playlist's id and name, and copies its folder,
            // source, shuffle and repeat modes below.
            playlistExpander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
            if (playlistExpander != null) {
              files = res.getStringArray(filesIdRes);
              titles = res.getStringArray(titlesIdRes);
              descriptions = res.getStringArray(descriptionsIdRes);
              trackTypes = res.getStringArray(trackTypesIdRes);
              playlistExpander.folder = localPlaylist1.folder;
              
              playlistExpander.source = localPlaylist1.source;
              
              playlistExpander.shuffleMode = localPlaylist1.shuffleMode;
              
              playlistExpander.repeatMode = localPlaylist1.repeatMode;
              
              localPlaylist2 = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // As with loading, a cancel wins over any built playlist.
        if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, curId);
        } else if (localPlaylist2 != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(localPlaylist1);
          if (localPlaylist2 != null) {
            Intent localIntent = new Intent();
            localIntent.setAction("com.fennenix.maneledemanele.Radio247973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // Set before sending, so receivers calling getCurrentPlaylist see the expanded
            // playlist.
            currentPlaylist = localPlaylist2;
            localIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
            broadcastManager.sendBroadcast(localIntent);
          }
          // Runs after the EXPANDED broadcast, so the status moves on from EXPANDED to SAVING and
          // then SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(localPlaylist2, filename);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, curId);
        }
      } else if ("com.fennenix.maneledemanele.Radio247973.PlaylistManager.action.SAVE".equals(str1)) {
        setStatus(PlaylistStatus.SAVING);
        
        // Saves whatever is current. If nothing was loaded this ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME"));
      } else if ("com.fennenix.maneledemanele.Radio247973.PlaylistManager.action.CANCEL".equals(str1)) {}
  } }
  
  // Cancellation is handled here, outside the worker thread, so it can stop a running job
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if (paramIntent != null) {
      String str = paramIntent.getAction();
      if ("com.fennenix.maneledemanele.Radio247973.PlaylistManager.action.CANCEL".equals(str)) {
        cancelled = true;
        if (playlistLoader != null) {
          // The loader is marked cancelled through its state field; the expander has a cancel
          // method.
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // Stopping triggers onDestroy, which cancels again anything still pending or running,
        // except a loader during a save.
        stopSelf();
      }
    }
    // CANCEL is still passed on and queued, but it does nothing once it reaches onHandleIntent.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}

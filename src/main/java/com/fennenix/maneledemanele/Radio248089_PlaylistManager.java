/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome by local broadcast. Each step writes a PlaylistStatus to a private preferences
 * file, and the static readers query that file so other components can check progress without
 * binding. A load reads a file through Playlist.PlaylistLoader, keeps it only if it is fresh
 * enough, and stores it in the static loadedPlaylist. An expand needs that stored playlist: it
 * rebuilds it from four string-array resources, replaces it, and can then save it. A cancel intent
 * is caught in onStartCommand on the main thread and stops the running loader or expander.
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
 * IntentService runs queued intents one at a time on a single worker thread, in arrival order, so
 * an expand queued after a load sees the playlist that load stored.
 */
public class Radio248089_PlaylistManager extends IntentService
{
   /**
    * Actions and outgoing broadcasts share this prefix, which getActionPrefix exposes so receivers
    * can build their filters; extras use EXTRAPREFIX instead.
    */
   private static final String ACTIONPREFIX = "com.fennenix.maneledemanele.Radio248089.PlaylistManager.";
   private static final String EXTRAPREFIX = "com.fennenix.maneledemanele.PlaylistManager.";
   /**
    * The preferences file keeps only the latest status, as the enum constant's name under
    * PREFS_EXTRA_STATUS, so it can still be read when no instance of the service exists.
    */
   private static final String PREFSNAME = 
      "com.fennenix.maneledemanele.Radio248089.PlaylistManager";
   private static final String PREFS_EXTRA_STATUS = "STATUS";
   
   private static final String ACTION_LOAD = 
      ACTIONPREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = 
      ACTIONPREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = 
      ACTIONPREFIX + "action.SAVE";
   /**
    * Handled only in onStartCommand; the intent is still passed on to the queue, but
    * onHandleIntent has no branch for it and ignores it.
    */
   private static final String ACTION_CANCEL = 
      ACTIONPREFIX + "action.CANCEL";

   
   private static final String EXTRA_FILENAME = 
       EXTRAPREFIX + "extra.FILENAME";   
   private static final String EXTRA_MAX_AGE_MILLISECS = 
       EXTRAPREFIX + "extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_PLAYLIST_ID = 
       EXTRAPREFIX + "extra.PLAYLIST_ID";
   
   private static final String EXTRA_FILES_RES_ID = 
       EXTRAPREFIX + "extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = 
       EXTRAPREFIX + "extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = 
       EXTRAPREFIX + "extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = 
       EXTRAPREFIX + "extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRAPREFIX + "extra.SAVE_AFTER_EXPANDING"; 
   
   
   private static final String EXTRA_STATUS =
      EXTRAPREFIX + "extra.STATUS"; 
   
   
   private static final String BROADCAST_PLAYLIST_LOADED =
      ACTIONPREFIX + "broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED =
      ACTIONPREFIX + "broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED =
      ACTIONPREFIX + "broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      ACTIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_ERROR =
       ACTIONPREFIX + "broadcast.ERROR";
   
   
   /**
    * Static so the playlist outlives each service instance; it is written by the load and expand
    * branches and by setCurrentPlaylist.
    */
   private static Playlist loadedPlaylist;
   
   
   /**
    * Volatile because onDestroy and onStartCommand read it on the main thread while onHandleIntent
    * writes it on the worker thread; broadcasts take the status from this field.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   /**
    * Holds the latest loader, which savePlaylist also creates for saving; onDestroy checks for
    * SAVING before cancelling it.
    */
   private volatile Playlist.PlaylistLoader loadTask;
   private volatile Playlist.PlaylistExpander expandTask;
   
   /**
    * Set only by a cancel intent and never cleared in this class, so it affects everything this
    * instance still handles.
    */
   private volatile boolean cancelled;
   
   private LocalBroadcastManager localBroadcastManager;
   
   
   public Radio248089_PlaylistManager()
   {
      super("Radio248089_PlaylistManager");
   }
   
   
   /**
    * Returns UNKNOWN when nothing is stored. valueOf would throw on a string that is not a
    * constant name, but setStatus only ever stores name().
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      
      SharedPreferences prefs =
         contextWrapper.getSharedPreferences(PREFSNAME, Context.MODE_PRIVATE);
      if ((prefs != null) && prefs.contains(PREFS_EXTRA_STATUS))
      {
         status = PlaylistStatus.valueOf(prefs.getString(PREFS_EXTRA_STATUS,
                                    PlaylistStatus.UNKNOWN.name()));
      }
      
      return(status);
   }
   
   
   public static String getActionPrefix()
   {
      return(Radio248089_PlaylistManager.ACTIONPREFIX);
   }
   
   
   /**
    * A max age of 0 turns off the freshness check in loadPlaylist; a load intent with no age extra
    * gets a one-day limit instead.
    */
   static Intent createLoadIntent(Context context,
                                  String filename)
   {
      Intent intent = new Intent(Radio248089_PlaylistManager.ACTION_LOAD,
                                 null,
                                 context,
                                 Radio248089_PlaylistManager.class);
      
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      
      return(intent);
   }
   
   
   static void setCurrentPlaylist(Playlist playlist)
   {
      loadedPlaylist = playlist;
   }
   
   
   static Playlist getCurrentPlaylist()
   {
      return(loadedPlaylist);
   }
   
   
   /**
    * These checks read the preferences file, so they report the last status written, which stays
    * LOADING, EXPANDING or SAVING until a later status replaces it.
    */
   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return(Radio248089_PlaylistManager.readStatus(contextWrapper) ==
         PlaylistStatus.EXPANDING);
   }
   
   
   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return((status == PlaylistStatus.LOADING) ||
             (status == PlaylistStatus.EXPANDING));
   }
   
   
   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return((status == PlaylistStatus.SAVING) ||
             (status == PlaylistStatus.EXPANDING));
   }
   
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      // Obtained before any intent is handled; every broadcast in this class goes through it.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   
   @Override
   public void onDestroy()
   {
      // The loader is left alone while saving, because loadTask then holds the saver built by
      // savePlaylist. The loader is cancelled by setting its state field and the expander by
      // calling cancel().
      if ((status != PlaylistStatus.SAVING) &&
          (loadTask != null) &&
          (loadTask.isPending() || loadTask.isRunning()))
      {
         loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expandTask != null)
      {
         if (expandTask.isPending() || expandTask.isRunning())
         {
            expandTask.cancel();
         }
      }
      
      super.onDestroy();
   }
   
   
   @Override
   public int onStartCommand(final Intent intent, 
                             int flags, 
                             int startId)
   {
      // Cancel must be handled here: onHandleIntent processes one intent at a time, so a cancel
      // placed in the queue would only be seen after the running load or expand had finished.
      // stopSelf then leads to onDestroy, which checks the tasks again.
      if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         
         if (loadTask != null)
         {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (expandTask != null)
         {
            expandTask.cancel();
         }
         
         stopSelf();
      }
      
      return(super.onStartCommand(intent, flags, startId));
   }
   
   
   @Override
   protected void onHandleIntent(final Intent intent)
   {
      Playlist playlist;
    
      if (intent == null)
         return;
      
      final String action = intent.getAction();
      
      if (ACTION_LOAD.equals(action))
      {
         playlist = null;
         
         setStatus(PlaylistStatus.LOADING);
         
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // Defaults to one day.
         long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            86400000L);
         
         if ((filename != null) && (!"".equals(filename)))
         {
            playlist = loadPlaylist(filename, maxAgeMillisecs);

            // The load may have been cancelled from the main thread while loadPlaylist ran; any
            // cancel flag reports CANCELLED_LOADING instead of a result.
            if (cancelled || 
               ((loadTask != null) && loadTask.isCancelled()) ||
               ((expandTask != null) && expandTask.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }
         }
         else
         {
            // playlist is still null on this path, so a null or empty filename always ends as
            // ERROR_LOADING.
            if (playlist == null)
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
         }
         
         // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
         // It stays LOADING if the loader was cancelled.
         if (playlist == null)
         {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
         }
         else
         {
            if (playlist != null)
            {
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Stored before the broadcast so that receivers calling getCurrentPlaylist get this
               // playlist.
               loadedPlaylist = playlist;
               broadcastIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                  playlist.id);
               localBroadcastManager.sendBroadcast(broadcastIntent);
            }
         }
      }
      else if (ACTION_EXPAND.equals(action))
      {
         playlist = null;
         
         setStatus(PlaylistStatus.EXPANDING);
         
         // Expanding needs a playlist from an earlier load. The local copy keeps working on the
         // same playlist even if the static field changes.
         Playlist originalPlaylist = loadedPlaylist;
         if (originalPlaylist == null)
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }
         String playlistId = originalPlaylist.id;
         
         // Each id must name a string-array resource; getStringArray throws
         // Resources.NotFoundException for any other id, including the default 0.
         int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // "".equals(null) is false, so a null filename with the flag set still gives true;
         // savePlaylist then rejects the null name and reports ERROR_SAVING.
         boolean saveAfterExpanding = (("".equals(filename) == false) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
         
         // Checked before any work starts; a cancel that arrives during expand is caught by the
         // isCancelled check further down.
         if (cancelled)
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
            playlist = null;
            return;
         }
         else
         {
            if (originalPlaylist == null)
            {
               playlist = null;
            }
            else
            {
               Resources res = getResources();
               if (res == null)
               {
                  playlist = null;
               }
               else
               {
                  expandTask = new Playlist.PlaylistExpander(
                     originalPlaylist.id,
                     originalPlaylist.name);
                  if (expandTask == null)
                  {
                     playlist = null;
                  }
                  else
                  {
                     String[] urlArray = res.getStringArray(filesResId);
                     String[] titlesArray = res.getStringArray(titlesResId);
                     String[] descriptionsArray = 
                        res.getStringArray(descriptionsResId);
                     String[] trackTypesArray =
                        res.getStringArray(trackTypesResId);
                     

                     // Copied so that the expanded playlist keeps the original folder, source,
                     // shuffle and repeat modes.
                     expandTask.folder =
                        originalPlaylist.folder;
                     expandTask.source =
                        originalPlaylist.source;
                     expandTask.shuffleMode =
                        originalPlaylist.shuffleMode;
                     expandTask.repeatMode =
                        originalPlaylist.repeatMode;
                     
                     // The expander is filled from the four arrays, and build() produces the new
                     // Playlist that carries the original id and name.
                     playlist =
                        expandTask.expand(urlArray,
                           titlesArray,
                           descriptionsArray,
                           trackTypesArray).build();
                  }
               }
            }
         }
         
         // onStartCommand or onDestroy may cancel the expander while expand runs on this thread; a
         // cancelled result is dropped here.
         if ((expandTask != null) && expandTask.isCancelled())
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
         }
         
         if (playlist != null)
         {
            setStatus(PlaylistStatus.EXPANDED);
            
            // AudioService is passed the original playlist, not the expanded one.
            AudioService.onPlaylistExpanded(originalPlaylist);
            
            if (playlist != null)
            {
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Stored before sending so receivers of the expanded broadcast get the new playlist
               // from getCurrentPlaylist.
               loadedPlaylist = playlist;
               broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                  playlist.id);
               localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            
            // Saving moves the status on to SAVING and then to SAVED or ERROR_SAVING, so EXPANDED
            // is only the stored status until the save begins.
            if (saveAfterExpanding)
            {
               savePlaylist(playlist, filename);
            }
         }
         else
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
         }
      }
      else if (ACTION_SAVE.equals(action))
      {
         setStatus(PlaylistStatus.SAVING);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // Saves whatever loadedPlaylist holds at this point; if it is null, or the filename is
         // null or empty, the result is ERROR_SAVING.
         savePlaylist(loadedPlaylist, filename);
      }
   }
   
   
   /**
    * The field is set first so a broadcast that follows reports the new status. commit() writes
    * synchronously, so readStatus sees the new value once this returns.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;

      SharedPreferences prefs = getSharedPreferences(PREFSNAME, 
         Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(PREFS_EXTRA_STATUS, newStatus.name());
            editor.commit();
         }
      }
   }
   
   
   /**
    * Succeeds only with a playlist and a non-empty filename, and then ends as SAVED with a saved
    * broadcast; bad arguments or an IOException both fall through to ERROR_SAVING plus an error
    * broadcast.
    */
   private void savePlaylist(Playlist playlist,
                             String filename)
   {
      if ((playlist != null) && 
          (filename != null) &&
          ("".equals(filename) == false))
      {
         setStatus(PlaylistStatus.SAVING);
         loadTask = new Playlist.PlaylistLoader(playlist);
         if (loadTask == null)
         {
            return;
         }
         
         try
         {
            loadTask.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
               
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);

            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
            
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
   }
   
   
   /**
    * The status extra lets a receiver tell which step failed or was cancelled; filename and
    * playlist id are added only when known.
    */
   private void broadcastError(String filename,
                               String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      
      localBroadcastManager.sendBroadcast(intent);      
   }
   
   
   /**
    * Returns a playlist only if the load was neither cancelled nor failed and the file is fresh
    * enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or still
    * LOADING after a cancel.
    */
   private Playlist loadPlaylist(String filename,
                                 long maxAgeMillisecs)
   {
      Playlist playlist = null;
      
      loadTask = new Playlist.PlaylistLoader();
      if (loadTask == null)
      {
         return(playlist);
      }

      try
      {
         // The time is taken before loading, so how long the load takes does not count toward the
         // file's age.
         long currentTime = System.currentTimeMillis();
         loadTask.load(this, filename);
         if (loadTask.isFailed())
         {
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
         if (loadTask.isCancelled() == false)
         {
            if (loadTask.isFailed() == false)
            {
               long ageMillisecs = currentTime - loadTask.timestamp;
               
               // Example: a limit of 86400000 and a timestamp two hours old gives an age of
               // 7200000, so the playlist is FRESH. A timestamp in the future gives a negative
               // age, so it is STALE. A limit of 0 or less accepts any age.
               if ((maxAgeMillisecs <= 0) ||
                   ((ageMillisecs >= 0) && 
                    (ageMillisecs <= maxAgeMillisecs)))
               {
                  playlist = loadTask.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
         }
      }
      catch (FileNotFoundException e)
      {
         setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }
      
      return(playlist);
   }
}

/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one request at a
 * time, each chosen by the intent action. Each step records its progress in a status value that is
 * mirrored to SharedPreferences, so other components can poll it through readStatus and the static
 * is-helpers. Results go out as local broadcasts that carry the filename, playlist id or status.
 * The loaded or expanded playlist is kept in a static field shared across the process, and EXPAND
 * works only once LOAD or setCurrentPlaylist has set it. A CANCEL intent is caught in
 * onStartCommand, which sets flags that onHandleIntent checks after its work.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio247904_PlaylistManager extends IntentService {
  /**
   * Shared prefix for every action and broadcast name; setStatus and readStatus drop its trailing
   * dot to name the preferences file, so both must derive it the same way.
   */
  public static String getActionPrefix() {
    return "com.fennenix.maneledemanele.Radio247904.PlaylistManager.";
  }

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistLoader store;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  private volatile boolean cancelled;
  /**
   * Static, so the playlist outlives this service instance, which IntentService stops once its
   * queue is empty.
   */
  private static Playlist currentPlaylist = null;

  public Radio247904_PlaylistManager() {
    super("Radio247904_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  private static final String LOAD =
      getActionPrefix() + "action.LOAD";
  private static final String SAVE =
      getActionPrefix() + "action.SAVE";
  private static final String EXPAND =
      getActionPrefix() + "action.EXPAND";
  private static final String CANCEL =
      getActionPrefix() + "action.CANCEL";

  private static final String FILENAME =
      "com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME";
  private static final String SAVE_AFTER_EXPANDING =
      "com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String FILES_RES_ID =
      "com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID";
  private static final String TITLES_RES_ID =
      "com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_ID =
      "com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_ID =
      "com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String MAX_AGE_MILLISECS =
      "com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String PLAYLIST_ID =
      "com.fennenix.maneledemanele.PlaylistManager.extra.PLAYLIST_ID";
  private static final String STATUS =
      "com.fennenix.maneledemanele.PlaylistManager.extra.STATUS";

  private static final String PLAYLIST_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_SAVED =
      getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String PLAYLIST_EXPANDED =
      getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_NOT_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ERROR = getActionPrefix() + "broadcast.ERROR";

  /**
   * Works out to 24 × 3,600,000 = 86,400,000 ms, and applies only when a LOAD intent has no
   * MAX_AGE_MILLISECS extra.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

  /**
   * Creates an intent that makes this service load the playlist with the given filename.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(LOAD, null, context, Radio247904_PlaylistManager.class);
    intent.putExtra(FILENAME, filename);
    // Zero switches off the staleness check in loadPlaylist, so playlists loaded through this
    // helper are never rejected for age.
    intent.putExtra(MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  public void onDestroy() {
    // While saving, the loader holds the playlist being written, so it is only marked cancelled
    // during a load.
    if (status != PlaylistStatus.SAVING
        && store != null && (store.isPending() || store.isRunning()))
      store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  /**
   * Returns null when the load is cancelled or fails, the file is stale, or reading throws. Except
   * for a cancel, the reason is recorded in status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist newPlaylist = null;
    store = new Playlist.PlaylistLoader();

    if (store != null) {
      try {
        // The clock is read before loading, so time spent reading the file does not count toward
        // the playlist's age.
        final long now = System.currentTimeMillis();
        store.load(this, filename);

        // A failed load records ERROR_LOADING, but a cancelled one returns without changing
        // status; onHandleIntent then sets CANCELLED_LOADING.
        if (store.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if (store.isCancelled() || store.isFailed())
          return null;

        final long lastUpdate = store.timestamp;
        final long diff = now - lastUpdate;
        // A timestamp in the future also counts as stale. Example: maxAge 86,400,000 and a
        // timestamp 90,000,000 ms old give diff > maxAge, so STALE; maxAge 0 skips the check.
        if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        newPlaylist = store.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before onHandleIntent makes this the current playlist.
        AudioService.onPlaylistLoaded(newPlaylist);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return newPlaylist;
  }

  static Playlist getCurrentPlaylist() {
    return Radio247904_PlaylistManager.currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Radio247904_PlaylistManager.currentPlaylist = playlist;
  }

  // onBackground
  private void savePlaylist(Playlist playlist, String filename) {
    // Bad arguments still produce an ERROR broadcast, so a caller waiting on SAVE gets an answer.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);

    // Replaces any loader left from an earlier load, and onDestroy's SAVING check keeps it from
    // being marked cancelled mid-write.
    store = new Playlist.PlaylistLoader(playlist);
    if (store != null)
      try {
        store.save(this, filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
      }
    // Reached only when the save did not throw, so PLAYLIST_SAVED always follows a completed
    // write.
    setStatus(PlaylistStatus.SAVED);
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }



  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // commit writes the value before returning, so a later readStatus sees the new state.
    SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * These helpers read the persisted status rather than the field, so they work from any context
   * without a service instance.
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

  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(Radio247904_PlaylistManager.getActionPrefix().substring(0, Radio247904_PlaylistManager.getActionPrefix().length() - 1), MODE_PRIVATE);
    // If no status was ever written, the result stays UNKNOWN.
    if (prefs != null && prefs.contains("STATUS")) {
      String name = prefs.getString("STATUS", status.name());
      status = PlaylistStatus.valueOf(name);
    }
    return status;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent is ignored without touching the recorded status.
    if (intent == null)
      return;
    String action = intent.getAction();
    if (LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(FILENAME);
      // The default one-day limit applies only when the extra is absent.
      final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

      // Cancellation wins even if a playlist was loaded; in that case it is not made current and
      // no PLAYLIST_LOADED is sent.
      if (cancelled
          || (store != null && store.isCancelled())
          || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      } else if (newPlaylist != null) {
        if (newPlaylist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          setCurrentPlaylist(newPlaylist);
          broadcastIntent.putExtra(FILENAME, filename);
          broadcastIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      } else {
        // A null result without cancellation means loadPlaylist already set a reason, which is
        // passed to receivers.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS can be STALE, NOT_FOUND or ERROR_LOADING.
        broadcastIntent.putExtra(STATUS, status.name());
        broadcastIntent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
    } else if (EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist newPlaylist = null;
      Playlist currentPlaylist = getCurrentPlaylist();
      if (currentPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String currentPlaylistId = currentPlaylist.id;
      // Each resource id defaults to 0 when its extra is missing.
      final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(FILENAME);
      // Saving needs both the flag and a non-empty filename; a null filename passes here and is
      // rejected later in savePlaylist with ERROR_SAVING.
      final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

      // A cancel that arrived before expansion starts skips the resource reads entirely.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, currentPlaylist.id);
        return;
      } else if (currentPlaylist != null) {
        Resources res = getResources();
        if (res != null) {
          expander = new Playlist.PlaylistExpander(currentPlaylist.id,
              currentPlaylist.name);
          if (expander != null) {
            final String[] fileNames = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] descriptions = res
                .getStringArray(descriptionsResId);
            final String[] trackTypes = res
                .getStringArray(trackTypesResId);

            // Playback settings are copied over so the expanded playlist keeps the folder, source,
            // shuffle and repeat of the one it replaces.
            expander.folder = currentPlaylist.folder;
            expander.source = currentPlaylist.source;
            expander.shuffleMode = currentPlaylist.shuffleMode;
            expander.repeatMode = currentPlaylist.repeatMode;
            newPlaylist = expander
                .expand(fileNames, titles, descriptions, trackTypes)
                .build();
          }
        }
      }

      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, currentPlaylistId);
      } else if (newPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the playlist as it was before expansion, because the current
        // playlist is replaced only below.
        AudioService.onPlaylistExpanded(currentPlaylist);

        if (newPlaylist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          setCurrentPlaylist(newPlaylist);
          broadcastIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }

        // Saving moves the status on from EXPANDED to SAVING and then SAVED or ERROR_SAVING, so
        // the last recorded status reflects the save.
        if (saveAfterExpanding) {
          savePlaylist(newPlaylist, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, currentPlaylistId);
      }
    } else if (SAVE.equals(action)) {
      // Saves whatever playlist is current, and savePlaylist reports ERROR_SAVING if none is set.
      setStatus(PlaylistStatus.SAVING);
      final Playlist playlist = getCurrentPlaylist();
      savePlaylist(playlist, intent.getStringExtra(FILENAME));
    } else if (CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand.
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread as soon as the intent arrives, so a cancel takes
    // effect at once instead of waiting behind queued requests. stopSelf leads to onDestroy, which
    // also cancels the loader and expander.
    if (intent != null && CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (store != null)
        store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }

    // The CANCEL intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Every error broadcast carries the current status, so receivers can tell which operation failed
   * and why; filename and playlist id are added only when known.
   */
  private void broadcastError(final String filename,
      final String newPlaylistId) {
    final Intent errorIntent = new Intent();
    errorIntent.setAction(ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(STATUS, status.name());
    if (filename != null) errorIntent.putExtra(FILENAME, filename);
    if (newPlaylistId != null)
      errorIntent.putExtra(PLAYLIST_ID, newPlaylistId);
    broadcastManager.sendBroadcast(errorIntent);
  }

}

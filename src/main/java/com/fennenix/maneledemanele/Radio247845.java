/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and leaves
 * playback to a bound AudioService and downloading to AudioCacheService. The playlist is built
 * straight from resource arrays, or, when those arrays call for it, loaded, expanded and saved by
 * a playlist manager service that reports back through local broadcasts. PlaylistManagerReceiver
 * then installs the new playlist, hands it to the audio service and redraws the list. The service
 * is bound and the receivers are registered in onStart, and both are undone in onStop.
 * AudioServiceReceiver turns playback broadcasts into title, time and button updates, and the time
 * blinks while playback is paused. Long-pressing a track offers track info (fetched by async tasks
 * into a dialog), setting it as ringtone, notification or alarm sound after the needed permission
 * steps, sharing, and cache actions.
 */
package com.fennenix.maneledemanele;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennenix.maneledemanele.CacheItem.CacheState;
import com.fennenix.maneledemanele.Playlist.AdvanceMode;
import com.fennenix.maneledemanele.Playlist.PlaylistSource;
import com.fennenix.maneledemanele.Playlist.RepeatMode;
import com.fennenix.maneledemanele.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity listens for clicks on its own controls and for row taps and context-menu creation
 * from PlaylistAdapter. The adapter is created in updatePlaylistView with this activity passed as
 * every listener.
 */
public class Radio247845 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
   /**
    * Used as the folder of every playlist this activity builds with PlaylistExpander, both in
    * expandPlaylist and in the non-expandable branch of onCreate.
    */
   protected static final String PLAYLIST_ID = "Radio247845/radio_playlist_838973_340820_247845";

   /**
    * A fixed preferences file name, so the saved shuffle and repeat modes are kept apart from
    * getPreferences, which is keyed by activity class and holds the list scroll index and player
    * state.
    */
   protected static final String AUDIO_ACTIVITY_PREFS_FILENAME =
         "com.fennenix.maneledemanele.AudioActivity";

   /**
    * Intent action sent to AudioCacheService to start a download when no bound cache service
    * object is at hand.
    */
   private static final String PLAYLIST_MANAGER_ICON_DOWNLOAD =
         "com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD";
   /**
    * Play action for AudioService. It is wrapped in a PendingIntent and handed to the cache
    * service as the intent to run for auto-play once a download is done.
    */
   private static final String PLAYLIST_MANAGER_ICON_PLAY =
         "com.fennenix.maneledemanele.audio.action.PLAY";
   /**
    * Intent action sent to AudioCacheService to delete a cached file when no bound cache service
    * object is at hand.
    */
   private static final String PLAYLIST_MANAGER_ICON_DELETE_FILE =
         "com.fennenix.maneledemanele.AudioCache.action.DELETE";

   /**
    * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog. The track info
    * dialog shows the fetched details.
    */
   protected static final int DIALOG_TRACK_INFO = 2;
   /**
    * Indeterminate progress dialog. Its preparation in onPrepareDialog is what starts the
    * background info fetch for gettingTrackInfo.
    */
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   // Context menu groups.
   private static final int GROUP_SET_RINGTONE = 1;
   /**
    * Group ids tell onContextItemSelected which action to take. The item id of each menu entry
    * carries the playlist position of the pressed row.
    */
   private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
   private static final int GROUP_SET_ALARM_SOUND = 3;
   private static final int GROUP_SHARE = 4;
   private static final int GROUP_TRACK_INFO = 6;
   /**
    * Cache groups 11 to 19 act on one playlist position. Most of them work through the bound cache
    * service when there is one, and otherwise through an intent to AudioCacheService.
    */
   private static final int GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
   private static final int GROUP_CACHE_DOWNLOAD = 12;
   private static final int GROUP_CACHE_CANCEL = 13;
   private static final int GROUP_CACHE_PLAY_START = 14;
   private static final int GROUP_CACHE_PLAY_RESTART = 15;
   private static final int GROUP_CACHE_PLAY_PAUSE = 16;
   private static final int GROUP_CACHE_PLAY_STOP = 17;
   private static final int GROUP_CACHE_PLAY_CLEAR = 18;
   private static final int GROUP_CACHE_DELETE_FILE = 19;

   /**
    * Saved-instance-state keys for the track info dialog and for the last failed stream URL, read
    * back in onCreate.
    */
   protected static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   protected static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   protected static final String INSTANCE_LAST_BAD7_HTML = "LastBad7Html";

   /**
    * Request codes 1 to 3 serve both as runtime-permission request codes and as the selector in
    * setSoundWithPermission's switch, so they must stay distinct from each other.
    */
   private static final int REQUEST_SET_RINGTONE_PERMISSION = 1;
   private static final int REQUEST_SET_NOTIFICATION_SOUND_PERMISSION = 2;
   private static final int REQUEST_SET_ALARM_SOUND_PERMISSION = 3;
   /**
    * Activity request code for the system write-settings screen, checked in onActivityResult.
    */
   private static final int REQUEST_MODIFY_SYSTEM_SETTINGS = 50;

   /**
    * Keys for the remaining saved state. Each is written in onSaveInstanceState and read in
    * onCreate.
    */
   private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String INSTANCE_START_PROGRESS_WHEN_READY =
         "StartProgressWhenActionReady";
   private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

   private static final String INSTANCE_STATUS_TEXT = "StatusText";

   /**
    * Intent extra naming the track index to auto-play. It is honoured only on a fresh launch that
    * did not come from a notification.
    */
   private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

   /**
    * String resource id of a station name used in share text when the built message is empty. -1
    * means unset, and onCreate replaces it with StationNames' default.
    */
   int fallbackStationId = -1;

   /**
    * Passed to parentChecker.isReachable. The checker is static, so every instance of this
    * activity shares it.
    */
   private static final String NO_PARENT_CHECK = "material";
   private static boolean enabled = true;
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Background colour from the toolbar swatch, also applied to the music controls bar.
    */
   private int toolbarColor;

   /**
    * The last text given to setTrackTitle. It is kept even when the title view is missing, saved
    * across recreation, and compared with the no_track string when playback stops.
    */
   private String statusText;

   /**
    * Filled in only from the service connection callbacks. Every use checks it for null because
    * the activity can run before binding completes.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheServiceBound;

   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;

   /**
    * Cancelled and cleared in onStop, so a sync never outlives the started state.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * Inflated in onCreateDialog and filled in onPrepareDialog. The trackInfo strings below are
    * what it shows, and they are saved across recreation so the dialog can be rebuilt.
    */
   private View trackInfoView;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Non-null while an info fetch is pending or requested. onPrepareDialog reads it to choose
    * which fetch to start, and it is saved as a parcelable so the fetch can restart after
    * recreation.
    */
   AudioItem gettingTrackInfo;
   /**
    * The running fetch. It is cancelled when the progress dialog is cancelled and in onDestroy.
    */
   InfoTask infoTask;

   /**
    * Volatile, so a value written by one thread is seen by every thread that reads it. isNewBadUrl
    * compares candidate stream URLs against it.
    */
   volatile String lastFailedUrl;

   /**
    * True when the resource arrays need the playlist manager. It decides the load path in
    * onCreate, whether onStop saves, and whether onRestart reloads.
    */
   private boolean playlistExpandable;
   /**
    * Set on a fresh launch that did not come from a notification. It is cleared at the first
    * chance to play, whether or not playback actually started.
    */
   private boolean autoPlayFirst;
   private boolean retainingConfig;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * The options menu refresh item, or null when the menu is not built yet or the item was
    * removed.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records a request to show refresh progress made before the menu existed, so
    * onCreateOptionsMenu can show it once the item is there.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the refresh item is kept in the options menu. It is true only for expandable
    * playlists.
    */
   private boolean needRefreshAction;

   /**
    * True while the track info dialog is visible. The dialog's OK and cancel handlers clear it,
    * and onPrepareDialog does nothing for that dialog while it is false.
    */
   boolean showingTrackInfo;

   /**
    * May become the very same object the audio service holds (see onServiceConnected), so changes
    * to its index or modes are then seen by the service too.
    */
   private Playlist playlist;
   private AudioCacheBinding pendingTask;

   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * The request code and playlist index waiting on a permission prompt or the settings screen. -1
    * in both means nothing is pending, and every completion or cancel path resets both.
    */
   private int pendingPermissionRequest = -1;
   private int pendingPermissionType = -1;

   private PlayerType playbackMode = PlayerType.STREAM;

   /**
    * A single Toast reused by showMessage, so quick successive messages replace each other instead
    * of queuing up.
    */
   private Toast toast = null;

   /**
    * Initial icon and accent colours, replaced by applyToolbarTheme.
    */
   private int playIconColor = -536870913;
   private int tintColor = -536870913;

   /**
    * serviceBound is true once the connection callback has run. serviceBinding marks a bind
    * already requested, so onStart does not bind twice while one is in flight. onStop clears both
    * after unbinding.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;

   /**
    * These flags gate both the context menu entries and their handlers in onContextItemSelected.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;

   /**
    * Decides in onCreateOptionsMenu whether the share item is kept and shown as an action.
    */
   private boolean shareVisible = true;

   /**
    * Flipped on each blinker tick to alternate the time view between visible and invisible.
    */
   private boolean blinkVisible = false;

   /**
    * Created with the no-argument constructor during construction, so it posts to the looper of
    * the thread that builds the activity.
    */
   private final Handler uiHandler = new Handler();

   /**
    * The display rotation captured in onCreate.
    */
   private int displayRotation = -1;

   /**
    * Index from EXTRA_AUTO_PLAY_TRACK. -1 means no specific track, and auto-play then falls back
    * to track 0 when autoPlayFirst is set.
    */
   private int autoPlayTrack = -1;

   /**
    * On connect, takes the service from the binder, refreshes the controls, reconciles the
    * activity and service playlists, and then performs any auto-play still pending.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;

         // refreshPlaybackUi returns at once unless the service is playing this activity's
         // playlist.
         refreshPlaybackUi();

         // A paused service at connect time gets the blinking time display, just as a Paused
         // broadcast would.
         if (audioService != null && isCurrentPlaylistActive()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
               if (blinker != null) {
                  blinker.start();
               }
            }
         }

         if (playlist != null && audioService != null) {
            Playlist s = audioService.getPlaylist();
            // An empty service receives this activity's playlist, with auto-play switched off on
            // the service.
            if (s == null || s.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            } else if (playlist.isSamePlaylist(s)) {
               // If the activity playlist matches the service playlist, make the activity playlist
               // the same object as the service playlist.
               playlist = s;
               audioService.playerType = 3;
               audioService.setAutoPlay(false);

               PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
               if (a != null) {
                  a.setPlaylist(s);
               }
            }

            // mayPlay worked through: a stopped service gives true; paused on another playlist
            // gives true; paused on this playlist gives false, so a paused track is not restarted;
            // playing gives false.
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
            if (autoPlayTrack >= 0) {
               if (mayPlay) {
                  playTrack(autoPlayTrack);
               }
               // Both flags are cleared even when nothing was played, so a later reconnect or
               // playlist load never starts playback by itself.
               autoPlayTrack = -1;
               autoPlayFirst = false;
            } else if (autoPlayFirst) {
               if (mayPlay) {
                  playTrack(0);
               }
               autoPlayFirst = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // With serviceBound false, the next playTrack call binds again.
         serviceBound = false;
      }
   };

   /**
    * Points the cache service at the shared cache file before merging this activity's own cache
    * file into it. This order decides which file the merged records end up in.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheServiceBound = true;

         audioCacheService.changeFile("audio_cache.dat");
         audioCacheService.loadAndMerge("Radio247845_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         cacheServiceBound = false;
         // The pending cache task belonged to the lost connection, so it is dropped with it.
         pendingTask = null;
      }
   };

   /**
    * Each tick toggles the time view. AudioServiceReceiver starts the blinker on Paused, and on
    * Preparing, Playing and Stopped it stops it and forces the time view visible, so the view is
    * not left hidden.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if (currentTimeView != null) {
            if (blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Reads the service position and shows it, using "0:00" when the position is -1. It posts
    * itself again after 1000 ms only while the service is playing, so the loop ends on its own
    * once playback pauses or stops.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int sp = audioService.getPosition();
               if (sp != -1) {
                  seekBar.setProgress(sp);
                  setTimeText(TimeFormatter.format(sp));
               } else {
                  seekBar.setProgress(sp);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  // The repost goes through the seek bar when there is one, and otherwise through
                  // the time view.
                  seekBar.postDelayed(this, 1000L);
               }
            } else {
               int sp = audioService.getPosition();
               if (sp != -1) {
                  setTimeText(TimeFormatter.format(sp));
               } else {
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  currentTimeView.postDelayed(this, 1000L);
               }
            }
         }
      }
   };

   /**
    * Builds share text from the track's metadata. Title "Song", artist "A", no album, year "1999"
    * gives "Song (A, 1999)". Album "B" with no artist gives "Song (B, 1999)". A title alone gives
    * "Song". The result is always listening_to formatted with that text.
    */
   private String buildNowPlayingText(AudioItem track) {
      String s = "";
      if (track != null) {
         String t = track.title;
         if (t != null && t.length() > 0) {
            String ar = track.artist;
            String al = track.album;
            String year = track.year;
            boolean isArtist = ar != null && ar.length() > 0;
            boolean isAlbum = al != null && al.length() > 0;
            boolean isYear = year != null && year.length() > 0;
            if (isArtist || isAlbum || isYear) {
               s = t + " (";
               if (isArtist) {
                  s += ar;
                  if (isAlbum) {
                     s += ", " + al;
                  }
                  if (isYear) {
                     s += ", " + year;
                  }
               } else if (isAlbum) {
                  s += al;
                  if (isYear) {
                     s += ", " + year;
                  }
               } else if (isYear) {
                  s += year;
               }
               s += ")";
            } else {
               s = t;
            }

            // Remote tracks get their URI appended after a space, for example "Song (A) " followed
            // by the URI.
            if (track.isRemote()) {
               if (s.length() > 0) {
                  s += " ";
               }
               s += track.uri;
            }
         } else {
            // With no title, the URI alone is used. With no URI either, s stays empty and is still
            // passed to the listening_to format.
            String src = track.uri;
            if (src != null && src.length() > 0) {
               s = track.uri;
            }
         }
      }

      return getString(R.string.listening_to, s);
   }

   /**
    * Stores the request as pending, then either asks for storage permission or, if it is already
    * granted, starts the sound service at once. When a prompt is shown, onRequestPermissionsResult
    * finishes the job, using pendingPermissionType as the playlist index.
    */
   private void setSoundWithPermission(int requestCode, int index) {
      pendingPermissionRequest = requestCode;
      pendingPermissionType = index;
      if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // The system says a rationale should be shown, so a confirm dialog comes first and the
         // permission is requested only on OK.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Explain why the permission is needed before asking again.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons: OK requests the permission with the
                        // stored request code, and Cancel clears the pending state.
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Radio247845.this, new String[] {
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionRequest);
                              break;

                           case DialogInterface.BUTTON_NEGATIVE:
                           default:
                              pendingPermissionRequest = -1;
                              pendingPermissionType = -1;
                              break;
                        }
                     }
                  }, new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                     }
                  });

         } else {
            ActivityCompat.requestPermissions(this,
                  new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  requestCode);
         }
      } else {
         // Permission has already been granted.
         int soundType;

         // Maps each request code to its RingtoneManager type. An unknown code does nothing but
         // still clears the pending state below.
         switch (requestCode) {
            case REQUEST_SET_RINGTONE_PERMISSION:
               soundType = RingtoneManager.TYPE_RINGTONE;
               startSetRingtoneService(index, soundType);
               break;

            case REQUEST_SET_NOTIFICATION_SOUND_PERMISSION:
               soundType = RingtoneManager.TYPE_NOTIFICATION;
               startSetRingtoneService(index, soundType);
               break;

            case REQUEST_SET_ALARM_SOUND_PERMISSION:
               soundType = RingtoneManager.TYPE_ALARM;
               startSetRingtoneService(index, soundType);
               break;

            default:
               break;
         }

         pendingPermissionRequest = -1;
         pendingPermissionType = -1;
      }
   }

   /**
    * Checks, in order, for mounted external storage, a playlist, a valid index, a track that is
    * not a live stream, and a phone for ringtones. Each failed check shows a toast and stops.
    * Otherwise the item, the playlist folder and the sound type go to SetRingtoneService.
    */
   private void startSetRingtoneService(int index, int soundType) {
      if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         Toast.makeText(this,
               getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
               Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist == null) {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      AudioItem item = null;
      // An out-of-range index leaves item null and ends in the could-not-get-item toast.
      if (playlist.isValidIndex(index)) {
         item = playlist.getItem(index);
      }

      if (item != null) {
         if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                  getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
         }
         // hasPhoneService is true when there is no TelephonyManager, so only a device reporting
         // PHONE_TYPE_NONE is refused a ringtone. Notification and alarm sounds skip this check.
         if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
         }

         Intent intent = new Intent(this, SetRingtoneService.class);
         intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
         intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
         intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", soundType);
         startService(intent);
      } else {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Asks the playlist manager to load the saved JSON playlist if it is younger than maxAgeMillis.
    * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
    * starts an expansion.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.fennenix.maneledemanele.Radio247845.PlaylistManager.action.LOAD", null,
            this, Radio247845_PlaylistManager.class);
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247845_playlist.json");
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Clears the fetch state, then on the handler's thread builds the dialog text from the track
    * and the stream result and shows the track info dialog.
    */
   void showTrackInfo(final AudioItem track, final TrackResult result) {
      infoTask = null;
      gettingTrackInfo = null;
      if (uiHandler == null) {
         return;
      }
      uiHandler.post(new Runnable() {
         @Override
         public final void run() {
            // removeDialog rather than dismissDialog, so the managed progress dialog is not kept
            // or restored later.
            removeDialog(DIALOG_GETTING_TRACK_INFO);

            String title;
            String shoutcast;
            // With a null or empty result, only the track title is shown and the stream statistics
            // section is hidden, because its text is empty.
            if (result == null || result == TrackResult.empty()) {
               title = track.title;
               shoutcast = "";
            } else {
               String nl = System.getProperty("line.separator");
               String desc = result.getSongTitle();
               // A non-empty song title from the stream is added below the track title after a
               // blank line.
               if (desc.length() > 0) {
                  title = track.title + nl + nl + desc;
               } else {
                  title = track.title;
               }

               // online != 0 reads as online. The lines after it add listeners, peak, maximum and
               // bitrate, each line ending with the platform line separator except the last.
               shoutcast = getString(
                     result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                     + nl;
               shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners,
                     result.uniqueListeners) + nl;
               shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + nl;
               shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + nl;
               shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
            }

            trackInfoTitle = title;
            trackInfoShoutcast = shoutcast;
            // Artist, album and year are blanked, so onPrepareDialog hides those sections for this
            // dialog.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = track.description;
            trackInfoScrollY = 0;

            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);

            isNewBadUrl(track.uri);
         }
      });
   }

   /**
    * Sets the mode on both the activity and the service playlists (which may be one object),
    * commits it under PLAYLIST_MODE, and toasts only when a message is given. The options menu
    * passes null to stay silent.
    */
   private void setShuffleMode(ShuffleMode mode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
      }
      Playlist servicePlaylist;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
      }
      SharedPreferences s = getSettingsPreferences();
      if (s != null) {
         SharedPreferences.Editor editor = s.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showMessage(message);
      }
   }

   /**
    * Goes through the service setter, sets the activity playlist, and commits under REPEAT_MODE,
    * which PlaylistManagerReceiver reads back with RepeatMode.valueOf.
    */
   private void setRepeatMode(RepeatMode mode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      SharedPreferences s = getSettingsPreferences();
      if (s != null) {
         SharedPreferences.Editor editor = s.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showMessage(message);
      }
   }

   /**
    * Exactly one of play and pause is visible. Pause shows only when playing and the service's
    * playlist is this one, so playback started from another screen still shows play here.
    */
   private void updatePlayPauseVisibility(boolean playing) {
      boolean usePlay = playing && isCurrentPlaylistActive();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (usePlay) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (usePlay) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * True only for a non-null URL that differs from lastFailedUrl, so a null URL counts as not
    * new.
    */
   private boolean isNewBadUrl(String url) {
      return (url != null && !url.equals(lastFailedUrl));
   }

   /**
    * From Android M on, writing system sound settings needs the system write-settings screen. On
    * OK it opens that screen for this package, and onActivityResult retries setSoundWithPermission
    * with the stored values.
    */
   private void requestWriteSettingsThenSet(final int requestCode, final int index) {
      pendingPermissionRequest = requestCode;
      pendingPermissionType = index;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.fennenix.maneledemanele"));
                        startActivityForResult(i,
                              REQUEST_MODIFY_SYSTEM_SETTINGS);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingPermissionRequest = -1;
                  pendingPermissionType = -1;
               }
            });
   }

   /**
    * The same listener is used for both buttons, so it has to tell them apart by the which
    * argument.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
         DialogInterface.OnCancelListener cancelListener) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
      builder.create().show();
   }

   /**
    * Null or empty messages are ignored. The toast is built once with empty text and reused after
    * that.
    */
   private void showMessage(String m) {
      if (m == null || m.length() <= 0) {
         return;
      }
      if (toast == null) {
         toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
         toast.setText(m);
         toast.show();
      }
   }

   /**
    * A color of -1 means the text colour is taken from the toolbar_theme attribute. If that
    * attribute does not resolve (0), the previous playIconColor stays. SRC_IN tints only the
    * opaque pixels of each icon.
    */
   private void applyToolbarTheme(int color) {
      if (color != -1) {
         playIconColor = color;
      } else {
         int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if (resId != 0) {
            playIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
         }
      }

      tintColor = playIconColor;
      {
         // The accent colour of the toolbar theme when it resolves. Otherwise tintColor keeps the
         // icon colour.
         int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if (resId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), playIconColor);
         }
      }

      ImageView icon = (ImageView) findViewById(R.id.play);
      if (icon != null) {
         icon.setColorFilter(playIconColor, PorterDuff.Mode.SRC_IN);
      }

      icon = (ImageView) findViewById(R.id.pause);
      if (icon != null) {
         icon.setColorFilter(playIconColor, PorterDuff.Mode.SRC_IN);
      }

      TextView text = (TextView) findViewById(R.id.track_title);
      if (text != null) {
         text.setTextColor(playIconColor);
      }

      text = (TextView) findViewById(R.id.time_current);
      if (text != null) {
         text.setTextColor(playIconColor);
      }

      icon = (ImageView) findViewById(R.id.stop);
      if (icon != null) {
         icon.setColorFilter(playIconColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * statusText is updated even if the view is missing, so saved state and the Stopped check still
    * see the latest title.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   private void setTimeText(String time) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   /**
    * Only the three RingtoneManager types are accepted. Any other value throws
    * IllegalArgumentException, so callers must pass one of those.
    */
   private String getSoundTypeName(int soundType) {
      int resId;
      switch (soundType) {
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }

      return getString(resId);
   }

   /**
    * Lower-cases the type word, giving "radio_event".
    */
   private static String getAnalyticsEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   @Override
   public final void onTrackClick(int position) {
      // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
      if (position < 0) {
         return;
      }
      playTrack(position);

      String eventName = getAnalyticsEventName();
      String eventDesc = getActivityTitleForAnalytics();
   }

   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
      if (playlist == null || !playlist.isValidIndex(position)) return;

      AudioItem item = playlist.getItem(position);

      if (item != null) {
         menu.setHeaderTitle(item.title);

         menu.add(GROUP_TRACK_INFO, position, Menu.NONE,
               R.string.audio_context_menu_track_info);

      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone, matching the check in startSetRingtoneService.
      if (ringtoneAllowed && hasPhoneService()) {
         menu.add(GROUP_SET_RINGTONE, position, Menu.NONE,
               R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
         menu.add(GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE,
               R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
         menu.add(GROUP_SET_ALARM_SOUND, position, Menu.NONE,
               R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
         menu.add(GROUP_SHARE, position, Menu.NONE,
               R.string.audio_context_menu_share);
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio247845_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   /**
    * MODE_PRIVATE keeps the file readable only by this app's user id.
    */
   private SharedPreferences getSettingsPreferences() {
      return getSharedPreferences(AUDIO_ACTIVITY_PREFS_FILENAME, MODE_PRIVATE);
   }

   /**
    * The saved preference wins. ShuffleMode.valueOf throws on a name that is not a constant. With
    * nothing saved, it falls back to the playlist, then the service, then SEQUENTIAL.
    */
   private ShuffleMode getShuffleMode() {
      SharedPreferences s = getSettingsPreferences();
      String saved = s != null ? s.getString("PLAYLIST_MODE", null) : null;
      ShuffleMode m = saved != null ? ShuffleMode.valueOf(saved) : null;
      if (m == null) {
         if (playlist != null) {
            m = playlist.shuffleMode;
         } else if (audioService != null) {
            m = audioService.getShuffleMode();
         } else {
            m = ShuffleMode.SEQUENTIAL;
         }
      }

      return m;
   }

   /**
    * Stores the first fully visible row under listIndex (-1, meaning no such row, becomes 0), plus
    * the playlist's player state and current index. updatePlaylistView scrolls back to listIndex.
    */
   private void savePlaybackState() {
      if (layoutManager == null) {
         return;
      }

      int i = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1) {
         i = 0;
      }

      SharedPreferences s = getPreferences(MODE_PRIVATE);
      if (s != null) {
         SharedPreferences.Editor editor = s.edit();
         if (editor != null) {
            editor.putInt("listIndex", i);
            if (playlist != null) {
               editor.putString("playerState", playlist.playerState.name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }

            editor.commit();
         }
      }
   }

   /**
    * The central gate: controls and broadcasts affect this screen only while the service holds a
    * playlist that isSamePlaylist accepts as this one.
    */
   private boolean isCurrentPlaylistActive() {
      return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Before Android M no runtime grant exists for writing settings, so true is returned.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   private boolean hasPhoneService() {
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Expands the refresh item's action view. Without a menu yet, the request is recorded for
    * onCreateOptionsMenu.
    */
   private void showRefreshAction() {
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
   }

   /**
    * Collapses the refresh action view if the item exists, and always drops any recorded request.
    */
   private void hideRefreshAction() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }

   /**
    * Does nothing unless the service plays this playlist. The title is set only while
    * trackTitleView is null, which is the case after playTrack or onStop cleared it. While
    * playing, progressUpdater is posted to run after one second.
    */
   private void refreshPlaybackUi() {
      if (audioService == null || !isCurrentPlaylistActive()) {
         return;
      }

      if (audioService.hasCurrentTrack()) {
         if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
         }

         int p = audioService.getPosition();
         // -1 means the service has no position, shown as "0:00".
         if (p != -1) {
            setTimeText(TimeFormatter.format(p));
         } else {
            setTimeText("0:00");
         }

         if (audioService.isPlaying() && currentTimeView != null) {
            currentTimeView.postDelayed(progressUpdater, 1000L);
         }
      } else {
         setTimeText("0:00");
      }

      updatePlayPauseVisibility(audioService.isPlaying());
   }

   /**
    * The intent carries only the file name. The Playlist object itself is handed over through the
    * manager's static setter, which must be called before the service starts.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.fennenix.maneledemanele.Radio247845.PlaylistManager.action.SAVE", null,
            this, Radio247845_PlaylistManager.class);
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247845_playlist.json");
      Radio247845_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Sets the current index on the activity playlist, then, if the adapter has a track at that
    * index and the service is present, gives the service the playlist and sends it a play intent
    * for that index.
    */
   private void playTrack(int trackIndex) {
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }

      PlaylistAdapter a = ((PlaylistAdapter) recyclerView.getAdapter());
      AudioItem track;
      if (a != null) {
         track = (AudioItem) a.getItem(trackIndex);
      } else {
         track = null;
      }
      if (track != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);

         // startService, not only binding, so the service keeps running after the activity unbinds
         // in onStop.
         Intent intent = new Intent(audioService.getPlayAction(), null, this,
               audioService.getClass());
         intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", trackIndex);
         startService(intent);

         // Cleared so the next refreshPlaybackUi sets the title for the new track.
         trackTitleView = null;

         // When not yet bound, the bind callback refreshes the controls, so refreshPlaybackUi runs
         // here only when already bound.
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         } else {
            refreshPlaybackUi();
         }
      }
   }

   private void updatePlaylistView() {
      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         // The first call creates the adapter with this activity as click and menu listener. Later
         // calls only swap in the current playlist.
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
               R.layout.audio_list_row_radio247845));
      } else {
         PlaylistAdapter a = ((PlaylistAdapter) recyclerView.getAdapter());
         if (a != null) {
            a.setPlaylist(playlist);
         }
      }

      // Restores the scroll position saved by savePlaybackState, defaulting to the top row.
      SharedPreferences s = getPreferences(MODE_PRIVATE);
      if (s != null) {
         int i = s.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(i);
         }
      }

      // Auto-play happens here only if the service is stopped, or is paused on a different
      // playlist. The flags are cleared either way, so a playlist that arrives later never starts
      // playback by itself.
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayFirst = false;
         } else if (autoPlayFirst) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
               playTrack(0);
            }
            autoPlayFirst = false;
         }
      }
   }

   // Hands the given playlist to the service, keeping the service's current track where possible.
   private void syncWithServicePlaylist(Playlist s) {
      // Nothing happens without a service or a playlist to hand over.
      if (audioService == null || s == null) {
         return;
      }
      Playlist t = audioService.getPlaylist();
      if (t != null) {
         Playlist.ensureInitialized();
         // When the service's playlist does not match the activity's, the service keeps it unless
         // it is the same playlist as s. Otherwise the service's current track is carried over
         // into s.
         if (!t.matches(playlist)) {
            if (!t.isSamePlaylist(s)) {
               return;
            }
            // Example: the service is at index 3, but its item 3 is no longer the track it plays,
            // X. X sits at index 5 in s, so currentTrack becomes 5. If X is not found by item or
            // by URI, the index stays -1 and s keeps its own index.
            int currentTrack = t.getCurrentIndex();
            if (currentTrack == -1 || !AudioItem.areSame(t.getItem(currentTrack),
                  audioService.getCurrentItem())) {
               // The service's current track index is invalid or doesn't match its current item,
               // so look the current item up in the new playlist instead.
               AudioItem track = audioService.getCurrentItem();
               if (track != null) {
                  currentTrack = s.indexOf(track);
                  if (currentTrack == -1) {
                     currentTrack = s.indexOfUri(track.uri);
                  }
               } else {
                  currentTrack = -1;
               }
            }
            if (s.isValidIndex(currentTrack)) {
               s.setCurrentIndex(currentTrack);
            }
         }
         // The service's playback state is copied, so the new playlist reflects whether something
         // is playing or paused.
         s.playerState = audioService.getState();
      }
      audioService.setPlaylist(s);
      audioService.playerType = 3;
   }

   /**
    * Builds an empty playlist shell (folder, automatic source, saved shuffle, repeat off, id set
    * to the class name) and hands it to the manager. It then asks the manager to expand it from
    * the four resource arrays, save it to the JSON file, and report PLAYLIST_EXPANDED.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.fennenix.maneledemanele.Radio247845.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio247845_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.folder = PLAYLIST_ID;
      expander.source = PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = RepeatMode.OFF;
      expander.id = getClass().getName();
      Radio247845_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio247845_track_files);
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio247845_track_titles);
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio247845_track_descriptions);
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio247845_track_types);
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247845_playlist.json");
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // Refresh progress stays up until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop
      // hides it.
      showRefreshAction();
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      String eventName;
      String eventDesc;

      // The item id is the playlist position set in onCreateTrackContextMenu. NO_POSITION goes to
      // the base class.
      int position = item.getItemId();

      if (position == RecyclerView.NO_POSITION) {
         return super.onContextItemSelected(item);
      }

      AudioItem track;
      Intent intent;

      switch (item.getGroupId()) {
         // Only records the track and shows the progress dialog. onPrepareDialog starts the actual
         // fetch.
         case GROUP_TRACK_INFO:
            if (playlist != null) {
               track = playlist.getItem(position);
               if (track != null) {
                  track.type.isLiveStream();
                  gettingTrackInfo = track;
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            break;

         // Write-settings access is handled first on Android M and later. Storage permission is
         // then handled by setSoundWithPermission.
         case GROUP_SET_RINGTONE:
            if (ringtoneAllowed) {
               if (canWriteSettings()) {
                  setSoundWithPermission(REQUEST_SET_RINGTONE_PERMISSION, position);
               } else {
                  requestWriteSettingsThenSet(REQUEST_SET_RINGTONE_PERMISSION, position);
               }
               return true;
            }
            break;

         case GROUP_SET_NOTIFICATION_SOUND:
            if (notificationAllowed) {
               if (canWriteSettings()) {
                  setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND_PERMISSION, position);
               } else {
                  requestWriteSettingsThenSet(REQUEST_SET_NOTIFICATION_SOUND_PERMISSION, position);
               }
               return true;
            }
            break;

         case GROUP_SET_ALARM_SOUND:
            if (alarmAllowed) {
               if (canWriteSettings()) {
                  setSoundWithPermission(REQUEST_SET_ALARM_SOUND_PERMISSION, position);
               } else {
                  requestWriteSettingsThenSet(REQUEST_SET_ALARM_SOUND_PERMISSION, position);
               }
               return true;
            }
            break;

         // Shares the track's now-playing text as plain text, falling back to the station name
         // when the text is empty. Without a playlist or a track, a toast is shown instead.
         case GROUP_SHARE:
            if (shareAllowed) {
               intent = null;
               if (playlist != null) {
                  track = playlist.getItem(position);
                  if (track != null) {
                     String msg = buildNowPlayingText(track);

                     if (msg.length() == 0) {
                        msg = getString(R.string.listening_to,
                              StationNames.getName(this, fallbackStationId));
                     }

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, msg);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null) {
                  startActivity(intent);
                  return true;
               }
            }
            break;

         // Builds the play intent for AudioService with the position, playlist id, manager prefix,
         // title and a nested PendingIntent that reloads the playlist. It is wrapped as a
         // PendingIntent for the download to fire. Fresh request codes from IdGenerator keep
         // distinct PendingIntents from being merged, since extras do not count when
         // PendingIntents are matched.
         case GROUP_CACHE_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
               track = playlist.getItem(position);
               if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                  int intentCode = IdGenerator.next();
                  Playlist tracks = playlist;
                  String toName = track.title;

                  intent = new Intent(PLAYLIST_MANAGER_ICON_PLAY, null, this,
                        AudioService.class);
                  intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", position);
                  intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                  if (tracks != null) {
                     intent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID", tracks.id);
                  }
                  intent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio247845_PlaylistManager.getActionPrefix());
                  if (toName != null && !toName.isEmpty()) {
                     intent.putExtra("com.fennenix.maneledemanele.extra.TITLE", toName);
                  }

                  Intent loadIntent = Radio247845_PlaylistManager.createLoadIntent(this,
                        "Radio247845_playlist.json");
                  intent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                  PendingIntent pendingIntent = PendingIntent.getService(this, intentCode, intent,
                        0);

                  if (pendingIntent != null) {
                     // Uses the bound cache service directly when there is one, and otherwise
                     // starts AudioCacheService with the auto-play extras.
                     if (audioCacheService != null) {
                        audioCacheService.startDownload(track.uri, false, true, pendingIntent);
                     } else {
                        Intent downloadIntent = new Intent(PLAYLIST_MANAGER_ICON_DOWNLOAD, null,
                              getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT",
                              pendingIntent);
                        startService(downloadIntent);
                     }
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                           Toast.LENGTH_LONG).show();
                     return true;
                  }

                  eventName = getAnalyticsEventName();
                  eventDesc = getActivityTitleForAnalytics();

                  return true;
               }
            }
            break;

         // Download only, with AUTOPLAY false. Live streams and tracks that cannot be downloaded
         // fall through.
         case GROUP_CACHE_DOWNLOAD:
            if (playlist != null) {
               track = playlist.getItem(position);
               if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.downloadFile(track.uri);
                     return true;
                  }

                  intent = new Intent(PLAYLIST_MANAGER_ICON_DOWNLOAD, null,
                        getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", track.uri);
                  intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);
                  startService(intent);
                  return true;
               }
            }
            break;

         // Cancelling needs the bound cache service. Without it, nothing is sent.
         case GROUP_CACHE_CANCEL:
            if (playlist != null && audioCacheService != null) {
               track = playlist.getItem(position);
               if (track != null) {
                  audioCacheService.cancelDownload(track.uri);
                  return true;
               }
            }
            break;

         case GROUP_CACHE_PLAY_START:
         case GROUP_CACHE_PLAY_RESTART:
            playTrack(position);

            eventName = getAnalyticsEventName();
            eventDesc = getActivityTitleForAnalytics();

            return true;

         // Pause and stop apply only when this position is the current track of the playlist the
         // service is playing.
         case GROUP_CACHE_PLAY_PAUSE:
            if (audioService != null && playlist != null) {
               boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                     .isCurrentIndex(position);
               if (isCurrent) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);

                  intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                  startService(intent);
                  return true;
               }
            }
            break;

         case GROUP_CACHE_PLAY_STOP:
            if (audioService != null && playlist != null) {
               boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                     .isCurrentIndex(position);
               if (isCurrent) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);

                  intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                  startService(intent);
                  return true;
               }
            }
            break;

         // For the current track, stops playback and resets the cached progress to 0. For any
         // other track, only the progress is reset, and only if the cache service is bound. The
         // list is redrawn in both cases.
         case GROUP_CACHE_PLAY_CLEAR:
            if (audioService != null && playlist != null) {
               boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                     .isCurrentIndex(position);
               boolean restart = false;
               if (isCurrent) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.stopPlayback();

                  if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getUri(position), 0);
                  }

                  restart = true;
               } else if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUri(position), 0);

                  restart = true;
               }
               if (restart) {
                  RecyclerView.Adapter a = recyclerView.getAdapter();
                  if (a != null) {
                     a.notifyDataSetChanged();
                     return true;
                  }
               }
            }
            break;

         case GROUP_CACHE_DELETE_FILE:
            if (playlist != null) {
               track = playlist.getItem(position);
               if (track != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteFromCache(track.uri);
                     return true;
                  }

                  intent = new Intent(PLAYLIST_MANAGER_ICON_DELETE_FILE, null,
                        getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", track.uri);
                  startService(intent);
                  return true;
               }
            }
            break;

         default:
            return super.onContextItemSelected(item);
      }

      // Cases that break out of the switch still land here, so an unmet condition also counts as
      // handled.
      return true;
   }

   /**
    * Play resends the current index (0 without a playlist). Previous and next go through the
    * service when this playlist is active, and otherwise only move the local current index and
    * redraw the rows.
    */
   @Override
   public void onClick(View v) {
      if (v == null) {
         return;
      }

      Intent intent;

      switch (v.getId()) {
         case R.id.play:
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               intent = new Intent(audioService.getPlayAction(), null, this,
                     audioService.getClass());
               intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX",
                     playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
               startService(intent);

               String eventName = getAnalyticsEventName();
               String eventDesc = getActivityTitleForAnalytics();
            }
            break;

         case R.id.pause:
            if (audioService != null) {
               intent = new Intent(audioService.getPauseAction(), null, this,
                     audioService.getClass());
               startService(intent);
            }
            break;

         case R.id.stop:
            if (audioService != null) {
               intent = new Intent(audioService.getStopAction(), null, this,
                     audioService.getClass());
               startService(intent);
            }
            break;

         case R.id.prev:
            if (isCurrentPlaylistActive()) {
               intent = new Intent(audioService.getPreviousAction(), null, this,
                     audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter a = recyclerView.getAdapter();
               if (a != null) {
                  a.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

         case R.id.next:
            if (isCurrentPlaylistActive()) {
               intent = new Intent(audioService.getNextAction(), null, this,
                     audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.next(AdvanceMode.MANUAL);
               RecyclerView.Adapter a = recyclerView.getAdapter();
               if (a != null) {
                  a.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

         case R.id.indicator_shuffle:
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
               setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;

         // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading the mode from the
         // playlist and treating a missing playlist as OFF.
         case R.id.indicator_repeat:
            RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
            switch (repeatMode) {
               case OFF:
                  setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;

               case ALL_TRACKS:
                  setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;

               default:
                  break;
            }
            break;
      }
   }

   @Override
   protected void onToolbarSwatchReady(int background, int text) {
      // A background of -1 leaves the bar as it is. The text colour is passed on, and -1 there
      // means it is taken from the theme.
      if (background != -1) {
         toolbarColor = background;

         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarTheme(text);
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, NO_PARENT_CHECK);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * The share item is kept (as an action) or removed. The refresh item is kept only when
    * needRefreshAction is set, and a progress request recorded earlier is shown now that the item
    * exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if (shareVisible) {
         MenuItem share = menu.findItem(R.id.share);
         if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (share != null) {
               share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               share.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            showRefreshAction();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Items that leave selectionComplete false go to the base class. These include the shuffle
    * items, which set the mode first. Repeat items count as handled only when there is a playlist.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Intent intent;
      String eventName;
      String eventDesc;

      boolean selectionComplete = false;

      switch (item.getItemId()) {
         case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;

         case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(RepeatMode.OFF, null);
               selectionComplete = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(RepeatMode.ONE_TRACK, null);
               selectionComplete = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
               selectionComplete = true;
            }
            break;

         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            selectionComplete = true;
            break;

         case R.id.stop:
            if (audioService != null) {
               intent = new Intent(audioService.getStopAction(), null, this,
                     audioService.getClass());
               startService(intent);

            }
            selectionComplete = true;
            break;

         case R.id.refresh:
            savePlaybackState();
            expandPlaylist();

            eventName = getAnalyticsEventName();
            eventDesc = getActivityTitleForAnalytics();

            selectionComplete = true;
            break;

         // Prefers the service's now-playing text unless it is empty or equals no_track, adding
         // the URI for remote tracks. Otherwise the playlist's current item is used, and last of
         // all the station name.
         case R.id.share:
            String msg = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
               String t = audioService.getNowPlayingText();
               if (t != null && t.length() > 0
                     && !t.equals(getString(R.string.no_track))) {
                  msg = getString(R.string.listening_to, t);
               }
               AudioItem track = audioService.getCurrentItem();
               if (track != null && track.isRemote()) {
                  if (msg.length() > 0) {
                     msg += " ";
                  }
                  msg += track.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               msg = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (msg.length() == 0) {
               msg = getString(R.string.listening_to,
                     StationNames.getName(this, fallbackStationId));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);

            selectionComplete = true;
            break;

         default:
            break;
      }

      if (!selectionComplete) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         }
         return false;
      }

      return true;
   }

   /**
    * The track info case fills each section and hides its heading, divider and text when the value
    * is empty. The getting-info case starts a fetch suited to the kind of track.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      String replacement;

      switch (id) {
         case DIALOG_TRACK_INFO:
            if (!showingTrackInfo || trackInfoView == null) {
               return;
            }

            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
               // An empty or missing title shows the track_has_no_title string instead.
               replacement =
                     ((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(
                           R.string.track_has_no_title) : trackInfoTitle);
               tv.setText(replacement);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoArtist);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoAlbum);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoYear);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoShoutcast);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoDescription);
                  tv.setVisibility(View.VISIBLE);

                  // The scroll is posted so it runs after layout, when the saved offset can be
                  // reached. It is restored only when a description is shown.
                  final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (sv != null) {
                     sv.post(new Runnable() {
                        @Override
                        public final void run() {
                           sv.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }
            break;

         case DIALOG_GETTING_TRACK_INFO:
            final AudioItem track = gettingTrackInfo;

            // With no track recorded, an error runnable is posted instead of starting a fetch.
            if (track == null) {
               if (uiHandler == null) {
                  return;
               }
               uiHandler.post(new Radio247845_TrackInfoError(this));
               return;
            }

            if (track.type.isLiveStream()) {
               // A live stream whose URL equals lastFailedUrl is not fetched again, and the dialog
               // opens with an empty result.
               if (!isNewBadUrl(track.uri)) {
                  showTrackInfo(track, TrackResult.empty());
                  return;
               }

               gettingTrackInfo = track;
               StreamInfoTask streamTask = new StreamInfoTask(new Radio247845_StreamInfoListener(this, track));
               infoTask = streamTask;
               streamTask.execute(new String[] { track.uri });
               return;
            }

            gettingTrackInfo = track;
            TrackInfoCallback listener = new Radio247845_TrackInfoListener(this, track);

            // Asset tracks are opened from the app's assets, with the playlist folder prefixed
            // when set. If opening fails, the fetch state is cleared and the basic item info is
            // posted instead.
            if (track.isAsset()) {
               AssetInfoTask at = new AssetInfoTask(listener);
               infoTask = at;
               try {
                  String name = track.uri;
                  String folder = (playlist != null) ? playlist.folder : null;
                  if (folder != null && !"".equals(folder)) {
                     name = folder + "/" + name;
                  }
                  at.execute(new AssetFileDescriptor[] { getAssets().openFd(name) });
               } catch (IOException e) {
                  e.printStackTrace();

                  infoTask = null;
                  gettingTrackInfo = null;
                  if (uiHandler == null) {
                     return;
                  }
                  uiHandler.post(new Radio247845_ShowItemInfo(this, track));
               }
               return;
            }

            // Anything else is fetched remotely by URI. Each task reports to a listener object
            // built with this activity and the track.
            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
            infoTask = remoteTask;
            remoteTask.execute(new String[] { track.uri });
            break;
      }
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      AlertDialog.Builder builder;

      switch (id) {
         case DIALOG_TRACK_INFO:
            // Use custom layout for track info dialog.
            LayoutInflater li = LayoutInflater.from(this);
            // A new view is inflated each time the dialog is created, and trackInfoView always
            // points at the latest one.
            trackInfoView = li.inflate(R.layout.audio_track_info, null);
            builder = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                     }
                  }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                           @Override
                           public final void onCancel(DialogInterface dialog) {
                              showingTrackInfo = false;
                           }
                        });
            return builder.create();

         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog d = new ProgressDialog(this);
            d.setMessage(getString(R.string.getting_track_info));
            d.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running task (interrupting it) and
            // removes the dialog. This happens only while a task is recorded.
            d.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     gettingTrackInfo = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            return d;

         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * Uses pendingPermissionType as the playlist index. The pending state is cleared for every
    * request code, including ones passed to the base class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      switch (requestCode) {
         case REQUEST_SET_RINGTONE_PERMISSION: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtoneService(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }

         case REQUEST_SET_NOTIFICATION_SOUND_PERMISSION: {
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtoneService(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case REQUEST_SET_ALARM_SOUND_PERMISSION: {
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtoneService(pendingPermissionType, RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      }

      pendingPermissionRequest = -1;
      pendingPermissionType = -1;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Retries only if writing settings is now allowed and both pending values are set.
      // setSoundWithPermission then handles the storage permission.
      if (requestCode == REQUEST_MODIFY_SYSTEM_SETTINGS) {
         if (canWriteSettings()) {
            // Now OK to redo permission request.
            if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
               setSoundWithPermission(pendingPermissionRequest, pendingPermissionType);
            }
         } else {
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Inflates the controls, wires the buttons and list, restores saved state, decides on
    * auto-play, and then gets a playlist from the manager or straight from resources.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio247845_activity_title);

      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         // With View.NO_ID the inflated controls keep the id from their own layout.
         stub.setInflatedId(View.NO_ID);
         View v = stub.inflate();
         if (v == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      if (stopButton == null) {
         stopButton = (ImageButton) findViewById(R.id.stop);
      }
      if (stopButton != null) {
         stopButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);

      // Better performance with this set to true.
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (fallbackStationId == -1) {
         fallbackStationId = StationNames.getDefaultNameId(this);
      }

      boolean startedShowingTrackInfo = false;

      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
         // The saved key names are used as they stand; the value is the last failed stream URL.
         lastFailedUrl = savedInstanceState.getString(INSTANCE_LAST_BAD7_HTML);

         gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
         if (gettingTrackInfo != null) {
            // A fetch in progress when the activity was destroyed counts as showing track info,
            // which shortens the playlist max age below.
            startedShowingTrackInfo = true;
         }

         trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);

         statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         startProgressWhenReady =
               savedInstanceState.getBoolean(INSTANCE_START_PROGRESS_WHEN_READY);
         needRefreshAction = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
      }

      boolean fromNotification = false;

      Intent i = getIntent();
      if (i != null) {
         autoPlayTrack = i.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
         fromNotification = i.getBooleanExtra("fromNotification", false);
      }

      // A launcher start gives true. Recreation after rotation gives false and resets
      // autoPlayTrack to -1. A start from a notification also gives false.
      autoPlayFirst = (savedInstanceState == null) && !fromNotification;
      if (!autoPlayFirst) {
         autoPlayTrack = -1;
      }

      // When the manager is idle, expandable playlists are loaded through it, and others are built
      // straight from the resource arrays and shown at once.
      if (!Radio247845_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable =
               Playlist.isExpandable(this, R.array.Radio247845_track_types, R.array.Radio247845_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;

            // 86,400,000 ms is 24 hours. It is cut to 0 when a track info dialog is showing or
            // being fetched.
            long maxAge = 86400000L;
            if (showingTrackInfo || startedShowingTrackInfo) {
               maxAge = 0;
            }
            loadPlaylist(maxAge);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.folder = PLAYLIST_ID;
            Playlist.PlaylistExpander withResources = expander.withResources(
                  this, R.array.Radio247845_track_files, R.array.Radio247845_track_titles,
                  R.array.Radio247845_track_descriptions, R.array.Radio247845_track_types);
            withResources.source = PlaylistSource.AUTOMATIC;
            withResources.shuffleMode = getShuffleMode();
            withResources.repeatMode = RepeatMode.OFF;
            withResources.id = getClass().getName();
            playlist = withResources.build();

            updatePlaylistView();
         }
      } else {
         // While the manager is busy, its broadcast will deliver the playlist, so only the flags
         // are set here, and only on a fresh start. Progress is shown if it is expanding.
         if (savedInstanceState == null) {
            playlistExpandable =
                  Playlist.isExpandable(this, R.array.Radio247845_track_types, R.array.Radio247845_track_files);
            needRefreshAction = playlistExpandable;
         }

         if (Radio247845_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
         }
      }

      // Volume keys on this screen adjust the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      applyToolbarTheme(-1);
   }

   /**
    * Binds with the START action unless a bind is done or in flight. The three receivers are
    * registered with LocalBroadcastManager, which only delivers broadcasts from inside this app's
    * process. Null checks keep a receiver from being registered twice.
    */
   @Override
   protected void onStart() {
      super.onStart();

      playbackMode = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent intent = new Intent("com.fennenix.maneledemanele.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {
         IntentFilter receiverFilter = new IntentFilter("com.fennenix.maneledemanele.broadcast.STATE_CHANGED");
         receiverFilter.addAction("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
         receiverFilter.addAction("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED");
         receiverFilter.addAction("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED");
         receiverFilter.addAction("com.fennenix.maneledemanele.broadcast.ERROR");
         receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter(
               "com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver,
                  ringtoneFilter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter(
               "com.fennenix.maneledemanele.Radio247845.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.fennenix.maneledemanele.Radio247845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.fennenix.maneledemanele.Radio247845.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.fennenix.maneledemanele.Radio247845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.fennenix.maneledemanele.Radio247845.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
         }
      }

      refreshPlaybackUi();
   }

   /**
    * Only expandable playlists are refreshed. An EXPANDED status expands again, SAVED reloads with
    * a 24-hour max age, and any other status leaves the playlist alone.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdHelper.refresh();

         // Refresh playlist
         PlaylistStatus s = Radio247845_PlaylistManager.readStatus(this);
         if (s == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (s == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // Kept so onCreate can restart the info fetch after recreation.
      if (gettingTrackInfo != null) {
         outState.putParcelable(INSTANCE_GETTING_TRACK_INFO, gettingTrackInfo);
      }
      outState.putString(INSTANCE_LAST_BAD7_HTML, lastFailedUrl);
      outState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);

      // The scroll offset is read from the live view only while the dialog shows, so an old value
      // stays in the field otherwise.
      if (showingTrackInfo) {
         if (trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
               trackInfoScrollY = sv.getScrollY();
               outState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
         }
      }

      outState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
      outState.putBoolean(INSTANCE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
      outState.putBoolean(INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
      outState.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

      outState.putString(INSTANCE_STATUS_TEXT, statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Saves the scroll position and player state each time the activity leaves the foreground.
    */
   @Override
   protected void onPause() {
      super.onPause();

      savePlaybackState();

      retainingConfig = false;
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Saves the playlist unless the manager is already saving or expanding, cancels the cache sync,
    * unbinds, and unregisters the receivers. Clearing them lets onStart register them again.
    */
   @Override
   protected void onStop() {
      super.onStop();

      if (playlistExpandable) {
         if (!Radio247845_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Dropped so they are looked up again, and so refreshPlaybackUi sets the title on the next
      // start.
      trackTitleView = null;
      seekBar = null;

      hideRefreshAction();
   }

   @Override
   protected void onDestroy() {
      // The fetch is cancelled, so its result can't reach an activity being destroyed.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      gettingTrackInfo = null;

      audioService = null;

      super.onDestroy();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that a configuration change is retaining state. onPause clears the flag again.
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Ignores every broadcast unless the service is playing this activity's playlist. STATE_CHANGED
    * updates the controls and redraws the rows; other actions update the position, the title or an
    * error message.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isCurrentPlaylistActive()) {
            return;
         }

         if ("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");
            intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);

            // valueOf throws for a missing or unknown state name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            switch (state) {
               // While preparing, pause is shown, blinking stops, and the time resets to 0:00.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseVisibility(true);
                  if (blinker != null && currentTimeView != null) {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;

               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseVisibility(true);
                  if (blinker != null && currentTimeView != null) {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;

               // Paused shows play and starts the blinking time display.
               case Paused:
                  updatePlayPauseVisibility(false);
                  if (blinker != null) {
                     blinker.start();
                  }
                  break;

               // Stopped resets the seek bar and time and shows play. The title is cleared unless
               // it already reads no_track.
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  updatePlayPauseVisibility(false);
                  if (blinker != null && currentTimeView != null) {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               default:
                  break;
            }
            // Every state change redraws the rows, since each row shows its own playback state.
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
               a.notifyDataSetChanged();
            }

         } else if ("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               int position = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
            } else {
               int position = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(position));
            }

         } else if ("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track. If the service is stopped and the title isn't already
            // no_track, new text is blanked instead, so a stopped player shows no stale title.
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            } else {
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                     && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  text = "";
               }
            }
            setTrackTitle(text);

         } else if (!"com.fennenix.maneledemanele.broadcast.TRACK_CHANGED".equals(action)
               && "com.fennenix.maneledemanele.broadcast.ERROR".equals(action)) {
            // An error message replaces the title. A missing message leaves it as it is.
            String errorMsg = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
            if (errorMsg != null) {
               setTrackTitle(errorMsg);
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (!"com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.fennenix.maneledemanele.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles the playlist manager's results. A loaded or expanded playlist replaces the activity's
    * own and is passed to the service. Not loaded starts an expansion, and an expansion error
    * hides refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.fennenix.maneledemanele.Radio247845.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist is replaced: true when the service has no playlist or
            // holds the one this activity showed until now.
            boolean restart = audioService != null && (audioService.getPlaylist() == null
                  || audioService.getPlaylist().isSamePlaylist(playlist));

            // The saved repeat mode (OFF by default) and the shuffle mode are applied to the
            // loaded playlist. valueOf throws on an unknown saved name.
            RepeatMode rm = RepeatMode.valueOf(
                  getSettingsPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
            ShuffleMode m = getShuffleMode();

            Playlist s = Radio247845_PlaylistManager.getCurrentPlaylist();
            if (s != null) {
               playlist = s;
               playlist.repeatMode = rm;
               playlist.shuffleMode = m;

               syncWithServicePlaylist(playlist);

               updatePlaylistView();

               // The freshly loaded playlist is written back at once through the manager. The
               // manager receives it through setCurrentPlaylist before its service starts.
               savePlaylist();

               // The service gets the new object only when restart is true, so a service playing
               // some other playlist is left alone.
               if (restart) {
                  // Update service's internal playback state, but don't actually restart play.
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               refreshPlaybackUi();

               // A paused service gets the blinking time display again after the reload.
               if (audioService != null && isCurrentPlaylistActive()) {
                  if (audioService.getState() == AudioService.PlaybackState.Paused) {
                     if (blinker != null) {
                        blinker.start();
                     }
                  }
               }
            }

         } else if ("com.fennenix.maneledemanele.Radio247845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
               .equals(action)) {
            // No usable saved playlist, so it is rebuilt from the resource arrays.
            expandPlaylist();

         } else if ("com.fennenix.maneledemanele.Radio247845.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
               .equals(action)) {
            // Same steps as a load, without saving, since expandPlaylist's request already carries
            // SAVE_AFTER_EXPANDING. Refresh progress is hidden afterwards.
            boolean restart = audioService != null && (audioService.getPlaylist() == null
                  || audioService.getPlaylist().isSamePlaylist(playlist));

            RepeatMode rm = RepeatMode.valueOf(
                  getSettingsPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
            ShuffleMode m = getShuffleMode();

            Playlist s = Radio247845_PlaylistManager.getCurrentPlaylist();
            if (s != null) {
               playlist = s;
               playlist.repeatMode = rm;
               playlist.shuffleMode = m;

               syncWithServicePlaylist(playlist);

               updatePlaylistView();

               if (restart) {
                  // Update service's internal playback state, but don't actually restart play.
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            hideRefreshAction();

         } else if (!"com.fennenix.maneledemanele.Radio247845.PlaylistManager.broadcast.PLAYLIST_SAVED"
               .equals(action)
               && "com.fennenix.maneledemanele.Radio247845.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status name is parsed with valueOf, and only ERROR_EXPANDING changes the screen,
            // by hiding refresh progress.
            String m = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");
            if (m != null) {
               switch (PlaylistStatus.valueOf(m)) {
                  case ERROR_LOADING:
                     break;

                  case ERROR_SAVING:
                     break;

                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Reconciles the cache service's records with the cached files and with playback, reading the
    * activity's fields from the background thread. It returns whether any record changed, and
    * onPostExecute then redraws the rows.
    */
   final class CacheSyncTask extends AsyncTask {
      Radio247845 activity;

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final Object doInBackground(Object... params) {
         Playlist s = activity.playlist;
         if (s == null || activity.audioCacheService == null) {
            if (activity.playlist != null) {
               AudioCacheService a = activity.audioCacheService;
            }
            return new Boolean(false);
         }

         // Both values are read once, so every item is judged against the same network state.
         boolean onWifi = NetworkState.isWifi();
         boolean onNetwork = NetworkState.isConnected();
         boolean changed = false;
         int n;

         if (activity.audioService != null) {
            boolean samePlaylist = activity.playlist.isSamePlaylist(
                  activity.audioService.getPlaylist());
            AudioItem track;
            if (samePlaylist) {
               track = activity.audioService.getCurrentItem();
            } else {
               // current only matters when samePlaylist is true, since both later uses also test
               // samePlaylist.
               track = AudioItem.empty();
            }

            n = activity.playlist.size();
            for (int i = 0; i < n && !isCancelled(); i++) {
               AudioItem t = activity.playlist.getItem(i);
               if (t != null) {
                  String src = t.uri;
                  boolean current = t.isSameAs(track);

                  if (activity.audioCacheService.isTracked(src)) {
                     CacheItem c = activity.audioCacheService.getCacheItem(src);
                     if (c.completed) {
                        // A completed record stays completed only on Wi-Fi with a named file that
                        // exists. For example, off Wi-Fi, onWifi is false, so setCompleted(false)
                        // runs and changed becomes true.
                        boolean shouldBeDownloaded =
                              onWifi && activity.audioCacheService != null && c.fileName != null
                                    && c.fileName.length() > 0 && new File(
                                    activity.audioCacheService.getCachedPath(c.fileName)).exists();
                        if (!shouldBeDownloaded) {
                           activity.audioCacheService.setCompleted(src, false);
                           changed = true;
                        }
                     } else if (c.state == CacheState.DOWNLOADED) {
                        // A DOWNLOADED record becomes completed under the same test, and NONE
                        // otherwise. Either way counts as a change.
                        boolean shouldBeDownloaded =
                              onWifi && activity.audioCacheService != null && c.fileName != null
                                    && c.fileName.length() > 0 && new File(
                                    activity.audioCacheService.getCachedPath(c.fileName)).exists();
                        if (!shouldBeDownloaded) {
                           activity.audioCacheService.setStatus(src, CacheState.NONE);
                        } else {
                           activity.audioCacheService.setCompleted(src, true);
                        }
                        changed = true;
                     }

                     CacheState oldState = c.state;

                     // Queued downloads are started again only when a network is connected and the
                     // track can be downloaded and isn't a live stream.
                     if (onNetwork && oldState == CacheState.QUEUED) {
                        // Restart enqueued downloads.
                        if (t.isDownloadable() && !t.type.isLiveStream()) {
                           activity.audioCacheService.downloadFile(t.uri);
                        }
                     } else if ((oldState == CacheState.PLAYING
                           || oldState == CacheState.STREAMING) && (!samePlaylist || !current)) {
                        activity.audioCacheService.setStatus(src, CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // The current track's record follows the service: STREAMING or PLAYING while
                  // playing, PAUSED while paused.
                  if (samePlaylist && current) {
                     if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                           activity.audioCacheService.setStatus(src, CacheState.STREAMING);
                        } else {
                           activity.audioCacheService.setStatus(src, CacheState.PLAYING);
                        }
                        changed = true;

                     } else if (activity.audioService.isPaused()) {
                        activity.audioCacheService.setStatus(src, CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            // With no audio service, only completion is reconciled. The continue statements skip
            // records needing no change, so they don't set changed.
            n = activity.playlist.size();
            for (int i = 0; i < n && !isCancelled(); i++) {
               AudioItem t = activity.playlist.getItem(i);
               if (t != null) {
                  String src = t.uri;
                  if (activity.audioCacheService.isTracked(src)) {
                     CacheItem c = activity.audioCacheService.getCacheItem(src);
                     if (c.completed) {
                        boolean shouldBeDownloaded =
                              onWifi && activity.audioCacheService != null && c.fileName != null
                                    && c.fileName.length() > 0 && new File(
                                    activity.audioCacheService.getCachedPath(c.fileName)).exists();
                        if (!shouldBeDownloaded) {
                           activity.audioCacheService.setCompleted(src, false);
                        } else {
                           continue;
                        }
                     } else if (c.state == CacheState.DOWNLOADED) {
                        boolean shouldBeDownloaded =
                              onWifi && activity.audioCacheService != null && c.fileName != null
                                    && c.fileName.length() > 0 && new File(
                                    activity.audioCacheService.getCachedPath(c.fileName)).exists();
                        if (!shouldBeDownloaded) {
                           activity.audioCacheService.setStatus(src, CacheState.NONE);
                        } else {
                           activity.audioCacheService.setCompleted(src, true);
                        }
                     } else {
                        continue;
                     }
                     changed = true;
                  }
               }
            }
         }

         return new Boolean(changed);
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         // Rows are redrawn only when something changed and the task was not cancelled.
         if (!isCancelled() && changed) {
            if (activity.recyclerView != null) {
               RecyclerView.Adapter a = activity.recyclerView.getAdapter();
               if (a != null) {
                  a.notifyDataSetChanged();
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }
}

/*
 * Shows a fixed radio playlist in a list, drives a bound AudioService to play it, and mirrors the
 * service's state in a small control bar with play, pause, stop, a title and an elapsed time.
 * onCreate either builds the playlist straight from string-array resources or asks
 * Radio247848_PlaylistManager to load or expand it. The manager answers with local broadcasts,
 * which PlaylistManagerReceiver turns into a new playlist that is synced with the service and
 * shown. onStart binds the playback service and registers three local receivers, and onStop saves,
 * unbinds and unregisters them. audioService stays null until the first connection, so the UI
 * paths test it before use. Track context menus lead through permission prompts to
 * SetRingtoneService, to the audio cache or to a share intent, and track-info requests run an
 * async task whose outcome comes back through showTrackInfo.
 */
package com.fennenix.maneledemanele;

import android.Manifest;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and the PlaylistAdapter's track-click
 * and context-menu callback, so all list and button events arrive at methods of this class.
 */
public class Radio247848 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
   /**
    * Shared by every instance. isParentReachable asks it whether the parent screen can be reached
    * with the "material" style.
    */
   private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private Playlist playlist;

   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private AudioCacheBinding cacheInfo;
   /**
    * Carry a ringtone, notification or alarm request across the permission dialogs and the system
    * settings screen, which return through separate callbacks. -1 in either field means nothing is
    * pending. onRequestPermissionsResult clears both on every call.
    */
   private int pendingRequestCode = -1, pendingTrackIndex = -1;

   private PlayerType playerMode = PlayerType.STREAM;
   private View trackInfoView;
   /**
    * True while the track-info dialog should be on screen. It is saved in the instance state so a
    * recreated activity can refill the dialog, and the dialog's OK button and cancel listener set
    * it back to false.
    */
   boolean showingTrackInfo;
   static final int DIALOG_TRACK_INFO_ID = 2;
   static final int DIALOG_TRACK_PROGRESS_ID = 3;
   private Toast toast = null;
   private int accentColor = -536870913, accentColorAlt = -536870913;
   private int toolbarColor;
   /**
    * serviceStarting stops onStart from issuing a second bindService while one is still in flight.
    * onStart binds only when both flags are false, and onStop clears both after unbinding.
    */
   private boolean serviceBound = false, serviceStarting = false;
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   private boolean shareButtonVisible = true;
   /**
    * Whether the options menu keeps its refresh item. It is set when the playlist can be expanded
    * and is restored across recreation.
    */
   private boolean needRefreshAction;
   /**
    * Records a refresh-progress request made before the menu item existed. onCreateOptionsMenu
    * replays it once the item has been found.
    */
   private boolean startProgressWhenReady;
   /**
    * Asks for track 0 to start once both the playlist and the service are ready. Whichever of
    * onServiceConnected and refreshTrackList sees both first consumes the flag.
    */
   private boolean autoPlayPending;
   /**
    * Phase of the paused-time blink: the BlinkTimer runnable shows the time when it is true and
    * hides it when it is false, then flips it.
    */
   private boolean blink = false;
   private MenuItem refreshMenuItem;
   private final Handler handler = new Handler();

   /**
    * Track index taken from the launch intent's "AutoPlayTrack" extra. It wins over
    * autoPlayPending and is reset to -1 after one attempt, or at once when this launch must not
    * autoplay.
    */
   private int autoPlayTrack = -1;
   /**
    * Set when the system retains a non-configuration instance and cleared again in onPause.
    */
   private boolean retainingConfig;

   /**
    * Refreshes the seek bar and elapsed time from the service's position. It reposts itself one
    * second later only while the service reports playing, so the loop ends by itself on pause or
    * stop.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            int seekPosition;
            // seekBar is looked up only by the Stopped state handler and is nulled in onStop, so
            // this branch updates the bar only when the bar is known and otherwise updates just
            // the time text.
            if (seekBar != null) {
               seekPosition = audioService.getPosition();
               // A position of -1 means the service has no position to report, so the time is
               // shown as 0:00 instead of formatted.
               if (seekPosition != -1) {
                  seekBar.setProgress(seekPosition);
                  setTimeText(TimeFormatter.format(seekPosition));
               }
               else {
                  seekBar.setProgress(seekPosition);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               seekPosition = audioService.getPosition();
               if (seekPosition != -1) {
                  setTimeText(TimeFormatter.format(seekPosition));
               }
               else {
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  currentTimeView.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Receives the playback service when bindService from onStart or playTrackAt completes, then
    * reconciles the activity's playlist with the service's and runs any pending autoplay.
    */
   private ServiceConnection playbackConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // The binder carries a reference to the service itself, which is unwrapped here so the
         // activity can call it directly.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;
         updatePlaybackUi();
         // When reconnecting to a service that is paused on this playlist, the elapsed time starts
         // blinking again as it would after a Paused broadcast.
         if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkController != null) {
            blinkController.start();
         }
         if (playlist != null && audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            boolean isSameList;
            // If the service already holds a non-empty list that is the same playlist, the
            // activity adopts the service's object so both share one current index and state. If
            // the service holds nothing, the activity's playlist is handed over. A different
            // non-empty list in the service is left alone.
            if (serviceList != null && serviceList.size() != 0) {
               isSameList = playlist.isSamePlaylist(serviceList);
               if (isSameList) {
                  playlist = serviceList;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(serviceList);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }
            // Operator precedence makes this "stopped, or (paused and on another playlist)".
            // Example: a service paused on this same playlist gives mayPlay false, so autoplay
            // does not override the user's pause.
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
            // autoPlayTrack takes precedence over autoPlayPending. Both are cleared whether or not
            // playback started, so the autoplay is tried only once.
            if (autoPlayTrack >= 0) {
               if (mayPlay) {
                  playTrackAt(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               if (mayPlay) {
                  playTrackAt(0);
               }
               autoPlayPending = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         serviceBound = false;
      }
   };

   /**
    * Receives the audio cache service, points it at the shared cache file and merges this screen's
    * own cache file into it.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheServiceBound = true;
         audioCacheService.changeFile("audio_cache.dat");
         audioCacheService.loadAndMerge("Radio247848_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         cacheServiceBound = false;
         cacheInfo = null;
      }
   };

   /**
    * Builds share text of the form "Title (Artist, Album, Year)", leaving out empty parts and
    * their commas. For example a title "Song" with only an album "B" gives "Song (B)". Remote
    * items get their uri appended after a space, an item without a title falls back to its uri
    * alone, and the result is always passed through the listening_to string, even when it is
    * empty.
    */
   private String buildNowPlayingText(AudioItem item) {
      String result = "";
      if (item != null) {
         String text = item.title;
         if (text != null && text.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
               text += " (";
               if (hasArtist) {
                  text += artist;
                  if (hasAlbum) {
                     text += ", " + album;
                  }
                  if (hasYear) {
                     text = text + ", " + year;
                  }
               } else {
                  if (hasAlbum) {
                     text += album;
                     if (hasYear) {
                        text += ", " + year;
                     }
                  } else {
                     if (hasYear) {
                        text += year;
                     }
                  }
               }
               text = text + ")";
            }
            if (!item.isRemote()) {
               result = text;
            } else {
               String uri = item.uri;

               if (text.length() > 0) {
                  text = text + " ";
               }
               result = text + uri;
            }
         } else {
            String uri = item.uri;

            if (uri != null && uri.length() > 0) {
               result = item.uri;
            }
         }
      }
      // A null item or one with neither title nor uri still reaches this line with an empty
      // result.
      return getString(R.string.listening_to, result);
   }

   private boolean cacheServiceBound = false;

   /**
    * Second permission step for setting a track as a sound: it makes sure external storage can be
    * written before setRingtoneFromItem runs. Request codes 1, 2 and 3 select ringtone,
    * notification and alarm. The pending fields are stored first because the system reports the
    * outcome later through onRequestPermissionsResult.
    */
   private void requestRingtonePermission(int requestCode, int trackIndex) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // The support library returns true here when the user has declined before without opting
         // out of further prompts, so an explanation is shown before asking again.
         if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // Reads the pending field because this listener runs after the method has
                        // returned. It holds the same code that was passed in.
                        android.support.v4.app.ActivityCompat.requestPermissions(Radio247848.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            });
         } else {
            android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      } else {
         // Permission is already held, so the request code is mapped straight to a RingtoneManager
         // type. Code 3 maps to TYPE_ALARM, whose value is 4. Any other code does nothing except
         // clear the pending fields.
         switch (requestCode) {
            case 1:
               setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
         }
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Background reconciliation of cache records with the playlist. onStop cancels it.
    */
   private CacheSyncTask cacheSyncTask;
   // Toggles the elapsed time display on and off while playback is paused
   private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            // Each tick shows or hides the time according to blink and then flips it, so
            // consecutive ticks alternate between visible and invisible.
            if (blink) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blink = !blink;
         }
      }
   });
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * These three receivers are created and registered in onStart and unregistered and nulled in
    * onStop. The null checks there keep them from being registered twice.
    */
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private LocalBroadcastManager broadcastManager;

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Radio247848_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   /**
    * Builds "radio_event" from the activity type. The callers ignore the returned value.
    */
   private static String getEventAction() {
      return "Radio".toLowerCase() + "_event";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      // The parent activity class names come from a string-array resource rather than from code.
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return Radio247848.activityHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Asks the playlist manager service to load the saved playlist file. The answer arrives as a
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver. The
    * callers pass a one-day maximum age (86400000 ms) or 0.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.fennenix.maneledemanele.Radio247848.PlaylistManager.action.LOAD", null, this, Radio247848_PlaylistManager.class);
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247848_playlist.json");
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * Completes a track-info request. It clears the task fields at once, then on the main thread
    * removes the progress dialog, stores the texts that onPrepareDialog reads into the info
    * dialog, and shows that dialog. onPrepareDialog also calls it directly with
    * TrackResult.empty() when a stream's info is not fetched.
    */
   void showTrackInfo(final AudioItem item, final TrackResult result) {
      this.trackInfoTask = null;
      this.pendingTrackItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public void run() {
               Radio247848.this.removeDialog(DIALOG_TRACK_PROGRESS_ID);
               String description;
               // Compared by reference, so only the exact instance returned by TrackResult.empty()
               // counts as empty and leads to the title-only branch.
               if (result != null && result != TrackResult.empty()) {
                  String lineSeparator = System.getProperty("line.separator");
                  // A non-empty song title from the stream is placed below the item title after a
                  // blank line.
                  if (result.getSongTitle().length() > 0) {
                     Radio247848.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                  } else {
                     Radio247848.this.trackInfoTitle = item.title;
                  }

                  // Builds five lines joined by the platform line separator: online or offline
                  // status, current and unique listeners, peak listeners, maximum listeners and
                  // bitrate.
                  description = Radio247848.this.getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Radio247848.this.getString(R.string.metadata_current_listeners, new Object[]{result.currentListeners, result.uniqueListeners}) + lineSeparator + Radio247848.this.getString(R.string.metadata_peak_listeners, new Object[]{result.peakListeners}) + lineSeparator + Radio247848.this.getString(R.string.metadata_max_listeners, new Object[]{result.maxListeners}) + lineSeparator + Radio247848.this.getString(R.string.metadata_bitrate, new Object[]{result.bitrate});
               } else {
                  Radio247848.this.trackInfoTitle = item.title;
                  description = "";
               }

               // Artist, album and year are emptied so onPrepareDialog hides those rows for this
               // kind of result.
               Radio247848.this.trackInfoShoutcast = description;
               Radio247848.this.trackInfoArtist = "";
               Radio247848.this.trackInfoAlbum = "";
               Radio247848.this.trackInfoYear = "";
               Radio247848.this.trackInfoDescription = item.description;
               Radio247848.this.trackInfoScrollY = 0;
               Radio247848.this.showingTrackInfo = true;
               Radio247848.this.showDialog(DIALOG_TRACK_INFO_ID);
               // The result is not used, and lastHtmlSeen is left unchanged.
               Radio247848.this.hasNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Before API 23 writing system settings needs no runtime grant, so the check only applies from
    * API 23.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   /**
    * App-wide preferences that hold the REPEAT_MODE and PLAYLIST_MODE keys, separate from the
    * per-activity preferences used by savePlaybackState and refreshTrackList.
    */
   private SharedPreferences getAppPrefs() {
      return this.getSharedPreferences("com.fennenix.maneledemanele.AudioActivity", MODE_PRIVATE);
   }

   /**
    * String resource id of the station name used when no share text can be built. onCreate fills
    * it with the default id.
    */
   int fallbackStationId = -1;

   /**
    * Picks the shuffle mode by precedence: the saved PLAYLIST_MODE, then the activity's playlist,
    * then the service, then SEQUENTIAL. Enum valueOf throws IllegalArgumentException if the stored
    * name matches no ShuffleMode constant.
    */
   private Playlist.ShuffleMode getPlaybackOrder() {
      SharedPreferences prefs = this.getAppPrefs();
      String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
      Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if (this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * True for any non-null string that differs from lastHtmlSeen. While lastHtmlSeen is null every
    * non-null string counts as new.
    */
   private boolean hasNewHtml(String html) {
      return html != null && !html.equals(this.lastHtmlSeen);
   }

   /**
    * A missing TelephonyManager also counts as having phone service. Otherwise a device reporting
    * PHONE_TYPE_NONE returns false, which hides the ringtone entry and blocks TYPE_RINGTONE in
    * setRingtoneFromItem.
    */
   private boolean hasPhoneService() {
      TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Stores the first fully visible row, the playlist's player state and its current index in the
    * per-activity preferences. refreshTrackList later scrolls back to listIndex. commit writes
    * synchronously, so the values are on disk before onPause returns.
    */
   private void savePlaybackState() {
      if (this.layoutManager != null) {
         int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which
         // would not be a usable scroll target.
         if (firstVisiblePosition == -1) {
            firstVisiblePosition = 0;
         }

         SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstVisiblePosition);
               if (this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * Used when the app may not yet write system settings. OK opens the system screen for this
    * package with request code 50, and onActivityResult resumes with requestRingtonePermission if
    * access was granted. Cancel, back or the negative button drop the pending request.
    */
   private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.fennenix.maneledemanele"));
                  startActivityForResult(intent, 50);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   /**
    * True only when the service exists and holds the same playlist as this screen. Most UI updates
    * from the service are gated on it.
    */
   private boolean isPlayingThisPlaylist() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * The same listener serves both buttons and tells them apart by the button constant it
    * receives.
    */
   private void showPermissionRationale(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okClickListener).setNegativeButton(android.R.string.cancel, okClickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * One Toast is reused and its text replaced, so quick successive messages replace each other
    * instead of queuing. Null or empty messages are ignored.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * The pause button is shown only while playing and while the service holds this playlist; in
    * every other case the play button is shown. The buttons are looked up lazily because they come
    * from the inflated control stub.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause = playing && this.isPlayingThisPlaylist();
      if (this.playButton == null) {
         this.playButton = (ImageButton) this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * Applies the repeat mode to the service, to the activity's playlist and to the REPEAT_MODE
    * preference, which PlaylistManagerReceiver reads back when a new playlist arrives.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      SharedPreferences prefs = this.getAppPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Writes the mode straight into both playlist objects, which may be the same object once the
    * service has adopted this playlist, and saves it as PLAYLIST_MODE so getPlaybackOrder returns
    * it later.
    */
   private void setPlaybackOrder(Playlist.ShuffleMode mode, String message) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = mode;
      }

      Playlist serviceList;
      if (this.audioService != null) {
         serviceList = this.audioService.getPlaylist();
      } else {
         serviceList = null;
      }

      if (serviceList != null) {
         serviceList.shuffleMode = mode;
      }

      SharedPreferences prefs = this.getAppPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Needs mounted external storage, a playlist, a valid index and a non-stream item. Ringtone
    * type 1 additionally requires hasPhoneService(). Types 2 and 4 skip that check.
    */
   private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
      boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
      if (storageMounted) {
         if (this.playlist != null) {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(trackIndex)) {
               audioItem = this.playlist.getItem(trackIndex);
            }

            if (audioItem != null) {
               // Live streams have no file to copy, so they are refused with a message that names
               // the sound type.
               if (audioItem.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
               } else if (this.hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                  // The copy is done by SetRingtoneService, which receives the item, the playlist
                  // folder and the RingtoneManager type as extras.
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", audioItem);
                  intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(intent);
               } else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Maps RingtoneManager types to labels: TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM
    * (4). The value 3 and every other value throw IllegalArgumentException.
    */
   private String getRingtoneTypeLabel(int ringtoneType) {
      String label;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            label = this.getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            label = this.getString(R.string.notification_sound);
            break;
         case 3:
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         // Switch labels are matched by value, not position, so this case is still reached for
         // TYPE_ALARM even though it follows default.
         case RingtoneManager.TYPE_ALARM:
            label = this.getString(R.string.alarm_sound);
      }

      return label;
   }

   /**
    * The time view is looked up lazily and cached. If it cannot be found the text is silently
    * dropped.
    */
   private void setTimeText(String text) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }

   }

   /**
    * Rebuilds the playlist from resources through the manager service. A template playlist with
    * folder, source, shuffle mode, repeat OFF and the class name as id is stored as the manager's
    * current playlist, and the EXPAND request carries the resource ids of files, titles,
    * descriptions and types. The manager answers with PLAYLIST_EXPANDED or ERROR, and the refresh
    * progress is started here.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.fennenix.maneledemanele.Radio247848.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio247848_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.folder = "Radio247848/radio_playlist_838973_340820_247848";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = this.getPlaybackOrder();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      // The class name serves as the playlist id in both builders of this class.
      expander.id = this.getClass().getName();
      Radio247848_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247848_track_files);
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247848_track_titles);
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247848_track_descriptions);
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247848_track_types);
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247848_playlist.json");
      // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler does
      // not call savePlaylist itself.
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.updateRefreshAction();
   }

   @Override
   public final void onTrackClick(int position) {
      // Negative positions from the adapter are ignored.
      if (position < 0) {
         return;
      }
      this.playTrackAt(position);
      getEventAction();
      this.getActivityTitleForAnalytics();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Request code 50 comes back from the write-settings screen opened by
      // requestWriteSettingsPermission. When access is now granted and a request is still pending,
      // the flow continues with the storage permission step. When access is still missing the
      // pending request is dropped.
      switch (requestCode) {
         case 50:
            if (this.canWriteSettings()) {
               if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                  this.requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
               }
               break;
            } else {
               pendingRequestCode = -1;
               pendingTrackIndex = -1;
            }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Dispatches the control bar by view id. Play hands this playlist to the service and starts its
    * current index, or 0 when there is no playlist. Pause and stop go to the service. Previous and
    * next go to the service only while it plays this playlist; otherwise they just move the local
    * cursor and redraw the list.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               // The action string and target class come from the bound service itself, so the
               // intent reaches that same service through startService.
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
               this.startService(intent);
               getEventAction();
               getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
         } else if (id == R.id.stop) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
               this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
               this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
               playlist.next(Playlist.AdvanceMode.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any non-sequential mode counts as
            // on.
            if (this.getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
            // a null mode starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeat = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat) {
               case OFF:
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            }
         }
      }

   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      // Menu items encode the track index as item id and the action as group id. An item id of -1
      // carries no track and goes to the superclass.
      int trackIndex = menuItem.getItemId();
      if (trackIndex == -1) {
         return super.onContextItemSelected(menuItem);
      }

      int groupId = menuItem.getGroupId();
      // Group 6 only stores the item and shows the progress dialog. onPrepareDialog starts the
      // info task for pendingTrackItem.
      if (groupId == 6) {
         if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
               audioItem.type.isLiveStream();
               this.pendingTrackItem = audioItem;
               this.showDialog(DIALOG_TRACK_PROGRESS_ID);
            }
         }
         return true;
      }

      Intent intent;
      switch (groupId) {
         // Groups 1 to 3 first check that the sound type is allowed. Without write-settings access
         // the system screen is requested first; otherwise the flow goes straight to the storage
         // permission step with the matching request code.
         case 1:
            if (this.ringtoneAllowed) {
               if (this.canWriteSettings()) {
                  this.requestRingtonePermission(1, trackIndex);
               } else {
                  this.requestWriteSettingsPermission(1, trackIndex);
               }
            }

            return true;
         case 2:
            if (this.notificationAllowed) {
               if (this.canWriteSettings()) {
                  this.requestRingtonePermission(2, trackIndex);
               } else {
                  this.requestWriteSettingsPermission(2, trackIndex);
               }
            }

            return true;
         case 3:
            if (this.alarmAllowed) {
               if (this.canWriteSettings()) {
                  this.requestRingtonePermission(3, trackIndex);
               } else {
                  this.requestWriteSettingsPermission(3, trackIndex);
               }
            }

            return true;
         // Sharing sends plain text through ACTION_SEND. When the built text is empty, the default
         // station name is used inside the listening_to string.
         case 4:
            if (this.shareAllowed) {
               intent = null;
               if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.getItem(trackIndex);
                  if (audioItem == null) {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  } else {
                     String trackText = this.buildNowPlayingText(audioItem);
                     String shareText = trackText;
                     if (trackText.length() == 0) {
                        shareText = this.getString(R.string.listening_to, StationNames.getName(this, this.fallbackStationId));
                     }

                     intent = new Intent("android.intent.action.SEND");
                     intent.setType("text/plain");
                     intent.putExtra("android.intent.extra.TEXT", shareText);
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (intent != null) {
                  this.startActivity(intent);
               }
            }

            return true;
         // Download-then-play: the cache service gets a PendingIntent that starts the play action
         // for this track index and playlist, with a second PendingIntent for reloading the
         // playlist file, so playback can start once the download has finished.
         case 11:
            if (this.playlist != null) {
               AudioItem track = this.playlist.getItem(trackIndex);
               if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                  // Fresh request codes from IdGenerator keep each PendingIntent distinct. The
                  // platform returns an existing PendingIntent when the intent and request code
                  // match and ignores extras in that comparison, so reusing a code would reuse old
                  // extras.
                  int intentId = IdGenerator.next();
                  Playlist playlist = this.playlist;
                  String trackTitle = track.title;
                  Intent playIntent = new Intent("com.fennenix.maneledemanele.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", trackIndex);
                  playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                  if (playlist != null) {
                     playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID", playlist.id);
                  }

                  playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX", Radio247848_PlaylistManager.getActionPrefix());
                  if (trackTitle != null && !trackTitle.isEmpty()) {
                     playIntent.putExtra("com.fennenix.maneledemanele.extra.TITLE", trackTitle);
                  }

                  Intent loadIntent = Radio247848_PlaylistManager.createLoadIntent(this, "Radio247848_playlist.json");
                  playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  PendingIntent pendingIntent = PendingIntent.getService(this, intentId, playIntent, 0);
                  if (pendingIntent != null) {
                     // A bound cache service is called directly. Otherwise the same request is
                     // sent as a DOWNLOAD intent. Both paths break out of the switch to the
                     // analytics calls at the end.
                     if (this.audioCacheService != null) {
                        this.audioCacheService.startDownload(track.uri, false, true, pendingIntent);
                        break;
                     }
                     intent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", track.uri);
                     intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
                     intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT", pendingIntent);
                     this.startService(intent);
                     break;
                  }
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
               }
            }
            return true;
         // Download only: the same direct-or-intent choice as group 11, but with autoplay off and
         // no PendingIntent.
         case 12:
            if (this.playlist != null) {
               AudioItem track = this.playlist.getItem(trackIndex);
               if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                  if (this.audioCacheService != null) {
                     this.audioCacheService.downloadFile(track.uri);
                  } else {
                     intent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", track.uri);
                     intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);
                     this.startService(intent);
                  }

                  return true;
               }
            }
            return true;
         case 13:
            if (this.playlist != null && this.audioCacheService != null) {
               AudioItem track = this.playlist.getItem(trackIndex);
               if (track != null) {
                  this.audioCacheService.cancelDownload(track.uri);
                  return true;
               }
            }
            return true;
         // Groups 14 and 15 both play the track and then fall through to the analytics calls after
         // the switch.
         case 14:
         case 15:
            this.playTrackAt(trackIndex);
            break;
         case 16:
            // Pause, and stop in group 17, act only when the service holds this playlist and the
            // chosen row is its current track; otherwise the tap is consumed without effect.
            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
               this.audioService.playerType = 3;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
               return true;
            }
            return true;
         case 17:
            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
               this.audioService.playerType = 3;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
               return true;
            }
            return true;
         // Stops playback if this row is the current track, then resets the row's cache progress
         // to 0. The list is redrawn only when the cache service was there to reset it, or when
         // playback was stopped.
         case 18:
            if (this.audioService != null && this.playlist != null) {
               boolean removed = false;
               if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                  this.audioService.playerType = 3;
                  this.audioService.setAutoPlay(false);
                  this.audioService.stopPlayback();
                  if (this.audioCacheService != null) {
                     this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                  }

                  removed = true;
               } else if (this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                  removed = true;
               }

               if (removed) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
            }
            return true;
         // Removes the track's cached file, directly through a bound cache service or through a
         // DELETE intent.
         case 19:
            if (this.playlist != null) {
               AudioItem track = this.playlist.getItem(trackIndex);
               if (track != null) {
                  if (this.audioCacheService != null) {
                     this.audioCacheService.deleteFromCache(track.uri);
                  } else {
                     intent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", track.uri);
                     this.startService(intent);
                  }

                  return true;
               }
            }
            return true;
         default:
            return super.onContextItemSelected(menuItem);
      }

      getEventAction();
      this.getActivityTitleForAnalytics();
      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Order matters below: the control stub must be inflated before its buttons can be found,
      // and the list and layout manager must exist before refreshTrackList can fill them.
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Radio247848_activity_title);
      boolean expandable = false;
      ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         // With View.NO_ID the inflated root keeps the id declared in its own layout.
         // onToolbarSwatchReady finds it through R.id.music_controls.
         stub.setInflatedId(View.NO_ID);
         // Inflating replaces the stub with the radio_controls layout. If nothing is inflated, the
         // stub is hidden instead.
         View controlsView = stub.inflate();
         if (controlsView == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton) this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      if (this.stopButton == null) {
         this.stopButton = (ImageButton) this.findViewById(R.id.stop);
      }

      if (this.stopButton != null) {
         this.stopButton.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
      // Tells RecyclerView that adapter changes never change its own size, which lets it skip
      // relayout of the parent.
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if (this.fallbackStationId == -1) {
         this.fallbackStationId = StationNames.getDefaultNameId(this);
      }

      boolean startedShowingTrackInfo = false;
      // Restores dialog, title and refresh state using the keys written by onSaveInstanceState. A
      // restored pendingTrackItem means a track-info request was running, and it counts as showing
      // info.
      if (savedInstanceState != null) {
         startedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = startedShowingTrackInfo;
         this.lastHtmlSeen = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (this.pendingTrackItem != null) {
            startedShowingTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         // A restored title is shown at once instead of waiting for the service to reconnect.
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent launchIntent = this.getIntent();
      boolean fromNotification = false;
      if (launchIntent != null) {
         this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
      }

      boolean shouldAutoPlay;
      // Autoplay happens only on a fresh launch that did not come from the notification. For
      // example, after a rotation savedInstanceState is non-null, so the playlist is not
      // restarted.
      if (savedInstanceState == null && !fromNotification) {
         shouldAutoPlay = true;
      } else {
         shouldAutoPlay = false;
      }

      this.autoPlayPending = shouldAutoPlay;
      if (!this.autoPlayPending) {
         this.autoPlayTrack = -1;
      }
      // If the manager is not already busy, the resources decide: an expandable playlist is loaded
      // from its saved file, and a fixed one is built here and shown at once.
      if (!Radio247848_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio247848_track_types, R.array.Radio247848_track_files);
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            long maxAgeMillis;
            // A one-day limit is passed normally; 0 is passed while a track-info dialog is being
            // restored.
            if (!this.showingTrackInfo && !startedShowingTrackInfo) {
               maxAgeMillis = 86400000L;
            } else {
               maxAgeMillis = 0L;
            }

            this.loadPlaylist(maxAgeMillis);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.folder = "Radio247848/radio_playlist_838973_340820_247848";
            expander = expander.withResources(this, R.array.Radio247848_track_files, R.array.Radio247848_track_titles, R.array.Radio247848_track_descriptions, R.array.Radio247848_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = this.getPlaybackOrder();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.id = this.getClass().getName();
            this.playlist = expander.build();
            this.refreshTrackList();
         }
      } else {
         // While the manager is busy, the expandable flag is recomputed only for a fresh start,
         // since a recreated activity already restored it. A running expansion shows the refresh
         // progress.
         if (savedInstanceState == null) {
            expandable = Playlist.isExpandable(this, R.array.Radio247848_track_types, R.array.Radio247848_track_files);
            this.playlistExpandable = expandable;
            this.needRefreshAction = expandable;
         }

         if (Radio247848_PlaylistManager.isExpanding(this)) {
            this.updateRefreshAction();
         }
      }

      // The hardware volume keys adjust playback volume.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         this.displayRotation = display.getRotation();
      }

      // -1 makes applyToolbarColors take the text color from the toolbar theme.
      // onToolbarSwatchReady later calls it again with the swatch color.
      this.applyToolbarColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog createdDialog;
      switch (id) {
         case DIALOG_TRACK_INFO_ID:
            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
            // rows and scroll position.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            createdDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
               }
            }).create();
            break;
         case DIALOG_TRACK_PROGRESS_ID:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running info task and forgets the item,
            // so no info dialog follows.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     removeDialog(DIALOG_TRACK_PROGRESS_ID);
                  }

               }
            });
            createdDialog = progressDialog;
            break;
         default:
            createdDialog = super.onCreateDialog(id);
      }

      return createdDialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      MenuItem shareItem;
      // The share item is always placed on the toolbar with its own icon when it is visible.
      if (this.shareButtonVisible) {
         shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is found only when it is kept. A progress request that arrived before the
      // menu existed is applied now.
      if (this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.startProgressWhenReady) {
            this.updateRefreshAction();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // The superclass overload receives the inflater and false along with the menu.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy() {
      // Cancels a running info task so it does not report to a destroyed activity. audioService is
      // dropped as well.
      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      boolean consumed = false;
      switch (id) {
         case R.id.refresh:
            // The scroll position and player state are saved before the playlist is rebuilt, so
            // refreshTrackList can scroll back to the same row.
            this.savePlaybackState();
            this.expandPlaylist();
            getEventAction();
            this.getActivityTitleForAnalytics();
            consumed = true;
            break;
         case R.id.share:
            String shareText = "";
            String nowPlayingText;
            // Without a service track, the text comes from the playlist's current item. Otherwise
            // the service's now-playing text is used unless it is empty or equals the no_track
            // string, and a remote item's uri is appended. For example, a remote item with an
            // empty now-playing text shares just its uri.
            if (this.audioService == null || !this.audioService.hasCurrentTrack()) {
               if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                  nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                  shareText = nowPlayingText;
               }
            } else {
               nowPlayingText = audioService.getNowPlayingText();
               if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                  nowPlayingText = this.getString(R.string.listening_to, nowPlayingText);
                  shareText = nowPlayingText;
               }

               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.isRemote()) {
                  nowPlayingText = shareText;
                  String url = audioItem.uri;
                  if (shareText.length() > 0) {
                     nowPlayingText = shareText + " ";
                  }

                  shareText = nowPlayingText + url;
               }
            }

            nowPlayingText = shareText;
            if (shareText.length() == 0) {
               nowPlayingText = this.getString(R.string.listening_to, StationNames.getName(this, fallbackStationId));
            }

            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
            this.startActivity(intent);
            consumed = true;
            break;
         case R.id.repeat_mode_off:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               consumed = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               consumed = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               consumed = true;
            }
            break;
         // The shuffle items leave consumed false, so after the change they are still passed to
         // the superclass.
         case R.id.shuffle_mode_off:
            this.setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            this.setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
         case R.id.stop:
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            consumed = true;
            break;
         default:
            consumed = false;
            break;
      }
      if (consumed) {
         return true;
      }
      if (!super.onOptionsItemSelected(item)) {
         return false;
      } else {
         return true;
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Saving here keeps the list position even when the activity is left without being
      // destroyed.
      this.savePlaybackState();
      this.retainingConfig = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // The progress dialog starts the info lookup for pendingTrackItem; the info dialog is filled
      // from the trackInfo fields set by showTrackInfo or restored from the saved state.
      if (id != DIALOG_TRACK_INFO_ID) {
         if (id == DIALOG_TRACK_PROGRESS_ID) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
               // Live streams are queried with StreamInfoTask only when their uri differs from
               // lastHtmlSeen. Otherwise the info dialog is shown straight away with an empty
               // result, which lists only the title and description.
               if (item.type.isLiveStream()) {
                  if (hasNewHtml(item.uri)) {
                     pendingTrackItem = item;
                     StreamInfoTask streamTask = new StreamInfoTask(new Radio247848_StreamInfoListener(this, item));
                     trackInfoTask = streamTask;
                     streamTask.execute(new String[] {item.uri});
                  } else {
                     this.showTrackInfo(item, TrackResult.empty());
                  }
               } else {
                  this.pendingTrackItem = item;
                  TrackInfoCallback callback = new Radio247848_TrackInfoListener(this, item);
                  if (item.isAsset()) {
                     AssetInfoTask assetTask = new AssetInfoTask(callback);
                     trackInfoTask = assetTask;
                     try {
                        String uri = item.uri;
                        String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // Asset paths are relative to the playlist folder. For example folder "f"
                        // and uri "x.mp3" give "f/x.mp3", while a null or empty folder leaves
                        // "x.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                     } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                           this.handler.post(new Radio247848_ShowItemInfo(this, item));
                        }
                     }
                     return;
                  }
                  // Items that are neither live streams nor assets are read by RemoteInfoTask from
                  // their uri.
                  RemoteInfoTask urlTask = new RemoteInfoTask(callback);
                  trackInfoTask = urlTask;
                  urlTask.execute(new String[] {item.uri});
               }
            } else if (this.handler != null) {
               this.handler.post(new Radio247848_TrackInfoError(this));
            }
         }
      } else if (this.showingTrackInfo && this.trackInfoView != null) {
         String title;
         TextView textView;
         String displayTitle;
         // The labeled block picks the track_has_no_title string for a null or empty title and the
         // stored title otherwise.
         chooseTitle: {
            title = this.trackInfoTitle;
            if (title == null || title.length() <= 0) {
               displayTitle = this.getString(R.string.track_has_no_title);
               break chooseTitle;
            }

            displayTitle = this.trackInfoTitle;
         }

         textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
         if (textView != null) {
            textView.setText(displayTitle);
         }

         // Each optional row has a heading, a divider line and a value. All three are shown for a
         // non-empty value and hidden otherwise, so empty fields leave no gap.
         View heading = this.trackInfoView.findViewById(R.id.artist_heading);
         View line = this.trackInfoView.findViewById(R.id.artist_line);
         TextView valueView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
         title = this.trackInfoArtist;
         if (title != null && title.length() > 0) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }

            if (valueView != null) {
               valueView.setText(this.trackInfoArtist);
               valueView.setVisibility(View.VISIBLE);
            }
         } else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }

            if (line != null) {
               line.setVisibility(View.GONE);
            }

            if (valueView != null) {
               valueView.setVisibility(View.GONE);
            }
         }

         heading = this.trackInfoView.findViewById(R.id.album_heading);
         line = this.trackInfoView.findViewById(R.id.album_line);
         valueView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
         title = this.trackInfoAlbum;
         if (title != null && title.length() > 0) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }

            if (valueView != null) {
               valueView.setText(this.trackInfoAlbum);
               valueView.setVisibility(View.VISIBLE);
            }
         } else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }

            if (line != null) {
               line.setVisibility(View.GONE);
            }

            if (valueView != null) {
               valueView.setVisibility(View.GONE);
            }
         }

         heading = this.trackInfoView.findViewById(R.id.year_heading);
         line = this.trackInfoView.findViewById(R.id.year_line);
         valueView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
         if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }

            if (valueView != null) {
               valueView.setText(this.trackInfoYear);
               valueView.setVisibility(View.VISIBLE);
            }
         } else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }

            if (line != null) {
               line.setVisibility(View.GONE);
            }

            if (valueView != null) {
               valueView.setVisibility(View.GONE);
            }
         }

         heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
         line = this.trackInfoView.findViewById(R.id.shoutcast_line);
         valueView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
         if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }

            if (valueView != null) {
               valueView.setText(this.trackInfoShoutcast);
               valueView.setVisibility(View.VISIBLE);
            }
         } else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }

            if (line != null) {
               line.setVisibility(View.GONE);
            }

            if (valueView != null) {
               valueView.setVisibility(View.GONE);
            }
         }

         heading = this.trackInfoView.findViewById(R.id.description_heading);
         line = this.trackInfoView.findViewById(R.id.description_line);
         TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
         if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }

            if (descriptionView != null) {
               descriptionView.setText(this.trackInfoDescription);
               descriptionView.setVisibility(View.VISIBLE);

               final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
               if (scrollView != null) {
                  // Scrolling is posted so it runs after the new text has been laid out; scrolling
                  // earlier would be limited by the old content height.
                  scrollView.post(new Runnable() {
                     @Override
                     public void run() {
                        scrollView.scrollTo(0, Radio247848.this.trackInfoScrollY);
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

            if (descriptionView != null) {
               descriptionView.setVisibility(View.GONE);
            }
         }
      }

   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Request codes 1 to 3 match those used by requestRingtonePermission. The track comes from
      // pendingTrackIndex, stored before the prompt, and nothing happens when the grant was
      // refused or the result array is empty.
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      // The pending fields are cleared after every result, including codes passed to the
      // superclass.
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // For an expandable playlist the ad is refreshed and the manager's last status decides what
      // to do: EXPANDED repeats the expansion and SAVED reloads the file with a one-day limit.
      // Other statuses do nothing.
      if (this.playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus status = Radio247848_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle inState) {
      super.onRestoreInstanceState(inState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Recorded before the superclass builds the retained object. onPause resets it.
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The item is written only while a lookup is pending, so onCreate can tell whether to treat
      // the dialog as showing.
      if (this.pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }

      outState.putString("LastBad7Html", this.lastHtmlSeen);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll offset is read from the live dialog view, because trackInfoScrollY otherwise
      // holds only the last restored or reset value.
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();
      this.playerMode = PodcastPreferences.getPlayerType(this);
      Intent bindIntent;
      // The START action with player type 3 is bound with BIND_AUTO_CREATE, so the service is
      // created if it is not running. playbackConnection then completes the setup.
      if (!this.serviceBound && !this.serviceStarting) {
         this.serviceStarting = true;
         bindIntent = new Intent("com.fennenix.maneledemanele.audio.action.START", null, this, AudioService.class);
         bindIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
         this.bindService(bindIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
      }

      // The receivers are registered with LocalBroadcastManager, so they receive only broadcasts
      // sent inside this app's process.
      if (this.audioServiceReceiver == null) {
         IntentFilter audioFilter = new IntentFilter("com.fennenix.maneledemanele.broadcast.STATE_CHANGED");
         audioFilter.addAction("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED");
         audioFilter.addAction("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED");
         audioFilter.addAction("com.fennenix.maneledemanele.broadcast.ERROR");
         audioFilter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new Radio247848.AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
         }
      }

      if (this.ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new Radio247848.SetRingtoneReceiver();
         if (this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
         }
      }

      if (this.playlistReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("com.fennenix.maneledemanele.Radio247848.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.fennenix.maneledemanele.Radio247848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.fennenix.maneledemanele.Radio247848.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.fennenix.maneledemanele.Radio247848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.fennenix.maneledemanele.Radio247848.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new Radio247848.PlaylistManagerReceiver();
         if (this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
         }
      }

      // Brings the control bar up to date with a service that is already connected.
      this.updatePlaybackUi();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // The playlist is saved only if the manager is not already saving or expanding it.
      if (this.playlistExpandable && !Radio247848_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // Unbinding happens only after a successful connection. serviceStarting is cleared too, so
      // the next onStart binds again.
      if (this.serviceBound) {
         this.unbindService(this.playbackConnection);
         this.serviceBound = false;
         this.serviceStarting = false;
      }

      if (this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if (this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // The cached views are dropped so they are looked up again, and updatePlaybackUi refreshes
      // the title once trackTitleView is null.
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshAction();
   }

   @Override
   protected void onToolbarSwatchReady(int color, int darkColor) {
      // -1 means no swatch color, and the controls keep their background. The dark color goes to
      // applyToolbarColors either way.
      if (color != -1) {
         this.toolbarColor = color;
         LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
         if (controlsLayout != null) {
            controlsLayout.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarColors(darkColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Picks the tint for the control bar. -1 takes the text color of the toolbar theme, when that
    * theme attribute resolves; any other value is used as given. accentColorAlt is then derived
    * from the theme's accent color, with accentColor as its fallback.
    */
   private void applyToolbarColors(int color) {
      if (color == -1) {
         int textThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if (textThemeResId != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textThemeResId));
            this.accentColor = color;
         }
      } else {
         this.accentColor = color;
      }

      this.accentColorAlt = this.accentColor;
      int accentThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (accentThemeResId != 0) {
         this.accentColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentThemeResId), this.accentColor);
      }

      ImageView icon = (ImageView)this.findViewById(R.id.play);
      if (icon != null) {
         icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      icon = (ImageView)this.findViewById(R.id.pause);
      if (icon != null) {
         icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)this.findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(this.accentColor);
      }

      textView = (TextView)this.findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(this.accentColor);
      }

      icon = (ImageView)this.findViewById(R.id.stop);
      if (icon != null) {
         icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Last title written to the control bar. It is saved across recreation and compared with the
    * no_track string by the service receiver.
    */
   private String statusText;

   private void setTrackTitle(String title) {
      this.statusText = title;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if (this.trackTitleView != null) {
         this.trackTitleView.setText(title);
      }

   }

   /**
    * Makes position the playlist's current index and starts it in the service. The item is read
    * through the adapter, and nothing plays when there is no adapter, no item or no service
    * reference.
    */
   private void playTrackAt(int position) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(position);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem track = null;
      if (adapter != null) {
         track = (AudioItem)adapter.getItem(position);
      }

      if (track != null) {
         if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch and set the now-playing
            // title again.
            this.trackTitleView = null;
            if (this.serviceBound) {
               this.updatePlaybackUi();
            } else {
               this.serviceStarting = true;
               this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            }
         }
      }
   }

   private boolean playlistExpandable;
   /**
    * Attaches the adapter on first use or swaps in the new playlist, scrolls back to the saved
    * listIndex, and then runs any pending autoplay if the service is connected.
    */
   private void refreshTrackList() {
      if (this.recyclerView != null) {
         RecyclerView.Adapter adapter;
         int defaultScrollPos;
         if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio247848));
         } else {
            adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
               ((PlaylistAdapter)adapter).setPlaylist(this.playlist);
            }
         }

         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            defaultScrollPos = preferences.getInt("listIndex", 0);
            LinearLayoutManager listLayoutManager = layoutManager;
            if (listLayoutManager != null) {
               listLayoutManager.scrollToPosition(defaultScrollPos);
            }
         }

         boolean samePlaylist;
         if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
               samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               // Same rule as onServiceConnected: a stopped service, or one paused on another
               // playlist, may start the requested track.
               if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                  this.playTrackAt(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
            } else {
               // With neither a requested track nor a pending autoplay there is nothing more to
               // do, and the pending flag is left as it is.
               if (!this.autoPlayPending) {
                  return;
               }

               samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               // Track 0 starts when the service is stopped, or paused on another playlist. A
               // service playing, or paused on this playlist, is left alone.
               if (this.audioService.isStopped()) {
                  this.playTrackAt(0);
               } else if (this.audioService.isPaused()) {
                  if (!samePlaylist) {
                     this.playTrackAt(0);
                  }
               }
            }

            // Reached only once both the playlist and the service exist, so the autoplay is
            // consumed exactly once.
            this.autoPlayPending = false;
         }
      }

   }

   /**
    * Adds entries with the action as group id and the track index as item id, which
    * onContextItemSelected decodes. The ringtone entry requires hasPhoneService().
    */
   @Override
   public void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
      if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
         AudioItem audioItem = this.playlist.getItem(trackIndex);
         if (audioItem == null) {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         } else {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
         }

         if (this.ringtoneAllowed && this.hasPhoneService()) {
            contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationAllowed) {
            contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmAllowed) {
            contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareAllowed) {
            contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
         }
      }

   }

   /**
    * Volatile so a value written on another thread is seen by the main thread. It is saved and
    * restored with the instance state.
    */
   volatile String lastHtmlSeen;
   String trackInfoDescription;
   String trackInfoShoutcast;
   String trackInfoYear;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoTitle;
   /**
    * Item whose info lookup is running. It is saved as a Parcelable so a recreated activity can
    * restart the lookup in onPrepareDialog.
    */
   AudioItem pendingTrackItem;
   /**
    * Running lookup task. It is cancelled by the progress dialog's cancel listener and in
    * onDestroy, and cleared by showTrackInfo.
    */
   InfoTask trackInfoTask;
   int trackInfoScrollY;
   private int displayRotation = -1;

   /**
    * Hands the current playlist to the manager through its static slot and asks it to save the
    * file. The manager's PLAYLIST_SAVED broadcast triggers no action in PlaylistManagerReceiver.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.fennenix.maneledemanele.Radio247848.PlaylistManager.action.SAVE", null, this, Radio247848_PlaylistManager.class);
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247848_playlist.json");
      Radio247848_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Expands the refresh item's action view when the item exists. Otherwise the request is
    * remembered in startProgressWhenReady, which onCreateOptionsMenu replays.
    */
   private void updateRefreshAction() {
      boolean pending;
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         pending = false;
      } else {
         pending = true;
      }
      this.startProgressWhenReady = pending;
   }

   /**
    * Collapses the refresh action view if present and drops any remembered request.
    */
   private void hideRefreshAction() {
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }
      this.startProgressWhenReady = false;
   }

   /**
    * The cache service maps a stored file name to a full path. False without a bound service or
    * for a null or empty name.
    */
   private boolean cachedFileExists(String path) {
      return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachedPath(path)).exists();
   }

   // Hands the new playlist to the service, keeping the service's current track selected
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (this.audioService != null && newPlaylist != null) {
         Playlist serviceList = this.audioService.getPlaylist();
         if (serviceList != null) {
            Playlist.ensureInitialized();
            // When the service's list does not match the activity's playlist, the new playlist
            // must be the same playlist as the service's, or nothing is handed over.
            if (!serviceList.matches(this.playlist)) {
               if (!serviceList.isSamePlaylist(newPlaylist)) {
                  return;
               }

               int index = serviceList.getCurrentIndex();
               // The service's own index is trusted only if it points at the item the service is
               // playing. Otherwise that item is searched in the new playlist, first as an item
               // and then by uri, and -1 results when it is missing.
               if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem current = this.audioService.getCurrentItem();
                  if (current != null) {
                     index = newPlaylist.indexOf(current);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(current.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new playlist always takes over the service's playback state, so the list shows
            // the right state for the current row.
            newPlaylist.playerState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.playerType = 3;
      }
   }

   /**
    * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the manager's current
    * playlist with the saved repeat and shuffle modes, NOT_LOADED falls back to expanding from
    * resources, and an ERROR status of ERROR_EXPANDING ends the refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean updateService;
         Playlist newPlaylist;
         if ("com.fennenix.maneledemanele.Radio247848.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before this.playlist is replaced below, because isSamePlaylist compares the
            // service's list against the old playlist. Moving this test after the assignment would
            // always compare against the freshly loaded list.
            if (Radio247848.this.audioService != null && (Radio247848.this.audioService.getPlaylist() == null || Radio247848.this.audioService.getPlaylist().isSamePlaylist(Radio247848.this.playlist))) {
               updateService = true;
            } else {
               updateService = false;
            }

            // Enum valueOf throws IllegalArgumentException if REPEAT_MODE holds a name that no
            // RepeatMode constant has. A missing key yields OFF.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio247848.this.getAppPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            Playlist.ShuffleMode shuffleMode = Radio247848.this.getPlaybackOrder();
            newPlaylist = Radio247848_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               Radio247848.this.playlist = newPlaylist;
               // Repeat is restored from the saved REPEAT_MODE on load, while shuffle keeps the
               // order returned by getPlaybackOrder.
               Radio247848.this.playlist.repeatMode = repeatMode;
               Radio247848.this.playlist.shuffleMode = shuffleMode;
               Radio247848.this.syncServicePlaylist(Radio247848.this.playlist);
               Radio247848.this.refreshTrackList();
               // The loaded playlist is saved back through the manager after its modes have been
               // reapplied.
               Radio247848.this.savePlaylist();
               // The service gets the new object only if it held no playlist, or held the same
               // playlist as the one being replaced.
               if (updateService) {
                  Radio247848.this.audioService.setPlaylist(Radio247848.this.playlist);
                  Radio247848.this.audioService.playerType = 3;
               }

               Radio247848.this.updatePlaybackUi();
               // As in onServiceConnected, a paused service on this playlist makes the time blink.
               if (Radio247848.this.audioService != null && Radio247848.this.isPlayingThisPlaylist() && Radio247848.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio247848.this.blinkController != null) {
                  Radio247848.this.blinkController.start();
               }
            }

         } else if ("com.fennenix.maneledemanele.Radio247848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Radio247848.this.expandPlaylist();
         } else if ("com.fennenix.maneledemanele.Radio247848.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (Radio247848.this.audioService != null && (Radio247848.this.audioService.getPlaylist() == null || Radio247848.this.audioService.getPlaylist().isSamePlaylist(Radio247848.this.playlist))) {
               updateService = true;
            } else {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio247848.this.getAppPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            Playlist.ShuffleMode shuffleMode = Radio247848.this.getPlaybackOrder();
            newPlaylist = Radio247848_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               Radio247848.this.playlist = newPlaylist;
               Radio247848.this.playlist.repeatMode = repeatMode;
               Radio247848.this.playlist.shuffleMode = shuffleMode;
               Radio247848.this.syncServicePlaylist(Radio247848.this.playlist);
               Radio247848.this.refreshTrackList();
               if (updateService) {
                  Radio247848.this.audioService.setPlaylist(Radio247848.this.playlist);
                  Radio247848.this.audioService.playerType = 3;
               }
            }

            // Expansion is finished here even if the manager supplied no playlist.
            Radio247848.this.hideRefreshAction();
         } else if (!"com.fennenix.maneledemanele.Radio247848.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.fennenix.maneledemanele.Radio247848.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The failing step comes as a PlaylistStatus name in the STATUS extra. Enum valueOf
            // throws IllegalArgumentException for a name that matches no constant.
            action = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");
            if (action != null) {
               switch (PlaylistStatus.valueOf(action)) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     Radio247848.this.hideRefreshAction();
                     break;
                  default:
                     break;
               }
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
    * Reconciles the cache service's records with the playlist and the service state off the main
    * thread. onPostExecute redraws the list only when a record changed and the task was not
    * cancelled.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
      /**
       * The inner class captures the activity, so the task keeps it reachable until the task ends.
       */
      Radio247848 owner = Radio247848.this;

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Boolean result) {
         if (!this.isCancelled() && result && owner.recyclerView != null) {
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }

      @Override
      protected final Boolean doInBackground(Void... params) {
         boolean changed;
         changed = false;
         if (this.owner.playlist != null && owner.audioCacheService != null) {
            boolean onWifi = NetworkState.isWifi();
            boolean downloadAllowed = NetworkState.isConnected();
            if (this.owner.audioService != null) {
               boolean isThisPlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
               // When the service plays another list, AudioItem.empty() is compared against every
               // row instead of the service's current item.
               AudioItem currentItem = isThisPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();

               int playlistSize = this.owner.playlist.size();
               // The loop checks isCancelled on every row, so a cancel from onStop ends it early.
               for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                  AudioItem audioItem = owner.playlist.getItem(i);
                  if (audioItem != null) {
                     String fromUri = audioItem.uri;
                     boolean isCurrent = audioItem.isSameAs(currentItem);
                     CacheItem cacheItem;
                     if (this.owner.audioCacheService.isTracked(fromUri)) {
                        cacheItem = this.owner.audioCacheService.getCacheItem(fromUri);
                        // A completed record stays completed only when the device is on Wi-Fi and
                        // the cached file exists. A DOWNLOADED record is promoted to completed
                        // under the same condition and reset to NONE otherwise.
                        if (cacheItem.completed) {
                           boolean shouldBeDownloaded = onWifi && this.owner.cachedFileExists(cacheItem.fileName);
                           if (!shouldBeDownloaded) {
                              this.owner.audioCacheService.setCompleted(fromUri, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean shouldBeDownloaded = onWifi && this.owner.cachedFileExists(cacheItem.fileName);
                           if (shouldBeDownloaded) {
                              this.owner.audioCacheService.setCompleted(fromUri, true);
                           } else {
                              this.owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState oldState = cacheItem.state;
                        // A queued record starts downloading only while connected, and only for a
                        // downloadable item that is not a live stream.
                        if (downloadAllowed && oldState == CacheItem.CacheState.QUEUED) {
                           if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                              this.owner.audioCacheService.downloadFile(audioItem.uri);
                           }
                        } else if (oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) {
                           if (!isThisPlaylist || !isCurrent) {
                              this.owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }

                     // The current track's record mirrors the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused. A stopped service leaves the record as it is.
                     if (isThisPlaylist && isCurrent) {
                        if (this.owner.audioService.isPlaying()) {
                           if (this.owner.audioService.isStreaming()) {
                              this.owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                              changed = true;
                           } else {
                              this.owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        } else if (this.owner.audioService.isPaused()) {
                           this.owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without a service only the completion checks run, because play states cannot be
               // known.
               int playlistSize = this.owner.playlist.size();
               for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                  AudioItem audioItem = owner.playlist.getItem(i);
                  if (audioItem != null) {
                     String fromUri = audioItem.uri;
                     if (this.owner.audioCacheService.isTracked(fromUri)) {
                        CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(fromUri);
                        if (cacheItem.completed) {
                           boolean shouldBeDownloaded = onWifi && this.owner.cachedFileExists(cacheItem.fileName);
                           if (!shouldBeDownloaded) {
                              this.owner.audioCacheService.setCompleted(fromUri, false);
                              changed = true;
                           }
                        } else {
                           CacheItem.CacheState oldState = cacheItem.state;
                           if (oldState == CacheItem.CacheState.DOWNLOADED) {
                              boolean shouldBeDownloaded = onWifi && this.owner.cachedFileExists(cacheItem.fileName);
                              if (shouldBeDownloaded) {
                                 this.owner.audioCacheService.setCompleted(fromUri, true);
                              } else {
                                 this.owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                              }

                              changed = true;
                           }
                        }
                     }
                  }
               }
            }
         } else if (this.owner.playlist != null) {
            AudioCacheService cacheService = this.owner.audioCacheService;
         }

         return changed;
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Updates the control bar only while the service plays this playlist. The title is set only
    * when trackTitleView is not cached yet, so callers null that field to force a refresh.
    */
   private void updatePlaybackUi() {
      if (audioService != null && isPlayingThisPlaylist()) {
         if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }

            int progress = audioService.getPosition();
            String timeStr;
            if (progress != -1) {
               timeStr = TimeFormatter.format(progress);
            } else {
               timeStr = "0:00";
            }

            setTimeText(timeStr);
            boolean playing = audioService.isPlaying();
            // The one-second progress loop is started only while playing, and progressUpdater
            // keeps it going.
            if (playing && currentTimeView != null) {
               currentTimeView.postDelayed(progressUpdater, 1000L);
            }
         } else {
            setTimeText("0:00");
         }

         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * Handles broadcasts from the audio service, ignoring all of them unless the service plays this
    * playlist. STATE_CHANGED updates the buttons, the blink and the time and then redraws the
    * list. The other actions set the position, the title or an error message.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (Radio247848.this.isPlayingThisPlaylist()) {
            String text;
            if ("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
               text = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");
               intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);
               // The state arrives as a PlaybackState name. Enum valueOf throws
               // IllegalArgumentException for an unknown name and NullPointerException for a
               // missing extra.
               switch(AudioService.PlaybackState.valueOf(text)) {
               case Preparing:
                  if (audioService != null) {
                     text = audioService.getNowPlayingText();
                     setTrackTitle(text);
                  }
                  // The pause button is shown while preparing, before the service reports playing.
                  updatePlayPauseButtons(true);
                  // Stopping the blink alone could leave the time hidden mid-blink, so the view is
                  // forced visible.
                  if (blinkController != null && currentTimeView != null) {
                     blinkController.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;
               case Playing:
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  if (blinkController != null && currentTimeView != null) {
                     blinkController.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               // While paused the time blinks; the Preparing, Playing and Stopped states stop the
               // blink again.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinkController != null) {
                     blinkController.start();
                  }
                  break;
               case Stopped:
                  // Stopped is the only state that looks up the seek bar, so the progress loop can
                  // use the bar after a stop.
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if (blinkController != null && currentTimeView != null) {
                     blinkController.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  // After a stop the title is cleared unless it already shows the no_track string.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               default:
                  break;
               }
               // The list is redrawn after every state change so rows can show the current track's
               // state.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               int position;
               String timeText;
               int seekPosition;
               // The position extra defaults to 0, so a broadcast without it resets the time to
               // 0:00.
               if ("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
                  if (seekBar != null) {
                     seekPosition = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                     seekBar.setProgress(seekPosition);
                     setTimeText(TimeFormatter.format(seekPosition));
                  } else {
                     position = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                     timeText = TimeFormatter.format(position);
                     setTimeText(timeText);
                  }
               } else if ("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                  // A missing or empty text shows the no_track string. While the service is
                  // stopped a real text is replaced by an empty title, unless the title already
                  // shows no_track.
                  text = intent.getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");
                  if (text != null && text.length() != 0) {
                     if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                     }
                  } else {
                     text = getString(R.string.no_track);
                  }
                  setTrackTitle(text);
               } else if (!"com.fennenix.maneledemanele.broadcast.TRACK_CHANGED".equals(action)) {
                  if ("com.fennenix.maneledemanele.broadcast.ERROR".equals(action)) {
                     text = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
                     if (text != null) {
                        setTrackTitle(text);
                     }
                  }
               }
            }

         }
      }
   }
}

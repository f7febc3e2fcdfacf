/*
 * Drives a radio playlist screen: it shows a Playlist in a RecyclerView, binds to AudioService for
 * playback, and sends play, pause, stop, next and previous requests as service intents. The
 * playlist comes from Radio247900_PlaylistManager, either loaded from a JSON file or expanded from
 * resource arrays. The result returns as a local broadcast that PlaylistManagerReceiver handles,
 * or the playlist is built directly in onCreate. The fields playlist, audioService and
 * cacheService are shared by the receivers, the service connections and the menu handlers.
 * Autoplay runs when a playlist and a bound service are both present, in refreshPlaylistView or in
 * onServiceConnected.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as the click listener for the media control buttons and as the PlaylistAdapter's row-click
 * and context-menu callback. The adapter is created in refreshPlaylistView with this activity
 * passed for both callback roles.
 */
public class Radio247900 extends AndromoActivity
   implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{

   /**
    * Looked up in onCreate without a null check, so audio_main must contain R.id.recycler. Several
    * handlers dereference it directly to reach the adapter.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * -1 means not yet set. onCreate fills it from StationNames.getDefaultNameId, and it is passed
    * to StationNames.getName to build share text when no track text is available.
    */
   int fallbackColor = -1;

   /**
    * Set only by onToolbarSwatchReady when the swatch colour is not -1, and then used as the
    * background of the music_controls layout.
    */
   private int toolbarColor;

   /**
    * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. WAITING_DIALOG is up while
    * track info is fetched, and TRACK_INFO_DIALOG shows the result.
    */
   static final int TRACK_INFO_DIALOG = 2;
   static final int WAITING_DIALOG = 3;

   /**
    * These codes serve three roles: the ringtone-kind argument of setRingtoneWithPermissionCheck,
    * the requestPermissions request code, and the context-menu group ids ITEM_SET_AS_*.
    * onRequestPermissionsResult maps each one back to a RingtoneManager type.
    */
   private static final int REQUEST_CODE_PERMISSION_RINGTONE = 1;
   private static final int REQUEST_CODE_PERMISSION_NOTIFICATION = 2;
   private static final int REQUEST_CODE_PERMISSION_ALARM = 3;

   /**
    * Hold a ringtone request while a permission dialog or the settings screen is open, so the
    * request can be resumed from onActivityResult or onRequestPermissionsResult. RESET_TO_ZERO
    * marks that no request is pending.
    */
   private int permissionRequestCode = -1, pendingTrackIndex = -1;

   private static boolean isFirstRun = true;

   /**
    * Holds -1, the sentinel stored in permissionRequestCode and pendingTrackIndex when nothing is
    * pending. A real track index of 0 therefore stays distinguishable from "none".
    */
   private static final int RESET_TO_ZERO = -1;

   private LocalBroadcastManager localBroadcastManager;

   /**
    * Overwritten from PodcastPreferences in each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Cancelled and dropped in onStop, so its result never reaches a stopped activity.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Created lazily by showToast and then reused, so each new shuffle or repeat message replaces
    * the text of one Toast object.
    */
   private Toast toast = null;

   /**
    * Static, so every instance of this activity shares one checker. isParentReachable queries it
    * with the key "material".
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * ARGB default with alpha 0xDF. applyThemeColors replaces it with the toolbar theme's text
    * colour when one resolves.
    */
   private int textColor = 0xDFFFFFFF;
   private int secondaryColor = 0xDFFFFFFF;
   /**
    * Last text passed to setTrackTitle. It is saved in instance state, and the Stopped and
    * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string.
    */
   private String statusText;

   /**
    * Maps a RingtoneManager type to its user-visible label for error toasts. For example,
    * TYPE_ALARM gives the alarm_sound string. Any other value throws IllegalArgumentException;
    * setRingtone passes only the three supported types, so the initial ringtone id is always
    * replaced or never returned.
    */
   private String getRingtoneTypeName(int ringtoneType)
   {
      int id = R.string.ringtone;
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: "+ringtoneType);
      }
      return getString(id);
   }

   /**
    * Lower-cases "Radio" and appends "_event", giving "radio_event".
    */
   private static String getAnalyticsEventName()
   {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Background task that reconciles each playlist item's cache record with the file system and
    * with the audio service's current item. It returns a Boolean telling onPostExecute whether
    * rows need redrawing. The activity field must be assigned before execute, because
    * doInBackground dereferences it without a check.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Radio247900 activity;

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final Object doInBackground(Object[] args)
      {
         // Loop through playlist looking for items that are marked
         // as persistent, but don't actually exist on the file system.
         // Also look for items that aren't marked persistent, but
         // should be and change their status accordingly.
         // Only the item currently handled by the audio service
         // is marked as playing, streaming or paused.
         boolean changed = false;

         // Nothing is reconciled unless both a playlist and a bound cache service exist. With an
         // audio service, playback states are synced as well; without one, the loop at the else
         // branch checks files only.
         if (activity.playlist != null && activity.cacheService != null)
         {
            // Connectivity is read once per run. File checks below happen only when linked is
            // true; otherwise exists stays false, so completed items lose their flag and
            // DOWNLOADED items are reset to NONE.
            boolean linked = NetworkState.isConnected();
            boolean wifi = NetworkState.isWifi();

            if (activity.audioService != null)
            {
               // If the service plays a different list, currentItem becomes AudioItem.empty().
               // sameTrack is then false for every row, so any PLAYING or STREAMING cache status
               // below is set to STOPPED.
               boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

               AudioItem currentItem;
               if (sameList)
               {
                  currentItem = activity.audioService.getCurrentItem();
               }
               else
               {
                  currentItem = AudioItem.empty();
               }

               int count = activity.playlist.size();
               for (int i = 0; i < count; i++)
               {
                  // Cancellation is checked once per item. A break still returns the changes made
                  // so far, but onPostExecute ignores them when the task was cancelled.
                  if (isCancelled())
                  {
                     // Task cancelled.
                     break;
                  }

                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null)
                  {
                     String uri = item.uri;
                     boolean sameTrack = item.isSameAs(currentItem);

                     if (activity.cacheService.isTracked(uri))
                     {
                        // Item is being tracked in the cache. Make sure the
                        // status is okay.
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                        // An item marked completed must have its cached file present; a missing
                        // file or an empty fileName clears the completed flag.
                        if (cacheItem.completed)
                        {
                           // Make sure an actual file exists.
                           boolean exists = false;
                           String fileName = cacheItem.fileName;
                           if (linked && activity.cacheService != null && fileName != null && fileName.length() > 0)
                           {
                              // Locate physical file.
                              exists = new File(activity.cacheService.getCachedPath(fileName)).exists();
                           }
                           if (!exists)
                           {
                              // If it doesn't exist, remove the persistent flag.
                              activity.cacheService.setCompleted(uri, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           // Make sure an actual file exists.
                           boolean exists = false;
                           // A DOWNLOADED item that is not yet marked completed becomes completed
                           // when its file exists and is reset to NONE when it does not. Either
                           // way the row counts as changed.
                           String fileName = cacheItem.fileName;
                           if (linked && activity.cacheService != null && fileName != null && fileName.length() > 0)
                           {
                              // Locate physical file.
                              exists = new File(activity.cacheService.getCachedPath(fileName)).exists();
                           }
                           if (exists)
                           {
                              // It does exist. Set the persistent flag.
                              activity.cacheService.setCompleted(uri, true);
                           }
                           else
                           {
                              // Reset status.
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued downloads are started only on Wi-Fi, and only for downloadable
                        // items that are not live streams.
                        if (wifi && state == CacheItem.CacheState.QUEUED)
                        {
                           // Download Queued file.
                           if (item.isDownloadable() && !item.type.isLiveStream())
                           {
                              activity.cacheService.downloadFile(item.uri);
                           }
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        {
                           // A PLAYING or STREAMING status on a row the service is not currently
                           // handling is stale, so it is set to STOPPED.
                           if (!sameList || !sameTrack)
                           {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }

                     // For the service's current item, the cache status mirrors the service:
                     // STREAMING or PLAYING while playing, PAUSED while paused. In any other
                     // state, continue leaves the status untouched and does not mark a change.
                     if (sameList && sameTrack)
                     {
                        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              cacheState = CacheItem.CacheState.STREAMING;
                           }
                           else
                           {
                              cacheState = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else if (activity.audioService.isPaused())
                        {
                           cacheState = CacheItem.CacheState.PAUSED;
                        }
                        else
                        {
                           // Neither playing nor paused.
                           continue;
                        }

                        activity.cacheService.setStatus(uri, cacheState);
                        changed = true;
                     }
                  }
               }
            }
            else
            {
               // Without an audio service, only the file-existence checks run; playback-related
               // statuses are left as they are.
               int count = activity.playlist.size();
               for (int i = 0; i < count; i++)
               {
                  if (isCancelled())
                  {
                     // Task cancelled.
                     break;
                  }

                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null)
                  {
                     String uri = item.uri;

                     if (activity.cacheService.isTracked(uri))
                     {
                        // Item is being tracked in the cache. Make sure the
                        // status is okay.
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                        if (cacheItem.completed)
                        {
                           // Make sure an actual file exists.
                           boolean exists = false;
                           String fileName = cacheItem.fileName;
                           if (linked && activity.cacheService != null && fileName != null && fileName.length() > 0)
                           {
                              // Locate physical file.
                              exists = new File(activity.cacheService.getCachedPath(fileName)).exists();
                           }
                           if (!exists)
                           {
                              // If it doesn't exist, remove the persistent flag.
                              activity.cacheService.setCompleted(uri, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           // Make sure an actual file exists.
                           boolean exists = false;
                           String fileName = cacheItem.fileName;
                           if (linked && activity.cacheService != null && fileName != null && fileName.length() > 0)
                           {
                              // Locate physical file.
                              exists = new File(activity.cacheService.getCachedPath(fileName)).exists();
                           }
                           if (exists)
                           {
                              // It does exist. Set the persistent flag.
                              activity.cacheService.setCompleted(uri, true);
                           }
                           else
                           {
                              // Reset status.
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService service = activity.cacheService;
         }

         // Boxed because AsyncTask is used raw here; onPostExecute casts it back to Boolean.
         return new Boolean(changed);
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         // Rows are redrawn only when the task was not cancelled, something changed, and the list
         // view still exists.
         Boolean changed = (Boolean)result;
         if (!isCancelled() && changed && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Cleared when the cache service disconnects.
    */
   private AudioCacheBinding pendingTask;

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * True from showTrackInfo until the info dialog's OK or cancel. It is saved across recreation
    * and gates whether onPrepareDialog fills the dialog.
    */
   boolean showingTrackInfo;
   /**
    * Captured from the dialog's scroll view in onSaveInstanceState and restored in onPrepareDialog
    * by a posted scrollTo.
    */
   int trackInfoScrollY;
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
   private View trackInfoView;
   /**
    * Compared with stream URIs by isNewHtml. It is saved and restored under the key LastBad7Html.
    */
   volatile String lastBadHtml;
   /**
    * Item whose info is being fetched. It is parcelled into saved state so a recreated activity
    * knows a fetch was pending, and it is cleared on result, cancel and asset failure.
    */
   AudioItem trackInfoItem;
   /**
    * Running info fetch. It is cancelled when the waiting dialog is cancelled and in onDestroy.
    */
   InfoTask trackInfoTask;

   /**
    * Returns true only for a non-null value that differs from lastBadHtml. For example, with
    * lastBadHtml null, "x" gives true, null gives false, and a value equal to lastBadHtml gives
    * false.
    */
   private boolean isNewHtml(String html)
   {
      if ((html != null) && (!html.equals(lastBadHtml)))
      {
         return true;
      }
      return false;
   }

   /**
    * Result sink for the info listeners. It clears the pending task and item immediately, so
    * onSaveInstanceState stops saving a pending fetch. All dialog work is posted through handler,
    * which was created with the activity, so it runs on that thread even if the listener calls
    * from elsewhere.
    */
   void showTrackInfo(final AudioItem item, final TrackResult result)
   {
      trackInfoTask = null;
      trackInfoItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               // Removing the waiting dialog destroys it, so the next showDialog(WAITING_DIALOG)
               // recreates it and onPrepareDialog starts a fresh fetch.
               removeDialog(WAITING_DIALOG);
               // TrackResult.empty() is compared by reference, so only that exact instance is
               // treated as "no metadata".
               if (result != null && result != TrackResult.empty())
               {
                  String nl = System.getProperty("line.separator");
                  // The song title goes under the item title after a blank line: an item "Radio X"
                  // with song "Song" gives "Radio X", an empty line, then "Song". An empty song
                  // title leaves just the item title.
                  trackInfoTitle = (result.getSongTitle().length() > 0)
                        ? item.title + nl + nl + result.getSongTitle() : item.title;

                  // Builds the station block as separate lines: online or offline status, current
                  // and unique listeners, peak, maximum and bitrate.
                  trackInfoShoutcast = getString((result.online != 0)
                        ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  trackInfoShoutcast += nl + getString(R.string.metadata_current_listeners,
                        result.currentListeners, result.uniqueListeners);
                  trackInfoShoutcast += nl + getString(R.string.metadata_peak_listeners, result.peakListeners);
                  trackInfoShoutcast += nl + getString(R.string.metadata_max_listeners, result.maxListeners);
                  trackInfoShoutcast += nl + getString(R.string.metadata_bitrate, result.bitrate);
               }
               else
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }

               // Artist, album and year are emptied so onPrepareDialog hides those sections; only
               // the title, the station block and the item's description can show.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // A fresh result opens at the top rather than at a previous dialog's scroll offset.
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(Radio247900.TRACK_INFO_DIALOG);
               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * ringtoneType here is one of the REQUEST_CODE_PERMISSION_* values, not a RingtoneManager type.
    * Without storage permission, it shows a rationale dialog or requests the permission directly,
    * and the result arrives in onRequestPermissionsResult. With permission, it maps the code to a
    * RingtoneManager type, calls setRingtone, and clears the pending request.
    */
   private void setRingtoneWithPermissionCheck(int ringtoneType, int position)
   {
      permissionRequestCode = ringtoneType;
      pendingTrackIndex = position;
      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // Permission is not granted
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener()
                  {
                     @Override
                     public final void onClick(DialogInterface dialog, int which)
                     {
                        switch (which)
                        {
                           // permissionRequestCode still holds ringtoneType here, so the
                           // permission result comes back under the same code.
                           case Dialog.BUTTON_POSITIVE:
                           {
                              // Request the permission.
                              ActivityCompat.requestPermissions(Radio247900.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    permissionRequestCode);
                              break;
                           }
                           // Any button other than positive falls through to the negative branch
                           // and drops the pending request.
                           default:
                           case Dialog.BUTTON_NEGATIVE:
                           {
                              permissionRequestCode = RESET_TO_ZERO;
                              pendingTrackIndex = RESET_TO_ZERO;
                              break;
                           }
                        }
                     }

                  }, new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public final void onCancel(DialogInterface dialog)
                     {
                        // Dismissing with back or an outside touch drops the pending request as
                        // well.
                        permissionRequestCode = RESET_TO_ZERO;
                        pendingTrackIndex = RESET_TO_ZERO;
                     }

                  });
         }
         else
         {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  ringtoneType);
         }
      }
      else
      {
         // Permission has already been granted
         // Write ringtone.
         switch (ringtoneType)
         {
            // Each REQUEST_CODE value is paired with its RingtoneManager type; an unknown code
            // writes nothing but still clears the pending request below.
            case REQUEST_CODE_PERMISSION_RINGTONE:
            {
               setRingtone(position, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case REQUEST_CODE_PERMISSION_NOTIFICATION:
            {
               setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case REQUEST_CODE_PERMISSION_ALARM:
            {
               setRingtone(position, RingtoneManager.TYPE_ALARM);
               break;
            }
         }
         // Cleared only on the immediate path; the request paths keep the values for the later
         // callbacks.
         permissionRequestCode = RESET_TO_ZERO;
         pendingTrackIndex = RESET_TO_ZERO;
      }
   }

   /**
    * Ignores null or empty messages. The Toast is made once with empty text, and each later call
    * only swaps its text and shows it again.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Shows the pause button only when playback is active and the service is on this playlist;
    * otherwise the play button shows. Buttons are looked up lazily because onCreate may run before
    * the controls stub is inflated.
    */
   private void updatePlayButtons(boolean isPlaying)
   {
      // For example, if another playlist is playing, isPlaying is true but toggle is false, so
      // this screen still offers play.
      boolean toggle = (isPlaying && isPlayingThisPlaylist());
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (toggle)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (toggle)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * -1 asks for the text colour of the toolbar_theme attribute. If that attribute does not
    * resolve, textColor keeps its previous value. The colour then tints the play, pause and stop
    * icons and the title and time texts.
    */
   private void applyThemeColors(int suggestedTextColor)
   {
      int attr;
      if (suggestedTextColor == -1)
      {
         attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if (attr != 0)
         {
            suggestedTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            textColor = suggestedTextColor;
         }
      }
      else
      {
         textColor = suggestedTextColor;
      }

      // secondaryColor falls back to textColor and is replaced by the theme's accent colour when
      // the attribute resolves.
      secondaryColor = textColor;
      attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (attr != 0)
      {
         secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), textColor);
      }

      ImageView iv = null;
      TextView tv = null;
      iv = (ImageView)findViewById(R.id.play);
      if (iv != null)
      {
         iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView)findViewById(R.id.pause);
      if (iv != null)
      {
         iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
      tv = (TextView)findViewById(R.id.track_title);
      if (tv != null)
      {
         tv.setTextColor(textColor);
      }
      tv = (TextView)findViewById(R.id.time_current);
      if (tv != null)
      {
         tv.setTextColor(textColor);
      }

      iv = (ImageView)findViewById(R.id.stop);
      if (iv != null)
      {
         iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Both buttons share one listener, so listeners switch on the button id. cancelListener covers
    * dismissal without a button press.
    */
   private void showConfirmDialog(String message,
         DialogInterface.OnClickListener listener,
         DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   /**
    * True only when a service reference exists, a playlist exists, and the service holds the same
    * playlist. The receivers and control handlers use this to ignore or reroute events for other
    * playlists.
    */
   private boolean isPlayingThisPlaylist()
   {
      if (audioService != null)
      {
         if (playlist != null)
         {
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
            {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * WRITE_SETTINGS needs a runtime grant only from Android M on; older versions report true.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }
      else
      {
         // No check required.
         return true;
      }
   }

   /**
    * Reports telephony unless the manager exists and says PHONE_TYPE_NONE, so a missing
    * TelephonyManager counts as having telephony.
    */
   private boolean hasTelephony()
   {
      TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Requires mounted external storage, a playlist, a valid index and a non-null item. It then
    * rejects live streams, and rejects the ringtone type on devices without telephony. Otherwise
    * it hands the item, the playlist folder and the type to SetRingtoneService. Each failure shows
    * a long toast and returns.
    */
   private void setRingtone(final int position, final int ringtoneType)
   {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            AudioItem item = null;
            if (playlist.isValidIndex(position))
            {
               item = playlist.getItem(position);
            }
            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }
               else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               // Create an intent to start downloading a file to SD card.
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(intent);
               return;
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               return;
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
         }
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
         return;
      }
   }

   /**
    * The item comes from the adapter, so recyclerView must exist. The start intent goes out before
    * binding; when not yet bound, the UI is refreshed later by onServiceConnected, otherwise it is
    * refreshed at once.
    */
   private void playTrack(int position)
   {
      if (playlist != null)
      {
         // Make sure playlist index is set properly.
         playlist.setCurrentIndex(position);
      }

      // Get item from adapter.
      AudioItem item = null;
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
         item = (AudioItem)adapter.getItem(position);
      }

      if (item != null && audioService != null)
      {
         // The service is given this playlist before the play intent, so TRACK_INDEX refers to
         // this list.
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);

         final Intent intent = new Intent(
               audioService.getPlayAction(),
               null, this, audioService.getClass());
         // Clearing trackTitleView below makes updateNowPlayingUi set the title again, because it
         // only does so when that field is null.
         intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", position);

         // Start service. Don't wait for bind.
         startService(intent);

         // Reset track title view.
         trackTitleView = null;

         // serviceBindRequested is set before bindService so onStart does not issue a second bind
         // while this one is in flight.
         if (!serviceBound)
         {
            // Set flag for future reference.
            serviceBindRequested = true;

            // Bind to the service.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updateNowPlayingUi();
         }
      }
   }

   /**
    * Taken from the launch intent's AutoPlayTrack extra; -1 means none. It is reset after one
    * autoplay attempt in refreshPlaylistView or onServiceConnected.
    */
   private int autoPlayTrackIndex = -1;

   /**
    * Registered with the local broadcast manager in onStart and removed in onStop. Every broadcast
    * is dropped unless the bound service is on this playlist, so nothing is handled before binding
    * completes.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Get the action.
         String action = intent.getAction();

         // Make sure the action is for this playlist.
         if (!isPlayingThisPlaylist())
         {
            return;
         }

         if ("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action))
         {
            String value = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");
            intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);

            // valueOf needs the STATE extra to name a PlaybackState constant; a null or unknown
            // value throws.
            switch (AudioService.PlaybackState.valueOf(value))
            {
               // A new track is loading: show its title and the pause button, stop the paused
               // blink with the time left visible, and zero the progress and time.
               case Preparing:
               {
                  // Set the track title text.
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  // Show pause button.
                  updatePlayButtons(true);

                  // Stop flashing text.
                  if (blinkHelper != null)
                  {
                     if (currentTimeView != null)
                     {
                        blinkHelper.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                  }

                  if (progressBar != null)
                  {
                     progressBar.setProgress(0);
                  }

                  setTimeText("0:00");

                  break;
               }
               // updateNowPlayingUi also restarts the once-per-second progress polling.
               case Playing:
               {
                  updateNowPlayingUi();

                  // Show pause button.
                  updatePlayButtons(true);

                  // Stop flashing text.
                  if (blinkHelper != null)
                  {
                     if (currentTimeView != null)
                     {
                        blinkHelper.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                  }

                  break;
               }
               // Paused shows the play button and starts blinking the time text; the other states
               // stop the blink and force the view visible.
               case Paused:
               {
                  // Show play button.
                  updatePlayButtons(false);

                  // Set up flashing text.
                  if (blinkHelper != null)
                  {
                     blinkHelper.start();
                  }

                  break;
               }
               // onStop clears progressBar, so it is looked up again here. The time resets to 0:00
               // and stops blinking, and the title is cleared.
               case Stopped:
               {
                  // Reset time and progress.
                  if (progressBar == null)
                  {
                     progressBar = (SeekBar)findViewById(R.id.seekbar);
                  }

                  if (progressBar != null)
                  {
                     progressBar.setProgress(0);
                  }

                  setTimeText("0:00");

                  // Show play button.
                  updatePlayButtons(false);

                  // Stop flashing text.
                  if (blinkHelper != null)
                  {
                     if (currentTimeView != null)
                     {
                        blinkHelper.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                  }

                  // The title is blanked unless it already shows the no_track text, so a "no
                  // track" message survives a stop.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }

                  break;
               }
            }

            // Update adapter if necessary.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action))
         {
            // Set the current seek position.
            if (progressBar != null)
            {
               // The seek position moves the bar when one exists; the time text is updated either
               // way through TimeFormatter.
               int pos = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
               progressBar.setProgress(pos);
               setTimeText(TimeFormatter.format(pos));
            }
            else
            {
               int pos = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(pos));
            }
         }
         else if ("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // Set the track title text.
            String trackTitle = intent.getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");
            // An empty text becomes the no_track string. A non-empty text that arrives while the
            // service is stopped and the title is not no_track becomes blank, matching the Stopped
            // handling.
            if (trackTitle == null || trackTitle.length() == 0)
            {
               trackTitle = getString(R.string.no_track);
            }
            else if (audioService != null &&
                  audioService.getState() == AudioService.PlaybackState.Stopped &&
                  statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
               trackTitle = "";
            }
            setTrackTitle(trackTitle);
         }
         else if ("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.fennenix.maneledemanele.broadcast.ERROR".equals(action))
         {
            // Error messages replace the track title; a missing message leaves it unchanged.
            String message = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
            if (message != null)
            {
               setTrackTitle(message);
            }
         }
      }
   }

   /**
    * Creates the adapter once and afterwards only swaps its playlist, then scrolls back to the
    * saved row. With a bound service, it autoplays: an explicit track index first, otherwise the
    * first track when autoPlayFirst is set. Playback starts only if the service is stopped, or
    * paused on a different playlist.
    */
   private void refreshPlaylistView()
   {
      if (recyclerView != null)
      {
         if (recyclerView.getAdapter() == null)
         {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio247900));
         }
         else
         {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.setPlaylist(playlist);
            }
         }

         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null)
         {
            // Row saved by savePlaybackState under listIndex; 0 when nothing was saved.
            int position = preferences.getInt(PLAYLIST_LIST_POSITION, 0);

            if (layoutManager != null)
            {
               layoutManager.scrollToPosition(position);
            }
         }

         if (playlist != null && audioService != null)
         {
            if (autoPlayTrackIndex >= 0)
            {
               boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
               // For example, if the service is paused on this same playlist, the user's paused
               // position is kept and nothing plays.
               if (audioService.isStopped() || (audioService.isPaused() && !sameList))
               {
                  playTrack(autoPlayTrackIndex);
               }
               // Reset so later reloads of the playlist do not autoplay again.
               autoPlayTrackIndex = -1;
            }
            else if (!autoPlayFirst)
            {
               // Returning here skips the autoPlayFirst reset, which is already false on this
               // path.
               return;
            }
            else
            {
               boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
               if (audioService.isStopped() || (audioService.isPaused() && !sameList))
               {
                  playTrack(0); // Start with first item in playlist.
               }
            }

            // Cleared after an attempt, whether or not a track actually started.
            autoPlayFirst = false;
         }
      }
   }

   /**
    * Keys in the activity-private getPreferences store, written by savePlaybackState.
    */
   private static final String PREF_PLAYER_STATE = "playerState";
   private static final String PREF_CURRENT_TRACK = "currentTrack";

   /**
    * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
    * getPreferences store used for the list position.
    */
   private SharedPreferences getAppPreferences()
   {
      return getSharedPreferences("com.fennenix.maneledemanele.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Precedence: the saved PLAYLIST_MODE, then the playlist's mode, then the service's, and
    * finally SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      SharedPreferences preferences = getAppPreferences();
      String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
      Playlist.ShuffleMode shuffle = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
      if (shuffle == null)
      {
         if (playlist != null)
         {
            shuffle = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            shuffle = audioService.getShuffleMode();
         }
         else
         {
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffle;
   }

   /**
    * Records the first fully visible row, using 0 for NO_POSITION, and, when a playlist exists,
    * its player state name and current index. commit writes synchronously. Nothing is saved before
    * a layout manager exists.
    */
   private void savePlaybackState()
   {
      if (layoutManager != null)
      {
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == RecyclerView.NO_POSITION)
         {
            position = 0;
         }

         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null)
         {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
               editor.putInt(PLAYLIST_LIST_POSITION, position);
               if (playlist != null)
               {
                  editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                  editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   // Non-constant preferences names.
   private static final String PLAYLIST_LIST_POSITION = "listIndex";

   /**
    * Set in onServiceConnected and dropped in onDestroy; it stays set after onServiceDisconnected.
    */
   private AudioService audioService;
   private AudioCacheService cacheService;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   private MenuItem refreshMenuItem;
   /**
    * serviceBound tracks an established connection; serviceBindRequested tracks a bind already
    * asked for. onStart and playTrack check them to avoid double binding, and onStop resets both
    * after unbinding.
    */
   private boolean serviceBound = false;
   private boolean cacheBound;
   private boolean serviceBindRequested = false;
   /**
    * progressPending remembers a refresh animation requested before the menu item existed;
    * onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item stays in
    * the menu. Both are kept across recreation.
    */
   private boolean progressPending, needRefreshAction;
   /**
    * autoPlayFirst asks for the first track to play once a service and playlist are ready.
    * playlistExpandable marks playlists that the manager loads, expands and saves.
    */
   private boolean autoPlayFirst, playlistExpandable;
   private boolean configChanging;

   /**
    * Gate the matching context-menu entries and their handlers; with these values only track info
    * and share are offered.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean showShareAction = true;

   private TextView trackTitleView, currentTimeView;
   private SeekBar progressBar;
   private ImageButton playButton, pauseButton, stopButton;
   /**
    * Flipped on each blink tick to alternate the time text between visible and invisible.
    */
   private boolean textBlinkVisible = false;
   /**
    * Created with the activity, so posts from info callbacks run on the thread that built it.
    */
   private final Handler handler = new Handler();
   /**
    * Each tick shows or hides the time text and flips the flag. Callers that stop the timer set
    * the view visible afterwards, so it is not left hidden.
    */
   private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         if (currentTimeView != null)
         {
            if (textBlinkVisible)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            textBlinkVisible = !textBlinkVisible;
         }
      }
   });

   /**
    * On connect, refreshes the controls, starts the blink if paused on this list, and aligns
    * playlists. It adopts the service's instance when it holds the same non-empty list, or hands
    * ours over when it holds none or an empty one. It then performs any autoplay deferred by
    * refreshPlaylistView.
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         // Cast the IBinder and get the service instance.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;

         // Update the UI if playing this playlist.
         updateNowPlayingUi();

         if (audioService != null)
         {
            if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
               // Set up flashing text.
               if (blinkHelper != null)
               {
                  blinkHelper.start();
               }
            }
         }

         if (playlist != null)
         {
            if (audioService != null)
            {
               Playlist servicePlaylist = audioService.getPlaylist();
               if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
               {
                  if (playlist.isSamePlaylist(servicePlaylist))
                  {
                     // Adopting the service's own object keeps the index and state changes it
                     // makes visible in this list's rows.
                     playlist = servicePlaylist;
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               }
               else
               {
                  // Reached when the service has no playlist or an empty one; a different
                  // non-empty playlist is left in place.
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
               }

               // This is deferred autoplay for the case where refreshPlaylistView ran before the
               // service was bound. As in refreshPlaylistView, it plays only if the service is
               // stopped, or paused on a different playlist.
               boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
               boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
               if (autoPlayTrackIndex >= 0)
               {
                  if (mayPlay)
                  {
                     playTrack(autoPlayTrackIndex);
                  }
                  // Both autoplay flags are cleared after an attempt, so a later reconnect does
                  // not replay.
                  autoPlayTrackIndex = -1;
                  autoPlayFirst = false;
               }
               else if (autoPlayFirst)
               {
                  if (mayPlay)
                  {
                     playTrack(0);
                  }
                  autoPlayFirst = false;
               }
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only the flag changes; the audioService reference is kept until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * On connect, the cache service is pointed at audio_cache.dat before this screen's
    * Radio247900_cache.dat is merged in; the merge relies on that order.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         // Cast the IBinder and get the service instance.
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         cacheService.changeFile("audio_cache.dat");
         cacheService.loadAndMerge("Radio247900_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Disconnect drops the pending binding task along with the flag.
         cacheBound = false;
         pendingTask = null;
      }
   };

   /**
    * Replaced by the manager's global playlist on PLAYLIST_LOADED or PLAYLIST_EXPANDED, or built
    * directly in onCreate for non-expandable content.
    */
   private Playlist playlist;
   /**
    * Polls the service once per second while it is playing, updating the bar and the time text. A
    * position of -1 shows "0:00". The runnable re-posts itself on the bar, or on the time view
    * when there is no bar, and stops re-posting once playback ends.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         if (audioService != null)
         {
            int pos = 0;
            if (progressBar != null)
            {
               pos = audioService.getPosition();
               if (pos != -1)
               {
                  progressBar.setProgress(pos);
                  setTimeText(TimeFormatter.format(pos));
               }
               else
               {
                  // Not playing. Update progress bar and time text.
                  progressBar.setProgress(pos);
                  setTimeText("0:00");
               }

               // Keep looking for updates via the Handler if still playing media.
               if (audioService.isPlaying())
               {
                  progressBar.postDelayed(this, 1000);
               }
            }
            else
            {
               pos = audioService.getPosition();
               if (pos != -1)
               {
                  setTimeText(TimeFormatter.format(pos));
               }
               else
               {
                  // Not playing. Update time text.
                  setTimeText("0:00");
               }

               // Keep looking for updates via the Handler if still playing media.
               if (audioService.isPlaying())
               {
                  currentTimeView.postDelayed(this, 1000);
               }
            }
         }
      }
   };

   /**
    * Saves the info dialog's text and flags, the item of any pending fetch, the refresh flags and
    * the status text. The scroll offset is read live from the dialog only while it is showing;
    * otherwise the last captured value is not written.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      if (trackInfoItem != null)
      {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      // Key spelling must match the one read in onCreate.
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      if (showingTrackInfo && trackInfoView != null)
      {
         View v = trackInfoView.findViewById(R.id.scrollview);
         if (v != null)
         {
            trackInfoScrollY = v.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", progressPending);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Looks the view up lazily and skips the update if the layout has no time view.
    */
   private void setTimeText(String text)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(text);
      }
   }

   /**
    * statusText is stored even when the view is missing, so the text still reaches saved state.
    */
   private void setTrackTitle(String text)
   {
      statusText = text;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(text);
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.fennenix.maneledemanele.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   // Carries the current track and state of the service playlist over to the given playlist.
   private void syncWithServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist serviceList = audioService.getPlaylist();
         if (serviceList != null)
         {
            // Playlist statics are initialised before matches and isSamePlaylist are used.
            Playlist.ensureInitialized();
            // Callers assign playlist before calling, so this compares the service list with the
            // new one. Only when they do not match is the current track carried over, and only if
            // the service list is the same playlist; otherwise nothing is pushed.
            if (!serviceList.matches(playlist))
            {
               if (!serviceList.isSamePlaylist(newPlaylist))
               {
                  return;
               }
               // The service's index is trusted only if it points at the service's current item.
               // Otherwise the item is found in the new list by identity, then by URI. For
               // example, a current item with URI "a" at row 3 of the new list gives index 3.
               int index = serviceList.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null)
                  {
                     index = newPlaylist.indexOf(item);
                     if (index == -1)
                     {
                        index = newPlaylist.indexOfUri(item.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index))
               {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new list takes the service's playback state and is then installed in the
            // service.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * Handles the manager's broadcasts for this screen: loaded, not loaded, expanded, saved and
    * error. It is registered in onStart and removed in onStop.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         boolean doReset = false;

         if ("com.fennenix.maneledemanele.Radio247900.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Evaluated before playlist is replaced: true when the service has no playlist or
            // holds the one being replaced.
            if ((audioService != null) &&
                  ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)))
            {
               doReset = true;
            }
            // A stored name that is not a RepeatMode constant makes valueOf throw; with nothing
            // stored, OFF is used.
            Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(
                  getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            Playlist.ShuffleMode shuffle = getShuffleMode();
            // A null global playlist leaves the current list and UI untouched.
            Playlist globalPlaylist = Radio247900_PlaylistManager.getCurrentPlaylist();
            if (globalPlaylist != null)
            {
               playlist = globalPlaylist;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;
               syncWithServicePlaylist(playlist);
               refreshPlaylistView();
               // After loading, the list is saved again, which also republishes it as the
               // manager's current playlist.
               savePlaylist();
               if (doReset)
               {
                  // Hands the new list to the service when it had none or held the previous one,
                  // independent of what syncWithServicePlaylist decided.
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               updateNowPlayingUi();

               if (audioService != null)
               {
                  if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                  {
                     // Set up flashing text.
                     if (blinkHelper != null)
                     {
                        blinkHelper.start();
                     }
                  }
               }
            }
         }
         else if ("com.fennenix.maneledemanele.Radio247900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No saved playlist was usable, so it is rebuilt from resources.
            expandPlaylist();
         }
         else if ("com.fennenix.maneledemanele.Radio247900.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            if ((audioService != null) &&
                  ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)))
            {
               doReset = true;
            }
            Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(
                  getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            Playlist.ShuffleMode shuffle = getShuffleMode();
            Playlist globalPlaylist = Radio247900_PlaylistManager.getCurrentPlaylist();
            if (globalPlaylist != null)
            {
               playlist = globalPlaylist;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;
               syncWithServicePlaylist(playlist);
               refreshPlaylistView();
               if (doReset)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            // The refresh animation stops even when no playlist arrived.
            stopRefreshAnimation();
         }
         else if ("com.fennenix.maneledemanele.Radio247900.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.fennenix.maneledemanele.Radio247900.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String value = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");
            if (value != null)
            {
               // PlaylistStatus.valueOf throws for unknown names. Only an expansion error stops
               // the refresh animation; loading and saving errors are ignored.
               switch (PlaylistStatus.valueOf(value))
               {
                  case ERROR_EXPANDING:
                  {
                     stopRefreshAnimation();
                     break;
                  }
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                  default:
                  {
                     break;
                  }
               }
            }
         }
      }
   }

   /**
    * Before onCreateOptionsMenu has created the refresh item, the request is remembered in
    * progressPending and replayed there.
    */
   private void startRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressPending = false;
      }
      else
      {
         progressPending = true;
      }
   }

   /**
    * Clears progressPending even without a menu item, so a later menu creation does not start the
    * animation.
    */
   private void stopRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      progressPending = false;
   }

   /**
    * Publishes the list as the manager's current playlist, then starts the SAVE action naming
    * Radio247900_playlist.json; completion comes back as PLAYLIST_SAVED.
    */
   private void savePlaylist()
   {
      // Create an intent to save the playlist.
      Intent intent = new Intent("com.fennenix.maneledemanele.Radio247900.PlaylistManager.action.SAVE", null, this,
            Radio247900_PlaylistManager.class);
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247900_playlist.json");

      // Save playlist for the duration of the current Activity.
      Radio247900_PlaylistManager.setCurrentPlaylist(playlist);

      // Start service. Don't wait for bind.
      startService(intent);
   }

   /**
    * Installs a freshly built, resource-less playlist as the manager's current one, then asks the
    * manager to expand the resource arrays and save afterwards. The result arrives as
    * PLAYLIST_EXPANDED or an error broadcast, and the refresh animation runs until then.
    */
   private void expandPlaylist()
   {
      // Create an intent to expand the playlist.
      Intent intent = new Intent("com.fennenix.maneledemanele.Radio247900.PlaylistManager.action.EXPAND", null,
                                 getApplicationContext(), Radio247900_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.folder = "Radio247900/radio_playlist_838973_340820_247900";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      String name = getClass().getName();
      // The id is the class name, the same value onCreate gives a directly built playlist.
      expander.id = name;
      Radio247900_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247900_track_files);
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247900_track_titles);
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247900_track_descriptions);
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247900_track_types);
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247900_playlist.json");
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      startRefreshAnimation();
   }

   @Override
   public final void onTrackClick(int position)
   {
      // Negative positions, such as NO_POSITION from a detached row, are ignored.
      if (position < 0)
      {
         return;
      }
      playTrack(position);

      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Each entry's item id is the row position and its group id is the action, which
    * onContextItemSelected reads back. Ringtone, notification, alarm and share entries depend on
    * their enable flags; ringtone also requires telephony.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position)
   {
      if (playlist != null)
      {
         if (playlist.isValidIndex(position))
         {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
               menu.setHeaderTitle(item.title);
               menu.add(ITEM_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled)
            {
               // Only offer ringtones on devices with telephony.
               if (hasTelephony())
               {
                  menu.add(ITEM_SET_AS_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
               }
            }
            if (notificationEnabled)
            {
               menu.add(ITEM_SET_AS_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
               menu.add(ITEM_SET_AS_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
               menu.add(ITEM_SHARE_SONG, position, Menu.NONE, R.string.audio_context_menu_share);
            }
         }
      }
   }

   /**
    * Asks the manager to load the JSON playlist if it is newer than the given age; the outcome
    * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeInMillisec)
   {
      // Create an intent to load the playlist.
      Intent intent = new Intent("com.fennenix.maneledemanele.Radio247900.PlaylistManager.action.LOAD", null, this,
            Radio247900_PlaylistManager.class);
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247900_playlist.json");
      intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisec);

      // Start service. Don't wait for bind.
      startService(intent);
   }

   /**
    * Acts only when the service is on this playlist. The title is set only when trackTitleView is
    * null, which playTrack and onStop arrange. The time comes from the service position, with -1
    * shown as "0:00". Polling is scheduled while playing, and the play or pause buttons follow the
    * service.
    */
   private void updateNowPlayingUi()
   {
      if (audioService != null)
      {
         // Make sure it's playing this playlist.
         if (isPlayingThisPlaylist())
         {
            // Update time text if it's active.
            if (audioService.hasCurrentTrack())
            {
               if (trackTitleView == null)
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               String timeString = null;
               int pos = audioService.getPosition();
               if (pos != -1)
               {
                  timeString = TimeFormatter.format(pos);
               }
               else
               {
                  timeString = "0:00";
               }
               setTimeText(timeString);

               // Keep looking for updates via the Handler if still playing media.
               if (audioService.isPlaying())
               {
                  if (currentTimeView != null)
                  {
                     currentTimeView.postDelayed(progressUpdater, 1000);
                  }
               }
            }
            else
            {
               // Not playing. Show zero time.
               setTimeText("0:00");
            }

            // Update buttons.
            updatePlayButtons(audioService.isPlaying());
         }
      }
   }


   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Play, pause and stop go to the service as start intents. Previous and next go through the
    * service when it plays this list; otherwise they only move this list's index and redraw.
    * Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
    * OFF.
    */
   @Override
   public void onClick(View view)
   {
      if (view == null)
      {
         return;
      }
      final int id = view.getId();

      if (id == R.id.play)
      {
         if (audioService != null)
         {
            // The service is given this playlist first so the index below refers to it; with no
            // playlist, index 0 is sent.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX",
                  (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
            startService(intent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause)
      {
         if (audioService != null)
         {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.stop)
      {
         if (audioService != null)
         {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.prev)
      {
         if (isPlayingThisPlaylist())
         {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
         }
         else if (playlist != null)
         {
            // With no service on this list, only the selection moves and nothing plays.
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.next)
      {
         if (isPlayingThisPlaylist())
         {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
         }
         else if (playlist != null)
         {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.indicator_shuffle)
      {
         // The current mode is resolved through getShuffleMode, so a saved preference wins over
         // the playlist's own value.
         Playlist.ShuffleMode shuffle = getShuffleMode();
         if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
         {
            shuffle = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_on));
         }
         else
         {
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (id == R.id.indicator_repeat)
      {
         // A missing playlist or mode counts as OFF, so the first press gives ONE_TRACK.
         Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null)
               ? playlist.repeatMode : Playlist.RepeatMode.OFF;
         switch (repeat)
         {
            case OFF:
            {
               repeat = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeat, getString(R.string.repeating_current_song));
               break;
            }
            case ONE_TRACK:
            {
               repeat = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeat, getString(R.string.repeating_all_songs));
               break;
            }
            case ALL_TRACKS:
            {
               repeat = Playlist.RepeatMode.OFF;
               setRepeatMode(repeat, getString(R.string.repeat_is_off));
               break;
            }
         }
      }
   }

   /**
    * Applies the mode to the service and the playlist, persists it as REPEAT_MODE for the next
    * playlist load, and toasts the message when there is one.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }
      SharedPreferences preferences = getAppPreferences();
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * The service's playlist is updated too, since it may be a different object from ours; the mode
    * is persisted as PLAYLIST_MODE.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
      }
      Playlist servicePlaylist;
      if (audioService != null)
      {
         servicePlaylist = audioService.getPlaylist();
      }
      else
      {
         servicePlaylist = null;
      }
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;
      }
      SharedPreferences preferences = getAppPreferences();
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   // Builds the "listening to" text for an item: title with optional details, plus the link for remote items.
   private String describeNowPlaying(AudioItem item)
   {
      String text = "";
      if (item != null)
      {
         String title = item.title;
         if (title != null && title.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Details are added in brackets in artist, album, year order, skipping empty parts.
            // Title "Song" with artist "A" and year "2001" gives "Song (A, 2001)"; with only album
            // "B" it gives "Song (B)".
            if (hasArtist || hasAlbum || hasYear)
            {
               String details = title + " (";
               if (hasArtist)
               {
                  details = details + artist;
                  if (hasAlbum)
                  {
                     details = details + ", " + album;
                  }
                  if (hasYear)
                  {
                     details = details + ", " + year;
                  }
               }
               else if (hasAlbum)
               {
                  details = details + album;
                  if (hasYear)
                  {
                     details = details + ", " + year;
                  }
               }
               else if (hasYear)
               {
                  details = details + year;
               }
               title = details + ")";
            }
            // Remote items append their URI after a space. An item without a title falls back to
            // its URI alone, and with neither the text stays empty inside the listening_to format.
            if (item.isRemote())
            {
               text = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else
            {
               text = title;
            }
         }
         else
         {
            String uri = item.uri;
            if (uri != null && uri.length() > 0)
            {
               text = item.uri;
            }
         }
      }
      return getString(R.string.listening_to, text);
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The item id carries the row position set in onCreateTrackContextMenu; NO_POSITION defers
      // to the superclass.
      int position = item.getItemId();
      if (position == RecyclerView.NO_POSITION)
      {
         return super.onContextItemSelected(item);
      }

      switch (item.getGroupId())
      {
         case ITEM_TRACK_INFO:
         {
            if (playlist != null)
            {
               AudioItem track = playlist.getItem(position);
               if (track != null)
               {
                  track.type.isLiveStream();
                  // Only the item is recorded here; showing WAITING_DIALOG triggers
                  // onPrepareDialog, which starts the fetch.
                  trackInfoItem = track;
                  showDialog(WAITING_DIALOG);
               }
            }
            break;
         }
         case ITEM_SET_AS_RINGTONE:
         {
            if (ringtoneEnabled)
            {
               // From Android M on, WRITE_SETTINGS must be granted through the settings screen
               // first; onActivityResult then retries the same request.
               if (canWriteSettings())
               {
                  setRingtoneWithPermissionCheck(REQUEST_CODE_PERMISSION_RINGTONE, position);
               }
               else
               {
                  requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_RINGTONE, position);
               }
            }
            break;
         }
         case ITEM_SET_AS_NOTIFICATION_SOUND:
         {
            if (notificationEnabled)
            {
               if (canWriteSettings())
               {
                  setRingtoneWithPermissionCheck(REQUEST_CODE_PERMISSION_NOTIFICATION, position);
               }
               else
               {
                  requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_NOTIFICATION, position);
               }
            }
            break;
         }
         case ITEM_SET_AS_ALARM_SOUND:
         {
            if (alarmEnabled)
            {
               if (canWriteSettings())
               {
                  setRingtoneWithPermissionCheck(REQUEST_CODE_PERMISSION_ALARM, position);
               }
               else
               {
                  requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_ALARM, position);
               }
            }
            break;
         }
         case ITEM_SHARE_SONG:
         {
            if (shareEnabled)
            {
               Intent request = null;
               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(position);
                  if (selectedItem != null)
                  {
                     // Send sharing intent.
                     String msg = describeNowPlaying(selectedItem);

                     // If the composed text is empty, the station name from StationNames is shared
                     // instead.
                     if (msg.length() == 0)
                     {
                        msg = getString(R.string.listening_to, StationNames.getName(this, fallbackColor));
                     }

                     request = new Intent(Intent.ACTION_SEND);
                     request.setType("text/plain");
                     request.putExtra(Intent.EXTRA_TEXT, msg);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (request != null)
               {
                  startActivity(request);
               }
            }
            break;
         }
         case ITEM_PLAY:
         case ITEM_SELECT:
         {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
         }
         case ITEM_DOWNLOAD:
         {
            if (playlist != null)
            {
               AudioItem selectedItem = playlist.getItem(position);
               if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
               {
                  // Both PendingIntents below get their own request code from IdGenerator.next().
                  // With flags 0, two service PendingIntents that differ only in extras count as
                  // the same PendingIntent, and the existing one is returned unchanged. Separate
                  // request codes stop one track's autoplay extras from being reused for another
                  // track.
                  int requestCode = IdGenerator.next();

                  Playlist repeatingPlaylist = playlist;

                  String title = selectedItem.title;
                  // The autoplay intent names the track index, the player type, the playlist id,
                  // the manager's action prefix, and the title when present. It also embeds a
                  // PendingIntent that reloads the playlist file.
                  Intent autoplayIntent = new Intent(
                     "com.fennenix.maneledemanele.audio.action.PLAY", null,
                     this, AudioService.class);
                  autoplayIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", position);
                  autoplayIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                  if (repeatingPlaylist != null)
                  {
                     autoplayIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID", repeatingPlaylist.id);
                  }
                  autoplayIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio247900_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty())
                  {
                     autoplayIntent.putExtra("com.fennenix.maneledemanele.extra.TITLE", title);
                  }
                  Intent loadIntent = Radio247900_PlaylistManager.createLoadIntent(this, "Radio247900_playlist.json");
                  PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                  autoplayIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                  final PendingIntent intent = PendingIntent.getService(
                        this, requestCode, autoplayIntent, 0);

                  if (intent != null)
                  {
                     // With a bound cache service the download starts directly; otherwise a
                     // DOWNLOAD intent carries the URI, the autoplay flag and the autoplay
                     // PendingIntent.
                     if (cacheService != null)
                     {
                        // Start download immediately.
                        cacheService.startDownload(selectedItem.uri, false, true, intent);
                     }
                     else
                     {
                        // Hand the download to the cache service.
                        Intent downloadIntent = new Intent(
                           "com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT", intent);

                        startService(downloadIntent);
                     }

                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         }
         case ITEM_SAVE_OFFLINE:
         {
            if (playlist != null)
            {
               AudioItem selectedItem = playlist.getItem(position);
               if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
               {
                  // The same download path without autoplay; live streams and non-downloadable
                  // items are skipped.
                  if (cacheService != null)
                  {
                     cacheService.downloadFile(selectedItem.uri);
                  }
                  else
                  {
                     Intent downloadIntent = new Intent(
                        "com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
                     downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  }
               }
            }
            break;
         }
         case ITEM_PAUSE:
         {
            if (audioService != null)
            {
               if (playlist != null)
               {
                  // Pause and stop act only when this row is the service's current track in the
                  // same playlist.
                  boolean sameItem = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                  if (sameItem)
                  {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     final Intent intent = new Intent(audioService.getPauseAction(),
                                                      null, this, audioService.getClass());
                     startService(intent);
                  }
               }
            }
            break;
         }
         case ITEM_STOP:
         {
            if (audioService != null)
            {
               if (playlist != null)
               {
                  boolean sameItem = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                  if (sameItem)
                  {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     final Intent intent = new Intent(audioService.getStopAction(),
                                                      null, this, audioService.getClass());
                     startService(intent);
                  }
               }
            }
            break;
         }
         case ITEM_CLEAR_SAVED_POSITION:
         {
            if (audioService != null)
            {
               if (playlist != null)
               {
                  boolean changed = false;
                  // For the current track, playback stops before its saved progress is reset to 0.
                  // For any other row, only the progress is reset, and only with a bound cache
                  // service.
                  boolean sameItem = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                  if (sameItem)
                  {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     audioService.stopPlayback();

                     if (cacheService != null)
                     {
                        cacheService.setProgress(playlist.getUri(position), 0);
                     }
                     changed = true;
                  }
                  else
                  {
                     if (cacheService != null)
                     {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                     }
                  }

                  if (changed)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
            }
            break;
         }
         case ITEM_PURGE:
         {
            if (playlist != null)
            {
               AudioItem selectedItem = playlist.getItem(position);
               if (selectedItem != null)
               {
                  // Deletes the cached copy directly when bound, otherwise through a DELETE intent
                  // to the cache service.
                  if (cacheService != null)
                  {
                     cacheService.deleteFromCache(selectedItem.uri);
                  }
                  else
                  {
                     // Hand the deletion to the cache service.
                     Intent deleteIntent = new Intent(
                        "com.fennenix.maneledemanele.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
                     startService(deleteIntent);
                  }
               }
            }
            break;
         }
         case ITEM_CANCEL:
         {
            // Cancelling needs a bound cache service; without one the selection does nothing.
            if (playlist != null && cacheService != null)
            {
               AudioItem selectedItem = playlist.getItem(position);
               if (selectedItem != null)
               {
                  cacheService.cancelDownload(selectedItem.uri);
               }
            }
            break;
         }
         default:
            return super.onContextItemSelected(item);
      }
      return true;
   }

   /**
    * Group ids for the context menu. They must stay distinct; the ITEM_SET_AS_* values reuse the
    * request codes 1 to 3, and the others take 4, 6 and 11 to 19.
    */
   private static final int ITEM_SELECT = 14;
   private static final int ITEM_TRACK_INFO = 6;
   private static final int ITEM_PLAY = 15;
   private static final int ITEM_PAUSE = 16;
   private static final int ITEM_STOP = 17;
   private static final int ITEM_CLEAR_SAVED_POSITION = 18;
   private static final int ITEM_DOWNLOAD = 11;
   private static final int ITEM_PURGE = 19;
   private static final int ITEM_CANCEL = 13;
   private static final int ITEM_SAVE_OFFLINE = 12;
   private static final int ITEM_SET_AS_RINGTONE = REQUEST_CODE_PERMISSION_RINGTONE;
   private static final int ITEM_SET_AS_NOTIFICATION_SOUND = REQUEST_CODE_PERMISSION_NOTIFICATION;
   private static final int ITEM_SET_AS_ALARM_SOUND = REQUEST_CODE_PERMISSION_ALARM;
   private static final int ITEM_SHARE_SONG = 4;

   /**
    * Stores the pending request and offers the system WRITE_SETTINGS screen for this package under
    * request code 50. onActivityResult resumes from there, and declining or cancelling drops the
    * request.
    */
   private void requestWriteSettingsPermission(int ringtoneType, final int position)
   {
      permissionRequestCode = ringtoneType;
      pendingTrackIndex = position;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener()
      {
         @Override
         public final void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case Dialog.BUTTON_POSITIVE:
               {
                  // Request the permission.
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.fennenix.maneledemanele"));
                  startActivityForResult(intent, 50);
                  break;
               }
               default:
               case Dialog.BUTTON_NEGATIVE:
               {
                  permissionRequestCode = RESET_TO_ZERO;
                  pendingTrackIndex = RESET_TO_ZERO;
                  break;
               }
            }
         }

      }, new DialogInterface.OnCancelListener()
      {
         @Override
         public final void onCancel(DialogInterface dialog)
         {
            permissionRequestCode = RESET_TO_ZERO;
            pendingTrackIndex = RESET_TO_ZERO;
         }
      });
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Code 50 matches the startActivityForResult call in requestWriteSettingsPermission.
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            // Permission granted.
            // Try again.
            if ((permissionRequestCode != RESET_TO_ZERO) &&
                  (pendingTrackIndex != RESET_TO_ZERO))
            {
               setRingtoneWithPermissionCheck(permissionRequestCode, pendingTrackIndex);
            }
         }
         else
         {
            // Permission not granted.
            // Stop trying this.
            permissionRequestCode = RESET_TO_ZERO;
            pendingTrackIndex = RESET_TO_ZERO;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Maps the request code back to a RingtoneManager type and writes it for pendingTrackIndex when
    * the first grant result is positive; empty results count as cancelled. The pending values are
    * cleared afterwards for every code.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
         String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case REQUEST_CODE_PERMISSION_RINGTONE:
         {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               // Write ringtone.
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            // Cancelled.
            break;
         }
         case REQUEST_CODE_PERMISSION_NOTIFICATION:
         {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               // Write ringtone.
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            // Cancelled.
            break;
         }
         case REQUEST_CODE_PERMISSION_ALARM:
         {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               // Write ringtone.
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
               break;
            }
            // Cancelled.
            break;
         }
         default:
         {
            // Let the super class handle any other request.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      }

      permissionRequestCode = RESET_TO_ZERO;
      pendingTrackIndex = RESET_TO_ZERO;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // The share item is kept as an if-room action with the share icon; otherwise it is removed.
      if (showShareAction)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      if (needRefreshAction)
      {
         // refreshMenuItem must be assigned before startRefreshAnimation, so the call expands the
         // item instead of setting progressPending again.
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressPending)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Get the chosen action.
      final int itemId = item.getItemId();

      // Repeat choices need a playlist. Shuffle choices are applied but return unhandled, so the
      // superclass also sees them.
      boolean handled = true;
      switch (itemId)
      {
         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
               handled = false;
            }
            break;
         }
         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
               handled = false;
            }
            break;
         }
         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
               handled = false;
            }
            break;
         }
         case R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         }
         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         }
         case R.id.refresh:
         {
            // The scroll position is saved before expanding so refreshPlaylistView can restore it
            // when the new list arrives.
            savePlaybackState();

            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
         }
         case R.id.share:
         {
            Intent sendIntent = null;
            String msg = "";
            String title = "";
            String url = "";

            // Get current track.
            if (audioService != null && audioService.hasCurrentTrack())
            {
               // The service's now-playing text is shared unless it is the no_track string. For
               // remote items, the URI is appended after a space.
               String serviceText = audioService.getNowPlayingText();

               if (serviceText != null && serviceText.length() > 0)
               {
                  if (!serviceText.equals(getString(R.string.no_track)))
                  {
                     title = serviceText;
                  }

                  if (title.length() > 0)
                  {
                     msg = getString(R.string.listening_to, title);
                  }
               }

               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote())
               {
                  url = currentItem.uri;
                  if (msg.length() > 0)
                  {
                     msg += " ";
                  }
                  msg += url;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               // Without a current service track, the playlist's current item is described
               // instead, when one is selected.
               msg = describeNowPlaying(playlist.getCurrentItem());
            }

            if (msg.length() == 0)
            {
               msg = getString(R.string.listening_to, StationNames.getName(this, fallbackColor));
            }

            // Send intent to get a chooser and let the user share this song.
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
            this.startActivity(sendIntent);
            break;
         }
         case R.id.stop:
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
         }
         case R.id.goto_current_track:
         {
            // Always answers with the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         }
         default:
         {
            handled = false;
            break;
         }
      }

      if (handled)
      {
         return true;
      }

      if (super.onOptionsItemSelected(item))
      {
         return true;
      }

      return false;
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         case TRACK_INFO_DIALOG:
         {
            // The inflated view is kept in trackInfoView for onPrepareDialog and for saving the
            // scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            // The builder is used to create the dialog itself.
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int which)
               {
                  // Both OK and cancel clear the flag, so a recreated activity does not reshow the
                  // dialog.
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            });

            // Create the dialog from the builder.
            return builder.create();
         }
         case WAITING_DIALOG:
         {
            // Instantiate a ProgressDialog and return it.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  // Cancelling the wait also abandons the fetch. removeDialog makes the next
                  // showDialog build a fresh dialog and run onPrepareDialog again.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(WAITING_DIALOG);
                  }
               }
            });
            return progressDialog;
         }
         default:
            return super.onCreateDialog(id);
      }
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      // Fills the info dialog from the trackInfo fields. For each section, the heading, divider
      // and text are shown only when its string is non-empty, otherwise all three are hidden. An
      // empty title shows track_has_no_title.
      if (id == TRACK_INFO_DIALOG)
      {
         if (showingTrackInfo && trackInfoView != null)
         {
            // Set the title.
            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
            {
               tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                     ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Set the artist.
            View headerView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (headerView != null)
               {
                  headerView.setVisibility(View.VISIBLE);
               }
               if (lineView != null)
               {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (tv != null)
               {
                  tv.setText(trackInfoArtist);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headerView != null)
               {
                  headerView.setVisibility(View.GONE);
               }
               if (lineView != null)
               {
                  lineView.setVisibility(View.GONE);
               }
               if (tv != null)
               {
                  tv.setVisibility(View.GONE);
               }
            }

            // Set the album.
            headerView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (headerView != null)
               {
                  headerView.setVisibility(View.VISIBLE);
               }
               if (lineView != null)
               {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (tv != null)
               {
                  tv.setText(trackInfoAlbum);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headerView != null)
               {
                  headerView.setVisibility(View.GONE);
               }
               if (lineView != null)
               {
                  lineView.setVisibility(View.GONE);
               }
               if (tv != null)
               {
                  tv.setVisibility(View.GONE);
               }
            }

            // Set the year.
            headerView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (headerView != null)
               {
                  headerView.setVisibility(View.VISIBLE);
               }
               if (lineView != null)
               {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (tv != null)
               {
                  tv.setText(trackInfoYear);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headerView != null)
               {
                  headerView.setVisibility(View.GONE);
               }
               if (lineView != null)
               {
                  lineView.setVisibility(View.GONE);
               }
               if (tv != null)
               {
                  tv.setVisibility(View.GONE);
               }
            }

            // Set the Shoutcast metadata.
            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (headerView != null)
               {
                  headerView.setVisibility(View.VISIBLE);
               }
               if (lineView != null)
               {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (tv != null)
               {
                  tv.setText(trackInfoShoutcast);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headerView != null)
               {
                  headerView.setVisibility(View.GONE);
               }
               if (lineView != null)
               {
                  lineView.setVisibility(View.GONE);
               }
               if (tv != null)
               {
                  tv.setVisibility(View.GONE);
               }
            }

            // Set the description.
            headerView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (headerView != null)
               {
                  headerView.setVisibility(View.VISIBLE);
               }
               if (lineView != null)
               {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (tv != null)
               {
                  tv.setText(trackInfoDescription);
                  tv.setVisibility(View.VISIBLE);

                  // The scroll is posted so it runs after layout, when the description's height is
                  // known.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (headerView != null)
               {
                  headerView.setVisibility(View.GONE);
               }
               if (lineView != null)
               {
                  lineView.setVisibility(View.GONE);
               }
               if (tv != null)
               {
                  tv.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == WAITING_DIALOG)
      {
         // Preparing the waiting dialog is what starts a fetch: a stream-info task for live
         // streams, an asset task for bundled files, or a remote task otherwise. With no item, an
         // error is posted instead.
         final AudioItem item = trackInfoItem;
         if (item != null)
         {
            if (item.type.isLiveStream())
            {
               // Live streams are queried only when isNewHtml accepts the URI; otherwise the empty
               // result is shown at once.
               boolean newHtml = isNewHtml(item.uri);
               if (newHtml)
               {
                  trackInfoItem = item;
                  final StreamInfoTask.ResolveListener resolveListener =
                     new Radio247900_StreamInfoListener(this, item);
                  StreamInfoTask infoTask = new StreamInfoTask(resolveListener);
                  trackInfoTask = infoTask;
                  infoTask.execute(new String[] { item.uri });
               }
               else
               {
                  showTrackInfo(item, TrackResult.empty());
               }
            }
            else
            {
               trackInfoItem = item;
               final TrackInfoCallback infoListener = new Radio247900_TrackInfoListener(this, item);
               if (item.isAsset())
               {
                  AssetInfoTask infoTask = new AssetInfoTask(infoListener);
                  trackInfoTask = infoTask;
                  try
                  {
                     // The asset path is the playlist folder plus the URI: folder "F" and URI
                     // "a.mp3" give "F/a.mp3". Without a folder, the URI is used alone.
                     String name = item.uri;
                     // The asset folder comes from the playlist. Without one, the uri is used as is.
                     String folder = (playlist != null) ? playlist.folder : null;
                     if (folder != null && !"".equals(folder))
                     {
                        name = folder + "/" + name;
                     }
                     infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(name) });
                  }
                  catch (IOException e)
                  {
                     // openFd throws IOException for a missing asset. The pending state is cleared
                     // and the item's basic info is posted instead.
                     e.printStackTrace();
                     trackInfoTask = null;
                     trackInfoItem = null;
                     if (handler != null)
                     {
                        handler.post(new Radio247900_ShowItemInfo(this, item));
                     }
                  }
               }
               else
               {
                  RemoteInfoTask infoTask = new RemoteInfoTask(infoListener);
                  trackInfoTask = infoTask;
                  infoTask.execute(new String[] { item.uri });
               }
            }
         }
         else if (handler != null)
         {
            handler.post(new Radio247900_TrackInfoError(this));
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // Parent activity class names come from the activity_000_classes array.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable()
   {
      // Checked through the shared static parentChecker with the key "material".
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected void onDestroy()
   {
      // A fetch still running is cancelled so its listener does not act on a destroyed activity.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio247900_activity_title);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // Order matters: the controls stub is inflated before the buttons are looked up, saved state
      // is restored before the playlist is requested, and the autoplay decision is made before any
      // playlist arrives.
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio247900_activity_title);

      // Initialize media controls.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.radio_controls);
         // With NO_ID, the inflated root keeps the id given in radio_controls.
         stub.setInflatedId(View.NO_ID);
         View stubInflated = stub.inflate();
         if (stubInflated == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      if (stopButton == null)
      {
         stopButton = (ImageButton)findViewById(R.id.stop);
      }
      if (stopButton != null)
      {
         stopButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (fallbackColor == -1)
      {
         fallbackColor = StationNames.getDefaultNameId(this);
      }

      // Set when track info was showing or being fetched.
      boolean trackInfoPending = false;
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // A dialog that was showing, or a fetch that was pending, marks info as pending; this
         // shortens the playlist load's maximum age below.
         trackInfoPending = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null)
         {
            trackInfoPending = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }

         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Check whether a track should autoplay and whether
      // the activity was started from a notification.
      boolean fromNotification = false;
      Intent intent = getIntent();
      if (intent != null)
      {
         autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      // A restored activity or one opened from a notification does not autoplay.
      if (savedInstanceState != null || fromNotification)
      {
         // Don't autoplay when restored or opened from a notification.
         autoPlayFirst = false;
         autoPlayTrackIndex = -1;
      }
      else
      {
         autoPlayFirst = true;
      }

      // Only when the manager is idle is the playlist requested here; otherwise a load or
      // expansion is already under way and its broadcast delivers the list.
      if (!Radio247900_PlaylistManager.isLoadingOrExpanding(this))
      {
         // Replace global playlist with new one if necessary.
         playlistExpandable = Playlist.isExpandable(this,
               R.array.Radio247900_track_types,
               R.array.Radio247900_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // Maximum age is one day, or 0 when track info was showing or being fetched.
            long millisec = DateUtils.DAY_IN_MILLIS;
            if (showingTrackInfo || trackInfoPending)
            {
               millisec = 0;
            }
            loadPlaylist(millisec);
         }
         else
         {
            // Non-expandable content is built directly from the resource arrays and shown at once,
            // with the saved shuffle mode, repeat OFF and the class name as id.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.folder = "Radio247900/radio_playlist_838973_340820_247900";
            Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio247900_track_files, R.array.Radio247900_track_titles, R.array.Radio247900_track_descriptions, R.array.Radio247900_track_types);
            tracks.source = Playlist.PlaylistSource.AUTOMATIC;
            tracks.shuffleMode = getShuffleMode();
            tracks.repeatMode = Playlist.RepeatMode.OFF;
            tracks.id = getClass().getName();
            playlist = tracks.build();
            refreshPlaylistView();
         }
      }
      else
      {
         // A fresh start recomputes expandability while the manager is busy; a restored activity
         // keeps its saved flags. An expansion in progress shows the refresh animation.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this,
                  R.array.Radio247900_track_types,
                  R.array.Radio247900_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Radio247900_PlaylistManager.isExpanding(this))
         {
            startRefreshAnimation();
         }
      }

      // Allow volume buttons to adjust media.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdHelper.loadContentAd(this, adView);

      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         lastRotationValue = display.getRotation();
      }

      // -1 makes applyThemeColors derive the text colour from the toolbar theme.
      applyThemeColors(-1);
   }

   private int lastRotationValue = -1;

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdHelper.loadContentAd(this, adView);
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // Binds once per start. The connection callback sets serviceBound, and onStop resets both
      // flags.
      if (!serviceBound && !serviceBindRequested)
      {
         // Set flag for future reference.
         serviceBindRequested = true;

         // Bind to the service.
         final Intent i = new Intent("com.fennenix.maneledemanele.audio.action.START", null,
                                     this, AudioService.class);
         i.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
         bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered only if it is not already held, so repeated onStart calls do
      // not register twice; onStop unregisters and nulls all three.
      if (audioServiceReceiver == null)
      {
         final IntentFilter intentFilter = new IntentFilter(
            "com.fennenix.maneledemanele.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.fennenix.maneledemanele.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         // Set the receiver object.
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(
               audioServiceReceiver, intentFilter);
         }
      }

      if (ringtoneReceiver == null)
      {
         final IntentFilter intentFilter = new IntentFilter(
            "com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         // Set the receiver object.
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            localBroadcastManager.registerReceiver(
               ringtoneReceiver, intentFilter);
         }
      }

      if (playlistReceiver == null)
      {
         final IntentFilter intentFilter = new IntentFilter(
            "com.fennenix.maneledemanele.Radio247900.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.fennenix.maneledemanele.Radio247900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.fennenix.maneledemanele.Radio247900.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.fennenix.maneledemanele.Radio247900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.fennenix.maneledemanele.Radio247900.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         // Set the receiver object.
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            localBroadcastManager.registerReceiver(
               playlistReceiver, intentFilter);
         }
      }

      // Brings the controls up to date when the service was already bound.
      updateNowPlayingUi();
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // Save the playlist in case of emergency.
      if (playlistExpandable && !Radio247900_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbind from the service if bound.
      if (serviceBound)
      {
         unbindService(audioConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }

      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Cached views are dropped so they are looked up again after restart; the Stopped handler
      // and updateNowPlayingUi rely on this.
      trackTitleView = null;
      progressBar = null;
      stopRefreshAnimation();
   }

   @Override
   protected void onToolbarSwatchReady(int color, int suggestedTextColor)
   {
      // -1 means no swatch colour; the text colours are still reapplied from suggestedTextColor.
      if (color != -1)
      {
         toolbarColor = color;
         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
         if (layout != null)
         {
            layout.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(suggestedTextColor);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      // The list position and player state are persisted on every pause.
      savePlaybackState();
      configChanging = false;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Only expandable playlists are refreshed on restart: an EXPANDED status expands again, and
      // a SAVED status reloads the file with a one-day maximum age.
      if (playlistExpandable)
      {
         AdHelper.refresh();
         PlaylistStatus status = Radio247900_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks a configuration change; onPause clears the flag.
      configChanging = true;

      return super.onRetainCustomNonConfigurationInstance();
   }
}

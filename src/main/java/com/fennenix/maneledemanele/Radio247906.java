/*
 * Runs a radio playlist screen: it builds or loads a playlist of tracks, shows it in a
 * RecyclerView, and drives AudioService with intents while keeping a bound reference to read its
 * state. Loading and expansion happen in Radio247906_PlaylistManager and come back as local
 * broadcasts, which PlaylistManagerReceiver applies by replacing the playlist field, syncing it
 * into the service and refreshing the adapter. AudioServiceReceiver turns player broadcasts into
 * title, time, seek bar and play/pause updates, but only while the service holds this screen's
 * playlist. Binding and receiver registration happen in onStart and are undone in onStop, so the
 * service fields and receivers are live only between those two calls. Context menu entries set
 * ringtones through a chain of permission steps, share tracks, open a track info dialog fed by
 * background lookups, and manage cached downloads.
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

/*
 * Lists the tracks of the radio playlist and controls playback through the
 * audio service.
 */
public class Radio247906 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

  private static boolean enabled = true;

  /**
   * Static, so one checker serves every instance of this screen; isParentReachable asks it, with
   * the "material" key, whether a parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

  /**
   * Swatch colour taken from onToolbarSwatchReady and painted behind the music controls.
   */
  private int controlsBackgroundColor;

  /**
   * Last text passed to setTrackTitle; it survives recreation through the bundle and is compared
   * with the no_track string to decide whether a stop should blank the title.
   */
  private String statusText;

  /**
   * Bound player taken from the binder in playerConnection; it is null before the first connection
   * and again after onDestroy, so callers test it for null before use.
   */
  private AudioService audioService;

  /**
   * Registered with broadcastManager in onStart, unregistered and nulled in onStop; the null test
   * in onStart keeps a second onStart from registering it twice.
   */
  private AudioServiceReceiver audioReceiver;

  /**
   * Tracks whether cacheConnection currently holds the cache service.
   */
  private boolean cacheBound;

  /**
   * Bound cache service; when it is null the download and delete entries fall back to starting
   * AudioCacheService with an intent, while cancel and progress reset do nothing and the cache
   * sync skips its work.
   */
  private AudioCacheService audioCacheService;

  private SetRingtoneReceiver ringtoneReceiver;

  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Local broadcast manager obtained in onCreate; the three receivers register on it, so they hear
   * only broadcasts sent inside this app process.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Background cache sync; onStop cancels and clears it so no result is applied after the screen
   * stops.
   */
  private CacheSyncTask cacheTask;

  /**
   * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can read
   * its scroll offset.
   */
  private View trackInfoView;

  /**
   * Vertical scroll of the track info text; saved only while the dialog is showing, reset to 0 for
   * fresh station info, and reapplied after layout.
   */
  int trackInfoScrollY;
  /**
   * Text for the track info dialog's sections, filled by setTrackInfo or restored from the bundle;
   * onPrepareDialog hides any section whose string is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose info lookup is running; it is parcelled into the bundle so a recreated screen still
   * knows which item it was fetching, and it is cleared when the result is shown or the lookup is
   * cancelled.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Running info lookup; cancelling the progress dialog and onDestroy both cancel it with
   * interruption.
   */
  InfoTask infoTask;
  /**
   * URL that shouldFetchStationInfo will not query again, kept across recreation; volatile makes a
   * write from another thread visible to the main thread.
   */
  volatile String lastFailedUrl;

  /**
   * Whether the track resources need expanding by the playlist manager; when true the playlist is
   * loaded from and saved to the JSON file, when false it is built straight from the resource
   * arrays.
   */
  private boolean playlistExpandable;
  /**
   * True only on a fresh launch that did not come from a notification; the first track is then
   * started once, when both the playlist and the service are ready.
   */
  private boolean autoPlayPending;
  /**
   * Raised by onRetainCustomNonConfigurationInstance and lowered again in onPause.
   */
  private boolean configChanging;

  /**
   * Track list; updateAdapter gives it a PlaylistAdapter, and several handlers cast the adapter
   * back to that type.
   */
  protected RecyclerView list;
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh action from the options menu, or null when the menu is not built yet or needRefresh
   * removed the item; its expanded action view serves as the progress spinner.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when progress is requested before refreshMenuItem exists; onCreateOptionsMenu replays it,
   * and the bundle carries it across recreation.
   */
  private boolean refreshSpinning;
  /**
   * Keeps the refresh item in the options menu; it is set whenever the playlist turns out to be
   * expandable.
   */
  private boolean needRefresh;

  /**
   * True while the track info dialog should be visible; it changes the load age chosen in onCreate
   * and decides whether the scroll offset is saved.
   */
  boolean showingTrackInfo;

  /**
   * This screen's playlist; it is swapped for the service's instance when both hold the same
   * tracks, and for each playlist the manager loads or expands.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private AudioCacheBinding pendingCallback;

  /**
   * Views looked up lazily on first use; onStop clears trackTitleView and seekBar so they are
   * found again, and a null trackTitleView also tells updatePlayerUi to fetch the title afresh.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * -1 until onCreate resolves the default station name id, which supplies the fallback share
   * text.
   */
  int appNameId = -1;

  /**
   * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and track index carried across a
   * permission request or a trip to system settings; -1 in either means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * Player type read from PodcastPreferences at each onStart.
   */
  private PlayerType playbackMode = PlayerType.STREAM;

  /**
   * One Toast reused by showToast, so a new message replaces the text of the current one rather
   * than queueing another toast.
   */
  private Toast toast = null;

  /**
   * Tint for the control icons and texts; applyTextColor overwrites it, and toolbarTextColor is
   * derived from it.
   */
  private int textColor = -536870913;
  private int toolbarTextColor = -536870913;

  /**
   * bindRequested stays true from the bind call until onStop unbinds a made connection, so onStart
   * does not bind again while a connection is pending; onStop resets both together.
   */
  private boolean playerBound = false;
  private boolean bindRequested = false;

  /**
   * Feature switches: the ringtone, notification and alarm flags gate both their context menu
   * entries and the handlers behind them, and shareAllowed does the same for the share entry.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * Whether the share action appears in the options menu.
   */
  private boolean shareVisible = true;

  /**
   * Visibility the next blink tick applies; flipped on each tick.
   */
  private boolean timeBlink = false;

  /**
   * Built on the main thread when the activity is created, so work posted from lookup callbacks
   * runs there.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation captured in onCreate.
   */
  private int rotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1; it takes priority over
   * autoPlayPending and is consumed once by whichever of onServiceConnected or updateAdapter runs
   * with both playlist and service ready.
   */
  private int autoPlayTrack = -1;

  /**
   * Connection to AudioService: on connect it refreshes the controls, then either adopts the
   * service's playlist or gives the service this one, and finally runs any pending auto play.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
      // The binder carries the service in serviceRef; the cast assumes the binder came from
      // AudioService.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      playerBound = true;

      updatePlayerUi();

      // Resumes blinking the time when reconnecting to a paused player that holds this playlist.
      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }

      // Example: the service is still playing the same tracks from an earlier visit, so the screen
      // adopts the service's instance and sees its current index and state; a service with no
      // tracks receives this playlist instead.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // Take over the service's playlist if it holds the same tracks.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // The service has no tracks, so it takes this playlist with auto play off; playback
          // starts only through the steps below.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // Parsed as stopped, or paused on a different playlist: auto play never cuts into running
        // playback nor into a track the user paused on this playlist. Example: paused on this
        // playlist gives false, so nothing restarts.
        boolean canAutoPlay = audioService.isStopped()
            || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
        // An explicit index takes priority; both flags are cleared even when playback was refused,
        // so auto play is tried only once per launch.
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending) {
          if (canAutoPlay) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      playerBound = false;
    }
  };

  /**
   * Connection to the cache service: on connect it switches the service to the shared cache file
   * and then merges in this screen's own cache file, in that order.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.changeFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Radio247906_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // Drops pendingCallback along with the connection.
      cacheBound = false;
      pendingCallback = null;
    }
  };

  /*
   * Blinks the current time while playback is paused.
   */
  private BlinkTimer uiTicker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Does nothing until the time view has been looked up; stopTimeBlink later forces the view
      // visible again.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeBlink ? View.VISIBLE : View.INVISIBLE);
        timeBlink = !timeBlink;
      }
    }
  });

  /*
   * Updates the play progress once a second while playing.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      // Reschedules itself on the seek bar, or on the time view when there is no seek bar, only
      // while the service reports playing, so the ticks stop on their own after pause or stop.
      if (audioService != null) {
        if (seekBar != null) {
          int seekPos = audioService.getPosition();
          // -1 means the service has no position; the seek bar receives -1, which SeekBar clamps
          // to zero, and the time reads 0:00.
          if (seekPos != -1) {
            seekBar.setProgress(seekPos);
            setCurrentTimeText(TimeFormatter.format(seekPos));
          } else {
            seekBar.setProgress(seekPos);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
          return;
        }
        int seekPos = audioService.getPosition();
        if (seekPos != -1) {
          setCurrentTimeText(TimeFormatter.format(seekPos));
        } else {
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(progressRunnable, 1000L);
        }
      }
    }
  };

  /**
   * Builds "title (artist, album, year)", dropping empty parts and dropping the brackets when all
   * three are empty; remote items add a space and the uri, and an untitled item uses its uri
   * alone. The result is wrapped in the listening_to string. Example: title Song, album Best, year
   * 1999 and no artist give Song (Best, 1999).
   */
  private String getShareText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // The title is non-empty here, so a remote item reads title, a space, then the uri.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * The pending fields are set first because the dialogs and permission callbacks only get the
   * request code back, and the track index must come from these fields.
   */
  private void setRingtoneWithPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    // Write access to external storage is required before setRingtone runs.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the system asks for a rationale, the permission is requested only after the user
      // confirms the dialog.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                  // The listener runs after this method returns, so it reads the request code from
                  // the pending field.
                  ActivityCompat.requestPermissions(Radio247906.this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                } else {
                  // Declining forgets the pending request.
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
        return;
      }
      // The answer arrives in onRequestPermissionsResult under requestCode, whose value 1, 2 or 3
      // picks the ringtone type there.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      return;
    }
    // Permission already held: codes 1, 2 and 3 map to ringtone, notification and alarm sound;
    // other codes do nothing.
    switch (requestCode) {
      case 1:
        setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    // Nothing stays pending after the direct path.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks Radio247906_PlaylistManager to load the saved JSON playlist with the given maximum age in
   * milliseconds; the outcome reaches PlaylistManagerReceiver as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.fennenix.maneledemanele.Radio247906.PlaylistManager.action.LOAD", null, this,
        Radio247906_PlaylistManager.class);
    intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247906_playlist.json");
    intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Result path for a station lookup: it clears the lookup state at once, then on the main thread
   * swaps the progress dialog (3) for the track info dialog (2) with its scroll reset to the top.
   */
  void showShoutcastInfo(final AudioItem item, final TrackResult status) {
    infoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // removeDialog discards the managed progress dialog, so the next showDialog(3) rebuilds
          // it through onCreateDialog.
          removeDialog(3);
          setTrackInfo(item, status);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          shouldFetchStationInfo(item.uri);
        }
      });
    }
  }

  /**
   * Applies the shuffle mode to this playlist and to the service's playlist, then stores its name
   * under PLAYLIST_MODE, which getShuffleMode reads first; commit writes synchronously. A null or
   * empty message keeps the change silent, as the options menu uses it.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Repeat goes to the service through setRepeatMode and to this playlist directly; the stored
   * REPEAT_MODE is what PlaylistManagerReceiver applies to each loaded or expanded playlist.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * With a real station status the title gets two line breaks and the current song, and the
   * shoutcast section lists online state, current and unique listeners, peak, maximum and bitrate,
   * one per line. Without one only the item title is shown. Example: title Radio and song Hit give
   * Radio, a blank line, then Hit.
   */
  private void setTrackInfo(AudioItem item, TrackResult status) {
    String shoutcastText;
    // Compared by reference with TrackResult.empty(), the object passed when no lookup was made.
    if (status != null && status != TrackResult.empty()) {
      String newline = System.getProperty("line.separator");
      trackInfoTitle = status.getSongTitle().length() > 0
          ? item.title + newline + newline + status.getSongTitle() : item.title;
      shoutcastText = new StringBuilder()
          .append(getString(status.online != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(newline)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(newline)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(status.peakListeners))).append(newline)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(status.maxListeners))).append(newline)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(status.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    // Artist, album and year are blanked, so onPrepareDialog hides those sections for station
    // info.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Both buttons share one listener, which tells them apart by which; the cancel listener covers
   * the back key and taps outside the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause shows only when the service is playing this playlist, play otherwise; once both views
   * exist exactly one of them is visible.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * False when the cache service is not bound or the name is empty; otherwise it maps the name to
   * the cache path and checks the disk, which is why the cache sync calls it off the main thread.
   */
  private boolean isCachedFileAvailable(String path) {
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getCachedPath(path)).exists();
  }

  /**
   * Refuses a null URL and the URL that last failed, so the info dialog goes straight to an empty
   * station status instead of querying that stream again.
   */
  private boolean shouldFetchStationInfo(String url) {
    return url != null && !url.equals(lastFailedUrl);
  }

  /**
   * From API level M changing system sounds needs the write settings grant; after confirmation
   * this opens that system screen for this package under request code 50, and onActivityResult
   * resumes the chain.
   */
  private void requestWriteSettings(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.fennenix.maneledemanele"));
              startActivityForResult(intent, 50);
            } else {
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
  }

  /*
   * Carries the current position over to a reloaded playlist and hands it to
   * the service.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.ensureInitialized();
        // playlist already points at newPlaylist when this runs, so this asks whether the service
        // holds a different instance; if its tracks differ too, the service keeps its own playlist
        // and nothing is handed over.
        if (!currentPlaylist.matches((Object) playlist)) {
          if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Keeps the service's index when that slot still holds the playing item, otherwise finds
          // the playing item in the new list by item, then by uri. Example: the service's slot 4
          // no longer holds the playing item X and X sits at 2 in the new list, so the index
          // becomes 2.
          int newIndex = currentPlaylist.getCurrentIndex();
          if (newIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              newIndex = newPlaylist.indexOf(currentItem);
              if (newIndex == -1) {
                newIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              newIndex = -1;
            }
          }
          // An item missing from the new list (-1) leaves the new playlist's own index untouched.
          if (newPlaylist.isValidIndex(newIndex)) {
            newPlaylist.setCurrentIndex(newIndex);
          }
        }
        // The new list inherits the service's player state, so screen and service agree on playing
        // or paused.
        newPlaylist.playerState = audioService.getState();
      }
      // Also reached when the service had no playlist at all, which hands this one over as is.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Null or empty messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * -1 means derive the colour from the toolbar theme; if that theme attribute is missing,
   * textColor keeps its earlier value. toolbarTextColor then comes from the toolbar theme's accent
   * lookup, given textColor. SRC_IN tints the icons while keeping their shapes.
   */
  private void applyTextColor(int color) {
    if (color == -1) {
      int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        textColor = color;
      }
    } else {
      textColor = color;
    }
    toolbarTextColor = textColor;
    int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(textColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(textColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks run in order: external storage mounted, playlist present, index valid, not a live
   * stream, and telephony present for ringtones; the first failure shows a long toast. Past them,
   * SetRingtoneService receives the item, the playlist folder and the type.
   */
  private void setRingtone(int trackIndex, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
          }
          // A device without a phone radio cannot take a ringtone, but notification and alarm
          // sounds still go ahead.
          if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
  }

  /**
   * Looks the view up once and keeps it; silently skipped if the layout has no time view.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * The playlist index moves first, even if nothing then plays. Playback starts only when the
   * adapter has an item at the index and the service is bound; trackTitleView is cleared so
   * updatePlayerUi fetches the new title. Without a live connection, the same intent binds again
   * and onServiceConnected refreshes the controls.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      if (!playerBound) {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlayerUi();
    }
  }

  /**
   * statusText keeps the text for the bundle and for the stop check in AudioServiceReceiver.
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

  /**
   * Only ringtone, notification and alarm types have names; any other value throws
   * IllegalArgumentException, so callers pass only those three.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resId;
    if (ringtoneType != RingtoneManager.TYPE_ALARM) {
      switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * Evaluates to radio_event.
   */
  private static String getAnalyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Publishes a fresh playlist spec with the playlist folder, the saved shuffle mode and repeat
   * off, then asks the manager to expand it from the four resource arrays and save the result to
   * the JSON file. The spinner runs until PLAYLIST_EXPANDED or an expanding error arrives, and the
   * receiver then reapplies the saved repeat mode.
   */
  private void refreshPlaylist() {
    Intent intent = new Intent("com.fennenix.maneledemanele.Radio247906.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio247906_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.folder = "Radio247906/radio_playlist_838973_340820_247906";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio247906_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio247906_track_files);
    intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio247906_track_titles);
    intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio247906_track_descriptions);
    intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio247906_track_types);
    intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247906_playlist.json");
    intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls to
   * the listIndex saved by saveListState. Auto play is tried here as well because it needs both
   * the playlist and the service and either may arrive last; the rules match onServiceConnected.
   */
  private void updateAdapter() {
    if (list == null) {
      return;
    }
    if (list.getAdapter() == null) {
      list.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio247906));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Nothing is pending, so the flag is left as it is.
        if (!autoPlayPending) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Holds PLAYLIST_MODE and REPEAT_MODE; saveListState uses the activity's own preferences
   * instead.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.fennenix.maneledemanele.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Order of sources: the stored preference, this playlist, the service, then SEQUENTIAL. A stored
   * name that is no ShuffleMode constant makes valueOf throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      String savedMode = preferences.getString("PLAYLIST_MODE", null);
      if (savedMode != null) {
        shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
      }
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * -1 from findFirstCompletelyVisibleItemPosition, when no row is fully visible, is stored as 0;
   * the player state name and current index are stored too. Nothing is saved before the layout
   * manager exists.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Central gate: the screen shows live player state and accepts player broadcasts only while the
   * service holds a playlist with the same tracks.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Forces the time visible, because the ticker may stop on a hidden tick.
   */
  private void stopTimeBlink() {
    if (uiTicker != null && currentTimeView != null) {
      uiTicker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Below API level M there is no runtime check, so the answer is true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing manager counts as having telephony; only PHONE_TYPE_NONE rules it out.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expands the refresh action view when the menu exists; otherwise sets refreshSpinning so
   * onCreateOptionsMenu shows the spinner later.
   */
  private void showRefreshProgress() {
    boolean startWhenReady;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startWhenReady = false;
    } else {
      startWhenReady = true;
    }
    refreshSpinning = startWhenReady;
  }

  /**
   * Zeroes the seek bar and shows 0:00.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Collapses the spinner and drops any request to show it later.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinning = false;
  }

  /**
   * Acts only while the service holds this playlist. The title is fetched only when trackTitleView
   * is null, which playTrack and onStop arrange, and a progress tick is posted while playing so
   * the time keeps moving.
   */
  private void updatePlayerUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.postDelayed(progressRunnable, 1000L);
        }
      } else {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Hands this playlist to the manager through its static holder, then asks it to write the JSON
   * file.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.fennenix.maneledemanele.Radio247906.PlaylistManager.action.SAVE", null, this,
        Radio247906_PlaylistManager.class);
    intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247906_playlist.json");
    Radio247906_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startTimeBlink() {
    if (uiTicker != null) {
      uiTicker.start();
    }
  }

  @Override
  public final void onTrackClick(int index) {
    // Negative positions are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
   * item id carries the track index; onContextItemSelected reads both back. The ringtone entry
   * also needs telephony.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio247906_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Checks with the "material" key whether the parent screen can be reached.
   */
  @Override
  protected boolean isParentReachable() {
    return parentHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // 50 is the write settings screen opened by requestWriteSettings. The result code is not
    // consulted; canWrite is checked again and, when granted with a request pending, the chain
    // continues with the storage permission step.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play sends the playlist's current index, or 0 without a playlist; pause and stop are plain
   * service actions. Previous and next go through the service while it plays this playlist,
   * otherwise only this playlist's cursor moves and the rows are redrawn.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = list.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null) {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = list.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and confirms with a
        // toast.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the cycle
        // starts from OFF.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // An item id of -1 carries no track index, so the default handling takes it.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Group 6 only opens the progress dialog; its onPrepareDialog starts the lookup for
    // pendingTrackInfoItem.
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          pendingTrackInfoItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    // Groups 1 to 3 check the write settings grant first and then, inside
    // setRingtoneWithPermission, the storage permission.
    switch (groupId) {
      case 1:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, itemId);
          } else {
            requestWriteSettings(1, itemId);
          }
        }
        return true;
      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, itemId);
          } else {
            requestWriteSettings(2, itemId);
          }
        }
        return true;
      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, itemId);
          } else {
            requestWriteSettings(3, itemId);
          }
        }
        return true;
      case 4:
        if (shareAllowed) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              String text = getShareText(audioItem);
              // An empty track text falls back to the station name.
              String shareText = text.length() == 0
                  ? getString(R.string.listening_to, StationNames.getName(this, appNameId)) : text;
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        return true;
      // Group 11 downloads a track and plays it afterwards: a PendingIntent to AudioService
      // carries the track index, playlist id, manager prefix, title and a second PendingIntent
      // that reloads the JSON playlist. The request code is part of a PendingIntent's identity, so
      // distinct codes from IdGenerator.next() keep these apart from earlier ones.
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.fennenix.maneledemanele.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
                Radio247906_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.fennenix.maneledemanele.extra.TITLE", title);
            }
            Intent loadIntent = Radio247906_PlaylistManager.createLoadIntent(this, "Radio247906_playlist.json");
            playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
            // Without a PendingIntent nothing could start playback later, so the download is not
            // started.
            if (service == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service takes the request directly; otherwise a DOWNLOAD intent with
            // AUTOPLAY carries the same PendingIntent.
            if (audioCacheService != null) {
              audioCacheService.startDownload(audioItem.uri, false, true, service);
            } else {
              Intent downloadIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT", service);
              startService(downloadIntent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
        return true;
      // Group 12 downloads without playing; live streams and items that are not downloadable are
      // skipped.
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.downloadFile(audioItem.uri);
              return true;
            }
            Intent downloadIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
        }
        return true;
      // Group 13 cancels a download, and only through a bound cache service.
      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        return true;
      // Groups 14 and 15 both start the chosen track.
      case 14:
      case 15:
        playTrack(itemId);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
      // Groups 16 and 17 pause or stop only when the chosen track is the service's current track
      // on this playlist.
      case 16:
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return true;
        }
        return true;
      case 17:
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return true;
        }
        return true;
      // Group 18 resets saved progress to 0; when the track is current on this playlist it stops
      // playback first. Rows are redrawn only when something changed.
      case 18:
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(itemId), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = list.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      // Group 19 removes the cached file, directly or through a DELETE intent.
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteFromCache(audioItem.uri);
              return true;
            }
            Intent deleteIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
            return true;
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Order matters: controls are inflated and wired before the list, saved state is read before the
   * auto play decision, and the playlist is loaded or built last so updateAdapter finds the list
   * and layout manager.
   */
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio247906_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      // A stub that yields no view is hidden.
      if (stub.inflate() == null) {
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
    list = (RecyclerView) findViewById(R.id.recycler);
    list.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    list.setLayoutManager(layoutManager);
    if (appNameId == -1) {
      appNameId = StationNames.getDefaultNameId(this);
    }
    boolean restoringTrackInfo;
    if (bundle != null) {
      // Keys must match onSaveInstanceState; a pending lookup counts as showing track info for the
      // load age chosen below.
      restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastFailedUrl = bundle.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
      needRefresh = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    } else {
      fromNotification = false;
    }
    // Auto play only on a fresh launch that did not come from a notification; otherwise the
    // intent's track index is dropped, so recreation or a notification tap does not restart
    // playback.
    autoPlayPending = bundle == null && !fromNotification;
    if (!autoPlayPending) {
      autoPlayTrack = -1;
    }
    // Manager idle: an expandable playlist is loaded from its JSON file with a one-day maximum age
    // (86400000 ms), or 0 when track info was open or being fetched; other playlists are built
    // straight from the resource arrays and shown.
    if (!Radio247906_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio247906_track_types,
          R.array.Radio247906_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio247906/radio_playlist_838973_340820_247906";
        Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Radio247906_track_files,
            R.array.Radio247906_track_titles,
            R.array.Radio247906_track_descriptions,
            R.array.Radio247906_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.id = getClass().getName();
        playlist = trackBuilder.build();
        updateAdapter();
      }
    } else {
      // Manager busy: its broadcast will deliver the playlist, so a fresh start only recomputes
      // the flags, and the spinner shows during expansion.
      if (bundle == null) {
        needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio247906_track_types,
            R.array.Radio247906_track_files);
      }
      if (Radio247906_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // Rotation at creation time.
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      rotation = defaultDisplay.getRotation();
    }
    // -1 derives the colours from the toolbar theme until onToolbarSwatchReady supplies a title
    // colour.
    applyTextColor(-1);
  }

  /**
   * Dialog 2 is the track info, dialog 3 the lookup progress; as managed dialogs both are filled
   * or started by onPrepareDialog each time they are shown.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
      case 3: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        // Cancelling stops the lookup and removes the dialog, so a later lookup builds a new one.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Share is pinned to the toolbar when shareVisible is set and removed otherwise; the refresh
   * item stays only with needRefresh, and a spinner requested earlier is shown now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Cancels any running lookup with interruption and drops the service reference.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      // Only a toast answers this entry.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // Saves the scroll position before expanding so updateAdapter can restore it afterwards.
        saveListState();
        refreshPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        // The repeat entries need a playlist; without one the base class handles the item.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      // Prefers the service's now-playing text unless it is the no_track placeholder and adds the
      // uri for remote items; otherwise uses the playlist's current item, and finally the station
      // name.
      case R.id.share: {
        String text = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = getShareText(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
            ? getString(R.string.listening_to, StationNames.getName(this, appNameId)) : text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      // The shuffle entries report unhandled, so the base class also sees them.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stores list position and player state on each pause.
    saveListState();
    configChanging = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each of the artist, album, year, shoutcast and description sections shows its heading,
    // divider and text only when its string is non-empty.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Restore the scroll position once the dialog is laid out.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Live streams go to the station lookup unless their URL failed before, in which case the
      // empty status is shown at once; assets are opened through the asset manager, and other
      // items go to RemoteInfoTask.
      final AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (shouldFetchStationInfo(item.uri)) {
            pendingTrackInfoItem = item;
            StreamInfoTask task = new StreamInfoTask(new Radio247906_StreamInfoListener(this, item));
            infoTask = task;
            task.execute(new String[]{item.uri});
            return;
          }
          showShoutcastInfo(item, TrackResult.empty());
          return;
        }
        pendingTrackInfoItem = item;
        TrackInfoCallback listener = new Radio247906_TrackInfoListener(this, item);
        if (item.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(listener);
          infoTask = task;
          try {
            String url = item.uri;
            String folder = (playlist != null) ? playlist.folder : null;
            // Example: folder F and uri a.mp3 give F/a.mp3; a null or empty folder leaves the uri
            // alone.
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            infoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
              handler.post(new Radio247906_ShowItemInfo(this, item));
            }
            return;
          }
        }
        RemoteInfoTask task = new RemoteInfoTask(listener);
        infoTask = task;
        task.execute(new String[]{item.uri});
        return;
      }
      // No item to look up, so an error is posted instead.
      if (handler != null) {
        handler.post(new Radio247906_TrackInfoError(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1 to 3 are the storage requests from setRingtoneWithPermission; only the first grant
    // result is read since one permission was asked. The pending fields are cleared whatever the
    // outcome.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On return to an expandable screen, an EXPANDED status expands again and SAVED reloads with a
    // one-day age; other statuses change nothing.
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Radio247906_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change; onPause clears it.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // The pending item is written only when non-null, and the scroll offset only while the dialog
    // is showing; otherwise onCreate reads 0.
    if (pendingTrackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    bundle.putString("LastBad7Html", lastFailedUrl);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    bundle.putBoolean("NeedRefreshAction", needRefresh);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Binds with a START intent and BIND_AUTO_CREATE, which creates the service if needed, then
    // registers the player, ringtone and playlist receivers once each until onStop.
    playbackMode = PodcastPreferences.getPlayerType(this);
    if (!playerBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.fennenix.maneledemanele.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.broadcast.STATE_CHANGED");
      filter.addAction("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED");
      filter.addAction("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED");
      filter.addAction("com.fennenix.maneledemanele.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.Radio247906.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.fennenix.maneledemanele.Radio247906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.fennenix.maneledemanele.Radio247906.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.fennenix.maneledemanele.Radio247906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.fennenix.maneledemanele.Radio247906.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Refreshes the controls from a service that is already bound.
    updatePlayerUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Saves the playlist unless the manager is already saving or expanding it.
    if (playlistExpandable && !Radio247906_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinds only a connection that was made.
    if (playerBound) {
      unbindService(playerConnection);
      playerBound = false;
      bindRequested = false;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so the next start looks them up again and refetches the title.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    // -1 means no swatch; the title colour goes to applyTextColor, where -1 again means
    // theme-derived.
    if (swatchColor != -1) {
      controlsBackgroundColor = swatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyTextColor(titleColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Receiver for SetRingtoneService results, registered in onStart.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.fennenix.maneledemanele.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.fennenix.maneledemanele.Radio247906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it compares the service's playlist with the
        // previous one.
        boolean shareWithService = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // REPEAT_MODE defaults to OFF, and getShuffleMode supplies the shuffle mode.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
            getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio247906_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          // Each load takes repeat from the saved REPEAT_MODE and shuffle from getShuffleMode,
          // whatever the saved file held.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateAdapter();
          // Saves the loaded playlist with the modes just applied.
          savePlaylist();
          if (shareWithService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlayerUi();
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }
        return;
      }
      // Nothing was saved, so the playlist is expanded from resources.
      if ("com.fennenix.maneledemanele.Radio247906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        refreshPlaylist();
        return;
      }
      // Same steps as loading but without saving, since refreshPlaylist asked for a save after
      // expanding; the spinner is hidden even when no playlist came back.
      if ("com.fennenix.maneledemanele.Radio247906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean shareWithService = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
            getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Radio247906_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateAdapter();
          if (shareWithService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshAction();
        return;
      }
      // Only ERROR gets through; an expanding error hides the spinner, while loading and saving
      // errors change nothing on screen.
      if (!"com.fennenix.maneledemanele.Radio247906.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.fennenix.maneledemanele.Radio247906.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusExtra = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");
        if (statusExtra != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Turns player broadcasts into control updates.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Only handle updates while this playlist is the active one.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      // Preparing shows the title, the pause button and zeroed progress; Stopped resets progress
      // and shows play; Playing restarts the progress ticks; Paused starts the blink.
      if ("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
        String newState = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");
        intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(newState)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopTimeBlink();
            // Keeps the no_track placeholder but blanks any other title after a stop.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;
          default:
            break;
        }
        // Rows are redrawn after each state change so their per-track state matches.
        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra defaults to 0.
          int seekPos = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTimeText(TimeFormatter.format(seekPos));
          return;
        }
        int seekPos = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
        setCurrentTimeText(TimeFormatter.format(seekPos));
        return;
      }
      // Empty or null text becomes no_track; non-empty text is blanked while stopped unless the
      // title already shows the placeholder.
      if ("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String trackTitle = intent.getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");
        if (trackTitle != null && trackTitle.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            trackTitle = "";
          }
        } else {
          trackTitle = getString(R.string.no_track);
        }
        setTrackTitle(trackTitle);
        return;
      }
      // An ERROR broadcast with a message replaces the title.
      if (!"com.fennenix.maneledemanele.broadcast.TRACK_CHANGED".equals(action)
          && "com.fennenix.maneledemanele.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /*
   * Brings the cache states of the playlist's tracks in line with the files on
   * disk and the player's state.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Runs off the main thread against the bound services: Wi-Fi decides whether cached files
     * count as usable, and any connection whether queued downloads may start. Each loop checks
     * isCancelled per pass, so onStop's cancel ends it early.
     */
    @Override
    protected final Boolean doInBackground(Void... args) {
      boolean changed = false;
      if (playlist != null && audioCacheService != null) {
        boolean cacheAllowed = NetworkState.isWifi();
        boolean downloadAllowed = NetworkState.isConnected();
        if (audioService != null) {
          boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service plays another playlist, the current item is AudioItem.empty().
          AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String url = item.uri;
            boolean currentTrack = item.isSameAs(currentItem);
            if (audioCacheService.isTracked(url)) {
              CacheItem cacheItem = audioCacheService.getCacheItem(url);
              // Example: a completed file seen off Wi-Fi is marked incomplete; a DOWNLOADED entry
              // becomes completed when its file is usable, and NONE otherwise.
              if (cacheItem.completed) {
                if (!(cacheAllowed && isCachedFileAvailable(cacheItem.fileName))) {
                  audioCacheService.setCompleted(url, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (cacheAllowed && isCachedFileAvailable(cacheItem.fileName)) {
                  audioCacheService.setCompleted(url, true);
                } else {
                  audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              // Queued downloads start only when connected and the item is downloadable and not
              // live; a PLAYING or STREAMING mark on a track that is not current here becomes
              // STOPPED.
              if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  audioCacheService.downloadFile(item.uri);
                }
              } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                  && (!playingThis || !currentTrack)) {
                audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The current track gets STREAMING, PLAYING or PAUSED from the service; a current
            // track that is neither playing nor paused keeps its state.
            if (playingThis && currentTrack) {
              CacheItem.CacheState playState;
              if (audioService.isPlaying()) {
                if (audioService.isStreaming()) {
                  playState = CacheItem.CacheState.STREAMING;
                } else {
                  playState = CacheItem.CacheState.PLAYING;
                }
              } else {
                if (!audioService.isPaused()) {
                  continue;
                }
                playState = CacheItem.CacheState.PAUSED;
              }
              audioCacheService.setStatus(url, playState);
              changed = true;
            }
          }
        } else {
          // Without the player service only the completion fixes run.
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String url = item.uri;
            if (audioCacheService.isTracked(url)) {
              CacheItem cacheItem = audioCacheService.getCacheItem(url);
              if (cacheItem.completed) {
                if (cacheAllowed && isCachedFileAvailable(cacheItem.fileName)) {
                  continue;
                }
                audioCacheService.setCompleted(url, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (cacheAllowed && isCachedFileAvailable(cacheItem.fileName)) {
                  audioCacheService.setCompleted(url, true);
                } else {
                  audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Boolean changed) {
      // Rows are redrawn only when something changed and the task was not cancelled.
      if (!isCancelled() && changed && list != null) {
        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}

/*
 * Shows one radio playlist as a scrolling list with play, pause and stop controls, and drives
 * playback through a bound AudioService, which reports state, position, now-playing text and
 * errors back through local broadcasts. The playlist is either built at once from four resource
 * arrays or, when Playlist.isExpandable says so, loaded or expanded by the
 * Radio247909_PlaylistManager service, which hands it back through its static current playlist and
 * a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. The playlist field is shared by the lifecycle
 * methods, the service connection, the receivers and the per-track context-menu actions: track
 * info fetched by async tasks into managed dialogs, ringtone, notification and alarm sounds behind
 * a permission flow, sharing and cache downloads. onStart binds the service and registers the
 * receivers and onStop undoes both. A requested autoplay runs once, from whichever of
 * setupRecycler or onServiceConnected first sees both a playlist and a service.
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
 * setupRecycler passes this activity three times to PlaylistAdapter, which is how row taps reach
 * onTrackClick and long presses reach onCreateTrackContextMenu; the playback buttons reach onClick
 * through the setOnClickListener calls in onCreate.
 */
public class Radio247909 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    //
    // Constants

    private static final int REQUEST_RINGTONE_CHECK_PERMISSION = 1;

    /**
     * The codes 1 (ringtone), 2 (notification) and 3 (alarm) serve twice: as the requestCode given
     * to ActivityCompat.requestPermissions and as the value kept in pendingRequestCode across
     * dialogs, so requestRingtonePermissionAndSet and onRequestPermissionsResult can map each back
     * to a RingtoneManager type.
     */
    private static final int REQUEST_NOTIFICATION_CHECK_PERMISSION = 2;

    private static final int REQUEST_ALARM_CHECK_PERMISSION = 3;

    /**
     * Kept apart from the codes 1 to 3 so onActivityResult can recognise the return from the
     * system write-settings screen and resume the pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog: this one displays the collected track-info fields, while
     * DIALOG_TRACK_INFO_TASK is the progress dialog whose onPrepareDialog starts the fetch that
     * later opens this one through showTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_TRACK_INFO_TASK = 3;

    /**
     * Context-menu constants are used as menu group ids, with the track index as the item id;
     * onContextItemSelected switches on getGroupId and reads the track from getItemId. Example:
     * "Set alarm sound" on row 4 is added as group 3, item 4.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;

    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;

    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;

    private static final int CONTEXT_MENU_SHARE = 4;

    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_DOWNLOAD_FILE_AND_PLAY = 11;

    private static final int CONTEXT_MENU_TRACK_DOWNLOAD = 12;

    private static final int CONTEXT_MENU_TRACK_DELETE = 13;

    private static final int CONTEXT_MENU_PLAY = 14;

    private static final int CONTEXT_MENU_PLAY_NOW = 15;

    private static final int CONTEXT_MENU_PAUSE = 16;

    private static final int CONTEXT_MENU_STOP = 17;

    private static final int CONTEXT_MENU_TRACK_RESET = 18;

    private static final int CONTEXT_MENU_TRACK_DELETE_FILE = 19;

    /** Player type used by the audio service for radio playback. */
    private static final int PLAYER_TYPE_RADIO = 3;

    //
    // Common vars

    private AudioService audioService;

    /**
     * Set only by CacheServiceConnection. While it is null the download and delete-file actions
     * fall back to starting AudioCacheService with an intent, and CacheSyncTask skips its
     * per-track checks.
     */
    private AudioCacheService audioCacheService;

    /**
     * Created in onCreate; savePlaybackState reads the first fully visible row from it and
     * setupRecycler scrolls it back to that saved row.
     */
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;


    //
    // Primitive vars

    int accentColor = -1;

    /**
     * pendingRequestCode and pendingTrackIndex carry one ringtone request across the explanation
     * dialogs, the permission prompt and the system settings screen; -1 means nothing is pending,
     * and every result, refusal or cancel resets both.
     */
    private int pendingRequestCode = -1;

    private int pendingTrackIndex = -1;

    private int toolbarColor;

    /**
     * Used to tint the playback icons, the title and the time; applyThemeColor overwrites it from
     * the toolbar theme or the toolbar swatch, and tintColor is derived from it there.
     */
    private int textColor = -536870913;

    private int tintColor = -536870913;

    /**
     * Set by the connection callbacks; onStop unbinds only while it is true. bindRequested covers
     * the gap between bindService and onServiceConnected, so onStart does not bind a second time
     * while a bind is under way.
     */
    private boolean audioServiceBound = false;

    private boolean cacheBound;

    private boolean bindRequested = false;

    /** Indicates whether the main playlist can be used in a "Set Ringtone" menu item. */
    private boolean canSetRingtone = false;

    /** Indicates whether the main playlist can be used in a "Set Notification Sound" menu item. */
    private boolean canSetNotificationSound = false;

    /** Indicates whether the main playlist can be used in a "Set Alarm Sound" menu item. */
    private boolean canSetAlarmSound = false;

    /** Indicates that the user is permitted to share a track from the list. */
    private boolean canShare = true;

    /** Indicates whether to show the Share action in the toolbar. */
    private boolean showShareAction = true;

    /**
     * Visibility the blink runnable applies on its next tick; it flips after every tick.
     */
    private boolean timeVisible = false;

    /**
     * True when the playlist comes from the manager service instead of straight from resources; it
     * gates the save in onStop and the reload in onRestart, and survives recreation through the
     * instance-state bundle.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch that did not come from a notification; cleared once autoplay has
     * been attempted, so the first track is started at most once per launch.
     */
    private boolean autoPlayPending;

    /**
     * Display rotation recorded in onCreate from the default display.
     */
    private int rotationIndex = -1;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared by onPause.
     */
    private boolean retainedInstance;

    /**
     * Decides in onCreateOptionsMenu whether the Refresh item stays in the menu; onCreate sets it
     * whenever the playlist is expandable, and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Set by showRefreshMenu when the Refresh item does not exist yet, so onCreateOptionsMenu can
     * start the progress once it does; hideRefreshMenu clears it and the bundle carries it across
     * recreation.
     */
    private boolean startProgressOnReady;


    /**
     * True while the track-info dialog is up; saved in the bundle and cleared by the dialog's OK
     * and cancel handlers.
     */
    boolean showingTrackInfo;


    private static boolean enabledFlag = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable queries it
     * with "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    /**
     * Always yields "radio_event": the fixed word is lower-cased and given the suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247909_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted by
     * showTrackInfo and onPrepareDialog run on the UI thread, where dialogs may be shown and
     * removed.
     */
    private final Handler handler = new Handler();

    /**
     * Before Android 6.0 (API 23) writing system settings needed no runtime grant, so older
     * devices always pass this check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false, which hides the "Set ringtone" item and blocks that
     * sound type in setRingtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step of the ringtone flow on API 23 and later: remembers the request, explains why,
     * and on OK opens the system write-settings screen. Its return comes through onActivityResult
     * with REQUEST_WRITE_SETTINGS, which continues with requestRingtonePermissionAndSet; Cancel or
     * dismissing the dialog drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The URI names this app's package so the settings screen opens on
                            // this app's own toggle.
                            intent.setData(Uri.parse("package:com.fennenix.maneledemanele"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Dismissed dialog
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Second step of the ringtone flow: with external-storage write permission already held the
     * sound is set at once and the pending pair cleared; otherwise the permission is requested,
     * after an explanation dialog when Android asks for a rationale. The requestCode doubles as
     * the permission request code, so the answer in onRequestPermissionsResult tells which sound
     * type to set.
     */
    private void requestRingtonePermissionAndSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode was set to this call's requestCode on
                                    // entry and is read when the user taps OK, after this method
                                    // has returned.
                                    ActivityCompat.requestPermissions(Radio247909.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Example: requestCode 2 with track 5 sets track 5 as the notification sound. Any
            // other code sets nothing but still clears the pending pair.
            switch (requestCode) {
                case REQUEST_RINGTONE_CHECK_PERMISSION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_CHECK_PERMISSION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_CHECK_PERMISSION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    /** Connection to the audio service that plays the playlist. */
    private class AudioServiceConnection implements ServiceConnection {
        /**
         * Runs when bindService succeeds: stores the service, refreshes the controls, resumes
         * blinking for a paused track of this playlist, reconciles playlists and then performs any
         * pending autoplay. If the service already holds a non-empty copy of this playlist, that
         * copy is adopted so the current index and state match what is playing; if it holds
         * nothing or an empty list, it receives ours; a different non-empty playlist is left
         * alone.
         */
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            audioServiceBound = true;
            hasTimeDisplay();
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Taking the service's instance makes later edits, such as setShuffleMode,
                        // reach the object the service plays from; the adapter is switched to that
                        // same instance.
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // An explicit autoPlayTrack takes precedence over autoPlayPending. Both are
                // cleared so autoplay happens once. As in setupRecycler, it runs only while the
                // service is stopped, or is paused on another playlist.
                final boolean canAutoPlay = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // autoPlayTrack can be 0 or more only when onCreate left autoPlayPending true,
                // since onCreate resets it to -1 otherwise. Example: a fresh launch with
                // AutoPlayTrack 4 while the service is stopped plays track 4; with the service
                // playing, the request is dropped but still cleared.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioServiceBound = false;
        }
    }

    /** Connection to the audio cache service. */
    private class CacheServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.changeFile(AUDIO_CACHE_FILENAME);
            audioCacheService.loadAndMerge(CACHE_FILENAME);
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheTask = null;
            isCacheEnabled();
        }
    }


    /**
     * Each connection object is created once per activity, so the same instance reaches both
     * bindService and unbindService, which Android requires to match the two calls.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection();

    private ServiceConnection cacheConnection = new CacheServiceConnection();


    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioCacheBinding cacheTask;

    /**
     * Inflated by onCreateDialog, filled by onPrepareDialog each time the info dialog shows, and
     * read by onSaveInstanceState for the description's scroll offset.
     */
    private View trackInfoView;

    /**
     * Null until built from resources or delivered by the playlist manager; onServiceConnected may
     * swap it for the service's own instance.
     */
    private Playlist playlist;

    /**
     * Writes three values into the activity's private preferences: the first completely visible
     * row (0 when none is, as with an empty list) and, when a playlist exists, the player state
     * name and current index. setupRecycler reads the row back to restore the scroll; nothing is
     * written before onCreate sets layoutManager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save the listIndex to preferences
            int firstItemVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemVisible == RecyclerView.NO_POSITION) {
                firstItemVisible = 0;
            }
            // getPreferences uses a file private to this activity, separate from the named file of
            // getPrefs that holds the shuffle and repeat modes.
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt(LIST_INDEX, firstItemVisible);

                    // Save the playback state
                    if (playlist != null) {
                        e.putString(PLAYER_STATE, playlist.playerState.name());
                        e.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause returns
                    // or the refresh action starts expandPlaylist.
                    e.commit();
                }
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, read back whenever a playlist
     * is built, expanded or loaded.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fennenix.maneledemanele.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE is read first. Without it, the playlist, the service and then
     * SEQUENTIAL are used, in that order.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final SharedPreferences prefs = getPrefs();
        final String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException for a name that is not a ShuffleMode constant;
        // setShuffleMode only writes mode.name().
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            // If the playlist has a saved shuffle mode, return that
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            // Else if the playlist has not been loaded, check the AudioService
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            // Else return the default shuffle mode
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The activity's playlist and the service's may be different objects, so both receive the mode
     * before it is persisted. A null or empty message shows no toast; the options-menu items pass
     * null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike the shuffle mode, the service gets the repeat mode through its own setter. The saved
     * REPEAT_MODE is applied to every playlist that arrives through PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /** Hands the loaded playlist to the audio service, keeping its current track and state. */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without both a service and a loaded playlist; when the service has no
        // playlist at all, the loaded one is handed over directly.
        if (audioService != null && loadedPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist does not match the activity's current one but is the
                // same list, the service's position is carried over. Its current index is kept if
                // that row is the service's current item; otherwise the loaded list is searched by
                // item, then by URI. Example: service index 3, but the item playing is X, which
                // sits at index 5 in the reloaded list: indexOf gives 5.
                if (!servicePlaylist.matches(playlist)) {
                    // The service plays another playlist, so it keeps that one and receives
                    // nothing.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or past the end leaves the loaded playlist's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied whenever the service has a playlist, including one matching
                // the current playlist.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * This is false whenever the service or playlist is missing. Playlist identity is decided by
     * isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * False for a null or empty name and while no cache service is bound; otherwise checks the
     * file at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null
            && fileName != null
            && fileName.length() > 0
            && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    private static String formatTime(int msecTime) {
        return TimeFormatter.format(msecTime);
    }

    /**
     * Fixed at false; the seekBar field is only looked up by resetProgress.
     */
    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasTitleDisplay() {
        return true;
    }

    /**
     * Caching is off, so every setAutoPlay(isCacheEnabled()) passes false.
     */
    private static boolean isCacheEnabled() {
        return false;
    }


    /**
     * Track index from the AUTO_PLAY_TRACK intent extra; -1 means none, and onCreate clears it
     * unless autoplay is pending.
     */
    private int autoPlayTrack = -1;

    // Blinks the time display while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(
        new Runnable() {
            // Each tick applies timeVisible and then flips it: starting false, the first tick
            // hides the time and the second shows it. stopBlinking stops the timer and forces the
            // view visible.
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        }
    );

    /** Displays the current playback time. */
    private TextView timeCurrentView;

    /**
     * Looked up lazily by setTrackTitle; onStop and playTrack null it so the next lookup or
     * refreshPlaybackUi writes the title again.
     */
    private TextView trackTitleView;

    private SeekBar seekBar;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Shows the service's position once a second while playing; it reposts itself only when
     * isPlaying is true, so the loop ends on its own after a pause or stop. A position of -1 shows
     * "0:00". Example: position 75000 ms is formatted by TimeFormatter and the next update is
     * queued 1000 ms later.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msecTime = audioService.getPosition();
                    if (msecTime != -1) {
                        seekBar.setProgress(msecTime);
                        setTimeText(formatTime(msecTime));
                    } else {
                        seekBar.setProgress(msecTime);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    hasTimeDisplay();
                    int msecTime = audioService.getPosition();
                    if (msecTime != -1) {
                        setTimeText(formatTime(msecTime));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Non-null only when onCreateOptionsMenu kept the Refresh item; showRefreshMenu and
     * hideRefreshMenu expand and collapse it as the progress indicator.
     */
    private MenuItem refreshMenuItem;

    /**
     * One toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Local broadcasts stay inside the app's process; the three receivers are registered through
     * it in onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Asks the playlist manager to load the saved JSON playlist, passing how old it may be. The
     * manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver turns into an expandPlaylist call.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        final Intent intent = new Intent("com.fennenix.maneledemanele.Radio247909.PlaylistManager.action.LOAD",
            null, this, Radio247909_PlaylistManager.class);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * False for null and for the URI held in lastBadHtml; onPrepareDialog then skips the stream
     * fetch for that URI and shows an empty result.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The track-info fields are filled by showTrackInfo, shown by onPrepareDialog and carried
     * across recreation by onSaveInstanceState and onCreate; an empty value hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog waits, and saved under
     * GETTING_TRACK_INFO so onCreate can tell a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task; cancelled by the progress dialog's cancel handler and by onDestroy, and
     * cleared by showTrackInfo.
     */
    InfoTask pendingTask;
    volatile String lastBadHtml;
    int trackInfoScrollY;


    /**
     * Keys for the instance-state bundle written by onSaveInstanceState and read by onCreate.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String LAST_BAD7_HTML = "LastBad7Html";

    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String START_PROGRESS_ON_READY = "StartProgressWhenActionReady";


    //
    // Methods

    @Override
    public void onTrackClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored; any other tap plays
        // that row through playTrack.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu with the action as group id and the row as item id. An invalid
     * index or missing playlist leaves the menu empty; a null item only loses the title header and
     * the track-info entry. Ringtone needs both canSetRingtone and a phone, the other sound types
     * only their flags.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasPhoneService()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(CONTEXT_MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * -1 means no swatch colour: the text colour then comes from the toolbar theme, or keeps its
     * previous value when no toolbar theme attribute is set. tintColor is the theme's accent
     * colour computed with textColor as the extra argument. Play, pause, stop, title and time all
     * get textColor.
     */
    private void applyThemeColor(int swatchColor) {
        if (swatchColor == -1) {
            final int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                textColor = swatchColor;
            }
        } else {
            textColor = swatchColor;
        }
        tintColor = textColor;
        final int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
        }
        ImageView b = (ImageView) findViewById(R.id.play);
        if (b != null) {
            b.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        b = (ImageView) findViewById(R.id.pause);
        if (b != null) {
            b.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(textColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(textColor);
        }
        b = (ImageView) findViewById(R.id.stop);
        if (b != null) {
            b.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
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

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                startIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intentPrev = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intentPrev);
            } else {
                if (playlist !=  null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist !=  null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the toggle always lands on one of
            // the two modes.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or a null repeat mode counts as OFF, so the first tap turns on
            // ONE_TRACK; further taps go to ALL_TRACKS and back to OFF.
            final Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean canPlay;
        final int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        final int group = item.getGroupId();
        switch (group) {
            // showDialog builds the progress dialog, and its onPrepareDialog starts the fetch for
            // pendingItem; the result reaches showTrackInfo.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(DIALOG_TRACK_INFO_TASK);
                    }
                }
                return true;
            // On API 23 and later the write-settings grant comes first, then the storage
            // permission; each step carries the group's request code and the track index.
            case CONTEXT_MENU_SET_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermissionAndSet(REQUEST_RINGTONE_CHECK_PERMISSION, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_CHECK_PERMISSION, id);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermissionAndSet(REQUEST_NOTIFICATION_CHECK_PERMISSION, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_CHECK_PERMISSION, id);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermissionAndSet(REQUEST_ALARM_CHECK_PERMISSION, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_CHECK_PERMISSION, id);
                    }
                    return true;
                }
                break;
            // Shares a text/plain message describing the chosen row; a missing playlist or row
            // shows an error toast and falls through to the final return true.
            case CONTEXT_MENU_SHARE:
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(id);
                        if (playItem != null) {
                            String message = buildNowPlayingText(playItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Downloads the row and plays it when done; live streams and rows that are not
            // downloadable are skipped. The play intent carries the track index, player type,
            // playlist id, manager action prefix, title and a PendingIntent wrapping the manager's
            // load request.
            case CONTEXT_MENU_DOWNLOAD_FILE_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
                        break;
                    }

                    // Android treats PendingIntents with the same request code and equal intents
                    // (extras not compared) as one, so the play intent gets its own IdGenerator
                    // number and the load intent another.
                    final int requestCode = IdGenerator.next();

                    // Compose an intent to let the service reload the playlist and start
                    // the selected track once it is downloaded
                    final Playlist loadPlaylist = playlist;
                    final String title = selectedItem.title;
                    final Intent playIntent = new Intent("com.fennenix.maneledemanele.audio.action.PLAY", null,
                        this, AudioService.class);
                    playIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", id);
                    playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    if (loadPlaylist != null) {
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID", loadPlaylist.id);
                    }
                    playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio247909_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.TITLE", title);
                    }

                    // createLoadIntent builds the manager's load request for PLAYLIST_FILENAME;
                    // wrapped in a PendingIntent the service can fire it later.
                    final Intent loadIntent =
                        Radio247909_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    final PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                        requestCode, playIntent, 0);

                    // Start the download and play once it completes
                    if (pendingPlayIntent != null) {
                        // A bound cache service is called directly; otherwise AudioCacheService is
                        // started with a DOWNLOAD intent carrying the same URI, autoplay flag and
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(
                                selectedItem.uri, false, true, pendingPlayIntent);
                        } else {
                            final Intent startDownloadIntent = new Intent(
                                "com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            startDownloadIntent.putExtra(
                                "com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
                            startDownloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
                            startDownloadIntent.putExtra(
                                "com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(startDownloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    Toast.makeText(this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                    return true;
                }
                break;
            // Download without playback: the fallback intent sets AUTOPLAY false and carries no
            // play intent.
            case CONTEXT_MENU_TRACK_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent(
                            "com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancels the row's download only while the cache service is bound; there is no intent
            // fallback here.
            case CONTEXT_MENU_TRACK_DELETE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            // Both play entries start the row through playTrack, which also moves the playlist
            // cursor.
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_NOW:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track; autoplay is switched off first.
            case CONTEXT_MENU_PAUSE:
                canPlay = (audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(id));
                if (canPlay) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case CONTEXT_MENU_STOP:
                canPlay = (audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(id));
                if (canPlay) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // For the current track of this playlist the playback is stopped and, with a bound
            // cache service, its saved progress reset to 0; for any other row only the progress is
            // reset, which needs the cache service. The list is redrawn after either.
            case CONTEXT_MENU_TRACK_RESET:
                boolean cacheChanged = false;
                if (audioService != null && playlist != null) {
                    canPlay = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id);
                    if (canPlay) {
                        // Reset the player to the beginning of this track
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        cacheChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        cacheChanged = true;
                    }
                    if (cacheChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case CONTEXT_MENU_TRACK_DELETE_FILE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(selectedItem.uri);
                            return true;
                        } else {
                            final Intent delIntent = new Intent(
                                "com.fennenix.maneledemanele.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            delIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
                            startService(delIntent);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio247909_activity_title);

        // Inflate the radio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub in audio_main is replaced by radio_controls; View.NO_ID keeps the inflated
        // layout's own id instead of overriding it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View listView = stub.inflate();
            if (listView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Assign the button listeners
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

        // Initialize the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes cannot alter the RecyclerView's own size, which lets it skip measuring
        // itself again on row updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Determine the default accent color
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultNameId(this);
        }

        // Init variables
        boolean showingTrackInfo = false;
        // gettingTrackInfo becomes true when a fetch was in progress at save time; with
        // showingTrackInfo it decides the playlist's maximum age below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // The chained assignment restores both the field and the local used below.
            this.showingTrackInfo = showingTrackInfo =
                savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);

            this.pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            // Get the track info field text
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Restore the track title view if it's showing
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean(START_PROGRESS_ON_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // The calling activity may ask us to autoplay a track
        final Intent intent = getIntent();
        // Set from the FROM_NOTIFICATION extra.
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        // Example: a launcher start has no bundle and no notification flag, so autoplay is
        // pending; a rotation restores a bundle, so the flag is false and autoPlayTrack is reset
        // to -1, and recreation does not restart playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        if (!autoPlayPending) {
            autoPlayTrack = -1;
        }

        // Load the playlist
        if (!Radio247909_PlaylistManager.isLoadingOrExpanding(this)) {
            // The isExpandable result decides the load path. When true, the playlist arrives later
            // from the manager service through PLAYLIST_LOADED. When false, it is built
            // synchronously from the resource arrays below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio247909_track_types,
                R.array.Radio247909_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // The saved playlist may be 24 hours old (1000 × 60 × 60 × 24 = 86,400,000 ms)
                // unless a track-info dialog was showing or being fetched when state was saved;
                // then 0 is passed.
                long maxAgeMillisecs = (!this.showingTrackInfo && !(showingTrackInfo || gettingTrackInfo))
                    ? (1000L * 60L * 60L * 24L)
                    : 0L;
                // Load and expand if expired
                loadPlaylist(maxAgeMillisecs);
            }
            // Else build the playlist from the resources
            else {
                // Both this path and expandPlaylist set folder DIRECTORY_PATH, AUTOMATIC source,
                // the saved shuffle mode, repeat OFF and the class name as id.
                final Playlist.PlaylistExpander builder
                    = new Playlist.PlaylistExpander(this);
                builder.folder = DIRECTORY_PATH;
                final Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                    R.array.Radio247909_track_files,
                    R.array.Radio247909_track_titles,
                    R.array.Radio247909_track_descriptions,
                    R.array.Radio247909_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                setupRecycler();
            }
        } else {
            // The manager is already loading or expanding, as after recreation mid-load, so no new
            // request starts and its result arrives through the receiver. The expandable flag is
            // recomputed only on a fresh start, since a restore already read it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio247909_track_types,
                    R.array.Radio247909_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the playlist is being expanded, show the refresh in progress
            if (Radio247909_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet, so showRefreshMenu defers the progress through
                // startProgressOnReady.
                showRefreshMenu();
            }
        }

        // Make sure the volume controls are set to the STREAM_MUSIC level
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotationIndex = display.getRotation();
        }

        // Set the default theme color
        applyThemeColor(-1);
    }

    /**
     * The JSON file the manager loads, saves and expands into.
     */
    private static final String PLAYLIST_FILENAME = "Radio247909_playlist.json";

    private static final String CACHE_FILENAME = "Radio247909_cache.dat";

    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Assigned as each playlist's folder; onPrepareDialog prefixes it to asset file names and
     * setRingtone passes it to SetRingtoneService.
     */
    private static final String DIRECTORY_PATH = "Radio247909/radio_playlist_838973_340820_247909";

    /**
     * Keys in the activity's private preferences written by savePlaybackState.
     */
    private static final String CURRENT_TRACK = "currentTrack";

    private static final String LIST_INDEX = "listIndex";

    private static final String PLAYER_STATE = "playerState";

    private static final String FROM_NOTIFICATION = "fromNotification";

    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static final String STATUS_TEXT = "StatusText";

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_TASK:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_TASK);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }
        return (dialog != null) ? dialog : super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the ActionBar menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Make the Share action visible or not
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep the Refresh action only when the playlist can be refreshed
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Resume the refresh progress if it was requested before the menu existed
            if (startProgressOnReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancel the track info task
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean HANDLED = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(Radio247909.this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            // Save any necessary state stuff
            savePlaybackState();
            // Refresh the playlist
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            } else {
                HANDLED = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            } else {
                HANDLED = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            } else {
                HANDLED = false;
            }
        } else if (id == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            HANDLED = false;
        } else if (id == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            HANDLED = false;
        } else if (id == R.id.share) {
            String message = "";
            String station;
            // Example: now-playing text "Song" on a remote item gives the listening_to text for
            // "Song", a space, then the item's URI; the no_track placeholder text is skipped,
            // leaving only the URI.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                    && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                station = StationNames.getName(this, accentColor);
                message = getString(R.string.listening_to, station);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else {
            HANDLED = false;
        }
        return (HANDLED) ? HANDLED : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    // Set every field each time the dialog is shown
                    TextView text;

                    // Set up the title
                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or missing title shows the track_has_no_title string instead of
                        // a blank line.
                        text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Set up the artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView field = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (field != null) {
                            field.setText(trackInfoArtist);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                    }

                    // Set up the album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    field = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (field != null) {
                            field.setText(trackInfoAlbum);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                    }

                    // Set up the year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    field = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (field != null) {
                            field.setText(trackInfoYear);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                    }

                    // Set up the Shoutcast status
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    field = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        // Show the Shoutcast heading
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (field != null) {
                            field.setText(trackInfoShoutcast);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                    }

                    // Set up the description field
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    field = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // Show the heading only if there is a description body
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (field != null) {
                            field.setText(trackInfoDescription);
                            field.setVisibility(View.VISIBLE);

                            // Restore the scroll offset
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted because before layout the ScrollView has no
                            // content height and would clamp the offset to 0.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Live streams use StreamInfoTask unless their URI is the one in lastBadHtml, which
            // gets an empty result at once; assets use AssetInfoTask on the opened asset;
            // everything else uses RemoteInfoTask. With no pending item the error runnable is
            // posted.
            case DIALOG_TRACK_INFO_TASK: {
                // Start fetching the info of the pending track
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask pendingInfo = new StreamInfoTask(new Radio247909_StreamInfoListener(this, item));
                            pendingTask = pendingInfo;
                            pendingInfo.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackResult.empty());
                        return;
                    }
                    pendingItem = item;
                    final TrackInfoCallback listener = new Radio247909_TrackInfoListener(this, item);

                    // Start request for local or remote track info
                    if (item.isAsset()) {
                        AssetInfoTask pendingInfo = new AssetInfoTask(listener);
                        pendingTask = pendingInfo;
                        try {
                            String fileName = item.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            // Example: with folder DIRECTORY_PATH and URI "track.mp3" the asset
                            // opened is DIRECTORY_PATH + "/track.mp3"; a null or empty folder
                            // leaves the URI unchanged.
                            if (audioFolder != null && !("".equals(audioFolder))) {
                                fileName = audioFolder + "/" + fileName;
                            }
                            pendingInfo.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            // Posting defers the info dialog until after showDialog has finished
                            // showing the progress dialog. Radio247909_ShowItemInfo then removes that
                            // progress dialog when it runs.
                            if (handler != null) {
                                handler.post(new Radio247909_ShowItemInfo(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask pendingInfo = new RemoteInfoTask(listener);
                        pendingTask = pendingInfo;
                        pendingInfo.execute(new String[]{item.uri});
                    }
                }
                // Else, there is no track to get the info for
                else {
                    if (handler != null) {
                        handler.post(new Radio247909_TrackInfoError(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_CHECK_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_CHECK_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_CHECK_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Restart ad timers
            AdHelper.refresh();

            // Update the playlist
            PlaylistStatus status
                = Radio247909_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = (1000L * 60L * 60L * 24L);
                // Reload and expand if expired
                loadPlaylist(maxAgeMillisecs);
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
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle toBundle) {
        super.onSaveInstanceState(toBundle);
        if (pendingItem != null) {
            toBundle.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        toBundle.putString(LAST_BAD7_HTML, lastBadHtml);

        // Save the showing track info flag
        toBundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // Get the scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewContainer = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewContainer != null) {
                trackInfoScrollY = scrollViewContainer.getScrollY();
                toBundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // Save the track info field text
        toBundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
        toBundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        toBundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        toBundle.putString(TRACK_INFO_YEAR, trackInfoYear);
        toBundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        toBundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        toBundle.putBoolean(START_PROGRESS_ON_READY, startProgressOnReady);

        toBundle.putBoolean(NEED_REFRESH_ACTION,needRefreshAction);

        toBundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save the currently-visible track information
        toBundle.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            final Intent startIntent = new Intent("com.fennenix.maneledemanele.audio.action.START",
                null, this, AudioService.class);
            startIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter
                = new IntentFilter("com.fennenix.maneledemanele.broadcast.STATE_CHANGED");
            filter.addAction("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED");
            filter.addAction("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED");
            filter.addAction("com.fennenix.maneledemanele.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter
                = new IntentFilter("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter
                = new IntentFilter("com.fennenix.maneledemanele.Radio247909.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennenix.maneledemanele.Radio247909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennenix.maneledemanele.Radio247909.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennenix.maneledemanele.Radio247909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennenix.maneledemanele.Radio247909.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Button states may have changed while our receivers were disabled.
        // Update the button states to match the service state right now.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable
            && !Radio247909_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Reset views
        trackTitleView = null;
        seekBar = null;

        // Hide the refresh progress display
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int attributeColor, int swatchColor) {
        if (attributeColor != -1) {
            // Set the controls background color
            toolbarColor = attributeColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the theme color to the ImageViews and TextViews
        applyThemeColor(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The base playlist is handed to the manager through setCurrentPlaylist before the service
     * starts. The expanded result comes back as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, and both end the refresh progress.
     */
    private void expandPlaylist() {
        // The extras pass resource ids rather than arrays, so the manager reads the same four
        // arrays as the synchronous path in onCreate, and the base playlist is built with the same
        // settings as there. The refresh progress is shown once the request is sent.
        final Intent intent = new Intent("com.fennenix.maneledemanele.Radio247909.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio247909_PlaylistManager.class);
        final Playlist.PlaylistExpander builder
            = new Playlist.PlaylistExpander(this);
        builder.folder = DIRECTORY_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio247909_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio247909_track_files);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio247909_track_titles);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio247909_track_descriptions);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio247909_track_types);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    private void savePlaylist() {
        // Sends the playlist to the manager's SAVE action under PLAYLIST_FILENAME; called from
        // onStop and after every PLAYLIST_LOADED.
        final Intent intent = new Intent("com.fennenix.maneledemanele.Radio247909.PlaylistManager.action.SAVE",
            null, this, Radio247909_PlaylistManager.class);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist goes to the manager through setCurrentPlaylist, not through the intent.
        Radio247909_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setupRecycler() {
        // Attaches the playlist to the list, creating the adapter on the first call and swapping
        // its playlist later, then scrolls to the row saved by savePlaybackState (0 by default).
        // Autoplay runs here only when the service is already bound; otherwise onServiceConnected
        // does it. autoPlayPending is cleared after an attempt and left alone when nothing was
        // requested.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio247909));
        } else {
            // Set the playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list scroll position
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // If we were asked to auto-play a specific track, do it now
            if (autoPlayTrack >= 0) {
                final boolean fromMyPlaylist = playlist
                    .isSamePlaylist(audioService.getPlaylist());
                // A requested track is started only while the service is stopped, or is paused
                // on another playlist. In any other state the request is dropped but still
                // cleared.
                if (audioService.isStopped()
                    || (audioService.isPaused() && !fromMyPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            // Else autoplay the first track if we flagged it earlier
            else if (autoPlayPending) {
                final boolean fromMyPlaylist = playlist
                    .isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !fromMyPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private void playTrack(int index) {
        // Moves the playlist cursor even without a service. Playback starts only when the adapter
        // returns an item and the service is set: the playlist is handed over, autoplay switched
        // off and the play action sent with the index. Unbound, it binds with the same intent;
        // bound, it refreshes the UI at once.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            playIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clear the track title view so refreshPlaybackUi sets it again
            trackTitleView = null;

            // Connect to the audio service if not yet bound
            if (!audioServiceBound) {
                bindRequested = true;
                // Binding with the play intent connects the service, and onServiceConnected then
                // refreshes the controls.
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            // Update the displays if we're already connected
            else {
                refreshPlaybackUi();
            }
        }
    }

    private void refreshPlaybackUi() {
        // Acts only while the service plays this playlist. The title is written only when
        // trackTitleView is null, that is on the first refresh after onStop or playTrack cleared
        // it; then the time is shown, the one-second progress loop started while playing, and the
        // buttons updated.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int msecTime = audioService.getPosition();
                setTimeText(msecTime != -1 ? formatTime(msecTime) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    private void updateControls(boolean playing) {
        // Pause shows only while playing this playlist and play otherwise, so when both views
        // exist exactly one of the two is visible.
        final boolean showPause = playing && isPlayingThisPlaylist();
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

    private void startBlinking() {
        // Started on a Paused state, and stopped on Preparing, Stopped and Playing.
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void stopBlinking() {
        // Forces the time view back to visible, since the blink may have stopped on a hidden tick.
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Zeros the progress and shows "0:00" after a stop.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds "title (artist, album, year)" from whichever details are non-empty, adds a space
        // and the URI for remote items, uses the URI alone when there is no title, and wraps the
        // result in the listening_to string. Example: title "Song", artist "A", year "1999", no
        // album, local item gives "Song (A, 1999)"; a null item wraps an empty string.
        String message = "";
        String title;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    message = title + " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message += title;
                }
                if (audioItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Throws IllegalArgumentException for any other type; the callers here pass only the three
        // RingtoneManager types.
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private void setRingtone(int index, int ringtoneType) {
        // Requires mounted external storage, rejects live streams and rejects the ringtone type on
        // devices without a phone, each refusal shown as a toast. SetRingtoneService does the work
        // and answers with RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem audioItem = (playlist.isValidIndex(index))
                    ? playlist.getItem(index)
                    : null;
                if (audioItem != null) {
                    boolean stream = audioItem.type.isLiveStream();
                    if (stream) {
                        Toast.makeText(Radio247909.this,
                            getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio247909.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Let the ringtone service set the sound
                    final Intent intent = new Intent(Radio247909.this, SetRingtoneService.class);
                    intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(Radio247909.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(Radio247909.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(Radio247909.this,
                getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Last title given to setTrackTitle, kept even without a view; saved in the bundle and
     * compared with no_track to decide when a stop clears the title.
     */
    String statusText;

    private void setTimeText(final String formattedTime) {
        // Looks up the time view on first use and keeps it.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(formattedTime);
        }
    }

    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showToast(final String message) {
        // Null or empty messages are ignored.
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

    private void showRefreshMenu() {
        // Expands the Refresh item as the progress indicator. Example: onCreate calls this while
        // the manager is expanding, before any menu exists, so startProgressOnReady becomes true
        // and onCreateOptionsMenu expands the item later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        // Without the menu item, start the progress once the menu is ready
        startProgressOnReady = refreshMenuItem == null;
    }

    private void hideRefreshMenu() {
        // Also clears startProgressOnReady, so a menu created later shows no progress.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressOnReady = false;
    }

    void showTrackInfo(final AudioItem item, final TrackResult result) {
        // Called by the info listeners when a fetch ends; clears the pending task and item at
        // once, then posts the rest to the main thread, where it removes the progress dialog,
        // fills the info fields and shows the info dialog. Artist, album and year are blanked, so
        // only the title, Shoutcast status and description rows can show.
        pendingTask = null;
        pendingItem = null;

        // Show the track info dialog if the activity is still there to receive it
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the "Please wait ..." dialog
                    removeDialog(DIALOG_TRACK_INFO_TASK);

                    // Assemble the info dialog strings
                    String newline = System.getProperty("line.separator");
                    String newTitle;
                    String statusInfo;
                    // A null or empty result gives just the item title. Otherwise a non-empty song
                    // title follows after a blank line, e.g. "Station" and "Song" give "Station",
                    // two line separators, "Song", and the status lists online state, current and
                    // unique listeners, peak, maximum and bitrate, one per line.
                    if (result == null || result == TrackResult.empty()) {
                        newTitle = item.title;
                        statusInfo = "";
                    } else {
                        if (result.getSongTitle().length() > 0) {
                            newTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            newTitle = item.title;
                        }
                        statusInfo = getString(result.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + newline;
                        statusInfo += getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners),
                            Integer.valueOf(result.uniqueListeners)) + newline;
                        statusInfo += getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners)) + newline;
                        statusInfo += getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners)) + newline;
                        statusInfo += getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate));
                    }
                    trackInfoTitle = newTitle;
                    trackInfoShoutcast = statusInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves OK and Cancel, told apart by the button id it receives; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Reconciles the cache service's records with the playlist in the background. For each tracked
     * row: a completed mark is dropped unless NetworkState.isWifi() is true and the cached file
     * exists; a DOWNLOADED row becomes completed under that same test or returns to NONE; QUEUED
     * downloads restart when connected; PLAYING or STREAMING marks on rows not playing become
     * STOPPED; the service's current row gets STREAMING, PLAYING or PAUSED. The activity field
     * must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio247909 activity;

        @Override
        protected final Object doInBackground(final Object[] args) {
            final Playlist syncPlaylist = activity.playlist;
            boolean itemsChanged = false;
            if (syncPlaylist != null && activity.audioCacheService != null) {
                final boolean preferredNetwork = NetworkState.isWifi();
                final boolean resumeQueued = NetworkState.isConnected();
                if (activity.audioService != null) {
                    final boolean arePlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared against
                    // AudioItem.empty() and arePlaying is false, so no row receives a live state.
                    AudioItem currentItem = (arePlaying)
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int size = activity.playlist.size();
                    itemsChanged = false;
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String uri = audioItem.uri;
                        final boolean isCurrentItem = audioItem.isSameAs(currentItem);
                        if (activity.audioCacheService.isTracked(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.completed) {
                                // Drop the completed mark if the cached file is gone
                                if (!(preferredNetwork && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setCompleted(uri, false);
                                    itemsChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Mark downloaded items as completed if the file exists
                                if (preferredNetwork && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setCompleted(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                itemsChanged = true;
                            }
                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // Restart downloads that are queued
                            if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                            // Clear playing states of items that are no longer playing
                            else if ((cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING)
                                && (!arePlaying || !isCurrentItem)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                itemsChanged = true;
                            }
                        }
                        if (arePlaying && isCurrentItem) {
                            final CacheItem.CacheState cacheState;
                            if (activity.audioService.isPlaying()) {
                                cacheState = (activity.audioService.isStreaming())
                                    ? CacheItem.CacheState.STREAMING
                                    : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            } else {
                                // Neither playing nor paused: the current row keeps its recorded
                                // state.
                                continue;
                            }
                            activity.audioCacheService.setStatus(uri, cacheState);
                            itemsChanged = true;
                        }
                    }
                }
                // Without the audio service, only the cached files are checked
                else {
                    // With no audio service only the completed and DOWNLOADED checks run.
                    int size = activity.playlist.size();
                    itemsChanged = false;
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String uri = audioItem.uri;

                        if (activity.audioCacheService.isTracked(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.completed) {
                                if (preferredNetwork && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setCompleted(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (preferredNetwork && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setCompleted(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            itemsChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Tells onPostExecute whether any record changed.
            return new Boolean(itemsChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean itemsChanged = (Boolean) result;
            if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Receives broadcasts from the playlist manager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the manager's current playlist, apply the saved repeat
         * and shuffle modes, sync it to the service and attach it to the list; LOADED also saves
         * it and refreshes the controls, EXPANDED ends the refresh progress. NOT_LOADED starts an
         * expansion, and ERROR ends the progress only for ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fennenix.maneledemanele.Radio247909.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Reset the service playlist if it has none or already plays this playlist
                boolean resetPlaylist =
                    audioService != null && (
                        audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                // resetPlaylist was worked out above against the previous playlist. It has to stay
                // ahead of the assignment below; after it, isSamePlaylist would compare the loaded list
                // with itself.
                final Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(
                    getPrefs().getString("REPEAT_MODE", getDefaultRepeatMode().name()));
                // With nothing saved, REPEAT_MODE falls back to OFF through getDefaultRepeatMode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get the loaded playlist
                Playlist loadedPlaylist = Radio247909_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecycler();

                    // Save the loaded playlist to the standard filename
                    savePlaylist();

                    // The service also gets this playlist when it had none or held the previous
                    // version of it.
                    if (resetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    hasSeekBar();
                    hasTimeDisplay();
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            } else if ("com.fennenix.maneledemanele.Radio247909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ("com.fennenix.maneledemanele.Radio247909.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean resetPlaylist =
                    audioService != null && (
                        audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(
                    getPrefs().getString("REPEAT_MODE", getDefaultRepeatMode().name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get the expanded playlist
                Playlist loadedPlaylist = Radio247909_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecycler();
                    if (resetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    isCacheEnabled();
                }

                // Hide the refresh progress
                hideRefreshMenu();
            } else if ("com.fennenix.maneledemanele.Radio247909.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            } else if ("com.fennenix.maneledemanele.Radio247909.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a STATUS that is not a PlaylistStatus name; a missing extra
                // is skipped.
                final String statusName = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                    }
                }
            }
        }
    }

    /** Receives broadcasts from the audio cache service. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /** Receives playback broadcasts from the audio service. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored while the service plays another playlist. STATE_CHANGED updates
         * title, buttons, time and blinking per state and redraws the rows; POSITION_CHANGED
         * updates the time; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR puts the message in
         * the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName
                    = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");
                intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; a null or unknown value makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        // After a stop the title is cleared unless it already shows the no_track
                        // text.
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        refreshPlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seekbar (if present)
                if (seekBar != null) {
                    final int seekPosition
                        = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                } else {
                    hasTimeDisplay();
                    final int seekPosition
                        = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(seekPosition));
                }
            } else if ("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasTitleDisplay();
                String nowPlayingText
                    = intent.getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Example: a non-empty text arriving while the service is Stopped and the
                    // title is not no_track is blanked, keeping a stopped player's title empty; an
                    // empty text becomes the no_track string instead.
                    final boolean clear = audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track));
                    if (clear) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fennenix.maneledemanele.broadcast.ERROR".equals(action)) {
                // Display the error message in the now playing text display
                final String errorMessage
                    = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Receives intents that notify us when the ringtone change is complete. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fennenix.maneledemanele.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}

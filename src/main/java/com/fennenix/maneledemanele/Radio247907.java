/*
 * Drives a radio-style playlist screen: it binds to AudioService for playback, listens to local
 * broadcasts from that service and from Radio247907_PlaylistManager, and mirrors their state into
 * the player controls and a RecyclerView list. At creation the playlist is either requested from
 * the manager service, which answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
 * PLAYLIST_EXPANDED broadcasts, or built straight from resource arrays. The activity's playlist
 * field and the service's playlist are kept aligned through isSamePlaylist checks, and user
 * actions become intents started on the service. The receivers and the service binding are set up
 * in onStart and released in onStop, so they are registered only between those two callbacks.
 * Track info, ringtone setting behind permission prompts, and sharing run through dialogs and
 * context menu groups.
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

import java.io.File;
import java.io.IOException;

/**
 * Activity that owns the player controls and the playlist list; it handles clicks on the player
 * buttons itself and receives track clicks and context menu requests from PlaylistAdapter through
 * the two listener interfaces.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused", "WeakerAccess", "ConstantConditions"})
public class Radio247907
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
                PlaylistAdapter.OnTrackMenuListener {

    // Receives playback broadcasts from the audio service and updates the title, the time text,
    // the seek bar and the play/pause buttons. Every broadcast is ignored unless the service's
    // playlist describes the list shown here, so playback started from another screen does not
    // change this UI.
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Checked before any action is read, so state, position, text and error broadcasts for
            // another list's playback are all dropped.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");
                intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the extra is missing, so
                // the sender must always put the state name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // seekBar is cleared in onStop, so it is looked up again here; a layout
                        // without a seek bar leaves only the time text to reset to 0:00.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // The pause blink may have left the time hidden at the moment of stopping,
                        // so the blinking is stopped and the time forced visible.
                        if (null != blinkRunner) {
                            if (timeCurrentView != null) {
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is blanked only when it currently shows something other than
                        // the no-track string, so a no-track message stays in place after
                        // stopping.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi updates the time from the service position and
                        // schedules the progress loop before the buttons switch to pause.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (null != blinkRunner) {
                            if (timeCurrentView != null) {
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // While preparing, the title already shows the service's now-playing text, the
                    // controls show pause, and the position and time are reset to zero for the new
                    // track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (null != blinkRunner) {
                            if (timeCurrentView != null) {
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Paused starts the blink timer so the time text flashes; the Stopped, Playing
                    // and Preparing branches stop it again and make the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (null != blinkRunner) {
                            blinkRunner.start();
                        }
                        break;

                    default:
                        break;
                }

                // Any state change redraws the whole list so the row indicators for the current
                // track follow the service. recyclerView is assigned in onCreate, before receivers
                // are registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Without a seek bar the same position is still formatted into the time text,
                    // so layouts lacking the bar keep a running clock.
                    final int seekPosition = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText = intent.getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");
                String statusText;
                // A missing or empty now-playing text falls back to the no-track string rather
                // than an empty title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    statusText = getString(R.string.no_track);
                } else {
                    statusText = nowPlayingText;
                    // When the service is stopped and the title currently shows real text, the new
                    // text is replaced by an empty title, matching the blanking done for the
                    // Stopped state. The local statusText shadows the field, hence the qualified
                    // Radio247907.this.statusText for the title on screen.
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((Radio247907.this.statusText != null) &&
                                !Radio247907.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    }
                }
                setTrackTitle(statusText);
            } else if ("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("com.fennenix.maneledemanele.broadcast.ERROR".equals(action)) {
                // An error replaces the title with its message; a broadcast without a message
                // leaves the current title unchanged.
                final String errorMessage = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; neither
    // action changes anything on this screen.
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action required.
            } else if ("com.fennenix.maneledemanele.SetRingtoneService.ERROR".equals(action)) {
                // No action required.
            }
        }
    }

    // Reacts to the playlist manager's results: a loaded or expanded list replaces the activity's
    // playlist and is pushed to the service when the service has no list or holds the same one, a
    // missing saved list triggers an expansion, and an expansion error stops the refresh spinner.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fennenix.maneledemanele.Radio247907.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so the comparison is against the list this
                // screen showed until now; a service with no playlist at all also takes the new
                // one.
                final boolean updatePlayer = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Every loaded list starts with the saved REPEAT_MODE and the shuffle mode from
                // getPlaybackMode, whatever mode it was saved with.
                final Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode currentPlaybackMode = getPlaybackMode();
                // The loaded list comes from the manager's static current playlist, not from the
                // intent; a null there leaves the screen and the service untouched.
                final Playlist loadedList = Radio247907_PlaylistManager.getCurrentPlaylist();
                if (null != loadedList) {
                    playlist = loadedList;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentPlaybackMode;

                    // If the list presently displayed in the player UI is also "playing"
                    // according to the audio service, we now need to synchronize the
                    // current track in our fresh copy of the list to the one the service is
                    // currently playing.
                    synchronizePlaylistAndPlayer(playlist);

                    // updateList rebinds the adapter, restores the saved scroll position and may
                    // start a pending auto-play, so it runs only after the service's list has been
                    // synchronized.
                    updateList();
                    // The loaded list is saved back through the manager; savePlaylist also sets
                    // the manager's current playlist to this same instance.
                    savePlaylist();

                    if (updatePlayer) {
                        // Playlist for player service is still the old one.  Replace it with
                        // the new data.
                        audioService.setPlaylist(playlist);
                        // 3 is the same value the activity sends in the PLAYER_TYPE extra when it
                        // binds to and plays through the service, so every path that hands the
                        // service a list also sets it.
                        audioService.playerType = 3;
                    }

                    // Brings title, time and buttons in line with the service after the list swap.
                    refreshPlaybackUi();

                    // A paused service starts the blinking of the time.
                    if ((null != audioService) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            } else if ("com.fennenix.maneledemanele.Radio247907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start the playlist expansion.
                refreshPlaylist();
            } else if ("com.fennenix.maneledemanele.Radio247907.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except the list is not saved here, since
                // refreshPlaylist already asks the manager to save after expanding, and the
                // refresh spinner is stopped afterwards.
                final boolean updatePlayer = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode currentPlaybackMode = getPlaybackMode();
                final Playlist loadedList = Radio247907_PlaylistManager.getCurrentPlaylist();
                if (null != loadedList) {
                    playlist = loadedList;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentPlaybackMode;

                    // If the list presently displayed in the player UI is also "playing"
                    // according to the audio service, we now need to synchronize the
                    // current track in our fresh copy of the list to the one the service is
                    // currently playing.
                    synchronizePlaylistAndPlayer(playlist);

                    updateList();

                    if (updatePlayer) {
                        // Playlist for player service is still the old one.  Replace it with
                        // the new data.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returned no list, so the refresh action stops
                // spinning once the expansion has answered.
                stopRefreshAnimation();
            } else if ("com.fennenix.maneledemanele.Radio247907.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action required.
            } else if ("com.fennenix.maneledemanele.Radio247907.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must be a PlaylistStatus constant or valueOf throws. Only
                // ERROR_EXPANDING stops the refresh animation; loading and saving errors leave the
                // UI as it is.
                final String statusCode = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");
                if (null != statusCode) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Request codes shared by the runtime permission request, the write-settings round trip and
    // onRequestPermissionsResult; they are also passed from context menu groups 1, 2 and 3 for
    // ringtone, notification and alarm.
    private static final int REQUEST_SET_RINGTONE_CODE = 1;
    private static final int REQUEST_SET_NOTIFICATION_CODE = 2;
    private static final int REQUEST_SET_ALARM_CODE = 3;

    // Set in onServiceConnected and cleared in onDestroy; code that uses it tests it for null,
    // because playback actions can arrive before the binding has connected.
    private AudioService audioService;
    private boolean audioServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheBinding cacheServiceConnection;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    // The list shown in the RecyclerView. It can be replaced by the manager's broadcasts, by a
    // list built from resources, or by the service's own instance when both describe the same
    // playlist.
    private Playlist playlist;
    // True when the resource arrays describe a playlist that has to be expanded through the
    // manager service; it chooses between manager loading and building from resources, and it
    // gates saving in onStop and reloading in onRestart.
    private boolean playlistExpandable;
    // Set in onCreate for a fresh launch that did not come from a notification; consumed by
    // whichever of updateList and onServiceConnected first has both a playlist and the service.
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Marks that the refresh spinner should run while the menu item does not exist yet;
    // onCreateOptionsMenu starts it once the item is there. Saved across recreation.
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;
    // Whether the options menu keeps its refresh item; set only for an expandable playlist.
    private boolean needRefreshAction;

    // True while the track info dialog (id 2) is open; saved so it survives recreation, and while
    // set onCreate passes a maximum age of 0 instead of one day to loadPlaylist.
    boolean showingTrackInfo;
    private View trackInfoView;
    // Texts for the track info dialog's sections; a null or empty value hides that section's
    // heading, divider and value in onPrepareDialog.
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    // Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied after
    // the description text is set.
    int trackInfoScrollY;
    // The item whose info is being fetched while the progress dialog (id 3) is up; saved as a
    // Parcelable so the fetch can be started again by onPrepareDialog after recreation.
    AudioItem pendingTrackInfoItem;
    InfoTask trackInfoTask;
    // A live stream whose uri equals this value is shown with an empty result instead of being
    // queried again; saved and restored with the instance state.
    volatile String lastBadHtml;

    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    // View references looked up lazily on first use; trackTitleView and seekBar are set to null in
    // onStop and playTrack clears trackTitleView, so later calls find them again.
    private TextView trackTitleView, timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;
    // Copy of the title last passed to setTrackTitle; saved across recreation and compared with
    // the no-track string to decide whether the title gets blanked.
    private String statusText;
    private int themeColor = -536870913;
    private int themeColorAlt = -536870913;
    // serviceBound follows the connection callbacks, while serviceBindRequested covers the gap
    // between bindService and onServiceConnected so onStart does not bind twice.
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound = false;
    // Decide which track context menu entries are offered and whether the share item is pinned to
    // the action bar; ringtone, notification and alarm start disabled, sharing enabled.
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    // Flipped on each blink run; the next run shows the time when it is true and hides it when
    // false.
    private boolean blinkVisible = false;
    // Created with the activity, so runnables posted to it run on the thread that runs the
    // activity's callbacks.
    private final Handler handler = new Handler();
    // Track index from the launch intent's AutoPlayTrack extra; -1 means no particular track.
    // Reset to -1 once it has been acted on, whether or not it played.
    private int autoPlayTrackIndex = -1;
    // Request code and track position held while permission dialogs or the write-settings screen
    // are in progress; -1 means nothing is pending, and the two are always cleared together.
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    private int lastRotation = -1;

    // String id from StationNames used for the share fallback text; resolved in onCreate while
    // still -1.
    int listeningToAppName = -1;
    // Connection to AudioService; on connect it refreshes the controls, reconciles which playlist
    // instance the activity and service share, and then runs any pending auto-play.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the null checks below allow for
            // get() returning nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are updated before the playlist is reconciled, so a service already
            // playing this list shows its state straight away.
            refreshPlaybackUi();
            if ((null != audioService) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                final Playlist list = audioService.getPlaylist();
                // If the service holds a non-empty list for the same playlist, the activity adopts
                // that instance so both share one current index and state; a service with no list
                // or an empty one takes the activity's list; a non-empty list for a different
                // playlist is left in place.
                if ((list != null) && (list.size() != 0)) {
                    if (playlist.isSamePlaylist(list)) {
                        playlist = list;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(list);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play may start only when the service is stopped, or paused on another list.
                // Example: the service paused on this same list gives samePlaylist true, so
                // mayAutoPlay is false and the pending request is discarded without restarting
                // playback.
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                // A specific track takes priority over the generic pending flag; both are cleared
                // either way, so a later connection or updateList does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Once connected, audioCacheService is non-null, which switches the download, delete and
    // progress context actions from start-service intents to direct calls; a disconnect marks the
    // cache service unbound again.
    private ServiceConnection cacheServiceConnectionListener = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder serviceBinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
                cacheServiceBound = true;
                audioCacheService.changeFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Radio247907_cache.dat");
            }

        @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                cacheServiceConnection = null;
            }
    };

    // Each run flips the time text between visible and invisible; the timer is started when
    // playback pauses and stopped, with the time forced visible, on stop, play or prepare.
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Polls the service position into the seek bar and time text, then reposts itself after 1000
    // ms while the service is playing, so the loop ends by itself once playback pauses or stops.
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int actualPosition = audioService.getPosition();
                    // A position of -1 is passed to the seek bar unchanged but shown as 0:00 in
                    // the time text.
                    if (actualPosition != -1) {
                        seekBar.setProgress(actualPosition);
                        setTimeText(TimeFormatter.format(actualPosition));
                    } else {
                        seekBar.setProgress(actualPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    // Without a seek bar the time view carries the repost, so the clock keeps
                    // running in layouts that have only the time text.
                    int actualPosition = audioService.getPosition();
                    if (actualPosition != -1) {
                        setTimeText(TimeFormatter.format(actualPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunner, 1000);
                    }
                }
            }
        }
    };

    //----- Overridden Methods of superclass(es)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the player controls and the list, restores state saved across recreation, arms
        // auto-play only for a fresh launch not coming from a notification, and obtains the first
        // playlist through the manager when it is expandable or from the resource arrays
        // otherwise.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio247907_activity_title);

        // Hook up click handlers for player buttons.
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != playerStub) {
            // The stub is filled with the radio controls layout; NO_ID leaves the inflated root
            // with the id from its own layout, and the play, pause and stop lookups below search
            // the inflated views.
            playerStub.setLayoutResource(R.layout.radio_controls);
            playerStub.setInflatedId(View.NO_ID);
            final View playerView = playerStub.inflate();
            if (null == playerView) {
                playerStub.setVisibility(View.GONE);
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

        // Content changes do not resize the list itself, so RecyclerView can skip remeasuring it
        // on each notifyDataSetChanged.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningToAppName == -1) {
            listeningToAppName = StationNames.getDefaultNameId(this);
        }

        // True when a track info dialog was open or a fetch was in flight at recreation; it later
        // makes loadPlaylist use a maximum age of 0 instead of one day.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // Each key read here matches one written in onSaveInstanceState, so renaming one side
            // alone loses that value after recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A refresh that was animating when the state was saved resumes through
            // refreshAnimating once the options menu exists.
            final boolean startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAnimating = startProgress;
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        final Intent intent = getIntent();
        // AutoPlayTrack picks a track to start, -1 when absent; fromNotification marks a launch
        // from the playback notification.
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gives autoPlayPending true; a launch with
        // fromNotification true, or any recreation with saved state, gives false and also drops
        // any AutoPlayTrack index.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;
        if (!autoPlayPending) {
            autoPlayTrackIndex = -1;
        }

        // While the manager is already loading or expanding no new request is sent, since its
        // broadcast will deliver the list. Expandability is recomputed only on a fresh start,
        // because recreation restored it from the bundle.
        if (Radio247907_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio247907_track_types, R.array.Radio247907_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner, or marks it pending until the
            // menu item exists.
            if (Radio247907_PlaylistManager.isExpanding(this)) {
                updateRefreshState();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio247907_track_types, R.array.Radio247907_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 1000 * 60 * 60 * 24, one day, passed to the manager as the
                // maximum age of the saved list; while track info is showing or pending the age
                // passed is 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // The playlist is not expandable; build it directly from the resources.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same folder as refreshPlaylist uses, so lists built from resources and lists
                // expanded by the manager share one folder.
                expander.folder = "Radio247907/radio_playlist_838973_340820_247907";
                // withResources returns the expander that gets source, modes and id below and
                // builds the list, so those settings go on its result rather than on the first
                // expander.
                final Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio247907_track_files,
                        R.array.Radio247907_track_titles,
                        R.array.Radio247907_track_descriptions,
                        R.array.Radio247907_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaybackMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the activity's class name, the same id refreshPlaylist gives, so lists
                // built here and by the manager path carry one id.
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();
                updateList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (null != display) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the text color from the toolbar theme;
        // onToolbarSwatchReady calls it again once a swatch is known.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched;
        // both get their contents in onPrepareDialog, which runs each time the dialog is shown.
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears showingTrackInfo, so the
                                // dialog is not restored after recreation and loadPlaylist goes
                                // back to the one-day age.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the running fetch and its pending item, and
                        // removeDialog discards the dialog so the next showDialog(3) builds it
                        // fresh; nothing happens when no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the radio options menu: share is pinned to the action bar or removed, and the
        // refresh item is kept only when needRefreshAction is set, starting its animation if a
        // refresh was already pending.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                updateRefreshState();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        // A swatch color of -1 leaves the player background unchanged, but the title color is
        // still applied below.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            final LinearLayout playerView = (LinearLayout) findViewById(R.id.music_controls);
            if (playerView != null) {
                playerView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchTitleColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If writing settings
        // is now allowed, the held request continues with the storage permission step; otherwise
        // the pending pair is dropped.
        if (request == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) &&
                        (pendingPermissionType != -1)) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    protected void onStart() {
        // Reads the player type preference, binds to the audio service once, registers the three
        // local receivers and refreshes the controls, in that order.
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested stops a second bindService before the connection callback arrives;
        // onStop clears both flags so the next start binds again.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent serviceStartIntent = new Intent("com.fennenix.maneledemanele.audio.action.START",
                    null, this, AudioService.class);
            serviceStartIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
            bindService(serviceStartIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and nulls it, so each start registers one instance of each.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.broadcast.STATE_CHANGED");
            filter.addAction("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED");
            filter.addAction("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED");
            filter.addAction("com.fennenix.maneledemanele.broadcast.ERROR");
            // Adding DEFAULT to the filter still lets intents with no category match, since only
            // the intent's own categories must appear in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.Radio247907.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennenix.maneledemanele.Radio247907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennenix.maneledemanele.Radio247907.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennenix.maneledemanele.Radio247907.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennenix.maneledemanele.Radio247907.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Catches up on state the service reached while no receiver was registered.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list coming back into view: a manager status of EXPANDED runs the
        // expansion again, SAVED reloads with a one-day maximum age (1000 * 60 * 60 * 24 =
        // 86,400,000 ms), and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Radio247907_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so a second save does not
        // start beside one in progress.
        if (playlistExpandable && !Radio247907_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) requests interruption; doInBackground also tests isCancelled between rows
        // and onPostExecute skips the redraw once cancelled.
        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding pairs with the bind in onStart; both flags are cleared so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Dropped so that setTrackTitle and the seek bar checks look the views up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears the pending flag, so a refresh is not resumed by the
        // next menu creation.
        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the first fully visible row and, when a playlist exists, its player state and
        // current index in the activity's preferences.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // The info listeners were built with this activity, so a running fetch is cancelled before
        // the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For id 2 each section (artist, album, year, stream statistics, description) shows its
        // heading, divider and value only when its text is non-empty; for id 3 the info fetch for
        // pendingTrackInfoItem is started.
        switch (id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;
                    View labelHeadingView, labelLineView;
                    TextView labelValueView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to a placeholder string instead of being
                        // hidden like the other sections.
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    labelHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    labelLineView = trackInfoView.findViewById(R.id.artist_line);
                    labelValueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (labelHeadingView != null) {
                            labelHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (labelLineView != null) {
                            labelLineView.setVisibility(View.VISIBLE);
                        }
                        if (labelValueView != null) {
                            labelValueView.setText(trackInfoArtist);
                            labelValueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelHeadingView != null) {
                            labelHeadingView.setVisibility(View.GONE);
                        }
                        if (labelLineView != null) {
                            labelLineView.setVisibility(View.GONE);
                        }
                        if (labelValueView != null) {
                            labelValueView.setVisibility(View.GONE);
                        }
                    }

                    labelHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    labelLineView = trackInfoView.findViewById(R.id.album_line);
                    labelValueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (labelHeadingView != null) {
                            labelHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (labelLineView != null) {
                            labelLineView.setVisibility(View.VISIBLE);
                        }
                        if (labelValueView != null) {
                            labelValueView.setText(trackInfoAlbum);
                            labelValueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelHeadingView != null) {
                            labelHeadingView.setVisibility(View.GONE);
                        }
                        if (labelLineView != null) {
                            labelLineView.setVisibility(View.GONE);
                        }
                        if (labelValueView != null) {
                            labelValueView.setVisibility(View.GONE);
                        }
                    }

                    labelHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    labelLineView = trackInfoView.findViewById(R.id.year_line);
                    labelValueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (labelHeadingView != null) {
                            labelHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (labelLineView != null) {
                            labelLineView.setVisibility(View.VISIBLE);
                        }
                        if (labelValueView != null) {
                            labelValueView.setText(trackInfoYear);
                            labelValueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelHeadingView != null) {
                            labelHeadingView.setVisibility(View.GONE);
                        }
                        if (labelLineView != null) {
                            labelLineView.setVisibility(View.GONE);
                        }
                        if (labelValueView != null) {
                            labelValueView.setVisibility(View.GONE);
                        }
                    }

                    labelHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    labelLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    labelValueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (labelHeadingView != null) {
                            labelHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (labelLineView != null) {
                            labelLineView.setVisibility(View.VISIBLE);
                        }
                        if (labelValueView != null) {
                            labelValueView.setText(trackInfoShoutcast);
                            labelValueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelHeadingView != null) {
                            labelHeadingView.setVisibility(View.GONE);
                        }
                        if (labelLineView != null) {
                            labelLineView.setVisibility(View.GONE);
                        }
                        if (labelValueView != null) {
                            labelValueView.setVisibility(View.GONE);
                        }
                    }

                    labelHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    labelLineView = trackInfoView.findViewById(R.id.description_line);
                    labelValueView = (TextView) trackInfoView.findViewById(
                            R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (labelHeadingView != null) {
                            labelHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (labelLineView != null) {
                            labelLineView.setVisibility(View.VISIBLE);
                        }
                        if (labelValueView != null) {
                            labelValueView.setText(trackInfoDescription);
                            labelValueView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description has been
                            // laid out; scrolling before that would be limited by the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (labelHeadingView != null) {
                            labelHeadingView.setVisibility(View.GONE);
                        }
                        if (labelLineView != null) {
                            labelLineView.setVisibility(View.GONE);
                        }
                        if (labelValueView != null) {
                            labelValueView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Without a pending item no fetch starts; an error runnable is posted instead.
                if (pendingTrackInfoItem != null) {
                    final AudioItem currentItem = pendingTrackInfoItem;
                    // Live streams are queried through StreamInfoTask unless their uri equals
                    // lastBadHtml, in which case the info dialog opens with an empty result
                    // straight away.
                    if (currentItem.type.isLiveStream()) {
                        if (isNewBadHtml(currentItem.uri)) {
                            pendingTrackInfoItem = currentItem;
                            final StreamInfoTask streamTask = new StreamInfoTask(new Radio247907_StreamInfoListener(this, currentItem));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{currentItem.uri});
                        } else {
                            showTrackInfo(currentItem, TrackResult.empty());
                        }
                    } else {
                        // Non-stream items use an asset task for packaged files and a remote task
                        // for everything else, both reporting to the same listener.
                        pendingTrackInfoItem = currentItem;
                        final TrackInfoCallback infoListener = new Radio247907_TrackInfoListener(this, currentItem);
                        if (currentItem.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            trackInfoTask = assetTask;
                            try {
                                String assetName = currentItem.uri;
                                // Packaged files sit under the playlist's folder: with folder A
                                // and uri b.mp3 the opened path is A/b.mp3; with no folder, or an
                                // empty one, the uri is used as is.
                                final String playlistFolder = (playlist != null) ? playlist.folder : null;
                                if ((playlistFolder != null) && !"".equals(playlistFolder)) {
                                    assetName = playlistFolder + "/" + assetName;
                                }
                                // openFd throws an IOException for a missing asset; the catch
                                // clears the fetch state and posts the item's own info instead.
                                final AssetFileDescriptor afd = getAssets().openFd(assetName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioX) {
                                ioX.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // On failure the dialog is swapped for the item's own info in a
                                // posted runnable, not directly inside onPrepareDialog.
                                if (handler != null) {
                                    handler.post(new Radio247907_ShowItemInfo(this, currentItem));
                                }
                            }
                        } else {
                            final RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{currentItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio247907_TrackInfoError(this));
                    }
                }
                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout used in onCreate after the superclass's
        // delayed load.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while its fetch is running, so after recreation onCreate restores
        // it and onPrepareDialog(3) starts the fetch again.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is open; otherwise no offset is written
        // and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // refreshAnimating is saved under StartProgressWhenActionReady and restored into the same
        // field in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each ringtone code maps to a RingtoneManager type; a grant applies it to the track
        // position held in pendingPermissionType. A denial or an empty result applies nothing, and
        // the pending pair is cleared in every case, including the superclass path.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // setPlaylist runs on every play press, so the service switches to this
                    // screen's list even if it was playing another one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // TRACK_INDEX starts the service at the list's current index, which prev and
                    // next may have moved while the service was on another list; without a list it
                    // is 0.
                    playIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Prev and next go to the service when it is playing this list; otherwise they
                // only move the list's own current index and redraw the rows, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Only SEQUENTIAL turns into SHUFFLE; any other current mode turns into
                // SEQUENTIAL, and the toast states the new mode.
                final Playlist.ShuffleMode newMode = (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                String message = (newMode == Playlist.ShuffleMode.SHUFFLE) ?
                        getString(R.string.audio_shuffle_is_on) :
                        getString(R.string.audio_shuffle_is_off);
                setShuffleMode(newMode, message);
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode
                // counts as OFF, so the first press selects ONE_TRACK.
                final Playlist.RepeatMode currentRepeatMode = ((null != playlist) && (null != playlist.repeatMode))
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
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
    public final void onTrackClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the track position and its group id picks the action in
        // onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Invalid
        // positions get no menu entries.
        if ((null != playlist) && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry needs an item; the sound and share entries are still added when
                // the item is null.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; isPhone treats a missing TelephonyManager
            // as a phone.
            if (showRingtoneOption && isPhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position; an id of -1 is passed to the superclass without
        // looking at the group.
        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // When settings are writable the storage permission step runs next; otherwise the
                // write-settings screen is requested first and onActivityResult resumes the chain
                // with the same code and position.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_RINGTONE_CODE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE_CODE, position);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_NOTIFICATION_CODE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_CODE, position);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_ALARM_CODE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_CODE, position);
                    }
                }
                break;
            case 4:
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String messageText = buildNowPlayingText(selectedItem);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to,
                                        StationNames.getName(this, listeningToAppName));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Stores the item and shows the progress dialog; onPrepareDialog(3) then starts
                // the fetch for it.
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    // Download-then-play for downloadable, non-stream tracks: a PLAY intent for
                    // this position, carrying a PendingIntent that reloads the saved playlist, is
                    // wrapped in a PendingIntent that the cache service receives with the download
                    // request.
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Extras do not make PendingIntents distinct, so a fresh request code from
                        // IdGenerator keeps each track's play intent from replacing an earlier
                        // one.
                        final int reqCode = IdGenerator.next();
                        final Playlist list = playlist;
                        final String trackName = selectedItem.title;
                        final Intent playIntent = new Intent("com.fennenix.maneledemanele.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio247907_PlaylistManager.getActionPrefix());
                        if (null != trackName && !trackName.isEmpty()) {
                            playIntent.putExtra("com.fennenix.maneledemanele.extra.TITLE", trackName);
                        }
                        final Intent loadIntent = Radio247907_PlaylistManager.createLoadIntent(this,
                                "Radio247907_playlist.json");
                        final PendingIntent loadPendingIntent = PendingIntent.getService(
                                this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        final PendingIntent pendingIntent = PendingIntent.getService(
                                this, reqCode, playIntent, 0);
                        if (null != pendingIntent) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes as a DOWNLOAD intent with AUTOPLAY true and the play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                final Intent dlIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
                                dlIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(dlIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download only: the same item checks as above, and the intent path sends AUTOPLAY
                // false without a play intent.
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                        } else {
                            final Intent dlIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
                            dlIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);
                            startService(dlIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it nothing is sent.
                if ((playlist != null) && (audioCacheService != null)) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the track at this position.
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause here, and stop in group 17, act only when the service holds this list and
                // the position is its current track.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // Resets the track's saved progress to 0, stopping playback first when it is
                    // the service's current track. A non-current track is left alone without a
                    // bound cache service, and the rows are redrawn only if something changed.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                    }

                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy directly, or through a DELETE intent to the cache
                // service when it is not bound.
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(selectedItem.uri);
                        } else {
                            final Intent deleteIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group that reaches here reports the item as handled, even when its guard
        // conditions skipped the action.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Playlist.RepeatMode mode;

        // handled decides whether the superclass also sees the item; the shuffle items leave it
        // false, so they change the mode and are still passed on.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items need a playlist; without one they fall through to the
                // superclass.
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position and player state are stored before the expansion rebuilds
                // the list.
                savePlaybackState();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
            {
                String messageText = "";
                // With a current track in the service, the text is listening_to with its
                // now-playing text, skipped when empty or the no-track string, plus the uri for
                // remote items. Otherwise the list's current item is described, and an empty
                // result falls back to the station name.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        messageText = buildNowPlayingText(currentItem);
                    }
                }
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, StationNames.getName(this, listeningToAppName));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                // Counts as handled even when no service is bound and nothing is sent.
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247907_activity_title);
    }

    //----- Activity-specific Methods
    private static boolean enabledByDefault = true;
    private static AndromoActivity.ParentChecker sharedState = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return sharedState.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager service to load the saved JSON list; PlaylistManagerReceiver handles
        // its PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers. maxAge is given in milliseconds.
        final Intent intent = new Intent("com.fennenix.maneledemanele.Radio247907.PlaylistManager.action.LOAD", null,
                this, Radio247907_PlaylistManager.class);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME",
                "Radio247907_playlist.json");
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private String buildNowPlayingText(AudioItem item) {
        // Formats "title (artist, album, year)" with absent parts left out, appends the uri for
        // remote items, uses the uri alone when there is no title, and wraps the result in
        // listening_to. Example: title T, no artist, album A, year Y gives "T (A, Y)" before
        // wrapping.
        String messageText = "";
        if (item != null) {
            final String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                messageText = trackTitle;
                final String trackArtist = item.artist;
                final String trackAlbum = item.album;
                final String trackYear = item.year;
                final boolean haveArtist = (trackArtist != null) && (trackArtist.length() > 0);
                final boolean haveAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                final boolean haveYear = (trackYear != null) && (trackYear.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    messageText += " (";
                    if (haveArtist) {
                        messageText += trackArtist;
                        if (haveAlbum) {
                            messageText += ", " + trackAlbum;
                        }
                        if (haveYear) {
                            messageText += ", " + trackYear;
                        }
                    } else if (haveAlbum) {
                        messageText += trackAlbum;
                        if (haveYear) {
                            messageText += ", " + trackYear;
                        }
                    } else if (haveYear) {
                        messageText += trackYear;
                    }
                    messageText += ")";
                }
                if (item.isRemote()) {
                    if (messageText.length() > 0) {
                        messageText += " ";
                    }
                    messageText += item.uri;
                }
            } else {
                final String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    messageText = item.uri;
                }
            }
        }
        // A null item still passes through listening_to, with an empty argument.
        messageText = getString(R.string.listening_to, messageText);
        return messageText;
    }

    private void stopRefreshAnimation() {
        // Collapsing the action view ends the spinner; the flag is cleared even when the menu item
        // does not exist yet.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    protected void updateRefreshState() {
        // Expanding the action view shows the refresh progress; without the item yet,
        // refreshAnimating defers this until onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void refreshPlaylist() {
        // Seeds the manager's current playlist with a list built from an expander holding only
        // folder, modes and id, then asks the manager to expand from the resource arrays and save
        // to the JSON file. The answer arrives as PLAYLIST_EXPANDED or ERROR, both of which stop
        // the spinner started here.
        final Intent intent = new Intent("com.fennenix.maneledemanele.Radio247907.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio247907_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio247907/radio_playlist_838973_340820_247907";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio247907_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio247907_track_files);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio247907_track_titles);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio247907_track_descriptions);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio247907_track_types);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME",
                "Radio247907_playlist.json");
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshState();
    }

    private void savePlaylist() {
        // The SAVE intent carries only the file name; the list itself goes through
        // setCurrentPlaylist, which is called before the service starts.
        final Intent intent = new Intent("com.fennenix.maneledemanele.Radio247907.PlaylistManager.action.SAVE", null,
                this, Radio247907_PlaylistManager.class);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME",
                "Radio247907_playlist.json");
        Radio247907_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    protected void updateList() {
        // Binds playlist to the list view, creating the adapter on first use, then scrolls to the
        // row stored by savePlaybackState and runs a pending auto-play once both list and service
        // exist.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio247907));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int firstVisibleItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        // Start a pending auto-play once the playlist and the service are both available.
        if ((playlist != null) && (audioService != null)) {
            // A pending autoplay starts only while the service is stopped, or is paused on a
            // different list. A list that is already playing or paused here is never restarted.
            boolean whatShouldPlay = false;
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    whatShouldPlay = true;
                }
                if (whatShouldPlay) {
                    playTrack(autoPlayTrackIndex);
                }
                // The index is cleared whether or not it played, so it is tried once.
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    whatShouldPlay = true;
                }
                if (whatShouldPlay) {
                    playTrack(0);
                }
            }
            // Reached only with a list and a service; when no auto-play was pending the early
            // return leaves the flag as it is.
            autoPlayPending = false;
        }
    }

    private static String getAnalyticsEventName() {
        // "Radio" lowercased gives radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        // The mode is written to the activity's list and to the service's list, which may be
        // different objects, then stored as PLAYLIST_MODE so getPlaybackMode returns it later; a
        // toast appears only for non-empty text.
        if (null != playlist) {
            playlist.shuffleMode = newMode;
        }

        Playlist list = null;
        if (audioService != null) {
            list = audioService.getPlaylist();
        }
        if (null != list) {
            list.shuffleMode = newMode;
        }

        SharedPreferences preferences;
        preferences = getAudioPreferences();
        if (null != preferences) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (null != toastText && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        // The service gets the mode through setRepeatMode while the activity's list is set
        // directly; the stored REPEAT_MODE is what loaded and expanded lists get from the
        // receiver.
        if (null != audioService) {
            audioService.setRepeatMode(newMode);
        }
        if (null != playlist) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (null != toastText && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String text) {
        if (null != text && text.length() > 0) {
            // One Toast is reused, so a new message replaces the text of the one on screen instead
            // of queuing another.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons; callers tell them apart by the which argument,
        // and the cancel listener covers back or outside taps.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void applyThemeColors(int overrideColor) {
        int curThemeRes;
        Context curTheme;

        // With -1 the main color is the toolbar theme's text color, and if the theme attribute
        // resolves to 0 the previous themeColor stays. themeColorAlt is the same theme's accent,
        // defaulting to themeColor. The play, pause and stop icons and the title and time text are
        // tinted with themeColor.
        if (overrideColor == -1) {
            curThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (0 != curThemeRes) {
                curTheme = ThemeUtils.getThemedContext(this, curThemeRes);
                overrideColor = ThemeUtils.getTextColor(curTheme);
                themeColor = overrideColor;
            }
        } else {
            themeColor = overrideColor;
        }

        themeColorAlt = themeColor;
        curThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (0 != curThemeRes) {
            curTheme = ThemeUtils.getThemedContext(this, curThemeRes);
            themeColorAlt = ThemeUtils.getAccentColor(curTheme, themeColor);
        }

        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and replaces its colors with themeColor.
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    protected void refreshPlaybackUi() {
        // Acts only while the service is on this list. The title is set only when trackTitleView
        // is null, as after onStop or playTrack; the time shows the service position and the
        // progress loop starts while playing.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (null != timeCurrentView) {
                        timeCurrentView.postDelayed(progressRunner, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            final boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    private void playTrack(int position) {
        // Sets the list's current index, then reads the adapter's item at that position to confirm
        // a track exists before handing the list to the service and starting it at that index.
        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item;
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter was given this same playlist in updateList; with no adapter nothing
            // plays.
            item = (AudioItem) adapter.getItem(position);
        } else {
            item = null;
        }
        if ((null != item) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the view makes refreshPlaybackUi set the title again from the service's
            // now-playing text.
            trackTitleView = null;
            // Without a binding the play intent doubles as the bind intent, and onServiceConnected
            // refreshes the controls once connected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private boolean isNewBadHtml(String htmlLocation) {
        // True for a non-null uri that differs from lastBadHtml; a null uri is never counted as
        // new.
        return (htmlLocation != null) && !htmlLocation.equals(lastBadHtml);
    }

    void showTrackInfo(final AudioItem currentItem, final TrackResult result) {
        // Called by the info listeners. The fetch state is cleared at once and the dialog swap is
        // posted to the handler, so it runs on the activity's thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A non-empty result puts the song title under the item title, separated by
                    // two line breaks, and builds the stream statistics block; otherwise the
                    // statistics section is left empty and hidden.
                    if ((result != null) && (result != TrackResult.empty())) {
                        final String sep = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = currentItem.title + sep + sep + result.getSongTitle();
                        } else {
                            trackInfoTitle = currentItem.title;
                        }
                        StringBuilder strBuilder = new StringBuilder();
                        // Any nonzero online value selects the online status string.
                        strBuilder.append(getString(result.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        strBuilder.append(sep).append(getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners));
                        strBuilder.append(sep).append(getString(R.string.metadata_peak_listeners,
                                result.peakListeners));
                        strBuilder.append(sep).append(getString(R.string.metadata_max_listeners,
                                result.maxListeners));
                        strBuilder.append(sep).append(getString(R.string.metadata_bitrate,
                                result.bitrate));
                        trackInfoShoutcast = strBuilder.toString();
                    } else {
                        trackInfoTitle = currentItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so their sections are hidden; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = currentItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(currentItem.uri);
                }
            });
        }
    }

    private void requestRingtonePermission(final int requestType, int position) {
        // Stores the request first so the permission result and the dialogs can find it. Without
        // storage permission it asks, showing a rationale dialog first when the system suggests
        // one; with permission the sound is applied at once and the pending pair cleared.
        pendingPermissionRequest = requestType;
        pendingPermissionType = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingPermissionRequest, so the result
                                        // arrives under the same code the context menu passed in.
                                        ActivityCompat.requestPermissions(Radio247907.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case REQUEST_SET_RINGTONE_CODE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_CODE:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_CODE:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    private void requestWriteSettingsPermission(final int requestType, int position) {
        // Asks the user to open the system write-settings screen for this package; the result
        // returns to onActivityResult under request code 50, which continues the request held in
        // the pending fields.
        pendingPermissionRequest = requestType;
        pendingPermissionType = position;
        final String reqMsg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(reqMsg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fennenix.maneledemanele"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });

    }

    private void synchronizePlaylistAndPlayer(Playlist freshPlaylist) {
        // Gives the service the fresh list, carrying over the service's current track and player
        // state when the service's list describes the same playlist.
        if ((audioService != null) && (freshPlaylist != null)) {
            final Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.ensureInitialized();
                // When the service's list matches the activity's playlist field, the index lookup
                // is skipped and only the state is copied.
                if (!currentList.matches((Object) playlist)) {
                    // A service list for a different playlist ends the method without handing the
                    // fresh list to the service.
                    if (!currentList.isSamePlaylist(freshPlaylist)) {
                        return;
                    }
                    int currentTrack = currentList.getCurrentIndex();
                    // If the service's list has no valid current track, look up the track the
                    // service is playing in the fresh playlist.
                    if ((currentTrack == -1) ||
                            !AudioItem.areSame(currentList.getItem(currentTrack), audioService.getCurrentItem())) {
                        final AudioItem currentTrackFromService = audioService.getCurrentItem();
                        if (currentTrackFromService != null) {
                            // Matched by item first, then by uri; an index that fails isValidIndex
                            // leaves the fresh list's own current index unchanged.
                            currentTrack = freshPlaylist.indexOf(currentTrackFromService);
                            if (currentTrack == -1) {
                                currentTrack = freshPlaylist.indexOfUri(currentTrackFromService.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    if (freshPlaylist.isValidIndex(currentTrack)) {
                        freshPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The copied state is what savePlaybackState later stores for this list.
                freshPlaylist.playerState = audioService.getState();
            }
            // A service with no list also receives the fresh list here.
            audioService.setPlaylist(freshPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playing and the service is on this list; otherwise play is
        // shown. When both buttons exist exactly one of them is visible.
        boolean canPlayback = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (canPlayback) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (canPlayback) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even without a title view, so the title is still saved across
        // recreation and used in the no-track comparisons.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service's list describes the activity's playlist, whether or not the
        // service is actually playing.
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Before API level 23 there is no runtime check for writing settings, so it counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    private boolean isPhone() {
        // A device without a telephony service counts as a phone; PHONE_TYPE_NONE means no voice
        // radio.
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            isPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhone;
    }

    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the ringtone, notification and alarm types have names; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void setAsSound(int position, int ringtoneType) {
        final String externalStorageState = Environment.getExternalStorageState();
        // Checks in order: mounted external storage, a playlist, a valid item, not a live stream,
        // and for ringtones a phone. Each failure shows its own toast; success hands item, folder
        // and type to SetRingtoneService, whose answers reach SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(Radio247907.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Radio247907.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Radio247907.this, SetRingtoneService.class);
                        intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio247907.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio247907.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio247907.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible; it is stored as 0 so updateList scrolls to the
            // top.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // The player state is stored by enum name together with the current index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fennenix.maneledemanele.AudioActivity", Context.MODE_PRIVATE);
    }

    // The saved PLAYLIST_MODE comes first. Without it, the playlist, the service and then
    // SEQUENTIAL are used, in that order.
    private Playlist.ShuffleMode getPlaybackMode() {
        final SharedPreferences preferences = getAudioPreferences();
        final String savedMode = (null != preferences) ? preferences.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws for a stored name that is not a ShuffleMode constant.
        Playlist.ShuffleMode mode = (null != savedMode) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (null == mode) {
            if (null != playlist) {
                return playlist.shuffleMode;
            }
            if (null != audioService) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    // Background pass over the playlist that reconciles the cache service's records with files on
    // disk and with what the audio service is doing, then redraws the list when anything changed.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * doInBackground reads every field through this reference, so it has to be set before
         * execute.
         */
        Radio247907 activity;

        //----- Overridden Methods of superclass(es)
        @Override
        protected final Object doInBackground(Object... args) {
            boolean updated = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Network state is read once per pass. fileExists is false whenever onWifi is
                // false, so off Wi-Fi the checks below treat every cached file as absent.
                final boolean onWifi = NetworkState.isWifi();
                final boolean connected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean samePlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem loadingItem;
                    if (samePlaylist) {
                        loadingItem = activity.audioService.getCurrentItem();
                    } else {
                        loadingItem = AudioItem.empty();
                    }
                    final int rows = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; (i < rows) && !isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (null != track) {
                            final String uri = track.uri;
                            final boolean playing = track.isSameAs(loadingItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.completed) {
                                    // Remove the pin if the cached file no longer exists.
                                    boolean fileExists = onWifi && (activity.audioCacheService != null) &&
                                            (item.fileName != null) && (item.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachedPath(item.fileName)).exists());
                                    if (!fileExists) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileExists = onWifi && (activity.audioCacheService != null) &&
                                            (item.fileName != null) && (item.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachedPath(item.fileName)).exists());
                                    if (fileExists) {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState status = item.state;
                                // QUEUED entries start downloading while connected, for
                                // downloadable non-stream tracks; PLAYING or STREAMING entries
                                // that are not the service's current track of this list become
                                // STOPPED.
                                if (connected && (status == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    if (!(samePlaylist && playing)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current track of this list gets STREAMING, PLAYING or
                            // PAUSED to match the service; a stopped service leaves its entry as
                            // it is.
                            if (samePlaylist && playing) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service only file presence is reconciled; play states are left
                    // as they are.
                    final int rows = activity.playlist.size();
                    for (int i = 0; (i < rows) && !isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (null != track) {
                            final String uri = track.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.completed) {
                                    // Remove the pin if the cached file no longer exists.
                                    boolean fileExists = onWifi && (activity.audioCacheService != null) &&
                                            (item.fileName != null) && (item.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachedPath(item.fileName)).exists());
                                    if (!fileExists) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileExists = onWifi && (activity.audioCacheService != null) &&
                                            (item.fileName != null) && (item.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachedPath(item.fileName)).exists());
                                    if (fileExists) {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            Boolean updated = (Boolean) resultObj;
            // Skips the redraw after cancellation or when nothing changed.
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Cancelled and cleared in onStop.
    private CacheSyncTask cacheTask;
}

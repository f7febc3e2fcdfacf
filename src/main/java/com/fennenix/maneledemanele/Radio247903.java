/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through an AudioService bound while the activity is started. onCreate either builds the playlist
 * directly from resource arrays or asks the Radio247903_PlaylistManager service to load or expand
 * it. PlaylistManagerReceiver then installs the result, applies the saved repeat and shuffle modes
 * and hands it to the audio service. onStart binds the service and registers three local broadcast
 * receivers, and onStop saves, unbinds and unregisters them, so service-driven UI updates arrive
 * only between those two calls. Row context menus open track-info dialogs, set ringtones through a
 * two-step permission flow, and queue, play or delete cached downloads.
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
 * Acts as the click listener for the transport buttons and as both PlaylistAdapter callbacks;
 * refreshList passes this activity to the adapter in all three roles, so row taps reach
 * onTrackClick and long presses reach onCreateTrackContextMenu.
 */
public class Radio247903 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * One static checker is shared by every instance. isParentReachable asks it whether this
     * activity can navigate up, passing the key "material".
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * Context menu group ids. onContextItemSelected picks the action from the group id and reads
     * the track position from the item id, so a single menu item carries both values.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP = 1;
    private static final int NOTIFICATION_CONTEXT_MENU_GROUP = 2;
    private static final int ALARM_CONTEXT_MENU_GROUP = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP = 4;
    private static final int INFO_CONTEXT_MENU_GROUP = 6;
    private static final int PLAY_CACHED_CONTEXT_MENU_GROUP = 11;
    private static final int CACHE_CONTEXT_MENU_GROUP = 12;
    private static final int CLEAR_CACHE_CONTEXT_MENU_GROUP = 13;
    private static final int PLAY_STREAM_CONTEXT_MENU_GROUP = 14;
    private static final int PLAY_FILE_CONTEXT_MENU_GROUP = 15;
    private static final int PAUSE_CONTEXT_MENU_GROUP = 16;
    private static final int STOP_CONTEXT_MENU_GROUP = 17;
    private static final int CLEAR_PLAYED_CONTEXT_MENU_GROUP = 18;
    private static final int UNCACHE_CONTEXT_MENU_GROUP = 19;

    /**
     * These codes serve two purposes: they are the request codes sent to
     * ActivityCompat.requestPermissions, and they are the value kept in pendingRingtoneType.
     * setRingtoneWithPermission and onRequestPermissionsResult map each one to a RingtoneManager
     * type.
     */
    private static final int REQUEST_PERMISSIONS_RINGTONE = 1;
    private static final int REQUEST_PERMISSIONS_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSIONS_ALARM = 3;

    /**
     * Request code for the system write-settings screen. It is kept apart from the permission
     * codes 1 to 3 so that onActivityResult can tell it from them.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids of the managed dialogs used with showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Key in this activity's own preferences, written by savePlaylistPosition together with
     * "listIndex".
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Remembers whether the player was playing or paused.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Stored as enum names in the shared "AudioActivity" preferences file returned by
     * getAudioPreferences, not in the activity's own preferences.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys for the instance-state bundle. onSaveInstanceState writes them and onCreate reads them
     * back after recreation.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * ARGB colours that start as white with alpha 0xdf. applyToolbarColors replaces them with a
     * value from the theme or from the toolbar swatch.
     */
    private int controlColor = 0xdfffffff, controlColorAlt = 0xdfffffff;

    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy. Most callers test it
     * for null, because it is unset until the bind completes.
     */
    private AudioService audioService;
    /**
     * bindRequested stops onStart from issuing a second bindService while one is already pending.
     * onStop clears both flags after unbinding, so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags gate the menu entries that onCreateTrackContextMenu adds and also the handling
     * in onContextItemSelected. The ringtone, notification and alarm flags start false; share
     * starts true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Each receiver is registered with broadcastManager in onStart and set back to null in onStop.
     * A null value means "not registered", which keeps repeated onStart calls from registering
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * A process-local broadcast manager. The service and playlist-manager broadcasts handled below
     * travel through it, not through system-wide broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds a ringtone request while permission dialogs or the settings screen are in front. -1 in
     * either field means nothing is pending, and every outcome of those dialogs resets both fields
     * to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Created once and reused by showToast, so that a quick series of shuffle or repeat toggles
     * replaces the text in one toast instead of stacking several.
     */
    private Toast toast = null;

    /**
     * Visibility phase of the current-time view, flipped on each blinker tick while playback is
     * paused.
     */
    private boolean blinkState = false;

    /**
     * True when the track resources must be expanded by the playlist manager rather than built in
     * place. It decides whether onStop saves the playlist and whether onRestart reloads it, and it
     * survives recreation through instance state.
     */
    private boolean playlistExpandable;

    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and reset to null in onStop.
     * The progress code checks for null before using it.
     */
    private SeekBar progressBar;

    /**
     * Cached title view. It is reset to null in onStop and playTrack, and updateNowPlayingUi
     * treats a null value as the cue to write the service's now-playing text again.
     */
    private TextView titleView;
    /**
     * The last text given to setTrackTitle. It is kept even when the view is missing, so onCreate
     * can restore the title after recreation.
     */
    private String statusText;

    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;

    /**
     * -1 means unset; onCreate replaces it with StationNames.getDefaultNameId. The share fallbacks
     * pass the value to StationNames.getName.
     */
    int accentColor = -1;
    private int toolbarColor;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. autoPlayPending
     * asks for track 0 when no index was given. Whichever of onServiceConnected or refreshList
     * first has both the playlist and the service consumes and clears these.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * The refresh action item. It is null when the menu has not been created yet or when
     * onCreateOptionsMenu removed the item because no refresh is needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed, so that onCreateOptionsMenu
     * can start the spinner once the item is there. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu. onCreate sets it from whether the
     * playlist is expandable.
     */
    private boolean needRefresh;

    /**
     * A Handler built without arguments uses the looper of the thread that constructs the
     * activity, which is the main thread. The track-info callbacks post their UI work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and cleared again in onPause.
     */
    private boolean configChanging;

    private boolean showShareAction = true;

    /**
     * Cancelled and cleared in onStop, so a running sync stops its loop at the next isCancelled
     * check.
     */
    private CacheSyncTask loadTask;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * The metadata fetch in progress. Cancelling the progress dialog or destroying the activity
     * cancels it with interruption and drops the reference.
     */
    InfoTask infoTask;
    /**
     * Item whose track info is being fetched.
     */
    AudioItem gettingTrackInfo;

    /**
     * Inflated once, when onCreateDialog builds the track-info dialog. onPrepareDialog fills its
     * rows and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog should be showing. The OK button and a cancel both reset
     * it, and it is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Album title.
     */
    String trackAlbum;

    /**
     * Artist name.
     */
    String trackArtist;

    /**
     * Scroll position of the track info scrollview.
     */
    int trackInfoScrollY;

    /**
     * Track year.
     */
    String trackYear;

    /**
     * Shoutcast metadata
     */
    String trackShoutcast;

    /**
     * Track description.
     */
    String trackDescription;

    /**
     * Track title.
     */
    String trackTitle;

    /**
     * Stream URI for which track info is not fetched again.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for a track: the title, then the non-empty artist, album and year in
     * parentheses, then the uri for remote items, all formatted into R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        // A null item, or one with neither a title nor a uri, leaves the format argument empty.
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                String artist = audioItem.artist, album = audioItem.album, year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0,
                        hasAlbum = album != null && album.length() > 0,
                        hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                // With only an album "B" it gives "Song (B)". When all three are empty, no
                // parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For a remote item the stream uri is appended after a space, e.g. "Song (A)
                // http-uri", so the shared text tells others where to listen.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlayingText = title;
            } else {
                String comment = audioItem.uri;
                if (comment != null && comment.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Receives the AudioService binding requested in onStart or playTrack. On connection it
     * reconciles the service's playlist with this activity's playlist and then runs any pending
     * auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the service to return a ServiceBinder. serviceRef.get() may give
            // null, which is why audioService is checked afterwards.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // A connection made while our playlist is paused restarts the blinking time display,
            // which would otherwise look frozen.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // If the service has no playlist yet, it takes ours. If it holds the same playlist, we
            // adopt its instance so that the list shows the service's current index. A different
            // playlist is left in place in the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is told about the swap because it still refers to the old local
                    // playlist object.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play runs when the service is stopped, or when it is paused on another
                // playlist. Example: paused on a different station gives playlistChanged true, so
                // the requested track starts. Paused on this same playlist does not.
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && playlistChanged);
                // An explicit track index beats the generic request to play track 0. Both flags
                // are cleared even when nothing plays, so auto-play is attempted once per launch.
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

        // Only the flag is cleared, so onStop skips unbindService afterwards. The audioService
        // field keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * State for the audio cache service. Its connection callback below loads the cache files when
     * it binds.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound = false;
    private AudioCacheBinding infoConnection;

    /**
     * On connection the binder's service is stored, cacheBound is set, and the service is given
     * the shared cache file name followed by this activity's own cache file name. The calls run in
     * that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio247903_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoConnection = null;
        }
    };

    /**
     * Tells whether the audio service is playing this activity's playlist.
     *
     * @return {@code true} if the service holds this playlist,
     * {@code false} otherwise
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean answer = false;
        if (audioService != null && playlist != null) {
            answer = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return answer;
    }

    // toggles the visibility of the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // blinkState starts false, so the first tick hides the time and the next one shows it
            // again, giving one on/off cycle every two ticks.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Writes the service position to the seek bar and time text, then reschedules itself one
     * second later, but only while the service reports playing. Pausing or stopping therefore ends
     * the loop without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int currentPosition = audioService.getPosition();
                    // The service reports -1 when it has no position. The bar is still given -1,
                    // and the text falls back to "0:00".
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        progressBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling through the view's postDelayed ties the callback to that view's
                    // message queue.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs when the user returns from the system write-settings screen. If the permission is now
     * granted, the remembered request continues to the storage-permission step; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else { // user failed to grant permission: forget it!
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass gets every result after this class has checked its own request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop are sent to the service as start-service
     * intents carrying the service's own action strings. Prev and next go through the service only
     * when it is playing this playlist; otherwise they move the local selection. Shuffle and
     * repeat cycle persisted modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play first installs this playlist in the service and then starts the current index,
            // so pressing play takes over from whatever other playlist the service held.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, the index extra falls back to 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is on another playlist, prev and next change only the
                // highlighted row here and do not disturb the service's playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // The list is redrawn because the highlighted row follows the playlist's
                    // current index.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Flips between SEQUENTIAL and SHUFFLE. setPlayOrder stores the new mode and shows
                // the toast.
                Playlist.ShuffleMode playOrder = getPlayOrder();
                if (playOrder == Playlist.ShuffleMode.SEQUENTIAL) {    // switch to shuffle
                    setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else { // switch to sequential
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, starting from the
                // stored name. valueOf throws if the preference holds a name that RepeatMode does
                // not define.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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

    /**
     * Dispatches the track context menu. Items whose id is NO_POSITION, and unknown groups, go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id carries the track position set in onCreateTrackContextMenu, or NO_POSITION when the
        // menu did not come from a row.
        int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            handled = true;
            switch (item.getGroupId()) {
                // Setting a ringtone takes two permissions. On API 23 and later the app must be
                // allowed to write system settings, and after that storage-write permission is
                // checked. Without the first, the user is sent to settings and onActivityResult
                // resumes the flow.
                case RINGTONE_CONTEXT_MENU_GROUP:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_PERMISSIONS_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSIONS_RINGTONE, index);
                        }
                    }
                    break;
                case NOTIFICATION_CONTEXT_MENU_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_PERMISSIONS_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSIONS_NOTIFICATION, index);
                        }
                    }
                    break;
                case ALARM_CONTEXT_MENU_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_PERMISSIONS_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSIONS_ALARM, index);
                        }
                    }
                    break;
                // Share builds an ACTION_SEND text intent for the selected row. A missing playlist
                // or item shows a toast instead, and no activity is started.
                case SHARE_CONTEXT_MENU_GROUP: {
                    if (shareEnabled) {
                        String shareText = "";
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                shareText = buildNowPlayingText(audioItem);
                                // If the built text were empty, the station name would be used
                                // instead.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            StationNames.getName(this, accentColor));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Info only records the item and shows the progress dialog. The fetch itself
                // starts in onPrepareDialog, which runs before each show of that dialog.
                case INFO_CONTEXT_MENU_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case PLAY_STREAM_CONTEXT_MENU_GROUP:
                case PLAY_FILE_CONTEXT_MENU_GROUP: {
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the selected row is the service's current track on
                // this playlist. Otherwise the choice is ignored.
                case PAUSE_CONTEXT_MENU_GROUP: {
                    boolean playingThis = false;
                    if (audioService != null && playlist != null) {
                        playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                        playingThis = playingThis && playlist.isCurrentIndex(index);
                    }
                    if (playingThis) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case STOP_CONTEXT_MENU_GROUP: {
                    boolean playingThis = false;
                    if (audioService != null && playlist != null) {
                        playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                        playingThis = playingThis && playlist.isCurrentIndex(index);
                    }
                    if (playingThis) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Clear-played resets the stored playback progress for the row's uri to 0. If that
                // row is playing now, playback stops first. Without a cache service and with a
                // non-playing row, nothing changes.
                case CLEAR_PLAYED_CONTEXT_MENU_GROUP: {
                    if (audioService != null && playlist != null) {
                        boolean needNotify = false;
                        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (playingThis) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            needNotify = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            needNotify = true;
                        }
                        if (needNotify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Play-cached downloads the item and then plays it. The play request is wrapped in
                // a PendingIntent that the cache service fires after the download, so playback
                // starts even if this activity is gone by then. Live streams and non-downloadable
                // items are skipped.
                case PLAY_CACHED_CONTEXT_MENU_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // PendingIntents match on their intent and request code and not on
                            // extras; with flags 0 a match returns the existing instance with its
                            // old extras. A new id from IdGenerator keeps each play request
                            // distinct.
                            int playIntentRc = IdGenerator.next();
                            Playlist p = playlist;
                            String title = audioItem.title;

                            // The audio service is addressed by its class here, so this path works
                            // even when it is not bound.
                            Intent intent = new Intent("com.fennenix.maneledemanele.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", index);
                            intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                intent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID", p.id);
                            }
                            // The manager prefix and the load PendingIntent below give the service
                            // a way to reload this playlist from its JSON file if needed.
                            intent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio247903_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.fennenix.maneledemanele.extra.TITLE", title);
                            }
                            // For playlist reload
                            Intent loadIntent = Radio247903_PlaylistManager.createLoadIntent(this,
                                    "Radio247903_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0);
                            intent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            // getService returns null only in cases the flags allow; with flags 0
                            // it is expected to return an intent, and the null branch reports the
                            // failure with a toast.
                            PendingIntent playIntent = PendingIntent.getService(this, playIntentRc, intent, 0);
                            if (playIntent != null) {
                                // A bound cache service gets the request directly. Otherwise an
                                // explicit DOWNLOAD intent starts the service with the same uri
                                // and auto-play extras.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                                } else { // need to start AudioCacheService if it is not running
                                    Intent download = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
                                    download.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(download);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Cache downloads without auto-play, falling back to starting the cache service
                // with AUTOPLAY false when it is not bound.
                case CACHE_CONTEXT_MENU_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else { // need to start AudioCacheService if it is not running
                                Intent download = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs a bound cache service; without one this choice does
                // nothing.
                case CLEAR_CACHE_CONTEXT_MENU_GROUP: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Uncache removes the file through the bound service, or starts the service with a
                // DELETE intent for the uri.
                case UNCACHE_CONTEXT_MENU_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(audioItem.uri);
                            } else { // need to start AudioCacheService if it is not running
                                Intent unCache = new Intent("com.fennenix.maneledemanele.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                unCache.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
                                startService(unCache);
                            }
                        }
                    }
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the controls and list, restores dialog and track-info state, and decides how the
     * playlist is obtained. The order matters: views are found only after the control stub is
     * inflated, and auto-play flags are fixed before any playlist is loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio247903_activity_title);

        // The controls come from a ViewStub. If inflation returns nothing, the stub is hidden so
        // it takes no space.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id declared in radio_controls instead of
            // taking the stub's inflated id.
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached here and then reused by updatePlayPauseButtons, which also looks
        // them up again when they are null.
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

        // A RecyclerView with id recycler must be in the layout; the calls that follow do not
        // check for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent value defaults once per instance; -1 is the "not yet set" marker.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultNameId(this);
        }

        // The local copy decides the cache age below. A pending fetch (gettingTrackInfo restored)
        // counts as showing info even if the field itself was false.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            gettingTrackInfo = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A fetch interrupted by recreation is resumed when the progress dialog is prepared
            // again.
            if (gettingTrackInfo != null) {
                showingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Auto-play applies only on a fresh launch that did not come from the notification.
        // Example: launching fresh with AutoPlayTrack 2 keeps 2 and sets autoPlayPending. A
        // recreation or a notification tap clears both.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", RecyclerView.NO_POSITION);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // getIntExtra defaults to NO_POSITION, which is -1 and matches the "none" value of
        // autoPlayTrack.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        if (!autoPlayPending) {
            autoPlayTrack = -1;
        }

        // If the playlist manager is already loading or expanding, no second request is started.
        // Its result still arrives through PlaylistManagerReceiver once onStart has registered it.
        boolean managerBusy = Radio247903_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerBusy) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio247903_track_types, R.array.Radio247903_track_files);
            if (playlistExpandable) {
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int, so a saved playlist
                // up to one day old is accepted.
                long maxCachedAge = 1000 * 60 * 60 * 24; // 1 day
                // While track info is involved the age limit drops to 0, so the load request is
                // sent with a maximum age of zero milliseconds.
                if (showingTrackInfo || gettingTrackInfo != null) {
                    maxCachedAge = 0;
                }
                needRefresh = true;
                loadPlaylist(maxCachedAge);
            } else {
                // A non-expandable playlist is built right here from the four resource arrays, and
                // the list is filled at once without waiting for a broadcast.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.folder = "Radio247903/radio_playlist_838973_340820_247903";
                pe = pe.withResources(this, R.array.Radio247903_track_files, R.array.Radio247903_track_titles,
                        R.array.Radio247903_track_descriptions, R.array.Radio247903_track_types);
                // The shuffle mode comes from preferences, but repeat starts OFF. The saved repeat
                // mode is applied only in the manager receiver.
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = getPlayOrder();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.id = getClass().getName();
                playlist = pe.build();
                refreshList();
            }
        } else {
            // A fresh instance recomputes expandability, while a recreated one keeps the restored
            // value. The spinner is shown only if the manager is expanding, not just loading.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio247903_track_types, R.array.Radio247903_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio247903_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay may be null, so the rotation is read only when a display exists.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the control colour from the toolbar theme until a
        // swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Builds the managed dialogs. The framework keeps each one for reuse until removeDialog, and
     * calls onPrepareDialog before every showing.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog = null;
        switch (id) {
            // The info dialog keeps its inflated view in trackInfoView. OK and cancel both reset
            // showingTrackInfo so a later recreation does not reopen it.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Radio247903.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Radio247903.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // An indeterminate progress dialog shown during the metadata fetch.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling aborts the running task and removes the dialog, so the next
                        // request builds and prepares a fresh one; the cleanup runs only while
                        // infoTask is set.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Shows share as an action button, or removes it. The refresh item is kept only when
     * needRefresh holds.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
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
        // Keeping the refresh item lets startRefreshSpinner expand its action view. A spinner
        // request recorded before the menu existed is honoured now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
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
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any fetch and drops the service and item references before the superclass tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Share prefers the service's now-playing text and falls back to the
     * local current track, then to the station name. Refresh saves the scroll position and
     * re-expands the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                final Playlist currentPlaylist = playlist;
                String shareText = "";
                // The service text is used only when the service has a current track.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    // The "no track" placeholder is not worth sharing, so it is skipped and the
                    // remote uri or the fallback fills the text.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(currentPlaylist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            StationNames.getName(this, accentColor));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Saving the scroll position first lets refreshList restore it once the expanded
            // playlist arrives.
            case R.id.refresh: {
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Stop goes through the service's own stop action. The item counts as handled even
            // without a service.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // This item shows only a toast and does not move the list.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Repeat items count as handled only when a playlist exists; otherwise the superclass
            // gets them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The shuffle items change the mode but leave handled false, so they are also passed
            // to the superclass.
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }
        boolean answer;
        if (!handled) {
            answer = super.onOptionsItemSelected(item);
        } else {
            answer = true;
        }
        return answer;
    }

    /**
     * onPause is the last callback guaranteed before the process may be killed, so the scroll
     * position and current track are saved here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        configChanging = false;
    }

    /**
     * Fills the dialogs just before they show. For track info, each field row (heading, divider
     * line and text) is shown only when its value is non-empty and hidden with GONE otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title string instead of a
                    // blank line.
                    textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The same show/hide pattern repeats below for album, year, stream statistics and
                // description, using each field's heading, line and text ids.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable because the new
                        // text has not been laid out yet, and scrolling before layout would be
                        // clamped to the old content height.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch. Live streams use StreamInfoTask
            // unless their uri matches lastBadHtml, assets use AssetInfoTask, and other items use
            // RemoteInfoTask.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // A live stream whose uri matches lastBadHtml is not fetched again; the dialog
                // goes straight to an empty result.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfo = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio247903_StreamInfoListener(this, item));
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else { // already tried this one
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    TrackInfoCallback listener = new Radio247903_TrackInfoListener(this, item);
                    // Asset tracks are read from the APK's assets. The path is prefixed with the
                    // playlist folder when one is set, e.g. folder "F" and uri "a.mp3" give
                    // "F/a.mp3".
                    if (item.isAsset()) { // need to pull info from asset metadata
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String audioUri = item.uri;
                            String folderPath = (playlist != null) ? playlist.folder : null;
                            if (folderPath != null && !"".equals(folderPath)) {
                                audioUri = folderPath + "/" + audioUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(audioUri);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Radio247903_ShowItemInfo(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask artworkTask = new RemoteInfoTask(listener);
                        infoTask = artworkTask;
                        artworkTask.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Radio247903_TrackInfoError(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes the storage-permission request that setRingtoneWithPermission started. The request
     * code tells which ringtone type was wanted; pendingTrackIndex supplies the row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSIONS_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSIONS_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // forget request in any case
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When coming back from the stopped state, an expandable playlist is refreshed according to
     * the manager's saved status: EXPANDED triggers a new expansion, SAVED reloads with the
     * one-day age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio247903_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxCachedAge = 1000 * 60 * 60 * 24; // 1 day
                loadPlaylist(maxCachedAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The framework calls this only when the activity is being recreated for a configuration
     * change, so the flag marks that case until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores dialog and track-info state. The scroll offset is read from the live dialog view only
     * while it is showing; otherwise no offset is written and onCreate restores the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending fetch item is stored only when it exists, so onCreate reads null when no fetch
        // was running.
        if (gettingTrackInfo != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service and registers the service, ringtone and playlist-manager receivers
     * for the visible period. Each step is guarded so that a repeated onStart does not bind or
     * register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and the player type; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.fennenix.maneledemanele.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.fennenix.maneledemanele.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.fennenix.maneledemanele.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingTonefilter = new IntentFilter("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
            setRingTonefilter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
            setRingTonefilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingTonefilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.Radio247903.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennenix.maneledemanele.Radio247903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennenix.maneledemanele.Radio247903.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennenix.maneledemanele.Radio247903.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennenix.maneledemanele.Radio247903.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service is already bound from earlier, the title, time and buttons are refreshed
        // now, since broadcasts sent while stopped were missed.
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, and unregisters all three receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio247903_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Unbinding only while bound avoids the IllegalArgumentException that unbindService throws
        // for a connection that is not registered.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again, and the title rewritten, after
        // the next start.
        titleView = null;
        progressBar = null;
        stopRefreshSpinner();
    }

    /**
     * Called when the toolbar colors are ready; applies them to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets the control color, or derives it from the toolbar theme when the color is -1.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            controlColor = color;
        }

        // The alternate colour defaults to the control colour and is replaced by the theme accent
        // when a toolbar theme exists.
        controlColorAlt = controlColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            controlColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), controlColor);
        }

        // apply new colors
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN replaces the icon's colours with controlColor while keeping its alpha shape.
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(controlColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays and save
     * it afterwards. The result comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fennenix.maneledemanele.Radio247903.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio247903_PlaylistManager.class);
        // The manager is seeded with an empty playlist carrying the folder, modes and id. Unlike
        // onCreate, no resources are attached here, because the manager gets their ids through the
        // extras below.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.folder = "Radio247903/radio_playlist_838973_340820_247903";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getPlayOrder();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = getClass().getName();
        // setCurrentPlaylist is called before startService, so the manager already holds the
        // playlist when it handles the intent.
        Radio247903_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247903_track_files);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247903_track_titles);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247903_track_descriptions);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247903_track_types);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247903" + "_playlist.json");
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is stopped again by the EXPANDED broadcast, by an ERROR_EXPANDING status, or
        // by onStop.
        startRefreshSpinner();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247903_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns "radio_event": the type name lowercased plus "_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fennenix.maneledemanele.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the play order: the stored preference first, then the local playlist, then the
     * service, and finally SEQUENTIAL. A stored name that ShuffleMode does not define makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode order = null;
        String savedOrder = getAudioPreferences().getString(KEY_PLAYLIST_MODE, null);
        if (savedOrder != null) {
            order = Playlist.ShuffleMode.valueOf(savedOrder);
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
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
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Negative positions, such as NO_POSITION (-1), are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each item id is the row position, which onContextItemSelected
     * reads back; an invalid position adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            } else {
                item = null;
            }
        } else {
            item = null;
        }
        // An item that cannot be fetched gets a generic header and no info entry, but the feature
        // entries below are still added.
        if (playlist != null && playlist.isValidIndex(position)) {
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(INFO_CONTEXT_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, checked through hasTelephony.
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(RINGTONE_CONTEXT_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_CONTEXT_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_CONTEXT_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_CONTEXT_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony. A missing TelephonyManager is counted
     * as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxCachedAge to use cache, assuming it exists, only if it is no
     *                     more than this many milliseconds old
     */
    private void loadPlaylist(long maxCachedAge) {
        Intent intent = new Intent("com.fennenix.maneledemanele.Radio247903.PlaylistManager.action.LOAD", null,
                this, Radio247903_PlaylistManager.class);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247903" + "_playlist.json");
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCachedAge);
        startService(intent);
    }

    /**
     * Binds the playlist to the list, restores the saved scroll index, and runs any auto-play that
     * was waiting for the playlist. onServiceConnected covers the opposite order, when the service
     * connects after the playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The first call creates the adapter; later calls swap the playlist into the existing
        // adapter.
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio247903));
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        // "listIndex" defaults to 0, so a first launch opens at the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Same rule as onServiceConnected: play when the service is stopped, or when it is paused
        // on another playlist, then clear the flags whether or not anything played.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && playlistChanged) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && playlistChanged) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Selects a track and asks the service to play it. It needs both the adapter's item and a
     * service; otherwise only the local index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter must already be set, because its item at this index decides whether anything
        // plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        // The service is given this playlist before the play intent, so the index in the intent
        // refers to our tracks.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes updateNowPlayingUi write the new track's title.
            titleView = null;
            // If the service is not bound, the same intent is used to bind it, and
            // onServiceConnected refreshes the UI later.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Hands the current playlist to the manager and asks it to save it to
     * "Radio247903_playlist.json". The playlist is handed over before the service starts so that
     * the manager sees the latest version.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fennenix.maneledemanele.Radio247903.PlaylistManager.action.SAVE", null,
                this, Radio247903_PlaylistManager.class);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247903" + "_playlist.json");
        Radio247903_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the scroll position and the current track and player state in this activity's
     * preferences.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; if no row is fully visible the method gets
            // NO_POSITION and stores 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        edit.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be stopped.
                    edit.commit();
                }
            }
        }
    }

    /**
     * The view is looked up lazily, so calls made before the controls exist do nothing.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches instance
     * state and is shown after recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Applies the order to the local playlist, to the service's playlist and to the stored
     * preference, so getPlayOrder returns it from then on.
     */
    private void setPlayOrder(Playlist.ShuffleMode order, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }
        // The new order is committed to the shared audio preferences, not to this activity's own
        // file.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(KEY_PLAYLIST_MODE, order.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, and stores it for
     * PlaylistManagerReceiver to apply to playlists loaded later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(KEY_REPEAT_MODE, mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Starts SetRingtoneService for the given track, or tells the user why
     * the track cannot be used.
     *
     * @param index        index of audio item to set as audio type
     * @param ringtoneType one of {@link RingtoneManager#TYPE_ALARM},
     *                     {@link RingtoneManager#TYPE_NOTIFICATION} or
     *                     {@link RingtoneManager#TYPE_RINGTONE}
     */
    private void setRingtoneForTrack(int index, int ringtoneType) {
        final boolean external = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (external) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", audioItem);
                        service.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(service);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to a display string and throws IllegalArgumentException for any
     * other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Verifies write permission is granted, requesting if needed, and perhaps
     * calling another method to set the ringtone.
     *
     * @param requestType  one of the REQUEST_PERMISSIONS_* codes
     * @param trackIndex   index into {@link #playlist}, used to save state and
     *                     retrieve it later after permission is granted
     */
    private void setRingtoneWithPermission(int requestType, int trackIndex) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When the system advises a rationale, a confirm dialog comes first. Cancelling or
            // declining drops the pending request.
            if (showRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRingtoneType when the
                                // button is pressed, which is the requestType saved on entry.
                                ActivityCompat.requestPermissions(Radio247903.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(message, listener, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else { // permission is granted
            // The request code maps to the ringtone type: 1 gives TYPE_RINGTONE, 2
            // TYPE_NOTIFICATION, 3 TYPE_ALARM, and any other code does nothing.
            switch (requestType) {
                case REQUEST_PERMISSIONS_RINGTONE:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSIONS_NOTIFICATION:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSIONS_ALARM:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the user to allow modifying system settings, remembering the
     * request so it can be continued in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The package: uri points the settings screen at this app's own entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fennenix.maneledemanele"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(message, listener, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Empty or null messages are ignored. The single toast instance has its text replaced and is
     * shown again.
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
     * Expands the refresh item's action view if the menu exists. Otherwise it sets
     * progressWhenReady so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshSpinner() {
        boolean needProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needProgress = false;
        }
        progressWhenReady = needProgress;
    }

    /**
     * Collapses the spinner and clears any deferred request, so a later menu creation does not
     * restart it.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Refreshes the title, time and buttons from the service, but only when it is playing this
     * playlist. Other playlists leave the controls as they are.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when titleView is null, which happens after playTrack
                // or onStop. At other times NOW_PLAYING_TEXT_CHANGED broadcasts keep it current.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                setCurrentTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");

                // Progress polling starts only while playing; progressUpdater reschedules itself
                // from then on.
                if (audioService.isPlaying()) {
                    // Keep the current time updated
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows pause while this playlist is playing and play otherwise; the two buttons are never
     * visible together.
     */
    private void updatePlayPauseButtons(boolean running) {
        // A running service counts only when it is playing this activity's playlist.
        boolean showRunningUi = running && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showRunningUi) { // hide PLAY in the UI
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showRunningUi) { // show PAUSE in the UI
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before API 23 (M) there is no runtime write-settings permission, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean answer;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            answer = Settings.System.canWrite(this);
        } else {
            answer = true;
        }
        return answer;
    }

    /**
     * A null uri counts as not new, so no stream fetch starts for it.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The cache service maps the stored file name to a path, and the file must exist on disk. A
     * null or empty name, or no bound service, gives false.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's
     * current track selected when both describe the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service playlist matches the current local one, the index search is
                // skipped and only the state copy and hand-off run.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item being played.
                    // Otherwise the playing item is looked up in the new playlist, by item first
                    // and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service plays a track whose position moved from 3 to 5
                            // after expansion; indexOf finds 5. If the item object differs but the
                            // uri matches, indexOfUri finds it.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the end, leaves the new playlist's own selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state lets savePlaylistPosition store whether this playlist
                // was playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Turns playback broadcasts into UI updates. Every broadcast is ignored unless the service is
     * playing this playlist, so another activity's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
                String stateKey = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");
                intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown name, so the STATE extra must be a
                // PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateKey);
                // Each state sets the buttons and the blink timer. Paused starts blinking the
                // time; Playing and Preparing stop it and show the time; Stopped also resets the
                // progress to 0.
                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked, unless it already shows the "no track"
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows show playback state, so the whole list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                } else {
                    int position = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                }
            } else if ("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" placeholder. While stopped, any text other
                // than that placeholder is cleared to an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                // else just leave it alone
                setTrackTitle(nowPlayingText);
            } else if ("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.fennenix.maneledemanele.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; a broadcast without a message changes
                // nothing.
                String msg = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fennenix.maneledemanele.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Installs playlists produced by the playlist manager and follows up on its status. A load
     * that fails starts an expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist gets the stored repeat and shuffle modes, is synced into the
            // service, shown, and saved again.
            if ("com.fennenix.maneledemanele.Radio247903.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is computed before playlist is replaced, so it compares the
                // service with the previous local playlist: true if the service has none or holds
                // that playlist.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // valueOf throws if the stored repeat name is not a RepeatMode constant.
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode savedPlayOrder = getPlayOrder();
                Playlist uiPlaylist = Radio247903_PlaylistManager.getCurrentPlaylist();
                if (uiPlaylist != null) {
                    playlist = uiPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlayOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.fennenix.maneledemanele.Radio247903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fennenix.maneledemanele.Radio247903.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode savedPlayOrder = getPlayOrder();
                Playlist expandedPlaylist = Radio247903_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlayOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.fennenix.maneledemanele.Radio247903.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fennenix.maneledemanele.Radio247903.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must be a PlaylistStatus constant for valueOf; only
                // ERROR_EXPANDING triggers a UI change.
                String name = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");
                if (name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Called by the info listeners with a fetch result, possibly off the main thread. It clears
     * the fetch state at once and posts the dialog work to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final TrackResult info) {
        infoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // An empty result shows only the item's title and no stream statistics.
                    if (info == null || info == TrackResult.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        // The platform line separator splits the text. With a song title,
                        // trackTitle is the item title, a blank line, then the song title.
                        String line;
                        line = System.getProperty("line.separator");
                        trackTitle = info.getSongTitle().length() > 0 ?
                                item.title + line + line + info.getSongTitle() : item.title;
                        int resId;
                        // A non-zero online value selects the online status string. Listener
                        // counts and bitrate follow, one per line, in trackShoutcast.
                        resId = info.online != 0 ?
                                R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        trackShoutcast = getString(resId)
                                + line
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + line
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + line
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + line
                                + getString(R.string.metadata_bitrate, info.bitrate);

                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    // Fields not supplied by the result are reset, and the scroll offset returns
                    // to 0, so a previous track's values do not appear in the dialog.
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which switches on the button constant; back-press
     * cancellation goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks the cache service's records for every playlist item in the background. It corrects
     * download flags against the files on disk and marks the playing item's state. It returns
     * whether anything changed so that onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio247903 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean adapterChanged = false;
            // Nothing is checked without both a playlist and a cache service; the task then
            // returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Cached files count as usable only on Wi-Fi, and queued downloads start only
                // while connected.
                boolean canUseCache = NetworkState.isWifi();
                boolean online = NetworkState.isConnected();
                boolean isPlayingCurrent = false;
                AudioItem playingItem;
                if (activity.audioService != null) {
                    isPlayingCurrent =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist the comparison item is AudioItem.empty(), so no row is
                    // matched as the playing one.
                    playingItem = isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean addIsPlaying = item.isSameAs(playingItem);
                            // A completed entry whose file is gone, or used off Wi-Fi, is marked
                            // incomplete. A DOWNLOADED but uncompleted entry becomes completed if
                            // its file is usable, and NONE otherwise.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.completed) {
                                    if (!(canUseCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        adapterChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (canUseCache && activity.cachedFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setCompleted(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        adapterChanged = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading while online, unless it is a
                                // live stream or not downloadable. A PLAYING or STREAMING entry
                                // that is no longer the current track is set to STOPPED.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // might need to set to stopped if item just changed
                                    if (!isPlayingCurrent || !addIsPlaying) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        adapterChanged = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while paused.
                            if (isPlayingCurrent && addIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    adapterChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    adapterChanged = true;
                                }
                            }
                        }
                    }
                } else { // no audioService...can only manage items in audioCacheService queue
                    // Without a service only the file checks run; playback states are left as they
                    // are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.completed) {
                                if (canUseCache && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setCompleted(uri, false);
                                adapterChanged = true;
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canUseCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    adapterChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // true means at least one cache record changed.
            return adapterChanged;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * A cancelled task skips the redraw. A changed result refreshes the adapter on the main
         * thread.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (isCancelled()) {
                return;
            }
            if (result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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

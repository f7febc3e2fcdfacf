/*
 * Shows a playlist of radio tracks in a RecyclerView with play, pause and stop controls. It drives
 * a bound AudioService through start intents and updates the controls from the service's local
 * broadcasts. The playlist is either built at once from resource arrays or loaded and expanded by
 * Radio247849_PlaylistManager, whose broadcasts replace the list and pass it to the service
 * through syncServicePlaylist. onStart binds the service and registers the receivers, and onStop
 * saves the list, unbinds and unregisters them, so broadcasts are handled only in between. A track
 * context menu adds track info dialogs fed by background tasks, ringtone setting behind permission
 * checks, sharing and cache downloads.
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

public class Radio247849 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * The list that shows the playlist rows. Its PlaylistAdapter is created on the first
     * refreshList call and after that is only given new playlists.
     */
    protected RecyclerView recyclerView;
    /**
     * saveListState reads the first fully visible row from it, and refreshList uses it to scroll
     * back to that saved row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set when playerConnection connects and cleared in onDestroy. Callers guard against null,
     * because clicks, broadcasts and playlist results can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * The list the adapter shows. It is replaced when the playlist manager reports a loaded or
     * expanded list. On connect it is swapped for the service's own instance when both are the
     * same playlist, so a change made through one object is then seen through the other.
     */
    private Playlist playlist;
    /**
     * serviceBound is set by onServiceConnected. serviceBinding marks a bind that was already
     * requested, so onStart does not issue a second bindService while the first is still pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The permission request code and track index carried across the rationale dialog, the system
     * permission prompt and the write-settings screen. -1 in either means no sound request is
     * waiting. onRequestPermissionsResult and onActivityResult read them back.
     */
    private int pendingRequestCode = -1;
    private int pendingResultCode = -1;
    /**
     * Gate the ringtone, notification-sound and alarm-sound entries. onCreateTrackContextMenu adds
     * those menu items, and onContextItemSelected acts on them, only when the matching flag is
     * true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the share entry of the track context menu. shareAvailable decides in
     * onCreateOptionsMenu whether the toolbar share item is kept or removed.
     */
    private boolean shareAllowed = true;
    private boolean shareAvailable = true;
    /**
     * True only on a fresh launch that was not started from a notification. Whichever of
     * refreshList or onServiceConnected first has both a playlist and a service uses it to start
     * track 0, then clears it.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Created on the thread that builds the activity, so runnables posted from showTrackInfo and
     * onPrepareDialog run on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent. It is saved in
     * the instance state, and it is compared against the no_track string before a stop clears the
     * title.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Track index from the AutoPlayTrack extra; -1 means none. It is dropped when the activity is
     * recreated or opened from a notification, and reset to -1 once refreshList or
     * onServiceConnected has acted on it.
     */
    private int autoPlayTrack = -1;
    private CacheSyncTask cacheSyncTask;
    /**
     * Visibility the blink runnable applies on its next tick. The runnable flips it after each
     * tick, so the time view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * The inflated track info layout. createTrackInfoDialog sets it, and onPrepareDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog, with its scroll offset and open flag. showTrackInfo fills
     * them, and they are saved across recreation so the dialog comes back with the same text and
     * position.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched for the info dialog. When it is non-null at save
     * time, onCreate treats the lookup as still running and forces a fresh playlist load.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    InfoTask pendingTask;
    /**
     * Compared against a live stream URI by isNewBadHtml. It is volatile, so any thread reads its
     * latest value. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    private AudioCacheBinding trackInfoLoader;
    /**
     * cacheService is set by cacheConnection. When it is null, the download, download-and-play and
     * delete actions fall back to starting AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Replaced in applyThemeColors, which onCreate calls. The play, pause and stop icons and the
     * title and time texts are tinted with it.
     */
    private int accentColor = -536870913;
    /**
     * A single Toast created lazily and reused by showMessage.
     */
    private Toast toast = null;
    /**
     * String resource id of the station name used in share text when no track text is available.
     * It stays -1 until onCreate resolves it through StationNames.
     */
    int fallbackTitleRes = -1;
    /**
     * Whether the resource playlist needs the playlist manager to expand it. It chooses between
     * loading through the manager and building the list directly, and decides whether onStop saves
     * and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * The refresh menu item. It is null before the menu exists or when refresh was removed. Its
     * expanded action view stands for refresh progress.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before refreshItem existed, so that onCreateOptionsMenu can
     * show it later. It is saved across recreation.
     */
    private boolean progressPending;
    private PlayerType playerType = PlayerType.STREAM;
    private int displayRotation = -1;
    /**
     * Background color applied to the music controls layout in onToolbarSwatchReady.
     */
    private int toolbarSwatch;
    /**
     * Recomputed in applyThemeColors from the accent color of the toolbar theme, starting from the
     * accent.
     */
    private int toolbarColor = -536870913;
    /**
     * Ids of the two managed dialogs, passed to showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Intent extra naming the track to start on launch.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Cache file that AudioCacheService is switched to when cacheConnection connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED = "NeedRefreshAction";
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int REQUEST_CHECK_EXTERNAL = 50;
    /**
     * Permission request codes that also select the sound type in ensureStoragePermission and
     * onRequestPermissionsResult: 1 for ringtone, 2 for notification and 3 for alarm.
     */
    private static final int REQUEST_PERMISSIONS_TONE = 1;
    private static final int REQUEST_PERMISSIONS_NOTIFY = 2;
    private static final int REQUEST_PERMISSIONS_ALARM = 3;

    /**
     * Keys in the activity's private preferences written by saveListState. Only the list index is
     * read back, by refreshList.
     */
    private static final String KEY_LIST_INDEX = "listIndex";

    private static final String KEY_PLAYER_STATE = "playerState";

    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Receives AudioService broadcasts. Every broadcast is dropped unless the service is playing
     * this activity's playlist, so playback of another list does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // The state name is parsed with valueOf. A name that is not a PlaybackState constant
            // throws IllegalArgumentException, and a missing extra throws NullPointerException.
            if ("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");
                intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // Looked up again here because onStop clears the cached seek bar.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        // Stopped shows the play button. Any blinking ends and the time view is
                        // made visible, so it is not left hidden in the middle of a blink.
                        updatePlayControls(false);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it shows a track rather than the no_track
                        // message. For example, a "Listening to" title becomes empty on stop,
                        // while the no_track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi restarts the one-second position polling, and it fills
                        // the title if the cached title view was cleared.
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused starts the blink timer. It keeps toggling the time view until a
                        // Stopped, Playing or Preparing state stops it.
                        updatePlayControls(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    case Preparing:
                        // The service's now playing text is shown as soon as preparation starts,
                        // and the time and seek bar are reset to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    default:
                        break;
                }
                // The adapter is refreshed after any state change, so the rows are rebound with
                // the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar gets the raw position and the time text gets its formatted form.
                // Without a seek bar, only the text is updated.
                int pos;
                if (seekBar != null) {
                    pos = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    pos = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track message. Non-empty text gives an empty title
                // when the service is stopped and the title currently shows a track, so a stopped
                // player keeps its title blank.
                String nowPlaying = intent.getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.fennenix.maneledemanele.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fennenix.maneledemanele.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED matches no branch and is ignored. For ERROR, the message replaces
                // the title when it is present.
                String errorMessage = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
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
     * Receives results from Radio247849_PlaylistManager and installs the new playlist in the
     * activity, the adapter and, where allowed, the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennenix.maneledemanele.Radio247849.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be worked out before playlist is reassigned below. It is true only
                // when the service has no playlist or holds one that isSamePlaylist the old playlist. A
                // false result leaves the service on whatever it is playing.
                boolean alwaysPlay = audioService != null ? (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                // Apply the saved repeat mode and the current shuffle mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // Shuffle comes from the saved preference, with the fallbacks described in
                // getPlaylistMode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands the list over through a static holder, not in the broadcast
                // intent.
                Playlist newPlaylist = Radio247849_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // At this point playlist has already been reassigned, so inside
                    // syncServicePlaylist the fields playlist and newPlaylist are the same object.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saving also puts this list back in the manager's static holder before the
                    // SAVE intent is sent.
                    savePlaylist();
                    // When the service had no list, or the same list, before the swap, it is
                    // pointed at the new object. Otherwise whatever it is playing is left alone.
                    if (alwaysPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the swap, the title, time and buttons are refreshed, and the blink
                    // restarts if the service is paused on this list.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.fennenix.maneledemanele.Radio247849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load failed, so expand the playlist instead
                expandPlaylist();
            } else if ("com.fennenix.maneledemanele.Radio247849.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, but without savePlaylist, because expandPlaylist
                // already asks the manager to save after expanding. The refresh progress is hidden
                // whether or not a list came back.
                boolean alwaysPlay = audioService != null ? (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                // Apply the saved repeat mode and the current shuffle mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio247849_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (alwaysPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.fennenix.maneledemanele.Radio247849.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fennenix.maneledemanele.Radio247849.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action. On ERROR the status is parsed with valueOf, and
                // only ERROR_EXPANDING ends the refresh progress. Saving and loading errors leave
                // the UI unchanged.
                String statusString = intent.getStringExtra(
                        "com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the AudioCacheService record of each playlist item with the
     * cache files, the network and the service's playback. It returns whether any record changed,
     * so that onPostExecute can redraw the list. It reads the outer activity's fields directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio247849 activity;

        CacheSyncTask(Radio247849 activity) {
            this.activity = activity;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true as soon as any record is changed and stays true for the rest of the
            // pass.
            boolean dirty = false;
            boolean wifi = false;
            boolean phone = false;
            if (playlist != null && cacheService != null) {
                // Wi-Fi status decides whether completed files still count as cached. Connectivity
                // decides whether queued downloads may start.
                wifi = NetworkState.isWifi();
                phone = NetworkState.isConnected();
                AudioItem pendingItem = null;
                if (audioService != null) {
                    // When the service plays another list, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    pendingItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    boolean isPendingItem = false;
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            isPendingItem = item.isSameAs(pendingItem);
                            if (cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                // A completed record is reset when the device is not on Wi-Fi,
                                // when the record has no file name, or when its file no longer
                                // exists at getCachedPath.
                                if (cacheItem.completed) {
                                    if (!wifi || cacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !(new File(cacheService.getCachedPath(cacheItem.fileName))).
                                            exists()) {
                                        // Completed, but no longer cached
                                        cacheService.setCompleted(fromUri, false);
                                        dirty = true;
                                    }
                                } else {
                                    // A DOWNLOADED record becomes completed when its file exists
                                    // and the device is on Wi-Fi, and falls back to NONE
                                    // otherwise. Both outcomes count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!wifi || cacheService == null || cacheItem.fileName == null ||
                                                cacheItem.fileName.length() <= 0 ||
                                                !((new File(cacheService.getCachedPath(
                                                cacheItem.fileName))).exists())) {
                                            // Downloaded, but no longer cached
                                            cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        } else {
                                            // Downloaded and cached
                                            cacheService.setCompleted(fromUri, true);
                                        }
                                        dirty = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when connected, and only if
                                // they are downloadable and not a live stream.
                                if (phone && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !isPendingItem) {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The item the service is on gets STREAMING, PLAYING or PAUSED from
                            // the service's live state. A stopped service leaves the item's record
                            // as it is.
                            if (isPlaying && isPendingItem) {
                                AudioCacheService service = cacheService;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        service.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (audioService.isPaused()) {
                                    service.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service, only the file checks run, and no playback status is
                    // touched.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                if (cacheItem.completed) {
                                    if (!wifi || cacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !(new File(cacheService.getCachedPath(cacheItem.fileName))).
                                            exists()) {
                                        // Completed, but no longer cached
                                        cacheService.setCompleted(fromUri, false);
                                        dirty = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!wifi || cacheService == null || cacheItem.fileName == null ||
                                                cacheItem.fileName.length() <= 0 ||
                                                !((new File(cacheService.getCachedPath(
                                                        cacheItem.fileName))).exists())) {
                                            // Downloaded, but no longer cached
                                            cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        } else {
                                            // Downloaded and cached
                                            cacheService.setCompleted(fromUri, true);
                                        }
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask result type is Object. onPostExecute unboxes it.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when something changed and the task was not cancelled.
            // onStop cancels the task.
            boolean dirty = ((Boolean)result).booleanValue();
            if (!isCancelled() && dirty && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds share text: the title, then album, artist and year in parentheses, then the URI for
     * remote items, all wrapped in the listening_to string. Example: title "Song", artist "Band",
     * year "1999" and no album give "Song (Band, 1999)", followed by a space and the URI when
     * remote. Without a title, only the URI is used, and a null item passes an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    // With an album, artist and year follow it after commas, for example "Song
                    // (Album, Band, 1999)".
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    nowPlaying = title + item.uri;
                } else {
                    nowPlaying = title;
                }
            } else {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as the
     * allowed age in milliseconds. The answer arrives later at PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent msg = new Intent("com.fennenix.maneledemanele.Radio247849.PlaylistManager.action.LOAD", null, this,
                Radio247849_PlaylistManager.class);
        msg.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247849_playlist.json");
        msg.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(msg);
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int id = 0;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stores the request and track index, then acts at once when storage write is already granted.
     * Otherwise it shows a rationale dialog or asks directly. A grant continues in
     * onRequestPermissionsResult, which reads the stored index back.
     */
    private void ensureStoragePermission(int permRequest, int pendingResult) {
        pendingRequestCode = permRequest;
        pendingResultCode = pendingResult;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale's OK button requests the permission with the stored code. Cancel
                // or back clears the pending values.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio247849.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingResultCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingResultCode = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permRequest);
            }
        } else {
            // permission has been granted, continue as usual
            switch (permRequest) {
                // The request code selects the sound type, and pendingResult is the track index.
                case REQUEST_PERMISSIONS_TONE:
                    setAsRingtone(pendingResult, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSIONS_NOTIFY:
                    setAsRingtone(pendingResult, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSIONS_ALARM:
                    setAsRingtone(pendingResult, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after acting, so a later onActivityResult cannot replay the request.
            pendingRequestCode = -1;
            pendingResultCode = -1;
        }
    }

    /**
     * Asks SetRingtoneService to install the track at index resultCode. Before that it checks, in
     * order, that external storage is mounted, that there is a playlist, that the index holds an
     * item, that it is not a live stream, and that the device has phone support when the type is
     * ringtone. Each failed check shows a long toast instead. Example: a ringtone request on a
     * device whose phone type is none gets unable_to_set_ringtone_on_wifi.
     */
    private void setAsRingtone(final int resultCode, final int type) {
        if ((Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(resultCode)) {
                    item = playlist.getItem(resultCode);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent msg = new Intent(this, SetRingtoneService.class);
                            msg.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
                            msg.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            msg.putExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(msg);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the info dialog fields from a lookup result and opens the dialog. The work is posted
     * to the handler so it runs on the UI thread, and the progress dialog is removed first. An
     * empty result, which is the TrackResult.empty() instance compared by reference, shows only
     * the title and description.
     */
    void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String trackInfo = "";
                    if (trackResult != null && trackResult != TrackResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line, so the dialog
                        // title shows the item title, an empty line, and then the song.
                        trackInfo = trackResult.getSongTitle();
                        if (trackInfo.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + trackInfo;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream statistics, one per line: online status, current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfo = getString(trackResult.online != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                        trackResult.currentListeners, trackResult.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners,
                                        trackResult.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, trackResult.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, trackResult.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are blanked so that onPrepareDialog hides their
                    // sections, and the scroll starts at the top.
                    trackInfoShoutcast = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the managed dialog and runs onPrepareDialog, which copies
                    // these fields into its views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml. onPrepareDialog starts a stream
     * lookup only in that case, and otherwise shows an empty result.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then asks whether to open the system screen for changing system
     * settings for this package. Returning from that screen lands in onActivityResult with
     * REQUEST_CHECK_EXTERNAL, which continues with ensureStoragePermission. Any other button, or
     * cancel, clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int pendingResult) {
        pendingRequestCode = requestCode;
        pendingResultCode = pendingResult;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask user to grant permission
                        Intent msg = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        msg.setData(Uri.parse("package:com.fennenix.maneledemanele"));
                        startActivityForResult(msg, REQUEST_CHECK_EXTERNAL);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingResultCode = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingResultCode = -1;
                }
            });
    }

    /**
     * Saves the current playlist to Radio247849_playlist.json through the manager service. The
     * list itself goes through the static holder set just before the SAVE intent, which carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent msg = new Intent("com.fennenix.maneledemanele.Radio247849.PlaylistManager.action.SAVE", null, this,
                Radio247849_PlaylistManager.class);
        msg.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247849_playlist.json");
        Radio247849_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msg);
    }

    // Hands the new playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already has a list that does not match playlist, the service is changed
        // only if isSamePlaylist accepts the new list, and then the current track is carried over.
        if (audioService != null && newPlaylist != null) {
            Playlist otherList = audioService.getPlaylist();
            if (otherList != null) {
                Playlist.ensureInitialized();
                if (!otherList.matches(playlist)) {
                    if (!otherList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the item is found in the new list by indexOf and then by
                    // URI; for example, a current item that moved from row 4 to row 2 yields 2. An
                    // invalid result leaves the new list's index unchanged.
                    int position = otherList.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(
                            otherList.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The service's playback state is copied into the new list whenever the service
                // had a list, before the list is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Writes the mode into this activity's playlist and the service's playlist, then commits it
     * under PLAYLIST_MODE, where getPlaylistMode reads it first. commit writes synchronously, so
     * the value is stored before the optional toast appears.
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Repeat mode goes to the service through setRepeatMode and to this playlist. It is then
     * stored under REPEAT_MODE, which PlaylistManagerReceiver applies to each newly loaded or
     * expanded list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * -1 means no color was given: the accent becomes the text color of the toolbar theme, or
     * keeps its previous value when the theme attribute is absent. toolbarColor is then derived
     * from the toolbar theme's accent, and the accent tints the play, pause and stop icons and the
     * title and time text. Missing views are skipped.
     */
    private void applyThemeColors(int newAccentColor) {
        if (newAccentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = newAccentColor;
            }
        } else {
            accentColor = newAccentColor;
        }
        toolbarColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio247849_activity_title);
        // Replaces the controls stub with radio_controls. NO_ID lets the inflated root keep its
        // own id, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View contentView = stub.inflate();
            if (contentView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields, and updatePlayControls looks them up again if a cached
        // one is null.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Not null-checked, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The station name resource is resolved once and kept for share text.
        if (fallbackTitleRes == -1) {
            fallbackTitleRes = StationNames.getDefaultNameId(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved pendingItem means an info lookup was in progress. gettingTrackInfo then
            // forces a playlist load with no allowed age below.
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        boolean showUI = false;
        Intent msg = getIntent();
        if (msg != null) {
            // Opening from a notification (fromNotification true) shows the UI without starting
            // playback.
            autoPlayTrack = msg.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            showUI = msg.getBooleanExtra("fromNotification", false);
        }
        // Automatic playback is armed only for a fresh start that is not from a notification. For
        // example, after a rotation savedInstanceState is non-null, so startPlaybackPending is
        // false and autoPlayTrack is cleared.
        startPlaybackPending = (savedInstanceState == null && !showUI);
        if (!startPlaybackPending) {
            autoPlayTrack = -1;
        }
        if (!Radio247849_PlaylistManager.isLoadingOrExpanding(this)) {
            // No playlist operation is running, so load or build the playlist now
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio247849_track_types,
                    R.array.Radio247849_track_files);
            // An expandable playlist is loaded through the manager with a maximum age of 0 while
            // track info is shown or being fetched, and 86400000 ms (24 hours) otherwise. The list
            // arrives later by broadcast.
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                // A non-expandable playlist is built here from the resource arrays, with the class
                // name as its id, and refreshList shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio247849/radio_playlist_838973_340820_247849";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio247849_track_files,
                        R.array.Radio247849_track_titles, R.array.Radio247849_track_descriptions,
                        R.array.Radio247849_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start, and a
            // recreated activity keeps the saved ones. The result will arrive through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio247849_track_types,
                        R.array.Radio247849_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The options menu may not exist yet, in which case showRefreshProgress only records
            // progressPending for onCreateOptionsMenu.
            if (Radio247849_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 derives the accent from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A running info lookup is cancelled with interruption and the pending item dropped. Unbinding
     * already happens in onStop, so only the service reference is cleared here.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the scroll position and current track on every pause, so refreshList can scroll back
     * later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // A bind starts only when none is active or pending. The START intent carries player type
        // 3, and BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent msg = new Intent("com.fennenix.maneledemanele.audio.action.START", null, this,
                    AudioService.class);
            msg.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
            bindService(msg, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers go through LocalBroadcastManager, so only broadcasts sent inside this
        // process reach them. Each is created only when null, so a second onStart without onStop
        // does not register twice.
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
            IntentFilter filter = new IntentFilter(
                    "com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fennenix.maneledemanele.Radio247849.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennenix.maneledemanele.Radio247849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennenix.maneledemanele.Radio247849.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennenix.maneledemanele.Radio247849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennenix.maneledemanele.Radio247849.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Does nothing until the service is connected and playing this playlist.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Radio247849_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled, so its onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds only after a completed bind, and clears both flags so that the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The receivers are unregistered and nulled, which lets onStart register fresh ones.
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
        // Clearing the cached views makes the next lookup find the current ones. With
        // trackTitleView null, refreshPlaybackUi also resets the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh item if present and clears progressPending.
        hideRefreshProgress();
    }

    /**
     * Shared preference file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fennenix.maneledemanele.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstPosition);
                    if (playlist != null) {
                        // The playlist's playerState must be non-null here, because name() is
                        // called on it.
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Attaches the playlist to the adapter, restores the saved scroll row, and then starts
     * playback if requested: a pending auto play track, or track 0 on a fresh launch. Playback
     * starts only when the service is stopped, or paused on a different playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio247849));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Example: launched with AutoPlayTrack 2 and a stopped service, row 2 plays. If the
            // service is paused on this same playlist nothing starts, and the request is dropped
            // either way.
            if (autoPlayTrack >= 0) {
                boolean alwaysPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alwaysPlay)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending start, the method returns here.
                if (!startPlaybackPending) {
                    return;
                }
                boolean alwaysPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alwaysPlay)) {
                    playTrackAt(0);
                }
            }
            // Reached only with both a playlist and a service, so a start request waits for
            // whichever of the list and the connection comes last.
            startPlaybackPending = false;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247849_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. A null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or at 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent msg = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                msg.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                msg.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                startService(msg);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                // service will toggle pause state
                Intent msg = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(msg);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent msg = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(msg);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service only when it plays this playlist. Otherwise they
            // move this playlist's selection and redraw the rows.
            if (isPlayingThisPlaylist()) {
                Intent msg = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(msg);
            } else {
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
            if (isPlayingThisPlaylist()) {
                Intent msg = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(msg);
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
            // Toggle shuffle mode
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // The toggle starts from the saved mode returned by getPlaylistMode, not from the
                // playlist field, so it follows the last persisted choice.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Alternate between modes
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode
            // counts as OFF.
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

                default:
                    break;
            }
        }
    }

    /**
     * When shareAvailable, the share item is always shown as an action. The refresh item is kept
     * only when refreshNeeded, and a progress request made before the menu existed is applied now
     * that refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Show share option
        if (shareAvailable) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        // Show refresh option if there's a playlist to expand
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items marked unused are passed on to the base class. This includes the shuffle items after
     * they have set the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean usedItem = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    usedItem = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    usedItem = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    usedItem = false;
                }
                break;

            case R.id.share:
                // Share text prefers the service's now playing text plus the URI of its item when
                // remote, then the selected playlist item, then the station name. The no_track
                // message is never used as the title.
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // service running, so show actual current item
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(
                            getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else {
                    // show selected item in playlist
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            StationNames.getName(this, fallbackTitleRes));
                }
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(send);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                usedItem = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                usedItem = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent msg = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(msg);
                }
                break;

            default:
                usedItem = false;
                break;
        }
        if (!usedItem) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * True only when a service is bound and its playlist isSamePlaylist this one. Most playback commands
     * depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Negative row positions are ignored.
     */
    @Override
    public final void onTrackClick(int positionSelected) {
        if (positionSelected < 0) {
            return;
        }
        playTrackAt(positionSelected);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the row. When the adapter has an item there and a service exists, it hands the
     * playlist to the service and sends a play intent for that index. If the service is not bound
     * yet, the same intent is used to bind; otherwise the UI refreshes at once. Without a service
     * or item, only the selection changes.
     */
    private void playTrackAt(int positionSelected) {
        if (playlist != null) {
            playlist.setCurrentIndex(positionSelected);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(positionSelected) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Start service and play now; set new track and resume play
            Intent msg = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            msg.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", positionSelected);
            startService(msg);
            // Nulling the title view makes refreshPlaybackUi set the new title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(msg, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(final String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * The pause button is shown, and play hidden, only while playing this playlist. For example,
     * with the service playing another playlist, play stays visible even when isPlaying is true.
     */
    private void updatePlayControls(final boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For expandable playlists, the manager's stored status decides the reload: EXPANDED expands
     * again and SAVED reloads with a 24-hour maximum age. Any other status leaves the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio247849_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as phone support, and only PHONE_TYPE_NONE reports none.
     */
    private boolean hasPhoneService() {
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The menu item's id is the track index set in onCreateTrackContextMenu, and its group selects
     * the action. Cases that break fall through to the final return true, so the event counts as
     * handled even when nothing was done. Only the default case and id -1 reach the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: // track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        // Task will be started in onPrepareDialog()
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;

            // Setting a sound needs system-settings write access first and then storage write
            // permission. Either step may continue later in onActivityResult or
            // onRequestPermissionsResult.
            case 1: // ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_PERMISSIONS_TONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSIONS_TONE, trackIndex);
                    }
                    return true;
                }
                break;

            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_PERMISSIONS_NOTIFY, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSIONS_NOTIFY, trackIndex);
                    }
                    return true;
                }
                break;

            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_PERMISSIONS_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSIONS_ALARM, trackIndex);
                    }
                    return true;
                }
                break;

            case 4: // share
                // With no playlist or item, a share shows an error toast and still falls through
                // as handled.
                if (shareAllowed) {
                    Intent msg = null;
                    int errorMsgId = 0;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String nowPlaying = buildNowPlayingText(selectedItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        StationNames.getName(this, fallbackTitleRes));
                            }
                            msg = new Intent(Intent.ACTION_SEND);
                            msg.setType("text/plain");
                            msg.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            errorMsgId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMsgId = R.string.error_no_playlist;
                    }
                    if (errorMsgId != 0) {
                        Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
                    }
                    if (msg != null) {
                        startActivity(msg);
                        return true;
                    }
                }
                break;

            // Builds a PLAY intent for the track with the playlist id, the manager's action
            // prefix, the title and a PendingIntent that reloads the saved playlist, then wraps it
            // in a PendingIntent the cache service is given for after the download. Each
            // PendingIntent gets its own IdGenerator code, because PendingIntents with equal
            // intents and the same code are reused with their old extras.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        int notificationCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.fennenix.maneledemanele.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio247849_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fennenix.maneledemanele.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio247849_PlaylistManager.createLoadIntent(this,
                                "Radio247849_playlist.json");
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent notificationIntent = PendingIntent.getService(this,
                                notificationCode, playIntent, 0);
                        if (notificationIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // with AUTOPLAY true starts AudioCacheService.
                        if (cacheService != null) {
                            cacheService.startDownload(selectedItem.uri, false, true, notificationIntent);
                        } else {
                            Intent msg = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            msg.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
                            msg.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
                            msg.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT",
                                    notificationIntent);
                            startService(msg);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case 12: // download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // A plain download uses the same two routes, with AUTOPLAY false for the
                        // intent route.
                        if (cacheService != null) {
                            cacheService.downloadFile(selectedItem.uri);
                            return true;
                        }
                        Intent msg = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        msg.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
                        msg.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);
                        startService(msg);
                        return true;
                    }
                }
                break;

            case 13: // cancel download
                // Cancelling needs a bound cache service. Without one, the event is still
                // consumed.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15: // play from here
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16: // pause
                // Pause and stop act only on the current track of this playlist while the service
                // plays that playlist. Other rows do nothing.
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean doPlay = isPlaying && playlist.isCurrentIndex(trackIndex);
                    if (doPlay) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent msg = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(msg);
                        return true;
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean doStop = isPlaying && playlist.isCurrentIndex(trackIndex);
                    if (doStop) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent msg = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(msg);
                        return true;
                    }
                }
                break;

            case 18: // reset position
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean updateView = false;
                    // Reset stops the service if this row is the current one playing, then sets
                    // the cached progress for the row's URI to 0. The rows are redrawn when
                    // anything changed.
                    boolean doReset = isPlaying && playlist.isCurrentIndex(trackIndex);
                    if (doReset) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        updateView = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            updateView = true;
                        }
                    }
                    if (updateView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19: // delete from cache
                // Deletion goes to the bound cache service, or through a DELETE intent when none
                // is bound.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(selectedItem.uri);
                        } else {
                            Intent msg = new Intent("com.fennenix.maneledemanele.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            msg.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
                            startService(msg);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Adds the track's context entries with the track index as item id and the action as group id,
     * matching the switch in onContextItemSelected. The ringtone entry also needs phone support,
     * and an invalid index gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The inflated view is kept in trackInfoView so that onPrepareDialog can fill it. OK or cancel
     * clears showingTrackInfo, so the dialog is not restored after recreation.
     */
    private Dialog createTrackInfoDialog() {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog result = new AlertDialog.Builder(this).
                setTitle(R.string.track_info_dialog_title).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).
                create();
        return result;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, buttonListener).
                setNegativeButton(android.R.string.cancel, buttonListener).
                setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * grantResults is empty when the request was interrupted, so only a first entry of
     * PERMISSION_GRANTED continues, with pendingResultCode as the track index. The pending values
     * are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_TONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_PERMISSIONS_NOTIFY:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_PERMISSIONS_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingResultCode, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingResultCode = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the info dialog and an indeterminate progress dialog. Cancelling the
        // progress dialog cancels the lookup and removes the dialog, so the next showDialog builds
        // a new one.
        switch (id) {
            case DIALOG_TRACK_INFO:
                return createTrackInfoDialog();

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dlg;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the lookup behind the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Artist, album, year, stream statistics and description each have a heading, a
                // rule and a text. All three are shown when the value is non-empty and all are
                // hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null
                                && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View sectionRule = trackInfoView.findViewById(R.id.artist_line);
                    TextView sectionText =
                            (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionRule != null) {
                            sectionRule.setVisibility(View.VISIBLE);
                        }
                        if (sectionText != null) {
                            sectionText.setText(trackInfoArtist);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionRule != null) {
                            sectionRule.setVisibility(View.GONE);
                        }
                        if (sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    }

                    sectionHeading = trackInfoView.findViewById(R.id.album_heading);
                    sectionRule = trackInfoView.findViewById(R.id.album_line);
                    sectionText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionRule != null) {
                            sectionRule.setVisibility(View.VISIBLE);
                        }
                        if (sectionText != null) {
                            sectionText.setText(trackInfoAlbum);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionRule != null) {
                            sectionRule.setVisibility(View.GONE);
                        }
                        if (sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    }

                    sectionHeading = trackInfoView.findViewById(R.id.year_heading);
                    sectionRule = trackInfoView.findViewById(R.id.year_line);
                    sectionText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionRule != null) {
                            sectionRule.setVisibility(View.VISIBLE);
                        }
                        if (sectionText != null) {
                            sectionText.setText(trackInfoYear);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionRule != null) {
                            sectionRule.setVisibility(View.GONE);
                        }
                        if (sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    }

                    sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sectionRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    sectionText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionRule != null) {
                            sectionRule.setVisibility(View.VISIBLE);
                        }
                        if (sectionText != null) {
                            sectionText.setText(trackInfoShoutcast);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionRule != null) {
                            sectionRule.setVisibility(View.GONE);
                        }
                        if (sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    }

                    sectionHeading = trackInfoView.findViewById(R.id.description_heading);
                    sectionRule = trackInfoView.findViewById(R.id.description_line);
                    sectionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionRule != null) {
                            sectionRule.setVisibility(View.VISIBLE);
                        }
                        if (sectionText != null) {
                            sectionText.setText(trackInfoDescription);
                            sectionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the text is laid out,
                            // restoring trackInfoScrollY.
                            final ScrollView scroll = (ScrollView)trackInfoView.
                                    findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionRule != null) {
                            sectionRule.setVisibility(View.GONE);
                        }
                        if (sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO:
                // Chooses the lookup by item type. Live streams use StreamInfoTask when
                // isNewBadHtml accepts the URI, and otherwise show an empty result. Assets use
                // AssetInfoTask on a file descriptor, and other items use RemoteInfoTask. Each
                // task is given a listener built for the item.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String resultString = item.uri;
                        if (isNewBadHtml(resultString)) {
                            pendingItem = item;
                            StreamInfoTask.ResolveListener resultListener = new Radio247849_StreamInfoListener(this, item);
                            StreamInfoTask infoTask = new StreamInfoTask(resultListener);
                            pendingTask = infoTask;
                            infoTask.execute(new String[] { resultString });
                        } else {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback resultListener = new Radio247849_TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(resultListener);
                            pendingTask = infoTask;
                            try {
                                String fromUri = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // The asset path joins the playlist folder and the item URI; for
                                // example, folder "Radio247849/x" and "a.mp3" give
                                // "Radio247849/x/a.mp3". With no folder, the URI is used alone.
                                String path = folder != null && !"".equals(folder)
                                        ? folder + "/" + fromUri : fromUri;
                                infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException e) {
                                // When the asset cannot be opened, the dialog shows the item's
                                // title and description only.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio247849_ShowItemInfo(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask infoTask = new RemoteInfoTask(resultListener);
                            pendingTask = infoTask;
                            infoTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // With no pending item, the error runnable is posted instead of starting a
                    // lookup.
                    if (handler != null) {
                        handler.post(new Radio247849_TrackInfoError(this));
                    }
                }
                break;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen rather than queueing behind
     * it.
     */
    private void showMessage(String message) {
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
     * The scroll offset is read from the live dialog view. The other fields are saved as they are,
     * and pendingItem only while a lookup is running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(PROGRESS_PENDING, progressPending);
        outState.putBoolean(REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the write-settings screen: if access is now granted, the stored request
        // continues with the storage permission step. Otherwise it is dropped.
        if (requestCode == REQUEST_CHECK_EXTERNAL) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingResultCode != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingResultCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingResultCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resolution order: the PLAYLIST_MODE preference, then this playlist's mode, then the
     * service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                mode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Puts a new playlist built with this activity's folder, source, modes and id into the
     * manager's holder. It then sends EXPAND with the resource array ids and SAVE_AFTER_EXPANDING,
     * and shows refresh progress. The result arrives at PlaylistManagerReceiver as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent msg = new Intent("com.fennenix.maneledemanele.Radio247849.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio247849_PlaylistManager.class);
        Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);
        creator.folder = "Radio247849/radio_playlist_838973_340820_247849";
        creator.source = Playlist.PlaylistSource.AUTOMATIC;
        creator.shuffleMode = getPlaylistMode();
        creator.repeatMode = Playlist.RepeatMode.OFF;
        creator.id = getClass().getName();
        Radio247849_PlaylistManager.setCurrentPlaylist(creator.build());
        msg.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio247849_track_files);
        msg.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio247849_track_titles);
        msg.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio247849_track_descriptions);
        msg.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio247849_track_types);
        msg.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247849_playlist.json");
        msg.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msg);
        showRefreshProgress();
    }

    /**
     * With the refresh item present, its action view is expanded as a progress indicator.
     * Otherwise progressPending remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean waitForReady = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            waitForReady = true;
        }
        progressPending = waitForReady;
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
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
    protected boolean getHandleCustomWindowColor() {
        return false;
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

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The toolbarColor parameter shadows the field. A foreground color of -1 leaves the controls
     * background alone, and the toolbar color, where -1 means the theme default, goes to
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int foregroundColor, int toolbarColor) {
        if (foregroundColor != -1) {
            toolbarSwatch = foregroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(toolbarColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change. onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Acts only while the service plays this playlist. The title is set only if the title view is
     * not cached, and a position of -1 shows "0:00". While playing, position polling starts one
     * second later.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int trackTime = audioService.getPosition();
                String timeText = trackTime != -1 ? TimeFormatter.format(trackTime) : "0:00";
                setTimeText(timeText);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Polls the service position once a second while it plays, updating the seek bar when present
     * and always the time text. It stops rescheduling itself as soon as the service is not
     * playing. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackTime = audioService.getPosition();
                    if (trackTime != -1) {
                        seekBar.setProgress(trackTime);
                        setTimeText(TimeFormatter.format(trackTime));
                    } else {
                        seekBar.setProgress(trackTime);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int trackTime = audioService.getPosition();
                    if (trackTime != -1) {
                        setTimeText(TimeFormatter.format(trackTime));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connect the service instance is taken from the binder's reference, the UI is refreshed,
     * and blinking resumes if the service is paused on this list. A service with no list, or an
     * empty one, gets this playlist; one with the same playlist lends its instance to the activity
     * and adapter. A pending auto play or launch start then runs as in refreshList, and both
     * requests are cleared.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist otherList = audioService.getPlaylist();
                if (otherList == null || otherList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(otherList)) {
                        playlist = otherList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherList);
                        }
                    }
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: on a fresh launch with the service paused on another playlist, canPlay
                // is true and track 0 starts. Paused on this same playlist, the pause is kept.
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    if (canPlay) {
                        playTrackAt(0);
                    }
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared, and audioService keeps the old reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service switches to audio_cache.dat and then merges in this activity's
     * cache file. On disconnect the bound flag and the info loader are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.changeFile(CACHE_FILENAME);
            cacheService.loadAndMerge("Radio247849_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    // Toggles the elapsed time view to make it blink while paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the visibility. blinkVisible starts false, so the first tick hides
            // the time and the next one shows it again.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}

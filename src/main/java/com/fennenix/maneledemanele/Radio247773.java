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
 * Activity for an audio list. This will use the AudioService to play audio.
 */
public class Radio247773 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    private static boolean enabledByDefault = true;

    /**
     * Conditional check to see if parent still exists.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 until onCreate resolves it to the default station index from StationNames.
     */
    private int stationIndex = -1;

    /**
     * Saved instance state key. For whether we're showing the track info.
     */
    private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Saved instance state key. For the last bad 7html file.
     */
    private final static String STATE_LAST_BAD_7HTML = "LastBad7Html";

    /**
     * Saved instance state key. For the current getting info track.
     */
    private final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Saved instance state key. For the current track info title.
     */
    private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";

    /**
     * Saved instance state key. For the current track info artist.
     */
    private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";

    /**
     * Saved instance state key. For the current track info album.
     */
    private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    /**
     * Saved instance state key. For the current track info year.
     */
    private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";

    /**
     * Saved instance state key. For the current track info description.
     */
    private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Saved instance state key. For current track info shoutcast stats.
     */
    private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    /**
     * Saved instance state key. For the current track info scroll y.
     */
    private final static String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Saved instance state key. For whether the Refresh progress should be started when action becomes
     * ready.
     */
    private final static String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

    /**
     * Saved instance state key. For whether we need the Refresh action.
     */
    private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Saved instance state key. For whether the playlist is expandable. If it is, we use PlaylistManager
     * to save and load it.
     */
    private final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Saved instance state key. For the status text.
     */
    private final static String STATE_STATUS_TEXT = "StatusText";

    /**
     * Status text. When stopped, this may hold the last played track text.
     */
    private String statusText;

    /**
     * Requested permission request code.
     */
    private int pendingRequestCode = -1;

    /**
     * Playlist index of the item waiting for a permission result.
     */
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * Toast displayed on screen.
     */
    private Toast toast = null;

    /**
     * Default color of text.
     */
    private int trackColor = 0xdfffffff;

    /**
     * Starts equal to trackColor. applyThemeColor replaces it with the toolbar-derived accent when
     * the theme attribute resolves.
     */
    private int accentColor = 0xdfffffff;

    /**
     * Toolbar color as retrieved using a swatch. Used to extend the toolbar color further
     * than where the toolbar exists.
     */
    private int toolbarColor;

    /**
     * Flag for service bound state.
     */
    private boolean serviceBound = false;

    /**
     * Set when a bind is requested and cleared on unbind in onStop. Together with serviceBound it
     * prevents a second bind while the first connection is pending.
     */
    private boolean serviceStarting = false;

    /**
     * Broadcast manager for the service.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Receiver for audio service broadcasts.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Non-null exactly while registered with the LocalBroadcastManager, from onStart to onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receiver for PlaylistManager broadcasts.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Whether the context menu offers setting a ringtone.
     */
    private boolean ringtoneEnabled = false;

    /**
     * Whether the context menu offers setting a notification sound.
     */
    private boolean notificationEnabled = false;

    /**
     * Whether the context menu offers setting an alarm sound.
     */
    private boolean alarmEnabled = false;

    /**
     * Whether the context menu offers sharing a track.
     */
    private boolean shareEnabled = true;

    /**
     * Whether the Share action is visible.
     */
    private boolean shareMenuVisible = true;

    /**
     * View that shows time elapsed.
     */
    private TextView timeCurrentView;

    /**
     * Argument. Track to play first when the service is connected or the list is loaded.
     */
    private int autoPlayTrack = -1;

    /**
     * Whether music should automatically play when the service is connected or the list is loaded.
     * Only set on first creation of the activity.
     */
    private boolean autoPlayPending;

    /**
     * Toggles blink state of time view.
     */
    private boolean blinkVisible = false;

    /**
     * Blink mode timer. Blinks the time view while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view is read into a local so the null check and the visibility change use the
            // same reference.
            View timeView = timeCurrentView;
            if (timeView != null) {
                // Each tick flips visibility, so the time label blinks at the timer's period while
                // paused.
                timeCurrentView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handler used to marshal work back to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation as of last onCreate call.
     */
    private int displayRotation = -1;

    /**
     * Whether we're showing the track info.
     */
    boolean showingTrackInfo;

    /**
     * Dialog key for track info.
     */
    private final static int DIALOG_TRACK_INFO = 2;

    /**
     * Dialog key for getting track info progress.
     */
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Current track info title.
     */
    String trackInfoTitle;

    /**
     * Current track info album.
     */
    String trackInfoAlbum;

    /**
     * Current track info artist.
     */
    String trackInfoArtist;

    /**
     * Current track info year.
     */
    String trackInfoYear;

    /**
     * Current track info shoutcast.
     */
    String trackInfoShoutcast;

    /**
     * Current track info description.
     */
    String trackInfoDescription;

    /**
     * Current track info scroll y value.
     */
    int trackInfoScrollY;

    /**
     * The current dialog view, saved to a field so we can update
     * an open dialog when getting track metadata.
     */
    private View trackInfoView;

    /**
     * The item whose track info is being retrieved.
     */
    AudioItem pendingTrack;

    /**
     * The current track information task.
     */
    InfoTask trackInfoTask;

    /**
     * Cache sync task.
     */
    private CacheSyncTask infoTask;

    /**
     * Last stream url that was in error.
     */
    volatile String lastBadUrl;

    /**
     * Playlist. Holds source or streaming playlist.
     */
    private Playlist playlist;

    /**
     * Whether the playlist should be saved/loaded using PlaylistManager.
     */
    private boolean playlistExpandable;

    /** Audio service binding. */
    private AudioService audioService;

    /** Audio cache service binding. */
    private AudioCacheService audioCacheService;

    /** Whether the audio cache service is bound. */
    private boolean cacheBound;

    /** Progress bar for track position. */
    private SeekBar seekBar;

    /** Play and pause buttons. */
    private ImageButton playButton;
    /**
     * Shown in place of playButton while this list plays. updatePlayPauseButtons keeps exactly one
     * of the two visible.
     */
    private ImageButton pauseButton;

    /** Stop button. */
    private ImageButton stopButton;

    /** Text view displays the current track title. */
    private TextView trackTitleView;

    /** Recycler view using a layout manager to show the item rows. */
    protected RecyclerView recyclerView;

    /** Linear layout manager. */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item.
     */
    private MenuItem refreshItem;

    /**
     * Flag to start the refresh progress bar animation when the refresh menu item is made ready.
     */
    private boolean startProgressWhenReady;

    /**
     * Flag to indicate whether this menu has a menu option to refresh the playlist.
     */
    private boolean needRefreshAction;

    /**
     * Set while the activity is being recreated for a configuration change.
     */
    boolean configChanging;

    /**
     * The current audio binding.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands the service back through a reference whose get() may return null.
            // The null checks on audioService below cover that case.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            isRadioLayout();
            refreshPlaybackUi();

            if (audioService != null) {
                // Set blink mode if already paused.
                boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
                AudioService.PlaybackState state = audioService.getState();
                if (playingCurrentPlaylist && state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Update the active playlist with the service's playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist that is non-empty but different is kept as is. The local list
                // is pushed to the service only when the service list is null or empty.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Update local playlist from service playlist if the two playlists match.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The activity adopts the service's playlist instance so the current index
                        // and playback state seen here are the service's own.
                        playlist = servicePlaylist;
                        // Every path that hands a playlist to the service in this activity sets
                        // playerType to 3.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, so set the local one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();

                // autoPlayTrack from the launch intent wins over the pending default of track 0.
                // Both are consumed here so refreshList does not replay them. As in refreshList,
                // either starts only if the service is stopped, or paused on a different list.
                boolean mayPlay = audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingCurrentPlaylist());
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        if (mayPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * The current audio cache binding.
     */
    private AudioCacheBinding cacheBinding;

    /**
     * Audio cache binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Load audio cache service data file.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio247773_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
            isCacheEnabled();
        }
    };

    /**
     * Updates the current time of the active track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Get service position.
                    int position = audioService.getPosition();

                    // A position of -1 means none is available yet, and the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // If playing, keep updating.
                    if (audioService.isPlaying()) {
                        // The updater reposts itself every 1000 ms while the service plays, and
                        // stops on its own when playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    isRadioLayout();

                    // Get service position.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        // Update label with position.
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // If playing, keep updating.
                    if (audioService.isPlaying()) {
                        // Without a seek bar, the loop runs on the time label instead. It relies
                        // on setCurrentTimeText having just looked the label up.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247773_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onTrackClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for a track row.
     *
     * @param row The index of the row selected.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int row) {
        // Rows outside the playlist get no menu entries at all, not even a header.
        if (playlist != null && playlist.isValidIndex(row)) {
            AudioItem item = playlist.getItem(row);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row resolves to an item; a null item gets
                // just the generic header.
                menu.add(6, row, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // Set as ringtone.
                if (hasPhoneHardware()) {
                    // The ringtone entry also requires phone hardware. Notification and alarm
                    // entries do not.
                    menu.add(1, row, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                // Set as notification sound.
                menu.add(2, row, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                // Set as alarm sound.
                menu.add(3, row, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                // Share.
                menu.add(4, row, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Items are added with the playlist row as item id and the action as group id, so the id
        // selects the row and the group selects the action.
        final int row = item.getItemId();
        // -1 is not a playlist row, so the item goes to the superclass.
        if (row == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        Intent emailIntent = null;

        // Groups 1–4 and 6 come from onCreateTrackContextMenu. The other group numbers are handled
        // here too.
        switch (group) {
            case 1:
                // Set as ringtone.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(1, row);
                    } else {
                        requestWriteSettingsPermission(1, row);
                    }
                    return true;
                }
                break;
            case 2:
                // Set as notification sound.
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(2, row);
                    } else {
                        requestWriteSettingsPermission(2, row);
                    }
                    return true;
                }
                break;
            case 3:
                // Set as alarm sound.
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(3, row);
                    } else {
                        requestWriteSettingsPermission(3, row);
                    }
                    return true;
                }
                break;
            case 4:
                // Share.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(row);
                        if (audio != null) {
                            String playingText = buildNowPlayingText(audio);
                            // Falls back to a "listening to" line naming the station when the
                            // track yields no text.
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to,
                                        StationNames.getName(this, stationIndex));
                            }

                            emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (emailIntent != null) {
                        startActivity(emailIntent);
                        return true;
                    }
                }
                break;
            case 6:
                // Track info.
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(row);
                    if (audio != null) {
                        // The stream check here has no effect on the flow. Both live streams and
                        // files go to the progress dialog, whose prepare step picks the lookup.
                        audio.type.isLiveStream();
                        pendingTrack = audio;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // Play a downloadable track through the cache.
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(row);
                    // Cache download and play apply only to downloadable, non-stream items.
                    // Anything else breaks out and still returns true.
                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps getService from returning
                        // an existing PendingIntent for the same PLAY intent and reusing its old
                        // extras.
                        int id = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audio.title;
                        Intent countIntent = new Intent("com.fennenix.maneledemanele.audio.action.PLAY", null, this,
                                AudioService.class);
                        countIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", row);
                        countIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            countIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        countIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio247773_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            countIntent.putExtra("com.fennenix.maneledemanele.extra.TITLE", title);
                        }
                        // The load intent lets the service reload this list from its saved file if
                        // it has no matching playlist.
                        Intent loadIntent = Radio247773_PlaylistManager.createLoadIntent(this,
                                "Radio247773_playlist.json");
                        countIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPIntent = PendingIntent.getService(this, id, countIntent, 0);
                        // A null PendingIntent means the play request cannot be handed over; the
                        // user gets a toast and the event is still consumed.
                        if (playPIntent != null) {
                            // Download and play the audio.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audio.uri, false,
                                        true, playPIntent);
                            } else {
                                Intent intentB = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intentB.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audio.uri);
                                intentB.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
                                intentB.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT", playPIntent);
                                // Without a bound cache service, the download goes to the service
                                // as a started command, with auto-play set and the play intent
                                // attached.
                                startService(intentB);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                // Download.
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(row);
                    // A plain download stores the file only; AUTOPLAY is false when the service is
                    // started by intent.
                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                        // Start audio download to cache.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audio.uri);
                        } else {
                            Intent intentB = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intentB.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audio.uri);
                            intentB.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);
                            startService(intentB);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                // Cancel download.
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the bound cache service. There is no intent fallback as the
                    // download cases have.
                    AudioItem audio = playlist.getItem(row);
                    if (audio != null) {
                        audioCacheService.cancelDownload(audio.uri);
                        return true;
                    }
                }
                break;
            // Stream and Play Direct both play the row through the service without the cache.
            case 14:
            case 15:
                // Stream or Play Direct.
                playTrack(row);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause.
                if (audioService != null && playlist != null) {
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause and Stop act only on the row the service is playing from this list.
                    // Other rows fall through to return true with no effect.
                    if (playingCurrentPlaylist && playlist.isCurrentIndex(row)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(playIntent);
                        return true;
                    }
                }
                break;
            case 17:
                // Stop.
                if (audioService != null && playlist != null) {
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingCurrentPlaylist && playlist.isCurrentIndex(row)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            case 18:
                // Mark not listened.
                if (audioService != null && playlist != null) {
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean listChanged;
                    // When the row is current, the service position is reset as well as the cached
                    // progress. For any other row, only the cache record is reset, and only if the
                    // cache service is bound.
                    if (playingCurrentPlaylist && playlist.isCurrentIndex(row)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        // Set position in the cache as well.
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(row), 0);
                        }

                        listChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(row), 0);
                        listChanged = true;
                    } else {
                        listChanged = false;
                    }

                    // Update list view.
                    if (listChanged) {
                        // The list is redrawn so the progress shown for the row drops to zero.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Delete from cache.
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(row);
                    if (audio != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audio.uri);
                        } else {
                            Intent wIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            wIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audio.uri);
                            startService(wIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Groups that break without acting still return true, so the selection is consumed rather
        // than passed to the superclass.
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles creation of the activity. Inflates the media controls and sets up the list.
     * @param savedInstanceState The applications previous disposed state, if any.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio247773_activity_title);

        // Inflate media transport controls.
        ViewStub mediaControls = (ViewStub) findViewById(R.id.music_controls);
        if (mediaControls != null) {
            mediaControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            mediaControls.setInflatedId(View.NO_ID);
            View controlsView = mediaControls.inflate();
            if (controlsView == null) {
                mediaControls.setVisibility(View.GONE);
            }
        }

        // Pressing media buttons.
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

        // Create recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Improve performance if we know changes in content won't change the layout size.
        recyclerView.setHasFixedSize(true);

        // Linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the station as unset. It is resolved once to the default index, which share
        // texts use as the fallback name.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultNameId(this);
        }

        // Whether the track info dialog or its retrieval was active before the restart.
        boolean trackInfoActive;

        // Load from bundle.
        if (savedInstanceState != null) {
            // Remember whether need to show the dialog.
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            // The dialog counts as active if it was showing, or if a lookup was in flight; the
            // in-flight case is checked below through pendingTrack.
            trackInfoActive = showingTrackInfo;

            // Last bad url from 7html service.
            lastBadUrl = savedInstanceState.getString(STATE_LAST_BAD_7HTML);

            // If we were getting info from a URL, restart it.
            pendingTrack = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A restored pendingTrack makes onPrepareDialog restart the lookup when the managed
            // progress dialog is shown again.
            if (pendingTrack != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);

        } else {
            trackInfoActive = false;
        }

        // Manage intent.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is armed only on a fresh launch that did not come from the notification. A
        // restored or notification-opened activity never restarts playback by itself.
        autoPlayPending = (savedInstanceState == null && ! fromNotification);
        if (!autoPlayPending) {
            autoPlayTrack = -1;
        }

        // If expanding or loading playlist with PlaylistManager, don't init the playlist.
        if (!Radio247773_PlaylistManager.isLoadingOrExpanding(this)) {
            // When PlaylistManager is idle, decide here whether the list is expandable. Expandable
            // lists arrive later through PlaylistManagerReceiver, and other lists are built right
            // away from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio247773_track_types,
                    R.array.Radio247773_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
            }
            if (playlistExpandable) {
                // Init playlist asynchronously using PlaylistManager; a cached copy may be up to a day old.
                long cacheAgio = !showingTrackInfo && !trackInfoActive ? 86400000L : 0L;
                // cacheAgio is 86400000 ms (24 × 60 × 60 × 1000) on a normal start. It is 0 when
                // the track info dialog or its lookup is being restored.
                loadPlaylist(cacheAgio);
            } else {
                // Create a new playlist from the resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio247773/radio_playlist_838973_340820_247773";
                Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Radio247773_track_files,
                        R.array.Radio247773_track_titles,
                        R.array.Radio247773_track_descriptions,
                        R.array.Radio247773_track_types);
                // Shuffle and repeat are fixed here: shuffle from getShuffleMode, repeat OFF.
                // expandPlaylist does the same; the load handlers apply the saved repeat mode.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id. expandPlaylist sets the same id, so
                // both builds carry one identity.
                expander.id = getClass().getName();
                // Built synchronously. The service is usually not bound yet, so auto-play for this
                // list is left to onServiceConnected.
                playlist = expander.build();

                // Load list.
                refreshList();
            }
        } else {
            // Don't init playlist. Set whether it's expandable.
            if (savedInstanceState == null) {
                // While the manager is busy, the playlist stays null until its broadcast arrives.
                // The flags are recomputed only on a fresh start, since a restart restores them
                // from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio247773_track_types,
                        R.array.Radio247773_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the spinner for an expansion still running. It is stopped on
            // PLAYLIST_EXPANDED, on ERROR_EXPANDING, or in onStop.
            if (Radio247773_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Handle volume control buttons.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set initial track color.
        applyThemeColor(0xffffffff);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called to save the instance state when the activity will be paused.
     * @param outState The state.
     * */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // If we are getting info from a URL, save it to restart it.
        if (pendingTrack != null) {
            // Saving the item lets onCreate restart its lookup; without it, a rotation during
            // lookup would drop the request.
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrack);
        }

        // Save whether the get info dialog is showing so it can be shown again if necessary.
        outState.putString(STATE_LAST_BAD_7HTML, lastBadUrl);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo) {
            // Save the scrollview y value.
            if (trackInfoView != null) {
                // The scroll offset is saved only while the dialog is shown. Otherwise the key is
                // absent and the restore falls back to 0.
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }

        // Always keep these around.
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the source type.
        sourceType = PodcastPreferences.getPlayerType(this);

        // serviceStarting blocks a second bind while the first connection is still pending. Both
        // flags are cleared together in onStop after unbinding.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            // Bind will start the service.
            Intent intent = new Intent("com.fennenix.maneledemanele.audio.action.START", null, this,
                    AudioService.class);
            // The bind intent starts the service. BIND_AUTO_CREATE creates it if needed, and
            // playbackConnection receives it.
            intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so registrations stay paired across start/stop cycles.
        if (audioServiceReceiver == null) {
            // Set a filter to receive audio service messages.
            IntentFilter iFilter = new IntentFilter("com.fennenix.maneledemanele.broadcast.STATE_CHANGED");
            iFilter.addAction("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.fennenix.maneledemanele.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // Set a filter to receive ringtone service messages.
            IntentFilter iFilter = new IntentFilter("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }
        if (playlistReceiver == null) {
            // Set a filter to receive intent messages for the playlist.
            IntentFilter iFilter = new IntentFilter(
                    "com.fennenix.maneledemanele.Radio247773.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.fennenix.maneledemanele.Radio247773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.fennenix.maneledemanele.Radio247773.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.fennenix.maneledemanele.Radio247773.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.fennenix.maneledemanele.Radio247773.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        // Refresh playback UI.
        refreshPlaybackUi();

    }

    /**
     * Called when the activity is no longer visible. Saves the playlist, stops tasks and unbinds.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding, so two writes to the
        // same file are never requested at once.
        if (playlistExpandable && !Radio247773_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Also cancel cache sync if it hasn't finished.
        if (infoTask != null) {
            // The cache sync task reads activity fields on a worker thread, so it is cancelled
            // before the service references can go away.
            infoTask.cancel(true);
            infoTask = null;
        }

        // Unbind from playback service.
        if (serviceBound) {
            // Unbinding without starting the service lets it stop once no other client or started
            // command keeps it alive.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Unregister receivers.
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

        // Nulling these views forces refreshPlaybackUi to reload the track title from the service
        // after the next start. The seek bar is looked up again on the next Stopped state.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save state.
        savePreferences();
        // configChanging is set in onRetainCustomNonConfigurationInstance and cleared here, so it
        // is true only between those two calls.
        configChanging = false;
    }

    @Override
    protected void onDestroy() {
        // The lookup task is cancelled and pendingTrack cleared, so a late result finds no pending
        // item.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio247773_PlaylistManager.readStatus(this);
            // An expansion that finished while the activity was stopped is redone so its result
            // reaches this instance. A saved list is reloaded if it is at most one day old.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set. A cancelled or denied confirmation has already
                // reset them to -1.
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    saveWithStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                // Permission still missing when returning from the settings screen: the pending
                // request is dropped.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always pushes the local playlist to the service first, so it plays this
                // list even if another list was loaded before.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist, track 0 is requested.
                intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                startService(intent);
            } else {
                return;
            }

            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, prev goes through the service. Otherwise only the
            // local selection moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // The toggle flips the mode getShuffleMode reports.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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

    /**
     * Initialize the contents of the Activity's standard options menu.
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed; if you return false it will
     *         not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Get menu inflater.
        MenuInflater inflater = getMenuInflater();

        // Inflate options menu.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action shows in the toolbar when there is room; otherwise it is removed from
        // the menu entirely.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Start progress bar animation depending on flag.
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a refresh animation that was requested before this menu item existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Remove item.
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
     * Called when an options item is selected.
     * @param item The menu item that was selected.
     * @return True if the item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // No current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePreferences();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:

                // Get the current status.
                String status = "";

                // With a current service track, the text uses the service's now-playing line plus
                // the shareable URI. Otherwise it is built from the list's current item.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Get track title.
                    String str = audioService.getNowPlayingText();
                    if (str != null && str.length() > 0
                            && !str.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, str);
                    }

                    // Get track url.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += currentItem.uri;
                    }
                } else {
                    // Stopped. Get the selected item.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        status = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // The station name is the fallback when neither source produced any text.
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, status);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false after changing the mode, so the item still reaches the
                // superclass handler.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            } else {
                return true;
            }
        }

        return true;
    }

    /**
     * Sets the shuffle mode in this activity and its service.
     * @param mode The new mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Set shuffle mode on activity playlist we use to build service playlist.
        if (playlist != null) {
            // Both the activity list and the service list are changed. The mode is also saved by
            // enum name in the audio preferences file.
            playlist.shuffleMode = mode;
        }

        // Set shuffle mode on service playlist.
        Playlist servicePlaylist = (audioService == null || audioService == null? null : audioService.getPlaylist());
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Set shuffle mode in preferences.
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());

                // Apply the changes.
                editor.commit();
            }
        }

        // Display the toast, if we were passed one.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode in this activity and its service.
     * @param mode The new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Set repeat mode on service playlist.
        if (audioService != null) {
            // Repeat goes through the service method, while shuffle writes the service playlist's
            // field directly. The load handlers restore the saved repeat mode when a list arrives.
            audioService.setRepeatMode(mode);
        }

        // Set repeat mode on activity playlist we use to build service playlist.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Set repeat mode in preferences.
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                // commit writes synchronously on the calling UI thread. The stored value is the
                // enum constant's name, for example "ONE_TRACK".
                editor.putString("REPEAT_MODE", mode.name());

                // Apply the changes.
                editor.commit();
            }
        }

        // Display the toast, if we were passed one.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows dialog confirming the action.
     * @param message A message for the AlertDialog to display.
     * @param positiveClick A callback invoked for both the OK and the Cancel button.
     * @param canceledClick A callback invoked if the dialog is canceled.
     */
    @SuppressWarnings("deprecation")
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveClick,
                                  DialogInterface.OnCancelListener canceledClick) {
        // One listener serves both buttons and tells them apart by which. Back or outside-tap
        // cancel goes only to the cancel listener, which must also clear pending state.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveClick)
                .setNegativeButton(android.R.string.cancel, positiveClick)
                .setOnCancelListener(canceledClick)
                .create();
        // Show the dialog
        dialog.show();
    }

    /**
     * Updates the visibility of play and pause buttons.
     *
     * @param playing Whether to show pause button.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // Pause shows only when playback is running and the service plays this list; otherwise
        // play shows.
        boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();

        // Set the play button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of play and pause is visible after this call.
            playButton.setVisibility(playingCurrentPlaylist ? View.GONE : View.VISIBLE);
        }

        // Set the pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playingCurrentPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Is the url one we haven't seen?
     *
     * @param url The url to test.
     * @return True if the url is new, false otherwise.
     */
    private boolean isNewBadUrl(String url) {
        // True for any non-null URL different from the last failed one. A null URL is never
        // treated as new.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Requests permission to modify system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        // The type (1–3) and row are kept so onActivityResult can resume once the user returns
        // from the settings screen.
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the settings page.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // This URI opens the write-settings page for this app's package. The
                            // result comes back to onActivityResult as request code 50.
                            intent.setData(Uri.parse("package:com.fennenix.maneledemanele"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancels.
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    /**
     * Shows a message in a toast.
     * @param message The text to show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so quick successive messages replace its text instead of
            // queueing.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * @return The analytics event name, "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Constant false: every setAutoPlay call from this activity receives false.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Constant true: this activity always uses the radio layout.
     */
    private static boolean isRadioLayout() {
        return true;
    }

    /**
     * Constant false: track durations are not shown.
     */
    private static boolean showsDuration() {
        return false;
    }

    /**
     * Constant true: now-playing text is shown.
     */
    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Updates the time label.
     *
     * @param time The time in text.
     */
    private void setCurrentTimeText(String time) {
        // The view is looked up lazily and kept. Unlike seekBar, it is not cleared in onStop.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Asks AudioService to play a track of this playlist.
     * @param number The track position.
     */
    private void playTrack(int number) {
        // Set track in activity copy of playlist.
        if (playlist != null) {
            // The local index is updated even when the service is not bound, so the row selection
            // moves without starting playback.
            playlist.setCurrentIndex(number);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The row is resolved through the adapter. Without an adapter, or with an out-of-range
        // row, nothing is sent to the service.
        AudioItem item = (adapter == null ? null : (AudioItem) adapter.getItem(number));

        if (item != null && audioService != null) {
            // Set service playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", number);
            startService(intent);
            // Clearing the cached view makes the following refreshPlaybackUi fetch the new
            // now-playing text from the service.
            trackTitleView = null;

            // Reached only when audioService is non-null but the connection has dropped. The bind
            // reuses the PLAY intent, and the UI refresh waits for onServiceConnected.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Refreshes the playback button and track info if playing.
     */
    private void refreshPlaybackUi() {
        // Nothing is refreshed unless the service is playing this activity's list, so another
        // list's state never reaches these controls.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // If we don't have a track title update it from the service.
                if (trackTitleView == null) {
                    // A null trackTitleView is the signal to pull the title from the service.
                    // onStop and playTrack null it on purpose so the next refresh rewrites the
                    // label.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Get position.
                int position = audioService.getPosition();
                // -1 from the service means no position yet and is shown as 0:00.
                setCurrentTimeText(position != -1? TimeFormatter.format(position) : "0:00");

                // If playing, update position on timer loop.
                if (audioService.isPlaying()) {
                    // This starts a once-per-second update loop that progressUpdater keeps going
                    // while playback continues.
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Set play and pause button.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sets the label for the track name.
     *
     * @param title The service status title or playing track description or title.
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
     * Applies the computed theme color and/or a swatch color.
     * @param themeColor Theme color to apply, or -1 to compute it from the toolbar theme.
     */
    private void applyThemeColor(int themeColor) {

        // Set the color. If the color is -1, re-compute it. Otherwise just apply it.
        if (themeColor == -1) {
            // 0xffffffff, passed from onCreate, is -1 as a Java int. So that call recomputes the
            // colors from the toolbar theme here instead of applying opaque white.
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                trackColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            // Apply the specified color.
            trackColor = themeColor;
        }

        // The accent starts equal to the track color and is replaced only when the toolbar theme
        // attribute resolves to something other than 0.
        accentColor = trackColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), trackColor);
        }

        // Set the color of image views used to show media transport buttons.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the text view fields.
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(trackColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(trackColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets a ringtone, notification or alarm sound, asking for the storage permission first if needed.
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param index The playlist index of the item.
     */
    private void saveWithStoragePermission(int requestCode, int index) {
        // Stored first so the rationale dialog and onRequestPermissionsResult can find the row
        // after the asynchronous request.
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode (1, 2 or 3) doubles as the permission
                                        // request code, and onRequestPermissionsResult dispatches
                                        // on it.
                                        ActivityCompat.requestPermissions(Radio247773.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(Radio247773.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already has permission. Move onto setting.
            switch (requestCode) {
                // Permission already granted: each request code maps to its RingtoneManager type,
                // and the pending state is cleared right after.
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // An empty grantResults array means the request was cancelled. The ringtone is then
            // not set, and the pending state is still cleared below.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Use superclass.
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
                break;
            }
        }

        // Reached for every request code, including ones passed to super, so a stale row never
        // survives a permission result.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Tells the set ringtone service to make the specified index the currently saved ringtone.
     * @param index The index of the item to save as a ringtone.
     * @param type The type of ringtone to set.
     */
    private void setAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        // The ringtone service needs mounted external storage. Without it, only a message naming
        // the sound type is shown.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // An out-of-range index yields null and the "could not get item" message, not an
            // exception.
            AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                // Live streams have no file to copy, so they cannot become a ringtone,
                // notification or alarm sound.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                } else {
                    boolean hasPhoneHardware = this.hasPhoneHardware();
                    // Only the ringtone type needs phone hardware. Notification and alarm sounds
                    // are set on any device.
                    if (hasPhoneHardware || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Determines whether the device has phone hardware.
     * @return True if it's a phone or the telephony service is missing, false otherwise.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so ringtone entries are offered in that
        // case.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Gets a label for a ringtone type.
     * @param type The type of ringtone.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Returns whether the user can write settings.
     */
    private boolean canWriteSettings() {
        // Before API 23 (M), writing system settings needs no runtime grant, so it is always
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Builds song info text from song name, artist, album and year.
     * @param item The track or stream.
     * @return The song info text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String playingText = "";
        if (item != null) {
            // If current track has a title, build the playing text.
            String title;
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", album empty, year "1999" gives "Song (A,
                // 1999)". With only a year it gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    // Get artist, album and year.
                    String opener = " (";
                    String separator = ", ";
                    String closer = ")";
                    title += opener;
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += separator + album;
                        }
                        if (hasYear) {
                            title += separator + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += separator + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += closer;
                }
                // The URI is appended after a space only for items that report a shareable URI.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                playingText += title;
            } else {
                // Without a title, the URI alone is used. With neither, the formatted string
                // receives an empty argument.
                if (item.uri != null && item.uri.length() > 0) {
                    // Just display URL as the track name.
                    playingText += item.uri;
                }
            }
        }

        // Every result is wrapped in the listening_to format, even when the item is null.
        playingText = getString(R.string.listening_to, playingText);
        return playingText;
    }

    /**
     * Checks whether a cached file exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // True only when the cache service is bound, a file name is present, and that file exists
        // on disk at the service's cached path.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Gives the audio service the loaded playlist, keeping the service's current track.
     */
    private void updateServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // Callers have already assigned loadedPlaylist to playlist, so this compares the
                // service playlist with the freshly loaded list.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing some other playlist is left untouched. Returning here also
                    // skips the setPlaylist call at the end.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if the item at that index is
                    // still the service's current item. Otherwise the track is looked up again in
                    // the loaded list.
                    int currentPlaylistTrack = servicePlaylist.getCurrentIndex();
                    if (currentPlaylistTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentPlaylistTrack),
                                    audioService.getCurrentItem())) {
                        // The item is not known or incorrect, so set it from service.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // First try item equality, then fall back to the URI. If neither
                            // matches, the index stays -1 and the loaded list's current index is
                            // not changed.
                            currentPlaylistTrack = loadedPlaylist.indexOf(item);
                            if (currentPlaylistTrack == -1) {
                                // Get the track by URI in case it is from an old version of the playlist.
                                currentPlaylistTrack = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentPlaylistTrack = -1;
                        }
                    }
                    // An index from the service playlist is applied only if it is also in range
                    // for the loaded list. Example: index 7 is dropped when the loaded list has 5
                    // items.
                    if (loadedPlaylist.isValidIndex(currentPlaylistTrack)) {
                        loadedPlaylist.setCurrentIndex(currentPlaylistTrack);
                    }
                }

                // Set the reloaded playlist playback state to service state.
                loadedPlaylist.playerState = audioService.getState();
            }

            // The loaded list is pushed to the service whenever the service had no playlist, or
            // had one with the same identity. Its playback state was copied over just before, so
            // the UI sees the same state.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Broadcast receiver for AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // If current track is not the current playlist, ignore.
            if (!isPlayingCurrentPlaylist()) {
                // Broadcasts about a different playlist are dropped so this screen's controls
                // never follow another list.
                return;
            }

            // STATE must hold a PlaybackState constant name. Enum.valueOf below throws on a null
            // or unknown name.
            if ("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
                // Get service state.
                String stateName = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");
                intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);

                // Update other dependent fields and UI.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Paused starts the blink. Every other handled state stops it and forces the time
                // label visible, so it is not left hidden mid-blink.
                switch (state) {
                    case Stopped:
                        // Reset the seek bar and time.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // Turn off blink mode.
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop, the title is cleared unless it already shows the "no track"
                        // text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            // Clear state text.
                            setTrackTitle("");
                        }

                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Turn off blink mode.
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Reset timer.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    case Playing:
                        showsDuration();
                        isRadioLayout();

                        // Turn off blink mode.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Turn on blink mode.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so per-row playing markers follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Update seek bar.
                    int position = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    isRadioLayout();

                    // Get position.
                    int position = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();

                // Update now playing text with the current status text.
                String description = intent.getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows "no track". A non-empty text while stopped becomes
                // "" if the current title is not "no track".
                if (description == null || description.length() == 0) {
                    description = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Clear the status text while stopped.
                        description = "";
                    }
                }
                setTrackTitle(description);
            } else if ("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.fennenix.maneledemanele.broadcast.ERROR".equals(action)) {
                // Show service error.
                String error = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Broadcast receiver for cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Registered nowhere in this class. Its only call returns the constant false.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Registered for ringtone service results. Both results are accepted without any UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.fennenix.maneledemanele.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }

        }
    }

    /**
     * Broadcast receiver for PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * The manager reports load, expand, save and error results for this list. Loaded and
         * expanded lists replace the local playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.fennenix.maneledemanele.Radio247773.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The sync decision must be made before playlist is replaced below, because it
                // compares the service playlist with the old local list, not the loaded one.
                boolean syncServicePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If there is no service playlist, or the playlists match,
                    // then sync service playlist after load.
                    syncServicePlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get source or streaming playlist.
                Playlist tempPlaylist = Radio247773_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    // From here on, playlist is the manager's instance, and updateServicePlaylist
                    // is handed this same object.
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // Display the playlist.
                    refreshList();

                    // Save list when loaded.
                    savePlaylist();

                    if (syncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    showsDuration();
                    isRadioLayout();

                    // Refresh playback UI.
                    refreshPlaybackUi();

                    // Set blink mode if already paused.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    isCacheEnabled();
                }
            } else if ("com.fennenix.maneledemanele.Radio247773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that finds nothing usable falls back to expanding the list from
                // resources.
                expandPlaylist();
            } else if ("com.fennenix.maneledemanele.Radio247773.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncServicePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    syncServicePlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get source playlist.
                Playlist tempPlaylist = Radio247773_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    // Repeat is restored from the saved REPEAT_MODE on each expansion.
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // Display the playlist.
                    refreshList();

                    if (syncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                stopRefreshAnimation();
            } else if ("com.fennenix.maneledemanele.Radio247773.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.fennenix.maneledemanele.Radio247773.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The local statusText here is the manager's status name, not the field.
                    // valueOf throws on a name that is not a PlaylistStatus.
                    switch (PlaylistStatus.valueOf(statusText)) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // After stopping the spinner this falls through to the ignore case.
                            // Load and save errors change nothing on screen.
                            stopRefreshAnimation();
                        case ERROR_SAVING:
                        default:
                            // Ignore.
                            break;
                    }
                }
            }

        }
    }

    /**
     * Asks PlaylistManager to load the saved playlist.
     * @param maxAgeMillis The maximum age of a cached playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager decides whether the saved file is fresh enough: 0 is passed after a track
        // info restore, and 86400000 (one day) otherwise.
        Intent intent = new Intent("com.fennenix.maneledemanele.Radio247773.PlaylistManager.action.LOAD", null, this,
                Radio247773_PlaylistManager.class);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247773_playlist.json");
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks PlaylistManager to save the current playlist.
     */
    private void savePlaylist() {
        // The playlist is handed over through a static before the service starts, because the
        // intent carries only the file name.
        Intent intent = new Intent("com.fennenix.maneledemanele.Radio247773.PlaylistManager.action.SAVE", null, this,
                Radio247773_PlaylistManager.class);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247773_playlist.json");
        Radio247773_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks PlaylistManager to expand the playlist from the resources.
     */
    private void expandPlaylist() {
        // The base playlist is handed over through a static, and the resource array ids go in the
        // intent. SAVE_AFTER_EXPANDING makes the manager save the result, so the expanded handler
        // does not save again.
        Intent intent = new Intent("com.fennenix.maneledemanele.Radio247773.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio247773_PlaylistManager.class);
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.folder = "Radio247773/radio_playlist_838973_340820_247773";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio247773_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio247773_track_files);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio247773_track_titles);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio247773_track_descriptions);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio247773_track_types);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247773_playlist.json");
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Refreshes the list based on the current playlist, and starts auto play if pending.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once. Later refreshes only swap its playlist, so scroll state and
        // view holders are kept.
        if (recyclerView.getAdapter() == null) {
            // Create the adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio247773));
        } else {
            // Update the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the first fully visible row saved by savePreferences, or 0 when nothing was
            // saved.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // If auto playing, do so.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play never interrupts playback: it starts only if the service is stopped,
                // or paused on a different list.
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback was not started, so it is
                // tried only once.
                autoPlayTrack = -1;
            } else {
                if (autoPlayPending) {
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                        playTrack(0);
                    }
                }
            }
            // Auto-play flags are cleared only once both the playlist and the service are
            // available; until then they wait for the next call.
            autoPlayPending = false;
        }
    }

    /**
     * Gets the preferences for an audio activity.
     */
    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes go to this named file. The list position uses getPreferences,
        // which is private to this activity.
        return getSharedPreferences("com.fennenix.maneledemanele.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Gets the shuffle mode of this list.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The saved PLAYLIST_MODE comes first, then the playlist, the service and SEQUENTIAL.
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves state for the list.
     */
    private void savePreferences() {
        // Save list state.
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example one tall row. The saved index then falls back to 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // No completely visible item.
            if (index == -1) {
                index = 0;
            }

            int currentTrack = -1;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // Save the current state.
                        editor.putString("playerState", playlist.playerState.name());

                        // Save the position of the currentItem.
                        currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                 }
             }
         }
    }

    /**
     * Returns whether the audio service is playing the current list.
     * @return True if the current list is being played, false otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        // False whenever the playlist or the service is missing.
        return (playlist != null && audioService != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Starts the refresh progress animation.
     */
    private void startRefreshAnimation() {
        boolean needToStartAnimation = true;
        if (refreshItem != null) {
            // Have menu item. Animate it.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            // The menu item exists, so the animation is started now and no deferred start is
            // needed.
            needToStartAnimation = false;
        }

        // Start animation when action menu item is ready.
        startProgressWhenReady = needToStartAnimation;
    }

    /**
     * Stops the refresh progress animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Don't start animation when action menu item is ready.
        startProgressWhenReady = false;
    }

    /**
     * Creates a dialog.
     *
     * @param id The dialog key.
     * @return The dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Create dialog.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Save the view so we can update it when metadata is received.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its fields and scroll view.
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Clearing the flag on OK or cancel keeps a later recreation from
                            // showing the dialog again.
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Show getting track info dialog.
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a lookup task exists. removeDialog forces a fresh
                        // dialog, and with it a new lookup, on the next showDialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The fields are filled only while showingTrackInfo is set. Each section with an
                // empty value hides its heading, line and text.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        // Title.
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty or null title shows the "no title" string instead of a
                            // blank line.
                            titleText.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0?
                                    getString(R.string.track_has_no_title) : trackInfoTitle);
                        }
                        // Artist.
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
                            // No artist info.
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
                        // Album.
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
                            // No album info.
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
                        // Year.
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
                            // No year info.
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
                        // Shoutcast.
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
                            // No shoutcast info.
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
                        // Description.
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
                                    // The restore is posted so it runs after the dialog lays out
                                    // its content. Before layout, the scroll view has no range and
                                    // would stay at 0.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            // No description info.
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
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // This runs on every show of the progress dialog, including the re-show after
                // recreation, so the lookup restarts from pendingTrack.
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Handle streams.
                        boolean hasBadUrl = isNewBadUrl(item.uri);
                        // A stream is queried only if its URL differs from the last failed one. A
                        // repeated bad URL goes straight to an empty result.
                        if (hasBadUrl) {
                            pendingTrack = item;
                            final StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResolveListener() {
                                @Override
                                public void onResolved(TrackResult result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Codes -3 and -1 mean the server has no status page, so its
                                    // URL is not asked again.
                                    if (code == -3 || code == -1) {
                                        lastBadUrl = url;
                                    }
                                }
                            });
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        pendingTrack = item;
                        final TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                setTrackInfo(item, TrackResult.empty());
                                // The file's tags fill the sections setTrackInfo leaves blank.
                                if (info != null) {
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                }
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        // Get song info from the assets, or from the remote file.
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = assetTask;
                            try {
                                String name = item.uri;
                                // Asset names are relative to the playlist folder when it is
                                // non-empty. Example: folder "f" and uri "a.mp3" open "f/a.mp3".
                                final String folderName = (playlist != null) ? playlist.folder : null;
                                if (folderName != null && ! "".equals(folderName)) {
                                    name = folderName + "/" + name;
                                }
                                // openFd throws IOException for a missing asset. It also fails for
                                // compressed assets, which cannot be opened as a file descriptor.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;

                                // Dialog changes are posted so they run after the current prepare
                                // pass, not inside it.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            setTrackInfo(item, TrackResult.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            final RemoteInfoTask parserTask = new RemoteInfoTask(trackInfoListener);
                            trackInfoTask = parserTask;
                            parserTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item: the progress dialog is removed on the next loop pass, once
                    // showDialog has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Called when the track info task is finished, or when it is prevented
     * from running.
     * @param item The audio item.
     * @param info The track info.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult info) {
        // The task and the pending item are cleared first, so a state save from here on does not
        // restart the lookup.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            // Task callbacks may come from a worker thread. The handler was created with the
            // activity on the UI thread, so the dialog calls run there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track info fields from an item and its stream info.
     */
    private void setTrackInfo(AudioItem item, TrackResult info) {
        String string;
        // TrackResult.empty() is compared by reference, so only that shared instance counts as no
        // result.
        if (info != null && info != TrackResult.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "T" and server title "S" give "T", a blank line, then "S".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The stream stats are shown one per line: status, current and unique listeners, peak,
            // max and bitrate.
            string = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    separator +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) +
                    separator +
                    getString(R.string.metadata_peak_listeners,
                            info.peakListeners) +
                    separator +
                    getString(R.string.metadata_max_listeners,
                            info.maxListeners) +
                    separator +
                    getString(R.string.metadata_bitrate,
                            info.bitrate);
        } else {
            trackInfoTitle = item.title;
            string = "";
        }
        trackInfoShoutcast = string;

        // Artist, album and year are always blank here, so those sections are hidden in the
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause resets
        // it.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Function called when the toolbar swatch is ready.
     * @param themeColor a color 0xAARRGGBB
     * @param statusBarColor a color 0xAARRGGBB
     */
    @Override
    protected void onToolbarSwatchReady(int themeColor, int statusBarColor) {
        // -1 means no swatch color. Because an int cannot tell them apart, an opaque white swatch
        // (0xffffffff == -1) is also skipped.
        if (themeColor != -1) {
            toolbarColor = themeColor;
            LinearLayout tools = (LinearLayout) findViewById(R.id.music_controls);
            if (tools != null) {
                tools.setBackgroundColor(toolbarColor);
            }
        }

        // A statusBarColor of -1 makes applyThemeColor recompute the colors from the toolbar theme
        // rather than apply the value as given.
        applyThemeColor(statusBarColor);
    }

    /**
     * Task that synchronizes the cache state of the playlist items with the files on disk
     * and with the audio service state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * This task's activity.
         */
        Radio247773 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * activity must be set before execute. This method reads its playlist and services on a
         * worker thread.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {
                // A completed download counts as valid only if Wi-Fi is up and the file exists.
                // Without Wi-Fi, completed records are marked incomplete.
                boolean hasWifi = NetworkState.isWifi();
                boolean canSync = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // Nothing counts as selected when the service plays another list.
                    boolean playingCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Get current track.
                    AudioItem currentTrack = (playingCurrentList ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());

                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each item, so onStop's cancel(true) ends it
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean selected = item.isSameAs(currentTrack);

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem record = activity.audioCacheService.getCacheItem(uri);

                            // A record marked completed whose file is missing, or while Wi-Fi is
                            // down, is set back to incomplete.
                            if (record.completed) {
                                // Verify that the file exists.
                                if (!(hasWifi && activity.isCachedFileAvailable(record.fileName))) {
                                    activity.audioCacheService.setCompleted(uri, false);
                                    changed = true;
                                }
                            } else if (record.state == CacheItem.CacheState.DOWNLOADED) {
                                // Set item completed or not completed.
                                if (hasWifi && activity.isCachedFileAvailable(record.fileName)) {
                                    // DOWNLOADED is always resolved this pass: completed if the
                                    // file checks out, otherwise reset to NONE.
                                    activity.audioCacheService.setCompleted(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = record.state;
                            // Queued downloads start only when NetworkState allows syncing, and
                            // only for non-stream downloadable items.
                            if (canSync && state == CacheItem.CacheState.QUEUED) {
                                // Download the queued file.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) && (!playingCurrentList || !selected)) {
                                // PLAYING or STREAMING left on an item the service is not playing
                                // is set to STOPPED.
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Give the selected item the same state as AudioService.
                        if (playingCurrentList && selected) {
                            CacheItem.CacheState status;
                            // The selected item mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. In any other state it is skipped.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    status = CacheItem.CacheState.STREAMING;
                                } else {
                                    status = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                status = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, status);
                            changed = true;
                        }
                    }
                } else {
                    // Mark downloads complete/incomplete based on file on disk.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem record = activity.audioCacheService.getCacheItem(uri);
                            // Without the audio service, only the completion flags are checked
                            // against files on disk; play states are left as they are.
                            if (record.completed) {
                                if (hasWifi && activity.isCachedFileAvailable(record.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setCompleted(uri, false);
                            } else {
                                if (record.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (hasWifi && activity.isCachedFileAvailable(record.fileName)) {
                                    activity.audioCacheService.setCompleted(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The Boolean tells onPostExecute whether any record changed and the list needs a
            // redraw.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Redraw the list if any cache state changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Skipped if the task was cancelled, so a stopped activity does not get a redraw
                // from a stale pass.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}

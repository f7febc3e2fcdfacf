/*
 * Shows a fixed list of audio tracks with play, pause and stop controls, while a bound
 * AudioService does the playing. onCreate either builds the playlist from array resources or asks
 * Radio247908_PlaylistManager to load or expand it, and the results come back as local broadcasts
 * to PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * undoes both, so playback broadcasts only reach this screen while it is started. Menus and
 * buttons send play, pause, stop, cache, ringtone and share requests, mostly as intents to
 * services. The playlist, repeat mode and shuffle mode are written to fields, the service's
 * playlist and a settings file together.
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
 * Acts as the click listener for the control buttons, and as both the track click and track menu
 * listener of the PlaylistAdapter that refreshAdapter() creates.
 */
public class Radio247908 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
    // Context menu groups; the item id of each entry is the track index.
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group values also serve as permission request codes:
     * requestStoragePermission() passes them to requestPermissions() and
     * onRequestPermissionsResult() switches on them again.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_ITEM_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NOW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REMOVE = 18;
    private static final int MENU_GROUP_DELETE_CACHED = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog(): the info dialog itself and the
     * indeterminate progress dialog shown while the info is fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult() matches it to resume a
     * pending ringtone-type request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * File the playlist manager loads from and saves to. It is also handed to createLoadIntent()
     * for cache-and-play, so the player can reload the same playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio247908_playlist.json";

    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * -1 until onCreate() fills it from StationNames.getDefaultNameId(); used only for the
     * fallback share text.
     */
    int stationId = -1;

    /**
     * True only on a fresh start that did not come from a notification. It is cleared by the first
     * auto-play attempt, made by the service connection or by refreshAdapter(), whichever has both
     * a playlist and a bound service first.
     */
    private boolean autoPlayFirst;

    /**
     * Set when the base class is asked to retain an instance across a configuration change, and
     * cleared again in onPause().
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request for refresh progress made before the options menu existed;
     * onCreateOptionsMenu() replays it through showRefreshAction().
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set only for expandable playlists, so
     * fixed playlists never show refresh.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up. It is saved across recreation and, in onCreate(), turns
     * the playlist load's max age into 0.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. When the service holds a playlist that isSamePlaylist()
     * accepts, this field is replaced by the service's own instance, so the list and the player
     * then share one object.
     */
    private Playlist currentPlaylist;
    private AudioCacheBinding audioCacheBinding;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Menu group and track index of a ringtone-type request waiting on a permission dialog or the
     * settings screen. Both return to -1 once the request runs, is refused or is cancelled, and -1
     * in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by showToast(), so successive mode messages update one Toast instead of creating a
     * new one each time.
     */
    private Toast toast = null;

    /**
     * Placeholder tints until applyToolbarColor() resolves them from the toolbar theme or a swatch
     * color.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle(). It is saved in the instance state, and it is compared
     * with the no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;

    /**
     * serviceBindRequested keeps onStart() from binding a second time while a bind is still
     * pending. onStop() clears both flags only when it actually unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Set by audioCacheConnection. When audioCacheService is null, the download and delete actions
     * fall back to starting AudioCacheService with intents.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Ringtone, notification and alarm start false, so onCreateTrackContextMenu() adds those
     * entries only if something sets these true; share starts allowed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Next visibility for the blinking elapsed time; the blink runnable flips it on every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, which is the main thread, so every runnable
     * posted to it runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Cancelled and dropped in onStop(), so a sync never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content of the info dialog is kept in these fields, so that onSaveInstanceState() can store
     * it and onPrepareDialog() can fill a recreated dialog from it.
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
     * The item whose info is being fetched. It is non-null only between the menu choice and the
     * arrival of the result, and it is saved as GettingTrackInfo in that window.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    InfoTask infoTask;
    /**
     * A uri for which live-stream status lookups are skipped, as checked by isNotLastBadHtml(). It
     * is restored from and saved to the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays need expanding by the playlist manager rather than a direct
     * build. It decides whether onStop() saves the playlist and whether onRestart() reloads it.
     */
    private boolean playlistExpandable;

    /**
     * Screen rotation recorded in onCreate().
     */
    private int displayRotation = -1;
    /**
     * Track index from the starting intent's AutoPlayTrack extra, or -1 for none. It is kept only
     * on a fresh start and is used once, like autoPlayFirst.
     */
    private int autoPlayTrack = -1;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The bound service, set on connect. onServiceDisconnected() leaves it set, and onDestroy()
     * nulls it.
     */
    private AudioService audioService;
    /**
     * Adopts the service on connect and reconciles playlists: the service keeps a non-empty
     * playlist of its own, and an empty one receives this activity's playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service. Every use below checks audioService
            // for null, so a reference that yields null only skips the work.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Runs after audioService is assigned, because updatePlaybackUi() does nothing without
            // it.
            updatePlaybackUi();

            // A paused player gets its blinking time back here. Otherwise the blink only starts
            // when a Paused STATE_CHANGED broadcast arrives.
            if(audioService != null && isPlaylistActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                restartTimeBlink();
            }

            if(currentPlaylist != null && audioService != null)
            {
                boolean existing = false;
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service counts as already holding a playlist only when its playlist is
                // non-null and has at least one track.
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    existing = true;
                }
                if(existing)
                {
                    // Same playlist: the service's instance is adopted so its current index and
                    // state show in the list. A different playlist in the service is left alone,
                    // and the list keeps its own.
                    if(currentPlaylist.isSamePlaylist(servicePlaylist))
                    {
                        currentPlaylist = servicePlaylist;
                        // Each handover of a playlist to the service sets the same playerType
                        // value that the intents carry as PLAYER_TYPE.
                        audioService.playerType = 3;
                        // isCacheEnabled() is always false, so this switches the player's
                        // auto-play off.
                        audioService.setAutoPlay(isCacheEnabled());

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // An empty service simply takes this activity's playlist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                boolean playlistActive = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play may start only when it interrupts nothing: the player is stopped, or
                // it is paused on some other playlist. Example: paused on this same playlist gives
                // false, so reopening the screen does not restart the track.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistActive);
                // A requested track takes priority over autoPlayFirst. Both flags are cleared
                // whether or not playback started, so at most one attempt is made per start.
                if(autoPlayTrack >= 0)
                {
                    if(mayAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if(autoPlayFirst)
                {
                    if(mayAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // audioService itself stays set; only the flag changes, so playTrack() binds again on
            // its next call.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it points the service at the shared cache file
     * and then merges this station's own cache file into it; on disconnect it drops the binding.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            audioCacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio247908_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioCacheBound = false;
            audioCacheBinding = null;
        }
    };

    /**
     * Always false, so every setAutoPlay(isCacheEnabled()) call turns the player's auto-play off.
     */
    private static boolean isCacheEnabled()
    {
        return false;
    }

    /**
     * Turns playback broadcasts from AudioService into UI changes. It is registered in onStart()
     * and unregistered in onStop().
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so playback from elsewhere leaves this screen untouched.
            if(!isPlaylistActive())
            {
                return;
            }
            if("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");
                intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState.
                switch(AudioService.PlaybackState.valueOf(stateName))
                {
                    default:
                        break;
                    // A new track is loading: the title comes from the service, the pause button
                    // is shown, blinking stops, and the seek bar and time restart at zero.
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        break;
                    // Stopped: play is shown and the time resets to zero. The title is blanked
                    // unless it already reads the no_track text, which is kept.
                    case Stopped:
                        resetSeekAndTime();
                        setPlayPauseVisible(false);
                        stopTimeBlink();
                        if(statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Paused: play is shown again and the elapsed time starts blinking.
                    case Paused:
                        setPlayPauseVisible(false);
                        restartTimeBlink();
                        break;
                }
                // Every row is rebound after any state change, not only the playing one.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position arrives in the SEEK_POSITION extra, with 0 when it is missing, and
                // TimeFormatter turns it into the time text; the seek bar is moved only if it was
                // looked up.
                if(seekBar != null)
                {
                    int seekPosition = intent.getIntExtra(
                            "com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra(
                            "com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra(
                        "com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string.
                if(title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    // A stopped player keeps showing the blank status instead of the broadcast text.
                    if(audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.fennenix.maneledemanele.broadcast.ERROR".equals(action))
            {
                // An error text replaces the title; the buttons and time keep their state.
                String msg = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
                if(msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable()
            {
                @Override
                public final void run()
                {
                    // Each tick flips visibility, so the text alternates between shown and hidden.
                    // Before timeCurrentView is looked up, the ticks do nothing.
                    if(timeCurrentView != null)
                    {
                        timeCurrentView.setVisibility(
                                blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            }
    );

    /**
     * Polls the service position and reposts itself every 1000 ms while the service reports
     * playing. The chain ends on the first tick after playback stops. It posts on the seek bar
     * when one is cached, otherwise on the time view.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    // -1 from getPosition() means no position, and it is shown as 0:00 rather than
                    // formatted.
                    if(seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        String timeString = TimeFormatter.format(seekPosition);
                        setTimeText(timeString);
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else
                {
                    int seekPosition = audioService.getPosition();
                    if(seekPosition != -1)
                    {
                        String timeString = TimeFormatter.format(seekPosition);
                        setTimeText(timeString);
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Finds the time view on first use and caches it; with no such view in the layout it does
     * nothing.
     */
    private void setTimeText(String timeText)
    {
        if(timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if(timeCurrentView != null)
        {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * statusText is stored before the view is touched, so the text is saved in the instance state
     * even when no title view exists. playTrack() and onStop() clear trackTitleView, which forces
     * a fresh lookup here.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Handles results from Radio247908_PlaylistManager. A loaded or expanded playlist replaces
     * currentPlaylist, takes the saved repeat mode and the current shuffle mode, is matched to the
     * player by syncPlaylist(), and is shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.fennenix.maneledemanele.Radio247908.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before currentPlaylist is replaced: the service receives the new
                // playlist only if it holds none or holds the old one, so playback of an unrelated
                // playlist is not swapped out.
                boolean updateServicePlaylist = false;
                if(audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(currentPlaylist)))
                {
                    updateServicePlaylist = true;
                }
                // Each load restores the saved repeat mode; shuffle comes from currentShuffleMode().
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(
                        getSettingsPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // Read while currentPlaylist is still the old one, so with no saved PLAYLIST_MODE
                // the old playlist's shuffle mode carries over. valueOf above throws if the saved
                // REPEAT_MODE is not a RepeatMode name.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Radio247908_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = mode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlaylist(currentPlaylist);
                    refreshAdapter();
                    // Saves straight away, so the file holds the playlist with the modes just
                    // applied.
                    savePlaylistState();
                    if(updateServicePlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if(audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        restartTimeBlink();
                    }
                }
            }
            else if("com.fennenix.maneledemanele.Radio247908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is expanded again from the resources,
                // which also shows refresh progress.
                startExpandPlaylist();
            }
            else if("com.fennenix.maneledemanele.Radio247908.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateServicePlaylist = false;
                if(audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(currentPlaylist)))
                {
                    updateServicePlaylist = true;
                }
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(
                        getSettingsPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Radio247908_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = mode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlaylist(currentPlaylist);
                    refreshAdapter();
                    if(updateServicePlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returned no playlist, so refresh progress always ends
                // after an expand broadcast.
                hideRefreshAction();
            }
            else if("com.fennenix.maneledemanele.Radio247908.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.fennenix.maneledemanele.Radio247908.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra(
                        "com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");
                if(statusText != null)
                {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name. Only a
                    // failed expand stops refresh progress; load and save errors change nothing
                    // here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status)
                    {
                        default:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart() for the ringtone service's result and error actions. Both branches
     * are empty, so neither result changes this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.fennenix.maneledemanele.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist() matches with
     * the one shown.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    private void stopTimeBlink()
    {
        if(blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }

    /**
     * Does nothing until timeCurrentView has been looked up. Making the view visible means the
     * blink starts from a shown state.
     */
    private void restartTimeBlink()
    {
        if(blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes time and buttons from the service, but only while it plays this activity's
     * playlist. The title is re-read only when trackTitleView is null, as after playTrack() or
     * onStop(). While playing, it starts the positionUpdater chain one second out.
     */
    private void updatePlaybackUi()
    {
        if(audioService != null)
        {
            if(isPlaylistActive())
            {
                if(audioService.hasCurrentTrack())
                {
                    if(trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means the service has no position, so 0:00 is shown.
                    int seekPosition = audioService.getPosition();
                    String timeString = (seekPosition != -1 ?
                            TimeFormatter.format(seekPosition) : "0:00");
                    setTimeText(timeString);
                    if(audioService.isPlaying())
                    {
                        if(timeCurrentView != null)
                        {
                            timeCurrentView.postDelayed(positionUpdater, 1000);
                        }
                    }
                }
                else
                {
                    setTimeText("0:00");
                }
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * Looks the seek bar up again if onStop() cleared it, then zeroes the seek bar and the time.
     */
    private void resetSeekAndTime()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Collapses the refresh action view and drops any request still pending, so a menu created
     * later will not start progress.
     */
    private void hideRefreshAction()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Pause shows only when isPlaying is true and the service is on this playlist; in every other
     * case play shows. Example: another playlist playing gives play visible here.
     */
    private void setPlayPauseVisible(boolean isPlaying)
    {
        boolean playlistActive = (isPlaying && isPlaylistActive());
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(playlistActive)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(playlistActive)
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
     * Sets up the controls, the list and the playlist. The list and its layout manager are set
     * before the playlist is built, because refreshAdapter() scrolls through them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio247908_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub. With NO_ID the inflated root keeps its
        // own id rather than taking the stub's. An inflate returning null hides the stub.
        if(viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedLayout = viewStub.inflate();
            if(inflatedLayout == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and given this activity as its click listener; onClick()
        // tells them apart by id.
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip relaying itself out when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(stationId == -1)
        {
            stationId = StationNames.getDefaultNameId(this);
        }

        boolean showingInfo = false;
        // Restores the info dialog fields and the menu flags after recreation. A saved
        // GettingTrackInfo item means a lookup was in progress, and it counts as showing info for
        // the load age chosen below.
        if(savedInstanceState != null)
        {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Set when the activity was killed while track info was being fetched.
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null)
            {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown again at once, before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.
                    getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.
                    getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.
                    getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent startingIntent = getIntent();
        if(startingIntent != null)
        {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play applies only to a fresh launch that did not come from a notification;
        // otherwise any AutoPlayTrack extra is dropped too. Example: a screen rotation brings a
        // saved state, so neither auto-play fires again.
        autoPlayFirst = (savedInstanceState == null && !fromNotification);
        if(!autoPlayFirst)
        {
            autoPlayTrack = -1;
        }

        // With the manager idle, an expandable playlist is loaded from the saved file and its
        // result arrives by broadcast, while a fixed one is built here from the array resources
        // and shown at once.
        if(!Radio247908_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio247908_track_types,
                    R.array.Radio247908_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // A saved playlist up to 86,400,000 ms (24 hours) old is requested normally; while
                // info is being shown or fetched, the max age passed is 0.
                long maxAgeMillis = (!showingTrackInfo && !showingInfo) ? 86400000L : 0L;
                startLoadPlaylist(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio247908/radio_playlist_838973_340820_247908";
                expander = expander.withResources(this,
                            R.array.Radio247908_track_files,
                            R.array.Radio247908_track_titles,
                            R.array.Radio247908_track_descriptions,
                            R.array.Radio247908_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                // Built with repeat OFF; the saved REPEAT_MODE is applied only when a playlist
                // arrives with PLAYLIST_LOADED or PLAYLIST_EXPANDED.
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id here and in startExpandPlaylist(), so both
                // builds carry the same id.
                expander.id = getClass().getName();

                currentPlaylist = expander.build();
                refreshAdapter();
            }
        }
        else
        {
            // The manager is busy, and its result will come by broadcast. On a fresh start the
            // expandable flag is worked out here; after recreation the saved values stand. An
            // expand in progress shows refresh progress again.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio247908_track_types,
                        R.array.Radio247908_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Radio247908_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor() for the toolbar theme's text color.
        applyToolbarColor(-1);
    }

    /**
     * A color of -1 takes the text color of the toolbar theme; any other value is used as it is.
     * Because -1 is also the int of opaque white (0xffffffff), passing that white gets the theme
     * color instead. Only primaryColor tints the play, pause and stop icons and the two texts.
     */
    private void applyToolbarColor(int color)
    {
        if(color == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // If the theme attribute does not resolve, primaryColor keeps its previous value.
            if(toolbarThemeId != 0)
            {
                color = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeId));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }

        // secondaryColor is derived from the theme's accent, with primaryColor as its fallback.
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0)
        {
            secondaryColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId),
                    primaryColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null)
        {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null)
        {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
        {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if(timeCurrentView != null)
        {
            timeCurrentView.setTextColor(primaryColor);
        }
        ImageView iconView = (ImageView)findViewById(R.id.stop);
        if(iconView != null)
        {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A toolbarColor of -1 leaves the controls background as it is. statusBarColor goes to
     * applyToolbarColor(), where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor)
    {
        if(toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)
                    findViewById(R.id.music_controls);
            if(musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(statusBarColor);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio247908_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().
                getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist. It then scrolls to
     * the saved listIndex and, if the service is already bound, makes the one-time auto-play
     * attempt the service connection would otherwise make.
     */
    private void refreshAdapter()
    {
        if(recyclerView == null)
        {
            return;
        }

        if(recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    currentPlaylist,
                    R.layout.audio_list_row_radio247908);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // listIndex is written by savePlaybackPosition(); 0 when nothing was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if(preferences != null)
        {
            int position = preferences.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }

        if(currentPlaylist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean playlistActive = currentPlaylist.isSamePlaylist(
                        audioService.getPlaylist());
                // Same rule as in the service connection: play only when the player is stopped, or
                // paused on another playlist.
                if(audioService.isStopped() || (audioService.isPaused() && !playlistActive))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if(autoPlayFirst)
            {
                boolean playlistActive = currentPlaylist.isSamePlaylist(
                        audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playlistActive))
                {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Preferences file opened by a fixed name, not per activity. It holds PLAYLIST_MODE and
     * REPEAT_MODE, so anything opening the same name sees the same modes.
     */
    private SharedPreferences getSettingsPreferences()
    {
        return getSharedPreferences(
                "com.fennenix.maneledemanele.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The shuffle mode given to new and loaded playlists: the saved PLAYLIST_MODE, else the
     * playlist's, the player's, or SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        SharedPreferences preferences = getSettingsPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws if the stored text is not a ShuffleMode name.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        // Fallback example: with no saved mode, no playlist and a bound service, the service's
        // mode is returned.
        if(shuffleMode == null)
        {
            if(currentPlaylist != null)
            {
                return currentPlaylist.shuffleMode;
            }
            if(audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves the list position and playlist state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1 from the layout
     * manager), with the playlist's player state and current index. commit() writes at once, so
     * the values are stored before onPause() returns.
     */
    private void savePlaybackPosition()
    {
        if(layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1)
            {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", position);
                    if(currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other index is
     * played.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if(position < 0)
        {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track index and its group id is the action. Only the info,
     * ringtone, notification, alarm and share entries are added here, each behind its flag;
     * ringtone also needs phone hardware.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackNumber)
    {
        // Invalid indexes and a missing playlist give no header and no entries.
        if(currentPlaylist != null && currentPlaylist.isValidIndex(trackNumber))
        {
            AudioItem item = currentPlaylist.getItem(trackNumber);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_ITEM_INFO,
                        trackNumber,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneAllowed && isPhoneAvailable())
            {
                menu.add(MENU_GROUP_RINGTONE,
                        trackNumber,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if(notificationAllowed)
            {
                menu.add(MENU_GROUP_NOTIFICATION,
                        trackNumber,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if(alarmAllowed)
            {
                menu.add(MENU_GROUP_ALARM,
                        trackNumber,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if(shareAllowed)
            {
                menu.add(MENU_GROUP_SHARE,
                        trackNumber,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Every entry added by onCreateTrackContextMenu() uses the track index as its item id; -1 marks
        // entries that came from elsewhere.
        int trackNumber = menuItem.getItemId();
        if(trackNumber == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        if(groupId == MENU_GROUP_ITEM_INFO)
        {
            // trackInfoItem carries the item to onPrepareDialog(), and to onSaveInstanceState()
            // should the activity be recreated mid-lookup.
            if(currentPlaylist != null)
            {
                AudioItem item = currentPlaylist.getItem(trackNumber);
                if(item != null)
                {
                    item.type.isLiveStream();
                    trackInfoItem = item;
                    // The lookup itself starts in onPrepareDialog().
                    showDialog(TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }

        // Only cache-and-play and the play groups set this; the analytics values are then read.
        boolean logEvent = false;
        switch(groupId)
        {
            case MENU_GROUP_RINGTONE:
            {
                // With write-settings already allowed, the flow goes to the storage permission
                // step. Otherwise the user is first sent to the system settings screen, and
                // onActivityResult() resumes with the storage step.
                if(ringtoneAllowed)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(MENU_GROUP_RINGTONE, trackNumber);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, trackNumber);
                    }
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION:
            {
                if(notificationAllowed)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(MENU_GROUP_NOTIFICATION, trackNumber);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, trackNumber);
                    }
                }
                break;
            }
            case MENU_GROUP_ALARM:
            {
                if(alarmAllowed)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(MENU_GROUP_ALARM, trackNumber);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM, trackNumber);
                    }
                }
                break;
            }
            case MENU_GROUP_SHARE:
            {
                // The share text comes from buildNowPlayingText() and falls back to the station
                // name when it is empty. Missing items and a missing playlist show a toast instead
                // of sharing.
                if(shareAllowed)
                {
                    Intent intent = null;
                    if(currentPlaylist != null)
                    {
                        AudioItem shareItem = currentPlaylist.getItem(trackNumber);
                        if(shareItem != null)
                        {
                            String extraText = buildNowPlayingText(shareItem);
                            if(extraText.length() == 0)
                            {
                                extraText = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, extraText);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            case MENU_GROUP_CACHE_AND_PLAY:
            {
                // Builds a PendingIntent asking AudioService to play this track of this playlist
                // and hands it to the cache service to fire after the download. Live streams and
                // items that are not downloadable are skipped.
                if(currentPlaylist != null)
                {
                    AudioItem item = currentPlaylist.getItem(trackNumber);
                    if(item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh IdGenerator request code, because an
                        // existing PendingIntent with equal intent and code would be reused with
                        // its old extras.
                        int reqCode = IdGenerator.next();

                        Playlist playlist = currentPlaylist;
                        String title = item.title;

                        Intent autoPlayIntent = new Intent(
                                "com.fennenix.maneledemanele.audio.action.PLAY", null,
                                this, AudioService.class);
                        autoPlayIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX",
                                trackNumber);
                        autoPlayIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                        if(playlist != null)
                        {
                            autoPlayIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        autoPlayIntent.putExtra(
                                "com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio247908_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                        {
                            autoPlayIntent.putExtra("com.fennenix.maneledemanele.extra.TITLE", title);
                        }
                        // A pending load intent for PLAYLIST_FILENAME travels along, and the
                        // manager's action prefix too.
                        Intent loadedIntent = Radio247908_PlaylistManager.
                                createLoadIntent(this, PLAYLIST_FILENAME);
                        autoPlayIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadedIntent, 0));
                        PendingIntent pendingAutoPlay = PendingIntent.getService(
                                this, reqCode, autoPlayIntent, 0);

                        // Without a PendingIntent nothing is downloaded, and the error is shown as
                        // a toast.
                        if(pendingAutoPlay == null)
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The bound service is called directly; otherwise the same download with
                        // auto-play is requested by starting AudioCacheService with an intent.
                        if(audioCacheService != null)
                        {
                            audioCacheService.startDownload(item.uri, false, true, pendingAutoPlay);
                        }
                        else
                        {
                            Intent svcIntent = new Intent(
                                    "com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            svcIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", item.uri);
                            svcIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
                            svcIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT",
                                    pendingAutoPlay);
                            startService(svcIntent);
                        }
                        logEvent = true;
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD:
            {
                // A plain download with auto-play off; same item checks as cache-and-play.
                if(currentPlaylist != null)
                {
                    AudioItem item = currentPlaylist.getItem(trackNumber);
                    if(item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.downloadFile(item.uri);
                        }
                        else
                        {
                            Intent svcIntent = new Intent(
                                    "com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            svcIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", item.uri);
                            svcIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);
                            startService(svcIntent);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD:
            {
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if(currentPlaylist != null && audioCacheService != null)
                {
                    AudioItem item = currentPlaylist.getItem(trackNumber);
                    if(item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_NOW:
            {
                playTrack(trackNumber);
                logEvent = true;
                break;
            }
            case MENU_GROUP_PAUSE:
            {
                // Acts only when the chosen track is the one the service is on for this playlist.
                // Auto-play is switched off before the pause action is sent.
                if(audioService != null && currentPlaylist != null &&
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(trackNumber))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent svcIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(svcIntent);
                }
                break;
            }
            case MENU_GROUP_STOP:
            {
                if(audioService != null && currentPlaylist != null &&
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(trackNumber))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent svcIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(svcIntent);
                }
                break;
            }
            case MENU_GROUP_REMOVE:
            {
                // If this track is current in the player, playback stops and its cache progress
                // resets to 0. Otherwise the progress resets only with a bound cache service. The
                // list is redrawn only when something changed.
                if(audioService != null && currentPlaylist != null)
                {
                    boolean removed = false;
                    if(currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(trackNumber))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if(audioCacheService != null)
                        {
                            audioCacheService.setProgress(currentPlaylist.getUri(trackNumber), 0);
                        }
                        removed = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setProgress(currentPlaylist.getUri(trackNumber), 0);
                        removed = true;
                    }
                    if(removed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DELETE_CACHED:
            {
                // Removes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                if(currentPlaylist != null)
                {
                    AudioItem item = currentPlaylist.getItem(trackNumber);
                    if(item != null)
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.deleteFromCache(item.uri);
                        }
                        else
                        {
                            Intent svcIntent = new Intent(
                                    "com.fennenix.maneledemanele.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            svcIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI",
                                    item.uri);
                            startService(svcIntent);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(menuItem);
            }
        }

        if(logEvent)
        {
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * If the menu item exists, it expands at once; otherwise the flag stays true and
     * onCreateOptionsMenu() expands it later.
     */
    private void showRefreshAction()
    {
        startProgressWhenReady = true;
        if(refreshMenuItem != null)
        {
            startProgressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Share is shown as an always-visible action, or removed when showShareAction is off. Refresh
     * is kept only when needRefreshAction, and its item is stored for showRefreshAction() and
     * hideRefreshAction().
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if(showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The two extra arguments go to the base class's own menu setup.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Applies the shuffle mode to the shown playlist and the service's playlist, which may be the
     * same object, and saves it as PLAYLIST_MODE for currentShuffleMode() and later builds. A
     * non-empty reason is shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String reason)
    {
        if(currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = playlistMode;
        }
        Playlist playerPlaylist = null;
        if(audioService != null)
        {
            playerPlaylist = audioService.getPlaylist();
        }
        if(playerPlaylist != null)
        {
            playerPlaylist.shuffleMode = playlistMode;
        }
        SharedPreferences preferences = getSettingsPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if(reason != null && reason.length() > 0)
        {
            showToast(reason);
        }
    }

    /**
     * Like setPlaylistMode(), but the service takes the mode through setRepeatMode(). The saved
     * REPEAT_MODE is what loaded and expanded playlists receive.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String reason)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if(currentPlaylist != null)
        {
            currentPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSettingsPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(reason != null && reason.length() > 0)
        {
            showToast(reason);
        }
    }

    /**
     * Empty or null messages are ignored; the single Toast is created on first use.
     */
    private void showToast(String msg)
    {
        if(msg != null && msg.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Refresh saves the list position and starts an expand. The repeat items need a playlist. The
     * shuffle items leave itemHandled false, so the item is also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemHandled = false;

        switch(item.getItemId())
        {
            case R.id.refresh:
            {
                itemHandled = true;
                savePlaybackPosition();
                startExpandPlaylist();

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Without a playlist the item is left unhandled and passed to super.
                itemHandled = (currentPlaylist != null);
                if(itemHandled)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                itemHandled = (currentPlaylist != null);
                if(itemHandled)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                itemHandled = (currentPlaylist != null);
                if(itemHandled)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop:
            {
                itemHandled = true;
                if(audioService != null)
                {
                    Intent svcIntent = new Intent(
                            audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(svcIntent);
                }
                break;
            }
            // Share text comes first from the service's now-playing text, with the uri appended
            // for remote items; next from the playlist's current item; last from the station name.
            case R.id.share:
            {
                itemHandled = true;
                String extraText = "";
                if(audioService != null && audioService.hasCurrentTrack())
                {
                    String titleInPlayer = audioService.getNowPlayingText();
                    if(titleInPlayer != null &&
                            titleInPlayer.length() > 0 &&
                            !titleInPlayer.equals(
                            getString(R.string.no_track)))
                    {
                        // The player's text counts only if it is non-empty and is not the no_track
                        // string.
                        extraText = getString(R.string.listening_to, titleInPlayer);
                    }
                    AudioItem shareItem = audioService.getCurrentItem();
                    if(shareItem != null && shareItem.isRemote())
                    {
                        if(extraText.length() > 0)
                        {
                            extraText += " ";
                        }
                        extraText += shareItem.uri;
                    }
                }
                else if(currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                {
                    // Used only when the service has no current track and the playlist has a
                    // current index.
                    AudioItem currentItem = currentPlaylist.getCurrentItem();
                    extraText = buildNowPlayingText(currentItem);
                }
                if(extraText.length() == 0)
                {
                    extraText = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                Intent itemIntent = new Intent(Intent.ACTION_SEND);
                itemIntent.setType("text/plain");
                itemIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(itemIntent);
                break;
            }
            case R.id.goto_current_track:
            {
                // Always reports that there is no current track; the list is not scrolled.
                itemHandled = true;
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }
        }

        if(!itemHandled)
        {
            itemHandled = super.onOptionsItemSelected(item);
        }

        return itemHandled;
    }

    /**
     * Example: title "T", album "A", year "Y", no artist gives "T (A, Y)", then " " and the uri
     * for remote items. An untitled item uses its uri alone, with no suffix. A null item gives
     * listening_to with an empty argument.
     */
    private String buildNowPlayingText(AudioItem currentItem)
    {
        String currentTitle = "";
        if(currentItem != null)
        {
            String title = currentItem.title;
            if(title == null || title.length() == 0)
            {
                if(currentItem.uri != null && currentItem.uri.length() > 0)
                {
                    currentTitle = currentItem.uri;
                }
            }
            else
            {
                currentTitle = title;
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null &&
                        year.length() > 0);

                if(hasAlbum || hasArtist || hasYear)
                {
                    currentTitle += " (";
                    if(hasAlbum)
                    {
                        currentTitle += album;
                        if(hasArtist)
                        {
                            currentTitle += ", " + artist;
                        }
                        if(hasYear)
                        {
                            currentTitle += ", " + year;
                        }
                    }
                    else if(hasArtist)
                    {
                        currentTitle += artist;
                        if(hasYear)
                        {
                            currentTitle += ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        currentTitle += year;
                    }
                    currentTitle += ")";
                }

                if(currentItem.isRemote())
                {
                    if(currentTitle.length() > 0)
                    {
                        currentTitle += " ";
                    }
                    currentTitle += currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, currentTitle);
    }

    /**
     * Managed dialogs are created once and cached by Activity, and onPrepareDialog() fills them on
     * each show. removeDialog() drops the cache, so the next showDialog() builds the dialog anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlog = null;
        switch(id)
        {
            case TRACK_INFO_PROGRESS:
            {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the lookup and discards the dialog, but only when a
                        // task exists; otherwise nothing is reset.
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dlog = pd;
                break;
            }
            case TRACK_INFO_DIALOG:
            {
                // The view is kept in a field so onPrepareDialog() can fill it and
                // onSaveInstanceState() can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);
                AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this);
                dlog = infoBuilder.
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dlg, int btn)
                        {
                            // OK and cancel both mark the dialog as closed, so a later recreation
                            // does not restore it.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }
            default:
            {
                dlog = super.onCreateDialog(id);
                break;
            }
        }
        return dlog;
    }

    /**
     * For the info dialog, fills every section from the fields and hides the heading, divider and
     * text of each empty one. For the progress dialog, starts the lookup that matches the item
     * type: stream status, asset metadata or remote metadata.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlog)
    {
        super.onPrepareDialog(id, dlog);
        if(id == TRACK_INFO_DIALOG)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleView != null)
                {
                    // An empty title shows the track_has_no_title string.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post, after the dialog has laid
                        // out its text.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                R.id.scrollview);
                        if(scrollView != null)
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
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == TRACK_INFO_PROGRESS)
        {
            final AudioItem item = trackInfoItem;
            if(item != null)
            {
                // A live stream whose uri matches lastBadHtml skips the lookup and gets an empty
                // result, which shows only the item's title and description.
                if(item.type.isLiveStream())
                {
                    if(isNotLastBadHtml(item.uri))
                    {
                        trackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio247908_StreamInfoListener(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackResult.empty());
                    return;
                }

                trackInfoItem = item;
                TrackInfoCallback infoListener = new Radio247908_TrackInfoListener(this, item);
                // Asset path example: folder "F" and name "a" give "F/a"; with no folder or an
                // empty one, the name alone.
                if(item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    infoTask = assetTask;
                    try
                    {
                        String assetName = item.uri;
                        String assetFolder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                        String assetPath = (assetFolder != null && !"".equals(assetFolder) ?
                                assetFolder + "/" + assetName : assetName);
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch(IOException x)
                    {
                        // If the asset cannot be opened, the task is dropped and nothing is
                        // executed.
                        x.printStackTrace();

                        infoTask = null;
                        trackInfoItem = null;
                        // Posted so it runs after the dialog has finished being shown: the progress
                        // dialog closes and the item's own title and description are shown.
                        if(handler != null)
                        {
                            handler.post(new Radio247908_ShowItemInfo(this, item));
                        }
                        return;
                    }
                }
                // Everything that is neither a live stream nor an asset is looked up by its uri.
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog is closed and unable_to_get_track_info shown.
            if(handler != null)
            {
                handler.post(new Radio247908_TrackInfoError(this));
            }
        }
    }

    /**
     * A null uri gives false, so a live stream without a uri skips the lookup.
     */
    private boolean isNotLastBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the task state at once and posts the dialog switch to the handler, so the progress
     * dialog closes and the info dialog opens on the UI thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result)
    {
        infoTask = null;
        trackInfoItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(TRACK_INFO_PROGRESS);
                    populateTrackInfo(item, result);
                    // A new result always opens scrolled to the top; only a recreated dialog uses
                    // a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and a lookup result. Artist, album and year are always
     * blanked, so those sections are hidden; the description always comes from the item.
     */
    private void populateTrackInfo(AudioItem item, TrackResult result)
    {
        String dialogText;

        if(result != null && result != TrackResult.empty())
        {
            String newline = System.getProperty("line.separator");
            // Example: item title "T" and song title "S" give "T", two line separators, then "S";
            // an empty song title leaves "T" alone.
            trackInfoTitle = (result.getSongTitle().length() > 0 ? (item.title + newline + newline +
                    result.getSongTitle()) : item.title);

            // Five lines: online or offline status, current and unique listeners, peak, maximum
            // and bitrate, all from the result's fields.
            dialogText = (
                getString(result.online != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newline +
                getString(R.string.metadata_current_listeners,
                        Integer.valueOf(result.currentListeners),
                        Integer.valueOf(result.uniqueListeners)) + newline +
                getString(R.string.metadata_peak_listeners,
                        Integer.valueOf(result.peakListeners)) + newline +
                getString(R.string.metadata_max_listeners,
                        Integer.valueOf(result.maxListeners)) + newline +
                getString(R.string.metadata_bitrate,
                        Integer.valueOf(result.bitrate)));
        }
        else
        {
            trackInfoTitle = item.title;
            dialogText = "";
        }
        trackInfoShoutcast = dialogText;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Display name of a RingtoneManager type for messages; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type)
    {
        String ringtoneType;
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneType;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
     * the ringtone type also needs phone hardware. The item, folder and type then go to
     * SetRingtoneService, whose result comes back as a broadcast.
     */
    private void setRingtone(int position, int type)
    {
        String externalState = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(externalState))
        {
            if(currentPlaylist != null)
            {
                AudioItem item = null;
                if(currentPlaylist.isValidIndex(position))
                {
                    item = currentPlaylist.getItem(position);
                }

                if(item != null)
                {
                    boolean unableToSet = item.type.isLiveStream();
                    if(unableToSet)
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if(isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        // Notification and alarm sounds are allowed without phone hardware; only
                        // the ringtone type needs it.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * No TelephonyManager counts as available; otherwise any phone type other than NONE does.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Publishes a bare playlist (folder, id, modes) as the manager's current playlist, then asks
     * the manager to expand it from the four arrays and save it to PLAYLIST_FILENAME. The result
     * comes back as PLAYLIST_EXPANDED. Refresh progress is shown meanwhile.
     */
    private void startExpandPlaylist()
    {
        Intent svcIntent = new Intent(
                "com.fennenix.maneledemanele.Radio247908.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio247908_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio247908/radio_playlist_838973_340820_247908";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist expandedPlaylist = expander.build();
        Radio247908_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        svcIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio247908_track_files);
        svcIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio247908_track_titles);
        svcIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio247908_track_descriptions);
        svcIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio247908_track_types);
        svcIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        svcIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);

        showRefreshAction();
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME if it is no older than maxAge; the answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startLoadPlaylist(long maxAge)
    {
        Intent svcIntent = new Intent(
                "com.fennenix.maneledemanele.Radio247908.PlaylistManager.action.LOAD", null,
                this,
                Radio247908_PlaylistManager.class);
        svcIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        svcIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(svcIntent);
    }

    /**
     * currentPlaylist is given to the manager through its static setter before the save starts, so
     * the service saves this instance.
     */
    private void savePlaylistState()
    {
        Intent svcIntent = new Intent(
                "com.fennenix.maneledemanele.Radio247908.PlaylistManager.action.SAVE",
                null, this,
                Radio247908_PlaylistManager.class);
        svcIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Radio247908_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(svcIntent);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the player's place in it. If the
     * service holds a different playlist, nothing is handed over. With no service playlist, the
     * new one is given as it is.
     */
    private void syncPlaylist(Playlist servicePlaylist)
    {
        if(audioService != null && servicePlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if(audioServicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // Playlists that already match need no index fixing; only the player state is
                // copied.
                if(!audioServicePlaylist.matches(currentPlaylist))
                {
                    if(audioServicePlaylist.isSamePlaylist(servicePlaylist))
                    {
                        // The service playlist's index is trusted only if its item is the player's
                        // current item. Otherwise the player's item is searched in the new
                        // playlist, first as the same object, then by uri.
                        int playerTrackIndex = audioServicePlaylist.getCurrentIndex();
                        boolean trackPointersMatch = false;
                        if(playerTrackIndex != -1)
                        {
                            AudioItem audioServiceTrack = audioServicePlaylist.getItem(playerTrackIndex);
                            AudioItem playerTrack = audioService.getCurrentItem();
                            trackPointersMatch =
                                AudioItem.areSame(audioServiceTrack, playerTrack);
                        }
                        if(!trackPointersMatch)
                        {
                            AudioItem playerTrack = audioService.getCurrentItem();
                            if(playerTrack != null)
                            {
                                playerTrackIndex = servicePlaylist.indexOf(playerTrack);
                                if(playerTrackIndex == -1)
                                {
                                    playerTrackIndex = servicePlaylist.indexOfUri(
                                            playerTrack.uri);
                                }
                            }
                            else
                            {
                                playerTrackIndex = -1;
                            }
                        }

                        // Example: player on track 3 and a matching item give the new playlist
                        // index 3; an item found nowhere gives -1, which leaves the index alone.
                        if(servicePlaylist.isValidIndex(playerTrackIndex))
                        {
                            servicePlaylist.setCurrentIndex(playerTrackIndex);
                        }
                    }
                    else
                    {
                        // Another playlist is playing, so the service keeps it and the new
                        // playlist is not synced.
                        return;
                    }
                }
                // The new playlist takes the player's state before it replaces the service's
                // playlist.
                servicePlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(servicePlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName()
    {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Before Android M the setting needs no grant, so this is true there.
     */
    private boolean canWriteSettings()
    {
        boolean writable = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            writable = Settings.System.canWrite(this);
        }
        return writable;
    }

    /**
     * Stores the pending request and asks for confirmation, then opens the system write-settings
     * screen for this package; the answer arrives in onActivityResult(). Refusing or cancelling
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type,
            final int position)
    {
        permissionRequestCode = type;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dlg, int btn)
            {
                switch(btn)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.fennenix.maneledemanele");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        Radio247908.this.permissionRequestCode = -1;
                        Radio247908.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dlg)
            {
                Radio247908.this.permissionRequestCode = -1;
                Radio247908.this.pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Without the storage grant, asks for it, after a confirm dialog when the platform advises a
     * rationale; the result arrives in onRequestPermissionsResult(). With the grant, sets the
     * sound at once and clears the pending request.
     */
    private void requestStoragePermission(final int type, final int position)
    {
        permissionRequestCode = type;
        pendingTrackIndex = position;

        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dlg, int btn)
                    {
                        switch(btn)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Radio247908.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                Radio247908.this.permissionRequestCode = -1;
                                Radio247908.this.pendingTrackIndex = -1;
                                break;
                            }
                            default:
                            {
                                Radio247908.this.permissionRequestCode = -1;
                                Radio247908.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dlg)
                    {
                        Radio247908.this.permissionRequestCode = -1;
                        Radio247908.this.pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                // The menu group serves as the request code, so onRequestPermissionsResult() knows
                // which sound type to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            switch(type)
            {
                case MENU_GROUP_RINGTONE:
                {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case MENU_GROUP_NOTIFICATION:
                {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MENU_GROUP_ALARM:
                {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Returning from the settings screen: if writing is now allowed and a request is pending, it
     * continues with the storage step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                if(permissionRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty grantResults counts as refused. The pending request is cleared afterwards for every
     * code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        switch(requestCode)
        {
            case MENU_GROUP_RINGTONE:
            {
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION:
            {
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_ALARM:
            {
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument; cancel has
     * its own listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).
            setPositiveButton(android.R.string.ok, listener).
            setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(cancelListener).
            create().show();
    }

    /**
     * A cache entry is on disk only if the cache service is bound, the name is non-empty and the
     * file at its cached path exists.
     */
    private boolean isCachedOnDisk(String item)
    {
        return audioCacheService != null && item != null && item.length() > 0 &&
                new File(audioCacheService.getCachedPath(item)).exists();
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute(); the task reads all its state through it.
         */
        Radio247908 activity;

        /**
         * Walks the playlist in the background and corrects each tracked cache entry against its
         * file, the network state and the player. It returns whether any entry changed, so
         * onPostExecute() can redraw the list. Cancelling stops the walk between tracks.
         */
        @Override
        protected final Object doInBackground(Object... params)
        {
            Playlist playlist = activity.currentPlaylist;
            boolean needRefresh = false;

            if(playlist != null && activity.audioCacheService != null)
            {
                boolean wifiConnected = NetworkState.isWifi();
                boolean mobileConnected = NetworkState.isConnected();
                if(activity.audioService != null)
                {
                    // Player state is only consulted when the service plays this playlist;
                    // otherwise the active track is an empty item that matches no track.
                    boolean playlistLoaded = activity.currentPlaylist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    AudioItem currentPlayingTrack = (playlistLoaded ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty()
                    );
                    int trackCount = activity.currentPlaylist.size();
                    for(int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if(audioItem == null)
                        {
                            continue;
                        }
                        String uriString = audioItem.uri;

                        boolean isActiveTrack = audioItem.isSameAs(currentPlayingTrack);

                        if(activity.audioCacheService.isTracked(uriString))
                        {
                            CacheItem item = activity.audioCacheService.getCacheItem(uriString);
                            // A completed entry stays completed only when isWifi() is true and its
                            // file exists; otherwise it is marked incomplete.
                            if(item.completed)
                            {
                                if(!(wifiConnected && activity.isCachedOnDisk(item.fileName)))
                                {
                                    activity.audioCacheService.setCompleted(uriString, false);
                                    needRefresh = true;
                                }
                            }
                            else if(item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED entry that is not yet completed is marked completed
                                // under the same two conditions, or reset to NONE.
                                if(wifiConnected && activity.isCachedOnDisk(item.fileName))
                                {
                                    activity.audioCacheService.setCompleted(uriString, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                }
                                needRefresh = true;
                            }

                            CacheItem.CacheState cacheState = item.state;
                            // A queued entry starts downloading when isConnected() is true, unless
                            // it is a live stream or not downloadable.
                            if(mobileConnected && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                            else if((cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) &&
                                (!playlistLoaded || !isActiveTrack))
                            {
                                // An entry still marked PLAYING or STREAMING for a track the
                                // player is not on is set to STOPPED.
                                activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                needRefresh = true;
                            }
                        }

                        // The player's own track is marked STREAMING, PLAYING or PAUSED to match
                        // the service. Any other player state skips the update and the refresh
                        // flag.
                        if(playlistLoaded && isActiveTrack)
                        {
                            if(activity.audioService.isPlaying())
                            {
                                activity.audioCacheService.setStatus(uriString,
                                    (activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING :
                                    CacheItem.CacheState.PLAYING));
                            }
                            else if(activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                            }
                            else
                            {
                                continue;
                            }
                            needRefresh = true;
                        }
                    }
                }
                else
                {
                    // No bound player: only the completed and DOWNLOADED checks run, and a refresh
                    // is flagged only when an entry changed.
                    int trackCount = activity.currentPlaylist.size();
                    for(int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if(audioItem == null)
                        {
                            continue;
                        }
                        String uriString = audioItem.uri;
                        if(activity.audioCacheService.isTracked(uriString))
                        {
                            CacheItem item = activity.audioCacheService.getCacheItem(uriString);
                            if(item.completed)
                            {
                                if(wifiConnected && activity.isCachedOnDisk(item.fileName))
                                {
                                    continue;
                                }
                                activity.audioCacheService.setCompleted(uriString, false);
                            }
                            else
                            {
                                if(item.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if(wifiConnected && activity.isCachedOnDisk(item.fileName))
                                {
                                    activity.audioCacheService.setCompleted(uriString, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                }
                            }
                            needRefresh = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(needRefresh);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only if the task was not cancelled, the walk changed something and the
         * list still exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean refreshAdapter = (Boolean)result;
            if(!isCancelled() && refreshAdapter && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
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
     * Handles the control buttons and the shuffle and repeat indicators; null views are ignored.
     */
    @Override
    public void onClick(View v)
    {
        if(v == null)
        {
            return;
        }

        switch(v.getId())
        {
            case R.id.play:
            {
                // Gives the service this playlist, then asks it to play the playlist's current
                // index, or 0 without a playlist.
                if(audioService != null)
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;

                    Intent svcIntent = new Intent(
                            audioService.getPlayAction(), null,
                            this,
                            audioService.getClass());
                    svcIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX",
                            (currentPlaylist != null ?
                            currentPlaylist.getCurrentIndex() :
                            0));
                    svcIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                    startService(svcIntent);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause:
            {
                if(audioService != null)
                {
                    Intent svcIntent = new Intent(
                            audioService.getPauseAction(), null,
                            this,
                            audioService.getClass());
                    startService(svcIntent);
                }
                break;
            }
            case R.id.stop:
            {
                if(audioService != null)
                {
                    Intent svcIntent = new Intent(
                            audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(svcIntent);
                }
                break;
            }
            case R.id.prev:
            {
                // With this playlist playing, the service moves the player. Otherwise only the
                // list's pointer moves and the rows are redrawn; nothing plays.
                boolean playlistActive = isPlaylistActive();
                if(playlistActive)
                {
                    Intent svcIntent = new Intent(
                            audioService.getPreviousAction(), null,
                            this,
                            audioService.getClass());
                    startService(svcIntent);
                }
                else if(currentPlaylist != null)
                {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next:
            {
                boolean playlistActive = isPlaylistActive();
                if(playlistActive)
                {
                    Intent svcIntent = new Intent(
                            audioService.getNextAction(), null,
                            this,
                            audioService.getClass());
                    startService(svcIntent);
                }
                else if(currentPlaylist != null)
                {
                    currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle:
            {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from currentShuffleMode(), and
                // confirms with a toast.
                Playlist.ShuffleMode currentMode = currentShuffleMode();
                if(currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat:
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF.
                Playlist.RepeatMode currentMode = (currentPlaylist != null && currentPlaylist.repeatMode != null)
                        ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                switch(currentMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
        }
    }

    /**
     * Moves the playlist to the track, then plays it through the service if the adapter has an
     * item at that index and the service is bound; otherwise only the index changes.
     */
    private void playTrack(int trackNumber)
    {
        if(currentPlaylist != null)
        {
            currentPlaylist.setCurrentIndex(trackNumber);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)
                adapter.getItem(trackNumber) :
                null);
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent svcIntent = new Intent(
                    audioService.getPlayAction(), null,
                    this,
                    audioService.getClass());
            svcIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX",
                    trackNumber);
            startService(svcIntent);

            // Cleared so the next updatePlaybackUi() looks the view up again and refreshes the
            // title from the service.
            trackTitleView = null;

            // When not bound yet, binds with the play intent; the connection callback then updates
            // the UI.
            if(!serviceBound)
            {
                serviceBindRequested = true;
                bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stops any running info lookup and forgets the service before the base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Marks that the base class is retaining an instance for recreation; onPause() clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back from the stopped state, an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED expands again, and SAVED loads with a one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Radio247908_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                startExpandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                startLoadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the info dialog content, its scroll offset, a lookup still in progress, the menu flags
     * and the status text, which onCreate() restores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                // The scroll offset is read only while the dialog is shown; otherwise the last
                // value in the field is kept.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService unless a bind is already done or pending, and registers the three
     * receivers if they are not registered. Ends with updatePlaybackUi(), which does nothing until
     * the service connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type setting is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent svcIntent = new Intent(
                    "com.fennenix.maneledemanele.audio.action.START", null,
                    this,
                    AudioService.class);
            svcIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
            bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.broadcast.STATE_CHANGED");
            filter.addAction("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED");
            filter.addAction("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED");
            filter.addAction("com.fennenix.maneledemanele.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.fennenix.maneledemanele.Radio247908.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennenix.maneledemanele.Radio247908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennenix.maneledemanele.Radio247908.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennenix.maneledemanele.Radio247908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennenix.maneledemanele.Radio247908.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
     * sync, unbinds the service and unregisters every receiver. Clearing the cached title and seek
     * bar forces fresh lookups on the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Radio247908_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistState();
        }

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        // Any refresh progress is dropped, so a menu recreated later does not show it unless a new
        // expand asks for it.
        hideRefreshAction();
    }
}

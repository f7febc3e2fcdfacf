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

public class Radio247973 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{

    /**
     * Returns the class names in the activity_000_classes string array resource, read anew on each
     * call.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Starts at -1 as a not-yet-set marker; onCreate replaces it with
     * StationNames.getDefaultNameId, and both share paths pass it to StationNames.getName to build
     * the fallback station text when no track text is available.
     */
    int defaultColor = -1;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so the broadcasts they handle come only from inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /** Whether the Share item is shown as a toolbar action */
    private boolean shareMenuVisible = true;

    /** Menu reference to the refresh item, which shows indefinite progress when refreshing */
    private MenuItem refreshMenuItem;

    /** If true, show a refresh progress spinner when the menu is created */
    private boolean startProgressWhenReady;

    /** True if there is a need to refresh the playlist */
    private boolean needRefresh;

    /**
     * Rotation of the default display, recorded at the end of onCreate; it stays -1 if
     * getDefaultDisplay returns null.
     */
    private int lastRotation = -1;
    /**
     * Created when the activity object is constructed, so it posts to the main thread's looper;
     * showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the key material.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    /**
     * If playlist can be expanded
     */
    private boolean playlistExpandable;

    /** If we need to start playing a file after loading or expanding the playlist */
    private boolean shouldAutoPlay;

    /**
     * Row index to play on a fresh launch, taken from the launching intent's AutoPlayTrack extra;
     * -1 means none. Whichever of refreshPlaylistAdapter and onServiceConnected first has both a
     * playlist and a service uses it and resets it to -1, so one launch plays it at most once.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Analytics title comes from the same string resource that onCreate sets as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio247973_activity_title);
    }

    /**
     * The same literal that getEventPrefix lower-cases into radio_event.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Inflates audio_main; onCreate then looks up the recycler view, the music_controls stub and
     * contentAdLayout by id, and the recycler lookup is used without a null check, so this layout
     * must provide it.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Assigned in onCreate; the service receiver, onServiceConnected, the previous and next
     * buttons and playTrack call getAdapter on it without a null check, so they rely on onCreate
     * having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected boolean isParentReachable()
    {
        return sharedHelper.isReachable(this, "material");
    }

    /**
     * Share entries are on by default and the three sound entries off; onCreateTrackContextMenu
     * adds an entry only when its flag is true, and onContextItemSelected checks the same flag
     * again before acting, so with these values the sound actions can't be reached from the menu.
     */
    private boolean shareAllowed = true;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

	/**
	 * Playlist; could be null until it is loaded or built
	 */
	private Playlist playlist;

    /**
     * Playback service (the service instance is retrieved from the service binder when the
     * connection is established)
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; with serviceBinding it
     * keeps onStart from calling bindService while a bind is already open or pending.
     */
    private boolean serviceBound = false;

    /**
     * Streaming cache service connection
     */
    private AudioCacheBinding cacheBinder;
    /**
     * Set from cacheServiceConnection's binder; while it is null, the cache menu actions start
     * AudioCacheService with explicit intents instead of direct calls, and isCachedFileAvailable
     * returns false.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it only when the field is null, and onStop unregisters it and sets it back to
     * null, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * If set, onStop cancels this task with interruption and clears the field; its activity field
     * must be filled before it runs.
     */
    private CacheSyncTask cacheTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * text views, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info text kept outside the dialog: showTrackInfo fills these values,
     * onSaveInstanceState writes them and onCreate reads them back, so onPrepareDialog can rebuild
     * an open dialog after re-creation. trackInfoScrollY is the description scroll offset, reset
     * to 0 for each new result.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being looked up; non-null means a lookup is pending. It is saved
     * under GettingTrackInfo, and its presence on restore makes onCreate load the playlist with a
     * maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task; showTrackInfo sets it to null, while cancelling the loading dialog
     * and onDestroy cancel it with interruption and then clear it.
     */
    InfoTask infoLoader;
    /**
     * Compared by isNewBadUrl: a live-stream URL equal to it skips the stream lookup in
     * onPrepareDialog. It is saved and restored under the key LastBad7Html; volatile makes a write
     * from one thread visible to reads on others.
     */
    volatile String lastBadUrl;
    /**
     * True while the track info dialog should be visible; showTrackInfo sets it, OK and cancel
     * clear it, and on restore it makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Default player type, replaced in onStart with the value from
     * PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so each message replaces the text of the one Toast
     * instead of creating a new Toast per message.
     */
    private Toast toast = null;

    /**
     * Initial tint for controls and text; applyThemeColors overwrites both from the theme or the
     * toolbar swatch.
     */
    private int textColor = -536870913;
    private int secondaryTextColor = -536870913;

    /**
     * Set just before bindService in onStart and playTrack and cleared in onStop; while true,
     * onStart won't start another bind even though serviceBound is still false.
     */
    private boolean serviceBinding = false;

    /**
     * Stores the title text string to restore on re-creation
     */
    private String statusText;

    /**
     * Pending request code and track index while WRITE_SETTINGS / WRITE_EXTERNAL_STORAGE permission is requested,
     * so the action can be retried after the user grants permission; cleared if the user does not grant it
     */
    private int pendingRequestCode = -1;
    /**
     * Second half of the pending pair; despite the ringtone name it carries the track index,
     * because onContextItemSelected passes the row position here and setAsRingtone takes it as its
     * first argument. Both fields are -1 when nothing is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the codes 1 to 3 used for the storage permission request.
     */
    private static final int RC_CHANGE_SYSTEM_SETTINGS = 50;

    /**
     * These request codes also select the sound type: setAsWithPermission and
     * onRequestPermissionsResult map 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
     * TYPE_ALARM.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; the activity caches one
     * dialog per id until removeDialog is called for it.
     */
    private static final int ANDROMO_DIALOG_TRACK_INFO = 2;
    private static final int ANDROMO_DIALOG_TRACK_INFO_LOADING = 3;

    /**
     * Stores the pending pair first so the rationale dialog, onRequestPermissionsResult and
     * onActivityResult can read it. Without storage permission it either explains and asks or asks
     * directly, and the work resumes in onRequestPermissionsResult; with permission it dispatches
     * at once and clears the pair. Example: code 3 with track 4 runs setAsRingtone(4,
     * RingtoneManager.TYPE_ALARM).
     */
    private void setAsWithPermission(int requestCode, int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The platform returns true here when the user has denied the permission before
            // without choosing not to be asked again, so a reason is shown before asking.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The pending code is used as the permission request code so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(Radio247973.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            }
                            default:
                            {
                                // Any button other than OK drops the pending pair, so nothing
                                // stale is retried later.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                };
                // Dismissing the dialog without pressing a button also clears the pair.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else
        {
            // Permission is already granted: the request code picks the sound type, an unknown
            // code does nothing, and the pair is cleared in every case.
            switch (requestCode)
            {
                case REQUEST_CODE_SET_RINGTONE:
                {
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                {
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_SET_ALARM_SOUND:
                {
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Loads playlist from the saved JSON file, with maximum age allowed
     *
     * @param maxAgeInMillis maximum allowed playlist age in milliseconds
     */
    private void loadPlaylistWithMaxAge(long maxAgeInMillis)
    {
        // Asks the playlist manager service to load Radio247973_playlist.json with the given age
        // limit; PlaylistManagerReceiver reacts to the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
        // broadcasts. Callers pass 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 when track info is
        // being restored.
        Intent intent = new Intent("com.fennenix.maneledemanele.Radio247973.PlaylistManager.action.LOAD", null,
                this, Radio247973_PlaylistManager.class);

        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247973_playlist.json");
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);

        startService(intent);
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions; both actions are
     * matched and neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.fennenix.maneledemanele.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces this activity's list
     * and is pushed to the audio service, a failed load starts an expansion, and an expansion
     * error hides the refresh progress. The new playlist is read from the manager's static current
     * playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fennenix.maneledemanele.Radio247973.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // previous activity list; it is also true when the service has no playlist yet.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The saved repeat and shuffle modes override those in the loaded file;
                // Enum.valueOf throws IllegalArgumentException if the stored repeat string isn't a
                // constant name.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPlaylistPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                // A null result leaves the current playlist, adapter and service untouched.
                Playlist loadedPlaylist = Radio247973_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Synced before the adapter refresh, because syncServicePlaylist may move the
                    // new list's current index to the track the service is on, and the rows should
                    // show that index.
                    syncServicePlaylist(playlist);

                    // update preview
                    refreshPlaylistAdapter();
                    // The merged list, with the saved modes applied, is written back to the same
                    // file.
                    savePlaylist();

                    // Hands the new instance to the service even where syncServicePlaylist
                    // returned early because the service's list no longer matched the new one.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // if we're paused, start blinker now, as no state broadcast will do that
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        // A service already paused on this list sends no new state broadcast, so
                        // the blink that the Paused case would start is started here.
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.fennenix.maneledemanele.Radio247973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // If we couldn't load from saved state, expand now
                expandPlaylist();
            } else if ("com.fennenix.maneledemanele.Radio247973.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same merge as for a loaded playlist, but without savePlaylist, since
                // expandPlaylist already asks the manager to save after expanding, and without
                // refreshPlaybackUi; the spinner is hidden even when no playlist came back.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPlaylistPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio247973_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // update preview
                    refreshPlaylistAdapter();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Done expanding, hide progress
                hideRefreshProgress();
            } else if ("com.fennenix.maneledemanele.Radio247973.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("com.fennenix.maneledemanele.Radio247973.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expanding error needs handling: hide progress
                PlaylistStatus status;
                // A missing status extra is ignored; only ERROR_EXPANDING ends the spinner, and
                // other statuses change nothing. valueOf throws on a name that isn't a
                // PlaylistStatus constant.
                String statusStr = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }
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
     * Brings the service's playlist in line with a newly loaded one, keeping the current track position
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both callers assign playlist before calling, so playlist and newPlaylist are the same
        // object here. If the service holds a list that doesn't match and isn't the same playlist
        // as the new one, the service is left alone. Otherwise the service's track position is
        // carried into the new list, the player state is copied, and the new list is handed to the
        // service. With no service playlist, the new one is simply installed.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept when the item at that index is the one the
                    // service is on; otherwise the current item is searched in the new list by
                    // item and then by URI. Example: service at index 2 on item X, with X now at
                    // index 5 in the new list, so the new index becomes 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1)
                            {
                                // search by URI
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else
                        {
                            currentIndex = -1;
                        }
                    }

                    // A search that finds nothing gives -1, which isValidIndex rejects, so the new
                    // list keeps its own index.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copying the state lets savePlaybackPosition store the service's real player
                // state for this list.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            // The same value 3 is written to playerType everywhere this activity hands a list to
            // the service.
            audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
        }
    }

    /**
     * Ignores every broadcast unless the service's playlist is this activity's playlist, so
     * playback of another list leaves this screen alone. STATE_CHANGED drives buttons, title, time
     * and blinking; POSITION_CHANGED moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED and
     * ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");
                intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the pause button, stops blinking and resets time and seek
                    // bar to zero, so a new track starts from 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // The blink only toggles the time view, which may be left invisible, so
                        // after stopping it the view is made visible again; with no time view
                        // there is nothing to stop or show.
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                // re-show current time
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // refreshPlaybackUi also schedules progressRunnable while playing, which keeps
                    // the time text moving between position broadcasts.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                // re-show current time
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    // Paused keeps the last time on screen and blinks it.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    }
                    // On stop, the title is cleared unless it already reads the no_track text, so
                    // the stopped track's name or an earlier message doesn't stay on screen.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                // re-show current time
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Refresh track rows, to ensure playing state is updated
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are rebound so each one can show the new playing state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action))
            {
                // The same position value feeds the seek bar and TimeFormatter, so the seek bar's
                // scale and the time text share one unit; a missing extra gives 0.
                if (seekBar != null)
                {
                    int currentSeekbarPos = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentSeekbarPos);
                    String formattedTime = TimeFormatter.format(currentSeekbarPos);
                    setTimeText(formattedTime);
                } else
                {
                    int currentTimePos = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                    String formattedTime = TimeFormatter.format(currentTimePos);
                    setTimeText(formattedTime);
                }
            } else if ("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text becomes the no_track string. When the service is stopped
                // and the title shows something other than no_track, the new text is replaced by
                // an empty string, matching what the Stopped case shows.
                String displayText = intent.getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");
                if ((displayText == null) || (displayText.length() == 0))
                {
                    displayText = getString(R.string.no_track);
                } else
                {
                    if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        // if we are stopped, and status message is different than "no_track", don't show anything
                        if ((state == AudioService.PlaybackState.Stopped) && (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            displayText = "";
                        }
                    }
                }
                setTrackTitle(displayText);
            } else if ("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.fennenix.maneledemanele.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title as it was.
                String message = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Looks up the time view once and caches it; onStop does not clear this cache. A missing view
     * makes the call do nothing.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view can't be found, so it is still saved with the
     * instance state and compared in the Stopped checks.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Lighter swatch colour set by onToolbarSwatchReady and used as the music controls background.
     */
    private int toolbarColor;

    /**
     * A parameter of -1 means no colour is known yet: the text colour then comes from the toolbar
     * theme, and stays as it was if the theme attribute is missing; any other value becomes the
     * text colour. Assignments to toolbarColor here change only the parameter, which shadows the
     * field. The secondary colour is the toolbar theme's accent, falling back to the text colour.
     * The text colour then tints the play, pause and stop icons and the title and time text.
     */
    private void applyThemeColors(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            // Set text color from theme, as the swatch was not ready yet
            int toolbarId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarId != 0)
            {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarId));
                textColor = toolbarColor;
            }
        } else
        {
            // Set text color from swatch
            textColor = toolbarColor;
        }

        secondaryTextColor = textColor;
        int toolbarId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarId != 0)
        {
            secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarId), textColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null)
        {
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null)
        {
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(textColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(textColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 means the swatch had no lighter colour, so the controls keep their background; the tint
     * still follows colorFromTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int lighterColorFromSwatch, int colorFromTheme)
    {
        if (lighterColorFromSwatch != -1)
        {
            toolbarColor = lighterColorFromSwatch;

            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null)
            {
                v.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(colorFromTheme);
    }

    /**
     * Holds the bound AudioService. On connect it refreshes the controls, restarts the blink for a
     * service paused on this list, reconciles the two playlists and then performs any pending
     * auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder)
        {
            // The binder is cast to ServiceBinder; the code below checks audioService for null
            // before using it.
            ServiceBinder audioBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioBinder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null)
            {
                if (isPlayingThisPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // playlist should be in sync with the service
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // When the service already holds this same playlist, its instance is adopted
                    // so the activity, the adapter and the service share one object and index
                    // changes made by the service show in the rows. When the service holds
                    // nothing, this list is handed over. A different non-empty list in the service
                    // is left in place.
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            // The playlist matches, use the service's instance
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                            if (playlistAdapter != null)
                            {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else
                    {
                        // Playing nothing, so replace it with this activity's playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // This auto-play covers a playlist that was ready before the bind finished;
                    // refreshPlaylistAdapter covers the other order. An explicit track wins over
                    // shouldAutoPlay. As in refreshPlaylistAdapter, it plays only while the
                    // service is stopped, or paused on another playlist.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: a stopped service, or one paused on another list, gives true; one
                    // paused on this list gives false, so its paused track isn't replaced. An
                    // explicit track index takes priority over the play-first-track flag, and the
                    // flags are cleared whether or not playback starts.
                    boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                    if (autoPlayTrack >= 0)
                    {
                        if (mayAutoPlay)
                        {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        shouldAutoPlay = false;
                    } else if (shouldAutoPlay)
                    {
                        if (mayAutoPlay)
                        {
                            playTrack(0);
                        }
                        shouldAutoPlay = false;
                    }
                }
            }
        }

        // Only the flag is cleared; audioService still holds the last instance until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName component)
        {
            serviceBound = false;
        }
    };

    /**
     * Cache downloader service connection
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // On connect the cache service is given the file name audio_cache.dat and then asked to
        // loadAndMerge Radio247973_cache.dat, in that order.
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder)
        {
            ServiceBinder audioBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) audioBinder.serviceRef.get();
            cacheBound = true;

            audioCacheService.changeFile("audio_cache.dat");

            // check the cache db for downloaded files
            audioCacheService.loadAndMerge("Radio247973_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName component)
        {
            // cacheBinder is cleared but audioCacheService keeps its last reference.
            cacheBound = false;
            cacheBinder = null;
        }
    };

    /**
     * Phase of the blink: false makes the next tick hide the time view, true makes it show it, and
     * each tick flips the value.
     */
    private boolean titleBlinkState = false;
    /**
     * BlinkTimer runs this runnable on each tick; it starts when the service pauses on this list
     * and is stopped by the Preparing, Playing and Stopped cases, which also make the time view
     * visible again. Stopping does not reset titleBlinkState.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (titleBlinkState)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio247973_activity_title);

        // Inflate music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // Inflates radio_controls into the stub; with NO_ID the inflated root keeps the id from
        // its own layout instead of taking the stub's id. If inflation returns null the stub is
        // hidden.
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated so controls from radio_controls can
        // be found; each is wired to this activity's onClick when present.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes don't alter its own size, so row
        // updates skip a relayout of the list view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unset marker, so the lookup runs once per instance.
        if (defaultColor == -1)
        {
            defaultColor = StationNames.getDefaultNameId(this);
        }

        // True when a track info lookup was running at save time; together with showingTrackInfo
        // it decides the playlist age limit below.
        boolean savedIsGettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here mirror those written in onSaveInstanceState; a key renamed on one side
            // restores null or default values without any error.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                savedIsGettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restored text goes through setTrackTitle so it shows at once and statusText is set
            // again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // startProgressWhenReady is consumed in onCreateOptionsMenu, which starts the spinner
            // once the refresh item exists.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        {
            // Auto-play is allowed only on a fresh launch not opened from a notification. Example:
            // a rotation brings a saved state, so nothing plays; a launch with AutoPlayTrack 3
            // plays row 3; a launch from the notification clears both flags.
            boolean fromNotification = false;
            Intent intent = getIntent();
            if (intent != null)
            {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                fromNotification = intent.getBooleanExtra("fromNotification", false);
            }
            shouldAutoPlay = ((savedInstanceState == null) && !fromNotification);
            if (!shouldAutoPlay)
            {
                autoPlayTrack = -1;
            }
        }

        // While the manager is already loading or expanding, no new request is sent and its
        // broadcasts deliver the list. On a fresh start the flags are recomputed, and the spinner
        // is shown if an expansion is running.
        boolean managerExpanding = Radio247973_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerExpanding)
        {
            // Check if this activity's playlist has a need for expanding
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio247973_track_types, R.array.Radio247973_track_files);
            // An expandable list enables the refresh menu item and is first loaded from the saved
            // file; it is expanded only when that load reports PLAYLIST_NOT_LOADED or the user
            // refreshes.
            if (playlistExpandable)
            {
                needRefresh = true;

                // Load the saved playlist; don't re-expand within 24 hours unless track info is being restored
                if (!showingTrackInfo && !savedIsGettingTrackInfo)
                {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms; while track info is being restored the
                    // limit 0 is passed instead.
                    loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
                } else
                {
                    loadPlaylistWithMaxAge(0);
                }
            } else
            {
                // A fixed list is built at once from the four track arrays under the asset folder,
                // with source AUTOMATIC, repeat OFF, the saved shuffle mode and the class name as
                // id; expandPlaylist uses the same folder, modes and id.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.folder = "Radio247973/radio_playlist_838973_340820_247973";
                Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this, R.array.Radio247973_track_files,
                        R.array.Radio247973_track_titles, R.array.Radio247973_track_descriptions,
                        R.array.Radio247973_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;

                trackExpander.shuffleMode = getPlaybackMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = this.getClass().getName();
                playlist = trackExpander.build();

                // auto play on first run is handled inside refreshPlaylistAdapter
                refreshPlaylistAdapter();
            }
        } else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio247973_track_types,
                        R.array.Radio247973_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio247973_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Allow using media volume buttons even when our player isn't playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats this.
        LinearLayout adContainerView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContainerView);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

        // Applies theme colours first; onToolbarSwatchReady applies the swatch colours later.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On return from the background, an expandable list follows the manager's stored status:
        // after an expansion it expands again, after a save it reloads with the 24 hour limit, and
        // any other status changes nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Radio247973_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else
            {
                if (status == PlaylistStatus.SAVED)
                {
                    loadPlaylistWithMaxAge(24 * 60 * 60 * 1000); // don't re-expand within 24 hours
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // A pending info lookup is cancelled with interruption and the service reference dropped;
        // unbinding has already happened in onStop.
        if (infoLoader != null)
        {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    private static String getEventPrefix()
    {
        // Produces radio_event from the lower-cased type name.
        return "Radio".toLowerCase() + "_event";
    }


    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        // Called once per id until removeDialog; onPrepareDialog fills the content before each
        // show.
        switch (dialogId)
        {
            case ANDROMO_DIALOG_TRACK_INFO:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so the dialog isn't rebuilt after
                // re-creation once dismissed.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int which)
                    {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }

            case ANDROMO_DIALOG_TRACK_INFO_LOADING:
            {
                // Show the loading indicator

                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                // Cancelling the loading dialog cancels a running lookup, clears the pending item
                // and removes the dialog so the next request creates a fresh one; with no lookup
                // running, nothing is done.
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        if (infoLoader != null)
                        {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            trackInfoItem = null;
                            removeDialog(ANDROMO_DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });
                return loadingDialog;
            }

            default:
            {
                return super.onCreateDialog(dialogId);
            }
        }
    }

    /**
     * Called with a lookup's result; it clears the loader fields right away, then on the main
     * thread removes the loading dialog, composes the dialog text and shows the info dialog.
     * Artist, album and year are emptied, so those sections are hidden, and the scroll offset is
     * reset to 0.
     */
    void showTrackInfo(final AudioItem item, final TrackResult trackResult)
    {
        infoLoader = null;
        trackInfoItem = null;

        if (handler == null)
        {
            return;
        }
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(ANDROMO_DIALOG_TRACK_INFO_LOADING);

                String shoutcastText = "";
                String trackName = item.title;
                // A null result, or the very instance returned by TrackResult.empty() compared by
                // reference, leaves only the item title and no stream details.
                if (trackResult != null && trackResult != TrackResult.empty())
                {
                    String lineEnding = System.getProperty("line.separator");

                    String shoutcastInfo;
                    // A non-empty song title is added after a blank line. Example: item title
                    // Station One and song title Song Two give Station One, an empty line, then
                    // Song Two.
                    if (trackResult.getSongTitle().length() > 0)
                    {
                        shoutcastInfo = trackResult.getSongTitle();
                        trackName = trackName + lineEnding + lineEnding + shoutcastInfo;
                    }

                    // Any non-zero online value counts as online.
                    boolean isOnline = (trackResult.online != 0);
                    String onlineStatus = getString(isOnline ? R.string.metadata_status_online :
                            R.string.metadata_status_offline);
                    String currentListeners = getString(R.string.metadata_current_listeners,
                            trackResult.currentListeners, trackResult.uniqueListeners);
                    String peakListeners = getString(R.string.metadata_peak_listeners,
                            trackResult.peakListeners);
                    String maxListeners = getString(R.string.metadata_max_listeners,
                            trackResult.maxListeners);

                    String bitrateText = getString(R.string.metadata_bitrate, trackResult.bitrate);

                    // Five lines joined by the platform line separator: online status, current and
                    // unique listeners, peak, maximum and bitrate.
                    StringBuilder shoutcastBuilder = new StringBuilder();
                    shoutcastBuilder.append(onlineStatus).append(lineEnding);
                    shoutcastBuilder.append(currentListeners).append(lineEnding);
                    shoutcastBuilder.append(peakListeners).append(lineEnding);
                    shoutcastBuilder.append(maxListeners).append(lineEnding);
                    shoutcastBuilder.append(bitrateText);

                    shoutcastText = shoutcastBuilder.toString();
                }
                trackTitle = trackName;
                trackShoutcast = shoutcastText;
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(ANDROMO_DIALOG_TRACK_INFO);

                isNewBadUrl(item.uri);
            }
        });
    }

    /**
     * For the info dialog, each of five sections shows its text when the value is non-empty and
     * otherwise has its heading, divider and text set to GONE. For the loading dialog, the lookup
     * for trackInfoItem is started here, so each showing of the loading dialog starts one lookup.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog trackInfoDlg)
    {
        super.onPrepareDialog(dialogId, trackInfoDlg);

        if (dialogId == ANDROMO_DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                {
                    String valueText;
                    // An empty or null title shows track_has_no_title instead.
                    if ((trackTitle != null) && (trackTitle.length() > 0))
                    {
                        valueText = trackTitle;
                    } else
                    {
                        valueText = getString(R.string.track_has_no_title);
                    }
                    title.setText(valueText);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null)
                    {
                        artist.setText(trackArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null)
                    {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null)
                    {
                        album.setText(trackAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null)
                    {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null)
                    {
                        year.setText(trackYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null)
                    {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null)
                    {
                        shoutcast.setText(trackShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null)
                    {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null)
                    {
                        description.setText(trackDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog's views are laid out;
                            // before layout a ScrollView clamps the offset to zero.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null)
                    {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == ANDROMO_DIALOG_TRACK_INFO_LOADING)
        {
            // The field is read once into a local, since the cancel handler and showTrackInfo can
            // clear it.
            final AudioItem trackInfo = trackInfoItem;
            if (trackInfo != null)
            {
                // Live streams go to StreamInfoTask unless their URL is the last bad one; other
                // items go to AssetInfoTask for packaged assets or RemoteInfoTask otherwise.
                boolean trackOnline = trackInfo.type.isLiveStream();
                if (trackOnline)
                {
                    String itemUrl = trackInfo.uri;
                    // isNewBadUrl is false for a null URL or one equal to lastBadUrl, in which
                    // case the dialog shows at once with an empty result. Example: lastBadUrl null
                    // and a URL present gives true, so the lookup runs.
                    if (!isNewBadUrl(itemUrl))
                    {
                        showTrackInfo(trackInfo, TrackResult.empty());
                    } else
                    {
                        trackInfoItem = trackInfo;
                        StreamInfoTask.ResolveListener callback = new Radio247973_StreamInfoListener(this, trackInfo);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        infoLoader = streamInfoTask;
                        streamInfoTask.execute(new String[] { trackInfo.uri });
                    }
                } else
                {
                    trackInfoItem = trackInfo;
                    TrackInfoCallback callback = new Radio247973_TrackInfoListener(this, trackInfo);
                    boolean asset = trackInfo.isAsset();
                    if (asset)
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoLoader = assetInfoTask;
                        try
                        {
                            String filename = trackInfo.uri;
                            // Asset names are relative to the playlist folder. Example: folder
                            // Radio247973/radio_playlist_838973_340820_247973 and uri a.mp3 open
                            // Radio247973/radio_playlist_838973_340820_247973/a.mp3; a null or
                            // empty folder leaves the uri alone.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws IOException when the asset can't be opened as a file
                            // descriptor.
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        } catch (IOException ex)
                        {
                            // On failure the pending state is cleared and the fallback
                            // Radio247973_ShowItemInfo runnable is posted instead.
                            ex.printStackTrace();
                            infoLoader = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Radio247973_ShowItemInfo(this, trackInfo));
                            }
                        }
                    } else
                    {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        infoLoader = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { trackInfo.uri });
                    }
                }
            } else
            {
                // Without a pending item the error runnable is posted.
                if (handler != null)
                {
                    handler.post(new Radio247973_TrackInfoError(this));
                }
            }
        }
    }

    private boolean isNewBadUrl(String imageUrl)
    {
        // Example: lastBadUrl s with argument s gives false, argument t gives true, and a null
        // argument gives false.
        return (imageUrl != null) && (!imageUrl.equals(lastBadUrl));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only while a lookup is pending; onCreate takes its presence as a lookup to resume.
        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog is showing; otherwise no value
        // is stored and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Builds text for sharing one item. A titled item becomes the title plus any of artist, album
     * and year in parentheses, comma separated, and a remote item appends a space and its URI; an
     * untitled item uses its URI. The result always passes through the listening_to format.
     * Example: title Song, artist A, no album, year 1999 gives Song (A, 1999).
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String displayText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Parentheses are added only when at least one detail exists; with album and year
                // but no artist the text reads title (album, year).
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title;
                    details += " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            details += album;
                            if (hasYear) {
                                details += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                details += year;
                            }
                        }
                    }
                    details += ")";
                    title = details;
                }
                boolean isOnline = item.isRemote();
                if (isOnline) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                displayText = title;
            } else{
                // No title: the URI alone, or empty text if there is no URI either.
                final String track = item.uri;
                if ((track != null) && (track.length() > 0)) {
                    displayText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, displayText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // shareMenuVisible is never changed in this class, so the share item is shown as a toolbar
        // action with the share icon.
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }


        // Without a refresh need the item is removed and refreshMenuItem cleared, so
        // showRefreshProgress only records a pending start. With it, a spinner requested before
        // the menu existed is started now.
        if (!needRefresh)
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Show refresh progress on the refresh menu item
     */
    private void showRefreshProgress()
    {
        // Expands the refresh item's action view to show progress; before the menu exists only the
        // pending flag is set, and onCreateOptionsMenu starts progress when the item appears.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
        {
            // The menu was not created yet, so mark progress as pending; it is started when the menu is created.
            startProgressWhenReady = true;
        }
    }

    /**
     * Hides refresh progress on the refresh menu item
     */
    private void hideRefreshProgress()
    {
        // The pending flag is cleared in both cases, so a later menu creation doesn't start a
        // spinner that was already hidden.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Expands the playlist via the playlist manager service.
     */
    private void expandPlaylist()
    {
        // The manager gets a shell list carrying folder, source, modes and id, followed by an
        // EXPAND intent with the four resource array ids, the save file and a request to save
        // after expanding; the spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING
        // broadcast arrives.
        Intent serviceIntent = new Intent("com.fennenix.maneledemanele.Radio247973.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio247973_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio247973/radio_playlist_838973_340820_247973";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaybackMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();
        // The manager is given a list built from the path and modes only, with no withResources call.
        // The track arrays reach the service through the resource id extras below.
        Radio247973_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        serviceIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247973_track_files);
        serviceIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247973_track_titles);
        serviceIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio247973_track_descriptions);
        serviceIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio247973_track_types);

        // saving
        serviceIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247973_playlist.json");

        serviceIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshProgress();
    }

    /**
     * Apply adapter to playlist list; does not populate the playlist.
     */
    private void refreshPlaylistAdapter()
    {
        // Sets the adapter on first use and afterwards swaps its playlist, then scrolls to the row
        // saved in onPause. If playlist and service are both present, a pending auto-play runs
        // once here; otherwise the flags remain for onServiceConnected.
        if (recyclerView == null)
        {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio247973));
        } else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
        if (activityPrefs != null)
        {
            // listIndex is written by savePlaybackPosition; 0 is used when nothing was saved.
            int listIndex = activityPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

		// If this was the first run, auto play or not (after we have the full list)

        if (playlist != null && audioService != null)
        {
            // An explicit row wins over the play-first-track flag. Example: AutoPlayTrack 3 with a
            // stopped service plays row 3; a service paused on this same list plays nothing, and
            // the index is still cleared.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else
            {
                if (shouldAutoPlay)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    {
                        playTrack(0);
                    }
                } else
                {
                    // With no auto-play pending, this returns before shouldAutoPlay is touched.
                    return;
                }
            }
            shouldAutoPlay = false;
        }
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause sets it back to false.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean configChanging;

    @Override
    protected void onPause()
    {
        // Saves the list position and player state each time the screen is paused.
        super.onPause();

        savePlaybackPosition();
        configChanging = false;
    }

    private SharedPreferences getPlaylistPrefs()
    {
        // Preference file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the
        // activity's own preferences, which hold listIndex, playerState and currentTrack.
        return getSharedPreferences("com.fennenix.maneledemanele.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode for this activity's playlist
     */
    private Playlist.ShuffleMode getPlaybackMode()
    {
        // Order of sources: the saved PLAYLIST_MODE, then the current playlist's mode, then the
        // service's mode, then SEQUENTIAL. Example: nothing saved, no playlist and no service
        // gives SEQUENTIAL. valueOf throws IllegalArgumentException on a saved name that isn't a
        // ShuffleMode constant.
        SharedPreferences playlistPrefs = getPlaylistPrefs();
        String savedMode = playlistPrefs != null ? playlistPrefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode playbackMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playbackMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playbackMode;
    }

    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {

            // The first fully visible row is saved; NO_POSITION, as when no row is fully visible,
            // becomes 0.
            int startPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (startPosition == RecyclerView.NO_POSITION)
            {
                startPosition = 0;
            }

            SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
            if (activityPrefs != null)
            {
                SharedPreferences.Editor activityPrefsEditor = activityPrefs.edit();
                if (activityPrefsEditor != null)
                {
                    activityPrefsEditor.putInt("listIndex", startPosition);

                    // Player state and current index are added only when a playlist exists; commit
                    // writes synchronously before returning.
                    if (playlist != null)
                    {
                        activityPrefsEditor.putString("playerState", playlist.playerState.name());
                        activityPrefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    activityPrefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Intentionally does not call super
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, final String message)
    {
        // The mode is set on the activity list and the service list, which may be the same object,
        // then saved so getPlaybackMode returns it later; a toast appears only for a non-empty
        // message.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences playlistPrefs = getPlaylistPrefs();
        if (playlistPrefs != null)
        {
            SharedPreferences.Editor playlistPrefsEditor = playlistPrefs.edit();
            if (playlistPrefsEditor != null)
            {
                playlistPrefsEditor.putString("PLAYLIST_MODE", mode.name());
                playlistPrefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, final String message)
    {
        // The service's repeat mode is set through its setter and the activity list's field
        // directly, and the value is saved under REPEAT_MODE for the next load.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences playlistPrefs = getPlaylistPrefs();
        if (playlistPrefs != null)
        {
            SharedPreferences.Editor playlistPrefsEditor = playlistPrefs.edit();
            if (playlistPrefsEditor != null)
            {
                playlistPrefsEditor.putString("REPEAT_MODE", mode.name());
                playlistPrefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void showToast(final String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // One Toast is reused, so a new message replaces the current text instead of queuing
            // another toast.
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

    private boolean isPlayingThisPlaylist()
    {
        // True only when both service and playlist exist and the service's list is the same
        // playlist; the service's play state is not considered.
        boolean currentPlaylist = false;
        if (audioService != null)
        {
            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                currentPlaylist = playlist.isSamePlaylist(servicePlaylist);
            }
        }
        return currentPlaylist;
    }

    @Override
    public void onClick(View v)
    {
        // Play hands this list to the service and asks it to play the current index, or 0 with no
        // playlist. Pause and stop send the matching service action. Previous and next go through
        // the service when it holds this list, and otherwise move the list's own index and redraw
        // the rows. The shuffle and repeat indicators cycle their modes with a toast.
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // The intent targets the service's own class with the action string it
                    // reports, so the command goes to the running service instance.
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev)
            {
                boolean usedService = false;
                // isPlayingThisPlaylist being true implies audioService is non-null, which the
                // intent construction relies on.
                if (isPlayingThisPlaylist())
                {
                    // Send command to play previous track
                    Intent playIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(playIntent);

                    usedService = true;
                }

                if (!usedService)
                {
                    // Service not playing this playlist, so we manually move within the playlist
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next)
            {
                boolean usedService = false;
                if (isPlayingThisPlaylist())
                {
                    // Send command to play next track
                    Intent playIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(playIntent);

                    usedService = true;
                }

                if (!usedService)
                {
                    // Service not playing this playlist, so we manually move within the playlist
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle)
            {
                // Set shuffle off/on and show toast
                Playlist.ShuffleMode mode = getPlaybackMode();
                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat)
            {
                // Set repeat on / current / off and show toast
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-reads the preferred player type on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start; onStop unbinds and clears both flags. BIND_AUTO_CREATE creates the
        // service if it isn't running, and onServiceConnected delivers the instance later.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.fennenix.maneledemanele.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up listeners

        if (audioServiceReceiver == null)
        {
            // The filter covers the five actions AudioServiceReceiver handles.
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.fennenix.maneledemanele.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.fennenix.maneledemanele.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.fennenix.maneledemanele.Radio247973.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fennenix.maneledemanele.Radio247973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fennenix.maneledemanele.Radio247973.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fennenix.maneledemanele.Radio247973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fennenix.maneledemanele.Radio247973.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Brings the controls up to date with a service that may have changed while this screen
        // was stopped and its receivers unregistered.
        refreshPlaybackUi();
    }

    /**
     * Does nothing unless the service holds this list. With a current track it sets the title if
     * the view isn't cached, shows the position, and schedules progressRunnable after 1000 ms when
     * playing; without one it shows 0:00. The buttons then follow isPlaying.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null)
        {
            if (isPlayingThisPlaylist())
            {
                if (audioService.hasCurrentTrack())
                {
                    // The view is uncached on first show, after onStop and after playTrack, which
                    // are the cases where the title is re-read from the service.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int dynamicSeekPosition = audioService.getPosition();
                    String time;
                    // getPosition returns -1 when there is no position, which shows as
                    // "0:00".
                    if (dynamicSeekPosition != -1)
                    {
                        time = TimeFormatter.format(dynamicSeekPosition);
                    } else
                    {
                        time = "0:00";
                    }
                    setTimeText(time);

                    if (audioService.isPlaying())
                    {
                        // Start updating progress (current time only)
                        if (currentTimeView != null)
                        {
                            currentTimeView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else
                {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding. The
        // method then cancels the cache task, unbinds, unregisters all receivers, drops two cached
        // views and hides the spinner.
        if (playlistExpandable)
        {
            if (!Radio247973_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // These two are looked up again on demand; the time view and buttons stay cached.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    private void savePlaylist()
    {
        // The playlist travels through the manager's static current playlist, which is set before
        // the SAVE intent is started; the intent carries only the file name.
        Intent serviceIntent = new Intent("com.fennenix.maneledemanele.Radio247973.PlaylistManager.action.SAVE",
                null, this, Radio247973_PlaylistManager.class);

        serviceIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247973_playlist.json");
        Radio247973_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Runs every 1000 ms while the service plays, updating seek bar and time from getPosition, and
     * stops rescheduling itself once the service isn't playing. It posts itself on the seek bar
     * when one is cached, otherwise on the time view.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                String currentTime;

                int seekBarPos;
                if (seekBar != null)
                {
                    seekBarPos = audioService.getPosition();
                    // A position of -1 shows 0:00; passing -1 to setProgress is clamped by the
                    // seek bar to its minimum.
                    if (seekBarPos != -1)
                    {
                        seekBar.setProgress(seekBarPos);
                        currentTime = TimeFormatter.format(seekBarPos);
                    } else
                    {
                        // Reset time
                        seekBar.setProgress(seekBarPos);
                        currentTime = "0:00";
                    }
                    setTimeText(currentTime);
                    if (audioService.isPlaying())
                    {
                        // Keep updating the progress while playing
                        seekBar.postDelayed(this, 1000);
                    }
                } else
                {
                    int currentTimePos = audioService.getPosition();
                    if (currentTimePos != -1)
                    {
                        currentTime = TimeFormatter.format(currentTimePos);
                    } else
                    {
                        // Reset time
                        currentTime = "0:00";
                    }
                    setTimeText(currentTime);
                    if (audioService.isPlaying())
                    {
                        // Keep updating the progress while playing
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playing is true and the service holds this list; every
        // other case shows play. Example: another screen's list playing passes true here but still
        // shows play.
        boolean currentPlaylistPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (currentPlaylistPlaying)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (currentPlaylistPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Refresh saves the list position and expands the list again. Share builds its text from
        // the service's current track, else the list's current item, else the station name. The
        // shuffle and repeat mode items set the mode but report unhandled, so the superclass also
        // receives them; unknown ids go to the superclass.
        int id = item.getItemId();

        boolean handled = false;
        if (!handled)
        {
            handled = true;
            switch (id)
            {
                case R.id.refresh:
                {
                    savePlaybackPosition();
                    expandPlaylist();
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                }
                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case R.id.share:
                {
                    String textToShare = "";
                    // Example: now-playing text Song Two with a remote current item gives
                    // listening_to applied to Song Two, then a space and the item URI. The
                    // no_track text itself is not shared.
                    if ((audioService != null) && audioService.hasCurrentTrack())
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        if ((trackTitle != null) && (trackTitle.length() > 0))
                        {
                            if (!trackTitle.equals(getString(R.string.no_track)))
                            {
                                textToShare = getString(R.string.listening_to, trackTitle);
                            }
                        }
                        AudioItem trackInfo = audioService.getCurrentItem();
                        boolean trackOnline = ((trackInfo != null) && trackInfo.isRemote());
                        if (trackOnline)
                        {
                            if (textToShare.length() > 0)
                            {
                                textToShare += " ";
                            }
                            textToShare += trackInfo.uri;
                        }
                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        textToShare = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    if (textToShare.length() == 0)
                    {
                        // Fallback when neither the service nor the playlist produced text.
                        final String stationName = StationNames.getName(this, defaultColor);
                        textToShare = getString(R.string.listening_to, stationName);
                    }
                    // Send the summary to any app that wants it, using the system picker
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                    startActivity(shareIntent);
                    break;
                }
                case R.id.goto_current_track:
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    break;
                }
                case R.id.shuffle_mode_off:
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    handled = false;
                    break;
                }
                case R.id.shuffle_mode_on:
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                    handled = false;
                    break;
                }
                case R.id.repeat_mode_off:
                {
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                    } else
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
                    } else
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
                    } else
                    {
                        handled = false;
                    }
                    break;
                }
                default:
                    handled = false;
                    break;
            }
        }
        boolean result;
        if (!handled)
        {
            result = super.onOptionsItemSelected(item);
        } else
        {
            result = true;
        }
        return result;
    }

    /**
     * Returns true if the cached file for the given name exists
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        // False without a cache service or a name; otherwise checks that a file exists at the path
        // the cache service reports for the name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Synchronizes the cache status of the playlist's items with the cached files and the playback state
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground reads every field through it.
         */
        Radio247973 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            // Walks every playlist item on a background thread and reconciles its cache record;
            // with an audio service it also updates playing states. Wi-Fi decides whether
            // completed downloads are kept as usable, and any connection lets queued downloads
            // resume. Returns whether a record changed.
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean canDownload = NetworkState.isWifi();
                boolean hasInternet = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    // Outside this list the current item is AudioItem.empty(), so no row counts as
                    // playing.
                    boolean playingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (playingList)
                    {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    // The count is read once, and cancellation is checked before each item, so a
                    // cancel from onStop ends the loop at the next item.
                    int trackCount = activity.playlist.size();

                    int i = 0;
                    while (true)
                    {
                        if ((i >= trackCount) || isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fileKey = item.uri;

                            boolean isPlayingTrack = item.isSameAs(playingItem);

                            if (activity.audioCacheService.isTracked(fileKey))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileKey);
                                // Example: a completed record checked on Wi-Fi with its file
                                // present stays completed; checked on mobile data it is reset even
                                // though the file exists.
                                if (cacheItem.completed)
                                {
                                    // A completed record without a usable cached file, or with
                                    // downloading not allowed, is marked not completed.
                                    if (!(canDownload && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setCompleted(fileKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (canDownload && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setCompleted(fileKey, true);
                                    } else
                                    {
                                        // Cached file is gone, mark as not downloaded
                                        activity.audioCacheService.setStatus(fileKey, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // Read after the adjustments above; a QUEUED download resumes with
                                // any connection if the item is downloadable and not a live
                                // stream.
                                CacheItem.CacheState status = cacheItem.state;
                                if (hasInternet && (status == CacheItem.CacheState.QUEUED))
                                {
                                    // Resume a queued download
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) &&
                                        (!playingList || !isPlayingTrack))
                                {
                                    // A record still marked playing or streaming for a track that
                                    // isn't the service's current one is reset to STOPPED.
                                    activity.audioCacheService.setStatus(fileKey, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, and PAUSED while paused; other states leave the record as
                            // it is.
                            if (playingList && isPlayingTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(fileKey, CacheItem.CacheState.STREAMING);
                                    } else
                                    {
                                        activity.audioCacheService.setStatus(fileKey, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(fileKey, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without an audio service only the completion and download checks run.
                    int trackCount = activity.playlist.size();

                    int i = 0;
                    while (true)
                    {
                        if ((i >= trackCount) || isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fileKey = item.uri;

                            if (activity.audioCacheService.isTracked(fileKey))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileKey);
                                if (cacheItem.completed)
                                {
                                    if (!(canDownload && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setCompleted(fileKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (canDownload && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setCompleted(fileKey, true);
                                    } else
                                    {
                                        // Cached file is gone, mark as not downloaded
                                        activity.audioCacheService.setStatus(fileKey, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // AsyncTask doesn't call onPostExecute for a cancelled task, and the check also covers
            // that; rows are redrawn only when something changed.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int itemPosition)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (itemPosition < 0)
        {
            return;
        }

        playTrack(itemPosition);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int itemPosition)
    {
        // Sets the list's index, takes the item from the adapter and, when the service exists,
        // hands it this list and sends a play command for the index. trackTitleView is cleared so
        // refreshPlaybackUi re-reads the title. With no adapter item or no service, only the index
        // changes.
        if (playlist != null)
        {
            playlist.setCurrentIndex(itemPosition);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

        AudioItem selectedItem = null;
        if (playlistAdapter != null)
        {
            selectedItem = (AudioItem) playlistAdapter.getItem(itemPosition);
        }
        if (selectedItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", itemPosition);
                startService(playIntent);

                // force the title to be refreshed
                trackTitleView = null;

                // When the binding was lost, the play intent is reused to bind again and
                // onServiceConnected refreshes the controls; otherwise the controls refresh now.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Context menu group ids select the action in onContextItemSelected, while each entry's item
     * id carries the row position.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_ALT = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     *
     * @param menu context menu
     * @param itemPosition 0-index position of item
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemPosition)
    {
        // An invalid row or missing list gives an empty menu. Every entry uses the row position as
        // its item id, which onContextItemSelected reads back.
        if ((playlist == null) || !playlist.isValidIndex(itemPosition))
        {
            return;
        }

        AudioItem selectedItem = playlist.getItem(itemPosition);

        if (selectedItem != null)
        {
            String title = selectedItem.title;
            menu.setHeaderTitle(title);

            menu.add(MENU_GROUP_TRACK_INFO, itemPosition, Menu.NONE, R.string.audio_context_menu_track_info);
        } else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone entry also needs a phone radio.
        if (ringtoneAllowed && hasTelephony())
        {
            menu.add(MENU_GROUP_RINGTONE, itemPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, itemPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(MENU_GROUP_ALARM_SOUND, itemPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            menu.add(MENU_GROUP_SHARE, itemPosition, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    private boolean hasTelephony()
    {
        // True when no TelephonyManager is returned; otherwise false only for PHONE_TYPE_NONE.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 there is no runtime check for writing system settings, so true is
        // returned.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType)
    {
        // Stores the pending pair, then asks the user; OK opens the system write-settings screen
        // for this package, whose result arrives in onActivityResult with
        // RC_CHANGE_SYSTEM_SETTINGS. Cancel or dismissal clears the pair.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                switch (whichButton)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.fennenix.maneledemanele"));
                        startActivityForResult(settingsIntent, RC_CHANGE_SYSTEM_SETTINGS);
                        break;
                    }
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dlg)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void showPermissionDialog(final String promptMessage,
                                      final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by its which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(promptMessage);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void setAsRingtone(int trackIndex, final int ringtoneType)
    {
        // Make sure external storage is available
        String state = Environment.getExternalStorageState();
        // Checks run in this order: mounted external storage, an existing list, a valid index, not
        // a live stream, and a phone radio for ringtones; the first failure shows a toast and
        // returns. The work then goes to SetRingtoneService with the item, the list folder and the
        // type.
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSetAsTypeName(ringtoneType));
            Toast.makeText(Radio247973.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(Radio247973.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex))
        {
            item = playlist.getItem(trackIndex);
        }

        if (item != null)
        {
            if (item.type.isLiveStream())
            {
                // A live stream cannot be saved as a system sound
                Toast.makeText(Radio247973.this, getString(R.string.unable_to_set_live_stream, getSetAsTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasTelephony())
            {
                // A device without telephony can't set a ringtone
                if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(Radio247973.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(setRingtoneIntent);
        } else
        {
            Toast.makeText(Radio247973.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private String getSetAsTypeName(int ringtoneType)
    {
        int typeName;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException, and the callers in this class pass only those three.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                typeName = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(typeName);
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case RC_CHANGE_SYSTEM_SETTINGS:
            {
                // Returning from the settings screen: if writing is now allowed and a pair is
                // pending, setAsWithPermission runs next and checks storage permission; otherwise
                // the pair is dropped. The result is passed to the superclass in every case.
                if (canWriteSettings())
                {
                    if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
                    {
                        // Retry pending request
                        setAsWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code picks the sound type and pendingRingtoneType supplies the track index;
        // an empty grant array, as for an interrupted request, does nothing. The pair is cleared
        // afterwards for every code.
        switch (requestCode)
        {
            case REQUEST_CODE_SET_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_SET_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position, because onCreateTrackContextMenu passes itemPosition as the
        // itemId to menu.add. The group id selects the action. An id of -1 is left to the
        // superclass.
        final int itemPosition = item.getItemId();
        if (itemPosition == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // A sound or share group whose flag is off breaks out to the final return true, so the
        // selection is consumed without action.
        switch (groupId)
        {
            case MENU_GROUP_RINGTONE:
            {
                if (ringtoneAllowed)
                {
                    // Writing system settings is checked first; only then does setAsWithPermission
                    // check storage permission.
                    if (canWriteSettings())
                    {
                        setAsWithPermission(REQUEST_CODE_SET_RINGTONE, itemPosition);
                    } else
                    {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, itemPosition);
                    }
                    return true;
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION_SOUND:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAsWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemPosition);
                    } else
                    {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemPosition);
                    }
                    return true;
                }
                break;
            }
            case MENU_GROUP_ALARM_SOUND:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAsWithPermission(REQUEST_CODE_SET_ALARM_SOUND, itemPosition);
                    } else
                    {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, itemPosition);
                    }
                    return true;
                }
                break;
            }
            case MENU_GROUP_SHARE:
            {
                if (shareAllowed)
                {
                    Intent shareIntent = null;

                    // Example: a titled item shares its buildNowPlayingText result; a missing list
                    // or item shows a toast and nothing is shared.
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null)
                        {
                            String displayText = buildNowPlayingText(selectedItem);
                            if (displayText.length() == 0)
                            {
                                final String stationName = StationNames.getName(this, defaultColor);
                                displayText = getString(R.string.listening_to, stationName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, displayText);
                        } else
                        {
                            Toast.makeText(Radio247973.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(Radio247973.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_TRACK_INFO:
            {
                // trackInfoItem must be set before showDialog, because onPrepareDialog of the
                // loading dialog reads it to start the lookup.
                if ((playlist != null))
                {
                    AudioItem selectedItem = playlist.getItem(itemPosition);
                    if (selectedItem != null)
                    {
                        selectedItem.type.isLiveStream();
                        trackInfoItem = selectedItem;
                        showDialog(ANDROMO_DIALOG_TRACK_INFO_LOADING);
                    }
                }
                return true;
            }
            case MENU_GROUP_CACHE_AND_PLAY:
            {
                // Only downloadable, non-live items are handled. A play command with this row, the
                // list id, the manager prefix, the title and a load intent for the saved file is
                // wrapped in a PendingIntent and sent with the download request, directly to a
                // bound cache service or through a DOWNLOAD intent.
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemPosition);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        // IdGenerator gives each PendingIntent its own request code, since
                        // PendingIntents with the same code and equivalent intents are the same
                        // token.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.fennenix.maneledemanele.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", itemPosition);
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio247973_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.fennenix.maneledemanele.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio247973_PlaylistManager.createLoadIntent(this,
                                "Radio247973_playlist.json");
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(selectedItem.uri, false, true, autoPlayIntent);
                            } else
                            {
                                Intent downloadIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            case MENU_GROUP_CACHE_DOWNLOAD:
            {
                // Starts a plain download without auto-play, directly or by intent; other items
                // are ignored but the selection is still consumed.
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemPosition);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            case MENU_GROUP_CACHE_CANCEL:
            {
                // Cancelling needs a bound cache service; without one nothing happens.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem selectedItem = playlist.getItem(itemPosition);
                    if (selectedItem != null)
                    {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;
            }
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_ALT:
            {
                playTrack(itemPosition);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            }
            case MENU_GROUP_PAUSE:
            {
                // Pause and stop act only when the row is the current track of the service's list.
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            }
            case MENU_GROUP_STOP:
            {
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }
            case MENU_GROUP_RESET:
            {
                // Example: resetting the playing row stops playback and sets its stored progress
                // to 0; any other row only has its progress reset, which needs the cache service.
                // Rows redraw only when something changed.
                if ((audioService != null) && (playlist != null))
                {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition))
                    {
                        // Stop current playback
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemPosition), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemPosition), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case MENU_GROUP_CACHE_DELETE:
            {
                // Deletes the item's cached file directly, or through a DELETE intent to
                // AudioCacheService when no cache service is bound.
                if ((playlist != null))
                {
                    AudioItem selectedItem = playlist.getItem(itemPosition);
                    if (selectedItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFromCache(selectedItem.uri);
                        } else
                        {
                            Intent deleteIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            }

            // Groups not listed here go to the superclass.
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

}

/*
 * Shows a list of radio tracks with play, pause and stop controls, and drives playback through a
 * bound AudioService, reached both by direct calls and by start-service intents that carry action
 * strings and extras. onCreate builds the playlist in one of two ways: directly from resource
 * arrays, or, when the playlist is expandable, by asking Radio247846_PlaylistManager to load,
 * expand or save it, with the results arriving as local broadcasts at PlaylistManagerReceiver.
 * onStart binds the audio service and registers three receivers, which onStop unregisters. The
 * service connection callback reconciles this activity's playlist with the service's and runs any
 * pending auto-play. Context-menu entries route per-track actions such as ringtones, sharing, the
 * track info dialog and cache downloads, and ringtone requests waiting on a permission are kept in
 * pendingType and pendingIndex.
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
 * Registers itself as click listener of the play, pause and stop buttons in onCreate, and passes
 * itself three times to PlaylistAdapter in refreshAdapter, so row taps arrive in onTrackClick and
 * long-press menus are built by onCreateTrackContextMenu and answered by onContextItemSelected.
 */
public class Radio247846 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Primary swatch color from onToolbarSwatchReady, painted as the background of the music
     * controls bar; it stays at its default until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing, saved under
     * StatusText and restored in onCreate; the Stopped branch and the now-playing handler compare
     * it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in audioServiceConnection and cleared in onDestroy but not on
     * disconnect, so nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service; when it is null, download and delete fall back to start-service
     * intents, while cancel and progress reset simply do nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private Radio247846.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, read from the live scroll view in
     * onSaveInstanceState and reapplied by onPrepareDialog after layout; showTrackInfo resets it
     * to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings back the sections of dialog 2: showTrackInfo fills them,
     * onSaveInstanceState saves them and onCreate restores them, and a null or empty value hides
     * its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a fetch is under way, so it is saved as
     * a parcelable and makes onCreate load the playlist with a max age of 0. Cleared by
     * showTrackInfo, by cancelling the progress dialog and in onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    InfoTask infoTask;
    /**
     * Live stream uri compared by isNewHtml: when an item's uri equals it, no stream lookup runs
     * and the dialog opens with an empty result. Volatile so a write from another thread is seen
     * on the main thread; it survives recreation in the saved state.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is built by Radio247846_PlaylistManager from the resource arrays
     * rather than directly in onCreate; it enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when refresh progress is wanted before the options menu exists; onCreateOptionsMenu
     * replays it once refreshItem is found, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True only on a fresh launch that did not come from the notification; the service connection
     * or refreshAdapter plays track 0 once and then clears it.
     */
    private boolean autoPlayPending;
    private MenuItem refreshItem;
    /**
     * Whether the refresh item stays in the options menu; it is set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 means no station chosen; onCreate fills in the default name id, and the share actions
     * fall back to that station's name when they have no track text.
     */
    int stationId = -1;
    /**
     * Both colors start at the same fixed value and are overwritten by applyToolbarColor, which
     * onCreate calls with -1 to take them from the toolbar theme.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound tracks a live connection and serviceBindRequested an outstanding bind, so
     * onStart binds at most once until onStop unbinds and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the context menu entries and their handlers; as initialized here, only
     * sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShare = true;
    /**
     * Visibility that the next blink tick applies to the time view; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it by showTrackInfo and
     * the info error paths run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, with -1 meaning none; it is consumed once,
     * by the service connection or by refreshAdapter.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * True while dialog 2 is open; cleared by its OK button and by cancel, and saved so that
     * recreation reloads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;

    /**
     * The view fields below are found lazily with findViewById; onStop nulls trackTitleView and
     * seekBar so they are looked up again later.
     */
    private AudioCacheBinding cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Binding callbacks for the audio service: pick up the service, refresh the controls,
     * reconcile the two playlists and run any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service in serviceRef, read with get(), so audioService may be
            // null here, which the later checks allow for.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Runs before reconciliation, so it only shows something if the service already holds
            // this playlist.
            updateControls();
            if(audioService != null) {
                // A service paused on this playlist restarts the blinking time display, as the
                // Paused broadcast does.
                if(isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if(blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if(playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no tracks is given this playlist, with player type 3 and
                // auto-play off.
                if(audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When both describe the same playlist, the activity adopts the service's
                    // instance, so its current index and player state are the ones the service
                    // uses, and the adapter is pointed at it.
                    if(playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // Checked after the hand-over above. Example: a service that had an empty playlist
                // now holds this one, so samePlaylist is true and playback starts only if the
                // service is stopped; a service paused on another playlist may be taken over.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                // An explicit track index wins over the generic pending flag; both are cleared
                // whether or not playback started, so auto-play is tried once per launch.
                if(autoPlayTrackIndex >= 0) {
                    if(mayPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    if(mayPlay) {
                        // Without an index, auto-play starts from the first track.
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };
    /**
     * When connected, stores the cache service, switches it to the shared audio_cache.dat file and
     * merges in this activity's Radio247846_cache.dat.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio247846_cache.dat");
        }

        @Override public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the connection also drops cacheBinding.
            cacheBinding = null;
        }
    };

    /**
     * Each tick applies blinkVisible to the time view and flips it, so starting from false the
     * first tick hides the time and the next shows it. Started on pause; stopped on play, prepare
     * and stop, where the view is forced visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the playback position and reposts itself every 1000 ms while the service is playing,
     * so the loop ends by itself after pause or stop; updateControls starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            int seconds;
            if (audioService != null) {
                // Without a seek bar, only the time text is updated and the repost goes through
                // the time view.
                if (seekBar == null) {
                    seconds = audioService.getPosition();
                    // A position of -1 from getPosition is shown as 0:00.
                    if (seconds != -1) {
                        setTimeText(TimeFormatter.format(seconds));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seconds = audioService.getPosition();
                    seekBar.setProgress(seconds);
                    if (seconds != -1) {
                        setTimeText(TimeFormatter.format(seconds));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the sharing text for an item: the title, then whichever of album, artist and year
     * exist in parentheses, then the uri for remote items, all wrapped in the listening_to string.
     * Example: title Song, no album, artist A, year 1999 gives Song (A, 1999). With no title the
     * uri alone is used, and a null item gives the template with an empty argument.
     */
    private String getNowPlayingText(AudioItem item) {
        String tracksofRadio = "";
        if (item != null) {
            String nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    // The parenthesis opens only when at least one detail exists, and each detail
                    // after the first is preceded by a comma and a space.
                    nowPlaying = nowPlaying + " (";
                    if (haveAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (haveArtist) {
                            nowPlaying = nowPlaying + ", " + artist;
                        }

                        if (haveYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (haveArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (haveYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying = nowPlaying + year;
                    }

                    nowPlaying = nowPlaying + ")";
                }

                // Remote items carry their uri after a space; nowPlaying cannot be empty here
                // because the title was not.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }

                    nowPlaying = nowPlaying + item.uri;
                }
                tracksofRadio = nowPlaying;
            } else {
                // Untitled items fall back to the uri; if that is empty too, the argument stays
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    tracksofRadio = item.uri;
                }
            }
        }

        // The text goes through the listening_to format string whether or not it is empty.
        return getString(R.string.listening_to, tracksofRadio);
    }


    /**
     * Called on return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If access was granted, the pending ringtone request resumes
     * through startSetRingtone, which then checks storage permission; otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_SYSTEM_SETTINGS:
                if(canWriteSettings()) {
                    // Both pending values must survive the trip to the settings screen; if either
                    // was cleared, nothing is retried.
                    if(pendingType != -1 && pendingIndex != -1) {
                        startSetRingtone(pendingType, pendingIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Request code for the write-settings screen; it differs from the ringtone types 1 to 3, which
     * serve as the permission request codes.
     */
    private static final int REQUEST_SYSTEM_SETTINGS = 50;

    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index of a request waiting on
     * a permission; -1 means nothing is waiting.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Sets a track as ringtone, notification or alarm sound once external storage write permission
     * is held. The type doubles as the permission request code, so onRequestPermissionsResult can
     * tell which sound to set, while the index waits in pendingIndex.
     */
    private void startSetRingtone(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        // Check for permission to write external storage
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request appropriate permissions
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale should be shown, the request is made only after the user
                // accepts the dialog; declining or cancelling drops the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User said yes
                                        ActivityCompat.requestPermissions(Radio247846.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User said no
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            }
            else {
                // No rationale is needed, so permission is requested directly with the type as
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Permission already held: act at once, then clear the pending request. Types other
            // than 1 to 3 do nothing.
            switch(type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * From API 23, writing system settings needs a user grant, checked by
     * Settings.System.canWrite; on older versions it is treated as granted.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request, then explains why write-settings access is needed. OK opens the system
     * screen for this package, and the outcome returns to onActivityResult under
     * REQUEST_SYSTEM_SETTINGS; Cancel or back drops the request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    switch(which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                            intent.setData(Uri.parse("package:com.fennenix.maneledemanele"));
                                            startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            pendingType = -1;
                                            pendingIndex = -1;
                                            break;
                                        default:
                                            pendingType = -1;
                                            pendingIndex = -1;
                                            break;
                                    }
                                }
                            }
                , new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or an outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Handles the control bar buttons and the shuffle and repeat indicators, choosing by view id;
     * a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play first hands this playlist to the service so it plays from this list, then
                // sends the play action with the playlist's current index, or 0 when there is no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are sent as service actions; with no bound service the tap is
                // ignored.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this playlist, it moves to the previous track itself.
            // Otherwise only the local current index moves back and the list is redrawn to show
            // it, and with no playlist an error toast appears.
            if (isCurrentPlaylist()) {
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
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylist()) {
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
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle indicator toggles: SEQUENTIAL becomes SHUFFLE, any other mode becomes
            // SEQUENTIAL, and a toast names the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF, so the first tap then selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Type and title reported to analytics for this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247846_activity_title);
    }

    @Override
    protected void setContentView() {
        // audio_main holds the music_controls stub that onCreate fills with radio_controls.
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves list scroll, player state and current track before the activity may be killed, and
     * clears configChanging, which a retained-instance call may have set.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePositions();
        configChanging = false;
    }

    /**
     * On returning to an expandable playlist, ads are refreshed and the manager's last status
     * decides what happens: EXPANDED asks for a new expansion, and SAVED reloads with a max age of
     * 86400000 ms, which is 24 hours. Any other status leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Radio247846_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A primary color of -1 leaves the controls bar background unchanged; the light color goes on
     * to applyToolbarColor in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorPrimaryLight) {
        // Set accent colors
        if(colorPrimary != -1) {
            toolbarColor = colorPrimary;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(colorPrimaryLight);
    }

    /**
     * Chooses the text color for the controls and derives the accent color from it. -1 asks for
     * the toolbar theme's text color; if that theme attribute resolves to 0, the previous
     * textColor field is kept. It then tints play, pause and stop and colors the title and time
     * text.
     */
    private void applyToolbarColor(int textColor) {
        if(textColor == -1) {
            // No color given, take it from the toolbar theme
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }
        // accentColor starts as the text color and is replaced by the theme's accent when a
        // toolbar theme exists.
        accentColor = this.textColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if(iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if(iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(this.textColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(this.textColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if(iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets up the controls and list, restores saved dialog and status state, works out auto-play
     * from the launch intent, then builds or requests the playlist. The order matters because
     * refreshAdapter reads recyclerView and layoutManager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio247846_activity_title);
        // Inflate music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if(stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Initialize controls
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view, since it is dereferenced straight away and in
        // later methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps a station id that is already set, otherwise takes the default.
        if(stationId == -1) {
            stationId = StationNames.getDefaultNameId(this);
        }

        // True if the track info dialog was open or a fetch was under way at save time; it makes
        // the playlist load below pass a max age of 0.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The keys read here match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null) {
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
            // A saved title is shown at once, before the service reconnects.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if(intent != null) {
            // AutoPlayTrack picks the track to start and fromNotification marks a launch from the
            // notification; a missing intent leaves both at their defaults.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play happens only on a fresh launch that did not come from the notification.
        // Example: after rotation savedInstanceState is non-null, so autoPlayPending is false and
        // any AutoPlayTrack index is reset to -1, and playback is not restarted.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        if(!autoPlayPending) {
            autoPlayTrackIndex = -1;
        }

        // If the manager is idle, the playlist source is decided here; otherwise the running load
        // or expansion reports back by broadcast.
        if (!Radio247846_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio247846_track_types, R.array.Radio247846_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes a max age of 0 when the track info dialog is involved and 86400000 ms (24
                // hours) otherwise; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist(showingTrackInfo || trackInfoPending ? 0 : 86400000L);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // repeat off, the stored shuffle mode and this class's name as id, and shown by
                // refreshAdapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio247846/radio_playlist_838973_340820_247846";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio247846_track_files, R.array.Radio247846_track_titles, R.array.Radio247846_track_descriptions, R.array.Radio247846_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = this.getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, expandability is worked out only on a fresh launch,
            // because a recreated activity already restored it from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio247846_track_types, R.array.Radio247846_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh progress, or queues it until the menu
            // exists.
            if (Radio247846_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }
        // Initial tint from the toolbar theme; a later swatch may replace it.
        applyToolbarColor(-1);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 shows track details from the trackInfo fields and clears showingTrackInfo on OK or
     * cancel. Dialog 3 is an indeterminate progress dialog whose cancel stops the running info
     * task and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView tv;
        View v;
        ScrollView sv;

        // Runs only while the dialog is meant to be showing; with showingTrackInfo false, the
        // fields are left as they are.
        if(id == 2 && showingTrackInfo && trackInfoView != null) {
            tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(tv != null) {
                // A missing or empty title shows the track_has_no_title text instead.
                tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Each section has a heading, a divider line and a text view: all three are shown when
            // the value is non-empty and removed from layout otherwise. Album, year, stream and
            // description follow the same pattern.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            v = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if(heading != null) heading.setVisibility(View.VISIBLE);
                if(v != null) v.setVisibility(View.VISIBLE);
                if(tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(heading != null) heading.setVisibility(View.GONE);
                if(v != null) v.setVisibility(View.GONE);
                if(tv != null) tv.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            v = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if(heading != null) heading.setVisibility(View.VISIBLE);
                if(v != null) v.setVisibility(View.VISIBLE);
                if(tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(heading != null) heading.setVisibility(View.GONE);
                if(v != null) v.setVisibility(View.GONE);
                if(tv != null) tv.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            v = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0) {
                if(heading != null) heading.setVisibility(View.VISIBLE);
                if(v != null) v.setVisibility(View.VISIBLE);
                if(tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(heading != null) heading.setVisibility(View.GONE);
                if(v != null) v.setVisibility(View.GONE);
                if(tv != null) tv.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            v = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if(heading != null) heading.setVisibility(View.VISIBLE);
                if(v != null) v.setVisibility(View.VISIBLE);
                if(tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(heading != null) heading.setVisibility(View.GONE);
                if(v != null) v.setVisibility(View.GONE);
                if(tv != null) tv.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            v = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if(heading != null) heading.setVisibility(View.VISIBLE);
                if(v != null) v.setVisibility(View.VISIBLE);
                if(tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // The saved scroll is applied in a posted runnable so it takes effect after
                    // the scroll view has laid out its new text.
                    sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if(sv != null) {
                        sv.post(new Runnable() {
                            public void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if(heading != null) heading.setVisibility(View.GONE);
                if(v != null) v.setVisibility(View.GONE);
                if(tv != null) tv.setVisibility(View.GONE);
            }
        }
        else if(id == 3) {
            AudioItem item = trackInfoItem;
            if(item != null) {
                // For a live stream, the stream query runs only when the uri differs from
                // lastBadHtml; for the same uri the dialog opens straight away with an empty
                // result, which leaves the stream section hidden.
                if(item.type.isLiveStream()) {
                    if(isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio247846_StreamInfoListener(this, item));
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoCallback listener = new Radio247846_TrackInfoListener(this, item);
                    // Assets are opened from the assets folder, prefixed with the playlist folder
                    // when one is set; for example, uri a.mp3 in folder F opens F/a.mp3.
                    if(item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        infoTask = assetInfoTask;
                        try {
                            String file = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if(folder != null && !"".equals(folder)) {
                                file = folder + "/" + file;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                        }
                        catch(IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if(handler != null) {
                                handler.post(new Radio247846_ShowItemInfo(this, item));
                            }
                        }
                    }
                    else {
                        // Any other item is treated as remote and queried by its uri.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if(handler != null) {
                handler.post(new Radio247846_TrackInfoError(this));
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null never counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, registers each of the three
     * local receivers not yet registered, then brings the controls up to date; onStop undoes each
     * step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested prevents a second bind while the first connection is still pending.
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.fennenix.maneledemanele.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // A non-null receiver field means it is still registered, so repeated onStart calls do not
        // register it twice.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.broadcast.STATE_CHANGED");
            filter.addAction("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED");
            filter.addAction("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED");
            filter.addAction("com.fennenix.maneledemanele.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.Radio247846.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennenix.maneledemanele.Radio247846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennenix.maneledemanele.Radio247846.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennenix.maneledemanele.Radio247846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennenix.maneledemanele.Radio247846.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache task, unbinds, unregisters every receiver and drops cached views; onStart rebuilds
     * these.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio247846_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound) {
            // Unbinding clears both flags so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropped so the next setTrackTitle or updateControls looks them up again; updateControls
        // refreshes the title only when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        // Ends the refresh progress and any pending request for it.
        stopRefreshProgress();
    }

    /**
     * Cancels a running info fetch and forgets the service before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * When showShare is set, share is always shown as an action; the refresh item stays only when
     * needRefreshAction is set. The refresh item's reference is kept so progress can be shown in
     * it, and a progress request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                updateRefreshMenu();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. stopAudio only marks the item as handled here: when set, the
     * method returns true without asking the superclass. Repeat items with no playlist fall
     * through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int itemId = item.getItemId();
        boolean stopAudio = false;
        // No jump is made; a toast reports that there is no current track.
        if(itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            stopAudio = true;
        }
        else if(itemId == R.id.refresh) {
            // The list position is saved before expansion rebuilds the playlist.
            savePositions();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            stopAudio = true;
        }
        else if(itemId == R.id.share) {
            String status = "";
            // The share text is the service's now-playing text when the service has a current
            // track and that text is not no_track, plus the uri for a remote track. Otherwise it
            // is the local current item's text, and failing that the station name.
            if(audioService != null && audioService.hasCurrentTrack()) {
                String trackName = audioService.getNowPlayingText();
                if(trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                    status = getString(R.string.listening_to, trackName);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.isRemote()) {
                    if(status.length() > 0) {
                        status = status + " ";
                    }
                    status = status + currentItem.uri;
                }
            }
            else if(playlist != null && playlist.getCurrentIndex() != -1 ) {
                status = getNowPlayingText(playlist.getCurrentItem());
            }

            if(status.length() == 0) {
                status = getString(R.string.listening_to, StationNames.getName(this, stationId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, status);
            startActivity(shareIntent);

            stopAudio = true;
        }
        else if(itemId == R.id.shuffle_mode_on) {
            // The menu shuffle choices pass no toast message.
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        }
        else if(itemId == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        }
        else if(itemId == R.id.repeat_mode_all) {
            if(playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                stopAudio = true;
            }
        }
        else if(itemId == R.id.repeat_mode_single) {
            if(playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                stopAudio = true;
            }
        }
        else if(itemId == R.id.repeat_mode_off) {
            if(playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                stopAudio = true;
            }
        }
        else if(itemId == R.id.stop) {
            // Stop from the menu sends the stop action if the service is bound, and the item
            // counts as handled either way.
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            stopAudio = true;
        }

        if(stopAudio) {
            return true;
        }

        if(super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id picks the action and the item id is the track index, as set in onCreateTrackContextMenu.
        // An item id of -1 goes to the superclass.
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch(groupId) {
            case 1:
                // Groups 1 to 3 are the sound types. A disabled type breaks out and is still
                // reported as handled by the return at the end. Write-settings access is checked
                // first, then startSetRingtone checks storage permission.
                if(!ringtoneAllowed) {
                    break;
                }

                if(canWriteSettings()) {
                    startSetRingtone(1, itemId);
                }
                else {
                    requestWriteSettingsPermission(1, itemId);
                }
                return true;
            case 2:
                if(!notificationAllowed) {
                    break;
                }

                if(canWriteSettings()) {
                    startSetRingtone(2, itemId);
                }
                else {
                    requestWriteSettingsPermission(2, itemId);
                }
                return true;
            case 3:
                if(!alarmAllowed) {
                    break;
                }

                if(canWriteSettings()) {
                    startSetRingtone(3, itemId);
                }
                else {
                    requestWriteSettingsPermission(3, itemId);
                }
                return true;
            case 4:
                if(!shareAllowed) {
                    break;
                }

                // Sharing one track uses the same text builder as the menu; a missing playlist or
                // item gives an error toast and the item still counts as handled.
                Intent shareIntent = null;
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        String nowPlaying = getNowPlayingText(audioItem);
                        if(nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if(shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
                break;
            case 6:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Storing the item and then showing dialog 3 starts the fetch in
                        // onPrepareDialog.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Download-then-play, only for downloadable, non-live items. Builds a play
                    // intent for the service carrying the track index, player type 3, playlist id,
                    // the manager's action prefix, the title when present and a pending intent
                    // that reloads the saved playlist, then starts the download with that play
                    // intent attached.
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each pending intent gets its own request code from IdGenerator, so an
                        // earlier pending intent with an equal intent is not reused.
                        int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        Intent autoplayServiceIntent = new Intent("com.fennenix.maneledemanele.audio.action.PLAY", null, this, AudioService.class);
                        autoplayServiceIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", itemId);
                        autoplayServiceIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                        if(currentPlaylist != null) {
                            autoplayServiceIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoplayServiceIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX", Radio247846_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            autoplayServiceIntent.putExtra("com.fennenix.maneledemanele.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio247846_PlaylistManager.createLoadIntent(this, "Radio247846_playlist.json");
                        autoplayServiceIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, autoplayServiceIntent, 0);
                        if(autoplayIntent != null) {
                            // With the cache service bound, the download starts directly;
                            // otherwise the DOWNLOAD action starts the service with the source
                            // uri, the auto-play flag and the play intent.
                            if(audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            case 12:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download with the same item checks; auto-play is off when it is
                        // started by intent.
                        if(audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the case breaks out and is
                // still reported as handled.
                if(playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 16:
                // Pause and stop apply only to the track the service is playing from this
                // playlist; any other track is ignored.
                if(audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if(playlist.isSamePlaylist(audioServicePlaylist) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            case 17:
                if(audioService != null && playlist != null) {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            case 18:
                if(audioService != null && playlist != null) {
                    // Resets a track's saved progress to 0. If it is the service's current track,
                    // playback is stopped first; otherwise only the cache record changes. The list
                    // is redrawn when anything changed.
                    boolean shouldRefresh = false;
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if(playlist.isSamePlaylist(audioServicePlaylist) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        shouldRefresh = true;
                    }
                    else if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        shouldRefresh = true;
                    }
                    if(shouldRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file, through the bound service or a DELETE start intent.
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Both play groups start the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Groups that break out, including disabled or unavailable actions, report the item as
        // handled.
        return true;
    }

    /**
     * Writes the keys that onCreate reads back. The dialog scroll is read from the live view only
     * while the dialog is showing; otherwise the key is left out and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Always returns radio_event, the lowercased type plus a suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A tap on a row plays that track; negative indexes are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneAllowed) {
                // The ringtone entry is offered only on devices with a phone radio.
                if(isTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if(notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Needs mounted external storage and a valid track. Live streams are refused, and a ringtone
     * needs telephony while notification and alarm sounds do not; otherwise SetRingtoneService
     * gets the item, its playlist folder and the type. Each failure shows its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Get the track to set as ringtone
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if(playlist != null) {
                if(playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if(isTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings and throws for any other value; the
     * only caller passes just those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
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
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queuing; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Updates the Play and Pause buttons
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while this activity's playlist is playing; otherwise play is shown,
        // even if the service is playing another list.
        boolean isCurrentPlayer = playing && isCurrentPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isCurrentPlayer) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlayer) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is set before the view lookup, so the text is kept even without a view.
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }

    }

    /**
     * Marks the track as current, then asks the service to play it if both the adapter item and
     * the service exist; without a service only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter is looked up with the same index; no item means no playback.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so that updateControls refreshes the title from the service.
            trackTitleView = null;
            // If the connection was lost, the same play intent is used to bind again; otherwise
            // the controls refresh at once.
            if(!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    /**
     * Saves the playlist
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.fennenix.maneledemanele.Radio247846.PlaylistManager.action.SAVE", null, this, Radio247846_PlaylistManager.class);
        saveIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247846_playlist.json");
        Radio247846_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to load the saved file with maxAgeMillis as the maximum age; the answer
     * comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.fennenix.maneledemanele.Radio247846.PlaylistManager.action.LOAD", null, this, Radio247846_PlaylistManager.class);
        loadIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247846_playlist.json");
        loadIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Gives the manager a playlist built with folder, modes and id but no resource arrays, plus
     * the ids of the four arrays to fill it from, and asks it to save afterwards. The refresh
     * progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // Uses the application context, unlike loadPlaylist and savePlaylist.
        Intent expandIntent = new Intent("com.fennenix.maneledemanele.Radio247846.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio247846_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio247846/radio_playlist_838973_340820_247846";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        Radio247846_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247846_track_files);
        expandIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247846_track_titles);
        expandIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247846_track_descriptions);
        expandIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247846_track_types);
        expandIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247846_playlist.json");
        expandIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        updateRefreshMenu();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
     * scroll position, then runs any pending auto-play if the service is bound.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio247846));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePositions into this activity's own preferences; it is 0 when
        // missing.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int currentScroll = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(currentScroll);
            }
        }

        if(playlist != null && audioService != null) {
            if(autoPlayTrackIndex >= 0) {
                // samePlaylist holds isSameAs, so it is true when the service already has this
                // playlist. && binds before ||: a stopped service always starts, a paused one
                // starts only when it holds a different playlist, and one paused on this playlist
                // stays paused.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if(autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            else {
                // With nothing pending, returns without touching autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Order of preference: the mode saved under PLAYLIST_MODE, then the playlist's mode, then the
     * service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Called by the info paths, possibly off the main thread: it clears the fetch state at once
     * and posts the dialog work to the UI handler.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        infoTask = null;
        trackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A real result adds the song title under the item title after two line
                    // breaks, plus a stream block listing, one per line, online or offline status,
                    // current and unique listeners, peak, maximum and bitrate. An empty or null
                    // result keeps the item title and hides the stream block.
                    if (result != null && result != TrackResult.empty()) {
                        String nl = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status;
                        if (result.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        String shoutcastInfo = status
                                + nl + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)})
                                + nl + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)})
                                + nl + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)})
                                + nl + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});

                        trackInfoShoutcast = shoutcastInfo;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked, hiding their sections; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is shown after the fields are set, so onPrepareDialog reads the new
                    // values.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Keeps the current track of a newly loaded playlist in step with the audio service
     */
    private void setCurrentTrackInfo(Playlist newPlaylist) {
        // Runs only with a service and a new playlist. If the service holds a playlist that does
        // not match the activity's but is the same as the new one, the new playlist's current
        // index is moved to the service's track. The player state is copied, and the service takes
        // the new playlist.
        if(audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if(audioServicePlaylist != null) {
                Playlist.ensureInitialized();
                if(!audioServicePlaylist.matches(playlist)) {
                    // A service playing an unrelated playlist is left alone: the method returns
                    // before handing over the new one.
                    if(!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item actually
                    // playing; otherwise the playing item is looked up in the new playlist, first
                    // as an item and then by uri. Example: index 4 holds another item and the
                    // playing item sits at 2 in the new list, so 2 becomes current.
                    if(index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the current index unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets the mode on the local and service playlists and stores its name under PLAYLIST_MODE,
     * which getShuffleMode reads first; commit writes synchronously before the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String quickMessage) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = null;
        if(audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if(audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(quickMessage != null && quickMessage.length() > 0) {
            showToast(quickMessage);
        }
    }

    /**
     * Applies the mode to the service, then the local playlist, then stores REPEAT_MODE in
     * preferences, which PlaylistManagerReceiver applies to every loaded or expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String quickMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(quickMessage != null && quickMessage.length() > 0) {
            showToast(quickMessage);
        }
    }

    /**
     * A named preferences file, separate from the activity-only preferences that hold the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fennenix.maneledemanele.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saves the list position and the player state
     */
    private void savePositions() {
        if(layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Does nothing unless the service is playing this playlist. Shows the title only when the
     * title view has not been found yet, sets the time, starts the progress loop while playing and
     * updates play and pause.
     */
    private void updateControls() {
        if(audioService != null && isCurrentPlaylist()) {
            if(audioService.hasCurrentTrack()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getPosition();
                if(currentTime != -1) {
                    setTimeText(TimeFormatter.format(currentTime));
                }
                else {
                    setTimeText("0:00");
                }
                if(audioService.isPlaying() && currentTimeView != null) {
                    // Each call posts another progress runnable, which then reposts itself while
                    // playback lasts.
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Returns whether the audio service is using this activity's playlist
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Defaults to true when no telephony manager exists; only PHONE_TYPE_NONE counts as having no
     * phone.
     */
    private boolean isTelephony() {
        boolean telephony = true;
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            telephony = false;
        }

        return telephony;
    }

    /**
     * Starts the progress indicator when ready
     */
    private void updateRefreshMenu() {
        // Shows progress by expanding the refresh item's action view; without the item, the flag
        // stays set for onCreateOptionsMenu.
        startProgressWhenReady = true;
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Stops the refresh progress indicator
     */
    private void stopRefreshProgress() {
        // Collapses the item if present and always clears the pending flag.
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reconciles the cache records of every playlist track with the files on disk and with what
     * the service is playing, off the main thread, then redraws the list if anything changed.
     * doInBackground dereferences radio, so it must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio247846 radio;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if(radio.playlist != null && radio.audioCacheService != null) {
                // Completed entries are kept only when isWifi holds and the file exists; queued
                // items are downloaded only when isConnected holds.
                boolean cacheUsable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isConnected();
                if(radio.audioService != null) {
                    boolean playlistIsCurrent = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service is playing another playlist, AudioItem.empty() is compared
                    // instead of its current item.
                    AudioItem currentItem = playlistIsCurrent ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = radio.playlist.size();
                    // The loop checks for cancellation before each track, so onStop can end it
                    // early.
                    for(int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item  = radio.playlist.getItem(i);
                        if(item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if(radio.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
                                // A completed entry whose file is gone, or any completed entry
                                // while isWifi is false, is marked incomplete.
                                if(cacheItem.completed) {
                                    if(!(cacheUsable && isCached(radio, cacheItem.fileName))) {
                                        radio.audioCacheService.setCompleted(key, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheUsable && isCached(radio, cacheItem.fileName)) {
                                        radio.audioCacheService.setCompleted(key, true);
                                    }
                                    else {
                                        radio.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if(downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistIsCurrent || !isCurrent)) {
                                    radio.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged in any other state.
                            if(playlistIsCurrent && isCurrent) {
                                CacheItem.CacheState playState;
                                if(radio.audioService.isPlaying()) {
                                    if(radio.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if(!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                radio.audioCacheService.setStatus(key, playState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service, only the completion checks run.
                    int trackCount = radio.playlist.size();
                    for(int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item  = radio.playlist.getItem(i);
                        if(item != null) {
                            String key = item.uri;
                            if(radio.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
                                if(cacheItem.completed) {
                                    if(cacheUsable && isCached(radio, cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setCompleted(key, false);
                                }
                                else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(cacheUsable && isCached(radio, cacheItem.fileName)) {
                                        radio.audioCacheService.setCompleted(key, true);
                                    }
                                    else {
                                        radio.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Redraws only when the task was not cancelled and something changed.
            if(!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        private boolean isCached(Radio247846 radio, String url) {
            // True when the path the cache service maps the name to exists on disk; a null or
            // empty name never counts as cached.
            return radio.audioCacheService != null && url != null && url.length() > 0 && new File(radio.audioCacheService.getCachedPath(url)).exists();
        }
    }

    /**
     * Follows the service's local broadcasts while the service is playing this playlist;
     * broadcasts for other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }

            int seekPosition;
            if("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");
                intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);
                // The state name is matched to PlaybackState with valueOf, so an unknown or
                // missing name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    // Playing: refresh the controls, show pause, stop the blink and leave the time
                    // visible.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(android.view.View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Preparing: take a new title from the service, show pause, and reset progress
                    // and time to zero.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(android.view.View.VISIBLE);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped: reset progress to zero, show play, stop the blink, and blank the
                    // title unless it already shows no_track.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(android.view.View.VISIBLE);
                        }
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // A missing position extra reads as 0.
                    seekPosition = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    seekPosition = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, any title other than no_track is
                // blanked instead of replaced; for example, with Old shown after a stop, incoming
                // Song gives an empty title.
                if(msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                }
                else {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            msg = "";
                        }
                    }
                }
                setTrackTitle(msg);
            }
            else if(!"com.fennenix.maneledemanele.broadcast.TRACK_CHANGED".equals(action)) {
                if("com.fennenix.maneledemanele.broadcast.ERROR".equals(action)) {
                    // An error replaces the title with the message when one is given.
                    String msg = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fennenix.maneledemanele.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the manager's results: a loaded or expanded playlist replaces the current one, a
     * missing file triggers expansion, and ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.fennenix.maneledemanele.Radio247846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist, before it is replaced; a service without a
                // playlist counts as current.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat comes from the saved REPEAT_MODE; shuffle comes from getShuffleMode().
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio247846_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    // The loaded playlist takes repeat and shuffle from preferences, is synced
                    // with the service's track, shown with any pending auto-play, then saved
                    // again.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentTrackInfo(playlist);
                    refreshAdapter();
                    savePlaylist();

                    // Only a service that was on the old list, or had none, gets the new one.
                    if(isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateControls();
                    // Resumes the blink if the service is paused on the newly adopted playlist.
                    if(audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }
            else if("com.fennenix.maneledemanele.Radio247846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built from resources; the result
                // returns as PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }
            else if("com.fennenix.maneledemanele.Radio247846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as a load but without a save call, since the expand request
                // already asked for SAVE_AFTER_EXPANDING; progress stops even if no playlist came
                // back.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio247846_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentTrackInfo(playlist);
                    refreshAdapter();

                    if(isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
                return;
            }
            else if(!"com.fennenix.maneledemanele.Radio247846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fennenix.maneledemanele.Radio247846.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The ERROR status extra is parsed with valueOf; only ERROR_EXPANDING has an
                // effect, stopping the refresh progress, and a missing status does nothing.
                String statusText = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if(statusText != null) {
                    status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}

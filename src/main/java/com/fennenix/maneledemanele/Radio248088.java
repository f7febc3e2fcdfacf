/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback through a bound AudioService whose progress arrives as local broadcasts. If the
 * track resource arrays call for expansion, Radio248088_PlaylistManager loads, expands and saves
 * the playlist in the background; it hands the list over through a static slot and reports back
 * with broadcasts that PlaylistManagerReceiver handles. Otherwise the list is built directly from
 * the resource arrays in onCreate. onStart binds the service and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters, so all service and receiver work lives
 * between those two calls. The connection callback matches the activity's playlist with the
 * service's copy and may start playback once. Per-track context menu actions cover sounds,
 * sharing, the track-info dialog and caching; the sound actions go through write-settings and
 * storage permission steps.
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
 * The adapter calls back into this activity through the two PlaylistAdapter listener interfaces,
 * for row taps and for building a row's context menu, and View.OnClickListener receives the
 * transport buttons wired up in onCreate.
 */
public class Radio248088 extends AndromoActivity
        implements PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener, View.OnClickListener {

    // region Constants

    private static final int REQ_WRITE_SETTINGS = 50;

    // Permission Requests
    private static final int REQ_WRITE_RINGTONE_PERMISSION = 1;
    /**
     * The three permission codes do three jobs: they are the sound-type argument of
     * saveWithPermission, the request code given to requestPermissions, and the case labels that
     * onRequestPermissionsResult maps back to RingtoneManager types.
     */
    private static final int REQ_WRITE_NOTIFICATION_PERMISSION = 2;
    private static final int REQ_WRITE_ALARM_PERMISSION = 3;

    /**
     * Dialog ids for the showDialog/onCreateDialog/onPrepareDialog mechanism: DIALOG_DOWNLOADING
     * is the spinner shown while a track's info is fetched, and DIALOG_TRACK_INFO shows the
     * fetched result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_DOWNLOADING = 3;

    /**
     * PLAYLIST_FILE is the file name every playlist-manager request carries (load, save, expand
     * and the cache auto-play load intent); CACHE_FILE is merged into the cache service once it
     * connects.
     */
    private static final String PLAYLIST_FILE = "Radio248088_playlist.json";
    private static final String CACHE_FILE = "Radio248088_cache.dat";


    // endregion

    // region Fields

    int defaultColor;
    /**
     * Text of the track-info dialog. setTrackInfo fills these fields, onPrepareDialog reads them,
     * and they are written to and restored from the instance bundle so an open dialog survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured in
     * onSaveInstanceState, re-applied in onPrepareDialog and reset to 0 whenever a new result
     * arrives.
     */
    int trackInfoScrollY;
    /**
     * Sound-type code (1 to 3) and playlist position carried across the permission rationale, the
     * system settings screen and the permission callback; -1 in both means nothing is pending, and
     * the cancel paths and final handlers reset both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionRequest = -1;

    private int toolbarColor;

    private View trackInfoView;

    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_DOWNLOADING), used by
     * onPrepareDialog to start the fetch, and saved as a parcelable so the fetch can restart after
     * recreation. trackInfoTask is the running fetch, which the progress dialog's cancel or
     * onDestroy cancels.
     */
    AudioItem pendingTrackItem;
    InfoTask trackInfoTask;
    /**
     * Compared against a stream uri by isChangedHtml: when a live stream's uri equals this value,
     * onPrepareDialog skips the stream lookup and shows an empty result straight away.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * whether onCreate loads through the manager, whether onRestart reloads and whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from the notification. Whichever of
     * refreshList or onServiceConnected first has both a playlist and a service consumes it once.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * Last title passed to setTitleText. It is kept in the bundle and compared with the no_track
     * string to decide whether a stopped player clears the title.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item stays in
     * the menu at all.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private AudioCacheBinding audioCacheBinding;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBinding marks that
     * bindService has already been requested, so onStart does not bind a second time before the
     * connection arrives; onStop clears both.
     */
    private boolean serviceBound;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private LocalBroadcastManager localBroadcastManager;
    private Radio248088.AudioServiceReceiver audioReceiver;
    private Radio248088.PlaylistManagerReceiver playlistReceiver;
    private Radio248088.SetRingtoneReceiver ringtoneReceiver;
    /**
     * A single reused Toast, so rapid mode toggles replace the text on screen instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Starting colors, replaced by applyColors once the toolbar theme or swatch colors are known.
     */
    private int textColor = -536870913;
    private int accentTextColor = -536870913;
    /**
     * Feature switches for the context menu: onCreateTrackContextMenu only adds an entry when its
     * switch is on, and onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Toggled on each blinker tick to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from the info-fetch
     * callbacks run there, where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private Radio248088.CacheSyncTask cacheSyncTask;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    private int autoPlayTrack = -1;
    private static boolean initialFlag = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    // endregion

    // region Constructors

    public Radio248088() {
        // -1 marks the value as unset; onCreate then replaces it with
        // StationNames.getDefaultNameId, and the share fallbacks pass it to StationNames.getName.
        defaultColor = -1;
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
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio248088_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    // endregion

    // region Listeners

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs once the bind completes. It stores the service, redraws the controls, resumes
        // blinking when paused on this playlist, reconciles the two playlist copies and finally
        // performs any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Only a non-empty service playlist is compared. A null or empty one is replaced by
            // the activity's list, so the service always ends this block holding some list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // On a match the activity adopts the service's object, so both share one
                    // instance and keep the current index and state the service already tracks;
                    // the adapter is repointed to it as well.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Keep the service copy of the playlist.
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Decides whether auto-play may interrupt anything. Example: the service is paused
                // on another station, so samePlaylist is false and mayAutoPlay is true. Paused on
                // this station gives false, which keeps the user's paused spot, and any playing
                // state gives false.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                // An explicit track from the launch intent takes priority over the generic pending
                // auto-play from track 0. Both flags are cleared whether or not playback started,
                // so the request fires at most once.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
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

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is recovered through the ServiceBinder's reference. The file is
            // switched before loadAndMerge, so the merge call runs against the newly selected
            // file.
            ServiceBinder sb = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;

            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache reference itself stays set; only the flag and the binding holder are
            // cleared.
            cacheBound = false;
            audioCacheBinding = null;
        }
    };

    // endregion

    // region Fields

    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                // Each tick shows or hides the current-time view according to blinkVisible and
                // then flips the flag, so the elapsed time blinks while paused; stopBlinking stops
                // the timer and forces the view visible.
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    // endregion

    //<editor-fold desc="Timers and Tasks">

    private Runnable progressTicker = new Runnable() {

        // Polls the service position once a second. A position of -1 means there is none yet and
        // is shown as "0:00". The runnable re-posts itself only while the service reports playing,
        // so it stops on its own after a pause or stop. It posts through the seek bar when there
        // is one, otherwise through the time view.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    //</editor-fold>

    // <editor-fold desc="Helpers">

    private static String getEventName() {
        // Produces "radio_event" from the lower-cased activity type.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Resolution order: the saved PLAYLIST_MODE preference, then the playlist's mode, then the
     * service's, then SEQUENTIAL. The saved string must be an enum constant name, as written by
     * setShuffleMode via mode.name(); any other string makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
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
            // Nothing we can get. Use default.
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE, separate from the
     * per-activity getPreferences file used for the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fennenix.maneledemanele.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Below Android M there is no runtime write-settings grant, so writing is assumed allowed;
     * from M on the system flag decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
     * anything else, so callers must pass a RingtoneManager constant, not one of the REQ_ codes.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch (soundType) {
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
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return (getString(id));
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
     * This gates the ringtone menu entry and the ringtone check in setAsSound.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds the share sentence. Example: title "Song", empty album, artist "A", year "1999" gives
     * "Song (A, 1999)", and a remote track appends " " plus its uri. With no title only the uri is
     * used. A null track leaves the inner text empty, which is still wrapped in the listening_to
     * template.
     */
    private String describeTrack(final AudioItem track) {
        String messageText = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumTitle = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder msg = new StringBuilder();
                    msg.append(trackTitle).append(" (");
                    if (hasAlbum) {
                        msg.append(albumTitle);
                        if (hasArtist) {
                            msg.append(", ").append(artist);
                        }
                        if (hasYear) {
                            msg.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        msg.append(artist);
                        if (hasYear) {
                            msg.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        msg.append(year);
                    }
                    msg.append(")");
                    trackTitle = msg.toString();
                }
                messageText = trackTitle;

                if (track.isRemote()) {
                    if (messageText.length() > 0) {
                        messageText += " ";
                    }
                    messageText += track.uri;
                }
            }
            else {
                String trackUri = track.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    messageText = track.uri;
                }
            }
        }
        return (getString(R.string.listening_to, messageText));
    }

    /**
     * Both buttons share one listener, which tells them apart by `which`; the cancel listener
     * covers back presses and touches outside the dialog, which bypass the buttons.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package, and its result arrives in onActivityResult, which re-enters
     * saveWithPermission with the stored values. Cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettings(int soundType, int position) {
        pendingPermissionType = soundType;
        pendingPermissionRequest = position;
        final String template = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent needsPermission = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    needsPermission.setData(Uri.parse("package:com.fennenix.maneledemanele"));
                    startActivityForResult(needsPermission, REQ_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionType = -1;
                    pendingPermissionRequest = -1;
                    break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionRequest = -1;
            }
        };

        showConfirmDialog(template, listener, cancelListener);
    }

    /**
     * Second permission step, for external storage. Without the grant it either shows a rationale
     * dialog first or requests at once, and in both cases finishes in onRequestPermissionsResult
     * with the stored position. With the grant it sets the sound immediately and clears the
     * pending pair.
     */
    private void saveWithPermission(int soundType, int position) {
        pendingPermissionType = soundType;
        pendingPermissionRequest = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request missing permission, if allowed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a rationale first; the permission is requested after user confirmation.
                String template = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio248088.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionRequest = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionRequest = -1;
                    }
                };
                showConfirmDialog(template, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            }
            // Wait for the requestPermission's callback.
        }
        else {
            // Permission already granted. Perform the save.
            switch (soundType) {
            // Maps the request code to its RingtoneManager type; an unrecognised code sets
            // nothing, yet the pending pair below is still cleared.
            case REQ_WRITE_ALARM_PERMISSION:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            case REQ_WRITE_NOTIFICATION_PERMISSION:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQ_WRITE_RINGTONE_PERMISSION:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionRequest = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and a ringtone has telephony. Each failure shows a toast and
     * returns. On success the track, its folder and the type are handed to SetRingtoneService,
     * which reports back through broadcasts for SetRingtoneReceiver.
     */
    private void setAsSound(int position, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track;
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }
                else {
                    track = null;
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as changed.
     */
    private boolean isChangedHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Resolves the cached path through the cache service; it is false when the service is not
     * connected or the name is null or empty.
     */
    private boolean cachedFileExists(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getCachedPath(filePath)).exists();
    }

    //</editor-fold>

    //<editor-fold desc="Implementation">

    private void startRefreshAnimation() {
        // Expands the refresh action view as a busy indicator; if the menu is not built yet, it
        // remembers the request so onCreateOptionsMenu can start it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even when there is no menu item, so a later menu build does not
     * restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing when the time view was never found; otherwise it leaves the view visible,
     * whatever the blink phase was.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar lazily, because onStop nulls it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Asks the manager service to load PLAYLIST_FILE, passing a maximum age in milliseconds.
     * onCreate and onRestart use 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, and onCreate uses 0
     * when restoring track-info state. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long allowedAgeMilliSecs) {
        Intent intent = new Intent("com.fennenix.maneledemanele.Radio248088.PlaylistManager.action.LOAD", null, this,
                Radio248088_PlaylistManager.class);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedAgeMilliSecs);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the list goes through the manager's static slot
     * first; it must be set before startService so the manager finds the current list when it
     * handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fennenix.maneledemanele.Radio248088.PlaylistManager.action.SAVE", null, this,
                Radio248088_PlaylistManager.class);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

        // The playlist is handed to the manager statically.
        Radio248088_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Builds an empty playlist with folder, modes and id, places it in the manager's static slot
     * and asks the manager to fill it from the four resource arrays and save it afterwards. The
     * PLAYLIST_EXPANDED broadcast delivers the result, and that broadcast or ERROR_EXPANDING stops
     * the refresh animation started here.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.fennenix.maneledemanele.Radio248088.PlaylistManager.action.EXPAND", null,
                context, Radio248088_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio248088/radio_playlist_838973_340820_248088";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id, the same value onCreate gives the
        // resource-built list, so both ways of building the list produce the same id.
        builder.id = getClass().getName();

        // The playlist is handed to the manager statically.
        Radio248088_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio248088_track_files);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio248088_track_titles);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio248088_track_descriptions);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio248088_track_types);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Callers assign playlist = loaded before calling, so matches(playlist) compares the
     * service list with the loaded one. The service always ends up with the loaded list unless it
     * holds a different, unrelated playlist.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Ensured before the comparison below.
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // Carry the service's current track over to the loaded playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's own index is -1, or points at an item other than the one
                    // actually playing, the playing item is looked up in the loaded list, first as
                    // an item and then by uri. Example: the service plays a track at index 5 of
                    // its copy that sits at index 3 in the reloaded list, so the loaded list's
                    // index becomes 3.
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // The validity check keeps a -1 or out-of-range result from overwriting the
                    // loaded list's own current index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state so the row highlighting
                // matches what is audible.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Shared gate for the UI: broadcasts, button states and prev/next only act on the service when
     * this is true.
     */
    private boolean isPlayingThisPlaylist() {
        // Check if the service is playing the current playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Moves the playlist cursor, takes the track from the adapter (which relies on recyclerView
     * from onCreate) and, if the service is known, hands it this playlist and sends a play intent
     * with the index. trackTitleView is nulled so the next refreshPlaybackUi, which writes the
     * title only while that view is null, shows the new title. If not yet bound it binds with the
     * same intent; otherwise it refreshes right away.
     */
    private void playTrack(int position) {
        PlaylistAdapter adapter = null;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", position);
                startService(intent);

                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Applied to the service, to the activity's playlist and to REPEAT_MODE in preferences;
     * PlaylistManagerReceiver reads that preference back when a loaded or expanded list arrives.
     * commit() writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String optionalToast) {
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

        if (optionalToast != null && optionalToast.length() > 0) {
            showToast(optionalToast);
        }
    }

    /**
     * Unlike repeat mode, this writes the mode directly onto the service's playlist object; the
     * value is persisted as PLAYLIST_MODE, which getPlaybackMode prefers over both playlists.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String optionalToast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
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

        if (optionalToast != null && optionalToast.length() > 0) {
            showToast(optionalToast);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row stored by savePosition. Auto-play needs both the playlist and the service here; without
     * either, the flags stay set for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio248088));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Jump to saved entry.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay fires only if the service is stopped, or paused on a different
            // playlist. It never interrupts playback of this list. autoPlayTrack is reset either
            // way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no track and no pending request there is nothing to auto-play.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the player
     * state and current track index, in the per-activity preferences that refreshList reads.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Acts only while the service is on this playlist. It sets the title when the cached title
     * view was dropped, shows the position with -1 as "0:00", and starts the one-second progress
     * ticker while playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int time;
                    time = audioService.getPosition();
                    if (time != -1) {
                        setTimeText(TimeFormatter.format(time));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressTicker, 1000);
                        }
                    }
                }
                else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Called with a fetched result for the track. The task and pending item are cleared at once;
     * the dialog work is posted through the handler, where the spinner is removed (so it is
     * rebuilt next time), the fields are filled and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem track, final TrackResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_DOWNLOADING);
                    setTrackInfo(track, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isChangedHtml(track.uri);
                }
            });
        }
    }

    /**
     * A non-empty result adds the stream's song and a stats block. Example: track "Radio X" and
     * song "Hit" give "Radio X", two line separators, then "Hit", followed by lines for online
     * status, current/unique listeners, peak, maximum and bitrate. The result is compared with
     * TrackResult.empty() by reference. Artist, album and year are always blanked, so
     * onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem track, TrackResult result) {
        String shoutcastText;
        if (result != null && result != TrackResult.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? track.title + separator + separator + result.getSongTitle() : track.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        }
        else {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    //</editor-fold>

    // region Settings and Options
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int themeResourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }

        this.accentTextColor = this.textColor;
        int themeResourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResourceId), this.textColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks the view up lazily and ignores the text when the layout has no time view.
     */
    private void setTimeText(String message) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(message);
        }
    }

    /**
     * statusText is stored before the view lookup, so the saved state keeps the title even when
     * the view is missing.
     */
    private void setTitleText(String message) {
        statusText = message;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * The pause button shows only while playing this playlist. Example: the service plays another
     * station, so isPlaying becomes false here and play is shown instead. Exactly one of the two
     * buttons is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // endregion

    //<editor-fold desc="Callbacks">

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Back from the system settings screen: with the grant, the stored request resumes through
        // saveWithPermission, which then checks storage permission; without it the request is
        // dropped.
        if (reqCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionRequest != -1) {
                    saveWithPermission(pendingPermissionType, pendingPermissionRequest);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionRequest = -1;
            }
        }
        super.onActivityResult(reqCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play sends the playlist's current index, or 0 without a playlist. Prev
     * and next go to the service only when it plays this list; otherwise they just move the local
     * cursor and redraw the rows, without starting playback.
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
                    int currentIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
                // mode getPlaybackMode resolves.
                Playlist.ShuffleMode mode = getPlaybackMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // missing mode treated as OFF.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The group id of each entry encodes the action and the item id encodes the row position,
        // which onContextItemSelected uses as the playlist index. The info entry needs an actual
        // track, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id, groupId;
        id = item.getItemId();
        // Entries with item id -1 carry no row position and go to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        else {
            groupId = item.getGroupId();
        }

        // Dispatches on the group id set in onCreateTrackContextMenu. Groups 1 to 3 check
        // write-settings first and storage permission second; groups 11 to 19 cover caching and
        // playback, and unknown groups fall through to the superclass.
        switch (groupId) {
        case 1: // Ringtone
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    saveWithPermission(REQ_WRITE_RINGTONE_PERMISSION, id);
                }
                else {
                    requestWriteSettings(REQ_WRITE_RINGTONE_PERMISSION, id);
                }
            }
            break;
        case 2: // Notification Sound
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    saveWithPermission(REQ_WRITE_NOTIFICATION_PERMISSION, id);
                }
                else {
                    requestWriteSettings(REQ_WRITE_NOTIFICATION_PERMISSION, id);
                }
            }
            break;
        case 3: // Alarm
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    saveWithPermission(REQ_WRITE_ALARM_PERMISSION, id);
                }
                else {
                    requestWriteSettings(REQ_WRITE_ALARM_PERMISSION, id);
                }
            }
            break;
        case 4: // Share
        {
            Intent intent = null;
            if (shareEnabled) {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        String messageText = describeTrack(track);
                        if (messageText.length() == 0) {
                            messageText = getString(R.string.listening_to,
                                    StationNames.getName(this, defaultColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, messageText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
        }
        break;
        // Only records the track and opens the spinner; onPrepareDialog runs on each showDialog
        // and starts the actual fetch from pendingTrackItem.
        case 6: // Track Info
        {
            if (playlist != null) {
                AudioItem track = playlist.getItem(id);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingTrackItem = track;
                    showDialog(DIALOG_DOWNLOADING);
                }
            }
        }
        break;
        // Builds a play intent for AudioService with the index, playlist id, manager action
        // prefix, optional title and a pending load intent for PLAYLIST_FILE, then wraps it in a
        // PendingIntent. Fresh request codes from IdGenerator keep separate PendingIntents from
        // replacing each other. The cache service starts the download with that intent, or
        // receives a queued DOWNLOAD intent when it is not connected.
        case 11: // Cache
            // Download a file with option to play immediately after.
            if (playlist != null) {
                AudioItem track = playlist.getItem(id);
                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    int requestCode = IdGenerator.next();
                    PendingIntent autoPlayIntent = null;
                    Playlist currentPlaylist = playlist;
                    String titleText = track.title;
                    Intent playIntent = new Intent("com.fennenix.maneledemanele.audio.action.PLAY", null, this,
                            AudioService.class);
                    playIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", id);
                    playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio248088_PlaylistManager.getActionPrefix());

                    if (titleText != null && !titleText.isEmpty()) {
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.TITLE", titleText);
                    }

                    Intent loadIntent = Radio248088_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                    PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(),
                            loadIntent, 0);
                    playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                    autoPlayIntent = PendingIntent.getService(this, requestCode,
                            playIntent, 0);

                    if (autoPlayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }

                    if (audioCacheService != null) {
                        audioCacheService.startDownload(track.uri, false, true, autoPlayIntent);
                    }
                    else {
                        // Put on service queue to start download and auto-play.
                        Intent intent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", track.uri);
                        intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
                        intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(intent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
        // Same download as group 11 but without auto-play; the intent path is used when the cache
        // service is not connected.
        case 12: // Queue For Caching (files)
            if (playlist != null) {
                AudioItem track = playlist.getItem(id);
                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(track.uri);
                    }
                    else {
                        // Put request on queue for when service is available.
                        Intent intent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", track.uri);
                        intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        // Cancelling needs a connected cache service; otherwise the entry does nothing.
        case 13: // Stop Queueing For Caching (files)
            if (playlist != null && audioCacheService != null) {
                AudioItem track = playlist.getItem(id);
                if (track != null) {
                    audioCacheService.cancelDownload(track.uri);
                }
            }
            break;
        case 14: // Play after queueing for caching (streams)
        case 15: // Play
            playTrack(id);

            getEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop act only when the service is on this playlist and the row is its current
        // track, so other rows cannot halt unrelated playback.
        case 16: // Pause
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 17: // Stop Playing
        {
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        break;
        // For the service's current track it stops playback and zeroes the saved progress; for any
        // other row it only zeroes the progress, which needs the cache service. Rows are redrawn
        // only if something changed.
        case 18: // Return to beginning of file
        {
            boolean changed = false;
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                    }
                    changed = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(id), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        break;
        // Deletes the cached copy directly, or queues a DELETE intent for the cache service when
        // it is not connected.
        case 19: // Uncache
            if (playlist != null) {
                AudioItem track = playlist.getItem(id);
                if (track != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteFromCache(track.uri);
                    }
                    else {
                        // Put request on queue for when the service is available.
                        Intent intent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", track.uri);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        // Every recognised group reports the item as handled, even when its feature switch blocked
        // the action.
        return true;
    }

    /**
     * Sets up the controls and list, restores the saved dialog and menu state, decides on
     * auto-play and then gets a playlist, either through the manager or built directly. Binding to
     * the service is left to onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio248088_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated controls keep the id given in their own layout.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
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

        // No null check: the layout must contain R.id.recycler, since later code dereferences
        // recyclerView freely.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = StationNames.getDefaultNameId(this);
        }

        boolean hasPending = false;

        // Restore valuable information.
        if (bundle != null) {
            // Restores what onSaveInstanceState wrote; a restored pendingTrackItem means a fetch
            // was running and onPrepareDialog will restart it.
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            hasPending = (pendingTrackItem != null);

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // When starting the AudioActivity from the notification do not autoplay.
        boolean fromNotification = false;
        // Example: a fresh launch with AutoPlayTrack 2 keeps autoPlayTrack = 2 and autoPlayPending
        // = true. A recreation (bundle present) or a launch from the notification clears both, so
        // the current playback is not restarted.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (bundle == null && !fromNotification);
        if (!autoPlayPending) {
            autoPlayTrack = -1;
        }

        // If the manager is already busy, no second load is started. A fresh start recomputes
        // whether the list is expandable, and an ongoing expansion shows the refresh animation.
        boolean isPlaylistLoadingOrExpanding = Radio248088_PlaylistManager.isLoadingOrExpanding(this);
        if (isPlaylistLoadingOrExpanding) {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio248088_track_types, R.array.Radio248088_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio248088_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            // Expandable lists are loaded from the saved file with a one-day maximum age, or with
            // 0 while a dialog or fetch is being restored. Other lists are built straight from the
            // four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio248088_track_types, R.array.Radio248088_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if (!showingTrackInfo && !hasPending) {
                    loadPlaylist(24 * 60 * 60 * 1000);
                }
                else {
                    loadPlaylist(0);
                }
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio248088/radio_playlist_838973_340820_248088";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Radio248088_track_files,
                        R.array.Radio248088_track_titles,
                        R.array.Radio248088_track_descriptions,
                        R.array.Radio248088_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();
                refreshList();
            }
        }

        // While this activity is in front, the volume keys adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Do not start the service yet. onStart() will do that.

        // Now load ads dynamically.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = (((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme-derived text color; onToolbarSwatchReady may later call applyColors
        // again with swatch colors.
        applyColors(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position; OK and cancel both clear showingTrackInfo.
     * The spinner's cancel stops the running fetch and discards the dialog, but only when a task
     * exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
        case DIALOG_DOWNLOADING:
        {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_DOWNLOADING);
                    }
                }
            });
            return progress;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the toolbar or removed according to shareMenuEnabled. Refresh is kept
     * only when needRefreshAction is set, and its item is stored for the refresh animation, which
     * is replayed if it was requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean potting = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, potting);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any info fetch so its callback does not target a destroyed activity, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share prefers the service's now-playing text unless it equals no_track, appending the uri
     * for remote tracks. Otherwise it describes the playlist's current item, and as a last resort
     * names the station. Refresh saves the list position before expanding. Items left unhandled
     * are passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
        case R.id.share:
        {
            String messageText = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    messageText = getString(R.string.listening_to, title);
                }
                AudioItem track = audioService.getCurrentItem();
                if (track != null && track.isRemote()) {
                    if (messageText.length() > 0) {
                        messageText += " ";
                    }
                    messageText += track.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                messageText = describeTrack(playlist.getCurrentItem());
            }

            if (messageText.length() == 0) {
                messageText = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, messageText);
            startActivity(intent);

            handled = true;
        }
        break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            savePosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.shuffle_mode_on:
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
            handled = false;
            break;
        case R.id.shuffle_mode_off:
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            else {
                handled = false;
            }
            break;
        default:
            handled = false;
            break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog, every section's heading,
     * divider and text are hidden together when its value is empty. The scroll restore is posted
     * so it runs after the dialog lays out its text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headerView, lineView;
                String value;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        value = trackInfoTitle;
                    } else {
                        value = getString(R.string.track_has_no_title);
                    }
                    textView.setText(value);
                }

                headerView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    value = trackInfoArtist;
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(value);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    value = trackInfoAlbum;
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(value);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    value = trackInfoYear;
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(value);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    value = trackInfoShoutcast;
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(value);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    value = trackInfoDescription;
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(value);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        // Starts the fetch for pendingTrackItem. Live streams use StreamInfoTask unless their uri
        // equals lastBadHtml, in which case an empty result is shown at once. Assets use
        // AssetInfoTask on a file descriptor, and all other tracks use RemoteInfoTask with the
        // uri.
        case DIALOG_DOWNLOADING:
            if (pendingTrackItem != null) {
                final AudioItem track = pendingTrackItem;
                if (track.type.isLiveStream()) {
                    if (isChangedHtml(track.uri)) {
                        pendingTrackItem = track;
                        StreamInfoTask.ResolveListener taskListener = new Radio248088_StreamInfoListener(this, track);
                        StreamInfoTask task = new StreamInfoTask(taskListener);
                        trackInfoTask = task;
                        task.execute(track.uri);
                    }
                    else {
                        showTrackInfo(track, TrackResult.empty());
                    }
                }
                else {
                    pendingTrackItem = track;
                    TrackInfoCallback taskListener = new Radio248088_TrackInfoListener(this, track);

                    if (track.isAsset()) {
                        trackInfoTask = new AssetInfoTask(taskListener);
                        try {
                            // The playlist folder prefixes the asset path.
                            String assetPath = track.uri;
                            // Example: folder "Radio248088/radio_playlist_838973_340820_248088"
                            // and uri "a.mp3" open
                            // "Radio248088/radio_playlist_838973_340820_248088/a.mp3"; a null or
                            // empty folder leaves the uri unchanged.
                            String trackFolder = (playlist != null) ? playlist.folder : null;
                            if (trackFolder != null && !"".equals(trackFolder)) {
                                assetPath = trackFolder + "/" + assetPath;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                            ((AssetInfoTask) trackInfoTask).execute(descriptor);
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the fetch is dropped and
                            // Radio248088_ShowItemInfo is posted for the track.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio248088_ShowItemInfo(this, track));
                            }
                        }
                    }
                    else {
                        trackInfoTask = new RemoteInfoTask(taskListener);
                        ((RemoteInfoTask) trackInfoTask).execute(track.uri);
                    }
                }
            }
            else {
                // Reached after recreation without a stored item. The progress dialog is closed
                // and a message is shown.
                if (handler != null) {
                    // With no stored item there is nothing to fetch, so Radio248088_TrackInfoError
                    // is posted.
                    handler.post(new Radio248088_TrackInfoError(this));
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the sound-type codes. On a grant the stored position is set as the
     * matching sound; a denial does nothing. The pending pair is cleared afterwards in every case,
     * including codes forwarded to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] result) {
        switch (reqCode) {
        case REQ_WRITE_ALARM_PERMISSION:
            if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionRequest, RingtoneManager.TYPE_ALARM);
            }
            break;
        case REQ_WRITE_NOTIFICATION_PERMISSION:
            if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionRequest, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQ_WRITE_RINGTONE_PERMISSION:
            if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionRequest, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        default:
            super.onRequestPermissionsResult(reqCode, permissions, result);
            break;
        }

        pendingPermissionType = -1;
        pendingPermissionRequest = -1;
    }

    /**
     * For expandable playlists it refreshes ads and asks the manager's stored status: EXPANDED
     * expands again, SAVED reloads with a one-day maximum age, and any other status leaves the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio248088_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
     * Marks that a configuration change is retaining state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the info dialog is showing;
     * otherwise the key is not written and onCreate's getInt falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        if (pendingTrackItem != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outBundle.putString("LastBad7Html", lastBadHtml);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);

        outBundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outBundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds with a START intent only if neither bound nor binding; BIND_AUTO_CREATE creates the
     * service if needed. The three receivers are registered once with LocalBroadcastManager, which
     * delivers only broadcasts sent within this app's process. refreshPlaybackUi does nothing here
     * until the connection supplies the service, and then runs again from onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.fennenix.maneledemanele.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fennenix.maneledemanele.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fennenix.maneledemanele.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.fennenix.maneledemanele.Radio248088.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fennenix.maneledemanele.Radio248088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fennenix.maneledemanele.Radio248088.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fennenix.maneledemanele.Radio248088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fennenix.maneledemanele.Radio248088.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds, unregisters the receivers and drops the cached title view and seek bar, so
     * the next start looks them up again and rewrites the title.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio248088_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A bgColor of -1 leaves the control background alone; readableBgColor goes to applyColors,
     * where -1 falls back to the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int readableBgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(readableBgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        super.setContentView(R.layout.audio_main);
    }

    //</editor-fold>

    //<editor-fold desc="Receivers">

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore broadcasts unless the service plays this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");
                intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTitleText(title);
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);

                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleString = intent.getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");
                if (titleString == null || titleString.length() == 0) {
                    titleString = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    // Clear the title while the service is stopped.
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            titleString = "";
                        }
                    }
                }
                setTitleText(titleString);
            }
            else if ("com.fennenix.maneledemanele.broadcast.ERROR".equals(action)) {
                String messageText = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
                if (messageText != null) {
                    setTitleText(messageText);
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
     * Collects the manager's results. On a load or expansion, isCurrentPlaylist and both modes are
     * computed before the playlist field is replaced, since afterwards the comparison would be
     * made against the new list; a service without a playlist counts as current. The new list is
     * then synced, shown and, if current, pushed to the service. NOT_LOADED falls back to
     * expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fennenix.maneledemanele.Radio248088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is the audio service playing this playlist?
                boolean isCurrentPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode currentShuffleMode = getPlaybackMode();

                Playlist loadedList = Radio248088_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    // Repeat mode comes from the saved REPEAT_MODE and shuffle mode from
                    // getPlaybackMode. The modes stored in the loaded file are not kept.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Writes the list back with the modes just applied; the expanded branch needs
                    // no call here, because the expand request asked the manager to save
                    // afterwards.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // Resumes the paused-state blinking, which the list swap and UI refresh do not
                    // restart.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.fennenix.maneledemanele.Radio248088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.fennenix.maneledemanele.Radio248088.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Is the audio service playing this playlist?
                boolean isCurrentPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode currentShuffleMode = getPlaybackMode();

                Playlist loadedList = Radio248088_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.fennenix.maneledemanele.Radio248088.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    // Only ERROR_EXPANDING needs action: it ends the refresh animation started by
                    // expandPlaylist.
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }
            }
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

    //</editor-fold>

    //<editor-fold desc="Nested Classes">

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio248088 activity;

        @Override
        protected Boolean doInBackground(Void... args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean hasWifi = NetworkState.isWifi();
                boolean hasConnection = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem activeTrack;
                    // Off this playlist, an empty track stands in as the active one, so isSameAs
                    // matches no playlist track.
                    if (samePlaylist) {
                        activeTrack = activity.audioService.getCurrentItem();
                    }
                    else {
                        // To avoid null checks, use an empty track.
                        activeTrack = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isActiveTrack = track.isSameAs(activeTrack);

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                // Example: on mobile data a completed file that is still on disk
                                // loses its completed mark, because keeping it requires both Wi-Fi
                                // and the file.
                                if (item.completed) {
                                    // A completed file counts only while on Wi-Fi and present on disk.
                                    if (!(hasWifi && activity.cachedFileExists(item.fileName))) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasWifi && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // Queued downloadable, non-live items are started whenever any
                                // connection exists; PLAYING or STREAMING records for anything
                                // other than the service's active track are set to STOPPED.
                                if (hasConnection && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isActiveTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The active track's record is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state the
                            // loop moves on without touching the record or the changed flag.
                            if (samePlaylist && isActiveTrack) {
                                // Set the real state of the active track.
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // No audio service.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.completed) {
                                    if (hasWifi && activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCompleted(uri, false);
                                }
                                else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasWifi && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only for a pass that finished uncancelled, reported a change and still has a
            // list view.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //</editor-fold>
}

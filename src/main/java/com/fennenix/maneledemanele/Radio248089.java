/*
 * Runs a radio-station screen that lists a playlist in a RecyclerView and drives AudioService by
 * sending it play, pause, stop, previous and next intents. onCreate either builds the playlist
 * from resource arrays at once or asks Radio248089_PlaylistManager to load or expand it. Those
 * results come back as local broadcasts to PlaylistManagerReceiver and pass through the manager's
 * static current-playlist slot. onStart binds the player service and registers three receivers,
 * and onStop unbinds and unregisters them. Context menu actions cover setting a ringtone (behind
 * WRITE_SETTINGS and storage permission steps), sharing, cache downloads and a track-info dialog
 * filled by background tasks.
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

public class Radio248089 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it with the
     * key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", restored in onCreate, and compared with the no_track string when playback
     * stops.
     */
    private String statusText;
    /**
     * Player service from the binder. It is null until playerConnection connects and is cleared
     * again in onDestroy, so callers either test it or go through isCurrentPlaylistPlaying, which
     * also requires it to be non-null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection. While the cache service is null, the context menu actions fall back
     * to start-service intents aimed at AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private Radio248089.CacheSyncTask cacheSyncTask;
    /**
     * Layout inflated for dialog 2 in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState, reset to 0
     * for a new dialog in showTrackInfo, and reapplied when onPrepareDialog shows a description.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. setTrackInfoFields writes them, onPrepareDialog shows
     * one section for each non-empty field, and they survive recreation through the instance state
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is non-null only between
     * a request and its result or failure, and it is saved as "GettingTrackInfo" so a recreated
     * screen reopens the info dialog path.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background info task currently running; cancelling dialog 3 or destroying the screen cancels
     * it.
     */
    InfoTask trackInfoTask;
    /**
     * Uri of the last stream whose info was shown, compared by isNewTrackInfoSource. It is
     * volatile so a write from another thread is seen on the UI thread, and it is stored under the
     * key "LastBad7Html".
     */
    volatile String lastTrackInfoSource;
    /**
     * True when the playlist comes through the playlist manager (load or expand) rather than being
     * built directly; onRestart and onStop act only in that case.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed once,
     * either by playerConnection or by setupRecyclerAdapter, whichever sees both a playlist and a
     * bound service first.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu, or null when the menu is not built or has no
     * refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was requested while refreshMenuItem was still null, so
     * onCreateOptionsMenu can start it once the item exists.
     */
    private boolean refreshBusy;
    /**
     * Whether the options menu keeps its refresh entry; it is set when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should be on screen. The dialog's OK and cancel handlers
     * clear it, and onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheBinding connectionTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means unset; onCreate replaces it with StationNames.getDefaultNameId, and the share code
     * passes it to StationNames.getName for the fallback text.
     */
    int accentColor = -1;
    /**
     * Ringtone kind and track waiting on a permission step: 1 ringtone, 2 notification, 3 alarm,
     * as in the switch of setAudioWithPermission. -1 means nothing is pending. The kind doubles as
     * the permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast created lazily by showToast and reused for each message.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and the title and time texts; applyToolbarColors
     * replaces it.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarIconColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect. serviceStarting
     * marks a bind already requested, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Gates for the context menu entries; the same flags are checked again in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Blink phase: the next timer tick shows the time view when true and hides it when false, then
     * flips the flag.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the constructing thread's looper, so posted runnables run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra. It stays -1 unless autoPlayOnStart holds,
     * and is reset to -1 once it has been handled.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to AudioService. On connect it shares the playlist with the service, refreshes the
     * now-playing views and performs the one pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The null checks further down allow serviceRef.get() to yield null here.
            Radio248089.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio248089.this.serviceBound = true;
            Radio248089.this.updateNowPlayingUi();
            // A service already paused on this playlist makes the time blink at once, just as a
            // later Paused broadcast would.
            if (Radio248089.this.audioService != null && Radio248089.this.isCurrentPlaylistPlaying()
                    && Radio248089.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio248089.this.startTimeBlink();
            }
            // If the service already has a non-empty playlist equal to this one, the screen adopts
            // the service's instance so list and service share one object. If the service has none
            // or an empty one, it gets this screen's playlist.
            if (Radio248089.this.playlist != null && Radio248089.this.audioService != null) {
                Playlist audioPlaylist = Radio248089.this.audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (Radio248089.this.playlist.isSamePlaylist(audioPlaylist)) {
                        Radio248089.this.playlist = audioPlaylist;
                        Radio248089.this.audioService.playerType = 3;
                        Radio248089.this.audioService.setAutoPlay(false);
                        PlaylistAdapter trackAdapter = (PlaylistAdapter) Radio248089.this.recyclerView.getAdapter();
                        if (trackAdapter != null) {
                            trackAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    Radio248089.this.audioService.setPlaylist(Radio248089.this.playlist);
                    Radio248089.this.audioService.playerType = 3;
                    Radio248089.this.audioService.setAutoPlay(false);
                }
                // Auto-play is allowed when the service is stopped, or paused on another playlist;
                // a pause on this playlist is left alone.
                boolean samePlaylist = Radio248089.this.playlist.isSamePlaylist(Radio248089.this.audioService.getPlaylist());
                boolean mayAutoPlay = Radio248089.this.audioService.isStopped()
                        || (Radio248089.this.audioService.isPaused() && !samePlaylist);
                // A specific track wins over plain auto-play. Launched with AutoPlayTrack=4 and a
                // stopped service, this plays track 4 and clears both flags; with a paused service
                // on this playlist it clears them without playing.
                if (Radio248089.this.autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        Radio248089.this.playTrack(Radio248089.this.autoPlayTrack);
                    }
                    Radio248089.this.autoPlayTrack = -1;
                    Radio248089.this.autoPlayOnStart = false;
                    return;
                }
                if (Radio248089.this.autoPlayOnStart) {
                    if (mayAutoPlay) {
                        Radio248089.this.playTrack(0);
                    }
                    Radio248089.this.autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio248089.this.serviceBound = false;
        }
    };

    /**
     * Binding to the audio cache service. On connect it selects the shared cache file
     * "audio_cache.dat" and then merges in this station's "Radio248089_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio248089.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio248089.this.cacheBound = true;
            Radio248089.this.audioCacheService.changeFile("audio_cache.dat");
            Radio248089.this.audioCacheService.loadAndMerge("Radio248089_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A lost cache binding also drops the pending connection task.
            Radio248089.this.cacheBound = false;
            Radio248089.this.connectionTask = null;
        }
    };

    // Toggles the current time view to make it blink while paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio248089.this.currentTimeView != null) {
                if (Radio248089.this.timeBlinkVisible) {
                    Radio248089.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio248089.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio248089.this.timeBlinkVisible = !Radio248089.this.timeBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and the current time once per second. It reposts itself only while
     * the service reports playing, so the loop ends on its own after a pause or stop. A position
     * of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio248089.this.audioService != null) {
                if (Radio248089.this.seekBar != null) {
                    int pos = Radio248089.this.audioService.getPosition();
                    if (pos != -1) {
                        Radio248089.this.seekBar.setProgress(pos);
                        Radio248089.this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        Radio248089.this.seekBar.setProgress(pos);
                        Radio248089.this.setCurrentTimeText("0:00");
                    }
                    if (Radio248089.this.audioService.isPlaying()) {
                        Radio248089.this.seekBar.postDelayed(Radio248089.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes through
                // the time view instead.
                int position = Radio248089.this.audioService.getPosition();
                if (position != -1) {
                    Radio248089.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Radio248089.this.setCurrentTimeText("0:00");
                }
                if (Radio248089.this.audioService.isPlaying()) {
                    Radio248089.this.currentTimeView.postDelayed(Radio248089.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. A title gets " (artist, album, year)" with the empty
     * parts dropped, and remote items get the uri appended. For example, title "Song", artist "A",
     * no album and year "1999" give "Song (A, 1999)". Without a title the uri alone is used. The
     * result is always wrapped in R.string.listening_to, even for a null item.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    title = title.length() > 0 ? title + " " : title;
                    title += audioItem.uri;
                }
                trackTitle = title;
            } else {
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Runs a ringtone request once WRITE_EXTERNAL_STORAGE is granted. Without the grant, the
     * request code is the ringtone kind (1, 2 or 3), which lets onRequestPermissionsResult pick
     * the ringtone type again. Pending values stay set across the request and are cleared once the
     * action runs or is refused.
     */
    private void setAudioWithPermission(int ringtoneType, int trackIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingPermissionTrack = trackIndex;
        // Without the permission the station asks for it,
        // with a rationale dialog first when the system asks for one.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Cancel and any other button clear the pending request; only OK
                                // keeps it for onRequestPermissionsResult.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Radio248089.this.pendingPermissionType = -1;
                                        Radio248089.this.pendingPermissionTrack = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio248089.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio248089.this.pendingPermissionType);
                                        return;
                                    default:
                                        Radio248089.this.pendingPermissionType = -1;
                                        Radio248089.this.pendingPermissionTrack = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio248089.this.pendingPermissionType = -1;
                                Radio248089.this.pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }
        // Maps the kind to the RingtoneManager type: 1 ringtone, 2 notification, 3 alarm; any
        // other value does nothing.
        switch (ringtoneType) {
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
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load "Radio248089_playlist.json". maxAgeMillis goes in
     * as MAX_AGE_MILLISECS (onCreate passes one day, 86400000 ms, or 0). The outcome comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent load = new Intent("com.fennenix.maneledemanele.Radio248089.PlaylistManager.action.LOAD", null,
                this, Radio248089_PlaylistManager.class);
        load.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio248089_playlist.json");
        load.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load);
    }

    /**
     * Ends a track info fetch with its result. The task and pending item are cleared at once, and
     * the dialog swap is posted to handler so removeDialog(3) and showDialog(2) run on the
     * handler's thread even when the caller is a background callback.
     */
    void showTrackInfo(final AudioItem item, final TrackResult trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio248089.this.removeDialog(3);
                    Radio248089.this.setTrackInfoFields(item, trackInfo);
                    Radio248089.this.trackInfoScrollY = 0;
                    Radio248089.this.showingTrackInfo = true;
                    Radio248089.this.showDialog(2);
                    Radio248089.this.isNewTrackInfoSource(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both this screen's playlist and the service's playlist object,
     * which may be the same one, and stores it as PLAYLIST_MODE. getPlaylistMode and the playlist
     * manager receiver read it back. A null or empty status, as the options menu passes, skips the
     * toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String status) {
        Playlist updatedPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            updatedPlaylist = audioService.getPlaylist();
        }
        if (updatedPlaylist != null) {
            updatedPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Same pattern for repeat mode: the service gets it through setRepeatMode, the local playlist
     * directly, and REPEAT_MODE in the audio preferences keeps it for the next load.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    // Fills the track info dialog texts from the item and its stream statistics
    private void setTrackInfoFields(AudioItem item, TrackResult info) {
        // info is compared by reference with TrackResult.empty(), so only that exact object means
        // "no stream info". Artist, album and year are always cleared, so onPrepareDialog hides
        // their rows.
        String shoutcast;
        // With stream stats, the title becomes the item title, two line separators, then the song
        // title, so "Radio X" and song "Foo" give three lines. The stats block has five lines:
        // online/offline status, current and unique listeners, peak, max and bitrate.
        if (info != null && info != TrackResult.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons, so callers tell OK from Cancel by the which argument; back
     * or outside-touch goes to cancelListener.
     */
    private void showConfirmDialog(String alertMessage, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(alertMessage).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows pause only when asked and the service holds this playlist; otherwise play is shown.
     * The buttons are looked up lazily because onStop and onCreate order can leave the fields
     * null.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean pauseVisible = showPause && isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (pauseVisible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (pauseVisible) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the cache
     * service's path for that name.
     */
    private boolean isCachedFilePresent(String localFilename) {
        return this.audioCacheService != null && localFilename != null && localFilename.length() > 0
                && new File(this.audioCacheService.getCachedPath(localFilename)).exists();
    }

    /**
     * A null url never counts as new. Any url differing from lastTrackInfoSource does, including
     * every url while that field is still null.
     */
    private boolean isNewTrackInfoSource(String url) {
        return url != null && !url.equals(this.lastTrackInfoSource);
    }

    /**
     * Parks the ringtone request and offers to open the system write-settings screen for this
     * package. That screen is started with request code 50, which onActivityResult watches to
     * resume the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio248089.this.pendingPermissionType = -1;
                                Radio248089.this.pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fennenix.maneledemanele"));
                                Radio248089.this.startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                Radio248089.this.pendingPermissionType = -1;
                                Radio248089.this.pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio248089.this.pendingPermissionType = -1;
                        Radio248089.this.pendingPermissionTrack = -1;
                    }
                });
    }

    // Hands the loaded playlist to the audio service, keeping the current track and state
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Hands a freshly loaded playlist to the service without losing its place. When the
        // service holds a playlist that does not match this screen's one but is the same playlist
        // as the loaded one, the current index carries over. If the service's index no longer
        // points at its current item, the item is looked up in the new list, first as an item and
        // then by uri. For example, an item playing at index 3 that sits at index 5 in the new
        // list sets index 5.
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.ensureInitialized();
                if (!audioPlaylist.matches((Object) this.playlist)) {
                    // A service playlist from another source is left untouched.
                    if (!audioPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = audioPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentTrackIndex),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentTrackIndex = loadedPlaylist.indexOf(currentTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The service's playback state is copied whenever it holds any playlist.
                loadedPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages are dropped; otherwise the single shared Toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means take it from the toolbar theme attribute. If that attribute resolves
     * to 0, the previous toolbarTextColor stays. The icon colour starts as the text colour and
     * becomes the theme's accent when a toolbar theme exists.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.toolbarTextColor = textColor;
            }
        } else {
            this.toolbarTextColor = textColor;
        }
        this.toolbarIconColor = this.toolbarTextColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.toolbarTextColor);
        }
        // Tints each control with SRC_IN so only the drawable's shape keeps its alpha and takes
        // the text colour.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarTextColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks are ordered: mounted external storage, a playlist, a valid index, not a live stream,
     * and telephony for the ringtone type only. Each failure shows its own long toast. Passing
     * them all starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int pos, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(pos)) {
                    audioItem = this.playlist.getItem(pos);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtone = new Intent(this, SetRingtoneService.class);
                    setRingtone.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtone.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    setRingtone.putExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtone);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up lazily, since onStop and onCreate can leave the field null.
     */
    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Makes track the current index, then asks the service to play it. The item comes from the
     * adapter, so nothing happens without an adapter or service. trackTitleView is cleared so the
     * next updateNowPlayingUi sets the title again. When not yet bound, the same intent is used to
     * bind and serviceStarting blocks a second bind in onStart.
     */
    private void playTrack(int track) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(track);
        }
        PlaylistAdapter trackAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = trackAdapter != null ? (AudioItem) trackAdapter.getItem(track) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent startServiceIntent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            startServiceIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", track);
            startService(startServiceIntent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(startServiceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * Updates statusText even when no title view exists, so the text survives into instance state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by setRingtone; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameResId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * Lower-cases "Radio", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist template (station folder, saved shuffle mode, repeat OFF, id set to
     * this class name) and places it in the manager's static slot. It then asks the manager to
     * expand it from the four track resource arrays and save it to the JSON file. Progress stays
     * up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.fennenix.maneledemanele.Radio248089.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio248089_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio248089/radio_playlist_838973_340820_248089";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Radio248089_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expand.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio248089_track_files);
        expand.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio248089_track_titles);
        expand.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio248089_track_descriptions);
        expand.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio248089_track_types);
        expand.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio248089_playlist.json");
        expand.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, keeping one adapter
     * for the RecyclerView. It scrolls to the "listIndex" stored by savePlaybackPosition, then
     * performs any pending auto-play.
     */
    private void setupRecyclerAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_radio248089));
        } else {
            PlaylistAdapter trackAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (trackAdapter != null) {
                trackAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play only runs once a service is bound. It starts when the service is stopped, or
        // paused while holding a different playlist. samePlaylist is true when the service
        // holds this same playlist. The flags are cleared so this happens only once.
        if (this.playlist != null && this.audioService != null) {
            // Unlike the connect path, handling a specific track here also clears autoPlayOnStart
            // at the end. With neither flag set the method returns early.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Preferences file shared under the AudioActivity name; shuffle and repeat modes are kept
     * here.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fennenix.maneledemanele.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Precedence: saved PLAYLIST_MODE, then this playlist's mode, then the service's mode, then
     * SEQUENTIAL. A saved name that is not a ShuffleMode constant would make valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences pref = getAudioPreferences();
        String savedMode = pref != null ? pref.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is) as listIndex, together with the
     * playlist's player state and current index. commit writes synchronously before onPause
     * returns.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this screen's playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The blinker may have left the time hidden, so it is forced visible after stopping.
     */
    private void stopTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android M there is no runtime write-settings grant, so writing always counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as a device
     * with telephony.
     */
    private boolean hasTelephony() {
        // getPhoneType returns PHONE_TYPE_NONE on devices without a radio, such as Wi-Fi-only
        // tablets.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present it expands its action view and clears refreshBusy. Without it,
     * refreshBusy stays true so onCreateOptionsMenu can start the progress later.
     */
    private void showRefreshProgress() {
        boolean busy;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            busy = false;
        } else {
            busy = true;
        }
        this.refreshBusy = busy;
    }

    /**
     * Zeroes the seek bar, found lazily, and resets the time text.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh action if present and always clears the pending flag.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshBusy = false;
    }

    /**
     * Acts only when the service holds this playlist. The title is rewritten only while
     * trackTitleView is null, which playTrack and onStop arrange. The progress loop is started one
     * second out when playing, and the play/pause buttons follow the playing state.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && isCurrentPlaylistPlaying()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPosition = this.audioService.getPosition();
                setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist is placed in the manager's static slot before SAVE is sent, since the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.fennenix.maneledemanele.Radio248089.PlaylistManager.action.SAVE", null,
                this, Radio248089_PlaylistManager.class);
        save.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio248089_playlist.json");
        Radio248089_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(save);
    }

    /**
     * Starts toggling the time view through the blink runnable; stopTimeBlink restores visibility.
     */
    private void startTimeBlink() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio248089_activity_title);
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
        // Class names of possible parent screens, read from the activity_000_classes array.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 comes back from the system write-settings screen. If writing is now
        // allowed and a request is parked, it is replayed, which may still lead on to the storage
        // permission. Otherwise the parked request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    setAudioWithPermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands over this playlist and starts the service's play action at the
                // current index, or at 0 when there is no playlist.
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent startServiceIntent = new Intent(this.audioService.getPlayAction(), null, this,
                                this.audioService.getClass());
                        startServiceIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX",
                                this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        startServiceIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                        startService(startServiceIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass()));
                    }
                    break;
                // When the service holds this playlist, the service moves to the previous track.
                // Otherwise only the local current index moves and the list is redrawn to show it.
                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this,
                                this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Mirrors prev, with a MANUAL advance when only the local index moves.
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this,
                                this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getPlaylistMode
                // reports.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    }
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or repeat mode
                // counts as OFF, so the first tap gives ONE_TRACK.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                            ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The group id chooses the action and the item id is the row position set when the menu
        // was built; an item id of -1 goes straight to super. Handled groups return true even when
        // a missing playlist or item stops the action.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        boolean analyticsEvent = false;
        switch (menuItem.getGroupId()) {
            // Ringtone, notification and alarm share one flow: without the write-settings grant
            // the user is first sent to the system screen, and otherwise the storage permission
            // step follows.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Shares describeNowPlaying for the chosen row as plain text; the station-name
            // fallback is used only when that text is empty.
            case 4:
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String describeNowPlaying = describeNowPlaying(audioItem);
                            String shareText = describeNowPlaying.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, this.accentColor))
                                    : describeNowPlaying;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            // Only stores the item and opens progress dialog 3; onPrepareDialog for id 3 chooses
            // and starts the info task.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    // Download-then-play needs a downloadable item that is not a live stream.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents distinct,
                        // since PendingIntent matching ignores extras and flag 0 would otherwise
                        // hand back an earlier intent with old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String cacheItemTitle = audioItem.title;
                        // The play intent carries the track index, player type, playlist id,
                        // manager action prefix, optional title and a pending playlist load. It is
                        // fired when the download completes.
                        Intent playIntent = new Intent("com.fennenix.maneledemanele.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio248089_PlaylistManager.getActionPrefix());
                        if (cacheItemTitle != null && !cacheItemTitle.isEmpty()) {
                            playIntent.putExtra("com.fennenix.maneledemanele.extra.TITLE", cacheItemTitle);
                        }
                        Intent loadIntent = Radio248089_PlaylistManager.createLoadIntent(this,
                                "Radio248089_playlist.json");
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playTrackResultPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (playTrackResultPendingIntent != null) {
                            // With a bound cache service the download starts directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true goes to AudioCacheService.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true,
                                        playTrackResultPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT",
                                        playTrackResultPendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEvent = true;
                            break;
                        }
                        // Without a PendingIntent, playback cannot follow the download, so the
                        // user is told and the event is consumed.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download without auto-play, under the same item conditions as group 11.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(audioItem.uri);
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
                break;
            // Cancel needs a bound cache service; with none the group falls through to return
            // true.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the row's track.
            case 14:
            case 15:
                playTrack(itemId);
                analyticsEvent = true;
                break;
            // Pause and stop (groups 16 and 17) act only when the row is the current track of the
            // playlist the service holds.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                    return true;
                }
                break;
            // Resets the stored progress to 0. For the current track of the service's playlist,
            // playback is stopped first. The list is redrawn only when a reset happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean reset = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Removes the row's file from the cache, directly or through a DELETE intent when the
            // cache service is unbound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFromCache(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        if (analyticsEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio248089_activity_title);
        // Inflates the radio controls into the stub; a null inflate result hides the stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The recycler view is required: the calls below and playTrack use it without a null
        // check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = StationNames.getDefaultNameId(this);
        }
        boolean showingTrackInfo;
        // Restores the dialog and refresh state written by onSaveInstanceState, using the same
        // keys. A pending info fetch forces the local showingTrackInfo true so the playlist
        // reloads at once below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastTrackInfoSource = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshBusy = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }
        boolean fromNotification;
        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play applies only to a fresh launch not coming from a notification, and a
            // requested track is kept only in that case.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        if (!this.autoPlayOnStart) {
            this.autoPlayTrack = -1;
        }
        // If the manager is not already loading or expanding, an expandable playlist is loaded
        // (the one-day max age becomes 0 when the info dialog is being restored). A fixed playlist
        // is built at once from the four resource arrays. If the manager is busy, its broadcast
        // will deliver the playlist and only the flags and progress are set here.
        if (!Radio248089_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio248089_track_types,
                    R.array.Radio248089_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // reload right away when the track info dialog is being restored
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio248089/radio_playlist_838973_340820_248089";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Radio248089_track_files,
                        R.array.Radio248089_track_titles, R.array.Radio248089_track_descriptions,
                        R.array.Radio248089_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                this.playlist = tracksBuilder.build();
                setupRecyclerAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio248089_track_types, R.array.Radio248089_track_files);
            }
            if (Radio248089_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys control the media volume on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 asks for the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info view, whose OK and cancel both clear showingTrackInfo. Dialog
        // 3 is an indeterminate progress shown while info loads; cancelling it aborts the task
        // only while one is running.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Radio248089.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio248089.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio248089.this.trackInfoTask != null) {
                            Radio248089.this.trackInfoTask.cancel(true);
                            Radio248089.this.trackInfoTask = null;
                            Radio248089.this.pendingTrackInfoItem = null;
                            Radio248089.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is either forced onto the toolbar with its own icon or removed.
        if (this.shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // Share stays on the toolbar instead of
                // the overflow.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only when needRefresh is set; a progress request made before
        // the menu existed is replayed here.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshBusy) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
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
        // Cancels any running info task so it no longer holds the screen's callbacks.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        switch (item.getItemId()) {
            // This screen has no current-track jump and always shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            // Saves the list position and then rebuilds the playlist from the resource arrays
            // through the manager.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;
            // Repeat options are consumed only when a playlist exists; otherwise they fall to
            // super.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                    break;
                }
                success = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                    break;
                }
                success = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                    break;
                }
                success = false;
                break;
            // Share text prefers the service's now-playing text, unless it is empty or the
            // no_track string, with the uri of a remote current item appended. Without a current
            // service track it describes the playlist's current item. The station name is the
            // fallback.
            case R.id.share: {
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeNowPlaying(this.playlist.getCurrentItem());
                }
                String shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, this.accentColor)) : nowPlaying;
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                success = true;
                break;
            }
            // Shuffle items change the mode without a toast, and success is false, so
            // super.onOptionsItemSelected still sees them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                success = true;
                break;
            default:
                success = false;
                break;
        }
        if (!success) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores list position and player state each time the screen leaves the foreground.
        savePlaybackPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on each showDialog call. For dialog 2, each of the five sections
        // (title, artist, album, year, stream stats, description) is shown only when its text is
        // non-empty. A missing title shows track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView dialogScrollView =
                                (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (dialogScrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; before layout there is nothing to scroll.
                            dialogScrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    dialogScrollView.scrollTo(0, Radio248089.this.trackInfoScrollY);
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
            // Dialog 3 chooses a fetch for the pending item. A live stream not yet shown gets a
            // StreamInfoTask. A stream already shown skips the fetch and shows the dialog with
            // TrackResult.empty(), so no stats appear. An asset gets an AssetInfoTask, and any
            // other item gets a RemoteInfoTask.
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfoSource(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio248089_StreamInfoListener(this, audioItem));
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackResult.empty());
                    return;
                }
                this.pendingTrackInfoItem = audioItem;
                TrackInfoCallback trackCallback = new Radio248089_TrackInfoListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackCallback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // Assets live under the playlist folder; an empty or missing folder uses
                        // the bare uri as the asset path.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio248089_ShowItemInfo(this, audioItem));
                        }
                        return;
                    }
                }
                RemoteInfoTask artworkTask = new RemoteInfoTask(trackCallback);
                this.trackInfoTask = artworkTask;
                artworkTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, the error runnable is posted instead.
            if (this.handler != null) {
                this.handler.post(new Radio248089_TrackInfoError(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone kind chosen in setAudioWithPermission, so 1, 2 and 3
        // map back to the three RingtoneManager types. A denial does nothing, and the parked
        // request is cleared in all cases.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When returning to a manager-driven playlist, an EXPANDED status triggers a fresh expand.
        // A SAVED status reloads from file with a one-day max age.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio248089_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match those read in onCreate. The dialog scroll is captured only while the
        // info dialog is showing, and the pending item only while a fetch runs.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastTrackInfoSource);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshBusy);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the player type preference each time the screen becomes visible.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting stops a second bind while the first connection is still pending. It is
        // cleared only in onStop after unbinding.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            // Binds with the START action and player type 3; the connection callback then shares
            // the playlist and handles auto-play.
            Intent startIntent = new Intent("com.fennenix.maneledemanele.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so a start without a stop does not register it twice.
        // LocalBroadcastManager delivers only broadcasts from this process.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.broadcast.STATE_CHANGED");
            filter.addAction("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED");
            filter.addAction("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED");
            filter.addAction("com.fennenix.maneledemanele.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fennenix.maneledemanele.Radio248089.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennenix.maneledemanele.Radio248089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennenix.maneledemanele.Radio248089.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennenix.maneledemanele.Radio248089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennenix.maneledemanele.Radio248089.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Refreshes the now-playing views, which is a no-op until the service is bound.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (this.playlistExpandable && !Radio248089_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Views are forgotten so the next updateNowPlayingUi and playback broadcasts look them up
        // again and rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColorInt, int toolbarTextColorInt) {
        // A swatch of -1 leaves the controls' background alone; the text colour, possibly -1 for
        // theme-derived, is always applied.
        if (swatchColorInt != -1) {
            this.toolbarColor = swatchColorInt;
            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(toolbarTextColorInt);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Uses the shared audio_main layout, into which onCreate inflates the radio controls.
        setContentView(R.layout.audio_main);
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
     * Handles playlist manager results. The loaded or expanded playlist is read from the manager's
     * static slot, then saved repeat and shuffle modes are applied, the service is synced and the
     * list rebuilt. A failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sameFilename = false;
            if ("com.fennenix.maneledemanele.Radio248089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before this.playlist is replaced, so it compares the service's
                // playlist with the screen's previous one; a service with no playlist also counts.
                // When true, the service gets the new playlist outright after the sync.
                if (Radio248089.this.audioService != null
                        && (Radio248089.this.audioService.getPlaylist() == null
                        || Radio248089.this.audioService.getPlaylist().isSamePlaylist(Radio248089.this.playlist))) {
                    sameFilename = true;
                }
                // A missing REPEAT_MODE defaults to OFF; a stored name that is not a RepeatMode
                // constant would make valueOf throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        Radio248089.this.getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = Radio248089.this.getPlaylistMode();
                // The manager hands the result over through a static slot rather than the intent.
                // Repeat comes from the saved REPEAT_MODE, and shuffle from getPlaylistMode.
                Playlist loadedPlaylist = Radio248089_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio248089.this.playlist = loadedPlaylist;
                    Radio248089.this.playlist.repeatMode = repeatMode;
                    Radio248089.this.playlist.shuffleMode = shuffleMode;
                    Radio248089.this.syncServicePlaylist(Radio248089.this.playlist);
                    Radio248089.this.setupRecyclerAdapter();
                    // A loaded playlist is written back to file, so the saved copy carries the
                    // modes just applied.
                    Radio248089.this.savePlaylist();
                    if (sameFilename) {
                        Radio248089.this.audioService.setPlaylist(Radio248089.this.playlist);
                        Radio248089.this.audioService.playerType = 3;
                    }
                    Radio248089.this.updateNowPlayingUi();
                    // A service paused on this playlist resumes the time blink after the reload.
                    if (Radio248089.this.audioService != null && Radio248089.this.isCurrentPlaylistPlaying()
                            && Radio248089.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio248089.this.startTimeBlink();
                    }
                }
                return;
            }
            if ("com.fennenix.maneledemanele.Radio248089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio248089.this.expandPlaylist();
                return;
            }
            // Same handover for an expanded playlist, without savePlaylist, since the expand
            // request carried SAVE_AFTER_EXPANDING. The refresh progress is hidden even when no
            // playlist arrived.
            if ("com.fennenix.maneledemanele.Radio248089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio248089.this.audioService != null
                        && (Radio248089.this.audioService.getPlaylist() == null
                        || Radio248089.this.audioService.getPlaylist().isSamePlaylist(Radio248089.this.playlist))) {
                    sameFilename = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        Radio248089.this.getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = Radio248089.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio248089_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio248089.this.playlist = loadedPlaylist;
                    Radio248089.this.playlist.repeatMode = repeatMode;
                    Radio248089.this.playlist.shuffleMode = shuffleMode;
                    Radio248089.this.syncServicePlaylist(Radio248089.this.playlist);
                    Radio248089.this.setupRecyclerAdapter();
                    if (sameFilename) {
                        Radio248089.this.audioService.setPlaylist(Radio248089.this.playlist);
                        Radio248089.this.audioService.playerType = 3;
                    }
                }
                Radio248089.this.hideRefreshProgress();
                return;
            }
            // Of the error statuses, only ERROR_EXPANDING needs action: it hides the refresh
            // progress started by expandPlaylist.
            if (!"com.fennenix.maneledemanele.Radio248089.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fennenix.maneledemanele.Radio248089.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio248089.this.hideRefreshProgress();
                            return;
                        default:
                            return;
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
     * Updates the player views from service broadcasts, but only while the service holds this
     * screen's playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio248089.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name an AudioService.PlaybackState constant, because
                // valueOf throws for anything else.
                String stateName = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");
                intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the now-playing title and pause button and zeroes progress.
                    // Stopped resets progress and clears the title unless it reads no_track.
                    // Playing restarts the progress loop through updateNowPlayingUi. Paused
                    // switches to play and blinks the time.
                    case Preparing:
                        if (Radio248089.this.audioService != null) {
                            Radio248089.this.setTrackTitle(Radio248089.this.audioService.getNowPlayingText());
                        }
                        Radio248089.this.updatePlayPauseButtons(true);
                        Radio248089.this.stopTimeBlink();
                        if (Radio248089.this.seekBar != null) {
                            Radio248089.this.seekBar.setProgress(0);
                        }
                        Radio248089.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Radio248089.this.resetProgress();
                        Radio248089.this.updatePlayPauseButtons(false);
                        Radio248089.this.stopTimeBlink();
                        if (Radio248089.this.statusText != null
                                && !Radio248089.this.statusText.equals(Radio248089.this.getString(R.string.no_track))) {
                            Radio248089.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio248089.this.updateNowPlayingUi();
                        Radio248089.this.updatePlayPauseButtons(true);
                        Radio248089.this.stopTimeBlink();
                        break;
                    case Paused:
                        Radio248089.this.updatePlayPauseButtons(false);
                        Radio248089.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so per-track indicators follow the service.
                RecyclerView.Adapter adapter = Radio248089.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seek position extras default to 0 and are shown as formatted time.
            if ("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio248089.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                    Radio248089.this.seekBar.setProgress(seekPosition);
                    Radio248089.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                Radio248089.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            // An empty or missing text shows no_track. A text arriving while the service is
            // stopped is blanked unless the title already reads no_track, so a stale title does
            // not return after stop.
            if ("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Radio248089.this.audioService != null
                            && Radio248089.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio248089.this.statusText != null
                            && !Radio248089.this.statusText.equals(Radio248089.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Radio248089.this.getString(R.string.no_track);
                }
                Radio248089.this.setTrackTitle(nowPlayingText);
                return;
            }
            // Error messages replace the title; TRACK_CHANGED needs nothing here.
            if (!"com.fennenix.maneledemanele.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fennenix.maneledemanele.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
                if (statusMessage != null) {
                    Radio248089.this.setTrackTitle(statusMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Screen whose playlist, cache service and player service the task reads in the
         * background.
         */
        Radio248089 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // These two network checks are taken once per run, not per item.
                boolean cacheAvailable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    boolean playlistIsCurrent = this.activity.playlist.isSamePlaylist(
                            this.activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service holds another playlist; the
                    // current-item branch below also requires playlistIsCurrent.
                    AudioItem currentItem = playlistIsCurrent
                            ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.completed) {
                                    if (!(cacheAvailable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setCompleted(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCompleted(path, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED item starts downloading when the device is connected,
                                // but only if it is downloadable and not a live stream. A PLAYING
                                // or STREAMING mark on any item that is not the service's current
                                // one becomes STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsCurrent || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; a stopped current item keeps the state set
                            // above.
                            if (playlistIsCurrent && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the completion checks run, and no play states
                    // change.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (this.activity.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.completed) {
                                    if (cacheAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setCompleted(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCompleted(path, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when a run that was not cancelled changed something.
            if (!isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

/*
 * Runs a radio screen that lists a playlist in a RecyclerView, drives playback through a bound
 * AudioService and keeps its controls in step with that service. The playlist comes from one of
 * two places: it is built at once from resource arrays, or, when expandable, it is loaded or
 * expanded by Radio247902_PlaylistManager and delivered through PlaylistManagerReceiver from that
 * manager's static current-playlist slot. onStart binds the service and registers three local
 * broadcast receivers, and onStop undoes all of it, so every service call checks audioService for
 * null. Context-menu actions for ringtone, notification and alarm sounds pass the chosen track
 * through pendingRequestCode and pendingItemIndex while the permission dialogs, settings screen
 * and permission results run. Track info runs in two steps: progress dialog 3 starts a background
 * task, and its listener calls showTrackInfo, which fills the fields that dialog 2 shows.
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
 * Acts as the click listener for the transport buttons and as both adapter callbacks;
 * refreshPlaylistView passes this activity to PlaylistAdapter for each role.
 */
public class Radio247902 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Shared by every instance of this screen; isParentReachable asks it with the "material" key
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentPolicy = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Starts at -1, meaning unset; onCreate replaces it with StationNames.getDefaultNameId, and
     * after that it is only passed to StationNames.getName to get the name used as fallback share
     * text.
     */
    int defaultColor = -1;

    /**
     * pendingRequestCode holds the menu group (1 ringtone, 2 notification, 3 alarm) and
     * pendingItemIndex the track position while permission dialogs, the system settings screen and
     * permission results run; -1 in either means nothing is pending, and each outcome path resets
     * both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Both start as white with alpha 0xdf; applyThemeColor overwrites them from the toolbar theme
     * or from the swatch text color.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    private int toolbarColor;
    private TextView trackTitleView;
    private TextView timeView;
    /**
     * Last text given to setTrackTitle; it is saved in instance state and restored in onCreate,
     * and receivers compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * audioServiceBound is true from onServiceConnected until onStop unbinds; audioServiceBinding
     * is set when a bind is requested so onStart does not issue a second bind while the first is
     * pending.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioService audioService;
    private Playlist playlist;
    private AudioCacheBinding cacheNotice;
    private boolean cacheServiceBound;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blinker tick, so the time label alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * URI of a stream for which isNewHtml returns false; dialog 3 then shows an empty result for
     * that URI instead of starting StreamInfoTask. It is saved and restored under the
     * "LastBad7Html" key, and volatile makes writes visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * trackInfoScrollY and the trackInfo strings below are the content of dialog 2;
     * onSaveInstanceState stores them and onCreate reads them back, so the dialog can be refilled
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Item whose info is being fetched; non-null at save time makes the next onCreate treat a
     * fetch as in progress and pass a max age of 0 to loadPlaylistService.
     */
    AudioItem trackInfoItem;
    InfoTask trackInfoTask;
    /**
     * True when the resource arrays describe a playlist that Radio247902_PlaylistManager must load
     * or expand; it decides whether onRestart and onStop talk to that manager.
     */
    private boolean playlistExpandable;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * autoPlayPending asks for track 0 to start once the service and playlist are both ready, and
     * autoPlayTrack names a specific track and wins over it; onServiceConnected and
     * refreshPlaylistView each consume them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set when the framework retains a non-configuration instance, meaning a configuration change
     * is under way, and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item; refreshItem is
     * that item, or null when it was removed or the menu does not exist yet.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * replays it once refreshItem is found.
     */
    private boolean startProgressWhenReady;

    /**
     * Callback for the AudioService bind made in onStart or playTrack; it reconciles this screen's
     * playlist with the one the service already holds and then runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; the result can still be null, which
            // is why later steps test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;

            // Syncs title, time and play/pause buttons with what the service is already doing
            // before the playlist is reconciled.
            updatePlaybackUi();

            // When the service is paused on this same playlist, the time label starts blinking as
            // it does after a Paused broadcast.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // An empty service takes this playlist. When the service already holds the same
            // playlist, this screen adopts the service's instance so both share one current index
            // and state, and the adapter is pointed at it. A different playlist in the service is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play may replace playback only when the service is stopped, or paused on
                // another playlist. For example, a service paused on this same list gives
                // canAutoPlay false, so the user's paused track is not restarted.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                // A specific track wins over the generic pending flag; both are cleared after this
                // single attempt whether or not playback started.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            audioServiceBound = false;
        }
    };

    /**
     * Callback for a bind to AudioCacheService; on connect it points the service at the shared
     * cache file, then merges this screen's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Runs in this order: changeFile with the shared name first, then loadAndMerge with
            // the per-screen file.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio247902_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheNotice is dropped together with the bound flag when the cache service goes
            // away.
            cacheServiceBound = false;
            cacheNotice = null;
        }
    };
    /**
     * Null until the cache connection completes; while it is null, the download, delete and
     * play-after-download actions start AudioCacheService with an intent instead of calling it
     * directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each tick sets the time label from blinkOn and then flips the flag, giving an on/off flash;
     * Paused starts it and Stopped, Preparing and Playing stop it and force the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the playback position once and reposts itself one second later only while the service
     * reports isPlaying, so the loop ends by itself on pause or stop. The seek bar is used as the
     * posting view when present, otherwise the time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position; the label then shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);

                        setTimeText("0:00");
                    }
                    // Reposting only during playback keeps at most one pending callback per second
                    // while playing and none otherwise.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the item id carries the track position; onContextItemSelected decodes both. Nothing is
     * added for an index the playlist rejects.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // A ringtone entry needs both the flag and a phone radio, since
                // setRingtoneFromPlaylist also refuses the ringtone type without telephony.
                if (canSetRingtone && hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (canSetNotification) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarm) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (canShare) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247902_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentPolicy.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted and a menu action is still
     * pending, the flow resumes at the storage-permission check; otherwise the pending pair is
     * discarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    checkPermissionAndSet(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and sends PLAY with the current index, or 0 without a
     * playlist, and player type 3. Pause and stop send the service's own actions. Prev and next go
     * through the service only when it holds this playlist; otherwise they just move the local
     * cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int controlId = v.getId();
            if (controlId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A null playlist sends index 0 so the extra is always present.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (controlId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (controlId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (controlId == R.id.prev) {
                // With the service on another list, the local cursor moves instead, which does not
                // disturb what the service is playing.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            else if (controlId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            else if (controlId == R.id.indicator_shuffle) {
                // Only SEQUENTIAL switches to SHUFFLE; any other mode, including shuffle, goes
                // back to SEQUENTIAL, and the choice is persisted by setPlaylistMode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (controlId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null playlist or null
                // mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF);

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
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Decodes the action from the group id and the track from the item id set in
     * onCreateTrackContextMenu; groups 11 to 19 drive cache and playback actions on a track. An
     * item id of -1, or an unknown group, goes to the superclass, and the return value reports
     * whether the item was consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem intentItem) {
        boolean handled = true;

        int index = intentItem.getItemId();
        // -1 marks an item without a track position.
        if (index != -1) {
            int type = intentItem.getGroupId();
            Intent intent = null;
            switch (type) {
            // Groups 1 to 3 share one path: when the app may already write system settings it goes
            // straight to the storage-permission check, otherwise it first sends the user to the
            // system settings screen and resumes in onActivityResult.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                if (canShare) {
                    // 0 means no error; the toast and the share intent are independent, so at most
                    // one of them happens.
                    int toastId = 0;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String nowPlaying = getNowPlayingText(item);

                            // When the built text is empty, the station name from StationNames
                            // stands in as the listened-to item.
                            if (nowPlaying.length() == 0) {
                                String appName = StationNames.getName(this, defaultColor);
                                nowPlaying = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            toastId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        toastId = R.string.error_no_playlist;
                    }

                    if (toastId != 0) {
                        Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // trackInfoItem must be set before showDialog(3), because onPrepareDialog for dialog 3
            // reads it to choose and start the fetch task.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Download-then-play: builds a PLAY intent for AudioService carrying the index, player
            // type 3, playlist id, manager action prefix, optional title and a PendingIntent that
            // reloads the saved playlist file, then hands a PendingIntent for it to the cache
            // service to fire after the download. Live streams and items that are not downloadable
            // are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so a new
                        // one does not match and reuse an earlier PendingIntent for the same
                        // service.
                        int requestCode = IdGenerator.next();

                        Playlist playlistToPlay = playlist;
                        String trackTitle = item.title;

                        intent = new Intent("com.fennenix.maneledemanele.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", index);
                        intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                        if (playlistToPlay != null) {
                            intent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID", playlistToPlay.id);
                        }
                        intent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio247902_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.fennenix.maneledemanele.extra.TITLE", trackTitle);
                        }
                        // The load intent lets the play intent rebuild the playlist from the saved
                        // JSON file when it runs.
                        Intent loadIntent = Radio247902_PlaylistManager.createLoadIntent(this,
                                "Radio247902_playlist.json");
                        intent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // With flags 0 an existing matching PendingIntent would be reused, which
                        // the fresh request code above avoids.
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, playIntent);
                            }
                            else {
                                intent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", item.uri);
                                intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
                                intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with autoplay off; live streams and items that are not downloadable
            // are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        }
                        else {
                            intent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", item.uri);
                            intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds this same playlist and the chosen row
            // is its current track, so a menu on another row cannot pause unrelated playback.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;

            // Resets the saved progress of the track to 0. When the row is the service's current
            // track, playback is stopped first; changed is true whenever a progress reset reached
            // the cache service, and only then is the list redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean thisList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    boolean changed = false;
                    if (thisList) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletion goes to the bound cache service, or as a DELETE intent when it is not
            // bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(item.uri);
                        }
                        else {
                            intent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(intentItem);
                break;
            }
        }
        else {
            handled = super.onContextItemSelected(intentItem);
        }

        return handled;
    }

    /**
     * Builds the controls and list, restores dialog and title state, decides auto-play, then
     * either builds the playlist now or asks the playlist manager for it; with no saved state and
     * no notification launch, auto-play is pending.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio247902_activity_title);

        // The controls layout is inflated into the stub; the stub is hidden if inflation yields no
        // view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps the id it declares itself.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not already held and wired only when found, so a
        // layout without a button does not crash here.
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

        // The recycler is required; with a fixed size, adapter content changes do not trigger a
        // new measure of the list itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first onCreate of this instance replaces the -1 marker.
        if (defaultColor == -1) {
            defaultColor = StationNames.getDefaultNameId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the fields written by onSaveInstanceState; a stored trackInfoItem means a fetch
        // was running, and a restored title is pushed to the view at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play happens only on a fresh launch that did not come from the notification;
        // example: a fresh start with AutoPlayTrack 2 keeps track 2 pending, while a recreation
        // after rotation has saved state, so both autoPlayPending and autoPlayTrack end up
        // cleared.
        boolean startedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from the notification returns to a running player, so starting a track there
        // would override it.
        autoPlayPending = savedInstanceState == null && !startedFromNotification;
        if (!autoPlayPending) {
            autoPlayTrack = -1;
        }

        // When the manager is idle, an expandable playlist is requested from it with a max age of
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 while track info is shown or being fetched;
        // any other playlist is built here from the resource arrays and shown at once.
        if (!Radio247902_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio247902_track_types,
                    R.array.Radio247902_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // needRefreshAction is set before the menu is built so the refresh item is kept.
                loadPlaylistService(showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                // Static playlist: files, titles, descriptions and types come from four parallel
                // resource arrays under the fixed asset folder, with shuffle from getShuffleMode,
                // repeat OFF, and the class name as id for isSamePlaylist checks.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio247902/radio_playlist_838973_340820_247902";
                Playlist.PlaylistExpander tracksExpander = expander.withResources(this,
                        R.array.Radio247902_track_files,
                        R.array.Radio247902_track_titles,
                        R.array.Radio247902_track_descriptions,
                        R.array.Radio247902_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();

                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, expandability is recomputed only on a fresh start; a
            // recreation keeps the restored value. If it is expanding, the refresh progress is
            // shown.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio247902_track_types,
                        R.array.Radio247902_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio247902_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentLayout);

        // Rotation is recorded only when a default display is available.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyThemeColor to take the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info, and both OK and cancel clear showingTrackInfo so it is not
     * reopened after recreation. Dialog 3 is the progress shown while info is fetched; cancelling
     * it stops the task and removes the dialog so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 2:
            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
            // fields and scroll view.
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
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
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Only acts while a task exists; showTrackInfo clears the task first, so a cancel
            // after the result has arrived changes nothing.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Pins the share action to the toolbar when enabled, and keeps the refresh item only when
     * needRefreshAction is set, storing it in refreshItem for start and stop of the progress view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // SHOW_AS_ACTION_ALWAYS keeps share on the bar instead of in the overflow.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // A progress request made before the menu existed is replayed now that refreshItem is
        // known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentLayout);
    }

    /**
     * Cancels a running info fetch and drops the service reference so later callbacks see no
     * service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items whose case leaves handled false, such as the shuffle entries, fall through to the
     * superclass; handled items return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeat;

        switch (item.getItemId()) {
        // This screen always answers with the no_current_track message.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // List position and player state are saved before the expand request replaces the
        // playlist.
        case R.id.refresh:
        {
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
        }
        break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        // Shuffle entries persist the mode without a message and leave handled false.
        case R.id.shuffle_mode_off:
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(mode, null);
            break;

        case R.id.shuffle_mode_on:
            mode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(mode, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeat = Playlist.RepeatMode.OFF;
                setRepeatMode(repeat, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeat = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeat, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeat = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeat, null);
                handled = true;
            }
            break;

        // Share text comes from the service's now-playing text when it has a current track, with
        // the URI appended for remote items; otherwise from the playlist's current item; otherwise
        // from the station name. For example, title text T and remote URI U give listening_to(T)
        // followed by a space and U.
        case R.id.share: {
            String statusText = "";
            // The no_track placeholder is never shared as a title.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    statusText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (statusText.length() > 0) {
                        statusText += " ";
                    }
                    statusText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // A current index of -1 means no selected track, so this branch is skipped.
                AudioItem currentTrack = playlist.getCurrentItem();
                statusText = getNowPlayingText(currentTrack);
            }

            // Empty text falls back to the station name so the share intent always carries
            // something.
            if (statusText.length() == 0) {
                String appName = StationNames.getName(this, defaultColor);
                statusText = getString(R.string.listening_to, appName);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, statusText);
            startActivity(intent);
            handled = true;
        }
        break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Saves scroll position and player state every time the screen leaves the foreground, and
     * resets configChanging.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        configChanging = false;
    }

    /**
     * For dialog 2, fills title, artist, album, year, stream and description; each section's
     * heading, divider and text are visible only when its field is non-empty, otherwise all three
     * are GONE. For dialog 3, starts the fetch suited to the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView;
                View lineView;
                // An empty or null title is shown as the track_has_no_title string.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    titleView.setText(title);
                }
                // Artist, album, year, stream and description repeat one pattern: visible with
                // text when the field has content, hidden as a group when it does not.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout; before that, scrollTo
                        // would have no content height to scroll within.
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
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Live streams use StreamInfoTask unless the URI matches lastBadHtml, which gives an
            // empty result at once. Assets are read through an AssetFileDescriptor. Anything else
            // goes to RemoteInfoTask. A missing item posts an error.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                boolean isRemote = item.type.isLiveStream();
                if (isRemote) {
                    // isNewHtml is false for a null URI or the recorded URI, and the empty result
                    // then skips the network task.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.ResolveListener callback = new Radio247902_StreamInfoListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {
                                item.uri
                        });
                    }
                    else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new Radio247902_TrackInfoListener(this, item);
                    // Asset paths are relative to the playlist folder; for folder f and uri a.mp3
                    // the opened path is f/a.mp3, and an empty or null folder leaves the uri as it
                    // is.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String path = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + '/' + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[] {
                                    afd
                            });
                        }
                        catch (IOException ioe) {
                            // When the asset cannot be opened, task and item are cleared and the
                            // item's own info is posted to the handler instead.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Radio247902_ShowItemInfo(this, item));
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {
                                item.uri
                        });
                    }
                }
            }
            else {
                // A missing item posts an error runnable to the handler.
                if (handler != null) {
                    handler.post(new Radio247902_TrackInfoError(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu types passed from checkPermissionAndSet; a grant applies
     * the matching RingtoneManager type to pendingItemIndex, and an empty or denied result does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromPlaylist(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromPlaylist(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromPlaylist(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending pair is cleared after every result, including ones passed to the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio247902_PlaylistManager.readStatus(this);
            // EXPANDED re-runs the expansion; SAVED reloads the saved file with the 86,400,000 ms
            // (one day) max age; other statuses leave the list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(24 * 60 * 60 * 1000);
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
     * Flags a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores dialog state, track info strings and refresh flags for onCreate; the dialog scroll
     * offset is read only while dialog 2 is showing, otherwise the last stored value is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // trackInfoScrollY is refreshed from the live scroll view here so onPrepareDialog can
        // restore it.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView  = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
     * Reads the player type preference, binds AudioService, registers the audio, ringtone and
     * playlist-manager receivers once each, and then syncs the controls; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read every start, so a change made elsewhere applies on return.
        streamType = PodcastPreferences.getPlayerType(this);
        // audioServiceBinding blocks a second bind while the first is still waiting for
        // onServiceConnected.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;

            // The START action with player type 3 identifies this screen's player;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.fennenix.maneledemanele.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop nulls the fields, so
        // each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.Radio247902.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennenix.maneledemanele.Radio247902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennenix.maneledemanele.Radio247902.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennenix.maneledemanele.Radio247902.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennenix.maneledemanele.Radio247902.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the bind completes, so it only has an effect when audioService is still set
        // from an earlier connection.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels cache syncing, unbinds, unregisters receivers, drops
     * cached views and stops the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding.
        if (playlistExpandable && !Radio247902_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared only after a completed bind; unbinding a connection that was
        // never bound would throw.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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

        // Clearing the cached title view makes updatePlaybackUi rewrite the title after the next
        // start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A toolbar color of -1 means no swatch color; otherwise it becomes the background of the
     * music controls. The text color is applied either way, and -1 there means the theme color is
     * used.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarActionBarColor,
                                        int actionBarTextColor) {
        // The controls background stays unchanged without a swatch color.
        if (toolbarActionBarColor != -1) {
            toolbarColor = toolbarActionBarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(actionBarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Always yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Before Android 6.0 (API 23) WRITE_SETTINGS is granted at install, so true is returned; from
     * API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean write = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            write = Settings.System.canWrite(this);
        }
        else {
            write = true;
        }
        return write;
    }

    /**
     * False when the cache service is unbound or the path is null or empty; otherwise checks that
     * the file exists at the location the service reports for that path.
     */
    private boolean isCacheFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Records the pending pair first so the permission callbacks know which track and type to
     * apply. Without storage permission it shows the rationale dialog or requests the permission;
     * with it, the sound is set at once and the pair is cleared.
     */
    private void checkPermissionAndSet(int type, int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;

        // The write-external-storage permission is needed in addition to write-settings before
        // SetRingtoneService is asked.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog requests the permission only on OK; cancel or dismiss clears
            // the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio247902.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else {
            // Menu types map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; other
            // values do nothing.
            switch (type) {
            case 1:
                setRingtoneFromPlaylist(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromPlaylist(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromPlaylist(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Places a playlist stub with folder, source, modes and id in the manager's static slot, then
     * sends EXPAND with the four resource array ids and the file to save to; progress stays shown
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fennenix.maneledemanele.Radio247902.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio247902_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio247902/radio_playlist_838973_340820_247902";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The stub must be in the static slot before the service starts, since the manager reads
        // it from there.
        Radio247902_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio247902_track_files);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio247902_track_titles);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio247902_track_descriptions);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio247902_track_types);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME",
                "Radio247902_playlist.json");
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // SAVE_AFTER_EXPANDING is true, so PLAYLIST_EXPANDED does not call savePlaylist itself.
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
     * scroll row, and then applies auto-play with the same rule as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio247902));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The row comes from savePlaybackState; 0 when nothing was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a bound service the auto-play fields stay set, so onServiceConnected can apply
        // them later.
        if (playlist != null && audioService != null) {
            boolean replacedPlaylist = false;
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                replacedPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !replacedPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                replacedPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !replacedPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With no auto-play pending, the return skips the flag reset below.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * With -1 the text color comes from the toolbar theme, and stays at its previous value when
     * the theme attribute does not resolve; any other value is used directly. tintColor is the
     * theme's accent color with textColor as fallback.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int themeId;
            int toolbarThemeAttr = R.attr.toolbar_theme;
            themeId = ThemeUtils.resolveAttr(this,
                    toolbarThemeAttr);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            textColor = themeColor;
        }

        // tintColor starts equal to textColor and keeps it when no toolbar theme resolves.
        tintColor = textColor;
        int themeId;
        int toolbarThemeAttr = R.attr.toolbar_theme;
        themeId = ThemeUtils.resolveAttr(this,
                toolbarThemeAttr);
        if (themeId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN paints the icon's opaque pixels in textColor and keeps its shape.
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Builds "title (album, artist, year)", followed by the URI for web items
    private String getNowPlayingText(AudioItem item) {
        // A null item gives an empty name, and an empty title falls back to the URI alone.
        // Example: title Song, album A, no artist, year 1999 gives Song (A, 1999). The result is
        // always wrapped in the listening_to string.
        String appName = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String itemTitle = item.title;
                boolean validAlbum = false;
                if (item.album != null && item.album.length() > 0) {
                    validAlbum = true;
                }
                String artist = "";
                boolean validArtist = false;
                if (item.artist != null && item.artist.length() > 0) {
                    artist = item.artist;
                    validArtist = true;
                }
                boolean validYear = false;
                String year = "";
                if (item.year != null && item.year.length() > 0) {
                    year = item.year;
                    validYear = true;
                }
                // Within the brackets the order is album, artist, year, joined by ", " and
                // skipping empty ones.
                if (validAlbum || validArtist || validYear) {
                    itemTitle += " (";
                    if (validAlbum) {
                        itemTitle += item.album;
                        if (validArtist) {
                            itemTitle += ", " + artist;
                        }
                        if (validYear) {
                            itemTitle += ", " + year;
                        }
                    }
                    else if (validArtist) {
                        itemTitle += artist;
                        if (validYear) {
                            itemTitle += ", " + year;
                        }
                    }
                    else if (validYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                String trackText = "";
                // For a remote item the URI follows the title after one space.
                if (item.isRemote()) {
                    if (itemTitle.length() > 0) {
                        trackText = itemTitle + " ";
                    }
                    itemTitle = trackText + item.uri;
                }
                appName = itemTitle;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                appName = item.uri;
            }
        }
        return getString(R.string.listening_to, appName);
    }

    /**
     * Sends LOAD with the file name and max age to the manager; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent intent = new Intent("com.fennenix.maneledemanele.Radio247902.PlaylistManager.action.LOAD", null,
                this, Radio247902_PlaylistManager.class);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME",
                "Radio247902_playlist.json");
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * False for a null URI or one equal to lastBadHtml; for example with lastBadHtml null, any
     * non-null URI is new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True when the service holds this same playlist, whether or not audio is currently playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, plus the player state name and
     * current index, in this screen's private preferences; nothing is stored before the layout
     * manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION (-1) appears when no row is completely visible and is saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the screen
                    // goes on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is set before SAVE is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fennenix.maneledemanele.Radio247902.PlaylistManager.action.SAVE", null,
                this, Radio247902_PlaylistManager.class);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME",
                "Radio247902_playlist.json");
        Radio247902_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A named preferences file, separate from getPreferences, holding PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fennenix.maneledemanele.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: saved preference, this screen's playlist, the service's mode, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences settings = getAudioPreferences();
        String savedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException if the stored name matches no mode.
        Playlist.ShuffleMode sm = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            }
            else if (audioService != null) {
                sm = audioService.getShuffleMode();
            }
            else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return sm;
    }

    // Hands the new playlist to the service, keeping its current track where both lists match
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service without a playlist simply
        // receives it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Initialization runs before the playlists are compared.
                Playlist.ensureInitialized();
                // When the service's list does not match this screen's playlist field and is not
                // the same playlist as the new one, the service keeps what it has.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it points at the item actually playing;
                    // otherwise the playing item is searched in the new list, first as an item,
                    // then by URI, and -1 means not found.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index the new list rejects leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state so its rows show the right
                // status.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Records the pending pair and asks the user to allow system-settings writes; OK opens the
     * system screen for this package with request code 50, handled in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // ACTION_MANAGE_WRITE_SETTINGS is the system screen where the user
                            // grants WRITE_SETTINGS to the package named in the data URI.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + "com.fennenix.maneledemanele"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and reads the pressed button from which; the cancel
     * listener covers back press and touch outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * One Toast is reused so a new message replaces the text on screen instead of queueing behind
     * it; null or empty text is ignored.
     */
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
     * The time label is looked up lazily and cached; text is dropped while it cannot be found.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Requires mounted external storage, a valid index and a track that is not a live stream; the
     * ringtone type also needs a phone radio. On success the item, folder and type go to
     * SetRingtoneService, whose answer arrives as a broadcast.
     */
    private void setRingtoneFromPlaylist(int index, int type) {
        String unableRes = null;
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type needs a phone radio.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String typeName = getRingtoneTypeName(type);
                        String outputFormat = getString(R.string.unable_to_set_live_stream, typeName);

                        Toast.makeText(this, outputFormat, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    unableRes = getString(R.string.error_could_not_get_selected_item);
                }
            }
            else {
                unableRes = getString(R.string.error_no_playlist);
            }
        }
        else {
            String typeName = getRingtoneTypeName(type);
            unableRes = getString(R.string.unable_to_set_no_external_storage, typeName);
        }

        if (unableRes != null) {
            Toast.makeText(this, unableRes, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings and throws for any other value;
     * callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int typeId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeId);
    }

    /**
     * statusText is updated even while the view cannot be found, so the title survives into saved
     * state.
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
     * Called from the info task listeners; the task and item are cleared at once, and the
     * remaining work is posted to the handler, which belongs to the thread that built the activity
     * (the main thread), because it touches dialogs and views.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        trackInfoItem = null;

        // Dialog 3 is removed before dialog 2 opens, so the progress view never stays over the
        // result.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastInfo = "";
                    // A real result adds the song title under the item title and builds the stream
                    // lines: online status, current and unique listeners, peak, maximum and
                    // bitrate, one per line; an empty result keeps only the item title.
                    if (result != null && result != TrackResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                    result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // online is an integer flag; any non-zero value shows the online status
                        // string.
                        shoutcastInfo = getString(result.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcastInfo += lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    }

                    // The description always comes from the playlist item, and the scroll resets
                    // to the top for a new dialog.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode and shows the message, if any.
     *
     * @param toName the new shuffle mode
     * @param message the message to show
     */
    private void setPlaylistMode(Playlist.ShuffleMode toName, String message) {
        // Applies the mode to this screen's playlist and to the service's playlist when there is
        // one, and persists it under PLAYLIST_MODE, which getShuffleMode reads first.
        if (playlist != null) {
            playlist.shuffleMode = toName;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = toName;
        }

        // commit persists synchronously, so an immediate getShuffleMode call sees the new value.
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", toName.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and on this screen's playlist, and persists it under
     * REPEAT_MODE, which PlaylistManagerReceiver applies to each newly loaded or expanded list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Defaults elsewhere treat a missing REPEAT_MODE as OFF.
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Acts only when the service holds this playlist: sets title and time from the service, starts
     * the one-second progress loop while playing, and switches the play and pause buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasCurrentTrack()) {
                    // The title is written only while the cached view is null, which happens after
                    // onStop or playTrack cleared it.
                    if (trackTitleView == null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int position = audioService.getPosition();
                    String text = "0:00";
                    if (position != -1) {
                        text = TimeFormatter.format(position);
                    }
                    setTimeText(text);

                    // The first progress tick is delayed by one second; progressUpdater reposts
                    // itself from then on.
                    if (audioService.isPlaying()) {
                        if (timeView != null) {
                            timeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else {
                    setTimeText("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Pause is shown only while playing this screen's playlist; play and pause are never visible
     * together.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the playlist cursor, reads the item through the adapter, and when the service exists
     * gives it the playlist and sends PLAY for that index; an index the adapter has no item for
     * does nothing further.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = (adapter != null ? (PlaylistAdapter) adapter : null);
        // A missing adapter yields no item and so no playback.
        AudioItem item = (playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view lets the next updatePlaybackUi write the new
                // track's title.
                trackTitleView = null;

                // When unbound, the same PLAY intent is used to bind, and onServiceConnected then
                // syncs the UI; when bound, the UI is synced at once.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Defaults to true when no TelephonyManager exists; PHONE_TYPE_NONE means the device has no
     * phone radio.
     */
    private boolean hasTelephony() {
        boolean telephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            telephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return telephony;
    }

    /**
     * Expanding the refresh item's action view shows the progress; before the menu exists the
     * request is remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, even when the menu does not exist yet.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from service broadcasts only while the service holds this playlist;
     * broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Read once per broadcast, before any branch acts.
            boolean playing = isPlaylistPlaying();
            if (playing) {
                if ("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");
                    int type = intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or names no PlaybackState.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                    // Stopped resets seek bar and time to zero, shows play, stops the blink with
                    // the label visible, and blanks the title unless it already shows the no_track
                    // placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayButtons(false);

                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The no_track placeholder stays so the stopped screen still shows it.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new track's title and the pause button and resets time
                    // to zero before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }

                        updatePlayButtons(true);

                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // Paused starts the blinking time label.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Playing refreshes the whole UI, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayButtons(true);

                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                    }

                    // Every state change redraws the list so the rows show the new playback
                    // status.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        int position = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);

                        setTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty title becomes the no_track placeholder; while the service is
                    // stopped, any other title is replaced by empty text unless the placeholder is
                    // already shown.
                    String trackTitle = intent.getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                    setTrackTitle(trackTitle);
                }
                else if ("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.fennenix.maneledemanele.broadcast.ERROR".equals(action)) {
                    // Errors are shown in the title area; a null message leaves the title
                    // unchanged.
                    String errorMessage = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    /**
     * Handles manager results: a loaded or expanded list replaces this screen's playlist, a
     * missing saved list triggers expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennenix.maneledemanele.Radio247902.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service has no playlist or holds the old
                // version of this one, meaning it should receive the new list.
                boolean replacedPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                // A loaded or expanded list starts with the saved repeat mode and the current
                // shuffle mode, whatever was saved with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over the list through its static slot; a null slot leaves
                // everything unchanged.
                Playlist temp = Radio247902_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    // The service gets the new instance only when it had no list or held this one,
                    // so playback of another playlist is not replaced.
                    if (replacedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.fennenix.maneledemanele.Radio247902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built again from the resource arrays.
                expandPlaylist();
            }
            else if ("com.fennenix.maneledemanele.Radio247902.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, except that no save follows and the refresh progress stops
                // at the end.
                boolean replacedPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist temp = Radio247902_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshPlaylistView();

                    if (replacedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress stops even when the manager slot was empty.
                stopRefreshProgress();
            }
            else if ("com.fennenix.maneledemanele.Radio247902.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fennenix.maneledemanele.Radio247902.PlaylistManager.broadcast.ERROR".equals(action)) {
                boolean stopRefresh = false;
                // valueOf throws if the status names no PlaylistStatus; only ERROR_EXPANDING stops
                // the refresh progress, and load or save errors change nothing here.
                String stateName = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefresh = true;
                        break;
                    default:
                        break;
                    }
                }
                if (stopRefresh) {
                    stopRefreshProgress();
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with cached files and the player's state for every
     * playlist item, off the main thread; the activity field must be set before execute. The
     * result tells whether anything changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by whoever creates the task; doInBackground reads the playlist and both services
         * through it.
         */
        Radio247902 activity;

        @Override
        protected final Object doInBackground(Object[] param) {
            int count;
            int i;
            String uri;
            boolean playing;
            boolean isCurrent;
            AudioItem currentItem;
            boolean modified = false;

            AudioItem item;
            CacheItem.CacheState state;
            CacheItem cacheItem;
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            else {
                // A completed mark is kept only when NetworkState.isWifi() is true and the file
                // exists; queued downloads start only when NetworkState.isConnected() is true.
                boolean cacheUsable = NetworkState.isWifi();
                boolean canDownload = NetworkState.isConnected();

                // With a service, each item's cache state is also matched against what is playing;
                // without one, only completion marks are checked.
                if (activity.audioService != null) {
                    playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item is the comparison
                    // target, so no row counts as current.
                    currentItem = (playing ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    count = activity.playlist.size();

                    for (i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Completed entries lose the mark when the file check fails;
                                // DOWNLOADED entries become completed when it passes and are reset
                                // to NONE when it fails.
                                if (cacheItem.completed) {
                                    if (!(cacheUsable && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                state = cacheItem.state;
                                // A QUEUED entry starts downloading when connected, unless the
                                // item is a live stream or not downloadable.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!playing || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on a row that is not the current
                                    // track of this playlist is stale and becomes STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while audio plays and
                            // PAUSED while paused, whether or not the cache service tracks it.
                            if (playing && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // The loop stops early once the task is cancelled; count is read once, so
                    // items added later are not visited.
                    count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.completed) {
                                    if (!(cacheUsable && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because AsyncTask passes results as Object.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task, or one that changed nothing, leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean modified = ((Boolean) result).booleanValue();
            if (!isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}

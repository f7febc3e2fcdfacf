/*
 * Shows a radio playlist in a list and drives playback of it through a bound AudioService, with
 * play, pause and stop controls, a time readout and a seek bar. The playlist is either built at
 * once from resource arrays or handed to the playlist manager service to load or expand, which
 * reports back through local PLAYLIST_* broadcasts. onStart binds the audio service and registers
 * three broadcast receivers, and onStop saves the playlist, unbinds and unregisters them. Pending
 * autoplay requests wait until both the playlist and the service exist, so either the connection
 * callback or setupTrackList may start the track. Context menus add track info dialogs, sharing,
 * sound setting behind permission checks, and cache download actions.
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
 * Activity for one radio playlist; it handles clicks on its own control buttons and receives track
 * clicks and context-menu requests from PlaylistAdapter rows.
 */
public class Radio247904 extends AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.OnTrackClickListener,
            PlaylistAdapter.OnTrackMenuListener {
    /**
     * Keys into the activity's own getPreferences file, written by savePlaybackState; of these
     * three, only PREF_LIST_INDEX is read back, by setupTrackList to restore the scroll position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills
     * or starts work for it every time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean defaultEnabled = true;

    /**
     * -1 means not yet resolved; onCreate fills it from StationNames.getDefaultNameId, and share
     * actions pass it to StationNames.getName when there is no track text.
     */
    int defaultAccentColor = -1;

    /**
     * Last text given to setTitleText, kept even while the title view is missing so
     * onSaveInstanceState can store it; the receivers compare it with the no_track string before
     * blanking the title.
     */
    private String trackInfoTitleText; // current status text
    /**
     * Fields shown by the track info dialog; showTrackInfo fills them on the main thread,
     * onPrepareDialog reads them, and they survive recreation through the SAVED_TRACK_INFO_*
     * bundle keys.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's description, captured in onSaveInstanceState and
     * restored by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each new
     * item.
     */
    int trackInfoScrollY;

    /**
     * Non-null while info for this item is being fetched; it is saved as a parcelable so a
     * recreated activity marks the info dialog for restoring, and it is cleared on success, cancel
     * or destroy.
     */
    AudioItem trackInfoItem; // item being processed for track info
    /**
     * Running info lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo when a result arrives.
     */
    InfoTask trackInfoTask;
    /**
     * The list this screen shows; the field may be swapped for the service's own instance in
     * onServiceConnected, or for the manager's current playlist when a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast arrives.
     */
    private Playlist playlist;

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; every control path checks
     * it for null because clicks and broadcasts can arrive before the service connects.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created with the activity on the main thread, so runnables posted to it touch dialogs and
     * views on that thread even when the poster runs elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * True while the track info dialog is up; the OK and cancel listeners clear it, and onCreate
     * uses it to force a fresh playlist load with a zero maximum age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Volatile so a write from another thread is seen by isNewBadUrl; it is also saved and
     * restored with the instance state.
     */
    volatile String lastBadUrl;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True when the resource track lists need the playlist manager to expand them; it picks
     * between loading and building in onCreate, and gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Whether or not we start displaying the progress indicator when the refresh action is
     * created
     */
    private boolean startProgressWhenReady;

    /**
     * Whether or not the refresh action should be created
     */
    private boolean needRefreshAction;

    /**
     * Whether the first track should be played once the audio service is connected
     */
    private boolean autoPlayFirst;

    /**
     * If non-negative, indicates the index of the track to play once connected to
     * AudioService
     */
    private int autoPlayTrack = -1;

    /**
     * Set when a non-configuration instance is retained and reset in onPause, so it is true only
     * between a retain and the next pause.
     */
    private boolean configRetained;

    /**
     * Refresh action from the options menu; its expanded action view serves as the progress
     * indicator, and it stays null until the menu is created or whenever refresh is removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Menu items may not exist yet when expansion starts in onCreate, so the request is parked in
     * startProgressWhenReady and onCreateOptionsMenu calls this again once refreshMenuItem is set.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a menu created later does not start
     * an indicator for expansion work that has already ended.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Starts a background expansion of the resource track lists: the expander settings are stored
     * as the manager's current playlist before the intent is sent, and the manager answers with
     * PLAYLIST_EXPANDED or an ERROR broadcast, both of which stop the indicator started at the
     * end.
     */
    private void expandPlaylist() {
        Intent expandIntent = null;
        expandIntent = new Intent("com.fennenix.maneledemanele.Radio247904.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio247904_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio247904/radio_playlist_838973_340820_247904";
        // Repeat mode starts as OFF here; the PLAYLIST_EXPANDED handler overwrites it with the
        // saved REPEAT_MODE preference before the list is used.
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id, the same id the non-expandable branch of
        // onCreate gives its directly built list.
        expander.id = getClass().getName();
        Radio247904_PlaylistManager.setCurrentPlaylist(expander.build());
        // Only resource ids travel in the intent; the manager resolves the arrays for files,
        // titles, descriptions and track types itself, and it writes the result to the named JSON
        // file.
        expandIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio247904_track_files);
        expandIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio247904_track_titles);
        expandIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio247904_track_descriptions);
        expandIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio247904_track_types);
        expandIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME",
                "Radio247904_playlist.json");
        expandIntent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshIndicator();
    }

    private CacheSyncTask cacheTask;

    private AudioCacheService cacheService;

    private AudioCacheBinding serviceHelper;

    private LocalBroadcastManager broadcastManager;

    private int backgroundColor;

    /**
     * Handles audio service broadcasts, but drops all of them unless the service is playing this
     * activity's playlist, so playback of another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }
            if ("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");
                intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    // Paused shows the play button and blinks the time; Playing refreshes the UI
                    // first, which reposts the once-a-second progress updater, then shows the
                    // pause button.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // On stop the time returns to 0:00 and the title is blanked, unless it already
                    // shows the no_track text, which is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (trackInfoTitleText != null && !trackInfoTitleText.equals(
                                getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // The pause button is shown while preparing, since updatePlayPauseButtons is
                    // passed true, so buffering can be cancelled; the seek bar and time start
                    // again from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Row views show playback state, so every state change rebinds the list;
                // recyclerView is assumed set, as onCreate assigns it before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition =
                            intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    intentAction)) {
                // An empty text becomes the no_track string; a non-empty text is replaced by blank
                // while the service is stopped and the title is not no_track, the same rule the
                // Stopped case applies.
                String comment = intent.getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");
                if (comment == null || comment.length() == 0) {
                    comment = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() ==
                           AudioService.PlaybackState.Stopped && trackInfoTitleText != null && !trackInfoTitleText.equals(
                        getString(R.string.no_track))) {
                    comment = "";
                }
                setTitleText(comment);
            } else if ("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED".equals(intentAction)) {

            } else if ("com.fennenix.maneledemanele.broadcast.ERROR".equals(intentAction)) {
                // Service errors are shown in the title slot; a broadcast without a message leaves
                // the title alone.
                String errorMessage =
                        intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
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
     * Non-null only between registration in onStart and unregistration in onStop; the null checks
     * in onStart stop a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.fennenix.maneledemanele.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Applies results from the playlist manager service: loaded or expanded playlists replace the
     * shown one, a failed load falls back to expansion, and an expansion error ends the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.fennenix.maneledemanele.Radio247904.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    intentAction)) {
                // Computed before the playlist field is replaced, so it tests the old list: the
                // service receives the new list only if it has none or was playing this screen's
                // list.
                boolean updateAudioService = audioService != null && (audioService.getPlaylist() ==
                                                                      null || audioService.getPlaylist()
                        .isSamePlaylist(playlist));
                // The repeat mode comes from the audio preferences, defaulting to OFF; a stored
                // name that is not an enum constant makes valueOf throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio247904_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: syncing first carries the service's current track into the
                    // new list, setupTrackList then rebinds the adapter and may run pending
                    // autoplay, and savePlaylist writes the result back to the JSON file.
                    syncWithServicePlaylist(playlist);
                    setupTrackList();
                    savePlaylist();
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The service state is shown again for the new list, and the time blinks again
                    // if playback is paused.
                    updatePlaybackUi();
                    if ((audioService != null) && isPlaylistActive() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.fennenix.maneledemanele.Radio247904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    intentAction)) {
                // No usable saved file, so the list is rebuilt from the resource arrays; the
                // expansion will answer with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.fennenix.maneledemanele.Radio247904.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    intentAction)) {
                // Same update as PLAYLIST_LOADED except that nothing is saved here, and the
                // indicator stops even when the manager returned no playlist.
                boolean updateAudioService = audioService != null && (audioService.getPlaylist() ==
                                                                      null || audioService.getPlaylist()
                        .isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio247904_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupTrackList();
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshIndicator();
            } else if ("com.fennenix.maneledemanele.Radio247904.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    intentAction)) {

            } else if ("com.fennenix.maneledemanele.Radio247904.PlaylistManager.broadcast.ERROR".equals(
                    intentAction)) {
                // Only ERROR_EXPANDING changes anything here, by ending the refresh indicator; a
                // missing status extra is ignored, and an unknown name makes valueOf throw.
                String status = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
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

    /**
     * Hands the given playlist to the audio service, keeping the service's current track if it
     * plays from the same playlist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list this does nothing; when the service has no playlist it
        // skips the index repair and just receives the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // matches is tested against the shown field, not the new list; when the service's
                // list differs from it, the service keeps its own list unless it is the same
                // playlist as the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the playing item;
                    // otherwise the playing item is looked up in the new list, first by equality
                    // and then by URI. Example: if the service plays the item at index 4 and the
                    // new list has one item inserted before it, indexOf gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(index),
                                audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's live state is copied into the list, so savePlaybackState and the
                // rows see the real player state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager to read the saved JSON file; maxAgeInMillis limits how old that file may
     * be, and the manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.fennenix.maneledemanele.Radio247904.PlaylistManager.action.LOAD", null,
                Radio247904.this, Radio247904_PlaylistManager.class);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247904_playlist.json");
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * The list to save is passed through the manager's static slot, so it must be stored there
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fennenix.maneledemanele.Radio247904.PlaylistManager.action.SAVE", null,
                Radio247904.this, Radio247904_PlaylistManager.class);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247904_playlist.json");
        Radio247904_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    private TextView timeCurrentView;
    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;

    /**
     * Rotation of the default display when onCreate ran; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Remembers a sound request while the user is away at a permission prompt or the system
     * settings screen; -1 means none. The request code (1 ringtone, 2 notification, 3 alarm) picks
     * the sound type, and pendingRingtoneType holds the track position taken from the context menu
     * item id.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission; the
     * permission is checked again rather than trusting resultCode, and the pending request resumes
     * only when it was granted.
     */
    @Override
    protected void onActivityResult(int requestCode,
            int resultCode,
            Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Ignores a null view and dispatches on the id of the clicked control.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view == null) {
            return;
        }

        int id = view.getId();
        // The service is handed this playlist before the play intent, so the track index refers to
        // this list; with no playlist, index 0 is sent.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            String message;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(mode, message);
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist mode the default
            // OFF is used, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : repeatModeDefault();
            String message;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            setRepeatMode(repeatMode, message);
        }
    }

    /**
     * The pause button is shown only while playing and the service is on this list; otherwise play
     * is visible. Buttons are looked up lazily because callers may run before or after the
     * controls are inflated.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service is playing the same
     * playlist; most broadcast handling depends on this.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(
                audioService.getPlaylist());
    }

    /**
     * Returns true only for a non-null URL that differs from lastBadUrl; null always gives false,
     * and lastBadUrl is only read here, never changed.
     */
    private boolean isNewBadUrl(String html) {
        boolean isNew;
        boolean hasValue = html != null;
        boolean isChanged = hasValue && !html.equals(lastBadUrl);
        isNew = isChanged;
        return isNew;
    }

    /**
     * False without a bound cache service or with a null or empty path; otherwise checks that the
     * cache service's path for it exists on disk.
     */
    private boolean isCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0
               && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * One listener serves both buttons and must switch on which; the cancel listener covers back
     * presses and touches outside the dialog.
     */
    private void showPermissionDialog(String messageText,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Android 6.0 and later make WRITE_SETTINGS a per-app switch checked at run time.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // On older devices, always true
        return true;
    }

    /**
     * Stores the pending request first so onActivityResult can resume it; OK opens the system
     * screen for this package with request code 50, and Cancel or dismissing the dialog clears it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                    int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fennenix.maneledemanele"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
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
     * Kept and reused so a new message replaces the one on screen instead of queueing another
     * toast.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are dropped without a toast.
     */
    private void showToast(String message) {
        if (message != null && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Radio247904.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Start values that applyThemeColors overwrites; accentColor is set to textColor first and
     * then to the toolbar theme's accent when that theme resolves.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * -1 means take the text color from the toolbar theme; if that attribute does not resolve, the
     * previous textColor is kept. The color tints the play, pause and stop icons and the title and
     * time text.
     */
    private void applyThemeColors(int _textColor) {
        if (_textColor == -1) {
            int defaultValue = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (defaultValue != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, defaultValue));
            }
        } else {
            textColor = _textColor;
        }
        accentColor = textColor;
        int defaultValue = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (defaultValue != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, defaultValue), textColor);
        }
        ImageView image;
        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Switches that decide which context menu entries appear; onContextItemSelected checks them
     * again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports no
     * phone, which blocks ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Validates before handing work to SetRingtoneService: external storage must be mounted, the
     * playlist and a valid track index must exist, the item must not be a live stream, and
     * ringtones need telephony. Each failure ends in a long toast, and getSoundTypeName throws for
     * a type other than ringtone, notification or alarm.
     */
    private void setAsSound(final int trackIndex, final int toWhat) {
        String error = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selected = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selected = playlist.getItem(trackIndex);
                }
                if (selected != null) {
                    if (selected.type.isLiveStream()) {
                        error = getString(R.string.unable_to_set_live_stream, getSoundTypeName(toWhat));
                    } else {
                        if (!hasTelephony() && toWhat == RingtoneManager.TYPE_RINGTONE) {
                            error = getString(R.string.unable_to_set_ringtone_on_wifi);
                        } else {
                            Intent intent;
                            // The sound is set by a separate service.
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", selected);
                            intent.putExtra(
                                    "com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra(
                                    "com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", toWhat);
                            startService(intent);
                        }
                    }
                } else {
                    error = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                error = getString(R.string.error_no_playlist);
            }
        } else {
            error = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(toWhat));
        }
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Flips on each blink tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkState = false;

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                        blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until the time view has been found; otherwise it stops the timer and forces the
     * time visible, so it cannot stay hidden after the pause ends.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once a second while it is playing, reposting itself on the seek bar or the
     * time view; it stops once isPlaying is false. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks the seek bar up again if onStop cleared it before zeroing it.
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
     * Updates the title, time and buttons from the audio service's state.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                // The now-playing text is set only when the title view reference is null, which
                // happens after onStop or playTrack clears it; otherwise broadcasts keep the title
                // current.
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                // The progress updater starts only while playing and once the time view exists.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The text is stored before the view lookup so it can be saved even when the layout has no
     * title view.
     */
    private void setTitleText(String text) {
        trackInfoTitleText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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

    /**
     * Builds the listening_to text: a title gets album, artist and year in brackets, with
     * whichever are present joined by commas. Example: title Song, album empty, artist Band, year
     * Y gives Song (Band, Y); a remote item then gets a space and its URI added. Without a title
     * the URI alone is used, and a null item yields an empty argument.
     */
    private String formatNowPlaying(AudioItem current) {
        String dynamicText = "";
        if (current != null) {
            String title = current.title;
            if (title != null && title.length() > 0) {
                String album = current.album;
                String artist = current.artist;
                String year = current.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                dynamicText = title;
                if (current.isRemote()) {
                    if (dynamicText.length() > 0) {
                        dynamicText += ' ';
                    }
                    dynamicText += current.uri;
                }
            } else {
                String url = current.uri;
                if (url != null && url.length() > 0) {
                    dynamicText = current.uri;
                }
            }
        }
        return getString(R.string.listening_to, dynamicText);
    }

    /**
     * Maps RingtoneManager type constants to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int which) {
        String name = null;
        switch (which) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }
        return name;
    }

    /**
     * With storage permission granted the sound is set at once and the pending request is cleared.
     * Otherwise a rationale dialog or a direct request follows, and the answer arrives in
     * onRequestPermissionsResult under the same request code. requestCode 1, 2 or 3 selects
     * ringtone, notification or alarm, and ringtoneType is the track position.
     */
    private void setRingtoneWithPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio247904.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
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
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // permission has been granted, continue as usual
            switch (requestCode) {
                case 1:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Codes 1 to 3 are this activity's sound requests, and the track position comes from
     * pendingRingtoneType stored before the request; a denied or empty result sets nothing. The
     * pending request is cleared in every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /** Whether the audio service is connected. */
    private boolean serviceBound;

    /**
     * Set as soon as bindService is called and reset in onStop, so onStart and playTrack do not
     * bind twice while a connection is pending.
     */
    private boolean bindRequested;

    /**
     * Takes the service from the binder, then shows its state; later steps still check
     * audioService for null.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null) && isPlaylistActive() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            // If the service already has a non-empty copy of this playlist, that instance becomes
            // the shown list so the rows follow its current index; if the service has no list or
            // an empty one, it receives this one. A non-empty different list is left playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Autoplay runs only when the service is stopped or paused on another list, so a
                // track already playing here is not restarted. An explicit track wins over
                // autoPlayFirst, and both flags are cleared, so autoplay happens at most once per
                // launch.
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistMatches);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        // Only the bound flag is cleared; the service field keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    /**
     * The cache service switches to the shared cache file and then merges this activity's own
     * cache file into it; the order of the two calls is kept.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.changeFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio247904_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceHelper = null;
        }
    };

    /**
     * Always OFF. Loaded or expanded playlists take the saved REPEAT_MODE instead.
     */
    private static Playlist.RepeatMode repeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to both the shown list and the service's list, since they may be different
     * objects, then saves it with a synchronous commit.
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
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the repeat mode through its setter, the shown list directly, and the
     * preference stores the enum name read back by PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Named preference file holding shuffle and repeat modes, separate from the activity's
     * getPreferences file used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fennenix.maneledemanele.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the player state
     * and current index; it runs from onPause and before a refresh, and does nothing before the
     * layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(android.content.Context.MODE_PRIVATE);
            if (pref != null) {
                android.content.SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        edit.putString(PREF_PLAYER_STATE, playlist.playerState
                                .name());
                        edit.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Requires the RecyclerView from onCreate; the adapter is created once and later only handed
     * the new playlist, and the saved scroll position is restored each time.
     */
    private void setupTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio247904);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending autoplay runs only when the service is stopped, or is paused on a different
        // playlist, so a track already playing from this list is not restarted. When audioService
        // is still null, both flags are kept for onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Sets the current index, then reads the item through the adapter; a null item, from a bad
     * index or missing adapter, stops here. With a service, it receives this playlist and a play
     * intent for the index, and the title reference is cleared so updatePlaybackUi reloads the
     * now-playing text.
     */
    private void playTrack(int which) {
        AudioItem selected;
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }
        selected = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selected = (AudioItem) adapter.getItem(which);
        }
        if (selected == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", which);
            startService(intent);
            trackTitleView = null;
            // If the connection dropped, the same play intent is used to bind again;
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Reconciles cache records for every playlist item in the background and returns true when any
     * record changed; activity must be assigned before execute, as the task reads it without a
     * check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Long, Boolean> {
        Radio247904 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // A completed record stays completed only on wifi with its file present; otherwise
                // it is marked incomplete. A DOWNLOADED record is promoted to completed under the
                // same test or reset to NONE.
                boolean wifi = NetworkState.isWifi();
                boolean connected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isCurrent =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    final int displayCount = activity.playlist.size();
                    for (int index = 0; index < displayCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String audioUrl = item.uri;
                            boolean sameAudio = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioUrl);
                                if (cacheItem.completed) {
                                    if (!(wifi && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setCompleted(audioUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setCompleted(audioUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(audioUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // While connected, queued downloadable items that are not live
                                // streams start downloading; a PLAYING or STREAMING record for an
                                // item other than the one now playing here becomes STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) &&
                                           (!isCurrent || !sameAudio)) {
                                    activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The playing item's record mirrors the service: STREAMING, PLAYING or
                            // PAUSED; in any other state the record is left as is.
                            if (isCurrent && sameAudio) {
                                AudioCacheService cacheService = activity.cacheService;
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setStatus(audioUrl, status);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; no playback states
                    // are written.
                    final int displayCount = activity.playlist.size();
                    for (int index = 0; index < displayCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String audioUrl = item.uri;
                            if (activity.cacheService.isTracked(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioUrl);
                                if (cacheItem.completed) {
                                    if (wifi && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCompleted(audioUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setCompleted(audioUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(audioUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the
     * RecyclerView is set up before any playlist reaches setupTrackList, and saved state is
     * restored before deciding between loading and building the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoreTrackInfo = false;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio247904_activity_title);

        // NO_ID keeps the inflated layout's own root id; if inflate yields nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(Radio247904.this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAccentColor == -1) {
            defaultAccentColor = StationNames.getDefaultNameId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            restoreTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(SAVED_LAST_BAD_7HTML);
            trackInfoItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            trackInfoTitleText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (trackInfoTitleText != null) {
                setTitleText(trackInfoTitleText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(SAVED_PLAYLIST_EXPANDABLE);
        }
        // if a track is selected, play it once connected
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // An AutoPlayTrack extra picks a track to start once connected, but only on a fresh
            // launch that did not come from the notification. Example: after a rotation
            // savedInstanceState is non-null, so both autoplay flags are off and nothing restarts.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = (savedInstanceState == null && !fromNotification);
        if (!autoPlayFirst) {
            autoPlayTrack = -1;
        }

        // While the manager is already busy, its later broadcast delivers the playlist; refresh
        // availability is decided only on a fresh launch, and the indicator starts only for
        // expansion, not for loading.
        if (Radio247904_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this,
                        R.array.Radio247904_track_types, R.array.Radio247904_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Radio247904_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
            // once loading/expanding is finished, playlist will be ready in
            // playlistReceiver
        } else {
            playlistExpandable = Playlist.isExpandable(Radio247904.this,
                    R.array.Radio247904_track_types, R.array.Radio247904_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // load playlist from disk, if possible
                loadPlaylist(showingTrackInfo || restoreTrackInfo ? 0 : 24 * 60 * 60 * 1000L);
            } else {
                // Lists that need no expansion are built right away from the resource arrays with
                // the same folder and id as expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio247904/radio_playlist_838973_340820_247904";
                Playlist.PlaylistExpander withResources = expander.withResources(
                        this,
                        R.array.Radio247904_track_files,
                        R.array.Radio247904_track_titles,
                        R.array.Radio247904_track_descriptions,
                        R.array.Radio247904_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = this.getClass()
                        .getName();
                playlist = withResources.build();
                setupTrackList();
            }
        }

        // Control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // remember the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's text color until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Called on creating option menu.
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater,
                menu,
                false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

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
     * Called when menu item is selected.
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
            handled = true;
        } else if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // Share what is playing now, or the current track of the playlist.
            String comment = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
                    comment = getString(R.string.listening_to, title);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isRemote()) {
                    if (comment.length() > 0) {
                        comment += ' ';
                    }
                    comment += current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem current = playlist.getCurrentItem();
                comment = formatNowPlaying(current);
            }
            if (comment.length() == 0) {
                comment = getString(R.string.listening_to, StationNames.getName(this,
                        defaultAccentColor));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, comment);
            startActivity(sendIntent);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.stop) {
            // Stop is sent only with a service; the item counts as handled either way.
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_LAST_BAD_7HTML = "LastBad7Html";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(SAVED_LAST_BAD_7HTML, lastBadUrl);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, trackInfoTitleText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio247904_PlaylistManager.readStatus(this);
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
        // Marks that a non-configuration instance was retained; onPause resets it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        sourceType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            // Bind to the service to get its state
            bindRequested = true;
            Intent intent = new Intent("com.fennenix.maneledemanele.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Listen for service state change broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter =
                    new IntentFilter("com.fennenix.maneledemanele.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.fennenix.maneledemanele.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.fennenix.maneledemanele.Radio247904.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.fennenix.maneledemanele.Radio247904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.fennenix.maneledemanele.Radio247904.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.fennenix.maneledemanele.Radio247904.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.fennenix.maneledemanele.Radio247904.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Update the user interface based on the current state of the player.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio247904_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Stop listening to broadcasts while the activity is in the background.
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
        if (trackTitleView != null) {
            trackTitleView = null;
        }
        if (seekBar != null) {
            seekBar = null;
        }
        stopRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            backgroundColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing.
    }

    /**
     * Runs every time a dialog is shown. The info dialog fills its title, falling back to
     * track_has_no_title, and hides each artist, album, year, stream status or description section
     * whose text is empty. The progress dialog starts the lookup that fits the item.
     */
    @Override
    protected void onPrepareDialog(int id,
            Dialog dialog) {
        View heading;
        View line;
        TextView contents;
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            contents = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (contents != null) {
                    contents.setText(trackInfoArtist);
                    contents.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (contents != null) {
                    contents.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            contents = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (contents != null) {
                    contents.setText(trackInfoAlbum);
                    contents.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (contents != null) {
                    contents.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            contents = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (contents != null) {
                    contents.setText(trackInfoYear);
                    contents.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (contents != null) {
                    contents.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            contents = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (contents != null) {
                    contents.setText(trackInfoShoutcast);
                    contents.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (contents != null) {
                    contents.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            contents = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (contents != null) {
                    contents.setText(trackInfoDescription);
                    contents.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog has laid out its description
                        // text.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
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
                if (contents != null) {
                    contents.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem savedItem = trackInfoItem;
            if (savedItem != null) {
                String url = savedItem.uri;
                // A live stream is queried only when its URL differs from lastBadUrl; otherwise
                // the dialog shows the item's own title and description with an empty result.
                if (savedItem.type.isLiveStream()) {
                    if (isNewBadUrl(url)) {
                        trackInfoItem = savedItem;
                        StreamInfoTask.ResolveListener callback = new Radio247904_StreamInfoListener(this, savedItem);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{url});
                    } else {
                        showTrackInfo(savedItem, TrackResult.empty());
                    }
                } else {
                    // Files and remote items share one callback; assets read an
                    // AssetFileDescriptor, and other items fetch by URL.
                    trackInfoItem = savedItem;
                    TrackInfoCallback callback = new Radio247904_TrackInfoListener(this, savedItem);
                    if (savedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            // Need the full asset name, including the playlist folder
                            String filename = url;
                            // Example: folder F with URL t.mp3 opens F/t.mp3; a null or empty
                            // folder leaves the URL as the asset name.
                            String trackFolder = (playlist != null) ? playlist.folder : null;
                            if (trackFolder != null && !"".equals(trackFolder)) {
                                filename = trackFolder + "/" + filename;
                            }
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // then clears the task state.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (final IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // Posted so the progress dialog is removed after the current
                                // showDialog call has finished. The info dialog then shows the
                                // title and description with every other field empty.
                                handler.post(new Radio247904_ShowItemInfo(this, savedItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{url});
                    }
                }
            } else {
                // With no saved item there is nothing to look up, so the error runnable is posted.
                if (handler != null) {
                    handler.post(new Radio247904_TrackInfoError(this));
                }
            }
        }
    }

    /**
     * Called with a lookup result; it clears the task state at once, then on the main thread
     * removes the progress dialog and opens the info dialog. A null result or the
     * TrackResult.empty() instance, compared by identity, shows only the item's title. Otherwise
     * the song title follows the item title after two line separators, and the status, listener,
     * peak, maximum and bitrate lines fill the stream section.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String property;
                    if (result == null || result == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        property = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle();
                        if (trackInfoTitle.length() > 0) {
                            trackInfoTitle = item.title + property + property + trackInfoTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(result.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + property +
                                             getString(R.string.metadata_current_listeners,
                                                     Integer.valueOf(result.currentListeners),
                                                     Integer.valueOf(result.uniqueListeners)) + property +
                                             getString(R.string.metadata_peak_listeners,
                                                     Integer.valueOf(result.peakListeners)) + property +
                                             getString(R.string.metadata_max_listeners,
                                                     Integer.valueOf(result.maxListeners)) + property +
                                             getString(R.string.metadata_bitrate,
                                                     Integer.valueOf(result.bitrate));
                    }
                    // Artist, album and year are always blank for these results; the description
                    // comes from the item.
                    trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    String url = item.uri;
                    isNewBadUrl(url);
                }
            });
        }
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
     * can reach its fields. Cancelling the progress dialog cancels the lookup and removes the
     * dialog, so the next show builds and prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        String message;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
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
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                message = getString(R.string.getting_track_info);
                progress.setMessage(message);
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Each entry's item id is the track position, so onContextItemSelected can find the track; the
     * group id selects the action. The ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu,
            int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selected = playlist.getItem(position);
            if (selected != null) {
                menu.setHeaderTitle(selected.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 is not a track and goes to the base class. Track info only stores the item and
     * shows the progress dialog, and onPrepareDialog starts the lookup.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(id);
                if (selected != null) {
                    selected.type.isLiveStream();
                    trackInfoItem = selected;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // The write-settings permission is handled first, and the storage permission follows
            // in setRingtoneWithPermission; request codes 1, 2 and 3 carry the sound type.
            case CONTEXT_MENU_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                return true;
            }
            // Shares formatted text for the chosen track, falling back to the station name; a
            // missing playlist or item shows a toast instead of sharing.
            case CONTEXT_MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    AudioItem selected = null;
                    Intent sendIntent = null;
                    String commentText = "";
                    if (playlist != null) {
                        selected = playlist.getItem(id);
                        if (selected != null) {
                            commentText = formatNowPlaying(selected);
                            if (commentText.length() == 0) {
                                commentText = getString(R.string.listening_to, StationNames.getName(
                                        this, defaultAccentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, commentText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            }
            // Builds a pending intent that plays this track in the audio service with the playlist
            // id and a load intent for the manager, then downloads the file with autoplay, through
            // the bound cache service or a DOWNLOAD intent. Live streams and items that cannot be
            // downloaded are skipped.
            case MENU_GROUP_CACHE_AUTOPLAY: {
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist serviceList = this.playlist;
                        String title = selectedItem.title;
                        Intent autoplayIntent = new Intent("com.fennenix.maneledemanele.audio.action.PLAY", null,
                                this, AudioService.class);
                        autoplayIntent.putExtra(
                                "com.fennenix.maneledemanele.extra.TRACK_INDEX", id);
                        autoplayIntent.putExtra(
                                "com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                        if (serviceList != null) {
                            autoplayIntent.putExtra(
                                    "com.fennenix.maneledemanele.extra.PLAYLIST_ID", serviceList.id);
                        }
                        autoplayIntent.putExtra(
                                "com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio247904_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            autoplayIntent.putExtra(
                                    "com.fennenix.maneledemanele.extra.TITLE", title);
                        }
                        Intent loadIntent =
                                Radio247904_PlaylistManager.createLoadIntent(this,
                                        "Radio247904_playlist.json");
                        autoplayIntent.putExtra(
                                "com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this,
                                requestCode, autoplayIntent, 0);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, playIntent);
                            } else {
                                final Intent intent = new Intent(
                                        "com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
                                intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(intent);
                            }
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG)
                                .show();
                        return true;
                    }
                }
                return true;
            }
            case MENU_GROUP_CACHE_DOWNLOAD: {
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(selectedItem.uri);
                        } else {
                            final Intent intent = new Intent(
                                    "com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            case MENU_GROUP_CACHE_CANCEL: {
                if (this.playlist != null && cacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(id);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;
            }
            // Play entries fall out of the switch to the analytics calls after it; every other
            // group returns from inside the switch.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_CACHE_PLAY: {
                playTrack(id);
                break;
            }
            // Pause and stop act only on the track that is current in the list the service is
            // playing.
            case MENU_GROUP_PAUSE: {
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            }
            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }
            // Resetting the current track stops playback first and then zeroes its saved position;
            // for any other track only the position is zeroed, which needs the cache service.
            case MENU_GROUP_CACHE_RESET_POSITION: {
                boolean setAdapter = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                        }
                        setAdapter = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(id), 0);
                        setAdapter = true;
                    }
                    if (setAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case MENU_GROUP_CACHE_DELETE: {
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(id);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(selectedItem.uri);
                        } else {
                            final Intent intent = new Intent(
                                    "com.fennenix.maneledemanele.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Cached title view; onStop and playTrack set it to null so the next lookup finds it again.
     */
    private TextView trackTitleView;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds radio_event from the lowercased type name.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247904_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Plays the selected audio item
     *
     * @param position index of the track in the playlist
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids that route context menu choices in onContextItemSelected; the track context groups
     * use 1 to 6 and the cache and playback groups use 11 to 19, so all of them fit one switch.
     */
    static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    static final int CONTEXT_MENU_GROUP_ALARM = 3;
    static final int CONTEXT_MENU_GROUP_SHARE = 4;

    /**
     * These groups are not added by onCreateTrackContextMenu; onContextItemSelected still handles
     * them, with the track position as the item id.
     */
    static final int MENU_GROUP_CACHE_AUTOPLAY = 11;
    static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    static final int MENU_GROUP_CACHE_CANCEL = 13;
    static final int MENU_GROUP_PLAY = 14;
    static final int MENU_GROUP_CACHE_PLAY = 15;
    static final int MENU_GROUP_PAUSE = 16;
    static final int MENU_GROUP_STOP = 17;
    static final int MENU_GROUP_CACHE_RESET_POSITION = 18;
    static final int MENU_GROUP_CACHE_DELETE = 19;
}

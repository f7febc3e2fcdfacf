/*
 * Radio playlist screen: it shows the station list, drives a bound audio service through intents,
 * and keeps its play, pause, stop, title and time views in step with that service's local
 * broadcasts. onCreate either builds the playlist directly from resource arrays or asks the
 * playlist manager service to load or expand it; the answer comes back to PlaylistManagerReceiver,
 * which swaps the playlist in, syncs it with the service and redraws the list. onStart binds the
 * audio service and registers three local receivers, and onStop undoes both, so they exist only
 * while the screen is visible. Track details go through two managed dialogs: a progress dialog
 * whose preparation starts a metadata task, then an info dialog filled from the trackInfo fields.
 * Setting a track as a ringtone, notification or alarm sound keeps the choice in
 * pendingRequestCode and pendingTrackIndex while the write-settings screen and the storage
 * permission request run.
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

public class Radio247897 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Ids for the managed dialog calls: showDialog builds a dialog through onCreateDialog once per
     * id, and onPrepareDialog runs on each showing. The info dialog only displays the stored
     * trackInfo fields. The progress dialog's preparation is what starts the metadata lookup, and
     * removeDialog discards it so the next showing is built fresh.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to retry the
     * pending sound assignment. It must not collide with 1, 2 and 3, which are used as runtime
     * permission request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    // Player type handed to the audio service by this activity.
    private static final int PLAYER_TYPE = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key changed on one
     * side only silently loses that value after the activity is recreated.
     */
    private static final String SAVED_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String SAVED_LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SAVED_GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESC_KEY = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String SAVED_REFRESH_ANIMATING_KEY = "StartProgressWhenActionReady";
    private static final String SAVED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT_KEY = "StatusText";

    private static boolean enabled = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent can be
     * reached with the "material" argument.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set by audioConnection and cleared in onDestroy; it is null until the bind completes, which
     * is why the methods below test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Assigned when cacheConnection connects; the context-menu download, cancel and delete actions
     * call it directly when set and otherwise fall back to starting the cache service with an
     * intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the visible screen.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view, and both skip their work while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, saved across recreation and applied by a posted
     * scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for new details.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. Non-null means a lookup is running, so
     * onSaveInstanceState stores it and onCreate treats its presence as an unfinished lookup.
     */
    AudioItem selectedItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    InfoTask metadataTask;
    /**
     * Compared with a live stream's uri in differsFromLastBadHtml; when equal, the stream lookup
     * is skipped and an empty result shown. Being volatile, a write from another thread is seen by
     * the UI thread.
     */
    volatile String lastBad6Html;
    /**
     * True when the resource arrays hold tracks that need expanding; it decides whether the
     * playlist goes through the manager service (load, save, expand) or is built directly in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both a playlist and the service exist; cleared after
     * the first attempt, whether or not playback started.
     */
    private boolean autoPlayPending;
    private boolean retainedOnConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only while the menu keeps the refresh item; null when needsRefreshAction removed it or
     * before the menu exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu was built; onCreateOptionsMenu
     * replays it, and the value is saved across recreation.
     */
    private boolean refreshAnimating;
    private boolean needsRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheBinding positionTicker;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starts at -1 and is filled in onCreate from StationNames.getDefaultNameId; the share actions
     * pass it to StationNames.getName for their fallback text.
     */
    int defaultColor = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track kept while the settings screen or
     * permission dialogs are up; -1 means nothing pending, and each path resets both after one
     * attempt.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, with its text replaced on each showToast call.
     */
    private Toast toast = null;
    /**
     * Defaults until applyToolbarTheme replaces them with colors resolved from the toolbar theme
     * or the palette swatch.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * audioBound follows the connection callbacks; bindRequested stops onStart from binding again
     * between bindService and onServiceConnected. onStop clears both after unbinding.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * Gates for the context menu: each both adds its entry in onCreateTrackContextMenu and is
     * checked again in onContextItemSelected. As initialised here, only sharing is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Current phase of the pause blink; flipped on each blinker tick.
     */
    private boolean timeTextHidden = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from showTrackInfo
     * and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, -1 for none; it takes precedence over
     * autoPlayPending and is discarded in onCreate unless auto-play is allowed.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * On connect it takes the service instance, refreshes the controls, reconciles playlists
     * (adopting the service's copy of the same playlist, or handing ours over when the service has
     * none), and then makes the single pending auto-play attempt.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder wraps a reference to the service; get() may return null, which the null
            // tests that follow allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            isTimeTextEnabled();
            refreshPlaybackUi();

            // A service already paused on this playlist gets the blinking time text straight away,
            // matching what the Paused broadcast would have done.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // While the playlist is still loading through the manager service, playlist is null
            // and reconciliation is left to PlaylistManagerReceiver.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // Adopt the service's playlist if it is the same one.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // Using the service's own instance lets index and state changes the
                        // service makes appear in the list without another handover.
                        playlist = audioPlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // No playlist in the audio service yet, so hand ours over.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();

                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: service stopped gives true; paused on another playlist gives true;
                // paused on this playlist gives false, so a user's pause is kept; playing gives
                // false.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && playing == false);
                // An explicit index wins over autoPlayPending; both flags are cleared even when
                // canAutoPlay is false, so auto-play is attempted at most once.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // bindRequested stays true here, so onStart does not issue another bindService while
            // this binding is still registered.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Switches the cache service to the shared cache file, then loads this screen's own
            // cache file and merges it in, in that order.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio247897_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The position ticker depends on the cache service, so it is dropped together with the
            // connection.
            cacheBound = false;
            positionTicker = null;
            isCachingEnabled();
        }
    };

    // Toggles the elapsed time text to make it blink.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // INVISIBLE rather than GONE keeps the view's space in the layout, so the controls row
            // does not shift on each blink.
            if (timeCurrentView != null) {
                if (timeTextHidden) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeTextHidden = !timeTextHidden;
            }
        }
    });

    /**
     * Polls the service once a second while it plays; it reposts itself only when isPlaying is
     * true, so pause or stop ends the loop without explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet; the bar is still given the value
                    // (setProgress clamps it to the bar's range) and the text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // With a seek bar present, the bar's message queue carries the next tick.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the text is updated; setTimeText looks up
                // timeCurrentView first, so the view is fetched before it is used to post the next
                // tick.
                isTimeTextEnabled();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Fixed settings for this screen, each returning a constant.
     */
    private static boolean isRefreshSuppressed() {
        return false;
    }

    private static boolean isTimeTextEnabled() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Always false, so each setAutoPlay(isCachingEnabled()) call passes false.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Fallback used when the REPEAT_MODE preference holds no value; its name() is the default
     * passed to getString.
     */
    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share or status line from an item's metadata, then wraps it in the listening_to
     * string, so the result is that template even when the text is "" (null item, or no title and
     * no uri).
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist and year is
                // non-empty. Example: title "Song", album empty, artist "A", year "1999" gives
                // "Song (A, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    String text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    title = text + ")";
                }
                // Remote items carry their address after the title, separated by one space, so a
                // shared message also names the stream.
                if (item.isRemote()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlayingText = title;
                }
            } else {
                // Without a title the uri alone is used, or "" when the uri is null or empty.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Type 1, 2 or 3 picks ringtone, notification or alarm. The same numbers serve as the
     * permission request codes, so onRequestPermissionsResult can map a grant back to its type.
     * Without storage permission this returns early after showing a rationale or requesting it,
     * and the work continues in that callback; with it, the sound is set at once.
     */
    private void setTrackAsSound(int type, int trackIndex) {
        // Stored first so the rationale dialog's listener and the permission callback can read
        // them later.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, so the result
                                        // lands in the matching case 1 to 3 of
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio247897.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel or any other button drops the pending request so
                                        // stale values cannot be replayed by a later callback.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            // No rationale needed: the system dialog is requested directly, with the type as its
            // request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        switch (type) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request has been handled directly here, so nothing stays pending.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the age limit. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver. onCreate passes 0 while track info is shown or being fetched and a
     * day otherwise; onRestart passes a day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fennenix.maneledemanele.Radio247897.PlaylistManager.action.LOAD", null, this,
                Radio247897_PlaylistManager.class);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247897_playlist.json");
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills and opens the info dialog for a finished lookup. Clearing metadataTask and
     * selectedItem first means onSaveInstanceState no longer stores the item as in progress and
     * the progress dialog's cancel listener does nothing.
     */
    void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
        metadataTask = null;
        selectedItem = null;

        if (handler != null) {
            // The dialog work is posted to the UI-thread handler, since removeDialog and
            // showDialog must run on that thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not only dismissed, so its next use is built
                    // fresh by onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    populateTrackInfo(item, trackResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist (they may be different
     * objects), then stores its name under PLAYLIST_MODE, which getShuffleMode reads before
     * anything else. commit writes synchronously. A null or empty message changes the mode without
     * a toast, as the options menu does.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode and the local playlist through its field; the
     * stored REPEAT_MODE name is what PlaylistManagerReceiver applies to each playlist it
     * receives.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * With a result that is not the TrackResult.empty() instance (compared by reference), the
     * title becomes the item title, two line breaks and the song title when the result has one,
     * and the stats text lists online or offline state, current and unique listeners, peak,
     * maximum and bitrate, one per line. Otherwise only the item title is kept and the stats text
     * is empty.
     */
    private void populateTrackInfo(AudioItem item, TrackResult trackResult) {
        String shoutcastText;
        if (trackResult != null && trackResult != TrackResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackResult.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackResult.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(trackResult.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackResult.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackResult.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackResult.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and touches outside.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    /**
     * Play and pause are shown exclusively: pause appears only when progress is true and the
     * service is playing this playlist. While another playlist plays, this screen shows play.
     */
    private void updatePlayPauseButtons(boolean progress) {
        boolean playing = progress && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a connected cache service, a non-empty path, and the file the service maps
     * that path to existing on disk.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * False for a null address or one equal to lastBad6Html; while lastBad6Html is null, any
     * non-null address counts as different.
     */
    private boolean differsFromLastBadHtml(String address) {
        return address != null && address.equals(lastBad6Html) == false;
    }

    /**
     * Used when canWriteSettings is false. The positive button opens the system write-settings
     * screen for this app's package, and its result reaches onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS with the pending values still set.
     */
    private void requestWriteSettingsForSound(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fennenix.maneledemanele"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Brings a newly loaded playlist in line with the one the audio service is playing.
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist differs from the current one, the current position
                // is carried over only if the new playlist is the same playlist as the service's;
                // otherwise the method returns without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the service's
                    // current item; otherwise that item is looked up in the new playlist, first as
                    // an item, then by uri. Example: index 4, but the current item now sits at 6
                    // after a reload, so 6 is used.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets the list rows show whether the current track is
                // playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service holds no playlist, so a freshly loaded playlist is
            // handed over in that case too.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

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
     * -1 means resolve the text color from the toolbar_theme attribute; if that attribute is
     * absent, the previous toolbarTextColor stays. The accent color is derived from the same
     * themed context, with the text color as its fallback. The result tints the play, pause and
     * stop icons and colors the title and time text.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }
        toolbarAccentColor = toolbarTextColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarTextColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and telephony present when a ringtone is asked for. Each failure shows a long
     * toast and returns; success starts SetRingtoneService with the item, the playlist folder and
     * the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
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
     * Moves the local current index, then only when the adapter has an item at that index and the
     * service exists: hands the playlist over, switches auto-play off and sends a play intent with
     * the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", index);
            startService(intent);

            // Make refreshPlaybackUi recalculate the track title.
            trackTitleView = null;

            if (audioBound == false) {
                bindRequested = true;
                // When not bound, the same play intent is used to bind; the UI refresh then
                // happens in onServiceConnected instead of here.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * statusText keeps the last title for the saved state and for the no_track comparisons in the
     * broadcast handlers.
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
     * Maps a RingtoneManager type to its display label; any other value throws, and setAsRingtone
     * only passes the three handled types.
     */
    private String ringtoneTypeLabel(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Builds a playlist template (folder, automatic source, saved shuffle mode, repeat off, this
     * class name as id), stores it as the manager's current playlist, and starts EXPAND with the
     * ids of the four track resource arrays. The manager is asked to save after expanding, and the
     * refresh spinner runs until PLAYLIST_EXPANDED or an ERROR broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fennenix.maneledemanele.Radio247897.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio247897_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio247897/radio_playlist_838973_340820_247897";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio247897_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247897_track_files);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247897_track_titles);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247897_track_descriptions);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247897_track_types);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247897_playlist.json");
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the playlist into it, then
     * scrolls back to the row savePlaybackState stored under "listIndex". If the service is
     * connected, it also makes the one pending auto-play attempt; otherwise onServiceConnected
     * makes it.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio247897));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // An explicit track index is tried first and then cleared; autoPlayPending is cleared
            // below in both branches.
            if (autoPlayTrackIndex >= 0) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or if it is paused on a
                // different playlist. The pause of the same playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && playing == false)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Nothing is pending, so the method returns without touching autoPlayPending.
                if (autoPlayPending == false) {
                    return;
                }
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playing == false)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, so PLAYLIST_MODE and REPEAT_MODE are read back by any code that
     * opens the same name.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fennenix.maneledemanele.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins; without it the local playlist's mode is used, then the
     * service's, then SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that
     * matches no constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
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
     * Stores the first fully visible row (0 when none is) in this activity's private preferences,
     * plus the playlist's player state and current track when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * True only when the service is bound and holds the same playlist by isSamePlaylist; most UI
     * updates and the broadcast receiver are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Forces the time back to visible so it is never left hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 write-settings access is granted with the app, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when TelephonyManager is unavailable or reports any phone type other than NONE; devices
     * with no phone radio get false, which blocks ringtone assignment.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in refreshAnimating so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Finds the seek bar lazily, zeroes it and resets the time text to "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Acts only when the service plays this playlist. The title is refetched only while
     * trackTitleView is null, which playTrack and onStop arrange, and the progress ticker is
     * started when playback is running.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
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
     * Publishes the current playlist as the manager's static current playlist, then starts SAVE to
     * the JSON file; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fennenix.maneledemanele.Radio247897.PlaylistManager.action.SAVE", null, this,
                Radio247897_PlaylistManager.class);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247897_playlist.json");
        Radio247897_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions come from rows with no adapter position and are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247897_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared themeHelper with the "material" argument.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the settings screen, the pending assignment is retried through setTrackAsSound, which
     * may still need the storage permission; when writing is still refused, the pending values are
     * dropped. super always receives the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setTrackAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Playback buttons only send intents to the service; the visible state changes when its
     * STATE_CHANGED broadcast comes back. Previous and next move the service when it plays this
     * playlist, otherwise they only move the local index and redraw the list without starting
     * playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The current index is sent, or 0 without a playlist; a playlist with no current
                // index sends its -1.
                intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", PLAYER_TYPE);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the toggle always lands on one of
            // the two modes.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing playlist or
            // mode as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position; -1 marks an entry not created with a position, which
        // goes to super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int type = item.getGroupId();
        switch (type) {
            // Remembers the item and opens the progress dialog, whose onPrepareDialog starts the
            // actual lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        selectedItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Write-settings access is needed first (API 23 and up); the storage permission is
            // then handled inside setTrackAsSound.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(1, position);
                    } else {
                        requestWriteSettingsForSound(1, position);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(2, position);
                    } else {
                        requestWriteSettingsForSound(2, position);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(3, position);
                    } else {
                        requestWriteSettingsForSound(3, position);
                    }
                }
                return true;
            // Shares buildNowPlayingText for the row's item as plain text, falling back to the
            // station name; missing items or playlists show a toast instead.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Download then play: a play intent naming track, player type, playlist id, manager
            // action prefix and title is wrapped in a PendingIntent with a request id from
            // IdGenerator.next(). It also carries a PendingIntent for loading this screen's
            // playlist file. The download runs through the bound cache service, or through a
            // DOWNLOAD intent with the same pending intent when unbound.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                        int requestId = IdGenerator.next();
                        Playlist radioPlaylist = playlist;
                        String title = audioItem.title;

                        // Tell the audio service what to play once the download is done.
                        Intent audioPlayIntent = new Intent("com.fennenix.maneledemanele.audio.action.PLAY", null, this, AudioService.class);
                        audioPlayIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", position);
                        audioPlayIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", PLAYER_TYPE);
                        if (radioPlaylist != null) {
                            audioPlayIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID", radioPlaylist.id);
                        }
                        audioPlayIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX", Radio247897_PlaylistManager.getActionPrefix());
                        if (title != null && title.isEmpty() == false) {
                            audioPlayIntent.putExtra("com.fennenix.maneledemanele.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Radio247897_PlaylistManager.createLoadIntent(this, "Radio247897_playlist.json");
                        audioPlayIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, audioPlayIntent, 0);
                        // A null PendingIntent stops the action with an error toast before any
                        // download starts.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }
                        // Only a started download reaches the trailing lines after the switch; the
                        // other paths of this case return true directly.
                        break;
                    }
                }
                return true;
            // Download only: bound service call when available, else a DOWNLOAD intent with
            // AUTOPLAY false; live streams and non-downloadable items are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it the request is dropped.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(position);
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // Resets the stored cache progress of the row to 0, stopping playback first when that
            // row is the current live track; the list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateState = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        updateState = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        updateState = true;
                    }
                    if (updateState) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // unbound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: the controls are inflated into the stub before the buttons are
        // looked up, and the recycler and its layout manager exist before refreshPlaylistView can
        // run.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio247897_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id given in its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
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
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = StationNames.getDefaultNameId(this);
        }

        boolean fetchingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO_KEY);
            lastBad6Html = savedInstanceState.getString(SAVED_LAST_BAD_HTML_KEY);
            selectedItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO_KEY);
            // A saved selectedItem means a lookup was running when state was saved; it changes the
            // age limit passed to loadPlaylist below.
            fetchingTrackInfo = selectedItem != null;
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESC_KEY);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(SAVED_REFRESH_ANIMATING_KEY);
            needsRefreshAction = savedInstanceState.getBoolean(SAVED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_EXPANDABLE_KEY);
        }

        boolean autoPlayExtra = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayExtra = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is armed only on a fresh launch that did not come from the notification.
        // Example: opened from the launcher gives true; recreated after rotation, or opened from
        // the notification, gives false, and any AutoPlayTrack index is then dropped.
        autoPlayPending = savedInstanceState == null && autoPlayExtra == false;
        if (!autoPlayPending) {
            autoPlayTrackIndex = -1;
        }

        if (Radio247897_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // Expandable tracks go through the manager service, and its broadcast later delivers
            // the playlist; otherwise the playlist is built right here from the four resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio247897_track_types, R.array.Radio247897_track_files);
            // If there are any tracks that need processing...
            if (playlistExpandable) {
                // ...then force the refresh action to appear.
                needsRefreshAction = true;
                // And load the playlist (a day old at most, unless track info is being shown).
                loadPlaylist(showingTrackInfo == false && fetchingTrackInfo == false ? 86400000L : 0L);
            // All tracks have been processed.
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio247897/radio_playlist_838973_340820_247897";
                builder = builder.withResources(this, R.array.Radio247897_track_files, R.array.Radio247897_track_titles, R.array.Radio247897_track_descriptions, R.array.Radio247897_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else { // Loading or expanding.
            // A load or expand is already running, so none is started; its broadcast will deliver
            // the playlist. Only a fresh start recomputes the refresh flags, since recreation
            // restored them from the bundle.
            if (savedInstanceState == null) {
                // Saved state was *not* found, so turn on the refresh action (if necessary)
                needsRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio247897_track_types, R.array.Radio247897_track_files);
            }
            if (Radio247897_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme resolve the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * The info dialog's OK button and cancel both clear showingTrackInfo so it is not reopened
     * after recreation. The progress dialog's cancel stops the running task, forgets the item and
     * removes the dialog so the next lookup builds it fresh; with no task stored, cancelling
     * changes nothing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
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
                        }).create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            selectedItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the action bar with its icon while shareMenuShown is set, otherwise
     * removed. The refresh item is kept only while needsRefreshAction is set, and an animation
     * requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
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
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops references; the service binding itself was already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        selectedItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled stays true for items dealt with here; false hands the item to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expansion replaces the list.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.share) {
            // Prefers the service's now-playing text unless it is the no_track placeholder,
            // appending the uri for remote items; without a current service track it uses the
            // local current item; an empty result falls back to the station name.
            String message = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle items are passed on to the base class as well.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else {
            handled = false;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saves the list position each time the screen leaves the foreground and resets the
        // retained-instance flag set in onRetainCustomNonConfigurationInstance.
        super.onPause();
        savePlaybackState();
        retainedOnConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled while the dialog is not meant to be showing or its view was
                // never inflated.
                if (showingTrackInfo == false || trackInfoView == null) {
                    return;
                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each section (artist, album, year, stream statistics, description) shows its
                // heading, divider line and text only when its text is non-empty, and hides all
                // three otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the dialog lays out its
                            // content; before that there is no scroll range and scrollTo would
                            // stay at 0.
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Chooses the lookup: live streams use StreamInfoTask unless the uri equals
            // lastBad6Html, in which case an empty result is shown at once; asset items read an
            // asset file descriptor with AssetInfoTask; others use RemoteInfoTask on the uri. Each
            // task is stored in metadataTask so it can be cancelled.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = selectedItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBadHtml(item.uri)) {
                            selectedItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new Radio247897_StreamInfoListener(this, item));
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackResult.empty());
                        return;
                    }

                    selectedItem = item;
                    TrackInfoCallback listener = new Radio247897_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Assets live under the playlist folder: folder "f" and file "a.mp3"
                            // give "f/a.mp3"; a null or empty folder uses the file name alone.
                            String path = folder != null && "".equals(folder) == false ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException exception) {
                            // A missing asset clears the lookup state and posts
                            // Radio247897_ShowItemInfo for the item instead.
                            exception.printStackTrace();
                            metadataTask = null;
                            selectedItem = null;
                            if (handler != null) {
                                handler.post(new Radio247897_ShowItemInfo(this, item));
                            }
                            return;
                        }
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    metadataTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }
                // With no selected item, Radio247897_TrackInfoError is posted rather than starting
                // a task.
                if (handler != null) {
                    handler.post(new Radio247897_TrackInfoError(this));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 equal the sound types from setTrackAsSound. An empty grantResults
     * array, as for an interrupted request, counts as denied. The pending values are cleared after
     * every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status reruns the
        // expansion, SAVED reloads with a one-day age limit, and other statuses leave the list as
        // it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio247897_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears it
        // again.
        retainedOnConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is stored only while a lookup is running, so onCreate can tell a finished
        // lookup from an unfinished one.
        if (selectedItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO_KEY, selectedItem);
        }
        outState.putString(SAVED_LAST_BAD_HTML_KEY, lastBad6Html);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read live from the open dialog, since trackInfoScrollY is otherwise
        // only updated on restore.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESC_KEY, trackInfoDescription);
        outState.putBoolean(SAVED_REFRESH_ANIMATING_KEY, refreshAnimating);
        outState.putBoolean(SAVED_REFRESH_ACTION_KEY, needsRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Binds once per start with the START action; bindRequested blocks a second bind before
        // the connection callback arrives.
        if (audioBound == false && bindRequested == false) {
            bindRequested = true;
            Intent intent = new Intent("com.fennenix.maneledemanele.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so each start and stop pair registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fennenix.maneledemanele.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fennenix.maneledemanele.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fennenix.maneledemanele.Radio247897.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fennenix.maneledemanele.Radio247897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fennenix.maneledemanele.Radio247897.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fennenix.maneledemanele.Radio247897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fennenix.maneledemanele.Radio247897.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If the service is not connected yet this does nothing, and onServiceConnected repeats
        // the refresh.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved when leaving, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && Radio247897_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next refreshPlaybackUi fetch the title from the
        // service again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 leaves the controls background unchanged; the text color is still applied, with -1
        // resolved from the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error actions of SetRingtoneService.
     */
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
     * Handles the manager service's answers. LOADED and EXPANDED swap in the delivered playlist
     * with the saved repeat and shuffle modes, sync it with the service and redraw. NOT_LOADED
     * falls back to expanding from the resource arrays. ERROR stops the spinner only for expansion
     * failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennenix.maneledemanele.Radio247897.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service counts as current when it has
                // no playlist or holds the one being replaced.
                boolean audioIsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored REPEAT_MODE name is used, defaulting to defaultRepeatMode().
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", defaultRepeatMode().name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Radio247897_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is saved back through the manager after the modes are
                    // applied.
                    savePlaylist();
                    if (audioIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    isRefreshSuppressed();
                    isTimeTextEnabled();
                    refreshPlaybackUi();
                    // Resumes the pause blink when the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
                return;
            }
            if ("com.fennenix.maneledemanele.Radio247897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.fennenix.maneledemanele.Radio247897.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioIsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", defaultRepeatMode().name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Radio247897_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    // No save here: the expand request itself asked the manager to save after
                    // expanding.
                    refreshPlaylistView();
                    if (audioIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    isCachingEnabled();
                }
                stopRefreshAnimation();
                return;
            }
            if (!"com.fennenix.maneledemanele.Radio247897.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fennenix.maneledemanele.Radio247897.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that matches no constant. Loading and
                    // saving errors leave the screen as it is; an expansion error stops the
                    // refresh spinner.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // There's not much to do about an error--the user can still listen to the stream.
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
            isCachingEnabled();
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist() == false) {
                return;
            }

            if ("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");
                intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and zeroes the time; Stopped resets the bar and
                // clears the title unless it is null or the no_track placeholder; Playing
                // refreshes and starts the ticker; Paused starts the blink. The list is redrawn
                // afterwards so rows show the new state.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isRefreshSuppressed();
                        isTimeTextEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the SEEK_POSITION extra, defaulting to 0, and goes
                    // to the bar when it exists and always to the time text.
                    int position = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                isTimeTextEnabled();
                int position = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }
            if ("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String text = intent.getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder. Example: a stopped
                // service sending "Station X" while the title is not the placeholder sets the
                // title to "".
                if (text != null && text.length() != 0) {
                    // Clear the text if we've stopped trying to reconnect.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED takes no action here; an ERROR broadcast with a message shows that
            // message in the title.
            if (!"com.fennenix.maneledemanele.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fennenix.maneledemanele.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache status of each playlist item in line with the player and the files on disk.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * from the worker thread.
         */
        Radio247897 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activityPlaylist = activity.playlist;
            boolean dirty = false;
            // Needs both a playlist and a connected cache service; otherwise dirty stays false.
            if (activityPlaylist != null && activity.audioCacheService != null) {
                boolean onWifi = NetworkState.isWifi();
                boolean onNetwork = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // Only on the live playlist does the service's current item count; otherwise
                    // AudioItem.empty() is used for the comparison against each row.
                    boolean isLivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isLivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    dirty = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fileName = item.uri;
                        boolean same = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isTracked(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                            // The completed flag is kept only while on Wi-Fi with the cached file
                            // present. Example: a completed item checked off Wi-Fi is marked not
                            // completed and the list is flagged dirty.
                            if (cacheItem.completed) {
                                if (!(onWifi && activity.hasCachedFile(cacheItem.fileName))) {
                                    activity.audioCacheService.setCompleted(fileName, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWifi && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setCompleted(fileName, true);
                                } else {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items restart downloading whenever any network is up,
                            // provided they are downloadable and not live streams.
                            if (onNetwork && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && item.type.isLiveStream() == false) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (isLivePlaylist == false || same == false)) {
                                activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }

                        // The live current item gets STREAMING or PLAYING while playing and PAUSED
                        // while paused; in any other service state it is left as it is.
                        if (isLivePlaylist && same) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(fileName, newState);
                            dirty = true;
                        }
                    }
                } else {
                    // Without the audio service only the completion flags are reconciled, with the
                    // same Wi-Fi and file rules as above.
                    int n = activity.playlist.size();
                    dirty = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fileName = item.uri;
                        if (activity.audioCacheService.isTracked(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                            if (cacheItem.completed) {
                                if (onWifi && activity.hasCachedFile(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setCompleted(fileName, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (onWifi && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setCompleted(fileName, true);
                                } else {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                }
                            }
                            dirty = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The dirty flag is returned boxed for onPostExecute.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

/*
 * Activity for one radio playlist screen: it shows a Playlist in a RecyclerView and drives a bound
 * AudioService and the AudioCacheService. The playlist is either built in place from resource
 * arrays or arrives through Radio248091_PlaylistManager broadcasts, which replace the playlist
 * field, sync it to the service and refresh the adapter. Service broadcasts update the title, time
 * and buttons. Track info uses managed dialogs: preparing dialog 3 starts a lookup for
 * pendingItem, and the results fill the trackInfo fields that dialog 2 renders. Setting a sound
 * runs a permission chain whose state lives in the pendingPermission fields, and onStart binds and
 * registers what onStop releases.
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
 * The activity is also the click listener for the control buttons and the adapter's track-click
 * and context-menu listener, which is why refreshPlaylistAdapter passes this for three of
 * PlaylistAdapter's constructor arguments. The playlist field is replaced on several paths:
 * building in onCreate, the LOADED and EXPANDED broadcasts, and adopting the service's instance in
 * onServiceConnected. Each of these paths also hands the new list to the adapter.
 */
public class Radio248091 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so all instances share one checker; isParentReachable asks it with the key material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour of the controls bar, set only when onToolbarSwatchReady receives a colour
     * other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It outlives the view, is saved as StatusText and restored
     * in onCreate. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * The list the adapter shows. It can still be null after onCreate while the manager loads, so
     * most readers test it. The sound and share paths report error_no_playlist when it is null,
     * and the download groups do nothing.
     */
    private Playlist playlist;
    /**
     * Index of a track to start once both the playlist and the service exist; -1 means none. It
     * comes from the AutoPlayTrack extra. It is reset to -1 after use, or at once when the launch
     * does not allow autoplay.
     */
    private int autoPlayTrack = -1;
    /**
     * Set only on a fresh launch that did not come from the notification. Track 0 is then started
     * once both the playlist and the service are ready, unless autoPlayTrack names another index.
     */
    private boolean autoPlayOnStart;
    /**
     * Whether the track arrays need the playlist manager to expand them. It decides between
     * loading through the manager and building in place. It also decides whether onStop saves the
     * list and onRestart reloads it.
     */
    private boolean playlistIsExpandable;
    private boolean retainingInstance;
    /**
     * Used without a null check by playTrack, the prev and next buttons, onServiceConnected and
     * the state broadcast, so the layout must provide R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlayerState can read the first fully visible row and refreshPlaylistAdapter can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu is not built yet or has no refresh entry. While
     * it is null, starting or stopping the refresh progress only changes startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved in instance state, so a refresh started before recreation shows its progress again
     * once the new menu exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Set for expandable playlists; onCreateOptionsMenu keeps the refresh item only when this is
     * true. It is restored from saved state on recreation.
     */
    private boolean needRefreshAction;
    /**
     * String id of the station name used as the last share fallback; -1 until onCreate resolves
     * it.
     */
    int defaultListenerName = -1;
    /**
     * -1 in both fields means no set-sound flow is waiting. onActivityResult continues the chain
     * only when both hold values.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    private PlayerType preferredPlaylistMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the controls' icons and texts, updated by applyToolbarColors. Its starting value
     * stays in use only if the theme lookup there finds no toolbar theme.
     */
    private int toolbarBaseColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * True between onServiceConnected and either the unbind in onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while a bind
     * from playTrack or an earlier start is still pending.
     */
    private boolean serviceBindRequested = false;
    /**
     * Saved across recreation. onPrepareDialog fills dialog 2 only while this is true, and the
     * dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Per-screen switches for the track context menu. Each flag both adds its menu entry and
     * guards the matching case in onContextItemSelected, and their values are fixed here.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, the share item is pinned to the action bar with an icon; when false, it is
     * removed from the options menu.
     */
    private boolean shareAsAction = true;
    /**
     * Taken from the binder in onServiceConnected and dropped only in onDestroy. Most uses test it
     * for null, because controls and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * Obtained in onCreate. All three receivers register and unregister through it, so only
     * broadcasts sent through LocalBroadcastManager in this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and sets the field to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheBinding serviceHelper;
    /**
     * Set by cacheServiceConnection. Download and delete actions call the cache service directly
     * while it is non-null and otherwise start AudioCacheService with an intent. Cancel and the
     * progress reset need it bound.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Visibility applied on the next blink tick; it flips after every tick that finds the time
     * view.
     */
    private boolean blinkVisible = false;
    private TextView timeCurrentView;
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical offset of dialog 2's ScrollView. It is captured in onSaveInstanceState, restored in
     * onCreate and reapplied by a posted scrollTo when a description is shown.
     */
    int trackInfoScrollY;
    /**
     * Filled by showTrackInfo, restored in onCreate, saved in onSaveInstanceState and rendered by
     * onPrepareDialog for dialog 2; a null or empty value hides that section's rows.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item waiting for track info and the task fetching it. pendingItem is set before
     * showDialog(3) so the dialog's preparation knows what to look up. showTrackInfo, the dialog's
     * cancel and onDestroy clear them.
     */
    AudioItem pendingItem;
    InfoTask pendingTask;
    /**
     * Volatile, so a value written on another thread is seen by the next read. isNewHtml compares
     * URLs against it, and it is carried across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    private int displayRotation = -1;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    // Toggles the elapsed time view on and off while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // A null view makes the tick do nothing, and blinkVisible does not flip.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * This builds the share text from title, artist, album and year, followed by the URL. For
     * example, title "Intro", artist "Band", album "Live" and URL u give "Intro (Band, Live) u".
     * With no title, only the URL is used. The result is always wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem currentItem) {
        String currentTrack = "";
        // A null item skips all of this, and listening_to is formatted with an empty string.
        if (currentItem != null) {
            currentTrack = currentItem.title;
            if (currentTrack != null && currentTrack.length() > 0) {
                String currentArtist = currentItem.artist;
                String currentAlbum = currentItem.album;
                String currentYear = currentItem.year;
                boolean hasArtist = currentArtist != null && currentArtist.length() > 0;
                boolean hasAlbum = currentAlbum != null && currentAlbum.length() > 0;
                boolean hasYear = currentYear != null && currentYear.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // present, and the parts are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    currentTrack += " (";

                    // The first present part opens the list and each later one is appended after a
                    // comma. For example, no artist, album Live and year 1999 give " (Live,
                    // 1999)", and a year alone gives " (1999)".
                    if (hasArtist) {
                        currentTrack += currentArtist;
                        if (hasAlbum) {
                            currentTrack += ", " + currentAlbum;
                        }
                        if (hasYear) {
                            currentTrack += ", " + currentYear;
                        }
                    } else if (hasAlbum) {
                        currentTrack += currentAlbum;
                        if (hasYear) {
                            currentTrack += ", " + currentYear;
                        }
                    } else if (hasYear) {
                        currentTrack += currentYear;
                    }
                    currentTrack += ")";
                }
                // The URI is appended only for remote items, after a space when text comes before
                // it. A local item ends after the closing parenthesis or the bare title.
                if (currentItem.isRemote()) {
                    if (currentTrack.length() > 0) {
                        currentTrack += " ";
                    }

                    currentTrack += currentItem.uri;
                }
            } else {
                // With no title, the URL alone is used. If the URL is also empty, an empty string
                // is passed to listening_to.
                String title = currentItem.uri;

                if (title != null && title.length() > 0) {
                    currentTrack = currentItem.uri;
                }
            }
        }
        currentTrack = this.getString(R.string.listening_to, currentTrack);
        return currentTrack;
    }

    /**
     * Storage-permission step of the set-sound chain. It is reached directly when settings can
     * already be written, and from onActivityResult after the settings screen. It ends in one of
     * three ways: an immediate setAsRingtone, a system permission request answered in
     * onRequestPermissionsResult, or a confirm dialog that leads to that request.
     */
    private void checkRingtonePermission(int type, int index) {
        // Despite the names, pendingPermissionRequest holds the kind of sound (1 ringtone, 2
        // notification, 3 alarm) and pendingPermissionType holds the playlist index. Both stay set
        // until the flow finishes or is cancelled, and every exit path resets them to -1.
        pendingPermissionRequest = type;
        pendingPermissionType = index;
        boolean hasExternalStorageAccess;

        // The sound file is written to external storage, so WRITE_EXTERNAL_STORAGE must be granted
        // before setAsRingtone runs. The request code passed to requestPermissions is the sound
        // kind, which lets onRequestPermissionsResult map the answer back to a ringtone type.
        hasExternalStorageAccess = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
        if (!hasExternalStorageAccess) {
            // The variable is reused here to hold the rationale flag. When it is true, the user is
            // asked through a confirm dialog before the system request is made.
            hasExternalStorageAccess = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasExternalStorageAccess) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read when OK is pressed, not when the dialog
                                // was built. It must therefore still hold the sound kind at that
                                // moment.
                                ActivityCompat.requestPermissions(Radio248091.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt opens at once, and the pending pair stays
                // set for onRequestPermissionsResult to use and clear.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The permission is already granted, so the sound is set right away. The switch reads
            // the kind stored a few lines above, so it always equals the type argument.
            switch (pendingPermissionRequest) {
                case 1:
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks Radio248091_PlaylistManager to read the saved playlist file, passing maxAge in
     * milliseconds as MAX_AGE_MILLISECS. The outcome arrives only as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fennenix.maneledemanele.Radio248091.PlaylistManager.action.LOAD", null,
                this, Radio248091_PlaylistManager.class);

        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio248091_playlist.json");
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The work is posted to the handler. That handler was created with the activity, so the dialog
     * calls run on its thread even when a lookup task calls back from elsewhere.
     */
    void showTrackInfo(final AudioItem item, final TrackResult info) {
        // Both references are cleared on the calling thread before the posted work runs. A cancel
        // of dialog 3 in between therefore finds pendingTask null and cancels nothing.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The "getting info" progress dialog (id 3) is removed before the info dialog
                    // (id 2) is shown.
                    removeDialog(3);
                    String shoutcast = "";
                    String nl = System.getProperty("line.separator");
                    // TrackResult.empty() is compared by reference and treated as "no metadata".
                    // In that case only the item's own title is shown and the stream status block
                    // stays empty.
                    if (info != null && info != TrackResult.empty()) {
                        // For example, item title Station and song title Song give Station, two
                        // line separators, then Song; an empty song title leaves just Station.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines are built from the result: online or offline status, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        // Each is formatted through its string resource and joined with the
                        // platform line separator.
                        shoutcast =
                                getString(info.online != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                        + nl
                                        + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                        + nl
                                        + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                        + nl
                                        + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                        + nl
                                        + getString(R.string.metadata_bitrate,
                                        info.bitrate)
                        ;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // With no metadata the empty string is stored, so onPrepareDialog hides the
                    // whole shoutcast section.
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Starting at 0 means the posted scrollTo in onPrepareDialog shows the new
                    // description from the top rather than at the previous item's offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the button id. Dismissing the
     * dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service is playing and
     * the playlist it holds is this one.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        // Buttons are looked up once and cached. If the layout has no such view, the field stays
        // null and the visibility step is skipped.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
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
     * This returns true only for a non-null URL that differs from lastBadHtml. A null URL always
     * gives false.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null) {
            if (html.equals(lastBadHtml)) {
                isNew = false;
            } else {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * First step of the set-sound chain when canWriteSettings is false. It records the kind and
     * index before asking, because the answer comes back later in onActivityResult, which needs
     * both values.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionRequest = type;
        pendingPermissionType = index;
        String permissionMessage = getString(R.string.write_settings_permission_request);
        showConfirmDialog(permissionMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The system screen returns through onActivityResult with request code 50
                        // whatever the user chose. That is why onActivityResult checks
                        // canWriteSettings again instead of trusting the result code.
                        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings entry for this app rather than the
                        // general list.
                        i.setData(Uri.parse("package:com.fennenix.maneledemanele"));
                        startActivityForResult(i, 50);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * Null or empty text shows nothing. One Toast is created on first use and then only given new
     * text, so quick mode changes replace the message instead of queueing more toasts.
     */
    private void showToast(String newText) {

        if (newText != null && newText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(newText);
                toast.show();
            }
        }
    }

    /**
     * The mode is set on both this activity's playlist and the service's playlist, then stored
     * under PLAYLIST_MODE with a synchronous commit.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        // The local and the service playlists can be different objects, because onServiceConnected
        // shares one instance only when isSamePlaylist holds, so both are updated.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("PLAYLIST_MODE", mode.name());
                prefsEd.commit();
            }
        }
        // The options-menu entries pass null and change the mode silently; only the shuffle
        // indicator in onClick passes toast text.
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * The service is told first, then this activity's copy. The mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service is updated through setRepeatMode, while the local playlist field is written
        // directly. PlaylistManagerReceiver reads REPEAT_MODE back and applies it to every loaded
        // or expanded playlist, so the stored value outlasts the current list.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("REPEAT_MODE", mode.name());
                prefsEd.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Progress is shown by expanding the refresh item's action view. stopRefreshAction collapses
     * it when an expansion ends or fails, and in onStop.
     */
    private void updateRefreshAction() {
        // If the menu has not been created yet, the progress start is remembered.
        // onCreateOptionsMenu starts it as soon as the refresh item exists.
        startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared so a menu rebuilt later does not restart the progress.
        startProgressWhenReady = false;
    }

    /**
     * The view is found once and cached in timeCurrentView, which the blink runnable and the
     * progress posting in refreshPlaybackUi also use. Until this has run, the blink ticks do
     * nothing.
     */
    private void setTimeCurrentText(String formattedTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(formattedTime);
        }
    }


    /**
     * -1 means "take the colour from the toolbar theme". If the theme attribute is missing, the
     * previous toolbarBaseColor is kept. The play, pause and stop icons and the title and time
     * text are then tinted with the base colour.
     */
    private void applyToolbarColors(int newHtmlToolbarColor) {
        if (newHtmlToolbarColor == -1) {
            int themeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                newHtmlToolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResource));
                toolbarBaseColor = newHtmlToolbarColor;
            }
        } else {
            toolbarBaseColor = newHtmlToolbarColor;
        }
        // toolbarTextColor starts equal to the base colour. When a toolbar theme exists, it is
        // replaced by the accent colour derived from that theme.
        toolbarTextColor = toolbarBaseColor;
        int themeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResource),
                    toolbarBaseColor);
        }

        // SRC_IN keeps each icon's shape and paints it entirely in the base colour.
        ImageView playImg = (ImageView) this.findViewById(R.id.play);
        if (playImg != null) {
            playImg.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImg = (ImageView) this.findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarBaseColor);
        }
        TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(toolbarBaseColor);
        }

        ImageView stopImg = (ImageView) this.findViewById(R.id.stop);
        if (stopImg != null) {
            stopImg.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A sound can only be set when external storage is mounted, the item is not a live stream, and
     * (for the ringtone type) the device has telephony. Each refusal is reported with a toast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem item = null;
            if (playlist != null) {
                // An index outside the playlist leaves item null and leads to the
                // error_could_not_get_selected_item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The file work is handed to SetRingtoneService with the item, the
                        // playlist folder and the type. Its outcome returns as a RINGTONE_SET or
                        // ERROR local broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is stored even when the view is missing, so it can be saved as StatusText and
     * compared with the no_track string by the broadcast handlers.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * This sets the index on the playlist, gives the playlist to the service and sends a play
     * intent carrying TRACK_INDEX. If the service is not bound yet, it binds with the same intent
     * and the UI refreshes in onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is stored on the local playlist before anything else, so it changes even
            // when no item or service is available and nothing plays.
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate and must exist before any track is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // playerType 3 matches the PLAYER_TYPE extra sent by onStart and the play button;
                // every place here that hands a playlist to the service sets it.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next refreshPlaybackUi reload the title
                // for the newly selected track.
                trackTitleView = null;
                if (serviceBound) {
                    refreshPlaybackUi();
                } else {
                    serviceBindRequested = true;
                    this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Only the alarm, notification and ringtone types are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * "Radio".toLowerCase() gives "radio", so this returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The playlist is passed to the manager through setCurrentPlaylist before the service starts.
     * The manager gets the track data through the resource-array ids and saves the result once
     * expansion finishes.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fennenix.maneledemanele.Radio248091.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio248091_PlaylistManager.class);

        // The expander gets the same folder, source, repeat mode and id as the in-place build in
        // onCreate, so both paths describe one playlist. The shuffle mode comes from
        // getPlaylistMode.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio248091/radio_playlist_838973_340820_248091";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio248091_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio248091_track_files);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio248091_track_titles);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio248091_track_descriptions);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio248091_track_types);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio248091_playlist.json");
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh progress starts here. It stops when the PLAYLIST_EXPANDED broadcast or an
        // ERROR_EXPANDING status arrives, or in onStop.
        updateRefreshAction();
    }

    private void refreshPlaylistAdapter() {
        // Called after every change of the playlist field: after the in-place build in onCreate
        // and after LOADED or EXPANDED broadcasts. A missing RecyclerView makes it a no-op.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and then only handed new playlists, so the list keeps its
        // scroll state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio248091));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The first fully visible row saved by savePlayerState is restored on every refresh, so a
        // reloaded or refreshed list returns to where the user left it. Without a saved value it
        // scrolls to row 0.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Autoplay here needs both a playlist and a connected service. When the service has not
        // connected yet, the flags are kept and onServiceConnected applies them instead.
        if (playlist != null) {
            boolean samePlaylist;
            if (audioService != null) {
                // Here the autoplay only starts a track when the service is stopped, or is
                // paused on a different playlist. This keeps it from interrupting something the
                // service is actively playing.
                if (autoPlayTrack >= 0) {
                    samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayOnStart) {
                    samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                // autoPlayOnStart is dropped once a service is present, whether or not a track was
                // started.
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Playback modes are kept in a preferences file shared under a fixed name. The list scroll
     * position and player state use this activity's own preferences (getPreferences).
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.fennenix.maneledemanele.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Lookup order: the stored PLAYLIST_MODE, then the local playlist's mode, then the service's,
     * then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored string is not a
     * ShuffleMode constant name.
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
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track if it is the same list.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureInitialized();
                // Both callers assign the loaded list to playlist first, so here playlist and
                // loadedPlaylist are one object. A service list that matches it skips the index
                // repair. A service list that is not even the same playlist makes the method
                // return without touching the service.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing. If not, the playing item is looked up in the loaded list,
                    // first by item and then by URL. When neither is found the index stays -1 and
                    // the loaded list's current index is left unchanged.
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    // For example, the service's index is 2 but item 2 is not what it plays. If
                    // the playing item sits at index 5 of the loaded list, the loaded list's
                    // current index becomes 5.
                    if (currentIndex == -1
                            || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes the service's playback state so its rows show the right
                // play or pause status.
                loadedPlaylist.playerState = audioService.getState();
            }
            // This also runs when the service has no playlist yet, so the service always ends up
            // holding the loaded list.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a bound cache service or with an empty path. Otherwise it checks on disk for
     * the file at the cache service's path for that name. CacheSyncTask calls it from
     * doInBackground, off the main thread.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            // The binder exposes the service through serviceRef. The code allows serviceRef.get()
            // to return null, which is why audioService is tested again below.
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The UI is refreshed from the service before any playlist is pushed to it, so title,
            // time and buttons show what the service is already doing.
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    // If the service is already paused on this playlist when binding completes,
                    // the blink is started, just as after a Paused broadcast.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }
            // If the playlist has not arrived yet, nothing is pushed to the service.
            // refreshPlaylistAdapter handles autoplay later, when the load broadcast comes in.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this activity's playlist
                    // but is told not to start on its own.
                    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // When the service already holds an equivalent playlist, the activity
                        // adopts the service's instance. The list, the adapter and the service
                        // then share one object, so the current index and playback state stay in
                        // step.
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                    // Autoplay may be handled here or in refreshPlaylistAdapter, whichever runs
                    // once both the playlist and the service exist. The flags are reset after use
                    // so the track is not started twice.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist);
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache file is switched before this screen's cache data is merged into it.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio248091_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceHelper = null;
        }
    };

    /**
     * Runs in onPause and before a manual refresh. It writes the list position, player state and
     * current index to this activity's own preferences with a synchronous commit. Nothing is saved
     * when the layout manager is missing.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            // NO_POSITION (no row fully visible) is stored as 0. refreshPlaylistAdapter reads
            // "listIndex" back to scroll the list.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null) {
                    prefsEd.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEd.putString("playerState", playlist.playerState.name());
                        prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEd.commit();
                }
            }
        }
    }

    /**
     * True when the service exists and holds a playlist that isSamePlaylist accepts; the playback
     * state is not checked. Broadcast handling, the prev and next buttons, the pause button and
     * refreshPlaybackUi all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && this.playlist != null
                && this.playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 onward. Earlier releases are treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
        // counts as none.
        return (tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Pulls state from the service instead of waiting for broadcasts. It runs on binding, in
     * onStart, after a playlist load and on a Playing broadcast, and does nothing unless the
     * service holds this playlist.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    // The title is only set when the cached view is null. Code that sets
                    // trackTitleView to null (playTrack, onStop) forces the title to be fetched
                    // again here.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and it is shown as 0:00.
                    if (position != -1) {
                        String formattedTime = TimeFormatter.format(position);
                        setTimeCurrentText(formattedTime);
                    } else {
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // The progress runnable is started only while the service reports
                            // playing.
                            timeCurrentView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setTimeCurrentText("0:00");
                }
                // The buttons follow isPlaying even when the service has no current track.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Each tick updates the seek bar and the elapsed time, then posts itself again 1000 ms later
     * for as long as the service is playing. Once playback stops, the chain ends by itself.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String formattedTime = TimeFormatter.format(progress);
                        setTimeCurrentText(formattedTime);
                    } else {
                        // A position of -1 is passed to the seek bar unchanged, but the time text
                        // falls back to 0:00.
                        seekBar.setProgress(progress);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted on timeCurrentView instead.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String formattedTime = TimeFormatter.format(position);
                        setTimeCurrentText(formattedTime);
                    } else {
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The manager reads the playlist from setCurrentPlaylist, so that call has to come before the
     * SAVE intent starts the service.
     */
    private void savePlaylist() {
        // Called in onStop and after every PLAYLIST_LOADED broadcast. The result comes back as
        // PLAYLIST_SAVED, which the receiver accepts without further action.
        Intent intent = new Intent("com.fennenix.maneledemanele.Radio248091.PlaylistManager.action.SAVE", null,
                this, Radio248091_PlaylistManager.class);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio248091_playlist.json");
        Radio248091_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item = null;
        // An invalid position returns before anything is added, leaving an empty menu with no
        // header.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        item = playlist.getItem(position);
        // A null item still gets the sound and share entries under a generic header; only the
        // track-info entry needs the item itself.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Each entry carries the row position as its item id, and onContextItemSelected uses
            // it to look the track up again.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, which matches the check setAsRingtone makes
        // later.
        if (ringtoneAllowed && this.hasTelephony()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio248091_activity_title);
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
        return this.getResources()
                .getStringArray(R.array.activity_000_classes);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 matches the startActivityForResult call in requestWriteSettingsPermission. Once
        // writing settings is allowed, the flow continues to the storage permission step with the
        // stored kind and index. If it is still not allowed, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1
                        && pendingPermissionType != -1) {
                    this.checkRingtonePermission(pendingPermissionRequest,
                            pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        // The base class receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play, pause and stop act only through the service and do nothing while it is unbound.
        // When the service does not hold this playlist, prev and next fall back to moving the
        // local cursor.
        Intent intent = null;
        if ((view != null)) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the intent is sent, so TRACK_INDEX refers
                    // to the list the service now holds.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes the playlist's current index, or index 0 when there is no
                    // playlist.
                    intent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next are sent to the service.
                // Otherwise only this activity's playlist cursor moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Here previous and next only move the cursor; no audio starts, and the
                        // adapter is redrawn to show the new current row.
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
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, then stores and announces the
                // new mode.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String toastText = this.getString(R.string.audio_shuffle_is_on);
                    this.setPlaylistMode(mode, toastText);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String toastText = getString(R.string.audio_shuffle_is_off);
                    this.setPlaylistMode(mode, toastText);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
                // playlist the current mode counts as OFF, so a tap asks for ONE_TRACK, and
                // setRepeatMode still stores and announces it.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        String toastText = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(mode, toastText);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(mode, toastText);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        toastText = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(mode, toastText);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item ids are playlist positions, because onCreateTrackContextMenu passes the position as
        // the item id. An id of -1 is not a track entry and goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        boolean eventFired = false;
        int group = item.getGroupId();
        // The group id selects the action. Groups 1–3 set a sound (ringtone, notification, alarm)
        // and run through the same permission chain. Group 4 shares, and group 6 shows track info.
        // The higher groups drive the audio and cache services for the item at the given position.
        switch (group) {
            // Group 6 stores the item in pendingItem and opens dialog 3. Preparing that dialog
            // starts the lookup for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            case 1:
                if (ringtoneAllowed) {
                    // Writing system settings is checked first, then the storage permission inside
                    // checkRingtonePermission. When settings cannot be written, the system
                    // settings screen is opened and the chain resumes in onActivityResult.
                    if (this.canWriteSettings()) {
                        this.checkRingtonePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.checkRingtonePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.checkRingtonePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                // Share builds the text with describeItem and sends it as plain text through
                // ACTION_SEND. A missing playlist or item shows a toast and falls through to the
                // final return true.
                if (shareAllowed) {
                    AudioItem selectedItem = null;
                    Intent intent = null;
                    int errorMessageId;
                    String audioMessage = "";
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            audioMessage = describeItem(selectedItem);
                            if (audioMessage.length() == 0) {
                                audioMessage = this.getString(R.string.listening_to,
                                        StationNames.getName(this, defaultListenerName));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, audioMessage);
                        } else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorMessageId = R.string.error_no_playlist;
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            // Group 11 downloads an item that is downloadable and not a live stream, and has it
            // played when the download is done. The PendingIntent targets AudioService with this
            // index, this playlist's id and the manager's action prefix.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream()) {
                        // Two separate request codes are drawn for the play and load
                        // PendingIntents. PendingIntent matching ignores extras, so reusing one
                        // code for the same component could hand back an existing PendingIntent
                        // with an earlier track's extras.
                        int requestCode = IdGenerator.next();
                        Playlist thisPlaylist = playlist;
                        String title = selectedItem.title;
                        // Because this intent is wrapped in a PendingIntent, the play request can
                        // still be sent after this activity is gone.
                        Intent playIntent = new Intent("com.fennenix.maneledemanele.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                        if (thisPlaylist != null) {
                            playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio248091_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty()) {
                            playIntent.putExtra("com.fennenix.maneledemanele.extra.TITLE", title);
                        }
                        // The load intent travels inside the play intent. The service can then
                        // reload this activity's saved playlist by itself when the download
                        // finishes.
                        Intent loadIntent = Radio248091_PlaylistManager.createLoadIntent(this, "Radio248091_playlist.json");
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);

                        Intent intent;
                        if (pendingIntent != null) {
                            // When the cache service is bound, it is called directly. Otherwise
                            // the same download is requested through an intent that starts the
                            // service, carrying the autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                intent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
                                intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(intent);
                            }
                            eventFired = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            case 12:
                // Group 12 downloads without autoplay: directly when the cache service is bound,
                // and otherwise through a DOWNLOAD intent with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling has no intent fallback, so it works only while the cache service is
                // bound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both start the chosen row through playTrack and set eventFired.
            case 14:
            case 15:
                playTrack(itemId);
                eventFired = true;
                break;
            case 16:
                // Pause is sent only when the service holds this playlist and the chosen row is
                // its current track. Otherwise the command would act on some other track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                // Stop uses the same guard as pause: the service must hold this playlist and the
                // row must be its current index.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean removedFile = false;
                    // When the row is the service's current track, playback is cleared as well as
                    // the cached progress. Any other row only has its cache progress reset, which
                    // needs the cache service.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        removedFile = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        removedFile = true;
                    }
                    if (removedFile) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Group 19 removes the item's cached file, either directly through the bound cache
                // service or through a DELETE intent to AudioCacheService.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(selectedItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Only paths that leave eventFired set reach this point. Paths that already returned, or
        // that had nothing to do, skip it.
        if (eventFired) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        // Every matched group consumes the event, even when nothing could be done for that row.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager is obtained here, before onStart registers all receivers through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio248091_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated view keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and elsewhere, so the layout must provide
        // R.id.recycler.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept in a field so savePlayerState and refreshPlaylistAdapter can
        // read and restore the first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default station name id is resolved once and used as the share text fallback.
        if (defaultListenerName == -1) {
            defaultListenerName = StationNames.getDefaultNameId(this);
        }

        boolean needExpansion = false;
        // Saved state restores the track-info fields, so the managed dialog 2 that Android
        // rebuilds after recreation shows the same content.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means a track info lookup was interrupted by recreation.
            // needExpansion then makes the playlist load below pass a max age of 0.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needExpansion = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status text is shown right away, before the service reports anything.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }
            // These restore the refresh spinner state and the menu layout that onCreateOptionsMenu
            // uses.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;

        // AutoPlayTrack is a track index; a missing extra gives -1, meaning no specific track.
        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is armed only on a fresh launch that did not come from the notification. A
        // rotation (saved state present) or a tap on the notification must not restart or change
        // what the service is already playing.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        if (!autoPlayOnStart) {
            autoPlayTrack = -1;
        }

        // While the playlist manager is still loading, no second load is started. Its result
        // arrives later through the PLAYLIST_LOADED broadcast, and the receiver for that broadcast
        // is registered in onStart.
        if (! Radio248091_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable decides from the track type and file arrays whether the manager has to
            // expand the list. That choice selects either the load path or the in-place build
            // below.
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio248091_track_types,
                    R.array.Radio248091_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                long maxAge = 0;
                // A normal launch accepts a saved playlist up to one day old (24 × 60 × 60 × 1000
                // = 86,400,000 ms). When the track info dialog was showing, or a lookup was
                // pending, 0 is passed instead.
                if (! showingTrackInfo
                        && ! needExpansion) {
                    maxAge = 86400000L;
                }
                // This starts loading the saved playlist. The result comes back through the
                // playlist manager broadcasts registered in onStart.
                loadPlaylist(maxAge);
            } else {
                // No manager load is started on this path, so no PLAYLIST_LOADED broadcast will
                // follow and the adapter is filled here.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio248091/radio_playlist_838973_340820_248091";
                expander = expander.withResources(this,
                        R.array.Radio248091_track_files,
                        R.array.Radio248091_track_titles,
                        R.array.Radio248091_track_descriptions,
                        R.array.Radio248091_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                // A playlist that needs no expansion is built directly from the resource arrays
                // and shown at once.
                playlist = expander.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start during a load, expandability is worked out again. A recreated
            // activity keeps the value from its saved state.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio248091_track_types,
                        R.array.Radio248091_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // A load that is expanding when the screen opens shows the refresh progress at once.
            if (Radio248091_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the toolbar colours from the theme until a swatch colour arrives in
        // onToolbarSwatchReady.
        applyToolbarColors(-1);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each id is built once here and then prepared in onPrepareDialog on
        // every showDialog. removeDialog discards the instance, so the next showDialog builds it
        // again.
        Dialog dialog = null;
        switch (id) {
            case 2:
                // trackInfoView is replaced whenever dialog 2 is rebuilt, so onPrepareDialog and
                // onSaveInstanceState always work on the current dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Both OK and cancel clear showingTrackInfo, so a closed
                                        // dialog is not brought back after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup and forgets
                        // the item, so its result never opens the info dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // shareAsAction and needRefreshAction are both set before the menu is built, and together
        // they decide which of the share and refresh items it keeps.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for playlists that can be refreshed. Otherwise it is
        // removed and the reference is cleared so the progress calls do nothing.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The inflater and menu are passed on so the base class can add its own items.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The pending lookup is cancelled so it does not post a dialog to a destroyed activity.
        // The service reference is dropped because the binding is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean eventFired = false;
        switch (item.getItemId()) {
            // goto_current_track only shows the no_current_track toast and never scrolls the list.
            case R.id.goto_current_track:
                eventFired = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved first, so refreshPlaylistAdapter can scroll back to
                // it when the expanded list arrives.
                savePlayerState();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                eventFired = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventFired = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventFired = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventFired = true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.share:
                eventFired = true;
                String audioMessage = "";
                // Sharing uses the service's current title unless it is the no-track text, and
                // appends the item's URL. Without a service track, it falls back to the current
                // playlist item. As a last resort it uses the station name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0) {
                        if (! currentTrack.equals(
                                getString(R.string.no_track))) {
                            audioMessage = this.getString(R.string.listening_to, currentTrack);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (audioMessage.length() > 0) {
                            audioMessage += " ";
                        }

                        audioMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioMessage = this.describeItem(playlist.getCurrentItem());
                }
                if (audioMessage.length() == 0) {
                    audioMessage = this.getString(R.string.listening_to,
                            StationNames.getName(this, defaultListenerName));
                }

                // An empty message has just been replaced by the station-name text, so the text
                // extra is never the empty starting value.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, audioMessage);
                this.startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                eventFired = true;
            default:
                break;
        }
        // Items that leave eventFired false (the shuffle entries, or repeat entries with no
        // playlist) are offered to the base class.
        if (!eventFired) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return eventFired;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlayerState();
        // retainingInstance is set by onRetainCustomNonConfigurationInstance and cleared on every
        // pause.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For id 2, each optional section (artist, album, year, shoutcast, description) follows
        // one rule. A null or empty value hides its heading, line and text; otherwise the text is
        // set and all three are shown. The title is always shown and falls back to
        // track_has_no_title.
        if (id == 2) {
            // Nothing is filled while showingTrackInfo is false or before the dialog view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved offset is restored only when a description exists, because the
                        // ScrollView is looked up inside that branch.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's views are laid
                            // out, restoring the position saved in onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the lookup, so each showDialog(3) starts a new task for
            // pendingItem. Android also prepares managed dialogs again when it restores them after
            // recreation, and onCreate restores pendingItem for that case. A null pendingItem
            // posts the error runnable instead.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                // A live stream is looked up only when its URL is not the last one recorded in
                // lastBadHtml. Otherwise the info dialog opens at once with no metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.ResolveListener listener = new Radio248091_StreamInfoListener(this, item);
                        pendingTask = new StreamInfoTask(listener);
                        pendingTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    // Items that are not streams use a TrackInfoCallback: AssetInfoTask reads an
                    // asset file descriptor for bundled items, and RemoteInfoTask receives the URI
                    // for anything else.
                    pendingItem = item;
                    TrackInfoCallback listener = new Radio248091_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        pendingTask = new AssetInfoTask(listener);
                        try {
                            String filename = item.uri;
                            // Asset paths are prefixed with the playlist folder when one is set,
                            // for example folder "a" and url "b.mp3" give "a/b.mp3". Without a
                            // playlist, no folder is added.
                            String subDir = playlist != null ? playlist.folder : null;
                            if (subDir != null && !"".equals(subDir)) {
                                filename = subDir + "/" + filename;
                            }
                            // openFd throws IOException when the asset is missing and also for
                            // assets stored compressed in the package, so either case goes to the
                            // catch below.
                            AssetFileDescriptor descriptor = getAssets().openFd(filename);
                            pendingTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared. The
                            // progress dialog is removed through the handler, so it goes away
                            // after the current dialog preparation returns.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // The dialog is removed from a posted runnable rather than inside
                                // onPrepareDialog itself.
                                handler.post(new Radio248091_ShowItemInfo(this, item));
                            }
                        }
                    } else {
                        pendingTask = new RemoteInfoTask(listener);
                        pendingTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Radio248091_TrackInfoError(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // For example, granting storage after a notification request arrives as code 2 and sets
        // the item at pendingPermissionType as TYPE_NOTIFICATION. A denial sets nothing, and the
        // pair is only cleared below.
        switch (requestCode) {
            case 1: {
                // grantResults can be empty when the request was interrupted, so an empty array
                // counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPermissionType holds the playlist index saved by
                    // checkRingtonePermission.
                    this.setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Unknown request codes are passed to the base class, but the pending ringtone
                // request is cleared all the same.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending pair is cleared after every result, including unknown codes passed to super.
        // A later result cannot reuse a stale index.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdHelper.refresh();

            // On return to the activity, an expandable playlist is expanded again if the last
            // state was EXPANDED. If it was SAVED, it is reloaded with a one-day max age.
            PlaylistStatus status = Radio248091_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // This marks that the activity is being kept across a configuration change. onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // This key must match the one read in onCreate.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is saved only while the info dialog and its view exist. Otherwise
        // the last known value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The current scroll offset is captured here so a recreated dialog can scroll back
                // to it.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The track-info strings are saved even when no dialog is showing, so a restored dialog 2
        // always has values to render.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The preferred player type is re-read on every start, so changes made on other screens
        // take effect.
        preferredPlaylistMode = PodcastPreferences.getPlayerType(this);
        // The bind happens only once per start. Both flags are reset in onStop after unbinding,
        // and playTrack sets serviceBindRequested when it binds first.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and PLAYER_TYPE 3, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.fennenix.maneledemanele.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
            this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The playback broadcasts are received only while the activity is started. onStop
            // unregisters the receiver and clears the reference so onStart registers a fresh one.
            IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.broadcast.STATE_CHANGED");
            filter.addAction("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED");
            filter.addAction("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED");
            filter.addAction("com.fennenix.maneledemanele.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // These playlist manager broadcasts are the only way load, save and expand results
            // reach this screen. The receiver exists only between onStart and onStop.
            IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.Radio248091.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennenix.maneledemanele.Radio248091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennenix.maneledemanele.Radio248091.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennenix.maneledemanele.Radio248091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennenix.maneledemanele.Radio248091.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService is kept after onStop, so on return to the screen the UI is refreshed from
        // that reference before the new binding reports.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();


        // The playlist is saved on stop only when it is expandable and the manager is not already
        // saving or expanding it.
        if (playlistIsExpandable && ! Radio248091_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync task makes its isCancelled loop checks stop it. It also keeps
        // onPostExecute from touching the adapter.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The service is unbound only if it was bound. Both flags are reset so the next onStart
        // binds again.
        if (serviceBound) {
            this.unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // The cached views are released on stop. The next onStart looks them up again and
        // refreshes the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour. The controls bar then keeps its background, and the text
        // colour goes through the same -1 fallback.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both the set-ringtone success and error broadcasts are received here, and neither
            // changes the screen.
            if (!"com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fennenix.maneledemanele.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * current list, reapply the stored repeat and shuffle modes, sync the service and refresh the
     * adapter. LOADED also saves the list and refreshes playback, while EXPANDED stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSamePlaylist = false;
            if ("com.fennenix.maneledemanele.Radio248091.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The comparison is made against the playlist held before it is replaced
                    // below. A service without a playlist counts as the same one.
                    isSamePlaylist = servicePlaylist == null
                            || servicePlaylist.isSamePlaylist(playlist);
                }
                // A missing REPEAT_MODE gives OFF. valueOf throws IllegalArgumentException if the
                // stored name is not a RepeatMode constant.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio248091_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The manager's list replaces the field outright. The old list's index and
                    // state carry over only through what syncServicePlaylist copies from the
                    // service.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // The freshly loaded list is written back through the playlist manager right
                    // after it is shown.
                    savePlaylist();

                    // isSamePlaylist can only be true when audioService was non-null above, which
                    // protects this dereference.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            // After a reload, a paused service on this playlist gets the same
                            // blink start as on binding.
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.fennenix.maneledemanele.Radio248091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist available, the list is rebuilt from the bundled resource
                // arrays.
                expandPlaylist();
            } else if ("com.fennenix.maneledemanele.Radio248091.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isSamePlaylist = servicePlaylist == null
                            || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio248091_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner stops after an expansion, whether or not a playlist came
                // back.
                stopRefreshAction();
            } else if ("com.fennenix.maneledemanele.Radio248091.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fennenix.maneledemanele.Radio248091.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not an
                    // exact PlaylistStatus constant name.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);

                    switch (statusEnum) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only an expansion error needs UI cleanup, because only expansion starts
                        // the refresh progress.
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a different playlist are ignored, so this screen never shows
            // another list's track or position.
            if (! isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");
                intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and be an exact PlaybackState name. valueOf
                // throws on null or on an unknown name.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Preparing shows the new title and the pause button at once, stops the blink,
                    // and restarts the time and seek bar at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            // A preparing track restarts the seek bar and elapsed time at zero.
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        break;
                    // Stopped looks up the seek bar if needed, zeroes it and the time, shows the
                    // play button and stops the blink so the time text is visible again.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) Radio248091.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop, the title is cleared unless it already shows the no-track text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Playing re-reads the service through refreshPlaybackUi, which also posts the
                    // first progress tick.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            // A pause starts the blink of the time text.
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so each row can show its play or pause
                // status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
                // A position update refreshes the seek bar when one is attached. The time text is
                // updated either way.
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0 and is shown as that time.
                    int position = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String formattedTime = TimeFormatter.format(position);
                    setTimeCurrentText(formattedTime);
                } else {
                    int position = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                    String formattedTime = TimeFormatter.format(position);
                    setTimeCurrentText(formattedTime);
                }
            } else if ("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent
                        .getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text is replaced by the no-track text. A non-empty text is
                // dropped while stopped, unless the title already shows no-track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fennenix.maneledemanele.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String text = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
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
     * The task reconciles cache records with the files on disk and with the service's playback
     * state. Its result tells onPostExecute whether the list must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads the activity's fields from the worker thread at each step. Apart from
         * currentPlaylist, it takes no copies of the playlist or services.
         */
        Radio248091 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean hasChanges = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // The network flags are read once per run. Every file-existence test below is
                // combined with isWifi, so when NetworkState.isWifi() is false, exists is false. A
                // completed record is then marked incomplete and a DOWNLOADED one is reset to
                // NONE, whatever is on disk.
                final boolean isWifi = NetworkState.isWifi();
                boolean isBackgroundSyncAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    final boolean isCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // For another playlist the comparison item is AudioItem.empty(). isCurrent is
                    // only acted on together with isCurrentPlaylist, so rows of a different list
                    // are never treated as the playing item here.
                    final AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // The loop checks isCancelled on every item so that cancel(true) in onStop
                    // ends the scan early.
                    for (int idx = 0; idx < count && !isCancelled(); ++idx) {
                        AudioItem item = activity.playlist.getItem(idx);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // A completed record whose file is missing is marked incomplete. A
                            // DOWNLOADED record becomes completed if its file exists and is reset
                            // to NONE if not.
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.completed) {
                                    // For example, with isWifi true and the cached file present, a
                                    // completed record is left unchanged and sets no hasChanges
                                    // for that row.
                                    boolean exists = isWifi && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setCompleted(url, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = isWifi && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setCompleted(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when background transfers are
                                // allowed, and only for playable items that are not live streams.
                                if (isBackgroundSyncAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked PLAYING or STREAMING is reset to
                                    // STOPPED unless it is the service's current item in this
                                    // playlist.
                                    if (! isCurrentPlaylist || ! isCurrent) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isCurrentPlaylist) {
                                if (isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(
                                                    url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(
                                                    url, CacheItem.CacheState.PLAYING);
                                        }
                                        hasChanges = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(
                                                url, CacheItem.CacheState.PAUSED);
                                        hasChanges = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file-presence repair runs: queued
                    // downloads are not started, and PLAYING or STREAMING records are left as they
                    // are.
                    final int count = activity.playlist.size();
                    for (int idx = 0; idx < count && !isCancelled(); ++idx) {
                        AudioItem item = activity.playlist.getItem(idx);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.completed) {
                                    boolean exists = isWifi && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (! exists) {
                                        activity.audioCacheService.setCompleted(url, false);
                                    } else {
                                        // A completed record whose file is present needs no change
                                        // and does not set hasChanges.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = isWifi && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setCompleted(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                hasChanges = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boolean is boxed because this raw AsyncTask returns Object. onPostExecute
            // unboxes it again.
            return new Boolean(hasChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean) result;
            // A cancelled task never touches the adapter.
            if (! isCancelled()) {
                if (hasChanges && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}

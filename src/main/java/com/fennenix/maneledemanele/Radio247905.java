/*
 * Runs one audio playlist screen. It builds or loads the playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip and mode changes to a bound AudioService, mostly as action intents
 * through startService. Playlist data arrives from Radio247905_PlaylistManager, which is started
 * as a service, answers with local broadcasts caught by PlaylistManagerReceiver, and passes the
 * playlist object through a static current-playlist slot. Playback state comes back through
 * AudioServiceReceiver broadcasts and the bound service reference, which drive the title, the time
 * label, the play and pause buttons and the blinker. Binding and all receivers are set up in
 * onStart and torn down in onStop, so service-dependent paths test audioService for null first.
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

public class Radio247905 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance of this class; isParentReachable asks it whether the parent screen
     * can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last text handed to setTitleText, kept even when the title view was not found. It is saved
     * in onSaveInstanceState, and it is compared with the no_track string to decide whether a
     * Stopped state clears the title.
     */
    private String statusText;
    /**
     * Unwrapped from the binder in audioServiceConnection and set back to null in onDestroy.
     * onStop unbinds but does not clear it, so between onStop and the next connection it still
     * points at the earlier service object. Most uses check it, directly or through
     * isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with broadcastManager. onStart registers it only when null
     * and onStop unregisters and clears it, which keeps a second onStart from registering a
     * duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the cache service connection as reported by audioCacheConnection: true on connect,
     * false on disconnect.
     */
    private boolean cacheBound;
    /**
     * Null until audioCacheConnection connects. The download, delete and cache-sync paths fall
     * back to starting AudioCacheService with an intent, or skip their work, while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Follows the same register-in-onStart, clear-in-onStop rule as audioServiceReceiver, for the
     * ringtone service's result broadcasts.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Follows the same register-in-onStart, clear-in-onStop rule, for the playlist manager's
     * loaded, expanded, saved and error broadcasts.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Fetched in onCreate; onStart and onStop use it to register and unregister receivers, so they
     * rely on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a background cache sweep does not keep touching the
     * activity after it leaves the screen.
     */
    private Radio247905.CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads the scroll position of its description scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description, saved across recreation and reapplied
     * by a posted scrollTo once the dialog content is laid out.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog. showTrackInfo fills these fields, onPrepareDialog hides any
     * section whose value is null or empty, and onSaveInstanceState stores them all so the dialog
     * can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. It is saved as a parcelable, so a recreated
     * activity knows a lookup was under way and loads the playlist with no age limit.
     */
    AudioItem pendingItem;
    /**
     * Running info task; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when showTrackInfo delivers a result.
     */
    InfoTask pendingTask;
    /**
     * URI compared by isNewHtml: a live stream whose URI equals it skips the network lookup and
     * shows empty status. Declared volatile so a write on another thread is visible to the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that Radio247905_PlaylistManager must load
     * or expand, rather than one built inline in onCreate. It gates the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. Whichever of
     * refreshPlaylistAdapter and onServiceConnected first sees both a playlist and a service
     * consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the framework asks for retained state during a configuration change, and reset
     * in the next onPause.
     */
    private boolean configChanging;
    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultNameId, and
     * both share paths use it to name the station when there is no track text.
     */
    int stationId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose expanded action view serves as the busy indicator. It is null before
     * the options menu is built and whenever needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh indicator made before refreshMenuItem existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it only for expandable
     * playlists, and it survives recreation through saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. Its OK button and cancel clear it, and
     * onPrepareDialog refuses to fill the dialog while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Ringtone request carried across the asynchronous permission steps. Codes 1, 2 and 3 mean
     * ringtone, notification sound and alarm sound; -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Playlist shown in the list. onCreate may build it inline, PlaylistManagerReceiver replaces
     * it with the manager's loaded or expanded playlist, and onServiceConnected swaps in the
     * service's own object when both describe the same playlist.
     */
    private Playlist playlist;
    private AudioCacheBinding cacheTask;
    /**
     * Looked up lazily on a Stopped broadcast and dropped in onStop; when it is null, progress
     * updates change only the time text.
     */
    private SeekBar seekBar;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by showToastMessage and reused; only its text changes before each show, so a
     * new mode message replaces the one on screen.
     */
    private Toast toast = null;

    /**
     * ARGB colour for the control icons and texts, starting as white with 0xDF alpha until
     * applyToolbarColor resolves a theme or swatch colour.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Background colour for the music controls, taken from the swatch title colour in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Accent derived in applyToolbarColor from the toolbar theme, or textColor when that theme
     * attribute does not resolve.
     */
    private int toolbarTint = 0xDFFFFFFF;

    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding marks a bindService call
     * made from onStart or playTrack; onStart skips binding while either flag is set, and onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the track context menu: each decides both whether its entry is added
     * and whether a selection of it is acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the toolbar with an icon; when false it is removed
     * from the options menu.
     */
    private boolean showShareAction = true;

    /**
     * Views cached on first lookup. trackTitleView is set back to null by playTrack and onStop,
     * which is also the signal for refreshPlaybackUi to re-set the title from the service.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Phase of the blinker: each tick shows or hides the time label according to this flag and
     * then flips it.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int initialRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra. It takes precedence over autoPlayPending
     * and is reset to -1 after one attempt, whether or not the track actually started.
     */
    private int autoPlayTrack = -1;

    // ==[ buildNowPlayingText ]====================================================================
    private String buildNowPlayingText(AudioItem item)
    // ==============================================================================================
    {
        // Builds the listening_to text: the title, then a parenthesised list of whichever of
        // album, artist and year are non-empty, then the URI for remote items. For example title
        // "Song", no album, artist "Band" and year "1999" gives "Song (Band, 1999)". An untitled
        // item falls back to its URI alone, and a null item still formats listening_to, with an
        // empty argument.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one detail exists, so a title with no
                // details stays bare instead of gaining empty brackets.
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder(title).append(" (");
                    // Separators go only between values that are present: album leads when set,
                    // otherwise artist, otherwise year alone; album "A" with year "Y" gives "(A,
                    // Y)".
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ").append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else {
                        if (hasArtist) {
                            sb.append(artist);
                            if (hasYear) {
                                sb.append(", ").append(year);
                            }
                        } else {
                            if (hasYear) {
                                sb.append(year);
                            }
                        }
                    }
                    sb.append(")");
                    title = sb.toString();
                }

                nowPlaying = title;

                // Remote items get their URI after a space, so shared text names where the stream
                // comes from as well as what it is.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else //
            {
                // Untitled items fall back to the URI; the remote suffix is not added on this
                // path, so the URI does not appear twice.
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // The formatted string is returned even when nowPlaying is empty, so the length of the
        // result depends on the listening_to resource as well as on the item.
        return getString(R.string.listening_to, nowPlaying);
    }

    // ==[ setRingtoneWithPermission ]==============================================================
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex)
    // ==============================================================================================
    {
        // Stores the request first, because the rationale dialog and the system permission result
        // both finish later and read pendingRequestCode and pendingTrackIndex instead of these
        // parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Permission not yet granted?
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // One listener serves both dialog buttons; only OK goes on to the
                            // system request, while Cancel or any other button drops the pending
                            // request.
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Passes pendingRequestCode rather than the parameter, so
                                        // the code that reaches onRequestPermissionsResult is
                                        // whatever is pending when OK is pressed.
                                        ActivityCompat.requestPermissions(Radio247905.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Back or a touch outside the dialog ends here and drops the pending
                            // request, the same as the Cancel button.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Request codes map to ringtone types: 1 ringtone, 2 notification sound, 3 alarm.
                // The same mapping is used by the context menu groups and by
                // onRequestPermissionsResult; other codes do nothing here.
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
            // Cleared right after the synchronous path, since no later callback will consume the
            // pending values.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // ==[ loadPlaylist ]===========================================================================
    private void loadPlaylist(long maxAgeMillis)
    // =============================================================================================
    {
        // Asks the playlist manager service to load the saved JSON playlist, sending maxAgeMillis
        // as its MAX_AGE_MILLISECS extra. onCreate passes 0 while track info is showing or being
        // fetched and 86400000 (24 hours) otherwise; onRestart passes 86400000. The answer is
        // handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.fennenix.maneledemanele.Radio247905.PlaylistManager.action.LOAD", null,
                this, Radio247905_PlaylistManager.class);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247905_playlist.json");
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // ==[ showTrackInfo ]==========================================================================
    void showTrackInfo(final AudioItem item, final TrackResult result)
    // =============================================================================================
    {
        // Receives a finished lookup. Clearing pendingTask and pendingItem first means a later
        // cancel of the progress dialog finds no task, and a recreated activity does not treat the
        // lookup as still running.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The rest is posted to the handler so the dialogs change on the UI thread whichever
            // thread called this.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the progress dialog; removeDialog drops it entirely, so
                    // onCreateDialog builds a fresh one for the next lookup.
                    removeDialog(3);

                    String shoutcast;
                    // A null result or the TrackResult.empty() object (compared with ==) yields
                    // only the item title and no status block.
                    if (result != null && result != TrackResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty song title from the result goes below the item title after a
                        // blank line, giving "Station", two line separators, then the song.
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + result.getSongTitle() :
                                item.title;

                        // Builds the status block as five lines: online or offline, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, joined
                        // with the platform line separator.
                        shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else //
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // and values from an earlier track cannot show up again.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // The scroll position resets to the top for each new result; only a restore
                    // from saved state brings back an older offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog returns
                    // early for dialog 2 while the flag is false.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    // ==[ showConfirmDialog ]======================================================================
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    // =============================================================================================
    {
        // Both buttons share the click listener, which tells them apart by its which argument; the
        // cancel listener covers dismissal without pressing either button.
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // A playing service on some other playlist counts as not playing here, so this screen
        // keeps offering its play button.
        playing = playing && isPlayingThisPlaylist();

        // Hide the play button while this playlist is playing.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        // Show the pause button while this playlist is playing.
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    // ==[ isNewHtml ]==============================================================================
    private boolean isNewHtml(String urlString)
    // =============================================================================================
    {
        // False for null and for the URI recorded in lastBadHtml; onPrepareDialog uses a false
        // result to skip the stream lookup and show empty info at once.
        return urlString != null && !urlString.equals(lastBadHtml);
    }

    // ==[ requestWriteSettingsPermission ]=========================================================
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex)
    // =============================================================================================
    {
        // Saves the pending request and asks the user before opening the system write-settings
        // screen. The outcome returns through onActivityResult with request code 50, which
        // rechecks canWriteSettings and resumes through setRingtoneWithPermission.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS takes a package URI so the system
                                // opens the toggle for this app directly.
                                Intent permission_intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permission_intent.setData(Uri.parse("package:com.fennenix.maneledemanele"));
                                startActivityForResult(permission_intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Back or a touch outside drops the pending request, just like the cancel
                    // button.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // ==[ showToastMessage ]=======================================================================
    private void showToastMessage(String messageText)
    // =============================================================================================
    {
        // Null or empty messages are ignored. The toast is made once with empty text and
        // afterwards only its text changes before each show.
        if (messageText != null && messageText.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    // ==[ applyToolbarColor ]======================================================================
    private void applyToolbarColor(int textColor)
    // =============================================================================================
    {
        // -1 means no colour was supplied: the text colour is read from the toolbar theme, and if
        // that attribute is missing the current textColor is kept. An int of -1 is also opaque
        // white, so passing that colour takes the theme path too.
        if (textColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        // The tint starts from textColor and becomes the theme accent when the toolbar theme
        // resolves; getAccentColor receives textColor as its second argument.
        toolbarTint = this.textColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.textColor);
        }

        // Icons are tinted with SRC_IN, which keeps each icon's shape and replaces its colour;
        // views missing from the layout are skipped one by one.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // ==[ setAsRingtone ]==========================================================================
    private void setAsRingtone(int trackIndex, int ringtoneType)
    // =============================================================================================
    {
        // Checks run in order: external storage mounted, playlist present, index valid, item not a
        // live stream, and, for ringtones only, a phone radio present. Each failure shows a long
        // toast naming the problem; only when all pass is SetRingtoneService started with the
        // item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Live streams are refused for all three types, with the type's display name
                    // put into the message.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Radio247905.this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean phoneServiceAvailable = hasPhoneService();

                        // A device whose phone type is PHONE_TYPE_NONE may still set notification
                        // and alarm sounds; only the ringtone type is refused there.
                        if (!phoneServiceAvailable && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Radio247905.this,
                                    getString(R.string.unable_to_set_ringtone_on_wifi),
                                    Toast.LENGTH_LONG).show();
                        } else //
                        {
                            Intent intent = new Intent(Radio247905.this, SetRingtoneService.class);
                            intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else //
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else //
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else //
        {
            // getRingtoneTypeName throws IllegalArgumentException for any type other than the
            // three RingtoneManager constants used in this class.
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    // ==[ setTimeText ]============================================================================
    private void setTimeText(String text)
    // =============================================================================================
    {
        // Looks the view up once and caches it; if the layout lacks it, the text is dropped and
        // the lookup is tried again on the next call.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // ==[ playTrack ]==============================================================================
    private void playTrack(int trackIndex)
    // =============================================================================================
    {
        // Moves the playlist cursor, then hands that same playlist object to the service and sends
        // a play intent carrying the index. Nothing plays when the adapter has no item at
        // trackIndex or no service is bound yet, but the cursor move still happens.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is read through the adapter; recyclerView is dereferenced directly, so this
        // relies on onCreate having found it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, Radio247905.this, audioService.getClass());
                serviceIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", trackIndex);

                // Starting the service as well as binding keeps it running after this activity
                // unbinds in onStop.
                startService(serviceIntent);

                // Clearing the cached title view makes the next refreshPlaybackUi re-set the title
                // from the service's now-playing text.
                trackTitleView = null;
                // When not yet bound, the play intent doubles as the bind intent and
                // onServiceConnected refreshes the UI; when already bound the refresh happens at
                // once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    // ==[ setTitleText ]===========================================================================
    private void setTitleText(String title)
    // =============================================================================================
    {
        // statusText is updated even when the view is missing, so saved state and the Stopped
        // check in AudioServiceReceiver see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // ==[ getRingtoneTypeName ]=====================================================================
    private String getRingtoneTypeName(int ringtoneType)
    // =============================================================================================
    {
        final int stringId;
        // default is written first but the switch still matches the three cases by value; any
        // other type reaches default and throws.
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
        }
        return getString(stringId);
    }

    // ==[ getAnalyticsEventName ]==================================================================
    private static String getAnalyticsEventName()
    // =============================================================================================
    {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // ==[ expandPlaylist ]=========================================================================
    private void expandPlaylist()
    // =============================================================================================
    {
        // Asks the manager to rebuild the playlist from the track resource arrays and save it
        // afterwards. Playlist settings travel through the static setCurrentPlaylist slot, while
        // the resource ids and file name travel as intent extras. PlaylistManagerReceiver stops
        // the refresh indicator on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        Intent intent = new Intent("com.fennenix.maneledemanele.Radio247905.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio247905_PlaylistManager.class);

        // Unlike the inline build in onCreate, this builder is not given the resource arrays; the
        // manager receives them as extras instead.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio247905/radio_playlist_838973_340820_247905";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle comes from getPlaylistMode and repeat starts OFF; PlaylistManagerReceiver later
        // reapplies both from preferences when the expanded playlist arrives.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id, so the inline build in onCreate and this
        // expansion produce playlists with the same id.
        builder.id = getClass().getName();

        Radio247905_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247905_track_files);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247905_track_titles);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247905_track_descriptions);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247905_track_types);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247905_playlist.json");
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The indicator stays until the expanded or error broadcast arrives, or until onStop
        // collapses it.
        startRefreshAnimation();
    }

    // ==[ refreshPlaylistAdapter ]=================================================================
    private void refreshPlaylistAdapter()
    // =============================================================================================
    {
        // Runs after the playlist field changes. It creates the adapter on first use and later
        // only swaps the playlist in, restores the list position saved by savePlayerState, then
        // may start auto play.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            // The activity is passed as listener too, since it implements both the track click and
            // the track menu interfaces of PlaylistAdapter.
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_radio247905));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads the list position stored by savePlayerState in the activity-private preferences; 0
        // when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Auto play the playlist if requested.
        if (playlist != null && audioService != null) {
            boolean playThis;
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                playThis = playlist.isSamePlaylist(servicePlaylist);
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist. A service paused on this same playlist is
                // left alone.
                if (audioService.isStopped() || audioService.isPaused() && !playThis) //
                {
                    playTrack(autoPlayTrack);
                }
                // Cleared after one attempt whether or not it played, so a later refresh cannot
                // restart the track; autoPlayPending is cleared below as well.
                autoPlayTrack = -1;
            } else {
                // Returning here skips the reset below, but autoPlayPending is already false on
                // this path, so nothing is left pending.
                if (!autoPlayPending) return;
                Playlist servicePlaylist = audioService.getPlaylist();
                playThis = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !playThis) //
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // ==[ getPrefs ]===============================================================================
    private SharedPreferences getPrefs()
    // =============================================================================================
    {
        // Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; it differs from
        // getPreferences, the activity-private file used for the list position and player state.
        return getSharedPreferences("com.fennenix.maneledemanele.AudioActivity", Context.MODE_PRIVATE);
    }

    // ==[ getPlaylistMode ]========================================================================
    private Playlist.ShuffleMode getPlaylistMode()
    // =============================================================================================
    {
        // Precedence: saved PLAYLIST_MODE, then the activity's playlist, then the service's mode,
        // then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                // Returns the playlist's field as it is, which may be null; only the case with
                // neither a playlist nor a service reaches SEQUENTIAL.
                return playlist.shuffleMode;
            } else //
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    // ==[ savePlayerState ]========================================================================
    private void savePlayerState()
    // =============================================================================================
    {
        // Writes the list position plus the playlist's player state and current index into the
        // activity-private preferences; nothing is written before the layout manager exists.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is fully visible, such as in an empty list, is
            // stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause or the
                    // refresh action goes on.
                    editor.commit();
                }
            }
        }
    }

    // ==[ isPlayingThisPlaylist ]==================================================================
    private boolean isPlayingThisPlaylist()
    // =============================================================================================
    {
        // Means the service holds the same playlist as this screen, not that audio is playing: a
        // paused or stopped service on this playlist still counts.
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    // ==[ canWriteSettings ]=======================================================================
    private boolean canWriteSettings()
    // =============================================================================================
    {
        // The runtime write-settings check exists only from Android M; earlier versions return
        // true without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // ==[ hasPhoneService ]========================================================================
    private boolean hasPhoneService()
    // =============================================================================================
    {
        // Defaults to true when no TelephonyManager is available, so only a reported
        // PHONE_TYPE_NONE blocks ringtones.
        boolean phoneServiceAvailable = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            phoneServiceAvailable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return phoneServiceAvailable;
    }

    // ==[ startRefreshAnimation ]==================================================================
    private void startRefreshAnimation()
    // =============================================================================================
    {
        // Expanding the refresh item's action view shows the progress. If the menu is not built
        // yet, the request is remembered and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    // ==[ stopRefreshAnimation ]===================================================================
    private void stopRefreshAnimation()
    // =============================================================================================
    {
        // Clears the pending flag too, so a menu built later does not show an indicator for work
        // that has already finished.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // ==[ refreshPlaybackUi ]======================================================================
    private void refreshPlaybackUi()
    // =============================================================================================
    {
        // Does nothing unless a service reference exists and holds this playlist, so another
        // playlist's state never shows on this screen.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is re-set only when the cached view was cleared by playTrack or
                // onStop, so a title set by broadcasts is not overwritten.
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int msec = audioService.getPosition();
                // A position of -1 shows as 0:00; any other value goes through
                // TimeFormatter.format.
                String timeText = msec != -1 ? TimeFormatter.format(msec) : "0:00";
                setTimeText(timeText);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Starts the one-second progressTicker, which keeps reposting itself while the
                    // service reports playing.
                    timeCurrentView.postDelayed(progressTicker, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // ==[ savePlaylist ]===========================================================================
    private void savePlaylist()
    // =============================================================================================
    {
        // Hands the current playlist over through the static slot and asks the manager to write it
        // to the JSON file; onStop calls this for expandable playlists and the loaded handler
        // calls it after each load.
        Intent intent = new Intent("com.fennenix.maneledemanele.Radio247905.PlaylistManager.action.SAVE", null, this,
                Radio247905_PlaylistManager.class);
        intent.putExtra("com.fennenix.maneledemanele.PlaylistManager.extra.FILENAME", "Radio247905_playlist.json");
        Radio247905_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // ==[ setPlaylistMode ]========================================================================
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    // =============================================================================================
    {
        // Applies the mode to the activity's playlist and to the service's playlist, which can be
        // different objects, then persists it so getPlaylistMode returns it from now on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // shuffleMode.name() would throw for null; every caller in this class passes a
                // constant.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToastMessage(message);
        }
    }

    // ==[ setRepeatMode ]==========================================================================
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    // =============================================================================================
    {
        // The service gets the mode through its setter while the playlist field is assigned
        // directly. REPEAT_MODE is what PlaylistManagerReceiver reapplies after each load or
        // expansion.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToastMessage(message);
        }
    }

    // ==[ isCachedFilePresent ]====================================================================
    private boolean isCachedFilePresent(String fileName)
    // =============================================================================================
    {
        // False when the cache service is not bound or the name is empty; otherwise checks the
        // file at the path the cache service reports for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // ==[ syncServicePlaylist ]====================================================================
    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    // =============================================================================================
    {
        // Does nothing without a bound service or a new playlist. When the service holds no
        // playlist, newPlaylist is handed over without any index or state adjustment.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Both callers set the playlist field to newPlaylist first, so this tests the
                // service playlist against the new one. A match skips the index step; otherwise a
                // service holding a different playlist makes the method return without handing
                // anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the item being
                    // played. Otherwise the current item is searched in newPlaylist, first as the
                    // same item, then by URI. Example: index 4 no longer holds the playing item
                    // and newPlaylist has it at 2, so the cursor becomes 2.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            newIndex = newPlaylist.indexOf(currentTrack);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's cursor where it was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copies the service's playback state into the new playlist before handing it
                // over, so the list can show the right play state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action and item ids the track position, and onContextItemSelected
        // reads both back: 6 info, 1 ringtone, 2 notification sound, 3 alarm, 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; otherwise the header falls back
                // to the generic menu title.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without a phone radio, matching the refusal
            // in setAsRingtone.
            if (ringtoneEnabled && hasPhoneService()) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247905_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 returns from the write-settings screen. If permission is now granted and
        // a request is pending, the storage step runs next; otherwise the pending request is
        // dropped. The result code is not used, only canWriteSettings.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Always forwards to the superclass so request codes it handles keep working.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands this screen's playlist to the service and asks it to play the playlist's
            // current index, or index 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    serviceIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);

                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop only send intents; the button, time and title updates come back
                // through AudioServiceReceiver once the service changes state.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist or none, prev and next only move this
                // playlist's cursor and redraw the list, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent playerIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playerIntent);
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
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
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
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL, and the toast reports the new mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else //
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist or no mode
                // it starts from OFF, so the first press gives ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu; -1 is left entirely
        // to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 opens the progress dialog; onPrepareDialog for id 3 picks up pendingItem and
        // starts the lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // For groups 1 to 3 the write-settings check comes first, and the storage permission check
        // follows inside setRingtoneWithPermission.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                // A disabled feature breaks out here and still reaches the final return true, so
                // the selection counts as handled.
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            // Shares the selected track's text, or the station name if that text is empty, through
            // a plain-text ACTION_SEND like the options menu share.
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            String textToShare = text.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : text;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each call takes fresh request codes from IdGenerator.next(). With flags
                        // 0, PendingIntent.getService returns an existing matching PendingIntent
                        // with its old extras, and extras do not count in that match. A reused
                        // code would replay an earlier TRACK_INDEX instead of this item's.
                        int requestCode = IdGenerator.next();
                        // Local copy of the field, so every extra below comes from one playlist
                        // object.
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries what the audio service is given after the
                        // download: track index, player type 3, playlist id, the manager's action
                        // prefix and, when present, the title.
                        Intent playIntent = new Intent("com.fennenix.maneledemanele.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio247905_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fennenix.maneledemanele.extra.TITLE", title);
                        }
                        // A separate PendingIntent for the manager's load request, under its own
                        // fresh request code, is nested in the play intent as an extra.
                        Intent loadIntent = Radio247905_PlaylistManager.createLoadIntent(this, "Radio247905_playlist.json");
                        playIntent.putExtra("com.fennenix.maneledemanele.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download starts directly; otherwise an
                        // intent starts AudioCacheService with the same URI, the autoplay flag and
                        // the PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Download without autoplay, using the same direct-or-intent choice as group 11.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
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
            // Cancel needs a bound cache service; without one it breaks out and is still reported
            // as handled.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Both groups play the track at that position.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when this playlist is in the service and the item is its
            // current track, so the menu cannot pause or stop some other track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Resets a track's stored progress to 0, stopping playback first when it is this
            // playlist's current track. The list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Removes the item from the cache, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.fennenix.maneledemanele.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            // Unknown groups go to the superclass, whose return value decides whether the event is
            // consumed.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first; onStart uses it to register receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio247905_activity_title);
        // The controls layout replaces the stub; setInflatedId(NO_ID) leaves the inflated root
        // with the id given in radio_controls instead of the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button gets this activity as click listener, and onClick dispatches by view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // The layout must contain R.id.recycler, since the result is used right away.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId starts at -1, so a new instance takes the default name id here.
        if (stationId == -1) {
            stationId = StationNames.getDefaultNameId(this);
        }

        // True when the info dialog was showing or a lookup was running; it makes the playlist
        // load below ignore the age limit.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // Keys must match those written in onSaveInstanceState, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
                setTitleText(statusText);
            }

            // Restores the refresh indicator state, so a rotation during an expansion keeps both
            // the menu item and the indicator.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects one track to start; fromNotification marks a launch that
            // should not start playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play happens only on a fresh launch that did not come from a notification; any
        // other start clears both requests. A rotation passes saved state, so nothing restarts.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        if (!autoPlayPending) {
            autoPlayTrack = -1;
        }

        // While the manager is busy loading or expanding, its broadcast will deliver the playlist,
        // so no new request is started here.
        if (!Radio247905_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio247905_track_types, R.array.Radio247905_track_files);

            // Expandable playlists arrive asynchronously from the manager; others are built from
            // the resource arrays at once and shown.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Age 0 while track info is showing or being fetched; otherwise 86400000 ms, which
                // is 24 hours.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // This folder is the same as the one expandPlaylist hands to the manager, so both
                // ways of building describe the same playlist.
                builder.folder = "Radio247905/radio_playlist_838973_340820_247905";
                Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Radio247905_track_files,
                        R.array.Radio247905_track_titles, R.array.Radio247905_track_descriptions,
                        R.array.Radio247905_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                refreshPlaylistAdapter();
            }
        } else //
        {
            // After a recreation these flags came from saved state; only a fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio247905_track_types, R.array.Radio247905_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Radio247905_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor resolve the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds dialog 2, the track info, and dialog 3, the progress shown while fetching. The
        // framework calls this once per id and reuses the dialog until removeDialog, while
        // onPrepareDialog runs before every show.
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the child
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running task and removes the dialog;
                // with no task it is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon when showShareAction is set, and removed
        // otherwise.
        if (showShareAction) {
            MenuItem items = menu.findItem(R.id.share);
            if (items != null) {
                items.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (items != null) {
                    items.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    items.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else //
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; keeping its reference lets
        // startRefreshAnimation work, and a request made before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info lookup and drops the pending item and the service reference;
        // unbinding itself happens in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processed false passes the item on to the superclass. The shuffle items set the mode and
        // still pass it on; the repeat items pass it on only when there is no playlist.
        int itemId = item.getItemId();
        boolean processed = true;
        switch (itemId) {
            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends the URI for remote items. Without a current service
                // track it falls back to the playlist's current item, and with no text at all to
                // the station name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }
                } else //
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                String textToShare = text.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : text;

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(sendIntent);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else //
                {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else //
                {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else //
                {
                    processed = false;
                }
                break;
            // Saves the list position and player state before asking for a fresh expansion.
            case R.id.refresh:
                savePlayerState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            default:
                processed = false;
                break;
        }
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // The list position is saved on each pause so refreshPlaylistAdapter can restore it.
        super.onPause();
        savePlayerState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields on every show. Each section has a heading,
        // a line and a text view, shown together when its value is non-empty and hidden together
        // otherwise.
        if (id == 2) {
            // Returns early while showingTrackInfo is false, leaving the dialog's earlier content.
            if (!showingTrackInfo || trackInfoView == null) return;
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title shows the track_has_no_title text instead.
                textView.setText(
                        (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else //
            {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else //
            {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else //
            {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutCastLine != null) shoutCastLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else //
            {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutCastLine != null) shoutCastLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling earlier would be limited by the old content height.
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
            } else //
            {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        } else //
        if (id == 3) {
            // Dialog 3 starts a lookup for pendingItem each time it is prepared. The task depends
            // on the item: stream info for live streams, asset info for bundled files, remote info
            // for others.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URI equals lastBadHtml skips the network and shows its
                    // title with no status block.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.ResolveListener resultListener = new Radio247905_StreamInfoListener(this, item);

                        StreamInfoTask task = new StreamInfoTask(resultListener);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else //
                    {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else //
                {
                    pendingItem = item;
                    TrackInfoCallback resultListener = new Radio247905_TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(resultListener);
                        pendingTask = task;
                        try {
                            String fileName = item.uri;
                            // Asset paths are relative to the playlist folder, and the fallback
                            // folder matches the one used to build the playlist. Example: uri
                            // "a.mp3" in folder "F" opens "F/a.mp3".
                            String folderName = playlist != null ? playlist.folder : "Radio247905/radio_playlist_838973_340820_247905";
                            if (folderName != null && !"".equals(folderName)) {
                                fileName = folderName + "/" + fileName;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio247905_ShowItemInfo(this, item));
                            }
                        }
                    } else //
                    {
                        RemoteInfoTask task = new RemoteInfoTask(resultListener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else //
            if (handler != null) {
                // Without a pending item, Radio247905_TrackInfoError is posted instead of starting
                // a lookup.
                handler.post(new Radio247905_TrackInfoError(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults)
    {
        // Uses the same three codes as setRingtoneWithPermission; the track comes from
        // pendingTrackIndex, since the callback carries no index.
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared for every code, granted or not, including codes handled by
        // the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the background, an expandable playlist is refreshed according to the
        // manager's stored status: EXPANDED triggers a new expansion, SAVED a reload with the
        // 24-hour age, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio247905_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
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
        // The framework asks for this during configuration-change recreation, so configChanging
        // marks that case until the next onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A running lookup's item is saved so onCreate knows info was being fetched and loads with
        // age 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // no offset is stored and a restore defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action; onServiceConnected fills audioService. The player type
        // extra 3 matches the value written to audioService.playerType elsewhere.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent sintent = new Intent("com.fennenix.maneledemanele.audio.action.START", null, this, AudioService.class);
            sintent.putExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 3);
            bindService(sintent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent, and onStop removes them, so
        // they listen only while the activity is started.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fennenix.maneledemanele.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fennenix.maneledemanele.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fennenix.maneledemanele.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fennenix.maneledemanele.Radio247905.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fennenix.maneledemanele.Radio247905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fennenix.maneledemanele.Radio247905.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fennenix.maneledemanele.Radio247905.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fennenix.maneledemanele.Radio247905.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService still holds the previous reference after onStop, so this refresh uses it
        // until the new connection arrives and refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop, except while the manager is already
        // expanding or saving.
        if (playlistExpandable && !Radio247905_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding does not stop a service that was also started with startService, so playback
        // can continue.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped so the next start looks them up again; a null trackTitleView
        // also makes refreshPlaybackUi re-set the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // A title colour of -1 leaves the controls background unchanged; the body colour goes to
        // applyToolbarColor, where -1 means use the theme.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background sweep that reconciles each playlist item's cache record with the files on disk
     * and with what the service is playing, then redraws the list if anything changed. It reaches
     * the activity through its activity field, which must be set before execute, and checks
     * isCancelled between items so onStop can stop it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio247905 activity;

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final Object doInBackground(Object[] param)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null)
            {
                // Cached files count as complete only on Wi-Fi: off Wi-Fi every completed record
                // is marked incomplete in this pass.
                boolean wifi = NetworkState.isWifi();
                // Queued downloads start only while a connection is reported.
                boolean downloadAllowed = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    // nowPlaying is AudioItem.empty() when the service holds another playlist, so
                    // no item in this list matches it.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Update the cache.
                    for (int count = activity.playlist.size(), j = 0; j < count && !isCancelled(); ++j)
                    {
                        // Each item is fetched by index; null items are skipped.
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean audioItemIsNowPlaying = audioItem.isSameAs(nowPlaying);

                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A completed record stays completed only if on Wi-Fi and its file
                                // exists. A DOWNLOADED record is promoted to completed under the
                                // same test and reset to NONE otherwise; for example a DOWNLOADED
                                // item off Wi-Fi becomes NONE.
                                if (cacheItem.completed)
                                {
                                    if (!(wifi && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (wifi && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state comes from the record fetched above, before any setStatus
                                // calls made in this pass.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Download the item.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A record still marked PLAYING or STREAMING for a track that
                                    // is not the one playing here is set to STOPPED.
                                    if (!isPlaying || !audioItemIsNowPlaying)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. In any other state continue skips
                            // setting the changed flag.
                            if (isPlaying && audioItemIsNowPlaying)
                            {
                                if (activity.audioService.isPlaying()) activity.audioCacheService.setStatus(uri,
                                        activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                else if (activity.audioService.isPaused()) activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                else continue;

                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Update the cache.
                    for (int count = activity.playlist.size(), j = 0; j < count && !isCancelled(); ++j)
                    {
                        // Without a service only the completed and DOWNLOADED fixes run; playback
                        // statuses are left as they are.
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.completed)
                                {
                                    if (wifi && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setCompleted(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (wifi && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // The changed flag is returned for onPostExecute, which runs on the UI thread.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled task, or a sweep that changed nothing, leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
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
     * Turns the audio service's local broadcasts into UI updates, but only while the service holds
     * this screen's playlist; broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("com.fennenix.maneledemanele.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.fennenix.maneledemanele.extra.STATE");
                    intent.getIntExtra("com.fennenix.maneledemanele.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a missing or unknown state name, so a STATE_CHANGED
                    // broadcast must carry a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // Paused shows play, hides pause and starts the blinker, which toggles the
                        // time label's visibility.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) blinker.start();
                            break;

                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            // Leaving Paused stops the blinker and forces the label visible, since
                            // the blinker may have stopped in its invisible phase.
                            if (blinker != null && timeCurrentView != null)
                            {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Preparing sets the title, shows the pause button already and resets the
                        // seek bar and time.
                        case Preparing:
                            if (audioService != null) setTitleText(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null)
                            {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setTimeText("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && timeCurrentView != null)
                            {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared on stop unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTitleText("");
                            }
                            break;
                    }

                    // The list is redrawn after every state change so rows reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else if ("com.fennenix.maneledemanele.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Without a seek bar only the time text is updated from the SEEK_POSITION
                    // extra, which defaults to 0.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        int position = intent.getIntExtra("com.fennenix.maneledemanele.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.fennenix.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying = intent.getStringExtra("com.fennenix.maneledemanele.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes no_track; a non-empty one is blanked while
                    // the service is stopped and the title is not already no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) nowPlaying = getString(R.string.no_track);
                    else
                    {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                    setTitleText(nowPlaying);
                }
                else if ("com.fennenix.maneledemanele.broadcast.TRACK_CHANGED".equals(action))
                {

                }
                else if ("com.fennenix.maneledemanele.broadcast.ERROR".equals(action))
                {
                    // Errors replace the title text; a broadcast without a message is ignored.
                    String errorMessage = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
                    if (errorMessage != null) setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the manager's answers: a loaded or expanded playlist replaces the activity's one, a
     * failed load falls back to expansion, and an expansion error stops the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fennenix.maneledemanele.Radio247905.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // updateService must be computed before the field is replaced below, because
                // isSamePlaylist() is meant to compare the service's playlist with the playlist the
                // activity showed until now, not with the one just loaded.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio247905.this.playlist));
                // REPEAT_MODE defaults to OFF when never saved; valueOf throws on an unknown
                // stored name.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist playlist = Radio247905_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    // The static hand-off from the manager replaces the activity's playlist
                    // object. Repeat mode is set from the saved REPEAT_MODE, and shuffle mode is
                    // reapplied from getPlaylistMode, so the loaded file never decides either.
                    Radio247905.this.playlist = playlist;
                    Radio247905.this.playlist.repeatMode = repeatMode;
                    Radio247905.this.playlist.shuffleMode = shuffleMode;

                    // At this point the playlist field already holds the new playlist. Inside
                    // syncServicePlaylist, matches(playlist) therefore tests the service's
                    // playlist against the one being handed in.
                    syncServicePlaylist(Radio247905.this.playlist);

                    // The freshly loaded playlist is written back through the manager right away.
                    refreshPlaylistAdapter();
                    savePlaylist();

                    // When the service held no playlist, or the one this screen showed before the
                    // load, it is pointed at the new object here.
                    if (updateService)
                    {
                        audioService.setPlaylist(Radio247905.this.playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes the controls and starts the blinker if the service is paused on
                    // this playlist.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else if ("com.fennenix.maneledemanele.Radio247905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // PLAYLIST_NOT_LOADED falls back to a full expansion, which also starts the
                // refresh indicator.
                expandPlaylist();
            }
            else if ("com.fennenix.maneledemanele.Radio247905.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED minus the save, which the expansion request
                // already asked for through SAVE_AFTER_EXPANDING.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio247905.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist playlist = Radio247905_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio247905.this.playlist = playlist;
                    Radio247905.this.playlist.repeatMode = repeatMode;
                    Radio247905.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Radio247905.this.playlist);

                    refreshPlaylistAdapter();

                    if (updateService)
                    {
                        audioService.setPlaylist(Radio247905.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // The indicator stops even when the manager handed over no playlist.
                stopRefreshAnimation();
            }
            else if ("com.fennenix.maneledemanele.Radio247905.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do here.
            }
            else if ("com.fennenix.maneledemanele.Radio247905.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.fennenix.maneledemanele.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Only expansion errors need action, stopping the indicator; load and save
                    // errors are ignored. valueOf throws on an unknown status name.
                    switch (PlaylistStatus.valueOf(statusString))
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.fennenix.maneledemanele.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Connection used by the onStart and playTrack bindings. On connect it stores the service,
     * refreshes the controls, settles which playlist object both sides use, and performs any
     * pending auto play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Unwraps the service from the ServiceBinder's serviceRef; later steps still check the
            // result for null.
            audioService =
                    (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            refreshPlaybackUi();

            // A service paused on this playlist makes the time label blink at once.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null) blinker.start();
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service gets this playlist without auto play. A service holding the
                    // same playlist wins, and this screen adopts its object so both share one
                    // cursor and state.
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(Radio247905.this.playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }

                    // Precedence matches refreshPlaylistAdapter: an explicit track from the intent
                    // wins over starting at track 0. Both flags are cleared after the first use.
                    // As in refreshPlaylistAdapter, a track starts only when the service is
                    // stopped, or paused on some other playlist.
                    boolean playThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: a service paused on this playlist gives canAutoPlay false, so a
                    // fresh launch does not restart or replace it.
                    boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playThis;
                    if (autoPlayTrack >= 0)
                    {
                        if (canAutoPlay)
                        {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        if (canAutoPlay)
                        {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its old reference until
            // onDestroy.
            serviceBound = false;
        }
    };


    /**
     * On connect it records the service, calls changeFile with audio_cache.dat and then
     * loadAndMerge with Radio247905_cache.dat, in that order.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()  {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service)
                    .serviceRef
                    .get();

            cacheBound = true;

            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio247905_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible; the Paused state starts it and
     * the other states stop it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and reposts itself only while the service reports
     * playing, so it ends on its own after pause or stop.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 still goes to the seek bar, but the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1) setTimeText(TimeFormatter.format(position));
                    else setTimeText("0:00");
                    if (audioService.isPlaying()) timeCurrentView.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

}

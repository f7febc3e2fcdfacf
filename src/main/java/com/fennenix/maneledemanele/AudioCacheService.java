/*
 * Tracks which remote audio files have been downloaded into a local cache, keeping one
 * AudioCacheMap per named cache file, and coordinates the FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater services through local broadcasts. Clients call it through
 * onStartCommand actions or, when bound, through the public AudioCacheConnection methods. It
 * relays every worker result as its own AudioCache.broadcast events. startDownload raises
 * activeDownloadCount and puts the service in the foreground. Finished, cancelled or failed
 * downloads lower the count, and at zero the map is saved if it changed and the notification is
 * removed. Maps are looked up by file name in a static registry that outlives any one instance,
 * and changeFile saves the current map before selectFile swaps in another.
 */
package com.fennenix.maneledemanele;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the AudioCacheConnection methods directly through the ServiceBinder that
 * onBind returns, so those methods and the receivers below share the same fields.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheConnection {

    /**
     * Name of the cache file the current cacheMap belongs to; empty until changeFile picks one. It
     * is stamped into download and cancel intents, and the receivers compare it with the returned
     * AUDIO_CACHE_FILENAME to decide whether an event is for the current file.
     */
    private String currentFileName = "";
    /**
     * Static registry from cache file name to map, created lazily as a ConcurrentHashMap and
     * shared by every instance of the service; startSaver registers a map here before starting a
     * save.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheSaverReceiver audioCacheSaverReceiver;
    /**
     * Name of the file a save is running for, or empty. startSaver refuses a second save of the
     * same name until the saver broadcasts SAVED, CANCELLED or ERROR, each of which resets it.
     */
    private String savingFileName;
    /**
     * Name of the file a plain load is running for, or empty; loadFile skips a request for this
     * name, and the loader receiver only acts on CANCELLED, FILE_NOT_FOUND or ERROR results that
     * match it.
     */
    private String loadingFileName;
    /**
     * A file whose load waits behind a save: each saver outcome loads it and clears it, and
     * loadFile or a LOADED result for the same name also clears it.
     */
    private String pendingFileName = "";
    private AudioCacheLoaderReceiver audioCacheLoaderReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Wall-clock time of the last status change or completed load or merge; compared with
     * lastSaveTime to decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the file being saved.
     */
    private long lastSaveTime;
    private AudioCacheUpdaterReceiver audioCacheUpdaterReceiver;
    /**
     * Number of downloads still keeping the service in the foreground. It is clamped at zero, and
     * reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloadCount;
    /**
     * Keys of downloads this service started or saw DOWNLOADING for. It is set back to null
     * whenever it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Only a QUEUED or DOWNLOADING entry is cancelled. Empty keys, untracked keys and a missing
     * map do nothing. The result arrives later as a CANCELLED broadcast handled by
     * FileDownloaderReceiver.
     */
    public void cancelDownload(String fromUri) {
        if (cacheMap == null
                || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.CacheState state = cacheMap.getStatus(fromUri);
        if (state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.fennenix.maneledemanele.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class);
            cancelIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", fromUri);
            cancelIntent.putExtra("com.fennenix.maneledemanele.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.fennenix.maneledemanele.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(cancelIntent);
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map, which is the case after
     * onDestroy.
     */
    public CacheItem getCacheItem(String fromUri) {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * Both lookups report false when the map is gone instead of throwing.
     */
    public boolean isTracked(String fromUri) {
        return cacheMap != null ? cacheMap.isTracked(fromUri) : false;
    }

    public boolean isCached(String fromUri) {
        return cacheMap != null ? cacheMap.isCached(fromUri) : false;
    }

    /**
     * Takes a tracked key, or a cached file's full path (what the stations pass), returned as is.
     */
    public String getCachedPath(String fromUri) {
        // A missing map or null key yields an empty string, not the key itself.
        if (cacheMap == null || fromUri == null) {
            return "";
        }
        return cacheMap.isTracked(fromUri) ? cacheMap.getPath(fromUri) : fromUri;
    }

    /**
     * The set is created on first use because the receivers drop it to null once it empties.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe membership test used to decide whether an outcome should lower
     * activeDownloadCount.
     */
    boolean isDownloadPending(String key) {
        return pendingDownloads != null
                && key != null
                && pendingDownloads.contains(key);
    }

    // Returns the last path segment, accepting both '/' and '\' as separators.
    private static String toName(String path) {
        if (path == null) {
            return "";
        }
        // '/' wins: for "a\b/c" the result is "c". Only when there is no '/' is '\' searched, so
        // "a/b\c" yields "b\c".
        int lastIndexOf = path.lastIndexOf('/');
        if (lastIndexOf < 0) {
            lastIndexOf = path.lastIndexOf('\\');
        }
        // With no separator the whole string is returned, e.g. "song.mp3" stays "song.mp3".
        if (lastIndexOf >= 0) {
            path = path.substring(lastIndexOf + 1);
        }
        return path;
    }

    /**
     * Listens for the five FileDownloader broadcasts registered in onCreate; it updates the map,
     * the notification and the download count, and forwards results for other cache files to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.fennenix.maneledemanele.extra.AUDIO_CACHE_FILENAME");
            // True only when the event belongs to the cache file currently selected. Events for
            // other files are still handled if the key is tracked in the current map, and a cancel
            // or error still ends a download that this service is waiting on.
            boolean isCurrent = filename != null && filename.equals(currentFileName);
            // The key is added to pendingDownloads here too, so a download started outside
            // startDownload is still recognised when its DOWNLOADED, CANCELLED or ERROR arrives. A
            // key already added by startDownload is not duplicated because the set ignores
            // repeats.
            if ("com.fennenix.maneledemanele.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.fennenix.maneledemanele.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || cacheMap.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.fennenix.maneledemanele.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.fennenix.maneledemanele.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fennenix.maneledemanele.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Records that the local branch below ran and handled autoplay, so the copy
                    // passed to the updater does not send the autoplay intent a second time.
                    boolean autoplayHandled = false;
                    if (isCurrent
                            || cacheMap.isTracked(fromUri)) {
                        autoplayHandled = true;
                        String toPath = intent.getStringExtra("com.fennenix.maneledemanele.extra.TO_PATH");
                        cacheMap.setCompleted(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent is only sent when AUTOPLAY is true; a
                        // PendingIntent that has been cancelled is silently ignored.
                        if (intent.getBooleanExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Pending state must be read before the key is removed just below;
                        // afterwards isDownloadPending would return false and the count would not
                        // drop.
                        boolean doDecrement = isCurrent || isDownloadPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Listeners hear DOWNLOADED before any save or stopForeground happens.
                        broadcastDownloaded(fromUri, toPath);
                        // Example: with two downloads running the count is 2; the first DOWNLOADED
                        // brings it to 1 and the service stays in the foreground, and the second
                        // brings it to 0, saves if anything changed and removes the notification.
                        if (doDecrement) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For an event from another cache file, the finished entry is also written
                    // into that file by AudioCacheUpdater, whose SAVED, CANCELLED or ERROR reply
                    // reaches AudioCacheUpdaterReceiver. When the key is also tracked in the
                    // current map, both this branch and the one above run.
                    if (!isCurrent) {
                        final String toPath = intent.getStringExtra("com.fennenix.maneledemanele.extra.TO_PATH");
                        // If the file name, key or target path is missing or empty, no updater is
                        // started.
                        if (filename != null && !filename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.fennenix.maneledemanele.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras are copied, including AUTOPLAY and
                                // AUTOPLAY_INTENT, which AudioCacheUpdaterReceiver reads when the
                                // updater reports SAVED. AUTOPLAY is cleared when the branch above
                                // has already handled it, so the intent is sent once.
                                updaterIntent.putExtras(intent.getExtras());
                                if (autoplayHandled) {
                                    updaterIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false);
                                }
                            }
                            // These three extras are set after putExtras, so they override any
                            // copied values under the same names.
                            updaterIntent.putExtra("com.fennenix.maneledemanele.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.fennenix.maneledemanele.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.fennenix.maneledemanele.extra.PATH", toPath);
                            // AudioCacheUpdater is started as a foreground service, which lets it
                            // start while the app is in the background on Android O and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                // Returning here stops the action checks that follow from being evaluated for this
                // intent.
                return;
            }
            // Progress only updates the notification; the map and the download count are
            // untouched. Missing byte counts default to 0.
            if ("com.fennenix.maneledemanele.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.fennenix.maneledemanele.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || cacheMap.isTracked(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.fennenix.maneledemanele.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.fennenix.maneledemanele.extra.TOTAL_BYTES", 0);
                    // The notification shows just the file name of the target path, e.g.
                    // "/data/cache/a.mp3" becomes "a.mp3".
                    String name =
                            toName(intent.getStringExtra("com.fennenix.maneledemanele.extra.TO_PATH"));
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same notification id that startForeground was given, so progress
                    // replaces the foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // Status changes only for the current file or a tracked key, while the count drops
            // only for the current file or a pending key. A cancel for another file's key that is
            // neither tracked nor pending is ignored entirely.
            if ("com.fennenix.maneledemanele.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fennenix.maneledemanele.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    if (isCurrent || isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // Errors are reported with the downloader's message when one is given; otherwise a
            // generic error with an empty FILE extra is sent.
            if ("com.fennenix.maneledemanele.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.fennenix.maneledemanele.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastFileError(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                    if (isCurrent || isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Installed on every map this service creates or adopts. It turns the map's delete results
     * into a DELETED broadcast or an ERROR broadcast carrying a formatted message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public final void onDeleteResult(String fromUrl, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(fromUrl, path);
                    } else {
                        broadcastFileError(fromUrl,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Initial map, built at field initialisation; onCreate replaces it if it is null or the EMPTY
     * sentinel, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Saves only when a change is newer than the last save; startSaver also returns early when
     * currentFileName is empty, so nothing is saved before a file has been chosen.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Completes downloads that finished while belonging to a cache file other than the current
     * one, once AudioCacheUpdater has written the entry into that file.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennenix.maneledemanele.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String mPrefKey = intent.getStringExtra("com.fennenix.maneledemanele.extra.KEY");
                if (mPrefKey != null && mPrefKey.length() > 0) {
                    String mPrefValue = intent.getStringExtra("com.fennenix.maneledemanele.extra.PATH");
                    // AUTOPLAY is still true here only when FileDownloaderReceiver did not handle
                    // it locally, because that receiver overwrote it with false in the updater
                    // intent.
                    if (intent.getBooleanExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // For a key this service is waiting on, it removes the key, broadcasts and
                    // releases the download count. pendingDownloads is known to be non-null here
                    // because isDownloadPending returned true.
                    if (isDownloadPending(mPrefKey)) {
                        pendingDownloads.remove(mPrefKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(mPrefKey, mPrefValue);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that was not pending still gets DOWNLOADED broadcast so listeners
                        // learn the saved path, but the count is not touched.
                        broadcastDownloaded(mPrefKey, mPrefValue);
                    }
                }
                return;
            } // saved
            // A cancelled or failed update only releases the download count for a pending key; no
            // broadcast is sent.
            if ("com.fennenix.maneledemanele.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String mPrefKey = intent.getStringExtra("com.fennenix.maneledemanele.extra.KEY");
                if (mPrefKey != null && mPrefKey.length() > 0
                        && isDownloadPending(mPrefKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(mPrefKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.fennenix.maneledemanele.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String mPrefKey = intent.getStringExtra("com.fennenix.maneledemanele.extra.KEY");
                if (mPrefKey != null && mPrefKey.length() > 0
                        && isDownloadPending(mPrefKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(mPrefKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } // error
        }
    }

    /**
     * Installed on the current map. Each status change stamps lastChangeTime, which makes
     * hasUnsavedChanges true until the next SAVED, then rebroadcasts the change locally and
     * forwards it to the listener if one is set.
     */
    private AudioCacheConnection.StatusListener statusListener =
            new AudioCacheConnection.StatusListener() {
                @Override
                public final void onStatusChanged(String path, CacheItem.CacheState state) {
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.fennenix.maneledemanele.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.fennenix.maneledemanele.extra.STATUS", state.name());
                    intent.putExtra("com.fennenix.maneledemanele.extra.FILE", path);
                    localBroadcastManager.sendBroadcast(intent);
                    if (AudioCacheService.this.listener != null) {
                        AudioCacheService.this.listener.onStatusChanged(path, state);
                    }
                }
            };

    /**
     * Assigned in onCreate; every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheConnection.StatusListener listener;

    /**
     * Built once and reused; callers overwrite the content text each time. The "audio_cache"
     * channel id matches the channel that onCreate creates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkState is initialised here because startDownload and deleteFromCache query
        // NetworkState.isConnected.
        NetworkState.init(this);
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    name,
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The EMPTY sentinel is replaced with a real map so that setting statusListener below
        // changes this service's own map.
        if (cacheMap == null
                || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is registered only if it does not exist yet; onDestroy unregisters it and
        // sets it back to null.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fennenix.maneledemanele.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fennenix.maneledemanele.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fennenix.maneledemanele.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fennenix.maneledemanele.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        } // fileDownloaderReceiver
        if (audioCacheSaverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fennenix.maneledemanele.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fennenix.maneledemanele.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheSaverReceiver = new AudioCacheSaverReceiver();
            if (audioCacheSaverReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheSaverReceiver, filter);
                // Starting from an empty saving name lets the first startSaver call go ahead.
                savingFileName = "";
            }
        } // audioCacheSaverReceiver
        if (audioCacheLoaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fennenix.maneledemanele.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fennenix.maneledemanele.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fennenix.maneledemanele.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheLoaderReceiver = new AudioCacheLoaderReceiver();
            if (audioCacheLoaderReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheLoaderReceiver, filter);
                loadingFileName = "";
            }
        } // audioCacheLoaderReceiver
        if (audioCacheUpdaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennenix.maneledemanele.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fennenix.maneledemanele.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fennenix.maneledemanele.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheUpdaterReceiver = new AudioCacheUpdaterReceiver();
            if (audioCacheUpdaterReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheUpdaterReceiver, filter);
            }
        } // audioCacheUpdaterReceiver
    } // onCreate

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no broadcast reaches the map while it is being
        // torn down.
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheSaverReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheSaverReceiver);
            audioCacheSaverReceiver = null;
            // savingFileName is reset before saveIfChanged below, so an earlier save of the same
            // name in progress does not block this final one.
            savingFileName = "";
        }
        if (audioCacheLoaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheLoaderReceiver);
            audioCacheLoaderReceiver = null;
            loadingFileName = "";
        }
        if (audioCacheUpdaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheUpdaterReceiver);
            audioCacheUpdaterReceiver = null;
        }
        // The final save runs in AudioCacheSaver after this service is gone; startSaver has
        // registered the map in the static registry under currentFileName.
        saveIfChanged();
        // The map stays in the static registry, so its listeners are detached to stop it from
        // calling back into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    } // onDestroy

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // killing it.
        String action = intent.getAction();
        // START and SET_ITEM only make sure the service is running; they change nothing.
        if (action.equals("com.fennenix.maneledemanele.AudioCache.action.START")) {
        } else if (action.equals("com.fennenix.maneledemanele.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.fennenix.maneledemanele.extra.FILENAME");
            // An empty FILENAME falls back to currentFileName. If both are empty, startSaver
            // returns without saving.
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a change came after the last
            // SAVED.
            boolean onlyIfChanged = intent.getBooleanExtra("com.fennenix.maneledemanele.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.fennenix.maneledemanele.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.fennenix.maneledemanele.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // A load for the name already being loaded is skipped inside loadFile.
            loadFile(filename);
        } else if (action.equals("com.fennenix.maneledemanele.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.fennenix.maneledemanele.AudioCache.action.DOWNLOAD")) {
            // The boolean result of startDownload is dropped here; failures surface only as the
            // absence of later broadcasts.
            startDownload(intent.getStringExtra("com.fennenix.maneledemanele.extra.FROM_URI"),
                    intent.getBooleanExtra("com.fennenix.maneledemanele.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.fennenix.maneledemanele.AudioCache.action.DELETE")) {
            deleteFromCache(intent.getStringExtra("com.fennenix.maneledemanele.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    } // onUnbind

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    } // onBind

    ///
    /// implement AudioCacheConnection
    ///

    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        // Empty names are ignored. A null map removes the name from the registry, and a non-null
        // map replaces any earlier one under that name.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for an empty name, an unregistered name, or when nothing has been
        // registered yet.
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        return cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Stores a "notfound_" + name flag in the "AudioCacheService" preferences. loadAndMerge reads
     * it to skip files that are missing or already merged. apply() writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    private void startSaver(String filename,
                            AudioCacheMap cacheMap) {
        // A save for the name already being saved is dropped, e.g. two SAVE_CACHE commands in a
        // row start only one AudioCacheSaver until the first reports back.
        if (filename == null || filename.length() <= 0
                || cacheMap == null || filename.equals(savingFileName)) {
            return;
        }
        Intent saveCacheIntent = new Intent(this,
                AudioCacheSaver.class);
        // The map is registered before the saver starts, so it can be found under this name
        // through getCacheMap while the save runs.
        registerCacheMap(filename, cacheMap);
        saveCacheIntent.putExtra("com.fennenix.maneledemanele.extra.FILENAME", filename);
        savingFileName = filename;
        ContextCompat.startForegroundService(this, saveCacheIntent);
    } // startSaver

    /**
     * With no map registered for the name, a new map becomes current, holding the current entries
     * when merge is set, and an asynchronous load starts. The LOADED handler calls back here with merge=true to fold in whatever was recorded
     * meanwhile.
     */
    private void selectFile(String filename, boolean merge) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(deleteListener);
            if (merge && previous != null) {
                cacheMap.merge(previous);
            }
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            // An adopted map gets both listeners again because onDestroy cleared them when an
            // earlier instance stopped.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // When merging, the current entries are folded into the registered map; the same
            // object is never merged into itself.
            if (merge && cacheMap != null) {
                if (newCache != cacheMap) {
                    newCache.merge(cacheMap);
                }
            }
            cacheMap = newCache;
        }
        // The name is changed only after the map swap, so the new map and the name become current
        // together.
        currentFileName = filename;
    } // selectFile

    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    private boolean hasUnsavedChanges() {
        // Example: a change at time 1000 after a save at 900 gives true; a SAVED received at 1200
        // sets lastSaveTime and the result turns false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    public void changeFile(String filename) {
        // Selecting the current name again does nothing. The first selection, made while no name
        // is set, keeps the entries recorded so far by merging them into the new file's map. Any
        // later switch saves the old map first and selects the new one without merging.
        if (filename.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (filename.equals(currentFileName)) {
                return;
            }
            if (currentFileName == null
                    || currentFileName.length() <= 0) {
                selectFile(filename, true);
                return;
            }
            // save cache
            registerCacheMap(currentFileName, cacheMap);
            // Saving under the old name must happen before selectFile changes currentFileName and
            // cacheMap.
            saveFile(currentFileName);
        }
        // Also reached when there is no map at all, in which case selectFile starts from a fresh
        // map.
        selectFile(filename, false);
    } // changeFile

    private void loadFile(String filename) {
        // Empty names and a name already being loaded are ignored; the result comes back to
        // AudioCacheLoaderReceiver as LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
        if (filename == null || filename.length() <= 0
                || filename.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this,
                AudioCacheLoader.class);
        intent.putExtra("com.fennenix.maneledemanele.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(intent);
        // A load that was waiting behind a save is no longer pending once it has been started
        // here.
        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    } // loadFile

    public void loadAndMerge(String filename) {
        // Files flagged not found and the current file are skipped. The loader is started with
        // MERGE_AND_DELETE, and the LOADED handler then merges the current entries into that
        // file's map, adopts it under the current name, deletes the old file and flags it.
        // loadingFileName is not set, so this does not block loadFile.
        if (filename.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            notFound = preferences != null
                    && preferences.getBoolean("notfound_" + filename, false);
        }
        if (notFound) {
            return;
        }
        if (filename.equals(currentFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.fennenix.maneledemanele.extra.FILENAME", filename);
        intent.putExtra("com.fennenix.maneledemanele.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    public boolean startDownload(String fromUri, boolean overwrite,
                                 boolean autoplay, PendingIntent autoplayIntent) {
        // Returns true without doing anything when the key is already pending, so repeated taps
        // start only one download.
        if (isDownloadPending(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file no longer exists on disk falls through and is downloaded
            // again; with overwrite set, the cached copy is ignored.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String toUri = cacheMap.getPath(fromUri);
                if (new File(toUri).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toUri);
                    return true;
                }
            }
            // When offline, false is returned and the entry's status is left unchanged.
            if (NetworkState.isConnected()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // The cache directory is created before a target path is made for the key, and the
                // path is stored in the map before the downloader is started.
                new File(cacheMap.getDirectory()).mkdirs();
                String toUri = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toUri);
                Intent downloadIntent =
                        new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.fennenix.maneledemanele.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.fennenix.maneledemanele.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.fennenix.maneledemanele.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.fennenix.maneledemanele.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }
                // The overwrite argument only bypasses the cache check above; the downloader is
                // always told not to overwrite.
                downloadIntent.putExtra("com.fennenix.maneledemanele.extra.OVERWRITE", false);
                // text/html is listed under UNACCEPTABLE_MIME_TYPES for the downloader.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.fennenix.maneledemanele.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Each increment here has to be balanced by one decrement in a downloader or
                // updater outcome; otherwise the service stays in the foreground.
                activeDownloadCount++;
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);
                // The key is marked pending after the downloader has been started.
                addPendingDownload(fromUri);
                return true;
            }
        } // params ok
        return false;
    } // startDownload

    public boolean deleteFromCache(final String fromUri) {
        // Returns false when there is no map, the key is empty, the device is offline, or the key
        // is not cached.
        if (cacheMap == null
                || fromUri == null || fromUri.length() <= 0
                || !NetworkState.isConnected()) {
            return false;
        }
        if (cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    // DeleteFileTask deletes the file asynchronously. On success the entry is
                    // marked not completed and READY, and DELETED is broadcast; on failure an
                    // ERROR broadcast carries the message.
                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                cacheMap.setCompleted(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                String errorMessage = getString(R.string.unable_to_delete_file, path);
                                broadcastFileError(fromUri, errorMessage);
                            }
                        } // onResult
                    }).execute(path);
                    // True means the delete was started, not that it succeeded.
                    return true;
                } else {
                    // When the file is already gone, the entry is reset to not completed and READY
                    // without any broadcast.
                    cacheMap.setCompleted(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            // A cached key with an empty path also returns true without touching the entry.
            return true;
        }
        return false;
    }

    public boolean downloadFile(String fromUri) {
        boolean overwrite = false;
        boolean autoplay = false;
        PendingIntent autoplayIntent = null;
        // Plain download: cached copies are kept, there is no autoplay, and no PendingIntent is
        // sent.
        return startDownload(fromUri, overwrite, autoplay, autoplayIntent);
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        // These setters forward to the current map and do nothing when it is null.
        if (cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    } // setStatus

    public void setCompleted(String key, boolean completed) {
        if (cacheMap != null) {
            cacheMap.setCompleted(key, completed);
        }
    } // setCompleted

    public void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    } // setProgress

    ///
    /// Saving
    ///

    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles AudioCacheSaver results for the file in savingFileName.
            String action = intent.getAction();
            if ("com.fennenix.maneledemanele.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.fennenix.maneledemanele.extra.FILENAME");
                // Results for any other name are ignored, e.g. a late reply from a save that is no
                // longer the one being tracked.
                if (filename != null && filename.equals(savingFileName)) {
                    // Stamping the save time here clears hasUnsavedChanges until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";
                    // After the save, successful or not, a load that was deferred behind it is
                    // started.
                    if (pendingFileName != null
                            && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            } // saved
            if ("com.fennenix.maneledemanele.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fennenix.maneledemanele.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime alone, so the changes still count as
                    // unsaved.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null
                            && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.fennenix.maneledemanele.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fennenix.maneledemanele.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // A failed save is reported with a generic error, and lastSaveTime is left
                    // unchanged.
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null
                            && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } // error
        }
    }

    void broadcastSaved(String filename) {
        // Tells listeners that the named cache file was written.
        Intent intent = new Intent();
        intent.setAction("com.fennenix.maneledemanele.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennenix.maneledemanele.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastSaved

    ///
    /// Loading
    ///

    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles AudioCacheLoader results, both for plain loads and for the merge-and-delete
            // loads started by loadAndMerge.
            String action = intent.getAction();
            if ("com.fennenix.maneledemanele.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.fennenix.maneledemanele.extra.FILENAME");
                // A LOADED result without a file name is dropped before either branch runs.
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // Merge-and-delete: the loaded map absorbs the current entries and becomes
                // current, and the file it came from is then discarded.
                if (intent.getBooleanExtra("com.fennenix.maneledemanele.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.length() > 0
                            && !filename.equals(currentFileName)) {
                        AudioCacheMap newCache = getCacheMap(filename);
                        if (newCache != null) {
                            newCache.deleteListener = deleteListener;
                            newCache.statusListener = statusListener;
                            if (newCache != cacheMap
                                    && cacheMap != null) {
                                newCache.merge(cacheMap);
                            }
                            cacheMap = newCache;
                            // The merged map is registered under the current file's name, since it
                            // now holds that file's entries.
                            registerCacheMap(currentFileName, cacheMap);
                            // The loaded file sits in the app's private files directory; its
                            // delete result is ignored.
                            final File file = getFileStreamPath(filename);
                            final String deletePath = file.getAbsolutePath();
                            if (file.exists()) {
                                new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                    @Override
                                    public final void onResult(boolean success) {
                                    }
                                }).execute(deletePath);
                            }
                            // The file is flagged and dropped from the registry so that
                            // loadAndMerge does not request it again.
                            markNotFound(AudioCacheService.this, filename);
                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            // Stamping the change time makes the merged entries count as unsaved,
                            // so the next saveIfChanged writes them out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    return;
                } // merge
                // A normal LOADED result is applied only if its file is still current; results for
                // a file that was switched away from are ignored.
                if (filename.equals(currentFileName)) {
                    // selectFile with merge adopts the map registered under this name and folds in
                    // the entries recorded since selection. If no map is registered, the new load
                    // that selectFile starts is skipped because loadingFileName still equals this
                    // name; it is cleared only afterwards.
                    selectFile(filename, true);
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFileName = "";
                }
                return;
            } // loaded
            if ("com.fennenix.maneledemanele.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fennenix.maneledemanele.extra.FILENAME");
                // Only a cancel for the load in progress is reported and clears loadingFileName.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.fennenix.maneledemanele.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.fennenix.maneledemanele.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fennenix.maneledemanele.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only flagged, so loadAndMerge stops asking for
                // it; no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // A missing file for a plain load is reported as a generic error.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if ("com.fennenix.maneledemanele.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fennenix.maneledemanele.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fennenix.maneledemanele.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are dropped without a broadcast or a not-found flag, so a
                // later loadAndMerge may try the same file again.
                if (mergeAndDelete) {
                    return;
                }
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } // error
        } // onReceive
    } // AudioCacheLoaderReceiver

    void broadcastLoaded(String filename) {
        // Tells listeners that the named cache file finished loading or merging.
        Intent intent = new Intent();
        intent.setAction("com.fennenix.maneledemanele.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennenix.maneledemanele.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        // Sent for both cancelled saves and cancelled loads, carrying only the file name.
        Intent intent = new Intent();
        intent.setAction("com.fennenix.maneledemanele.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennenix.maneledemanele.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastCancelled

    ///
    /// Download
    ///

    void broadcastDownloaded(String from, String to) {
        // Announces a finished download with its source key and local path.
        Intent intent = new Intent();
        intent.setAction("com.fennenix.maneledemanele.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", from);
        intent.putExtra("com.fennenix.maneledemanele.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastDownloaded

    void broadcastAlreadyInCache(String from, String to) {
        // Sent instead of DOWNLOADED when startDownload finds the file already on disk.
        Intent intent = new Intent();
        intent.setAction("com.fennenix.maneledemanele.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", from);
        intent.putExtra("com.fennenix.maneledemanele.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String from, String to) {
        // Sent by both deleteListener and deleteFromCache once a cached file has been removed.
        Intent intent = new Intent();
        intent.setAction("com.fennenix.maneledemanele.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", from);
        intent.putExtra("com.fennenix.maneledemanele.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastFileError(String key, String message) {
        // Uses the same ERROR action as broadcastError, adding a message and putting the key under
        // FILE.
        Intent intent = new Intent();
        intent.setAction("com.fennenix.maneledemanele.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennenix.maneledemanele.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fennenix.maneledemanele.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String from, String to) {
        // Sent when the downloader reports it has started, with the target path from that
        // broadcast.
        Intent intent = new Intent();
        intent.setAction("com.fennenix.maneledemanele.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennenix.maneledemanele.extra.FROM_URI", from);
        intent.putExtra("com.fennenix.maneledemanele.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastDownloading

    void broadcastError() {
        // A generic error carries an empty FILE extra and no message.
        broadcastError("");
    }

    void broadcastError(String fileName) {
        // Listeners distinguish this from broadcastFileError only by the missing ERROR_MESSAGE
        // extra.
        Intent intent = new Intent();
        intent.setAction("com.fennenix.maneledemanele.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennenix.maneledemanele.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastError

} // AudioCacheService

/*
 * Applies one finished download to a cache file on a background worker, then rewrites the file and
 * answers with a local broadcast. The registered map is preferred over the file, so the change
 * also reaches the map held in memory and its status listener. Requests are handled one at a time,
 * so two downloads for the same file cannot interleave their read and write here.
 */
package com.fennenix.maneledemanele;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which need not be the service's current one: in the map registered under that name, else the
 * one read from the file, else a new one; then it saves the file. Reports
 * AudioCacheUpdater.broadcast.SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR (KEY).
 * Started as a foreground service, so it enters the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.fennenix.maneledemanele.extra.";
    private static final String BROADCAST = "com.fennenix.maneledemanele.AudioCacheUpdater.broadcast.";
    private static final String ACTION_SET_DOWNLOADED = "com.fennenix.maneledemanele.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * Differs from AudioCacheSaver's id, so the two services keep separate notifications.
     */
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // Done on every start command, before super queues the intent, so the service is in the
        // foreground while the request waits.
        startForeground(NOTIFICATION_ID, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped with no reply.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        // A missing or empty file name or key skips the update and replies ERROR with whatever was
        // given.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    // No registered map: the file is read, and a malformed file throws IOException
                    // and ends in ERROR.
                    try (InputStream in = openFileInput(filename)) {
                        cacheMap = AudioCacheMap.read(in);
                    } catch (FileNotFoundException e) {
                        // No file yet: the download becomes the first entry of a new map.
                        cacheMap = new AudioCacheMap(null);
                    }
                }
                // setPath comes first because replacing a completed file at another path clears
                // completed; setCompleted then marks it done. Example: an entry completed at
                // old.mp3 given new.mp3 deletes old.mp3 and ends completed at new.mp3.
                cacheMap.setPath(key, path);
                // A null PATH is stored as "", which leaves the entry completed but not isCached.
                cacheMap.setCompleted(key, true);
                // Also notifies the map's status listener, if one is set, with DOWNLOADED.
                cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // The whole map is rewritten, not just this entry.
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    cacheMap.write(out);
                }
                result = "SAVED";
            } catch (IOException ignored) {
            }
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", filename);
        reply.putExtra(EXTRA + "KEY", key);
        // PATH, AUTOPLAY and AUTOPLAY_INTENT are added only on success; AUTOPLAY defaults to false
        // and the pending intent is passed on as received.
        if ("SAVED".equals(result)) {
            reply.putExtra(EXTRA + "PATH", path);
            reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                reply.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

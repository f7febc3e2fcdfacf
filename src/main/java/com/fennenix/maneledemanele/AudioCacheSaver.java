/*
 * Persists one registered cache map per request on a background worker and answers with a local
 * broadcast naming the file. The map is looked up by file name, so whoever starts the service must
 * have registered it under that name beforehand.
 */
package com.fennenix.maneledemanele;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's files folder, and reports AudioCacheSaver.broadcast.SAVED or ERROR with FILENAME.
 * Started as a foreground service, so it enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.fennenix.maneledemanele.extra.";
    private static final String BROADCAST = "com.fennenix.maneledemanele.AudioCacheSaver.broadcast.";
    /**
     * Differs from AudioCacheUpdater's id, so the two services keep separate notifications.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // Done on every start command, before super queues the intent for onHandleIntent, so the
        // service is in the foreground while the request waits.
        startForeground(NOTIFICATION_ID, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // A null intent gets no reply.
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // When no map is registered under the name, nothing is written and the reply is ERROR.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cacheMap != null) {
            // MODE_PRIVATE replaces the file's previous content; a write failure leaves the reply
            // at ERROR.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cacheMap.write(out);
                result = "SAVED";
            } catch (IOException ignored) {
            }
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply names the file even on ERROR, so a listener can tell which save failed.
        reply.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

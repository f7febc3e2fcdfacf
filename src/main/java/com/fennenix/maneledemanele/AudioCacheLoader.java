/*
 * Loads one saved cache map per request on a background worker and announces the outcome with a
 * local broadcast. Every non-null request gets a reply, whatever happened, so a listener always
 * hears back.
 */
package com.fennenix.maneledemanele;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files folder, registers the map under that name
 * (AudioCacheService.registerCacheMap) and then reports AudioCacheLoader.broadcast.LOADED;
 * FILE_NOT_FOUND or ERROR otherwise. Each reply carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Extra names and reply actions are these prefixes plus a short suffix, for example BROADCAST
     * + "LOADED".
     */
    private static final String EXTRA = "com.fennenix.maneledemanele.extra.";
    private static final String BROADCAST = "com.fennenix.maneledemanele.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "ERROR";
        // A missing or empty FILENAME skips reading and leaves the reply at ERROR.
        if (filename != null && filename.length() > 0) {
            try (InputStream in = openFileInput(filename)) {
                // The receiver of LOADED finds the map only through the registry, so it is
                // registered before the broadcast.
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(in));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException ignored) {
            }
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        // Echoed from the request, false when it was absent, so the receiver can act on it without
        // keeping the request.
        reply.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

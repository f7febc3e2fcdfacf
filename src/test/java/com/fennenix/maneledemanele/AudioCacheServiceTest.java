/*
 * Drives AudioCacheService by starting it with intents and handing each started intent by hand to
 * one ServiceController per service class, so every start reaches the same instance in order.
 * runUntil polls a condition, redelivering queued starts and idling the main looper between
 * checks, and fails after ten seconds. Every local broadcast from the cache and its loader is
 * recorded in events, and assertions read those, the service's items and the cache file saved in
 * app storage. tearDown destroys each created service and registers null under both cache file
 * names the tests touch.
 */
package com.fennenix.maneledemanele;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService's jobs through its intents, against the local radio server. Started services
 * get their intents as Android delivers them: one instance per class, onStartCommand in order.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.fennenix.maneledemanele.";
    private static final String TRACK = "http://localhost:8000/track.mp3";
    private static final String AUTOPLAY = "test.AUTOPLAY";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, filled by deliver, so later intents reach the instance the
     * first one created.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<Intent> events = new ArrayList<>();
    /**
     * Incremented for each delivered intent, so every onStartCommand gets a distinct, rising start
     * id.
     */
    private int startId;

    @Before
    public void setUp() {
        LocalRadio.ensureRunning();
        IntentFilter filter = new IntentFilter();
        // Only these actions, plus the loader's LOADED below, are recorded; any other broadcast is
        // ignored.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        for (String name : new String[] {"audio_cache.dat", "Radio247773_cache.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    @Test
    public void downloadsTrackIntoCacheFolderAndSavesCacheFileOnceCachedItIsNotFetchedAgain() throws Exception {
        AudioCacheService service = startWithCacheFile();
        start(cacheIntent("DOWNLOAD", TRACK));
        // Waits for both, because the broadcast alone does not show that the saved cache file
        // already records the track, and the assertions below read that file.
        runUntil(() -> has("DOWNLOADED") && read("audio_cache.dat").isCached(TRACK));

        CacheItem item = service.getCacheItem(TRACK);
        File file = new File(item.fileName);
        assertEquals(new File(service.cacheMap.getDirectory()), file.getParentFile());
        // The cached bytes must equal a fresh fetch of the same URL from the local server.
        assertArrayEquals(fetch(TRACK), Files.readAllBytes(file.toPath()));
        assertEquals(item.fileName, last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(item.fileName, service.getCachedPath(item.fileName));
        assertEquals(CacheItem.CacheState.DOWNLOADED, read("audio_cache.dat").getStatus(TRACK));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second DOWNLOAD of a cached URL answers ALREADY_IN_CACHE and leaves the item READY;
        // DOWNLOADING stays at one, so the track is not fetched twice.
        start(cacheIntent("DOWNLOAD", TRACK));
        runUntil(() -> has("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(TRACK).state);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, count("DOWNLOADING"));
    }

    @Test
    public void downloadAndPlaySendsItsIntentOnceWhenTheCacheFileChangedMeanwhile() throws Exception {
        AudioCacheService service = startWithCacheFile();
        // Saving under another name registers the current map under that name too.
        Intent save = cacheIntent("SAVE_CACHE", null);
        save.putExtra(P + "extra.FILENAME", "Radio247773_cache.dat");
        start(save);
        Intent download = cacheIntent("DOWNLOAD", TRACK);
        download.putExtra(P + "extra.AUTOPLAY", true);
        download.putExtra(P + "extra.AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(app, 1, new Intent(AUTOPLAY), PendingIntent.FLAG_IMMUTABLE));
        // Started without deliverStarted, so the intent can be delivered by hand and the cache
        // file changed only after the download was requested.
        app.startService(download);
        deliver(shadowOf(app).getNextStartedService()); // requested under audio_cache.dat
        service.changeFile("Radio247773_cache.dat"); // the same map, still tracking the track
        // DOWNLOADED comes twice: from the download, and once the updater recorded it.
        runUntil(() -> count("DOWNLOADED") == 2);

        // The autoplay PendingIntent fires exactly once, although DOWNLOADED arrives twice.
        assertEquals(1, autoplaySent());
        assertTrue(read("audio_cache.dat").isCached(TRACK));
    }

    @Test
    public void refusedMimeTypeAndMissingFileEndInError() {
        // The page is served as text/html and the missing file answers 404; the assertions expect
        // the two ERROR broadcasts in the order the downloads were started.
        String page = "http://localhost:8000/7.html";
        String missing = "http://localhost:8000/missing.mp3";
        start(cacheIntent("DOWNLOAD", page));
        start(cacheIntent("DOWNLOAD", missing));
        runUntil(() -> count("ERROR") == 2);

        AudioCacheService service = service();
        for (String url : new String[] {page, missing}) {
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(new File(service.getCacheItem(url).fileName).exists());
        }
        assertEquals(page, events("ERROR").get(0).getStringExtra(P + "extra.FILE"));
        assertTrue(events("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(events("ERROR").get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        // No file, not even a partial one, is left in the cache directory after either failure.
        assertEquals(0, new File(service.cacheMap.getDirectory()).list().length);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadAtOnce() {
        String stream = "http://localhost:8000/stream";
        start(cacheIntent("DOWNLOAD", stream));
        // Waiting for DOWNLOADING makes the cancel reach a download already in progress.
        runUntil(() -> has("DOWNLOADING"));
        AudioCacheService service = service();
        service.cancelDownload(stream); // the stations' menu cancel
        runUntil(() -> service.getCacheItem(stream).state == CacheItem.CacheState.CANCELLED);

        assertEquals(0, new File(service.cacheMap.getDirectory()).list().length);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadCancelledAfterTheCacheFileChangedIsNoLongerPending() {
        String stream = "http://localhost:8000/stream";
        AudioCacheService service = startWithCacheFile();
        start(cacheIntent("DOWNLOAD", stream));
        runUntil(() -> has("DOWNLOADING"));
        service.cancelDownload(stream);
        service.changeFile("Radio247773_cache.dat"); // a new map, which does not track the stream
        // The service leaving the foreground is taken as the sign that the cancelled work has
        // ended.
        runUntil(() -> shadowOf(service).isForegroundStopped());

        assertFalse(service.isDownloadPending(stream));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        start(cacheIntent("DOWNLOAD", TRACK));
        runUntil(() -> has("DOWNLOADED"));
        String path = service().getCacheItem(TRACK).fileName;
        start(cacheIntent("DELETE", TRACK));
        runUntil(() -> has("DELETED"));

        // DELETE removes the file, reports its path and returns the item to READY rather than
        // DOWNLOADED.
        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(service().isCached(TRACK));
        assertEquals(CacheItem.CacheState.READY, service().getCacheItem(TRACK).state);
    }

    @Test
    public void saveCacheThenLoadCacheReadsTheSavedMapBack() {
        start(cacheIntent("DOWNLOAD", TRACK));
        runUntil(() -> has("DOWNLOADED"));
        Intent save = cacheIntent("SAVE_CACHE", null);
        save.putExtra(P + "extra.FILENAME", "Radio247773_cache.dat");
        start(save);
        runUntil(() -> has("SAVED"));
        Intent load = cacheIntent("LOAD_CACHE", null);
        load.putExtra(P + "extra.FILENAME", "Radio247773_cache.dat");
        start(load);
        // The loader's LOADED has a different prefix from the AudioCache broadcasts, so it is
        // matched on the raw action instead of through events().
        runUntil(() -> events.stream().anyMatch(e -> e.getAction().equals(P + "AudioCacheLoader.broadcast.LOADED")));

        AudioCacheService service = service();
        AudioCacheMap loaded = AudioCacheService.getCacheMap("Radio247773_cache.dat");
        // The loaded map is a separate object from the service's, yet holds the same path and
        // status for the track.
        assertNotSame(service.cacheMap, loaded);
        assertTrue(loaded.isCached(TRACK));
        assertEquals(service.getCachedPath(TRACK), loaded.getPath(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(TRACK));
    }

    /** Starts the service and selects audio_cache.dat, as the stations' cache connection does. */
    private AudioCacheService startWithCacheFile() {
        start(cacheIntent("START", null));
        AudioCacheService service = service();
        service.changeFile("audio_cache.dat");
        return service;
    }

    private Intent cacheIntent(String action, String fromUri) {
        // An explicit component, so deliver can find the service class from the intent's class
        // name.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        if (fromUri != null) {
            intent.putExtra(P + "extra.FROM_URI", fromUri);
        }
        return intent;
    }

    private void start(Intent intent) {
        app.startService(intent);
        deliverStarted();
    }

    private AudioCacheService service() {
        // Valid only after a first delivery; before that, get returns null and the call throws.
        return (AudioCacheService) running.get(AudioCacheService.class).get();
    }

    /** Hands each started service intent to its service, creating the service on its first start. */
    private void deliverStarted() {
        Intent intent;
        // Drains every queued start, including starts for other Service classes that the service
        // under test issues, such as the loader.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
        }
    }

    private void deliver(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = running.get(type);
            if (controller == null) {
                // The first intent builds and creates the service; later intents reuse that
                // controller.
                controller = Robolectric.buildService(type, intent).create();
                running.put(type, controller);
            }
            // Flags are 0, and each call gets the next start id.
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void runUntil(BooleanSupplier done) {
        // A ten-second deadline; past it, the loop fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            deliverStarted();
            // Runs posted main-looper work so broadcasts sent from background threads reach the
            // receiver before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A short pause lets download threads make progress between polls.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private List<Intent> events(String what) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : events) {
            // Matches only AudioCache.broadcast actions, so the loader's LOADED is never counted
            // here.
            if (intent.getAction().equals(P + "AudioCache.broadcast." + what)) {
                found.add(intent);
            }
        }
        return found;
    }

    private boolean has(String what) {
        return count(what) > 0;
    }

    private int count(String what) {
        return events(what).size();
    }

    private Intent last(String what) {
        List<Intent> found = events(what);
        // Requires at least one matching event; with none, get(-1) throws.
        return found.get(found.size() - 1);
    }

    private int autoplaySent() {
        int sent = 0;
        // Counts every broadcast the shadow application recorded with the autoplay action,
        // including one sent through the PendingIntent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            sent += AUTOPLAY.equals(intent.getAction()) ? 1 : 0;
        }
        return sent;
    }

    private AudioCacheMap read(String filename) {
        try (InputStream in = app.openFileInput(filename)) {
            return AudioCacheMap.read(in);
        } catch (Exception e) {
            // Any failure, such as a cache file not written yet, yields an empty map, so polling
            // with isCached keeps going instead of throwing.
            return new AudioCacheMap(null);
        }
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}

/*
 * Keeps one CacheItem per source URI under the map's own lock, creating an entry on its first
 * write, and is the object the cache services load, update and save. Listener calls and file
 * deletions happen only after the lock is released. createPath picks collision-free file names in
 * the external cache folder, setPath retires a replaced completed file, and merge imports another
 * map's unknown keys.
 */
package com.fennenix.maneledemanele;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's record: source URI -> CacheItem (cached file, state, progress). Thread-safe.
 * write and read are the one serial form of the cache files that AudioCacheService saves and
 * loads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String fromUrl, String path, boolean success);
    }

    /**
     * A shared instance built with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Public and settable at any time; readers copy a listener to a local first, so a change
     * between the null check and the call cannot break it.
     */
    public DeleteListener deleteListener;
    public AudioCacheConnection.StatusListener statusListener;

    /**
     * Insertion order is kept, so write lists entries in the order their keys were first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Sets the state, adding the key when it is not tracked yet, and tells the status listener.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        // Only the state change is locked; the listener is then called without the lock held.
        synchronized (this) {
            itemFor(key).state = state;
        }
        AudioCacheConnection.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * The live item of key, or CacheItem.empty() when it is not tracked.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The tracked item itself is returned, so its fields reflect later updates.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * The download of key finished and its file path is known.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // For example, an entry with completed true but fileName "" is not cached.
        return item != null && item.completed && item.fileName.length() > 0;
    }

    /**
     * Absolute path of the cached file of key; "" when none.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * Sets the file of key. A completed file at another path is replaced: it is deleted, the
     * delete listener hears of it, and the item is no longer completed.
     */
    public void setPath(String key, String path) {
        String oldPath = null;
        synchronized (this) {
            CacheItem item = itemFor(key);
            String newPath = path != null ? path : "";
            // Example: a completed entry at /c/a.mp3 given /c/b.mp3 deletes a.mp3 and becomes
            // incomplete; given /c/a.mp3 again, nothing changes. A null path counts as "".
            if (item.completed && item.fileName.length() > 0 && !item.fileName.equals(newPath)) {
                oldPath = item.fileName;
                item.completed = false;
            }
            item.fileName = newPath;
        }
        // Deletion and the listener call happen outside the lock, and only for a file that was
        // replaced.
        if (oldPath != null) {
            boolean success = new File(oldPath).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteResult(key, oldPath, success);
            }
        }
    }

    public synchronized void setCompleted(String key, boolean completed) {
        itemFor(key).completed = completed;
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /**
     * The cache folder (on external storage).
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio")
                .getAbsolutePath();
    }

    /**
     * A new file path in getDirectory(), named after the URI's last segment, used by no other
     * entry and no existing file.
     */
    public synchronized String createPath(String key) {
        String name = key != null ? key : "";
        int cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty or dot-leading name gets a prefix: "" gives "audio" and ".mp3" gives
        // "audio.mp3".
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        int dot = name.lastIndexOf('.');
        // For "my_song.mp3" the candidates are my_song.mp3, my_song-1.mp3, my_song-2.mp3 and so
        // on; a name without a dot gets no extension.
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String directory = getDirectory();
        // The loop has no bound and ends only at a path that is neither on disk nor held by an
        // entry; the map's lock is held throughout.
        for (int n = 0; ; n++) {
            File file = new File(directory, n == 0 ? name : stem + "-" + n + extension);
            String path = file.getAbsolutePath();
            if (!file.exists() && !isPathUsed(path)) {
                return path;
            }
        }
    }

    /**
     * Reads items unguarded, so callers must hold the map's lock, as createPath does.
     */
    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (item.fileName.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the entries of other that this map does not track.
     */
    public void merge(AudioCacheMap other) {
        // Entries of other are copied under its lock and added under this one, so the two locks
        // are never held together and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.put(e.getKey(), new CacheItem(e.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
                // Keys already here keep their own item; only unknown keys are added.
                if (!items.containsKey(e.getKey())) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    /**
     * Creates and adds an empty item for an unknown key; callers hold the lock.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Writes the map as JSON: {"version":1,"items":{key:{"fileName","state","completed","progress"}}}.
     */
    public void write(OutputStream out) throws IOException {
        JSONObject json = new JSONObject();
        try {
            JSONObject entries = new JSONObject();
            // Only building the JSON is locked; the bytes are written to the stream afterwards.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    JSONObject o = new JSONObject();
                    o.put("fileName", item.fileName);
                    o.put("state", item.state.name());
                    o.put("completed", item.completed);
                    o.put("progress", item.progress);
                    entries.put(e.getKey(), o);
                }
            }
            json.put("version", 1);
            json.put("items", entries);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The stream is flushed but not closed; the caller owns it.
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Reads a map written by write(). The new map has no listeners. Malformed content throws
     * IOException.
     */
    public static AudioCacheMap read(InputStream in) throws IOException {
        String text = Playlist.readText(in);
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // The version field is not checked; only the items object is required.
            JSONObject entries = new JSONObject(text)
                    .getJSONObject("items");
            for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = entries.getJSONObject(key);
                CacheItem item = new CacheItem();
                // Missing fields fall back: fileName to "", completed to false, progress to 0,
                // state to NONE.
                item.fileName = o.optString("fileName");
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // reported as a malformed file.
                item.state = CacheItem.CacheState.valueOf(o.optString("state", CacheItem.CacheState.NONE.name()));
                item.completed = o.optBoolean("completed");
                item.progress = o.optInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Malformed cache file", e);
        }
        return map;
    }
}

/*
 * Keeps an unmodifiable list of tracks with a movable current index and works out the next or
 * previous track from the shuffle and repeat modes. PlaylistExpander gathers items either straight
 * from resource arrays or by downloading .pls and .m3u files and splitting them into tracks, then
 * builds a Playlist unless the expansion failed or was cancelled. PlaylistLoader writes a
 * playlist, with its modes and current index, to a private JSON file and reads it back. Both
 * helpers use one LoaderState, and a cancel that arrives during a run is kept when the run ends.
 */
package com.fennenix.maneledemanele;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A station's list of tracks with its current track, shuffle and repeat modes. Built by
 * PlaylistExpander from the station's arrays, saved and loaded by PlaylistLoader.
 */
public class Playlist {
    /**
     * OFF stops at either end of the order, ONE_TRACK repeats the current track only when it ends
     * by itself, and ALL_TRACKS wraps around.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** MANUAL: the user asked for another track. AUTOMATIC: the current track ended. */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * One Random for every playlist, made by ensureInitialized and used only under the
     * Playlist.class lock that guards its creation.
     */
    private static Random random;

    /** Identity of the playlist: the owning activity's class name. */
    public String id;
    public String name;
    /** Asset folder; an asset item is opened as folder + "/" + uri. */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * An unmodifiable copy taken in the constructor, so later changes to the caller's list never
     * show here and indexes stay valid for the playlist's life.
     */
    private final List<AudioItem> items;
    /**
     * Not checked against the list: setCurrentIndex and a loaded file may store any value, and
     * getCurrentItem then returns null.
     */
    private int currentIndex = -1;
    /** Play order while shuffling: a permutation of the indexes, made when first needed. */
    private int[] shuffleOrder;

    Playlist(List<AudioItem> items) {
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    public int size() {
        return items.size();
    }

    /**
     * The item at i, or null for an invalid index.
     */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    /**
     * The uri of the item at i (its cache key), or null for an invalid index.
     */
    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when there is no current track.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        // Stores i as given and leaves the shuffle order alone, so a shuffled next() continues
        // from wherever i sits in that order.
        currentIndex = i;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    /**
     * The first index whose item is the same (AudioItem.areSame) as item, else -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first index whose item has this uri, else -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track by the shuffle and repeat modes. At the end of the order it wraps
     * only when repeating all tracks; ONE_TRACK keeps the current track when it ended
     * (AUTOMATIC). Returns false when the current track did not change.
     */
    public boolean next(AdvanceMode mode) {
        // With 3 items in order and current index 2, ALL_TRACKS moves to 0 and returns true, while
        // OFF keeps 2 and returns false. With no current track (-1), both orders start at their
        // first entry.
        int n = items.size();
        if (n == 0) {
            return false;
        }
        // Only an AUTOMATIC advance under ONE_TRACK stays put, and it still returns true; a MANUAL
        // advance under ONE_TRACK moves as under OFF.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            int[] order = getShuffleOrder();
            // positionInOrder gives -1 when the current index is not in the order, so pos + 1
            // picks the first shuffled track.
            int pos = positionInOrder(order);
            if (pos + 1 < n) {
                currentIndex = order[pos + 1];
                return true;
            }
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                // Dropping the order before wrapping makes a new permutation for the next pass;
                // its first track may be the one just played.
                shuffleOrder = null;
                currentIndex = getShuffleOrder()[0];
                return true;
            }
            return false;
        }
        int i = currentIndex + 1;
        if (i < n) {
            currentIndex = i;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * The mirror of next(MANUAL): moves to the previous track of the order.
     */
    public boolean previous() {
        // Unlike next(), wrapping back reuses the same shuffle order and goes to its last entry;
        // with no current track (-1) it moves only under ALL_TRACKS, to the last track of the
        // order.
        int n = items.size();
        if (n == 0) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            int[] order = getShuffleOrder();
            int pos = positionInOrder(order);
            if (pos > 0) {
                currentIndex = order[pos - 1];
                return true;
            }
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                currentIndex = order[n - 1];
                return true;
            }
            return false;
        }
        int i = currentIndex - 1;
        if (i >= 0) {
            currentIndex = i;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = n - 1;
            return true;
        }
        return false;
    }

    /**
     * Fills the identity order, then swaps from the end down, each position with a random one at
     * or before it (Fisher–Yates): for 3 items, position 2 swaps with one of 0 to 2, then position
     * 1 with 0 or 1.
     */
    private int[] getShuffleOrder() {
        if (shuffleOrder == null) {
            // Makes sure random exists; ensureInitialized takes the same Playlist.class lock,
            // which also makes its assignment visible inside the block below.
            ensureInitialized();
            int[] order = new int[items.size()];
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
            synchronized (Playlist.class) {
                for (int i = order.length - 1; i > 0; i--) {
                    int j = random.nextInt(i + 1);
                    int t = order[i];
                    order[i] = order[j];
                    order[j] = t;
                }
            }
            // Kept until next() wraps under ALL_TRACKS; changing shuffleMode does not reset it, so
            // switching back to SHUFFLE resumes the same permutation.
            shuffleOrder = order;
        }
        return shuffleOrder;
    }

    private int positionInOrder(int[] order) {
        for (int pos = 0; pos < order.length; pos++) {
            if (order[pos] == currentIndex) {
                return pos;
            }
        }
        return -1;
    }

    /**
     * Same playlist by id.
     */
    public boolean isSamePlaylist(Playlist o) {
        // Playlists without an id never count as the same, not even a playlist compared with
        // itself.
        return o != null && id != null && id.equals(o.id);
    }

    /**
     * The very same instance.
     */
    public boolean matches(Object o) {
        return this == o;
    }

    /**
     * Makes the shared random source that shuffling uses.
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when any entry of the station's arrays must be expanded over the network.
     */
    public static boolean isExpandable(Context c, int typesResId, int filesResId) {
        // The types array may be shorter than files, and missing types are passed as null; one
        // expandable entry is enough to return true.
        Resources resources = c.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (needsExpansion(files[i], i < types.length ? types[i] : null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An entry needs expansion when its type is PLAYLIST or its file is a remote playlist file.
     */
    private static boolean needsExpansion(String file, String type) {
        // The declared type is checked first, so a PLAYLIST entry expands whatever its file name;
        // otherwise only http or https addresses qualify, compared case-insensitively after
        // trimming.
        if (AudioItem.Type.fromString(type) == AudioItem.Type.PLAYLIST) {
            return true;
        }
        if (file == null) {
            return false;
        }
        String lower = file.trim().toLowerCase(Locale.ROOT);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            return false;
        }
        return isPlaylistFileName(lower);
    }

    /** path is a lower-case URL. */
    private static boolean isPlaylistFileName(String path) {
        // The fragment is cut first because it may itself hold '?': for "a.pls#x?y", cutting '?'
        // first would leave "a.pls#x", while this order leaves "a.pls".
        int cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        return path.endsWith(".pls") || path.endsWith(".m3u") || path.endsWith(".m3u8");
    }

    private static String arrayEntry(String[] array, int i) {
        // A missing or short array gives "" for the entry, so titles, descriptions and types may
        // have fewer entries than files.
        return array != null && i < array.length ? array[i] : "";
    }

    /**
     * Builds a Playlist: from a station's arrays as they are (withResources), or with every
     * playlist-file entry fetched and replaced by its tracks (expand, on a worker thread).
     * cancel() may be called from another thread.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Filled by withResources and expand in call order; build copies it, so a built playlist
         * does not change when more items are added later.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a cancel() from another thread is seen by the loop in expand; changes that
         * depend on the current value go through synchronized methods.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one item per entry of the four arrays, without any network access.
         */
        public PlaylistExpander withResources(Context c, int filesId, int titlesId, int descriptionsId,
                                              int typesId) {
            // Leaves the state PENDING, so build() accepts the result and a later expand() still
            // runs and appends after these items.
            Resources resources = c.getResources();
            String[] files = resources.getStringArray(filesId);
            String[] titles = resources.getStringArray(titlesId);
            String[] descriptions = resources.getStringArray(descriptionsId);
            String[] types = resources.getStringArray(typesId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], arrayEntry(titles, i), arrayEntry(descriptions, i),
                        AudioItem.Type.fromString(arrayEntry(types, i))));
            }
            return this;
        }

        /**
         * Adds one item per entry; an entry that needs expansion is fetched and replaced by the
         * tracks of its playlist file. The tracks keep the entry's type (a PLAYLIST entry's
         * tracks are files), title and description, unless the file gives a title. A failed
         * fetch makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            // The check and the change share one lock, so only the first expand runs; a second
            // call, or one after cancel(), returns at once and adds nothing.
            synchronized (this) {
                if (state != PlaylistLoader.LoaderState.PENDING) {
                    return this;
                }
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            try {
                for (int i = 0; i < files.length; i++) {
                    // Checked only between entries, so a fetch already under way finishes first;
                    // items added so far stay in the list.
                    if (isCancelled()) {
                        return this;
                    }
                    String title = arrayEntry(titles, i);
                    String description = arrayEntry(descriptions, i);
                    String typeName = arrayEntry(types, i);
                    AudioItem.Type type = AudioItem.Type.fromString(typeName);
                    if (needsExpansion(files[i], typeName)) {
                        // A PLAYLIST entry's tracks become FILE items; an entry expanded only
                        // because of its file name keeps its own type.
                        AudioItem.Type trackType = type == AudioItem.Type.PLAYLIST ? AudioItem.Type.FILE : type;
                        for (String[] track : fetchTracks(files[i].trim())) {
                            // An empty title from the file falls back to the entry's title, e.g.
                            // an m3u line without #EXTINF takes the array title.
                            items.add(new AudioItem(track[0], track[1].length() > 0 ? track[1] : title,
                                    description, trackType));
                        }
                    } else {
                        items.add(new AudioItem(files[i], title, description, type));
                    }
                }
                // setFinalState leaves CANCELLED alone, so a cancel during the last fetch still
                // makes build() return null.
                setFinalState(PlaylistLoader.LoaderState.FINISHED);
            } catch (IOException e) {
                setFinalState(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        private synchronized void setFinalState(PlaylistLoader.LoaderState s) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = s;
            }
        }

        /**
         * The new playlist (no current track), or null when the expansion failed or was
         * cancelled.
         */
        public Playlist build() {
            // The volatile state is read once so both tests see the same value. PENDING, RUNNING
            // and FINISHED all build from the items gathered so far, which lets withResources work
            // without expand.
            PlaylistLoader.LoaderState s = state;
            if (s == PlaylistLoader.LoaderState.FAILED || s == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /**
         * Synchronized with expand's start check, so a cancel before expand begins keeps it from
         * running at all.
         */
        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /**
         * Fetches a .pls or .m3u file and returns its tracks as {uri, title} ("" when untitled).
         */
        private static List<String[]> fetchTracks(String url) throws IOException {
            URL base = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String text;
            try {
                int code = connection.getResponseCode();
                // Only status 200 is accepted; any other code, including other 2xx codes, fails
                // the expansion.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                try (InputStream in = connection.getInputStream()) {
                    text = readText(in);
                }
            } finally {
                connection.disconnect();
            }
            // The format comes from the content, not the file name: text starting with
            // "[playlist]" in any case, after leading whitespace, is PLS, and anything else is
            // M3U; relative track paths resolve against the playlist's URL.
            List<String[]> tracks = text.trim().toLowerCase(Locale.ROOT).startsWith("[playlist]")
                    ? parsePls(base, text) : parseM3u(base, text);
            // An empty playlist file counts as a failure, so an entry never expands to nothing.
            if (tracks.isEmpty()) {
                throw new IOException("No tracks in " + url);
            }
            return tracks;
        }

        /**
         * Keys match by prefix and number, case-insensitively: "File2=b.mp3" gives key "file2",
         * number 2, pads files to two slots and sets slot 1; titles fill the same way. Keys such
         * as "NumberOfEntries", keys whose number does not parse, and numbers 0 or below are
         * skipped.
         */
        private static List<String[]> parsePls(URL base, String text) throws IOException {
            List<String> files = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            for (String line : text.split("\r?\n")) {
                int eq = line.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(eq + 1).trim();
                List<String> list = key.startsWith("file") ? files : key.startsWith("title") ? titles : null;
                if (list == null) {
                    continue;
                }
                int n;
                try {
                    n = Integer.parseInt(key.substring(list == files ? 4 : 5));
                } catch (NumberFormatException e) {
                    continue;
                }
                while (list.size() < n) {
                    list.add(null);
                }
                if (n > 0) {
                    list.set(n - 1, value);
                }
            }
            List<String[]> tracks = new ArrayList<>();
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i) != null && files.get(i).length() > 0) {
                    String title = i < titles.size() && titles.get(i) != null ? titles.get(i) : "";
                    tracks.add(new String[] {new URL(base, files.get(i)).toString(), title});
                }
            }
            return tracks;
        }

        private static List<String[]> parseM3u(URL base, String text) throws IOException {
            List<String[]> tracks = new ArrayList<>();
            String title = "";
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                // An #EXTINF line names the next track: "#EXTINF:123,Artist - Song" gives the
                // title "Artist - Song", which is cleared once a track uses it.
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma >= 0 ? line.substring(comma + 1).trim() : "";
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    tracks.add(new String[] {new URL(base, line).toString(), title});
                    title = "";
                }
            }
            return tracks;
        }
    }

    /** The whole stream as UTF-8 text. */
    static String readText(InputStream in) throws IOException {
        // Reads to the end of the stream and decodes once at the end, so multi-byte characters
        // split across buffers decode correctly; the whole body is held in memory.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Saves a playlist as JSON in the app's files folder, with the time of saving, and loads it
     * back. The main thread may set state to CANCELLED at any time.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile so another thread may set CANCELLED directly; setFinalState keeps
         * that value when a run ends.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file from the app's files folder. A missing file throws
         * FileNotFoundException; malformed content leaves the state FAILED.
         */
        public void load(Context c, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            String text;
            try (InputStream in = c.openFileInput(filename)) {
                text = readText(in);
            } catch (IOException e) {
                setFinalState(LoaderState.FAILED);
                throw e;
            }
            // A cancel that came in during the read leaves playlist and timestamp as they were.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // timestamp, items and each item's uri are required, and a missing one throws
                // JSONException and ends the load FAILED; the other item fields default to ""
                // through optString.
                long time = json.getLong("timestamp");
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    items.add(new AudioItem(o.getString("uri"), o.optString("title"),
                            o.optString("description"), o.optString("artist"), o.optString("album"),
                            o.optString("year"), AudioItem.Type.fromString(o.optString("type"))));
                }
                Playlist p = new Playlist(items);
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.folder = json.optString("folder", null);
                // An unknown enum name makes valueOf throw IllegalArgumentException, which is
                // caught below and also ends FAILED.
                p.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
                p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                // Taken as stored, not checked against the item count.
                p.currentIndex = json.optInt("currentIndex", -1);
                // Assigned only after the whole file has parsed, so a failed load keeps the
                // previous playlist and timestamp.
                playlist = p;
                timestamp = time;
                setFinalState(LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                setFinalState(LoaderState.FAILED);
            }
        }

        /**
         * The loaded playlist (or the one given to save).
         */
        public Playlist getPlaylist(Context c) {
            return playlist;
        }

        /**
         * Writes the playlist to the app's files folder, stamped with the current time.
         */
        public void save(Context c, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // Stamped before writing, so the saved timestamp is the start of the save; load
                // reads it back into timestamp.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("version", 1);
                json.put("timestamp", timestamp);
                // JSONObject.put with a null value removes the key, so a null id, name or folder
                // is left out and load's optString(..., null) turns it back into null.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("source", playlist.source.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    // Null item fields are left out the same way and load back as "".
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("type", item.type.name());
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    array.put(o);
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any existing file of that name with the new content.
                try (OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                setFinalState(LoaderState.FINISHED);
            } catch (JSONException e) {
                // The JSONException is wrapped so callers handle only IOException; either failure
                // leaves the state FAILED unless it is CANCELLED.
                setFinalState(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setFinalState(LoaderState.FAILED);
                throw e;
            }
        }

        private void setFinalState(LoaderState s) {
            if (state != LoaderState.CANCELLED) {
                state = s;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}

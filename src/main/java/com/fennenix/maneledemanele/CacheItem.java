/*
 * Holds the cache state, file path, completion flag and saved progress of one track; empty()
 * always returns one shared default instance (state NONE, empty path, not completed, progress 0),
 * while the copy constructor makes a separate item with the same four values.
 */
package com.fennenix.maneledemanele;

/**
 * One entry of an AudioCacheMap: the cached file of a track and its state.
 */
public class CacheItem {
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** Absolute path of the cached file; "" when none. */
    public String fileName = "";
    /** The download finished and the file is believed present. */
    public boolean completed;
    /** Saved playback progress. */
    public int progress;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        state = other.state;
        fileName = other.fileName;
        completed = other.completed;
        progress = other.progress;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}

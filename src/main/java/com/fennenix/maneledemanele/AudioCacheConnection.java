/*
 * Declares the callback a cache map uses to report a state change; setStatus passes the entry's
 * key as path.
 */
package com.fennenix.maneledemanele;

/**
 * Implemented by AudioCacheService. StatusListener hears every status change of a cache map.
 */
public interface AudioCacheConnection {
    interface StatusListener {
        void onStatusChanged(String path, CacheItem.CacheState state);
    }
}

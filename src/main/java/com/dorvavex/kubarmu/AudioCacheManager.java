/*
 * Declares the callback through which a cache map reports a track's status after each change.
 */
package com.dorvavex.kubarmu;

/**
 * Keeps the cache state of downloaded tracks.
 */
public interface AudioCacheManager {
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}

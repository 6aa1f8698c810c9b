/*
 * The write side of a cache record keyed by track uri, which AudioCacheMap implements;
 * StatusListener is told when a status changes.
 */
package com.jalnobex.msaddiq;

/**
 * What can change a cache record.
 */
public interface AudioCacheListener {
    void setStatus(String key, CacheItem.Status status);

    void setProgress(String key, int progress);

    void setCached(String key, boolean cached);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}

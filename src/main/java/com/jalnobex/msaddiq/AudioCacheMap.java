package com.jalnobex.msaddiq;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by track uri.
 */
public class AudioCacheMap implements AudioCacheListener {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface MapDeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    volatile AudioCacheListener.StatusListener statusListener;
    volatile MapDeleteListener deleteListener;
    final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized String getFilePath(String key) {
        return "";
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
    }

    @Override
    public void setCached(String key, boolean cached) {
    }

    public void setExternal(String key, boolean external) {
    }

    public void setPath(String key, String path) {
    }

    @Override
    public void setProgress2(String key, int progress) {
    }

    public String getCacheDir() {
        return "";
    }

    public String createTempPath(String key) {
        return "";
    }

    public void merge(AudioCacheMap other) {
    }
}

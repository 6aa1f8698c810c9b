/*
 * Keeps CacheItem records keyed by track uri in insertion order, guarded by the map's own monitor.
 * It serialises them to a versioned binary stream that AudioCacheLoader reads and AudioCacheSaver
 * writes. Setters create a record on first use, so any key written to becomes present, while
 * getters return CacheItem.empty() for unknown keys instead of null. merge copies another map's
 * records in and schedules DeleteFileTask for replaced files, reporting each outcome to the delete
 * listener. Listener calls are made outside the lock.
 */
package com.jalnobex.msaddiq;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by track uri. The downloaded files all live in one
 * directory on external storage; a record keeps its file's name in that directory.
 */
public class AudioCacheMap implements AudioCacheListener {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Version of the format written by write and read by read.
     */
    private static final int FORMAT_VERSION = 1;

    public interface MapDeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * Volatile because they are read outside the lock, from whatever thread calls setStatus or
     * finishes a delete.
     */
    volatile AudioCacheListener.StatusListener statusListener;
    volatile MapDeleteListener deleteListener;
    /**
     * LinkedHashMap keeps insertion order, so write stores records in the order they were first
     * added and read restores that order.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get CacheItem.empty() rather than null, so isCached and getStatus can read
        // its fields directly.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    /**
     * The full path of the file recorded for key, or "" when it has none. A name that is not a
     * key here, such as a record's fileName, is taken as a file name in the cache directory.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // With no record for "B.mp3", the name itself is used and the result is <cacheDir>/B.mp3.
        // A record whose fileName is empty gives "".
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getCacheDir(), name).getPath();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Called only under the map's lock; it adds a fresh CacheItem so setters can write to a key
     * that has no record yet.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The status listener hears only real changes.
     */
    @Override
    public void setStatus(String key, CacheItem.Status status) {
        // The change is made under the lock, but the listener is called after leaving it, so the
        // listener never runs while this call holds the map's lock.
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        AudioCacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    @Override
    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized void setExternal(String key, boolean external) {
        obtain(key).external = external;
    }

    /**
     * Records the item's file; only its name is kept, as the file is in the cache directory.
     */
    public synchronized void setPath(String key, String path) {
        // For "/x/audio_cache/B-1.mp3" the record keeps "B-1.mp3", and getFilePath rebuilds the
        // full path from the cache directory.
        obtain(key).fileName = new File(path).getName();
    }

    @Override
    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * A fixed path under the external storage root, recomputed on each call; nothing here creates
     * the directory.
     */
    public String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.jalnobex.msaddiq/files/audio_cache").getPath();
    }

    /**
     * A path in the cache directory named after the track, where no file is yet, for a download.
     */
    public String createTempPath(String key) {
        String name = AudioItem.normalizeName(key);
        if (name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name with a leading dot whole, so ".mp3" becomes ".mp3-1" rather than
        // "-1.mp3".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getCacheDir(), name);
        // Only existence is checked; no file is created here.
        for (int i = 1; file.exists(); ++i) {
            file = new File(getCacheDir(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    /**
     * Takes in the other map's records: they replace this map's records for the same tracks,
     * except that a cached record here is kept against one there that is not cached. A file that
     * only a replaced record named is deleted.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        // The other map's records are copied under its lock, which is then released, so this
        // method never holds both maps' locks at once.
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
            String key = entry.getKey();
            CacheItem item = entry.getValue();
            String oldPath = null;
            synchronized (this) {
                CacheItem mine = items.get(key);
                // Keeps a finished download from being overwritten by a record for the same track
                // that is not cached.
                if (mine != null && mine.cached && !item.cached) {
                    continue;
                }
                // getFilePath re-enters this map's lock, which a Java monitor allows. An incoming
                // record with the same file name keeps the file.
                if (mine != null && mine.fileName.length() > 0 && !mine.fileName.equals(item.fileName)) {
                    oldPath = getFilePath(key);
                }
                // A fresh copy, so later changes to the other map's record do not reach this map.
                CacheItem copy = new CacheItem();
                copy.status = item.status;
                copy.cached = item.cached;
                copy.external = item.external;
                copy.fileName = item.fileName;
                copy.progress = item.progress;
                items.put(key, copy);
            }
            // Deletion starts only after the lock is released; it runs in DeleteFileTask and
            // reports through the delete listener.
            if (oldPath != null) {
                deleteFile(key, oldPath);
            }
        }
    }

    private void deleteFile(final String key, final String path) {
        new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
            @Override
            public void onResult(boolean result) {
                // Read when the delete finishes, so the listener told is the one set at that
                // moment, not at the merge.
                MapDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(key, path, result);
                }
            }
        }).execute(path);
    }

    public synchronized void write(DataOutputStream out) throws IOException {
        // Layout: version, count, then for each record the key, status name, cached, external,
        // fileName and progress. read must consume the same fields in the same order.
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.cached);
            out.writeBoolean(item.external);
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
        }
    }

    public synchronized void read(DataInputStream in) throws IOException {
        // A file of any other version is refused as a whole rather than partly read.
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown audio cache format");
        }
        for (int count = in.readInt(); count > 0; --count) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.external = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            // Records read are added to what the map already holds, and a key already present is
            // replaced.
            items.put(key, item);
        }
    }
}

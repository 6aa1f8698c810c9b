/*
 * A plain mutable record whose public fields callers read and set directly. empty() always hands
 * out one shared instance, so changing its fields changes them for every other caller of empty().
 */
package com.jalnobex.msaddiq;

/**
 * The cache's record of one track: its download and play status, whether its file is cached,
 * the file's name in the cache directory, and the saved play progress.
 */
public class CacheItem {
    public enum Status {NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED}

    private static final CacheItem EMPTY = new CacheItem();

    public Status status = Status.NONE;
    public boolean cached;
    public boolean external;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}

/*
 * Loads a saved cache file off the main thread, one queued request at a time. It tells local
 * receivers the outcome with a broadcast whose action ends in the result word. read is also called
 * directly by AudioCacheUpdater to load a file that is not in the registry.
 */
package com.jalnobex.msaddiq;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files into a map, puts it in
 * AudioCacheService's registry under that name and broadcasts LOADED. FILE_NOT_FOUND, CANCELLED
 * and ERROR report the other ends. Every broadcast carries the request's extras, so
 * MERGE_AND_DELETE travels back with it.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile. A load
     * that finishes after destruction is reported as CANCELLED and is not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.jalnobex.msaddiq.extra.FILENAME");
        String result;
        // A missing FILENAME extra, an empty one and a file that does not exist all report
        // FILE_NOT_FOUND without reading anything.
        if (filename == null || filename.length() == 0 || !getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = read(this, filename);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    // the map is in the registry before anyone hears of it
                    AudioCacheService.putCache(filename, map);
                    result = "LOADED";
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.jalnobex.msaddiq.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all the request's extras returns FILENAME, and any flags the caller added, to
        // the receiver.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads a cache file of the app's files, in AudioCacheMap's format.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        // Created with no delete listener, so files that a later merge into this map deletes are
        // not reported.
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            map.read(in);
        } finally {
            // Closing in finally releases the file even when the version check or a truncated file
            // throws.
            in.close();
        }
        return map;
    }
}

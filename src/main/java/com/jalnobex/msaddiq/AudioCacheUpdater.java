/*
 * Runs in the foreground with the saver's notification and updates one record per request on the
 * IntentService worker thread. It borrows AudioCacheLoader.read to load a file that is not
 * registered and AudioCacheSaver.write to store the result, so all three workers share one file
 * format.
 */
package com.jalnobex.msaddiq;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one: the
 * item KEY gets the file PATH and is marked cached and DOWNLOADED in the map of
 * AUDIO_CACHE_FILENAME (the registry's, else the file's, else a new one), which is then written.
 * SAVED, CANCELLED or ERROR goes out with the request's extras, AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Set on the main thread at destruction and read by the worker; a request handled after that
     * is answered with CANCELLED and no file is touched.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.jalnobex.msaddiq.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.jalnobex.msaddiq.extra.KEY");
        String path = intent.getStringExtra("com.jalnobex.msaddiq.extra.PATH");
        String result;
        // A missing extra, or an empty file name, gives ERROR without touching any file.
        if (filename == null || filename.length() == 0 || key == null || path == null) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                // A registered map is changed in place, so anyone holding it sees the update; a
                // map read from the file or created new lives only for this request.
                if (map == null) {
                    map = getFileStreamPath(filename).exists()
                            ? AudioCacheLoader.read(this, filename) : new AudioCacheMap(null);
                }
                // setPath keeps only the file's name, so PATH must lie in the cache directory for
                // getFilePath to find the file again.
                map.setPath(key, path);
                map.setCached(key, true);
                // setStatus notifies the map's status listener, on this worker thread, when the
                // map has one and the status actually changed.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // A new map written here creates the file, and an existing file is overwritten
                // with the whole map.
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.jalnobex.msaddiq.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

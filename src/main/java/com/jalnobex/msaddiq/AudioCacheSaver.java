/*
 * Saves a registered cache map to disk on IntentService's worker thread, running as a foreground
 * service with the shared notification while it does. write is the serialiser shared with
 * AudioCacheUpdater, and foregroundNotification supplies the notification that both workers show.
 */
package com.jalnobex.msaddiq;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService's registry holds under FILENAME to that file of the
 * app's files, and broadcasts SAVED, CANCELLED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set on the main thread at destruction and read by the worker; a request handled after that
     * is answered with CANCELLED and nothing is written.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.jalnobex.msaddiq.extra.FILENAME");
        // The map must already be in the registry under this name. The saver never reads the file,
        // so an unregistered name gives ERROR.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
        if (map == null) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.jalnobex.msaddiq.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME goes back, whereas the loader and the updater copy every request extra.
        broadcast.putExtra("com.jalnobex.msaddiq.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes a map to a cache file of the app's files, in AudioCacheMap's format.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // Without MODE_APPEND an existing file of this name is replaced, so each save writes the
        // whole map afresh.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            // Closing flushes the buffered stream, so the last records reach the file before the
            // result is broadcast.
            out.close();
        }
    }

    /**
     * The notification the cache's workers show while they run in the foreground, on the channel
     * AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        // "audio_cache" must be the id of the channel AudioCacheService creates; on Android 8.0
        // and later a notification is posted only to an existing channel. The notification is
        // ongoing, so it cannot be swiped away while the worker runs, and it shows no timestamp.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}

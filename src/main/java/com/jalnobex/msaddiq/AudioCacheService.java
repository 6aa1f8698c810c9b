/*
 * Holds the audio cache map for the current cache file and drives downloads, saves and loads by
 * starting helper services, then listening for their local broadcasts. Commands arrive through
 * onStartCommand or as direct calls on a bound instance. downloadFile starts FileDownloader, marks
 * the key pending, raises activeDownloadCount and enters the foreground; the four receivers later
 * update the map, lower the count and, at zero, save changes and leave the foreground. Maps reach
 * AudioCacheSaver and come back from AudioCacheLoader through the static cacheRegistry, keyed by
 * filename. lastChangeTime, lastSaveTime and saveStartTime decide whether a save is needed, and
 * every outcome is re-broadcast under the AudioCache.broadcast actions.
 */
package com.jalnobex.msaddiq;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheListener by forwarding setStatus, setProgress and setCached to whichever
 * map is current at call time, and by doing nothing once onDestroy has cleared currentMap.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Handles FileDownloader broadcasts. An event is taken up when its AUDIO_CACHE_FILENAME equals
     * currentFilename or when currentMap already holds the key; a DOWNLOADED event stamped with
     * another cache filename is also handed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.jalnobex.msaddiq.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing. downloadFile stamps currentFilename into each
            // request, so a download started before switchToFile changed the file arrives here
            // with isCurrent false.
            boolean isCurrent = filename != null && filename.equals(currentFilename);

            if ("com.jalnobex.msaddiq.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.jalnobex.msaddiq.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Recording the key as pending makes later DOWNLOADED, CANCELLED and ERROR
                    // events for it count as active, and makes downloadFile return early for it as
                    // already downloading.
                    if ( isCurrent || currentMap.hasItem(key) ) {
                        String path = intent.getStringExtra("com.jalnobex.msaddiq.extra.TO_PATH");
                        currentMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(key);
                        broadcastDownloading(key, path);
                    }
                }
            }

            if ("com.jalnobex.msaddiq.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.jalnobex.msaddiq.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if ( isCurrent || currentMap.hasItem(key) ) {
                        String path = intent.getStringExtra("com.jalnobex.msaddiq.extra.TO_PATH");
                        currentMap.setCached(key, true);
                        currentMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // The autoplay PendingIntent travels with the request built in
                        // downloadFile and is fired here. A cancelled PendingIntent is swallowed
                        // so that the bookkeeping below still runs.
                        if (intent.getBooleanExtra("com.jalnobex.msaddiq.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.jalnobex.msaddiq.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Must be computed before the key is removed from pendingDownloads below;
                        // afterwards isPending would be false and the count would not drop for a
                        // download of a non-current file.
                        boolean isActive = isCurrent || isPending(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // An empty set is put back to null. isPending and
                                // addPendingDownload both accept null, so null and empty mean the
                                // same.
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Only the last active download ends the foreground state. With two
                        // downloads, the first DOWNLOADED takes the count from 2 to 1 and keeps
                        // the notification; the second takes it to 0, saves if anything changed
                        // since the last save and removes the notification. The clamp keeps the
                        // count from going below zero.
                        if (isActive) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Also runs after the block above when currentMap holds the key but the event
                    // names another cache file, so such a download is recorded in both maps.
                    if (!isCurrent) {
                        // the download belongs to another cache file, let the updater record it there
                        String path = intent.getStringExtra("com.jalnobex.msaddiq.extra.TO_PATH");
                        // All three values must be non-empty; a null filename, meaning the request
                        // carried no cache filename, stops the hand-off.
                        if (filename != null && filename.length() > 0 &&
                                key != null && key.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent(
                                    "com.jalnobex.msaddiq.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras, AUTOPLAY and AUTOPLAY_INTENT included,
                                // are copied first; the three puts after this win over any extras
                                // with the same names.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.jalnobex.msaddiq.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.jalnobex.msaddiq.extra.KEY", key);
                            updaterIntent.putExtra("com.jalnobex.msaddiq.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Progress only refreshes the notification; it changes neither item status nor the
            // counters.
            if ("com.jalnobex.msaddiq.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.jalnobex.msaddiq.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if ( isCurrent || currentMap.hasItem(key) ) {
                        long progress = intent.getLongExtra("com.jalnobex.msaddiq.extra.PROGRESS_BYTES",
                                0);
                        long total = intent.getLongExtra("com.jalnobex.msaddiq.extra.TOTAL_BYTES", 0);

                        String filePath = intent.getStringExtra("com.jalnobex.msaddiq.extra.TO_PATH");
                        String fileName = "";
                        // Keeps only the last path segment, trying '/' first and '\\' only when
                        // there is no '/'. For example "/data/cache/a1.tmp" shows "a1.tmp", and a
                        // missing TO_PATH shows an empty line.
                        if (filePath != null) {
                            fileName = filePath;
                            int lastSlash = fileName.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = fileName.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                fileName = fileName.substring(lastSlash + 1);
                            }
                        }

                        // The builder is shared, so the text and progress set here stay on it
                        // until the next call changes them; downloadFile clears the text before
                        // startForeground.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id that downloadFile passes to startForeground, so this
                        // replaces the foreground notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Settles the counters as DOWNLOADED does, but the item is not marked cached and no
            // DOWNLOADED broadcast is sent; the item stays in the map with CANCELLED status.
            if ("com.jalnobex.msaddiq.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.jalnobex.msaddiq.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if ( isCurrent || currentMap.hasItem(key) ) {
                        currentMap.setStatus(key, CacheItem.Status.CANCELLED);

                        if (isCurrent || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Reports the downloader's message when it has one, and otherwise a generic error with
            // an empty FILE extra. The counters are then settled as for CANCELLED.
            if ("com.jalnobex.msaddiq.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.jalnobex.msaddiq.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if ( isCurrent || currentMap.hasItem(key) ) {
                        currentMap.setStatus(key, CacheItem.Status.ERROR);

                        String message = intent.getStringExtra("com.jalnobex.msaddiq.extra.ERROR_MESSAGE");

                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(key, message);
                        } else {
                            broadcastGenericError();
                        }

                        if (isCurrent || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to the file currently being saved. lastSaveTime moves forward only on SAVED, to
     * the time that save started, so changes made since then, and after a cancelled or failed
     * save, still count as unsaved for saveIfChanged.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalnobex.msaddiq.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.jalnobex.msaddiq.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";

                    // load() clears queuedLoadFilename itself when the names match, and the line
                    // after it clears the field again, so it ends empty either way. savingFilename
                    // is cleared first, so the finished save no longer blocks a save of the same
                    // name.
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        // resume a queued load
                        load(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }

            // Sends the same AudioCache CANCELLED action that a cancelled load uses, told apart
            // only by the filename.
            if ("com.jalnobex.msaddiq.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.jalnobex.msaddiq.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        load(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }

            // A failed save sends a generic error without the filename, then frees savingFilename
            // and resumes any queued load, as the other two outcomes do.
            if ("com.jalnobex.msaddiq.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.jalnobex.msaddiq.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastGenericError();
                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        load(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes. With MERGE_AND_DELETE, a loaded file of
     * another name is folded into the current map and then removed from disk and from the
     * registry. A normal load only takes effect while its file is still currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalnobex.msaddiq.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.jalnobex.msaddiq.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    return;
                }

                // In merge mode the loaded map is read back from cacheRegistry under its filename;
                // when none is registered, the broadcast is dropped.
                if (intent.getBooleanExtra("com.jalnobex.msaddiq.extra.MERGE_AND_DELETE", false)) {
                    // A merge of the current file into itself is skipped.
                    if (filename.equals(currentFilename)) {
                        return;
                    }
                    AudioCacheMap cache = getCache(filename);
                    if (cache == null) {
                        return;
                    }

                    // The loaded map takes over the service's listeners, so deletes and status
                    // changes on it are broadcast as they are for any current map.
                    cache.deleteListener = mapDeleteListener;
                    cache.statusListener = cacheStatusListener;

                    if (cache != currentMap && currentMap != null) {
                        // Folds the current map's items into the loaded map; which entry wins on a
                        // duplicate key is decided by AudioCacheMap.merge.
                        cache.merge(currentMap);
                    }

                    // The merged map becomes current and is re-registered under currentFilename,
                    // which stays unchanged, so the next save of the current file writes the
                    // merged content.
                    currentMap = cache;

                    putCache(currentFilename, currentMap);

                    File file = getFileStreamPath(filename);
                    final String path = file.getAbsolutePath();
                    if (file.exists()) {
                        // The callback ignores the result, so a failed delete of the merged source
                        // file is neither retried nor reported.
                        new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                // nothing to do once the merged file is handled
                            }
                        }).execute(path);
                    }

                    // Flags the merged filename in preferences, so isNotFound reports true for it
                    // from now on.
                    markNotFound(AudioCacheService.this, filename);

                    // make sure we won't access the same file again
                    if (filename != null && filename.length() > 0) {
                        if (cacheRegistry != null) {
                            cacheRegistry.remove(filename);
                        }
                    }
                    // Marks the map as changed, so saveIfChanged, or SAVE_CACHE with
                    // ONLY_IF_CHANGED, writes the merged result.
                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(filename);
                } else if (filename.equals(currentFilename)) {
                    // If the loaded map is registered, switchToFile adopts it and merges the
                    // in-memory items into it. If it is not, switchToFile registers a fresh map
                    // and calls load(filename), which returns at once because loadingFilename
                    // still equals filename.
                    switchToFile(filename, true);

                    if (filename.equals(queuedLoadFilename)) {
                        queuedLoadFilename = "";
                    }

                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(filename);

                    // Cleared last, so the load(filename) call that switchToFile can make above is
                    // still treated as already in flight.
                    loadingFilename = "";
                }
            }

            if ("com.jalnobex.msaddiq.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.jalnobex.msaddiq.extra.FILENAME");
                // Only the load in flight is reported; a cancel for any other name is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.jalnobex.msaddiq.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.jalnobex.msaddiq.extra.FILENAME");
                // A missing merge source is only flagged not-found, with no error broadcast; a
                // missing normal load reports a generic error and frees loadingFilename.
                if (intent.getBooleanExtra("com.jalnobex.msaddiq.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastGenericError();
                    loadingFilename = "";
                }
            }

            if ("com.jalnobex.msaddiq.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.jalnobex.msaddiq.extra.FILENAME");
                // Errors during a merge stay silent. Only the normal load in flight reports a
                // generic error and frees loadingFilename for another attempt.
                if (!intent.getBooleanExtra("com.jalnobex.msaddiq.extra.MERGE_AND_DELETE", false) &&
                        filename != null && filename.equals(loadingFilename)) {
                    broadcastGenericError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results from the AudioCacheUpdater that FileDownloaderReceiver starts for downloads
     * of other cache files. SAVED is always announced as DOWNLOADED; a pending key also settles
     * activeDownloadCount, as the downloader receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalnobex.msaddiq.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.jalnobex.msaddiq.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.jalnobex.msaddiq.extra.PATH");

                    if (intent.getBooleanExtra("com.jalnobex.msaddiq.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.jalnobex.msaddiq.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // When currentMap lacks the key, the DOWNLOADED handler only forwards it and
                    // leaves it pending. This branch then removes it and lowers
                    // activeDownloadCount, so the foreground notification ends once the updater
                    // reports.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // A cancelled or failed update only settles the counters for a pending key; no
            // broadcast is sent.
            if ("com.jalnobex.msaddiq.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.jalnobex.msaddiq.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.jalnobex.msaddiq.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.jalnobex.msaddiq.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Name of the cache file that currentMap belongs to; empty until switchToFile sets it. It is
     * the default for SAVE_CACHE and LOAD_CACHE and is stamped into each download request.
     */
    String currentFilename = "";
    /**
     * Filename of the save in flight, or empty. startSaver skips a second save of the same name,
     * and any saver outcome for that name clears it.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight, or empty. load skips a repeat of the same name, and the
     * loader outcomes for it clear it.
     */
    private String loadingFilename;
    /**
     * A load to run once the save in flight ends. Each saver outcome starts it through load and
     * then clears it.
     */
    private String queuedLoadFilename = "";

    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks keep onCreate from registering any of them twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and shared by the foreground notification and the
     * progress updates.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised in downloadFile for every download it starts. Lowered by terminal
     * download events, never below zero.
     */
    private int activeDownloadCount;

    /**
     * Keys with a download in flight, or null when there are none.
     */
    private Set<String> pendingDownloads;

    /**
     * Start time of the last save that reported SAVED. If a save starts at 1000, a status change
     * stamps 1005 and SAVED then arrives, lastSaveTime becomes 1000, which is below 1005, so the
     * change still counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * Set on each status change reported by the current map and on each load or merge; compared
     * against lastSaveTime by hasChangesSinceSave.
     */
    private long lastChangeTime;
    /**
     * Taken by startSaver just before the saver starts, and copied into lastSaveTime only on
     * SAVED.
     */
    private long saveStartTime;

    /**
     * Static, so it is shared by every instance and outlives the service; maps are handed to and
     * from the saver and loader here by filename. It is created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * An extra listener that cacheStatusListener calls after broadcasting, when it is non-null.
     */
    private AudioCacheListener.StatusListener statusListener;
    /**
     * Reports the outcome of a delete made by a map: success as a DELETED broadcast, failure as an
     * ERROR broadcast carrying the path. It is attached to each map that the service makes
     * current.
     */
    private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map that every query, download and delete acts on. It gets cacheStatusListener in
     * onCreate and is cleared in onDestroy.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapDeleteListener);
    /**
     * Each status change on the current map stamps lastChangeTime, so it counts as unsaved, and is
     * then broadcast as STATUS_CHANGE.
     */
    private AudioCacheListener.StatusListener cacheStatusListener = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Set in onCreate; each broadcast method and each receiver registration relies on it.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new binder on each bind, wrapping this instance for direct calls.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8.0 and later require a channel. Its id "audio_cache" must match the one in
        // getNotificationBuilder; the channel has low importance, is hidden on the lock screen and
        // shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally has already built the map; it is replaced here only when
        // it is null or is the EMPTY map.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapDeleteListener);
        }
        currentMap.statusListener = cacheStatusListener;

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
        // these receivers.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalnobex.msaddiq.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.jalnobex.msaddiq.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.jalnobex.msaddiq.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.jalnobex.msaddiq.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.jalnobex.msaddiq.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalnobex.msaddiq.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.jalnobex.msaddiq.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.jalnobex.msaddiq.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts empty rather than null, like loadingFilename below, so the name checks
                // compare against an empty string.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalnobex.msaddiq.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.jalnobex.msaddiq.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.jalnobex.msaddiq.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.jalnobex.msaddiq.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalnobex.msaddiq.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.jalnobex.msaddiq.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.jalnobex.msaddiq.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // The receivers go first, so no helper outcome arrives while the service is being torn
        // down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while currentMap is still set. startSaver places the map in cacheRegistry, so
        // the saver can still reach it after the service drops it below.
        saveIfChanged();

        if (currentMap != null) {
            // The map stays reachable through cacheRegistry, so its listeners are detached so that
            // it no longer calls into the destroyed service.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // The action checks are independent ifs; START and SET_ITEM only start the service and do
        // nothing else.
        if (action.equals("com.jalnobex.msaddiq.AudioCache.action.START")) {
            // nothing to do
        }

        if (action.equals("com.jalnobex.msaddiq.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.jalnobex.msaddiq.extra.FILENAME");
            // A missing filename falls back to currentFilename. If both are empty, startSaver
            // returns without saving.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean changedOnly = intent.getBooleanExtra("com.jalnobex.msaddiq.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED, lastChangeTime 2000 and lastSaveTime 1500 start a save, while
            // equal times start none. Without the flag, a save is always requested.
            if (!changedOnly || hasChangesSinceSave()) {
                requestSave(filename);
            }
        }

        if (action.equals("com.jalnobex.msaddiq.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.jalnobex.msaddiq.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            load(filename);
        }

        if (action.equals("com.jalnobex.msaddiq.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }

        // The result of downloadFile is dropped; outcomes reach listeners only through broadcasts.
        if (action.equals("com.jalnobex.msaddiq.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.jalnobex.msaddiq.extra.FROM_URI");
            boolean replace = intent.getBooleanExtra("com.jalnobex.msaddiq.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.jalnobex.msaddiq.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.jalnobex.msaddiq.extra.AUTOPLAY_INTENT");

            downloadFile(key, replace, autoplay, pendingIntent);
        }

        if (action.equals("com.jalnobex.msaddiq.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.jalnobex.msaddiq.extra.FROM_URI");
            deleteCachedFile(key);
        }

        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // commands are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    /**
     * Saves currentMap under the given filename, which may differ from currentFilename.
     */
    void requestSave(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Strictly greater, so a change stamped at the same millisecond as the last save start counts
     * as saved.
     */
    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Always saves under currentFilename; does nothing if nothing changed since the last completed
     * save.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            System.currentTimeMillis();

            startSaver(currentFilename, currentMap);
        }
    }

    /**
     * The map is passed by putting it in the static registry under filename before the saver
     * starts; the intent carries only the filename. Starting a save of another name replaces
     * savingFilename, so the saver receiver then matches only the newer save's outcome.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (map == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.putCache(filename, map);
        intent.putExtra("com.jalnobex.msaddiq.extra.FILENAME", filename);
        savingFilename = filename;
        // Taken before the saver starts, so any change made during the save is stamped later and
        // stays unsaved after SAVED.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    // Switches the current cache map.
    void switchToFile(String filename, boolean merge) {
        // With no map registered, a fresh empty map becomes current at once and is registered, and
        // a load is started to fill it. Otherwise the registered map takes over the listeners and,
        // when merge is set, absorbs the previous current map's items.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(mapDeleteListener);
            currentMap.statusListener = cacheStatusListener;
            AudioCacheService.putCache(filename, currentMap);
            load(filename);
        } else {
            map.deleteListener = mapDeleteListener;
            map.statusListener = cacheStatusListener;
            if (merge && currentMap != null && map != currentMap) {
                map.merge(currentMap);
            }
            currentMap = map;
        }
        // Set last, whichever branch ran, so the map and the filename change together.
        currentFilename = filename;
    }

    // Loads the specified file into a cache map.
    void load(String filename) {
        // Empty names are ignored, as is a repeat of the load already in flight.
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            // already working on this
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.jalnobex.msaddiq.extra.FILENAME", filename);
        loadingFilename = filename;
        // Started as a plain service, unlike the saver and updater, which are started as
        // foreground services.
        startService(intent);

        if (filename.equals(queuedLoadFilename)) {
            queuedLoadFilename = "";
        }
    }

    /**
     * A null map removes the entry; an empty filename is ignored.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry == null) {
            return;
        }
        if (map != null) {
            cacheRegistry.put(filename, map);
        } else {
            cacheRegistry.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before the registry exists, and for an unknown filename.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() == 0) {
            return null;
        }
        if (cacheRegistry == null) {
            return null;
        }
        return cacheRegistry.get(filename);
    }

    /**
     * After onDestroy has cleared currentMap, returns CacheItem.empty() rather than null.
     */
    public CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public boolean hasItem(String key) {
        if (currentMap != null) {
            return currentMap.hasItem(key);
        }
        return false;
    }

    public boolean isCached(String key) {
        if (currentMap != null) {
            return currentMap.isCached(key);
        }
        return false;
    }

    public String getFilePath(String key) {
        if (currentMap != null) {
            return currentMap.getFilePath(key);
        }
        return "";
    }

    /**
     * Queues a download with no replace and no autoplay.
     */
    public boolean queueDownload(String key) {
        return downloadFile(key, false, false, null);
    }

    /**
     * Returns true when the download starts, is already pending, or is served from the cache.
     * Returns false with no current map, with an empty key, or when DownloadPolicy refuses; in
     * these cases nothing is counted or shown.
     */
    public boolean downloadFile(final String key, boolean replace, boolean autoplay,
                                PendingIntent pendingIntent) {

        if (isPending(key)) {
            // already downloading
            return true;
        }

        if (currentMap == null) {
            return false;
        }
        if (key == null || key.length() == 0) {
            return false;
        }

        // A cached entry whose file is gone falls through and is downloaded again; replace skips
        // this shortcut entirely.
        if (!replace && currentMap.isCached(key)) {
            String oldPath = currentMap.getFilePath(key);
            if (new File(oldPath).exists()) {
                currentMap.setStatus(key, CacheItem.Status.READY);
                broadcastAlreadyInCache(key, oldPath);
                return true;
            }
        }

        if (!DownloadPolicy.isAllowed()) {
            return false;
        }

        // The foreground notification is shown and counted only for a download that starts.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Raised before startForeground. Each started download adds one, and the terminal events
        // in the receivers take one off.
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);

        currentMap.setStatus(key, CacheItem.Status.QUEUED);

        File directory = new File(currentMap.getCacheDir());
        directory.mkdirs();

        // The download is written to a temporary path that is recorded as the item's path, so the
        // TO_PATH sent below is the path read back from the map.
        String tempPath = currentMap.createTempPath(key);
        currentMap.setPath(key, tempPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.jalnobex.msaddiq.extra.FROM_URI", key);
        intent.putExtra("com.jalnobex.msaddiq.extra.TO_PATH", currentMap.getFilePath(key));
        intent.putExtra("com.jalnobex.msaddiq.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.jalnobex.msaddiq.extra.AUTOPLAY", autoplay);
        // Lets the receivers tell whether a result belongs to the file that is current when it
        // arrives.
        intent.putExtra("com.jalnobex.msaddiq.extra.AUDIO_CACHE_FILENAME", currentFilename);

        intent.putExtra("com.jalnobex.msaddiq.extra.TIMESTAMP",
                System.currentTimeMillis());

        if (pendingIntent != null) {
            intent.putExtra("com.jalnobex.msaddiq.extra.AUTOPLAY_INTENT", pendingIntent);
        }

        // The downloader is always sent OVERWRITE false; replace only decides whether the
        // cached-file shortcut above is skipped.
        intent.putExtra("com.jalnobex.msaddiq.extra.OVERWRITE", false);

        // Responses typed text/html are listed as unacceptable, alongside the audio Accept header.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.jalnobex.msaddiq.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        startService(intent);
        // Marked pending after the request is sent; a second call for the same key then returns
        // true early.
        addPendingDownload(key);

        return true;
    }

    // Deletes the cached file for the given key.
    public boolean deleteCachedFile(final String key) {
        // Returns false when there is no map, the key is empty, the policy refuses or the item is
        // not cached. Returns true when deletion starts, the file is already gone or no path is
        // recorded.
        if (currentMap == null) {
            return false;
        }
        if (key == null || key.length() == 0) {
            return false;
        }
        if (!DownloadPolicy.isAllowed()) {
            return false;
        }
        if (!currentMap.isCached(key)) {
            return false;
        }
        final String path = currentMap.getFilePath(key);
        // A cached item with no recorded path is reported as done, without any state change.
        if (path == null || path.length() == 0) {
            return true;
        }
        if (new File(path).exists()) {
            // The result goes to this map, which onDestroy may take from currentMap meanwhile.
            final AudioCacheMap map = currentMap;
            DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                @Override
                public void onResult(boolean result) {
                    // On success the item is marked not cached and READY and announced as DELETED;
                    // on failure only an error carrying the path is sent, and the item stays
                    // cached.
                    if (result) {
                        map.setCached(key, false);
                        map.setStatus(key, CacheItem.Status.READY);
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            task.execute(path);
        } else {
            // The file is already missing, so the item is marked not cached and READY at once,
            // with no DELETED broadcast.
            currentMap.setCached(key, false);
            currentMap.setStatus(key, CacheItem.Status.READY);
        }

        return true;
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    @Override
    public void setProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    @Override
    public void setCached(String key, boolean cached) {
        if (currentMap != null) {
            currentMap.setCached(key, cached);
        }
    }

    /**
     * Not part of AudioCacheListener; forwards to the current map in the same way.
     */
    public void setExternal(String key, boolean external) {
        if (currentMap != null) {
            currentMap.setExternal(key, external);
        }
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the filename in the private
     * AudioCacheService preferences; an empty filename gives false.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Sets the flag with apply, which writes to disk asynchronously; nothing shown here clears it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        SharedPreferences prefs =
                context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Built once with the "audio_cache" channel created in onCreate. Ongoing, with alerts only on
     * the first post and no timestamp, so progress updates do not make sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns false for a null key and when no download is pending.
     */
    boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }
    /**
     * The set is created on first use and set back to null by the receivers once it empties.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Each broadcast method sends one local broadcast with CATEGORY_DEFAULT. Those about files
     * carry FILENAME; those about downloads carry the key as FROM_URI and the path as TO_PATH.
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.jalnobex.msaddiq.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalnobex.msaddiq.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.jalnobex.msaddiq.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalnobex.msaddiq.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent by its enum name, and the key is sent under FILE rather than FROM_URI.
     */
    void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.jalnobex.msaddiq.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalnobex.msaddiq.extra.STATUS", status.name());
        intent.putExtra("com.jalnobex.msaddiq.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.jalnobex.msaddiq.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalnobex.msaddiq.extra.FROM_URI", key);
        intent.putExtra("com.jalnobex.msaddiq.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.jalnobex.msaddiq.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalnobex.msaddiq.extra.FROM_URI", key);
        intent.putExtra("com.jalnobex.msaddiq.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.jalnobex.msaddiq.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalnobex.msaddiq.extra.FROM_URI", key);
        intent.putExtra("com.jalnobex.msaddiq.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads; listeners can tell them apart only by the
     * filename.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.jalnobex.msaddiq.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalnobex.msaddiq.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.jalnobex.msaddiq.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalnobex.msaddiq.extra.FROM_URI", key);
        intent.putExtra("com.jalnobex.msaddiq.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastGenericError; listeners tell them apart by whether
     * ERROR_MESSAGE is present and FILE is non-empty.
     */
    void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.jalnobex.msaddiq.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalnobex.msaddiq.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.jalnobex.msaddiq.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for save and load failures and for download errors without a message; FILE is always
     * empty here.
     */
    void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.jalnobex.msaddiq.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalnobex.msaddiq.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

}

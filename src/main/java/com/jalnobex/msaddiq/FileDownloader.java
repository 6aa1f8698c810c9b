package com.jalnobex.msaddiq;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Runs one queued download at a time on a worker thread. Cancel requests are handled on the main
 * thread in onStartCommand, so the fields they share are volatile.
 */
public class FileDownloader extends IntentService {
        private volatile String fromUri;
        private volatile long timestamp;
        LocalBroadcastManager broadcastManager;
        ProgressListener progressListener;

        private volatile boolean cancelled;
        // Set when onStartCommand has reported the cancel, so the worker does not report it again.
        private volatile boolean cancelSent;

        /**
         * "From" URL.
         */
        private static final String EXTRA_FROM_URI = "com.jalnobex.msaddiq.extra.FROM_URI";

        /**
         * Local path for downloaded file.
         */
        private static final String EXTRA_TO_PATH = "com.jalnobex.msaddiq.extra.TO_PATH";

        /**
         * Accept header sent to the server.
         */
        private static final String EXTRA_ACCEPT_HEADER = "com.jalnobex.msaddiq.extra.ACCEPT_HEADER";

        /**
         * List of MIME types that should be abandoned.
         */
        private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.jalnobex.msaddiq.extra.UNACCEPTABLE_MIME_TYPES";

        /**
         * Whether to overwrite existing files.
         */
        private static final String EXTRA_OVERWRITE = "com.jalnobex.msaddiq.extra.OVERWRITE";

        /**
         * Time at which a download was issued.
         */
        private static final String EXTRA_TIMESTAMP = "com.jalnobex.msaddiq.extra.TIMESTAMP";

        /**
         * Number of bytes downloaded for a file for which progress is being reported.
         */
        private static final String EXTRA_PROGRESS_BYTES = "com.jalnobex.msaddiq.extra.PROGRESS_BYTES";

        /**
         * Size of the file for which progress is being reported.
         */
        private static final String EXTRA_TOTAL_BYTES = "com.jalnobex.msaddiq.extra.TOTAL_BYTES";

        /**
         * Error message sent with {@link #ACTION_ERROR} broadcasts.
         */
        private static final String EXTRA_ERROR_MESSAGE = "com.jalnobex.msaddiq.extra.ERROR_MESSAGE";

        /**
         * Action to cancel an active download.
         */
        private static final String ACTION_CANCEL = "com.jalnobex.msaddiq.FileDownloader.action.CANCEL";

        /**
         * Action broadcast when a download has started.
         */
        public static final String ACTION_DOWNLOADING = "com.jalnobex.msaddiq.FileDownloader.broadcast.DOWNLOADING";

        /**
         * Action broadcast when a download has finished successfully.
         */
        public static final String ACTION_DOWNLOADED = "com.jalnobex.msaddiq.FileDownloader.broadcast.DOWNLOADED";

        /**
         * Action broadcast periodically with download progress.
         */
        public static final String ACTION_PROGRESS = "com.jalnobex.msaddiq.FileDownloader.broadcast.PROGRESS";

        /**
         * Action broadcast when a download was cancelled.
         */
        public static final String ACTION_CANCELLED = "com.jalnobex.msaddiq.FileDownloader.broadcast.CANCELLED";

        /**
         * Action broadcast when a download fails for some reason.
         */
        public static final String ACTION_ERROR = "com.jalnobex.msaddiq.FileDownloader.broadcast.ERROR";

        public FileDownloader() {
            super("FileDownloader");
        }

        @Override
        public void onCreate() {
            super.onCreate();

            broadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy() {
            cancelled = true;
            if (progressListener != null) {
                progressListener.cancelled = true;
            }
            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if (intent != null) {
                final String action = intent.getAction();
                if (action != null && action.equals(ACTION_CANCEL)) {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                    boolean goodTimestamp = true;
                    // Zero means no timestamp was given. A cancel is ignored only when both times
                    // are set and the cancel is older than the active download.
                    if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                        // this is a cancel command for an older download
                        goodTimestamp = false;
                    }

                    // A cancel without a URI stops whatever is running, whatever its timestamp. An
                    // empty URI never matches.
                    if (fromUri == null || fromUri.length() > 0
                            && fromUri.equals(this.fromUri) && goodTimestamp) {
                        cancelSent = true;
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // Reports the active URI, because the cancel intent may carry none.
                        sendCancelledBroadcast(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
            return super.onStartCommand(intent, flags, startId);
        }

    @Override
        protected void onHandleIntent(Intent intent) {
            // A cancel was handled in onStartCommand; it is no download.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                return;
            }
            fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
            final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            final ArrayList<String> unacceptableMimeTypes = intent
                    .getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Existing files are overwritten unless the caller passes false.
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

            if (fromUri == null || toPath == null) {
                sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters),
                        intent);
                return;
            }
            File downloadPath = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                    overwrite, intent);
            // Cancellation wins over success, even when a file path came back.
            if (cancelled) {
                if (!cancelSent) {
                    sendCancelledBroadcast(fromUri, intent);
                }
                return;
            }
            if (downloadPath != null) {
                // broadcast the result
                sendDownloadedBroadcast(fromUri, downloadPath.getAbsolutePath(), intent);
            }
        }

        /**
         * Downloads a file from the specified URL.
         *
         * @param fromUri              Source URI.
         * @param toPath               Local path or file where the file should end up. If a directory, a
         *                             proper filename will be guessed and the file placed in that directory.
         * @param acceptHeader         A string of mime-types to set in the Accept request header
         * @param unacceptableMimeTypes A list of MIME types that should cause the download to be
         *                             abandoned.
         * @param overwrite            Whether or not to overwrite an existing file
         * @param extras               Intent extras that will be included in broadcasts sent by the file
         *                             downloader.
         * @return a File object where the file was written, or null if downloadFile was unable to
         * download the file for some reason.
         */
        private File downloadFile(String fromUri, String toPath, String acceptHeader,
                                  Collection<String> unacceptableMimeTypes, boolean overwrite, Intent extras) {

            if (fromUri == null || toPath == null) {
                return null;
            }

            File downloadPath = new File(toPath);
            // A directory target gets a file name guessed from the URL.
            if (downloadPath.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                downloadPath = new File(downloadPath, filename);
            }

            // An existing file counts as done. No DOWNLOADING broadcast is sent, and the caller
            // still reports it as downloaded.
            if (!overwrite && downloadPath.exists()) {
                return downloadPath;
            }

            final WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                    "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Not reference-counted, so the single release in finally frees it however
                    // often it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                // notify everyone we're just starting
                final String fileName = downloadPath.getAbsolutePath();
                final Intent started = new Intent();
                started.setAction(ACTION_DOWNLOADING);
                started.addCategory(Intent.CATEGORY_DEFAULT);
                if (extras != null) {
                    // The caller's extras are copied first so that the FROM_URI and TO_PATH set
                    // next take precedence over them.
                    started.putExtras(extras.getExtras());
                }
                started.putExtra(EXTRA_FROM_URI, fromUri);
                started.putExtra(EXTRA_TO_PATH, fileName);
                broadcastManager.sendBroadcast(started);

                // download the file
                progressListener = new ProgressListener(fromUri, new Intent(extras));
                // A cancel that came before the listener existed still stops this download.
                progressListener.cancelled = cancelled;
                HttpDownloader.download(fromUri, downloadPath, acceptHeader,
                        unacceptableMimeTypes, progressListener);
            } catch (IOException e) {
                e.printStackTrace();
                sendErrorBroadcast(fromUri, e.getMessage(), extras);
                downloadPath = null;
            } finally {
                // Releases only a held lock, which covers the case where acquire threw.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }

            return downloadPath;
        }

        private void sendDownloadedBroadcast(String fromUri, String toPath, Intent extras) {
            final Intent downloaded = new Intent();
            downloaded.setAction(ACTION_DOWNLOADED);
            downloaded.addCategory(Intent.CATEGORY_DEFAULT);
            if (extras != null) {
                downloaded.putExtras(extras.getExtras());
            }
            downloaded.putExtra(EXTRA_FROM_URI, fromUri);
            downloaded.putExtra(EXTRA_TO_PATH, toPath);
            broadcastManager.sendBroadcast(downloaded);
        }

        private void sendCancelledBroadcast(String fromUri, Intent extras) {
            final Intent cancelled = new Intent();
            cancelled.setAction(ACTION_CANCELLED);
            cancelled.addCategory(Intent.CATEGORY_DEFAULT);
            if (extras != null) {
                cancelled.putExtras(extras.getExtras());
            }
            cancelled.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastManager.sendBroadcast(cancelled);
        }

        private void sendErrorBroadcast(String fromUri, String errorMessage, Intent extras) {
            final Intent error = new Intent();
            error.setAction(ACTION_ERROR);
            error.addCategory(Intent.CATEGORY_DEFAULT);
            if (extras != null) {
                error.putExtras(extras.getExtras());
            }
            error.putExtra(EXTRA_FROM_URI, fromUri);
            error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
            broadcastManager.sendBroadcast(error);
        }

        /**
         * Broadcasts progress for one download and hands its cancel flag back to HttpDownloader.
         */
        private final class ProgressListener implements HttpDownloader.ProgressCallback {
            private long totalBytes;
            private String fromUri;
            private Intent intent;

            volatile boolean cancelled;

            ProgressListener(String fromUri, Intent intent) {
                this.fromUri = fromUri;
                this.intent = intent;
            }

            @Override
            public final int getChunkSize() {
                // Returns 5% of the total, but never less than 2 MiB. For example, 100,000,000
                // bytes gives 5,000,000, while 10,000,000 bytes gives 2,097,152. An unknown total
                // of 0 also gives 2 MiB.
                return (int) Math.max((totalBytes * 0.05), 2 * 1024 * 1024);
            }

            @Override
            public final void setTotalBytes(long totalBytes) {
                this.totalBytes = totalBytes;
            }

            @Override
            public final boolean onProgress(long progressBytes) {
                // Once cancelled, no further progress broadcasts are sent.
                if (!cancelled) {
                    sendProgressBroadcast(fromUri, progressBytes, totalBytes, intent);
                }
                return cancelled;
            }
        }

        private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes,
                                           Intent extras) {
            final Intent progress = new Intent();
            progress.setAction(ACTION_PROGRESS);
            progress.addCategory(Intent.CATEGORY_DEFAULT);
            if (extras != null) {
                progress.putExtras(extras.getExtras());
            }
            progress.putExtra(EXTRA_FROM_URI, fromUri);
            progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(progress);
        }
    }

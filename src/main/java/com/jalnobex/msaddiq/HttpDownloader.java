/*
 * Streams one HTTP response body into a file while a callback sizes, paces and can cancel the
 * transfer. download checks the status and Content-Type before it opens the file. It then copies
 * the body in 8 KiB reads and calls onProgress each time at least getChunkSize bytes have arrived
 * since the last report, and once more at the end. Only a run whose final report does not cancel
 * keeps the file.
 */
package com.jalnobex.msaddiq;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches an http(s) URL into a file.
 */
final class HttpDownloader {
    interface ProgressCallback {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Throws IOException for a failed request or a response of an unacceptable MIME type. A
     * download that fails or is cancelled leaves no file behind.
     */
    static void download(String uri, File file, String accept, Collection<String> unacceptable,
                         ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200, including 204 or 206, fails here before the file is
            // opened.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptable != null) {
                // "text/html; charset=utf-8" is text/html
                String mimeType = type.split(";")[0].trim();
                for (String rejected : unacceptable) {
                    if (rejected.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable MIME type " + mimeType + " for " + uri);
                    }
                }
            }
            // A missing or unknown length (-1) is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long progress = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // Example: a chunk size of 65536 with full 8192-byte reads gives a report
                    // every eighth read. A chunk size of 0 or less gives a report after every
                    // read.
                    if (progress - reported >= callback.getChunkSize()) {
                        reported = progress;
                        if (callback.onProgress(progress)) {
                            // A cancel in mid-stream returns with complete still false, so the
                            // finally block deletes the partial file.
                            return;
                        }
                    }
                }
                // The final report carries the full byte count. A cancel here still discards the
                // finished file.
                complete = !callback.onProgress(progress);
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}

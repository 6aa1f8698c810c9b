package com.jalnobex.msaddiq;

import java.io.File;
import java.io.IOException;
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

    static void download(String uri, File file, String accept, Collection<String> unacceptable,
                         ProgressCallback callback) throws IOException {
    }
}

/*
 * Static checks on the external storage state that decide whether downloads may run. Both answers
 * come from the same mounted-writable test, so they always agree.
 */
package com.jalnobex.msaddiq;

import android.os.Environment;

/**
 * Downloads go to the cache directory on external storage, so they follow its state.
 */
final class DownloadPolicy {
    private DownloadPolicy() {
    }

    /**
     * True while external storage is mounted writable.
     */
    static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether queued tracks are downloaded without being asked again: whenever downloads can be
     * stored.
     */
    static boolean isDownloadAll() {
        return isAllowed();
    }
}

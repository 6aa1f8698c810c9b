package com.jalnobex.msaddiq;

final class DownloadPolicy {
    private DownloadPolicy() {
    }

    static boolean isAllowed() {
        return true;
    }

    static boolean isDownloadAll() {
        return false;
    }
}

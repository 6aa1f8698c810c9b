/*
 * Counts start at zero and the title starts empty.
 */
package com.jalnobex.msaddiq;

/**
 * A stream server's listener statistics.
 */
class StreamMetadata extends TrackMetadata {
    /**
     * empty() returns this one shared instance, so a change to its fields reaches every caller.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    String title = "";

    static StreamMetadata empty() {
        return EMPTY;
    }

    String getTitle() {
        return title;
    }
}

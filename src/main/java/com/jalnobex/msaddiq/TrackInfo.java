package com.jalnobex.msaddiq;

/**
 * A track's own tags.
 */
class TrackInfo {
    String artist, album, year;
}

package com.jalnobex.msaddiq;

/**
 * What a fetch found out about a track.
 */
class TrackMetadata {
}

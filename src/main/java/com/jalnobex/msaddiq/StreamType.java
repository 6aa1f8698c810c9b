/*
 * PodcastPreferences.getStreamType reads it by name and falls back to STREAM.
 */
package com.jalnobex.msaddiq;

/**
 * How remote tracks are played: streamed from their URL or downloaded first.
 */
enum StreamType {
    STREAM,
    DOWNLOAD
}

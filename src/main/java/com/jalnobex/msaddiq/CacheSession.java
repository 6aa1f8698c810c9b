package com.jalnobex.msaddiq;

/**
 * One screen's use of the audio cache, dropped when the cache service disconnects.
 */
final class CacheSession {
}

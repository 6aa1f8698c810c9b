package com.jalnobex.msaddiq;

class TrackMetadata {
}

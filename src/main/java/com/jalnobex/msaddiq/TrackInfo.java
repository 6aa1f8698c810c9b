/*
 * Copies three tags from a MediaMetadataRetriever. read neither sets the retriever's source nor
 * releases it, so the caller does both.
 */
package com.jalnobex.msaddiq;

import android.media.MediaMetadataRetriever;

/**
 * A track's own tags.
 */
class TrackInfo {
    /**
     * Any of these may be null; ShowFetchedTrackInfo copies them to the activity as they are.
     */
    String artist, album, year;

    /**
     * The tags of the retriever's data source; a missing tag is null.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}

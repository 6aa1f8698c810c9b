/*
 * A background task that opens a remote URL with MediaMetadataRetriever and turns what it reads
 * into a TrackInfo through TrackInfo.read. onFound passes a found result to the listener.
 */
package com.jalnobex.msaddiq;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's own tags from its URL.
 */
class ItemInfoFetchTask extends TrackInfoTask<String, TrackInfo> {
    final TrackInfoListener listener;

    ItemInfoFetchTask(AudioItem item, TrackInfoListener listener, Callback callback) {
        super(item, callback);
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            error = e;
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    void onFound(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}

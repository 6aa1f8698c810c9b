/*
 * Runs as a background task: doInBackground takes an asset file descriptor, reads the track's tags
 * through MediaMetadataRetriever into a TrackInfo, and onFound hands a found result to the
 * listener.
 */
package com.jalnobex.msaddiq;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's own tags from its asset file, and closes the descriptor.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    final TrackInfoListener listener;

    AssetMetadataTask(AudioItem item, TrackInfoListener listener, Callback callback) {
        super(item, callback);
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read.
        AssetFileDescriptor fd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            error = e;
            return null;
        } finally {
            // Retriever and descriptor are released whether the read worked or not; a close
            // failure is swallowed so the result or error above stands.
            try {
                retriever.release();
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    void onFound(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}

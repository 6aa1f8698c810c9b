package com.jalnobex.msaddiq;

import android.content.res.AssetFileDescriptor;

class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors) {
        return null;
    }
}

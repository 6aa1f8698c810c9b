package com.jalnobex.msaddiq;

class MetadataFetchTask extends TrackInfoTask<String> {
    interface Listener {
        void onError(String html, int code);

        void onMetadata(TrackMetadata metadata);
    }

    MetadataFetchTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        return StreamMetadata.empty();
    }
}

package com.jalnobex.msaddiq;

class ItemInfoFetchTask extends TrackInfoTask<String> {
    ItemInfoFetchTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        return null;
    }
}

package com.jalnobex.msaddiq;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's info off the main thread.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {
    interface Callback {
        void onResult(AudioItem item, StreamMetadata metadata);

        void onError(AudioItem item, Exception e);

        void onCanceled(AudioItem item);
    }

    final Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }
}

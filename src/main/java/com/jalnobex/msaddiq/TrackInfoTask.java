/*
 * onPostExecute and onCancelled run on the main thread, and AsyncTask calls only one of them per
 * run. So each task reports once: to the callback on error or cancel, or to onFound otherwise.
 */
package com.jalnobex.msaddiq;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's info off the main thread. Each task reports for the item
 * it was made for: what it found goes to its own listener, a failure or a cancel to the callback.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    interface Callback {
        void onResult(AudioItem item, StreamMetadata metadata);

        void onError(AudioItem item, Exception e);

        void onCanceled(AudioItem item);
    }

    final Callback callback;
    final AudioItem item;
    /**
     * Set by doInBackground when it gives no result.
     */
    Exception error;

    TrackInfoTask(AudioItem item, Callback callback) {
        this.item = item;
        this.callback = callback;
    }

    /**
     * Hands what doInBackground found to the task's listener.
     */
    abstract void onFound(Result result);

    @Override
    protected void onPostExecute(Result result) {
        // An error wins: when error is set, onFound is skipped even if doInBackground also
        // returned a result.
        if (error != null) {
            callback.onError(item, error);
        } else {
            onFound(result);
        }
    }

    @Override
    protected void onCancelled() {
        // The item says which request ended, since one callback can serve many tasks.
        callback.onCanceled(item);
    }
}

/*
 * Stateless reader of the app's default shared preferences.
 */
package com.jalnobex.msaddiq;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The user's choice under "stream_type"; STREAM when none is stored.
     */
    static StreamType getStreamType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("stream_type", StreamType.STREAM.name());
        // valueOf is case-sensitive and throws IllegalArgumentException for a stored string that
        // names no constant.
        return StreamType.valueOf(name);
    }
}

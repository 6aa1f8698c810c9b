/*
 * Maps a screen index to its title from a string-array resource, and falls back to the app's name
 * when the index is out of range.
 */
package com.jalnobex.msaddiq;

import android.content.Context;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the screen at index in activity_000_classes; the app's name for an index that
     * names no screen.
     */
    static String get(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // A negative index, or one at or past the array's end (5 in a five-entry array), gets the
        // app name.
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return context.getString(R.string.app_name);
    }
}

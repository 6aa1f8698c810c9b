/*
 * Static helpers that read colours and resources from a context's theme. Each TypedArray is
 * recycled in a finally, so it is released even when a read throws.
 */
package com.jalnobex.msaddiq;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute names, or 0 when the theme has none.
     */
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // A theme colour of 0 (fully transparent black) cannot be told apart from a missing
            // one.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The resource a theme attribute refers to, or 0 when it refers to none.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so a reference is not followed; it comes back as TYPE_REFERENCE
        // with the target id in data.
        if (!context.getTheme().resolveAttribute(attr, value, false)) return 0;
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * The theme's primary text colour.
     */
    static int getTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /**
     * The primary colour dimmed by the theme's disabled alpha, for indicators that are off.
     */
    static int getSecondaryColor(Context context, int primary) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            // Example: an opaque primary (alpha 255) with the default 0.5 gives round(127.5) =
            // 128, so the alpha halves while red, green and blue stay the same.
            float alpha = a.getFloat(0, 0.5f);
            return Color.argb(Math.round(Color.alpha(primary) * alpha), Color.red(primary),
                    Color.green(primary), Color.blue(primary));
        } finally {
            a.recycle();
        }
    }
}

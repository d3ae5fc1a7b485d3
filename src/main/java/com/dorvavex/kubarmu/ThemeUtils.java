/*
 * Reads colours and resource ids from a context's theme; a ContextThemeWrapper from wrapTheme lets
 * callers read another theme's values without touching the activity's own. Text colours come from
 * textColorPrimary as a ColorStateList.
 */
package com.dorvavex.kubarmu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute names, or 0 when the theme does not set it.
     */
    static int resolveColor(Context context, int attr) {
        // A one-attribute array, so the value sits at index 0; recycle in finally releases the
        // TypedArray even when getColor throws.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * The resource a theme attribute points at, or 0 when the theme does not set it.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references through to the final resource, whose id is returned.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context wrapTheme(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's primary text colour in its default state.
     */
    static int getTextColor(Context context) {
        ColorStateList colors = getTextColors(context);
        return colors != null ? colors.getDefaultColor() : 0;
    }

    /**
     * The theme's primary text colour for a disabled view, or the given colour when the theme has
     * no disabled state.
     */
    static int getDisabledTextColor(Context context, int normalColor) {
        ColorStateList colors = getTextColors(context);
        // The state set holds state_enabled negated, so only list entries that don't require the
        // enabled state match; normalColor comes back when none does.
        return colors != null ? colors.getColorForState(new int[]{-android.R.attr.state_enabled}, normalColor) : normalColor;
    }

    /**
     * Null when the theme leaves textColorPrimary unset, which both callers handle.
     */
    private static ColorStateList getTextColors(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return values.getColorStateList(0);
        } finally {
            values.recycle();
        }
    }
}

/*
 * Resolves a theme attribute to a style resource, wraps a context in that style, and reads single
 * colour attributes from the wrapped context. The steps chain: the id from resolveAttr feeds
 * withTheme, and the context that returns feeds the colour getters. A 0 from resolveAttr means the
 * attribute is unset.
 */
package com.mivorio.dev689882.app761068;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from a theme that a theme attribute names (the screens' toolbar_theme).
 */
public final class ThemeUtil {

    /** The resource a theme attribute points at, or 0 when the theme doesn't set it. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, resolveAttribute follows references down to the final resource,
        // so resourceId names it; a false return means the theme lacks the attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A context that wears the given theme style. */
    public static Context withTheme(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The theme's primary text colour, used for what is drawn on the toolbar's colour. */
    public static int getPrimaryTextColor(Context themed) {
        // The fixed fallback applies only when the themed context has no textColorPrimary.
        return color(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** The theme's accent colour, or the given colour when it has none. */
    public static int getAccentColor(Context themed, int color) {
        return color(themed, R.attr.colorAccent, color);
    }

    /**
     * A one-element attribute array makes index 0 that attribute; getColor returns the fallback
     * when the theme leaves it unset.
     */
    private static int color(Context themed, int attr, int fallback) {
        TypedArray values = themed.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // Recycling in finally hands the TypedArray back even when getColor throws, and it has
            // to come after the value is read.
            values.recycle();
        }
    }
}

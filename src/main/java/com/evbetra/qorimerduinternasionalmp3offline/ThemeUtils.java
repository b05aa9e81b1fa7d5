package com.evbetra.qorimerduinternasionalmp3offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours read from the app's themes. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The style a theme attribute names, or 0. */
    static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : Color.BLACK;
    }

    /** The colorPrimary of the given theme style, or -1 when it has none. */
    static int getPrimaryColor(Context context, int themeResId) {
        TypedArray attributes = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        int color = attributes.getColor(0, -1);
        attributes.recycle();
        return color;
    }

    /** Black or white, whichever reads better on the given colour. */
    static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return (luminance > 0.5) ? Color.BLACK : Color.WHITE;
    }

    /** The active colour at half strength, for indicators that are off. */
    static int getInactiveColor(int primaryColor, int activeColor) {
        return Color.argb(0x80, Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}

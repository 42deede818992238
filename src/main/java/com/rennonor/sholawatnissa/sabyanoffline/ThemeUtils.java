/*
 * Static helpers over a context's theme. resolveAttr and getThemeContext find and apply a style,
 * and the colour readers use whatever context they are given, so a context from getThemeContext
 * yields that theme's colours.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and themes read from a context's theme: the toolbar theme and its text colour for the
 * control bar, and the dimmer shade of a colour for controls that are off.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the theme points at, such as a style, or 0 when the theme does
     * not set it.
     */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a chain of references is followed to the final resource.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The context with a theme (a style resource) laid over its own. */
    static Context getThemeContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour. */
    static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour as the theme shows a disabled control: its alpha scaled by disabledAlpha. */
    static int getTintedColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float disabledAlpha = a.getFloat(0, 0.5f);
        // TypedArrays are shared and must be recycled after use.
        a.recycle();
        // color >>> 24 takes the alpha as an unsigned value. Opaque 0xFF000000 with disabledAlpha
        // 0.5 gives round(127.5) = 128, so the result is 0x80000000; a theme without disabledAlpha
        // also uses 0.5.
        return ColorUtils.setAlphaComponent(color, Math.round((color >>> 24) * disabledAlpha));
    }

    /** The colour a theme attribute gives (the default colour of a colour list), or 0. */
    static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}

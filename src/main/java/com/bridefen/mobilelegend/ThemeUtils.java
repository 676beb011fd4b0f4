package com.bridefen.mobilelegend;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Gets a colour attribute of the theme, -1 when the theme gives none
     */
    static int getThemeColor(Context context, int attr) {
        final TypedValue VALUE = new TypedValue();

        if (context.getTheme().resolveAttribute(attr, VALUE, true)
                && (VALUE.type >= TypedValue.TYPE_FIRST_COLOR_INT)
                && (VALUE.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return VALUE.data;
        }

        return -1;
    }

    /**
     * Gets a reference attribute of the theme, 0 when the theme gives none
     */
    static int getThemeResourceId(Context context, int attr) {
        final TypedValue VALUE = new TypedValue();

        return context.getTheme().resolveAttribute(attr, VALUE, true) ? VALUE.resourceId : 0;
    }

    static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * Gets the primary text colour of the context's theme
     */
    static int getTextColor(Context context) {
        final int COLOR_ID = getThemeResourceId(context, android.R.attr.textColorPrimary);

        return (COLOR_ID != 0)
                ? ContextCompat.getColorStateList(context, COLOR_ID).getDefaultColor()
                : getThemeColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * Dims a colour by the theme's disabled alpha
     */
    static int getDimmedColor(Context context, int color) {
        final TypedValue VALUE = new TypedValue();
        float alpha = 0.5f;

        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, VALUE, true)) {
            alpha = VALUE.getFloat();
        }

        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color),
                Color.blue(color));
    }
}

/*
 * Static helpers that read values from a context's theme. Every TypedArray is recycled in a
 * finally block, so it goes back even when a read throws. getThemeTextColors is meant to be paired
 * with getPrimaryColor and getSecondaryColor: read one theme's text colours once, then take the
 * enabled and disabled colours from them.
 */
package com.ralvitro.tidur;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
public class ThemeUtils {

    /**
     * @return the colour the theme attribute holds, 0 when unset
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            // Index 0 is the only attribute requested; 0 is the fallback when it is unset.
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * @return the resource id the theme attribute refers to, 0 when unset
     */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so chains of references are followed and resourceId names the final
        // resource; the call returns false when the theme lacks the attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @return the primary text colours of the theme themeRes (for example the toolbar's theme)
     */
    public static ColorStateList getThemeTextColors(Context context, int themeRes) {
        TypedArray values = context.obtainStyledAttributes(themeRes,
                new int[]{android.R.attr.textColorPrimary});
        try {
            // Returns null when the theme does not define textColorPrimary.
            return values.getColorStateList(0);
        } finally {
            values.recycle();
        }
    }

    /**
     * @return the colour of enabled text
     */
    public static int getPrimaryColor(ColorStateList textColors) {
        return textColors.getDefaultColor();
    }

    /**
     * @return the colour of disabled text, used for controls that are off; primary when the
     *         colours have no such state
     */
    public static int getSecondaryColor(ColorStateList textColors, int primary) {
        // A negative state id means "not in that state", so this asks for the colour of the
        // disabled state.
        return textColors.getColorForState(new int[]{-android.R.attr.state_enabled}, primary);
    }
}

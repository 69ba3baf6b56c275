/*
 * Stand-in for the Helpshift SDK's ThemeUtils: applyThemeColor tints a drawable with the color
 * the context's theme gives for an attribute.
 */
package com.helpshift.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class ThemeUtils {

    public static void applyThemeColor(Context context, Drawable drawable, int attr) {
        if (drawable == null) {
            return;
        }
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, 0);
        values.recycle();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}

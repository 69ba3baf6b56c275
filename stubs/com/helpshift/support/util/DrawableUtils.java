/*
 * Stand-in for the Helpshift SDK's DrawableUtils: tintDrawable tints a drawable with the theme's
 * accent color.
 */
package com.helpshift.support.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.helpshift.util.ThemeUtils;

public class DrawableUtils {

    public static void tintDrawable(Context context, Drawable drawable) {
        ThemeUtils.applyThemeColor(context, drawable, android.R.attr.colorAccent);
    }
}

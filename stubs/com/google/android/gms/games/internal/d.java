/*
 * Stand-in for Play Games' internal log helper (obfuscated name d): a writes a warning to the
 * Android log.
 */
package com.google.android.gms.games.internal;

import android.util.Log;

public final class d {
    private d() {
    }

    public static void a(String tag, String message) {
        Log.w(tag, message);
    }
}

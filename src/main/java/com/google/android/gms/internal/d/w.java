/*
 * Holds an optional u in an AtomicReference; a() flushes it, and does nothing while no u is set.
 */
package com.google.android.gms.internal.d;

import java.util.concurrent.atomic.AtomicReference;

public abstract class w {
    private final AtomicReference<u> a = new AtomicReference<>();

    public final void a() {
        u flusher = this.a.get();
        if (flusher != null) {
            flusher.a();
        }
    }
}

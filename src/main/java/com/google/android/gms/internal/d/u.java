/*
 * Keeps named counters in a map guarded by a private lock object. a() passes each key and its
 * current count to the subclass's a(String, int), then empties the map.
 */
package com.google.android.gms.internal.d;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class u {
    private HashMap<String, AtomicInteger> b = new HashMap<>();
    private Object a = new Object();

    public final void a() {
        synchronized (this.a) {
            for (Map.Entry<String, AtomicInteger> entry : this.b.entrySet()) {
                a(entry.getKey(), entry.getValue().get());
            }
            // The map is cleared inside the same lock, so a count reported in this pass is not
            // reported again.
            this.b.clear();
        }
    }

    protected abstract void a(String key, int count);
}

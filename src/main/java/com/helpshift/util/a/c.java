/*
 * Runs tasks on one named background thread that has its own looper, and can pass work back to the
 * main thread. Tasks on that thread run in the order they were posted. The blocking post waits
 * until its task has finished.
 */
package com.helpshift.util.a;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class c implements a {

    private final Object b = new Object();
    private Handler c;
    Handler a;

    public c(String threadName) {
        HandlerThread handlerThread = new HandlerThread(threadName);
        handlerThread.start();
        c = new Handler(handlerThread.getLooper());
        a = new Handler(Looper.getMainLooper());
    }

    @Override
    public void a(Runnable runnable) {
        c.post(runnable);
    }

    @Override
    public void b(Runnable task) {
        final d notifyingRunnable = new d(task);
        // Holding the lock while posting and waiting lets only one caller at a time use the
        // blocking post, so callers from several threads are served one after another.
        synchronized (b) {
            c.post(notifyingRunnable);
            notifyingRunnable.a();
        }
    }

    @Override
    public void c(final Runnable runnable) {
        a(new Runnable() {
            @Override
            public void run() {
                // The main-thread post happens only when the worker reaches this task, so it stays
                // behind everything queued on the worker before it.
                a.post(runnable);
            }
        });
    }

    @Override
    public void a() {
        // The worker runs tasks in order, so waiting on an empty task returns once every task
        // posted earlier has run.
        b(new Runnable() {
            @Override
            public void run() {
                // No-op runnable
            }
        });
    }
}

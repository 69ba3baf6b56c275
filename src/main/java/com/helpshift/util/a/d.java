/*
 * Wraps a task so that another thread can block until the task has run.
 */
package com.helpshift.util.a;

import com.helpshift.util.l;

public class d implements Runnable {

    private final Object b = new Object();
    private boolean c;
    private final Runnable a;

    d(Runnable task) {
        this.a = task;
    }

    public void a() {
        synchronized (b) {
            try {
                // Checking the flag under the lock covers a task that finished before this call
                // began; without the check, the wait would never be woken.
                if (!c) {
                    b.wait();
                }
            } catch (InterruptedException e) {
                // An interrupt is only logged, and the caller then returns without knowing whether
                // the task ran.
                l.a("Helpshift_NotiRunnable", "Exception in NotifyingRunnable", e);
            }
        }
    }

    @Override
    public void run() {
        synchronized (b) {
            try {
                a.run();
            } finally {
                c = true;
                b.notifyAll();
            }
        }
    }
}

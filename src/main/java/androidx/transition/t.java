/*
 * Defers a transition on a scene root until that root's next pre-draw pass, and keeps a per-thread
 * record of the transitions already running on each root. The public a(ViewGroup, Transition)
 * marks the root as pending in list a. It then prepares the running and new transitions through c,
 * clears the object o stores for the root, and installs a one-shot listener through b. The
 * listener either starts the transition on the next pre-draw or cancels it on detach. Either way
 * it removes the pending mark, so a root holds at most one deferred transition at a time.
 */
package androidx.transition;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class t {
    /**
     * Used in place of a null transition passed to a(ViewGroup, Transition).
     */
    private static Transition b = new AutoTransition();
    // Per-thread map of scene roots to the transitions currently running on them.
    private static ThreadLocal<WeakReference<androidx.a.a<ViewGroup, ArrayList<Transition>>>> c = new ThreadLocal();
    // Scene roots whose transition waits for the next pre-draw pass.
    static ArrayList<ViewGroup> a = new ArrayList();

    /**
     * Returns the calling thread's collection of running transitions, keyed by scene root. A new
     * one is created when the weak reference is unset or its target has been collected. Because
     * only a weak reference is kept, the contents can disappear between calls unless a caller
     * still holds the returned object.
     */
    static androidx.a.a<ViewGroup, ArrayList<Transition>> a() {
        WeakReference<androidx.a.a<ViewGroup, ArrayList<Transition>>> runningTransitions = c.get();
        androidx.a.a<ViewGroup, ArrayList<Transition>> transitions = runningTransitions != null ? runningTransitions.get() : null;
        if (transitions != null) {
            return transitions;
        }
        androidx.a.a<ViewGroup, ArrayList<Transition>> created = new androidx.a.a<>();
        WeakReference<androidx.a.a<ViewGroup, ArrayList<Transition>>> weakReference = new WeakReference<>(created);
        c.set(weakReference);
        return created;
    }

    /**
     * A single listener object is registered for both attach-state and pre-draw events. A null
     * root or transition registers nothing.
     */
    private static void b(ViewGroup sceneRoot, Transition transition) {
        if (transition != null && sceneRoot != null) {
            a listener = new a(transition, sceneRoot);
            sceneRoot.addOnAttachStateChangeListener(listener);
            sceneRoot.getViewTreeObserver().addOnPreDrawListener(listener);
        }
    }

    /**
     * Runs before the listener is installed. It calls e on every transition already recorded for
     * the root, then a(root, true) on the new transition, then a() on whatever o.a(root) returns,
     * if anything.
     */
    private static void c(ViewGroup sceneRoot, Transition transition) {
        ArrayList<Transition> runningTransitions = (ArrayList) a().get(sceneRoot);
        if (runningTransitions != null && runningTransitions.size() > 0) {
            Iterator it = runningTransitions.iterator();
            while (it.hasNext()) {
                ((Transition) it.next()).e(sceneRoot);
            }
        }
        if (transition != null) {
            transition.a(sceneRoot, true);
        }
        o scene = o.a(sceneRoot);
        if (scene != null) {
            scene.a();
        }
    }

    /**
     * Returns without effect if the root is already pending or z rejects it. For example, a second
     * call before the next draw stops at the contains check.
     */
    public static void a(ViewGroup sceneRoot, Transition transition) {
        if (!a.contains(sceneRoot) && androidx.core.f.u.z(sceneRoot)) {
            a.add(sceneRoot);
            if (transition == null) {
                transition = b;
            }
            // From here on the result of p() is used, not the passed or default instance.
            transition = transition.p();
            c(sceneRoot, transition);
            // The stored o object is cleared only after c has called a() on it.
            o.a(sceneRoot, null);
            b(sceneRoot, transition);
        }
    }

    /**
     * Holds one transition and its scene root. Whichever callback fires first unregisters both
     * roles through a(), so each instance acts only once.
     */
    private static class a implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {
        Transition a;
        ViewGroup b;

        a(Transition transition, ViewGroup sceneRoot) {
            this.a = transition;
            this.b = sceneRoot;
        }

        private void a() {
            this.b.getViewTreeObserver().removeOnPreDrawListener(this);
            this.b.removeOnAttachStateChangeListener(this);
        }

        public void onViewAttachedToWindow(View v) {
        }

        /**
         * Cancels instead of starting: it drops the pending mark, calls f on each transition
         * recorded for the root, and then calls b(true) on its own transition.
         */
        public void onViewDetachedFromWindow(View v) {
            a();
            t.a.remove(this.b);
            ArrayList<Transition> runningTransitions = (ArrayList) t.a().get(this.b);
            if (runningTransitions != null && runningTransitions.size() > 0) {
                Iterator it = runningTransitions.iterator();
                while (it.hasNext()) {
                    ((Transition) it.next()).f(this.b);
                }
            }
            this.a.b(true);
        }

        /**
         * Always returns true, so the frame is never blocked.
         */
        public boolean onPreDraw() {
            a();
            // If the pending mark is already gone, for example because detach ran first, nothing
            // else happens.
            if (!t.a.remove(this.b)) {
                return true;
            }
            final androidx.a.a<ViewGroup, ArrayList<Transition>> runningTransitions = t.a();
            ArrayList<Transition> transitions = (ArrayList) runningTransitions.get(this.b);
            ArrayList<Transition> previousTransitions = null;
            if (transitions == null) {
                transitions = new ArrayList<>();
                runningTransitions.put(this.b, transitions);
            } else if (transitions.size() > 0) {
                // The snapshot is taken before the new transition is added, so the loop below
                // calls f only on earlier transitions.
                previousTransitions = new ArrayList<>(transitions);
            }
            transitions.add(this.a);
            // Callback a removes the given transition from this root's list in the captured
            // collection.
            this.a.a(new s() {
                public void a(Transition transition) {
                    ((ArrayList) runningTransitions.get(a.this.b)).remove(transition);
                }
            });
            this.a.a(this.b, false);
            if (previousTransitions != null) {
                Iterator it = previousTransitions.iterator();
                while (it.hasNext()) {
                    ((Transition) it.next()).f(this.b);
                }
            }
            this.a.a(this.b);
            return true;
        }
    }
}

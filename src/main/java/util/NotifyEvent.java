/*
 * Keeps an ordered, duplicate-free list of Runnable callbacks and runs all of them on each
 * onNotify, on the calling thread. Every method locks the list object itself, so adding, removing,
 * clearing and a notify pass never interleave, and a callback run from addNotify or onNotify holds
 * that lock. Running a callback does not drop it; only removeNotify or clear do.
 */
package util;

import java.util.ArrayList;

public class NotifyEvent {
    public ArrayList<Runnable> runnables = new ArrayList<Runnable>();

    /**
     * Equal runnables are stored only once. A runOrQueue of 1 also runs the runnable now, on the
     * caller's thread, while holding the list's lock; any other value only queues it.
     */
    public void addNotify(Runnable runnable, int runOrQueue) {
        synchronized (runnables) {
            if (runnable == null) return;
            if (runnables == null)
                runnables = new ArrayList<Runnable>();
            if (!runnables.contains(runnable))
                runnables.add(runnable);
            if (runOrQueue == 1) {
                runnable.run();
            }
        }
    }

    public void clear() {
        synchronized (runnables) {
            runnables.clear();
        }
    }

    /**
     * Runs a snapshot, so a runnable may add or remove entries during the pass. Runnables stay
     * queued afterwards.
     */
    public void onNotify() {
        synchronized (runnables) {
            ArrayList<Runnable> copy = new ArrayList<Runnable>(runnables);
            for (Runnable runnable : copy) {
                runnable.run();
            }
        }
    }

    /**
     * Removes the first entry equal to runnable; an absent one is ignored.
     */
    public void removeNotify(Runnable runnable) {
        synchronized (runnables) {
            if (runnable == null) return;
            if (runnables != null)
                runnables.remove(runnable);
        }
    }
}

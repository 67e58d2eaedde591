/*
 * Wraps a two-thread scheduled pool as a process-wide singleton. execute runs a command at once on
 * a pool thread. schedule starts a fixed-delay repeating task and files its future under a new id,
 * and cancel looks that id up, drops it and cancels the future. The id counter and the map are
 * guarded by the instance lock. A repeating task that throws stops repeating, but its id stays in
 * the map until it is cancelled.
 */
package util;

import java.util.LinkedHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on a pool of two threads; schedule returns an id that cancel accepts.
 */
public class TimerExecutor implements Executor {
    public static TimerExecutor INSTANCE = new TimerExecutor();
    public static TimerExecutor getmExecutor() {
        return INSTANCE;
    }
    public final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    /**
     * The next id to hand out. It is incremented only inside schedule's lock, so ids are unique.
     */
    public long nextId = 0;
    /**
     * Insertion order follows id order. Entries leave only through cancel.
     */
    public final LinkedHashMap<Long, ScheduledFuture<?>> futures = new LinkedHashMap<Long, ScheduledFuture<?>>();

    public void cancel(long taskId) {
        synchronized (this) {
            // Removing the entry before cancelling means a second cancel of the same id does
            // nothing. cancel(true) may interrupt a run already in progress.
            ScheduledFuture<?> remove = this.futures.remove(taskId);
            if (remove != null) {
                remove.cancel(true);
            }
        }
    }

    /**
     * Each run starts a fixed delay after the previous run ends. Ids count up from 0 in call
     * order.
     */
    public long schedule(Runnable command, long initialDelayMs, long periodMs, TimeUnit timeUnit) {
        synchronized (TimerExecutor.this) {
            ScheduledFuture<?> future = this.executor.scheduleWithFixedDelay(command, initialDelayMs, periodMs, timeUnit);
            long currentId = this.nextId;
            this.nextId++;
            this.futures.put(currentId, future);
            return currentId;
        }
    }

    @Override
    public void execute(Runnable command) {
        // Zero delay, but the command runs on a pool thread, not the caller's.
        this.executor.schedule(command, 0L, TimeUnit.MILLISECONDS);
    }
}

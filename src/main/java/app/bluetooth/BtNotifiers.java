package app.bluetooth;

import app.util.RunnableQueue;

/**
 * Notifier queues for Bluetooth runnable callbacks.
 * Stores UI update tasks for phone/music state changes.
 */
public class BtNotifiers {
    // Phone/call state callbacks queue.
    public static final RunnableQueue phoneStateNotifier = new RunnableQueue();
    /**
     * Each queue is run by its BtController setter only after the matching BtState field is
     * updated. This queue runs both when a call starts and when it ends, so tasks read callActive
     * to tell which.
     */
    public static final RunnableQueue callStateNotifier = new RunnableQueue();
    // Call details callbacks queue (number, duration, caller name, etc.).
    public static final RunnableQueue numberNotifier = new RunnableQueue();
    /**
     * Runs every 100 ms while the talk timer is active.
     */
    public static final RunnableQueue durationNotifier = new RunnableQueue();
    public static final RunnableQueue callerNameNotifier = new RunnableQueue();
    public static final RunnableQueue phonebookNotifier = new RunnableQueue();
    public static final RunnableQueue contactNotifier = new RunnableQueue();
    // Call log and device/pairing callbacks queue.
    public static final RunnableQueue callLogNotifier = new RunnableQueue();
    public static final RunnableQueue callStatusNotifier = new RunnableQueue();
    public static final RunnableQueue pairedNotifier = new RunnableQueue();
    public static final RunnableQueue keyMapNotifier = new RunnableQueue();
    public static final RunnableQueue deviceNotifier = new RunnableQueue();
    // Music and metadata callbacks queue.
    public static final RunnableQueue musicStateNotifier = new RunnableQueue();
    public static final RunnableQueue titleNotifier = new RunnableQueue();
}

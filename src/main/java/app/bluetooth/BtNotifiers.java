package app.bluetooth;

import util.NotifyEvent;

/**
 * Notifier queues for Bluetooth runnable callbacks.
 * Stores UI update tasks for phone/music state changes.
 */
public class BtNotifiers {
    // Phone/call state callbacks queue.
    public static final NotifyEvent phoneStateNotifier = new NotifyEvent();
    /**
     * Each queue is run by its BtController setter only after the matching BtState field is
     * updated. This queue runs both when a call starts and when it ends, so tasks read callActive
     * to tell which.
     */
    public static final NotifyEvent callStateNotifier = new NotifyEvent();
    // Call details callbacks queue (number, duration, caller name, etc.).
    public static final NotifyEvent numberNotifier = new NotifyEvent();
    /**
     * Runs every 100 ms while the talk timer is active.
     */
    public static final NotifyEvent durationNotifier = new NotifyEvent();
    public static final NotifyEvent callerNameNotifier = new NotifyEvent();
    public static final NotifyEvent phonebookNotifier = new NotifyEvent();
    public static final NotifyEvent contactNotifier = new NotifyEvent();
    // Call log and device/pairing callbacks queue.
    public static final NotifyEvent callLogNotifier = new NotifyEvent();
    public static final NotifyEvent callStatusNotifier = new NotifyEvent();
    public static final NotifyEvent pairedNotifier = new NotifyEvent();
    public static final NotifyEvent keyMapNotifier = new NotifyEvent();
    public static final NotifyEvent deviceNotifier = new NotifyEvent();
    // Music and metadata callbacks queue.
    public static final NotifyEvent musicStateNotifier = new NotifyEvent();
    public static final NotifyEvent titleNotifier = new NotifyEvent();
}

package app.bluetooth;

import module.bt.EventBt;
import util.NotifyEvent;

/**
 * Notifier queues for Bluetooth runnable callbacks.
 * Stores UI update tasks for phone/music state changes.
 */
public class BtNotifiers {
    // Phone/call state callbacks queue.
    public static final NotifyEvent phoneStateNotifier = EventBt.NE_PHONE_STATE;
    /**
     * Each queue is run by its BtController setter only after the matching BtState field is
     * updated. This queue runs both when a call starts and when it ends, so tasks read callActive
     * to tell which.
     */
    public static final NotifyEvent callStateNotifier = EventBt.NE_PHONE_WORK;
    // Call details callbacks queue (number, duration, caller name, etc.).
    public static final NotifyEvent numberNotifier = EventBt.NE_PHONE_NUMBER;
    /**
     * Runs every 100 ms while the talk timer is active.
     */
    public static final NotifyEvent durationNotifier = EventBt.NE_PHONE_TALK_TIME;
    public static final NotifyEvent callerNameNotifier = EventBt.NE_PHONE_NAME;
    public static final NotifyEvent phonebookNotifier = EventBt.NE_PHONE_BATTERY;
    public static final NotifyEvent contactNotifier = EventBt.NE_PHONE_MAC;
    // Call log and device/pairing callbacks queue.
    public static final NotifyEvent callLogNotifier = EventBt.NE_PHONE_OPERATOR;
    public static final NotifyEvent callStatusNotifier = EventBt.NE_PHONE_SIGNAL;
    public static final NotifyEvent pairedNotifier = EventBt.NE_PHONE_VOICE;
    public static final NotifyEvent keyMapNotifier = EventBt.NE_PHONE_RECORD;
    public static final NotifyEvent deviceNotifier = EventBt.NE_PHONE_NUMBERNAME;
    // Music and metadata callbacks queue.
    public static final NotifyEvent musicStateNotifier = EventBt.NE_BTAV_PLAY_STATE;
    public static final NotifyEvent titleNotifier = EventBt.NE_BTAV_TITLE;
}

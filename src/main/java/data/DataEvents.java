/*
 * Holds four shared event objects created at class load; the steering-memory one is a
 * NotifyEventParam, which types it differently from the three plain NotifyEvent fields.
 */
package data;

import util.NotifyEvent;
import util.NotifyEventParam;

/**
 * The events chip.Chip hooks its runnables on (its only caller): radio ready (rdsClear), power on
 * (wakeNotify), startup, and the steering memory (steerMemorySync). No file of the tree fires them.
 */
public class DataEvents {
    public static final NotifyEvent radioReady = new NotifyEvent();
    public static final NotifyEvent powerOn = new NotifyEvent();
    public static final NotifyEvent startup = new NotifyEvent();
    public static final NotifyEventParam steerMemory = new NotifyEventParam();
}

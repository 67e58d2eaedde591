package app.canbus;

import util.NotifyEvent;

/**
 * Static holder for three runnable queues.
 */
public class ChannelRegistry {

    /**
     * These are static final, so every module using a channel shares this one queue.
     */
    public static final NotifyEvent systemChannel = new NotifyEvent();
    public static final NotifyEvent mediaChannel   = new NotifyEvent();
    public static final NotifyEvent climateChannel = new NotifyEvent();
}

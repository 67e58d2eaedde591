package app.dvd;

import util.NotifyEvent;

/**
 * Three shared run queues, created once at class load and never replaced.
 */
public class ChannelHolder {
    public static final NotifyEvent channelA = new NotifyEvent();
    public static final NotifyEvent channelB = new NotifyEvent();
    public static final NotifyEvent channelC = new NotifyEvent();
}

/*
 * Holds five shared NotifyEvent objects created at class load, so producers and consumers of each
 * signal work on the same instance.
 */
package dev;

import util.NotifyEvent;

/**
 * One shared queue per control key, created when the class loads.
 */
public class EventReceiver {
    public static final NotifyEvent NE_NEXT = new NotifyEvent(),
            NE_PREV = new NotifyEvent(), routeKey = new NotifyEvent(),
            NE_MCUAIR = new NotifyEvent(), NE_MCUCARUSB = new NotifyEvent();
}

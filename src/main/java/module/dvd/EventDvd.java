/*
 * Three final static NotifyEvent instances, created once at class load and shared process-wide.
 */
package module.dvd;

import util.NotifyEvent;

public class EventDvd {

    public static final NotifyEvent NE_PAGE = new NotifyEvent();
    public static final NotifyEvent NE_MEM_SAVE = new NotifyEvent();
    public static final NotifyEvent NE_DISC_EXIT = new NotifyEvent();

}

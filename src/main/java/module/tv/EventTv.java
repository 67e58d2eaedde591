/*
 * Static notification events for TV listeners; HandlerTv fires NE_FORMAT on both format and TV
 * type changes.
 */
package module.tv;

import util.NotifyEvent;

public class EventTv {
    public static NotifyEvent NE_FORMAT     = new NotifyEvent();
    public static NotifyEvent NE_TV_TYPE     = new NotifyEvent();
}

/*
 * Holds one shared static event fired whenever the navigation-on-top state is recomputed.
 */
package monitor;

import util.NotifyEvent;

public class EventTop {
    /**
     * Drained by MonitorTop.onTopAppChanged right after sNaviTop is set, so queued tasks see
     * the new value.
     */
    public static final NotifyEvent NE_NAVI_TOP = new NotifyEvent();
}

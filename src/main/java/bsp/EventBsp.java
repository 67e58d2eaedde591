/*
 * Declares shared static event channels, two NotifyEvent and three NotifyEventParam instances that
 * are created once and never reassigned, and a small touch-event carrier.
 */
package bsp;

import util.NotifyEventParam;
import util.NotifyEvent;

public class EventBsp {
    public static final NotifyEvent primaryChannel = new NotifyEvent();
    public static final NotifyEvent NE_AIR_HJ_EVENT = new NotifyEvent();
    public static final NotifyEventParam primaryQueue = new NotifyEventParam();
    public static final NotifyEventParam NE_AUDIO_FOCUS_APP = new NotifyEventParam();
    public static final NotifyEventParam statusQueue = new NotifyEventParam();


    /**
     * A mutable, reusable event. set overwrites all three fields, so a listener holding the
     * reference sees the next event's values.
     */
    public static class TouchEvent {
        public int x;
        public int y;
        public int action;

        public TouchEvent(int action, int x, int y) {
            // The constructor delegates to set so that both paths assign the fields in the same
            // way.
            this.set(action, x, y);
        }

        public void set(int action, int x, int y) {
            this.action = action;
            this.x = x;
            this.y = y;
        }
    }
}

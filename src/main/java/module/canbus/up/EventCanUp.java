/*
 * Holds one static NotifyEvent that is created once and shared through NE_CAN_UP_ID.
 */
package module.canbus.up;

import util.NotifyEvent;

public class EventCanUp {
	public static final NotifyEvent NE_CAN_UP_ID = new NotifyEvent();
}

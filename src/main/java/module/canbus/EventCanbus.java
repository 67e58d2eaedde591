/*
 * Three static final NotifyEvent objects, for canbus ID, right-hand driver and speed.
 */
package module.canbus;

import util.NotifyEvent;

public class EventCanbus {
	public static final NotifyEvent NE_CANBUS_ID = new NotifyEvent();
	public static final NotifyEvent NE_DRIVER_RIGHT = new NotifyEvent();
	public static final NotifyEvent NE_CANBUS_SPEED = new NotifyEvent();
}

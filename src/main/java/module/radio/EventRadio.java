/*
 * Declares one static NotifyEvent per kind of radio change: frequency, channel, RDS, list, band
 * and type, each created once with the class.
 */
package module.radio;

import util.NotifyEvent;

public class EventRadio {
	public static final NotifyEvent NE_RADIO_FREQ = new NotifyEvent();
	public static final NotifyEvent NE_RADIO_CHANNEL = new NotifyEvent();
	public static final NotifyEvent NE_RADIO_RDS = new NotifyEvent();
	public static final NotifyEvent NE_RADIO_LIST = new NotifyEvent();
	public static final NotifyEvent NE_RADIO_BAND = new NotifyEvent();
	public static final NotifyEvent NE_RADIO_TYPE = new NotifyEvent();
}

/*
 * Holds five shared NotifyEvent objects for GPS changes. GpsListener fires each one when it sees a
 * change, and other code can register on them.
 */
package util;

/**
 * Process-wide shared NotifyEvent instances, one per name.
 */
public class EventUtil {
	static public final NotifyEvent NE_GPS_ANGLE = new NotifyEvent();
	static public final NotifyEvent NE_GPS_SPEED = new NotifyEvent();
	static public final NotifyEvent NE_GPS_ALTITUDE = new NotifyEvent();
	static public final NotifyEvent NE_GPS_LONGITUDE = new NotifyEvent();
	static public final NotifyEvent NE_GPS_LATITUDE = new NotifyEvent();
}

package android.source;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Stand-in for the vendor framework class android.source.Util (video source devices). A device
 * opens with a handle; the reverse line and the display's signal are what the device side sets with
 * set(dev, on), by the number the program opens the device with (14 the reverse line, 3 the TV input).
 */
public class Util {
	private static int sNextHandle = 700;
	private static final HashMap<Integer, Integer> OPENED = new HashMap<Integer, Integer>();
	private static final HashSet<Integer> ON = new HashSet<Integer>();

	/** The device side: device dev's line is set (on) or cleared. */
	public static synchronized void set(int dev, boolean on) {
		if (on) {
			ON.add(dev);
		} else {
			ON.remove(dev);
		}
	}

	public static synchronized int openDev(int dev) {
		OPENED.put(sNextHandle, dev);
		return sNextHandle++;
	}

	public static synchronized boolean isEnteredCarback(int handle) {
		return ON.contains(OPENED.get(handle));
	}

	public static synchronized boolean isDisplayReady(int displayId, int type) {
		return ON.contains(OPENED.get(displayId));
	}
}

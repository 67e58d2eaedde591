package android.source;

/**
 * Stand-in for the vendor framework class android.source.Util (video source devices). A device
 * opens with a handle; no reverse camera is entered and no display reports ready.
 */
public class Util {
	private static int sNextHandle = 700;

	public static synchronized int openDev(int dev) {
		return sNextHandle++;
	}

	public static boolean isEnteredCarback(int handle) {
		return false;
	}

	public static boolean isDisplayReady(int displayId, int type) {
		return false;
	}
}

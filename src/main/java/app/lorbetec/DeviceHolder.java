/*
 * Mutable global holder for the active video device and its type code.
 */
package app.lorbetec;

public class DeviceHolder {
	public static int type = 0;
	public static VideoChipBase current = new VideoChipBase();
	public static boolean ready = false;
	
}

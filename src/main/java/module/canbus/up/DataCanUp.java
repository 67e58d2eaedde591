/*
 * Static state shared by the upgrade code: the upgrade ids, a default no-op handler, a 120-int
 * array and two MCU flags.
 */
package module.canbus.up;

public class DataCanUp {
	public static int sCanUpId = 0;
	public static int sCanUpIdPre = sCanUpId;

	public static CanUpBase sCanUp = new CanUpBase();
	public static final int[] DATA = new int[120];

	public static int sOccupiedMcu = 0;
	public static int sOccupiedMcuMute = 0;
}

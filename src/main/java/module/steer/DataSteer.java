/*
 * Static steer state shared process-wide and read and written directly by CmdSteer: the sAdc
 * learning gate, the detect toggle, the pending panel key and function, the debug switch, and the
 * default command stub.
 */
package module.steer;

import util.Utils;

public class DataSteer {
	public static final int [] KEY_ADC = Utils.ints(100, -1);
	public static final int [] SCAN_ADC = new int [6];


	public static int sAdc = -1;
	public static int sKeyPre = -1;

	public static int sMcuKeyEnable = 0;
	public static int sKey = 0;
	public static int sKeyFunc = 0;

	public static boolean DEBUG_STEER = false;

	public static int sDetect = 0;
	public static int ssteerType = 0xFF;

	public static int sModuleId = 0;
	public static int sLightLevel = 255;

	public static ICmdSteer sCmd = new ICmdSteer.Stub() ;
}

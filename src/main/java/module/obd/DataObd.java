/*
 * Shared static state for the OBD module: the enable flag, current and previous device ids, the
 * active device, and the callback lists and data slots indexed by update code.
 */
package module.obd;

import util.ModuleCallbackList;

public class DataObd {
	public static final boolean AUTO_TEST = false;
	
	public static int sObdEnable;
	public static int sObdId = 0;
	
	public static int	sObdIdPre = sObdId;
	
	public static ObdBase sObd = new ObdBase();
	
	public static final ModuleCallbackList[] MCLS = new ModuleCallbackList[FinalObd.U_CNT_MAX];
	public static final ModuleCallbackList CB_LIST = new ModuleCallbackList();
	public static final int[] DATA = new int[FinalObd.U_CNT_MAX];

}

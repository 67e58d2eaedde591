/*
 * Static state shared by the tire-pressure module: enable flag, current and previous device id,
 * the active handler, and per-update-code callback slots and values.
 */
package module.tpms;

import util.ModuleCallbackList;

public class DataTpms {
    public static int sTpmsEnable = 0;

    public static boolean fromMcu = true;
    public static int sTpmsId = 0;
    public static int sTpmsIdPre = sTpmsId;

    public static TpmsBase sTpms = new TpmsBase();

    public static final ModuleCallbackList[] MCLS = new ModuleCallbackList[600];

    /**
     * all value belong to this callback list
     */
    public static final ModuleCallbackList CB_LIST = new ModuleCallbackList();
    public static final int[] DATA = new int[600];

    static int mTpmsWarnning = 0;
}

/*
 * Shared static TV state: the active command object, the current tuning values sent to UI
 * callbacks, and a channel frequency table.
 */
package module.tv;

public class DataTv {
    public static int sModuleId = 0;
    public static final int TV_TYPE_DEF     = 0;
    public static int sTvType               = TV_TYPE_DEF;

    public static int sFreq                 = 0;	//当前频率
    public static int sChannel              = 0;	//当前频道
    public static int sFormat               = 0;
    public static int sChannelCnt           = 0;
    public static int sSearchState          = 0;
    public static int sFdTvSignal           = 0;
    public static int sTvSignal             = 0;
    public static int sArea                 = 0;

    /**
     * Starts as the stub until HandlerTv.moduleId installs a chip-specific command object.
     */
    public static ICmdTv sCmd = new ICmdTv.Stub();

    /**
     * Indexed by channel 0–255 and read by ModuleTv.get.
     */
    public static final int[] CHANNEL_FREQ = new int[256];
}

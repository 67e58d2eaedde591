/*
 * Holds the canbus layer's global static state: which car features exist or are in use, the active
 * canbus ID and its history, the current CanbusBase implementation, and version and speed values.
 * It also holds two 1200-slot tables, MCLS for per-module callback lists and DATA for per-module
 * values, which other classes read and write directly. Pluggable IEventHandler fields let other
 * code supply the EQ, field, volume and SRS target calculations.
 */
package module.canbus;

import app.MultiTouchController;

import util.IEventHandler;
import util.ModuleCallbackList;
import util.Utils;

public class DataCanbus {
    public static int sUseCarField;
    public static int sUseCarEq;
    public static int sUseCarVol;
    public static int sUseCarSrs;

    public static int sFrozenCarField;
    public static int sFrozenCarEq;
    public static int sFrozenCarVol;
    public static int sFrozenCarSrs;

    public static final boolean AUTO_TEST = false;

    public static final String APP_CARRADIO = "com.valdetra.carradio";      //收音应用名称
    public static final String APP_CANBUS = "com.valdetra.canbus";         //canbus应用名称
    public static final String APP_CARBT = "com.valdetra.carbt";
    public static final String[] APP_LIST = new String[]{
            APP_CANBUS,
    };

    /**
     * Starts as the base CanbusBase, whose hooks do nothing, until other code assigns a
     * vehicle-specific subclass.
     */
    public static CanbusBase sCanbus = new CanbusBase();
    public static MultiTouchController sMultiTouchController = new MultiTouchController();

    public static int sCanbusId = -1;
    /**
     * Copied once when the class initializes, so this and sCanbusIdTemp both start at -1. Later
     * writes to sCanbusId do not carry over.
     */
    public static int sCanbusIdPre = sCanbusId;
    public static int sCanbusIdTemp = sCanbusId;
    public static int sCanbusId_H = 0;
    public static int sCanbusIdReceived;

    public static int sCarBackLight;
    public static int sCarTouchCali;
    public static int sCameraMode;
    public static int sCarBackcar;
    public static int sDriverOnRight;
    public static int sDriverOnRightDef;

    public static int sExistAir;
    public static int sExistAirControl;
    public static int sExistTempOut;
    public static int sExistRotating;
    public static int sExistCarVol;
    public static int sExistCarEq;
    public static int sExistCarField;
    public static int sExistCarSrs;
    public static int sExistCarTire;
    public static int sExistCarRadio;
    public static int sExistCarDvr;
    public static int sExistCarUI;
    public static int sExistDoor;
    public static int sExistRightCamera;
    public static int sExistSideRadar;
    public static int sExistNewAirControlSP;
    public static int sExistPanorama;
    public static int sExistKeyDirect = 0;
    public static int sCanbusTypeInfo = 0;
    public static int sHideRadio; //隐藏收音按键及收音相关项

    public static final int TRACK_TYPE_40 = 0;
    public static final int TRACK_TYPE_70 = 1;
    public static int mTrackType = TRACK_TYPE_40;
    /**
     * Fixed capacity of 1000 entries; storing past index 999 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int MCU_CANBUS_SUPPORT[] = new int[1000];
    public static int sMcuCanbusSupportCnt;

    public static String sCanbusVer;
    public static String sCanbusAirVer;

    public static int sExistSync = 1;

    public static int sDoorWindowEnable = 1;
    public static int sDoorWindowEnableDef = 1;
    public static int sAirWindowEnable = 1;
    public static int sAirWindowEnableDef = 1;
    public static int sCanbusSpeed = -1;// 车速

    /**
     * Referencing HandlerCanbus here makes that class initialize when this one does.
     */
    public static IEventHandler sEventHandlerVisibility = HandlerCanbus.EH_VISIBILITY_DEF;

    public static final int ANALYSIS_CANBUS_BY_MCU = 0;  // 由MCU解析CAN-BUS
    public static final int ANALYSIS_CANBUS_BY_SERVER = 1; // 由SERVER解析CAN-BUS
    public static int mAnalysisCanbusType = ANALYSIS_CANBUS_BY_MCU;

    public static boolean isAnalysisByServer() {
        return true;
    }

    /**
     * Every slot starts null and must be filled before a module's list is used.
     */
    public static final ModuleCallbackList[] MCLS = new ModuleCallbackList[1200];
    /**
     * Sized to match MCLS so the same module index addresses both tables.
     */
    public static final int DATA[] = Utils.ints(1200, -1);
    public static final ModuleCallbackList CB_LIST = new ModuleCallbackList();

    public static IEventHandler sCalcEqDstHandler;
    public static IEventHandler sCalc4FieldDst;
    public static IEventHandler sCalc4VolDst;
    public static IEventHandler sCalcSrsDstHandler;

    static {
        // Static initializers run in textual order, so these writes happen after DATA is built and
        // override its fill value.
        DATA[1001] = 1;
        DATA[1002] = 1;
    }
}

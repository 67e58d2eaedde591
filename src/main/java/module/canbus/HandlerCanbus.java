/*
 * Acts as the static hub of the canbus module. It takes the protocol id that the MCU reports or a
 * command sets, builds the matching protocol object through getCanbusById, and publishes protocol
 * facts and feature flags to ModuleCanbusProxy under numeric update codes. Single int values are
 * cached in DataCanbus.DATA so that repeats are dropped. Most state lives in static fields of
 * DataCanbus and DataMain, and the setters change those only on a real difference before they
 * publish. canbusId must have run after the customer config is ready, because appVisibility and
 * airControl do nothing until it sets sCanbusIdReceived. Around this sit steering-angle scaling
 * for the track overlay, per-id MCU frames for prev, next, power and volume, camera and
 * app-visibility helpers, and a one-second tick that re-sends the id after each report.
 */
package module.canbus;
import android.os.SystemProperties;
import android.util.Log;

import app.canbus.CanBusState;
import app.canbus.CarConfig;
import app.App;
import app.DataApp;
import app.ObjApp;
import app.ToolkitApp;

import chip.Chip;
import chip.DataChip;

import dev.ToolkitDev;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import store.HandlerStore;

import util.ComparableSparseIntArray;
import util.IEventHandler;
import util.JumpPage;
import util.Tick;
import util.Utils;
import util.log.LogType;
import android.app.ActivityManager;
import com.valdetra.ipc.IModuleCallback;
import java.util.List;
import module.canbus.analysis.HandlerAnalysis;
import module.main.EventMain;
import module.sound.DataSound;
import module.sound.HandlerSound;
import util.ModuleCallbackList;
import module.canbus.analysis.AnalysisBase;
import module.canbus.analysis.DataAnalysis;
import module.customer.DataCustomer;
import store.DataStore;
import util.HandlerHelper;
import util.HandlerRemove;

/**
 * Has only static members. Its setters share one pattern: compare with the DataCanbus field, store
 * on change, then publish and sometimes persist or notify. A repeated value therefore produces no
 * traffic.
 */
public class HandlerCanbus {
    /**
     * Only printed in the log lines of canbusId and getCanbusById; nothing in this class changes
     * it from -1.
     */
    private static int iTestID = -1;
    /**
     * Command table that Chip.sendVideoCommands receives whole from mUpdate9853KDLKCanbusId when
     * the full id is exactly 317, which is protocol 317 with reservedID 0. This class never reads
     * the values itself.
     */
    public static int[] ATS_480_272 = { 255, 96, 238, 1, 255, 112, 1, 128, 3, 72, 4, 162, 12, 128, 19, 128, 24, 80, 56,
            176, 255, 112, 48, 0, 49, 44, 51, 5, 52, 2, 36, 100, 35, 31, 35, 159, 255, 128, 106, 10, 190, 64, 2, 0, 3,
            192, 255, 131, 70, 4, 71, 4, 72, 10, 74, 48, 64, 0, 255, 131, 18, 2, 19, 88, 20, 2, 21, 29, 22, 1, 23, 16,
            24, 9, 25, 30, 26, 30, 27, 30, 28, 1, 29, 224, 16, 88, 31, 4, 17, 44, 255, 128, 255, 128, 51, 9 };
    /**
     * Sent for ids 196925, 393533, 459069 and 262461, which are protocol 317 with reservedID 3, 6,
     * 7 and 4.
     */
    public static int[] XTS_800_480_12 = { 255, 96, 238, 1, 255, 112, 1, 128, 3, 72, 4, 162, 12, 128, 19, 128, 24, 80,
            56, 176, 255, 112, 48, 0, 49, 44, 51, 8, 52, 2, 36, 100, 35, 31, 35, 159, 255, 128, 106, 10, 190, 64, 2, 0,
            3, 192, 255, 131, 70, 4, 71, 4, 72, 10, 74, 48, 64, 0, 255, 131, 18, 2, 19, 88, 20, 2, 21, 41, 22, 1, 23,
            224, 24, 2, 25, 30, 26, 30, 27, 30, 28, 3, 29, 32, 16, 88, 31, 4, 17, 44, 255, 128, 255, 128, 51, 9 };
    /**
     * Sent for ids 65853, 131389 and 327997, which are protocol 317 with reservedID 1, 2 and 5.
     */
    public static int[] XTS_800_480_15 = { 255, 96, 238, 1, 255, 112, 1, 128, 3, 72, 4, 162, 12, 128, 19, 128, 24, 80,
            56, 176, 255, 112, 48, 0, 49, 44, 51, 10, 52, 2, 36, 100, 35, 31, 35, 159, 255, 128, 106, 10, 190, 64, 2, 0,
            3, 192, 255, 131, 70, 4, 71, 4, 72, 10, 74, 48, 64, 0, 255, 131, 18, 2, 19, 109, 20, 2, 21, 41, 22, 1, 23,
            224, 24, 2, 25, 30, 26, 30, 27, 30, 28, 3, 29, 32, 16, 88, 31, 4, 17, 44, 255, 128, 255, 128, 51, 9 };
    /**
     * Last reversing value ArmBackCar acted on. Because it starts at -1, the first report of 0 or
     * 1 always takes effect.
     */
    static int carReserving = -1;
    static int engine = 0;
    static int back = 0;
    static int fl = 0;
    static int fr = 0;
    static int rl = 0;
    static int rr = 0;
    /**
     * Last track position on the 0..cntnum scale, written by HandguijNew and wheelAngle.
     * HandguijNew2 and handguij leave it as it is.
     */
    public static int pre_WheelAngle = 0;
    /**
     * Set to true the first time HandguijOBDXZMNew5 runs; from then on every HandguijNew variant
     * returns at once. Nothing in this class sets it back to false.
     */
    public static boolean recxzm_flag = false;
    /**
     * The same kind of latch, set by HandguijWCOBDNew. Either flag on its own blocks the car's own
     * angle frames.
     */
    public static boolean recwc_flag = false;
    /**
     * Runs once per post from HandcanbusIdKaidilake. It picks one of the three tables by the full
     * 32-bit id, so protocol 317 with a reservedID that is not listed sends nothing, and so does
     * any other protocol.
     */
    private static final Runnable mUpdate9853KDLKCanbusId = new Runnable() {
        @Override
        public void run() {
            // On any chip id other than 7 no table is sent at all.
            if (DataChip.getChipId() != 7) return;
            switch (DataCanbus.sCanbusId) {
                case 317:
                    ((Chip) DataChip.sChip).sendVideoCommands(ATS_480_272);
                    ObjApp.getMsgView().msg("8918数据：= ATS_480_272");
                    break;
                // 65853 is 65536 + 317 and 327997 is 5 × 65536 + 317, so these are 317 with
                // reservedID 1 and 5. 131389 (reservedID 2) gets the same table in its own case
                // below.
                case 65853:
                case 327997:
                    ((Chip) DataChip.sChip).sendVideoCommands(XTS_800_480_15);
                    ObjApp.getMsgView().msg("8918数据：= XTS_800_480_15");
                    break;
                case 131389:
                    ((Chip) DataChip.sChip).sendVideoCommands(XTS_800_480_15);
                    ObjApp.getMsgView().msg("8918数据：= XTS_800_480_15");
                    break;
                // 196925, 393533 and 459069 are 317 with reservedID 3, 6 and 7. 262461 (reservedID
                // 4) sends the same table in its own case.
                case 196925:
                case 393533:
                case 459069:
                    ((Chip) DataChip.sChip).sendVideoCommands(XTS_800_480_12);
                    ObjApp.getMsgView().msg("8918数据：= XTS_800_480_12");
                    break;
                case 262461:
                    ((Chip) DataChip.sChip).sendVideoCommands(XTS_800_480_12);
                    ObjApp.getMsgView().msg("8918数据：= XTS_800_480_12");
                    break;
            }
        }
    };
    /**
     * Re-sends still due for mUpdateCanbusId. canbusId sets it to 5 each time it runs, so a new
     * report restarts the count.
     */
    static int SendNum = -1;
    /**
     * Registered on the one-second tick by canbusId. Starting from 5, the ticks leave 4, 3, 2, 1
     * and 0 and send on each, which makes five rounds in about five seconds. The sixth tick drops
     * the count to -1, and the task unregisters itself.
     */
    private static final Runnable mUpdateCanbusId = new Runnable() {
        @Override
        public void run() {
            SendNum--;
            if (SendNum >= 0) {
                // Both codes go through the caching varargs update. After the first round they
                // reach the proxy again only if Utils.checkIndex refuses the code or
                // DataCanbus.DATA holds a different value.
                update(1037, GetcanbusIdToUiserver(DataCanbus.sCanbusId));
                update(1000, DataCanbus.sCanbusId);
                Log.v("zed", "FinalCanbus.U_CANBUS_ID   == " + DataCanbus.sCanbusId
                        + "  GetcanbusIdToUiserver(DataCanbus.sCanbusId   == "
                        + GetcanbusIdToUiserver(DataCanbus.sCanbusId) + "  SendNum = " + SendNum);
                // Re-applies the value kept in ARM store slot 196 on every round, with 0 as the
                // fallback when nothing is stored.
                HandlerMain.audioAuxTv(HandlerStore.armLoad(196, 0));
                // Protocols 112, 298 and 448, with any reservedID, skip the 1049 frame below.
                switch (DataCanbus.sCanbusId & 0xffff) {
                    case 112:
                    case 298:
                    case 448:
                        break;
                    default:
                        // 5702087 is protocol 455 with reservedID 87 (87 × 65536 + 455). Only this
                        // exact full id is excluded; other 455 variants still send.
                        switch (DataCanbus.sCanbusId) {
                            case 5702087:
                                break;
                            default:
                                // Two values bypass the DATA cache, so this 1049 frame goes out on
                                // every round. Its second value is 64 while DataMain.sLamplet is 1
                                // and 0 otherwise.
                                update(1049, 11, DataMain.sLamplet == 1 ? 64 : 0);
                                break;
                        }
                        break;
                }
            } else {
                // Once the count is below zero the task takes itself off the one-second tick.
                // SendNum stays at -1 until canbusId sets it to 5 and registers the task again.
                removeSecondTick(mUpdateCanbusId);
            }
        }
    };

    /**
     * Sets the protocol id from a command rather than from an MCU report. The id is written to ARM
     * store slot 145 first, and only when it differs from the stored one. Everything after that
     * runs only while DataMain.sModuleId is 1; with any other module id the stored slot is the
     * only effect.
     */
    public static void canbusIdCmd(int canbusId) {
        if (HandlerStore.armLoad(145, 0) != canbusId)
            HandlerStore.armStore(145, canbusId);
        if (DataMain.sModuleId == 1) {
            // When the chip keeps the id in ARM memory, the id is applied here at once through
            // canbusId. Otherwise it is written to the MCU as two frames.
            if (DataChip.isCanIdMemoryWithinARM()) {
                canbusId(canbusId);
            } else {
                // For 1376695 (439 with reservedID 21) the first frame is 0x61, 0x01, 0xB7,
                // skipped if the current id already has 439 as its low half. The 0x7a frame
                // carrying 21 is always sent, so a change of reservedID alone still reaches the
                // MCU.
                if ((DataCanbus.sCanbusId & 0xffff) != (canbusId & 0xffff))
                    ToolkitDev.writeMcu(0x61, canbusId >> 8 & 0xff, canbusId & 0xff);
                ToolkitDev.writeMcu(0x1, 0x7a, canbusId >> 16 & 0xff);
            }

            ObjApp.getMsgView().msg("设置协议ID ===== " + (canbusId & 0xffff) + " 高低配 = " + (canbusId >> 16 & 0xff));
        }
    }

    /**
     * The canbus id as the UI server gets it under update code 1037, next to the raw id under 1000.
     * No table in the tree maps one to the other, so it is the id as it stands.
     */
    public static int GetcanbusIdToUiserver(int canbusId) {
        return canbusId;
    }

    /**
     * These wrappers bind a task to the shared Tick timers of 1 s, 500 ms, 200 ms and 100 ms.
     * mUpdateCanbusId uses the one-second pair to start and later end its re-sends.
     */
    public static void addSecondTick(Runnable task) {
        Tick.$1S.addTick(task);
    }

    public static void removeSecondTick(Runnable task) {
        Tick.$1S.removeTick(task);
    }

    public static void add500msTick(Runnable task) {
        Tick.$500MS.addTick(task);
    }

    public static void remove500msTick(Runnable task) {
        Tick.$500MS.removeTick(task);
    }

    public static void add200msTick(Runnable task) {
        Tick.$200MS.addTick(task);
    }

    public static void remove200msTick(Runnable task) {
        Tick.$200MS.removeTick(task);
    }

    public static void add100msTick(Runnable task) {
        Tick.$100MS.addTick(task);
    }

    public static void remove100msTick(Runnable task) {
        Tick.$100MS.removeTick(task);
    }

    /**
     * Enables or disables the app with the car-radio prefix according to
     * DataCanbus.sExistCarRadio. It ignores what and all argument arrays, and it always returns
     * false.
     */
    public static final IEventHandler EH_VISIBILITY_DEF = new IEventHandler() {
        @Override
        public boolean onHandle(int what, int[] args_i, float[] args_f, String[] args_s,
                                Object args_obj) {
            ComparableSparseIntArray array = (ComparableSparseIntArray) args_obj;
            ToolkitApp.appEnable(DataApp.sAppCarRadioPrefix, DataCanbus.sExistCarRadio);

            return false;
        }
    };

    /**
     * 0 and 1 set the driver side, 2 toggles it, and any other value is ignored. The guards skip
     * calls that would not change the value, and driverOnRight repeats that check itself.
     */
    public static void driverOnRightCmd(int onRight) {
        switch (onRight) {
            case 0:
                if (DataCanbus.sDriverOnRight != 0)
                    driverOnRight(0);
                break;
            case 1:
                // Sets 1 only from 0, so a stored value other than 0 or 1 is left as it is.
                if (DataCanbus.sDriverOnRight == 0)
                    driverOnRight(1);
                break;
            case 2:
                // Addition binds tighter than &, so this is (sDriverOnRight + 1) & 1, which turns
                // 0 into 1 and 1 into 0.
                driverOnRight(DataCanbus.sDriverOnRight + 1 & 0x01);
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same 0/1/2 scheme for the air window flag. 0 and 1 set it, 2 toggles based on
     * whether sAirWindowEnable is non-zero, and other values do nothing.
     */
    public static void airShowOnCmd(int show) {
        switch (show) {
            case 0:
                airWindowEnable(0);
                break;
            case 1:
                airWindowEnable(1);
                break;
            case 2:
                if (DataCanbus.sAirWindowEnable != 0)
                    airWindowEnable(0);
                else
                    airWindowEnable(1);
                break;
            default:
                break;
        }
    }

    /**
     * Door-window flag with the same 0/1/2 scheme. The toggle treats any non-zero stored value as
     * on.
     */
    public static void doorShowOnCmd(int show) {
        switch (show) {
            case 0:
                doorWindowEnable(0);
                break;
            case 1:
                doorWindowEnable(1);
                break;
            case 2:
                if (DataCanbus.sDoorWindowEnable != 0)
                    doorWindowEnable(0);
                else
                    doorWindowEnable(1);
                break;
            default:
                break;
        }
    }

    /**
     * Sync flag with the same scheme, toggling on DataCanbus.sExistSync.
     */
    public static void syncEnableCmd(int enable) {
        switch (enable) {
            case 0:
                syncEnable(0);
                break;
            case 1:
                syncEnable(1);
                break;
            case 2:
                if (DataCanbus.sExistSync != 0)
                    syncEnable(0);
                else
                    syncEnable(1);
                break;
            default:
                break;
        }
    }

    /**
     * True when persist.syu.camera360 is 1 or 5, or when sys.syu.camera360 is true. Both
     * properties are read on every call, so a change takes effect at the next reversing report.
     */
    public static boolean has360() {
        int i = SystemProperties.getInt("persist.syu.camera360", 0);
        boolean has = SystemProperties.getBoolean("sys.syu.camera360", false);
        return i == 1 || i == 5 || has;
    }

    /**
     * True when the panoramic package named here is installed. ArmBackCar does nothing while it
     * is.
     */
    public static boolean Plat817has360() {
        return JumpPage.isInstalled(App.getInstance(), "com.valdetra.panoramic");

    }

    /**
     * Applies a reversing report from the ARM side. With a 360 camera configured and the panoramic
     * app absent, it switches option bit 0x00020000 in ModuleMain. Without a 360 camera it sets
     * chip reversing flag 2 instead. Each path acts only when data differs from carReserving.
     */
    public static void ArmBackCar(int data) {
        ObjApp.getMsgView().msg(LogType.CANBUS, "FinalCanbus.ArmBackCar == " + data);
        if (has360()) {
            // With the panoramic app installed nothing happens and carReserving keeps its old
            // value. The first call after the app is gone then compares against that stale value.
            if (!Plat817has360() && carReserving != data) {
                carReserving = data;
                // Any non-zero data turns the option on here, while the chip path below counts
                // only 1 as reversing. Data 2 therefore means on in this branch and off in the
                // other.
                if (data == 0)
                    ModuleMain.getInstance().turnOptions(0x00020000, false);
                else
                    ModuleMain.getInstance().turnOptions(0x00020000, true);
            }
        } else {
            if (carReserving != data) {
                carReserving = data;
                ((Chip) DataChip.sChip).applayReversingFlag(2, data == 1);
            }
        }
    }

    /**
     * Any non-zero data sends the 0xc7 frame and only 0 sends 0xc6. There is no change check, so
     * every call writes to the MCU.
     */
    public static void ArmLamplet(int data) {
        if (data != 0) {
            ToolkitDev.writeMcu(0x01, 0x00, 0xc7);//点亮
        } else {
            ToolkitDev.writeMcu(0x01, 0x00, 0xc6);//关闭
        }

    }

    /**
     * Publishing entry for plain int values. If a single value's code passes Utils.checkIndex
     * against DataCanbus.DATA, it is compared with the cached entry and dropped when equal;
     * otherwise the cache is updated and the value is sent. Several values, no values, or an
     * unaccepted code are always sent. Example: update(1049, 0, 5) twice sends twice. Being
     * synchronized, two threads in this overload cannot both see the old entry and both send.
     */
    public static synchronized void update(int updateCode, int... value) {
        boolean update = true;

        if (value.length == 1 && Utils.checkIndex(DataCanbus.DATA, updateCode)) {
            if (DataCanbus.DATA[updateCode] != value[0])
                DataCanbus.DATA[updateCode] = value[0];
            else
                update = false;
        }

        if (update)
            update(updateCode, value, null, null);
    }

    /**
     * These overloads wrap their arguments into arrays for the four-argument update and skip the
     * DATA cache, so identical values are sent again each time.
     */
    public static void update(int updateCode, int[] value, String name) {
        update(updateCode, value, null, new String[]{name});
    }

    public static void update(int updateCode, int value, String name) {
        update(updateCode, new int[]{value}, null, new String[]{name});
    }

    public static void update(int updateCode, String args) {
        update(updateCode, null, null, new String[]{args});
    }

    /**
     * oldValue is not read and the result is always true; only the new string is published.
     */
    public static boolean update(int updateCode, String newValue, String oldValue) {
        update(updateCode, null, null, new String[]{newValue});
        return true;
    }

    /**
     * oldValue is not read and the result is always true; newValue is sent without passing the
     * cache.
     */
    public static boolean update(int updateCode, int[] newValue, int[] oldValue) {
        update(updateCode, newValue, null, null);
        return true;
    }

    /**
     * strId is not read. The method publishes 0 under code 1006 through the caching overload, so
     * it reaches the proxy only when the cached entry is not already 0 or the code is outside
     * DATA.
     */
    public static void tip(int strId) {
        update(1006, 0);
    }

    /**
     * Stores the count and publishes it under 1010 only when it changed; a repeated count sends
     * nothing.
     */
    public static void mcuCanbusSupportCnt(int value) {
        if (DataCanbus.sMcuCanbusSupportCnt != value) {
            DataCanbus.sMcuCanbusSupportCnt = value;
            update(1010, value);
        }
    }

    /**
     * The field is written before NE_CANBUS_SPEED fires, so listeners reading
     * DataCanbus.sCanbusSpeed see the new speed. The 1031 update follows and also goes through the
     * cache.
     */
    public static void UpdateCanbusSpeed(int value) {
        if (DataCanbus.sCanbusSpeed != value) {
            DataCanbus.sCanbusSpeed = value;
            EventCanbus.NE_CANBUS_SPEED.onNotify();

            update(1031, value);
        }
    }

    /**
     * Returns the whole text file with a newline appended after every line, including the last. A
     * file without a final newline therefore comes back with one added. Any exception, such as a
     * missing file, prints a stack trace and returns the empty string, the same result an empty
     * file gives.
     */
    public static String readFile(String path) {
        File file = null;
        BufferedReader br = null;
        String line = null;
        StringBuffer sb = new StringBuffer();
        try {
            file = new File(path);
            br = new BufferedReader(new FileReader(file));// 读取文件
            while ((line = br.readLine()) != null) { // 叠加数据
                sb.append(line + "\n");
            }
            br.close();// 关闭流
            return sb.toString(); // 返回字符串
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Publishes the protocol version under 1005 on change. null counts as a change only when a
     * version was stored before. A non-null version is compared by content, so an equal string in
     * a new object is ignored.
     */
    public static void canbusVer(String canbusVer) {
        if (canbusVer == null) {
            if (DataCanbus.sCanbusVer != null) {
                DataCanbus.sCanbusVer = canbusVer;
                update(1005, canbusVer);
            }
        } else if (!canbusVer.equals(DataCanbus.sCanbusVer)) {
            DataCanbus.sCanbusVer = canbusVer;
            update(1005, canbusVer);
        }
    }

/**
 * Publishes the air-control version under 1023 together with a flag: 0 with a null string, 1 with
 * a new non-null one. null is stored and sent on every call, even when the stored value is already
 * null. A non-null value is sent only when its text differs.
 */
public static void canbusAirVer(String str) {
        if (str == null) {
            DataCanbus.sCanbusAirVer = str;
            update(1023, 0, str);
        } else if(!str.equals(DataCanbus.sCanbusAirVer)) {
            DataCanbus.sCanbusAirVer = str;
            update(1023, 1, str);
        }
    }
    /**
     * Change-only setter: it stores the flag, publishes it under 1001 and writes it to ARM store
     * slot 137 through armStoreDelay. airShowOnCmd is its command front end.
     */
    public static void airWindowEnable(int status) {
        if (DataCanbus.sAirWindowEnable != status) {
            DataCanbus.sAirWindowEnable = status;
            update(1001, new int[] {DataCanbus.sAirWindowEnable});
            HandlerStore.armStoreDelay(137, status);
        }
    }

    /**
     * Door-window counterpart of airWindowEnable, using code 1002 and ARM store slot 142.
     */
    public static void doorWindowEnable(int status) {
        if (DataCanbus.sDoorWindowEnable != status) {
            DataCanbus.sDoorWindowEnable = status;
            update(1002, new int[] {DataCanbus.sDoorWindowEnable});
            HandlerStore.armStoreDelay(142, status);
        }
    }

    /**
     * Sync counterpart, using code 1022 and ARM store slot 151.
     */
    public static void syncEnable(int status) {
        if (DataCanbus.sExistSync != status) {
            DataCanbus.sExistSync = status;
            update(1022, new int[] {DataCanbus.sExistSync});
            HandlerStore.armStoreDelay(151, status);
        }
    }
    /**
     * Besides updating DataCanbus, it copies the value into CanBusState.reverseFlag before
     * publishing under 1003 and firing NE_DRIVER_RIGHT. Listeners reading either field therefore
     * see the new side. The value is then stored in ARM slot 136.
     */
    public static void driverOnRight(int status) {
        if (DataCanbus.sDriverOnRight != status) {
            DataCanbus.sDriverOnRight = status;
            CanBusState.reverseFlag = status;
            update(1003, new int[] {DataCanbus.sDriverOnRight});
            EventCanbus.NE_DRIVER_RIGHT.onNotify();
            HandlerStore.armStoreDelay(136, status);
        }
    }

    /**
     * The exist and frozen setters for volume, sound field and EQ store their flag on change and
     * recompute the matching use flag. None of them publishes an update code; only the EQ pair
     * reaches another module, through calcUseCarEq.
     */
    public static void existCarVol(int status) {
        if (DataCanbus.sExistCarVol != status) {
            DataCanbus.sExistCarVol = status;
            calcUseCarVol();
        }
    }

    public static void existCarField(int status) {
        if (DataCanbus.sExistCarField != status) {
            DataCanbus.sExistCarField = status;
            calcUseCarField();
        }
    }

    public static void existCarEq(int status) {
        if (DataCanbus.sExistCarEq != status) {
            DataCanbus.sExistCarEq = status;
            calcUseCarEq();
        }
    }

    public static void frozenCarVol(int status) {
        if (DataCanbus.sFrozenCarVol != status) {
            DataCanbus.sFrozenCarVol = status;
            calcUseCarVol();
        }
    }

    public static void frozenCarField(int status) {
        if (DataCanbus.sFrozenCarField != status) {
            DataCanbus.sFrozenCarField = status;
            calcUseCarField();
        }
    }

    public static void frozenCarEq(int status) {
        if (DataCanbus.sFrozenCarEq != status) {
            DataCanbus.sFrozenCarEq = status;
            calcUseCarEq();
        }
    }

    /**
     * The car volume counts as used only when it exists and is not frozen. Exist 1 with frozen 0
     * gives 1, exist 1 with frozen 1 gives 0, and exist 0 gives 0 whatever frozen is. The result
     * is only stored.
     */
    public static void calcUseCarVol() {
        int value = 0;
        if(!(DataCanbus.sExistCarVol == 0 || DataCanbus.sFrozenCarVol != 0)) {
            value = 1;
        }

        if(DataCanbus.sUseCarVol != value) {
            DataCanbus.sUseCarVol = value;
        }
    }

    /**
     * Same rule for the sound field: exist non-zero with frozen 0 gives 1, anything else gives 0.
     * The result is stored without publishing.
     */
    public static void calcUseCarField() {
        int value = 0;
        if(!(DataCanbus.sExistCarField == 0 || DataCanbus.sFrozenCarField != 0)) {
            value = 1;
        }

        if(DataCanbus.sUseCarField != value) {
            DataCanbus.sUseCarField = value;
        }
    }

    /**
     * Same rule as calcUseCarVol for the EQ, but a change is also sent to HandlerSound as code 17.
     */
    public static void calcUseCarEq() {
        int value = 0;
        if(!(DataCanbus.sExistCarEq == 0 || DataCanbus.sFrozenCarEq != 0)) {
            value = 1;
        }

        if(DataCanbus.sUseCarEq != value) {
            DataCanbus.sUseCarEq = value;
            HandlerSound.update(17, value);
            // Only when the car EQ turns on are the three gains at indices 0 to 2 of
            // DataSound.EQ_GAIN_MCU handed to HandlerSound.eqGainSrc again. Turning it off sends
            // no gains.
            if(value != 0) {
                int i = 0;

                while(i < 3) {
                    HandlerSound.eqGainSrc(i, DataSound.EQ_GAIN_MCU[i]);
                    ++i;
                }
            }
        }
    }

    /**
     * Passes the current source volume to the active protocol's vol2Ic, but only while the canbus
     * is analysed by the server. DataCanbus.sCanbus must already be set, which canbusId does.
     */
    public static void fixVol() {
        if(DataCanbus.isAnalysisByServer()) {
            DataCanbus.sCanbus.vol2Ic(DataSound.sVolSrc);
        }

    }

    /**
     * Most exist setters below share this shape: store on change, publish the flag under the
     * setter's own code, and write nothing to ARM storage. canbusId feeds all of them from the new
     * protocol's CANBUS_INFO.
     */
    public static void existDoor(int status) {
        if (DataCanbus.sExistDoor != status) {
            DataCanbus.sExistDoor = status;
            update(1004, new int[] {DataCanbus.sExistDoor});
        }
    }

    public static void existRatating(int status) {
        if (DataCanbus.sExistRotating != status) {
            DataCanbus.sExistRotating = status;
            update(1035, new int[] {DataCanbus.sExistRotating});
        }
    }

    public static void existNewAirSP(int status) {
        if (DataCanbus.sExistNewAirControlSP != status) {
            DataCanbus.sExistNewAirControlSP = status;
            update(1041, new int[] {DataCanbus.sExistNewAirControlSP});
        }
    }

    public static void existSideRadar(int status) {
        if (DataCanbus.sExistSideRadar != status) {
            DataCanbus.sExistSideRadar = status;
            update(1046, new int[] {DataCanbus.sExistSideRadar});
        }
    }

    public static void existCarTire(int status) {
        if (DataCanbus.sExistCarTire != status) {
            DataCanbus.sExistCarTire = status;
            update(1050, new int[] {DataCanbus.sExistCarTire});
        }
    }

    public static void existAir(int status) {
        if (DataCanbus.sExistAir != status) {
            DataCanbus.sExistAir = status;
            update(1007, new int[] {DataCanbus.sExistAir});
        }
    }

    public static void existTempOut(int status) {
        if (DataCanbus.sExistTempOut != status) {
            DataCanbus.sExistTempOut = status;
            update(1012, new int[] {DataCanbus.sExistTempOut});
        }
    }

    public static void existAirControl(int status) {
        if (DataCanbus.sExistAirControl != status) {
            DataCanbus.sExistAirControl = status;
            update(1018, new int[] {DataCanbus.sExistAirControl});
        }
    }

    public static void existPanorama(int status) {
        if (DataCanbus.sExistPanorama != status) {
            DataCanbus.sExistPanorama = status;
            update(1009, new int[] {DataCanbus.sExistPanorama});
        }
    }

    /**
     * Besides publishing under 1016, it re-applies app visibility at once, hiding the car-radio
     * app while the flag is 0.
     */
    public static void existCarRadio(int status) {
        if (DataCanbus.sExistCarRadio != status) {
            DataCanbus.sExistCarRadio = status;
            update(1016, new int[] {DataCanbus.sExistCarRadio});
            updateVisibility(null);
        }
    }

    /**
     * Publishes the hide-radio flag under 1036 and runs updateVisibility again, which itself
     * decides only from sExistCarRadio and sExistCarUI.
     */
    public static void HideRadio(int status) {
        if (DataCanbus.sHideRadio != status) {
            DataCanbus.sHideRadio = status;
            update(1036, new int[] {DataCanbus.sHideRadio});
            updateVisibility(null);
        }
    }

    /**
     * Hides the app package named here whenever the flag is 0 and shows it otherwise.
     * appVisibility also enables or disables that package from the same flag.
     */
    public static void existCarDVR(int status) {
        if (DataCanbus.sExistCarDvr != status) {
            DataCanbus.sExistCarDvr = status;
            update(1034, new int[] {DataCanbus.sExistCarDvr});
            ModuleMain.getInstance().hideApp("com.valdetra.canbusdvr", DataCanbus.sExistCarDvr == 0);
        }
    }

    /**
     * No update code is published for the car-UI flag. Its only effect is the visibility of the
     * car-video app prefix through updateVisibility.
     */
    public static void existCarui(int status) {
        if (DataCanbus.sExistCarUI != status) {
            DataCanbus.sExistCarUI = status;
            updateVisibility(null);
        }
    }

    /**
     * Hides the car-radio prefix when sExistCarRadio is 0 and the car-video prefix when
     * sExistCarUI is 0, and shows them otherwise. The callback, which may be null, is passed on to
     * hideApp.
     */
    public static void updateVisibility(IModuleCallback callback) {
        ModuleMain.getInstance().hideApp(DataApp.sAppCarRadioPrefix, DataCanbus.sExistCarRadio == 0, callback);
        ModuleMain.getInstance().hideApp(DataApp.sAppCarVideoPrefix, DataCanbus.sExistCarUI == 0, callback);
    }

    /**
     * Only stored; no update code or visibility change follows.
     */
    public static void existRightCamera(int status) {
        if (DataCanbus.sExistRightCamera != status) {
            DataCanbus.sExistRightCamera = status;
        }
    }

    /**
     * Publishes the camera mode under 1013 on change, without writing it to ARM storage.
     */
    public static void cameraMode(int status) {
        if (DataCanbus.sCameraMode != status) {
            DataCanbus.sCameraMode = status;
            update(1013, new int[] {DataCanbus.sCameraMode});
        }
    }

    /**
     * Takes the hide-and-show path of appVisibility, with no callback.
     */
    public static void appVisibility() {
        appVisibility(null);
    }

    /**
     * Does nothing until a protocol id has been received. Without a callback it sets the
     * visibility of every app in DataCanbus.APP_LIST and in mAppShow. With a callback it only
     * reports the shown apps to that callback.
     */
    public static void appVisibility(IModuleCallback callback) {
        if(DataCanbus.sCanbusIdReceived == 0) {
            return;
        }
        if(callback == null) {
            // Hide every known app first, then show the ones the canbus supports
            ComparableSparseIntArray<String> array = new ComparableSparseIntArray<>(-1);
            for (String app : DataCanbus.APP_LIST) {
                array.put(app, 0);
            }
            // Writing mAppShow after APP_LIST lets its 1 replace the 0 for an app that is in both
            // lists, and adds apps that only mAppShow names. A null mAppShow leaves every listed
            // app hidden.
            String[] shown = DataCanbus.sCanbus.CANBUS_INFO.mAppShow;
            if(shown != null) {
                for (String app : shown) {
                    array.put(app, 1);
                }
            }
            int size = array.size();
            for (int i = 0; i < size; i++) {
                // A value of 0 means hide, so on each call the apps in mAppShow are shown and
                // every other listed app is hidden.
                ModuleMain.getInstance().hideApp(array.keyAt(i), array.valueAt(i) == 0);
            }
            // The handler receives the finished array as args_obj, after all hideApp calls have
            // been issued.
            if(DataCanbus.sEventHandlerVisibility != null) {
                DataCanbus.sEventHandlerVisibility.onHandle(0, null, null, null, array);
            }
            // On top of the list above, the enable state of the DVR package and of the car-video
            // prefix follows their exist flags.
            ToolkitApp.appEnable("com.valdetra.canbusdvr", DataCanbus.sExistCarDvr);
            ToolkitApp.appEnable(DataApp.sAppCarVideoPrefix, DataCanbus.sExistCarUI);
            return;
        }
        // Callback form: each app in mAppShow is sent to that one callback as update 39 with value
        // 1. Hidden apps are not reported, and nothing is hidden or shown.
        String[] shown = DataCanbus.sCanbus.CANBUS_INFO.mAppShow;
        ModuleCallbackList callbackList = ModuleMain.getInstance().getCallbackList();
        if(shown != null) {
            for (String app : shown) {
                if(callbackList != null) {
                    callbackList.updateForCallBack(callback, 39, 1, app);
                }
            }
        }
    }

    /**
     * Asks ActivityManager for up to two running tasks and returns the class name of the first
     * task's top activity. It returns null when the list is null or empty, or when reading it
     * throws.
     */
    public static String getTopActivityName() {
        List<ActivityManager.RunningTaskInfo> tasks = ObjApp.getActivityManager().getRunningTasks(2);
        if(tasks != null && tasks.size() > 0) {
            try {
                return tasks.get(0).topActivity.getClassName();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }



    /**
     * Once a protocol id is known, sends the protocol's mAirControlSupport array to HandlerMain as
     * code 72. A null or empty array sends nothing.
     */
    public static void airControl() {
        if(DataCanbus.sCanbusIdReceived != 0) {
            int[] support = DataCanbus.sCanbus.CANBUS_INFO.mAirControlSupport;
            if(support != null && support.length > 0) {
                HandlerMain.update(72, support);
            }
        }

    }
            // Decodes a two-digit BCD byte; invalid nibbles count as 0
            public static int CalcBCD(int data) {
                int high = data >> 4;
                int low = data & 0x0F;

                if (high > 9) {
                    high = 0;
                }

                if (low > 9) {
                    low = 0;
                }

                // 0x47 gives 4 × 10 + 7 = 47. 0x3C has a low nibble of 12, read as 0, which gives
                // 30. A negative input keeps a negative high part because >> keeps the sign, so -1
                // gives -10.
                return high * 10 + low;
            }
    /**
     * True when the array exists and holds at least len entries. A len of 0 or less accepts any
     * non-null array, including an empty one.
     */
    public static boolean isIntOk(int[] ints, int len) {
        return ints != null && ints.length >= len;


    }

    /**
     * Launches the right-camera app only when it is not already on top. It then sends MCU frame 1,
     * 0, 121 and publishes state 1 as canbus code 1017 and, through DataMain.s7870RightCamera, as
     * main code 199. A second call while the app is on top does nothing.
     */
    public static void OpenRightCamera() {
        if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
            JumpPage.activityByIntentName(DataApp.sAppRightCameraPrefix);
            ToolkitDev.writeMcu(1, 0, 121);
            ObjApp.getMsgView().msg(LogType.CANBUS, "Updata   FinalMain.U_RIGHTCAMERA_7870_ONOFF ---> 1");
            update(1017, new int[] {1});
            DataMain.s7870RightCamera = 1;
            HandlerMain.update(199, new int[] {DataMain.s7870RightCamera});
        }
    }

    /**
     * Acts only while the right-camera app is on top, and always ends with MCU frame 1, 0, 120.
     * Chips 11, 12 and 13 leave the app on screen and only publish state 0 under 1017 and 199.
     * Other chips move the app back but leave those two codes and s7870RightCamera as they were.
     */
    public static void CloseRightCamera() {
        if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
            int chipId = DataChip.getChipId();
            if (chipId != 11 && chipId != 12 && chipId != 13) {
                // Language 1 sends key 6 with argument 0 and then with 1 through HandlerAnalysis.
                // Language 2 and every other value push the front activity to the back.
                if (DataMain.sLanguage == 2) {
                    JumpPage.bringFrontToBack();
                } else if (DataMain.sLanguage == 1) {
                    HandlerAnalysis.keyEvent(6, 0);
                    HandlerAnalysis.keyEvent(6, 1);
                } else {
                    JumpPage.bringFrontToBack();
                }
            } else {
                ObjApp.getMsgView().msg(LogType.CANBUS, "Updata   FinalMain.U_RIGHTCAMERA_7870_ONOFF ---> 0");
                update(1017, new int[] {0});
                DataMain.s7870RightCamera = 0;
                HandlerMain.update(199, new int[] {DataMain.s7870RightCamera});
            }
            ToolkitDev.writeMcu(1, 0, 120);
        }
    }

	/**
	 * Older track path for an angle already on the overlay scale. Mirroring with 70 - angle and
	 * centre 35 implies 0..70 when mTrackType is 1; otherwise 40 - angle and centre 20 imply
	 * 0..40. The result goes to main code 41 and is then rescaled to about -32..32 for canbus code
	 * 1049. Unlike the HandguijNew variants, it ignores recxzm_flag and recwc_flag.
	 */
	public static void handguij(int angle) {
        if(DataCanbus.mTrackType == 1){
            if( ModuleMain.getInstance().staticTrackEnable == 1){
                angle = 35;
            }
        }else{
            if( ModuleMain.getInstance().staticTrackEnable == 1){
                angle = 20;
            }
        }

        // Mirroring keeps the centre fixed: with type 1, 50 becomes 20 and 35 stays 35. Static
        // track has already forced the centre, so it survives mirroring unchanged.
        if(DataMain.sTrcakReverseEnable==1){
            if(DataCanbus.mTrackType == 1){
                angle = 70 - angle;
            }
            else {
                angle = 40 - angle;
            }
            HandlerMain.update(41, new int[]{angle});
        }else{
            HandlerMain.update(41, new int[]{angle});
        }

        if(DataCanbus.mTrackType==1){
            angle = angle-35;
            // Integer division truncates toward zero. Type 1 with angle 50 gives (50 - 35) × 32 /
            // 35 = 13, and angle 30 gives -160 / 35 = -4. Type 0 with angle 0 gives -32.
            angle = angle *32/35;
            update(1049, new int[] {0,angle}, null, null);
        }else{
            angle = angle-20;
            angle = angle *32/20;
            update(1049, new int[] {0,angle}, null, null);
        }

        ObjApp.getMsgView().msg(LogType.CANBUS, "Update steer  FinalMain.U_STEER_ANGLE === " + angle);
        // sSteerAngle receives the rescaled -32..32 value here, while the HandguijNew variants
        // store the 0..cntnum position. The stored scale therefore depends on which path set it
        // last.
        if (DataMain.sSteerAngle != angle) {
            DataMain.sSteerAngle = angle;
            EventMain.NE_STEER_ANGLE.onNotify();
        }
    }

	 /**
	  * Turns a signed 16-bit wheel angle in MsbData and LSBData into a track position from 0 to
	  * cntnum, where cntnum is four times the track_angle_max property (default 40, so 160). A
	  * magnitude equal to Maxvalue lands cntnum / 2 from the centre. The position goes to main
	  * code 41 with cntnum and 2 × cntmax, the centred value goes to canbus 1049, and sSteerAngle
	  * follows. A Maxvalue of 0 makes the division throw ArithmeticException.
	  */
	 public static void HandguijNew(int LSBData,int MsbData,boolean RightMaxZero,int Maxvalue) {

	    if(recxzm_flag)return;
		if(recwc_flag)return;
        // A property value of 0 falls back to 40, which keeps cntnum non-zero for the divisions
        // below.
        int cntmax=SystemProperties.getInt("persist.fyt.track_angle_max", 40);
        if(cntmax==0)cntmax=40;
        int cntnum=cntmax*4;
        int WheelAngle = 0;
        int SIGN_NUM = 0;

        // Only the low byte of each argument is used.
        WheelAngle = ((MsbData<<8)&0xff00)|(LSBData&0xff);
        WheelAngle &=0xffff;
        // Negative 16-bit angle: keep the magnitude, remember the sign
        if((WheelAngle&0x8000)!=0)
        {
            SIGN_NUM = 1;
            WheelAngle = 65536-WheelAngle;
        }

        // Example with Maxvalue 540 and bytes 0xFE, 0xF2: raw 0xFEF2 is negative, so the magnitude
        // is 65536 - 65266 = 270, and it scales to 270 × 160 / 1080 = 40. Anything past Maxvalue
        // is clamped at 80.
        WheelAngle = (WheelAngle*cntnum)/(Maxvalue*2);
        if(WheelAngle>(cntnum/2))
            WheelAngle = cntnum/2;

        // RightMaxZero picks which sign lands above the centre. Continuing the example (negative,
        // 40), RightMaxZero true gives 80 - 40 = 40 and false gives 80 + 40 = 120.
        if(RightMaxZero) {
            if(SIGN_NUM==0)
                WheelAngle = WheelAngle+(cntnum/2);
            else
                WheelAngle = (cntnum/2)-WheelAngle;
        }else{
            if(SIGN_NUM==1)
                WheelAngle = WheelAngle+(cntnum/2);
            else
                WheelAngle = (cntnum/2)-WheelAngle;
        }

        // Only the value sent as 41 is pinned to the centre here. centred and sSteerAngle below
        // still use the computed angle.
        if (ModuleMain.getInstance().staticTrackEnable == 1) {
            HandlerMain.update(41, new int[]{cntnum/2, cntnum, cntmax*2});
            ObjApp.getMsgView().msg(LogType.CANBUS, "Update  U_STEER_ANGLE ---> staticTrackEnable = "
                    +ModuleMain.getInstance().staticTrackEnable);
        }else{
            if(DataMain.sTrcakReverseEnable ==1 ) {
                // Reverse mirrors within 0..cntnum, so 40 becomes 120. The mirrored value is also
                // what centred and sSteerAngle use below.
                WheelAngle = cntnum-WheelAngle;
                HandlerMain.update(41, new int[]{WheelAngle, cntnum, cntmax*2});
            } else {
                HandlerMain.update(41, new int[]{WheelAngle, cntnum, cntmax*2});
            }
            ObjApp.getMsgView().msg(LogType.CANBUS, "Update  U_STEER_ANGLE ---> WheelAngle = "
                    +WheelAngle+"------ cntnum = "+cntnum);
        }
        // Maps 0..cntnum onto -32..32. Position 40 gives (40 - 80) × 64 / 160 = -16, and position
        // 120 gives 16.
        int centred = WheelAngle-cntnum/2;
        centred = centred*64/cntnum;
        update(1049, new int[] {0,centred}, null, null);

        if (DataMain.sSteerAngle != WheelAngle) {
            DataMain.sSteerAngle = WheelAngle;
            EventMain.NE_STEER_ANGLE.onNotify();
        }
        // Only this method and wheelAngle update pre_WheelAngle.
        pre_WheelAngle = WheelAngle;
    }



	    /**
	     * Like HandguijNew, except that the two bytes are an unsigned magnitude and the side comes
	     * from flag: 1 puts the value above the centre, any other value below. It does not update
	     * pre_WheelAngle.
	     */
	    public static void HandguijNew2(int LSBData,int MsbData,int flag,int Maxvalue) {

	    if(recxzm_flag)return;
		if(recwc_flag)return;

        int cntmax= SystemProperties.getInt("persist.fyt.track_angle_max", 40);
        if(cntmax==0)cntmax=40;
        int cntnum=cntmax*4;
        int WheelAngle = 0;
        WheelAngle = ((MsbData<<8)&0xff00)|(LSBData&0xff);
        WheelAngle &=0xffff;
        // There is no sign handling here, so 0xFFFF is a full magnitude and is clamped to cntnum /
        // 2.
        WheelAngle = (WheelAngle*cntnum)/(Maxvalue*2);
        if(WheelAngle>(cntnum/2))
            WheelAngle = cntnum/2;

        if(flag==1)
            WheelAngle = WheelAngle+(cntnum/2);
        else
            WheelAngle = (cntnum/2)-WheelAngle;

        if (ModuleMain.getInstance().staticTrackEnable == 1) {
            HandlerMain.update(41, new int[]{cntnum/2, cntnum, cntmax*2});
            ObjApp.getMsgView().msg(LogType.CANBUS, "Update  U_STEER_ANGLE ---> staticTrackEnable = "
                    +ModuleMain.getInstance().staticTrackEnable);
        }else{
            if(DataMain.sTrcakReverseEnable ==1 ) {
                WheelAngle = cntnum-WheelAngle;
                HandlerMain.update(41, new int[]{WheelAngle, cntnum, cntmax*2});
            } else {
                HandlerMain.update(41, new int[]{WheelAngle, cntnum, cntmax*2});
            }
            ObjApp.getMsgView().msg(LogType.CANBUS, "Update  U_STEER_ANGLE ---> WheelAngle = "
                    +WheelAngle+"------ cntnum = "+cntnum);
        }

        int centred = WheelAngle-cntnum/2;
        centred = centred*64/cntnum;
        update(1049, new int[] {0,centred}, null, null);
        if (DataMain.sSteerAngle != WheelAngle) {
            DataMain.sSteerAngle = WheelAngle;
            EventMain.NE_STEER_ANGLE.onNotify();
        }
    }

	/**
	 * Signed 12-bit angle in the low 12 bits of the two bytes; otherwise as HandguijNew.
	 */
	public static void HandguijNew3(int LSBData, int MsbData, boolean RightMaxZero, int Maxvalue) {
		if (recxzm_flag || recwc_flag)
			return;
		// Example: bytes 0x0F and 0x9C give 0xF9C. Bit 11 is set, so the value is negative with
		// magnitude 0x1000 - 0xF9C = 100. Bits 12 to 15 of MsbData are dropped.
		int raw = (((MsbData << 8) & 0xff00) | (LSBData & 0xff)) & 0x0fff;
		boolean negative = (raw & 0x800) != 0;
		// aboveCentre = RightMaxZero XOR negative reproduces HandguijNew's choice. RightMaxZero
		// true with a positive value, or false with a negative one, lands above the centre.
		wheelAngle(negative ? 0x1000 - raw : raw, RightMaxZero != negative, Maxvalue);
	}

	/**
	 * 15-bit magnitude with the sign in bit 15; otherwise as HandguijNew.
	 */
	public static void HandguijNew4(int LSBData, int MsbData, boolean RightMaxZero, int Maxvalue) {
		if (recxzm_flag || recwc_flag)
			return;
		int raw = ((MsbData << 8) & 0xff00) | (LSBData & 0xff);
		boolean negative = (raw & 0x8000) != 0;
		// Bit 15 is only the sign, so 0x8005 is -5, and 0x8000 is a negative zero that lands on
		// the centre.
		wheelAngle(raw & 0x7fff, RightMaxZero != negative, Maxvalue);
	}

	/**
	 * Unsigned value around a centre (128 for one byte, 0x8000 for two): the distance from the
	 * centre is the angle, below the centre is the negative side.
	 */
	public static void HandguijNew5(int LSBData, int MsbData, int center, boolean RightMaxZero, int Maxvalue) {
		if (recxzm_flag || recwc_flag)
			return;
		// Example with centre 128 and bytes 0, 100: delta is -28, which gives magnitude 28 on the
		// negative side.
		handguijCentered(LSBData, MsbData, center, RightMaxZero, Maxvalue);
	}

	/**
	 * Signed 8-bit angle in one byte.
	 */
	public static void HandguijNew7(int data, boolean RightMaxZero, int Maxvalue) {
		if (recxzm_flag || recwc_flag)
			return;
		int raw = data & 0xff;
		boolean negative = (raw & 0x80) != 0;
		// 0xE2 is -30, with magnitude 256 - 226 = 30 on the negative side. 0x80 gives the largest
		// magnitude, 128.
		wheelAngle(negative ? 0x100 - raw : raw, RightMaxZero != negative, Maxvalue);
	}

	/**
	 * Signed 16-bit angle of the two bytes, the negative side above the centre.
	 */
	public static void HandguijNew8(int LSBData, int MsbData, int Maxvalue) {
		// The latch check happens inside HandguijNew. Passing false puts positive raw values below
		// the centre and negative ones above it.
		HandguijNew(LSBData, MsbData, false, Maxvalue);
	}

	/**
	 * The angle from the WC OBD box: from the first one on, the car's own angle frames are ignored.
	 */
	public static void HandguijWCOBDNew(int LSBData, int MsbData, boolean RightMaxZero, int Maxvalue) {
		// The latch is set before decoding, so this frame is still shown while later car frames
		// through the HandguijNew variants are dropped. Decoding matches HandguijNew: 0xFEF2 is
		// -270.
		recwc_flag = true;
		int raw = ((MsbData << 8) & 0xff00) | (LSBData & 0xff);
		boolean negative = (raw & 0x8000) != 0;
		wheelAngle(negative ? 0x10000 - raw : raw, RightMaxZero != negative, Maxvalue);
	}

	/**
	 * The angle from the XZM OBD box, as HandguijNew5: from the first one on, the car's own angle
	 * frames are ignored.
	 */
	public static void HandguijOBDXZMNew5(int LSBData, int MsbData, int center, boolean RightMaxZero, int Maxvalue) {
		// The latch is set first, as in HandguijWCOBDNew; decoding uses HandguijNew5's
		// centre-offset form.
		recxzm_flag = true;
		handguijCentered(LSBData, MsbData, center, RightMaxZero, Maxvalue);
	}

	private static void handguijCentered(int LSBData, int MsbData, int center, boolean RightMaxZero, int Maxvalue) {
		// The two bytes form an unsigned value from 0 to 65535 before the centre is subtracted.
		// That is why a centre of 128 suits a one-byte value sent with MsbData 0.
		int delta = (((MsbData << 8) & 0xff00) | (LSBData & 0xff)) - center;
		wheelAngle(Math.abs(delta), RightMaxZero != (delta < 0), Maxvalue);
	}

	/**
	 * HandguijNew's scaling and publishing of a magnitude (0..Maxvalue) on one side of the centre.
	 */
	private static void wheelAngle(int magnitude, boolean aboveCentre, int Maxvalue) {
		// Shared tail of HandguijNew3 through HandguijOBDXZMNew5. Like HandguijNew it reads the
		// property on each call, so a changed track_angle_max applies from the next frame.
		int cntmax = SystemProperties.getInt("persist.fyt.track_angle_max", 40);
		if (cntmax == 0)
			cntmax = 40;
		int cntnum = cntmax * 4;
		// With the default cntnum of 160, a magnitude equal to Maxvalue gives 80, half the track,
		// and larger magnitudes clamp there. A Maxvalue of 0 throws ArithmeticException here.
		int WheelAngle = (magnitude * cntnum) / (Maxvalue * 2);
		if (WheelAngle > (cntnum / 2))
			WheelAngle = cntnum / 2;
		if (aboveCentre)
			WheelAngle = WheelAngle + (cntnum / 2);
		else
			WheelAngle = (cntnum / 2) - WheelAngle;

		// Static track sends the centre to code 41, but WheelAngle keeps the computed value for
		// 1049 and sSteerAngle, as in HandguijNew.
		if (ModuleMain.getInstance().staticTrackEnable == 1) {
			HandlerMain.update(41, new int[]{cntnum / 2, cntnum, cntmax * 2});
		} else {
			// Reverse mirrors within 0..cntnum before the value is published and before centred is
			// derived from it.
			if (DataMain.sTrcakReverseEnable == 1)
				WheelAngle = cntnum - WheelAngle;
			HandlerMain.update(41, new int[]{WheelAngle, cntnum, cntmax * 2});
		}
		int centred = WheelAngle - cntnum / 2;
		centred = centred * 64 / cntnum;
		update(1049, new int[] {0, centred}, null, null);
		if (DataMain.sSteerAngle != WheelAngle) {
			DataMain.sSteerAngle = WheelAngle;
			EventMain.NE_STEER_ANGLE.onNotify();
		}
		pre_WheelAngle = WheelAngle;
	}

	/**
	 * Sends the previous-track MCU frame (command 227) for the protocol ids listed. Other ids send
	 * nothing, and no return value tells the two cases apart.
	 */
	public static void CanbusPrev() {
		switch (DataCanbus.sCanbusId) {
			// 77 and 65613 (77 with reservedID 1) share one frame. CanbusNext differs only in the
			// fifth value, 1 instead of 2.
			case 77:
			case 65613:
				ToolkitDev.writeMcu(227, -58, 3, 51, 2, 0);
				break;
			case 420:
				ToolkitDev.writeMcu(227, 2, 242, 7, 1);
				break;
			// 429 with reservedID 0 to 5. The frame goes out twice, ending first in 1 and then in
			// 0, and the next-track version uses 8 where this one uses 9.
			case 429:
			case 65965:
			case 131501:
			case 197037:
			case 262573:
			case 328109:
				ToolkitDev.writeMcu(227, 116, 2, 9, 1);
				ToolkitDev.writeMcu(227, 116, 2, 9, 0);
				break;
			// 655681 is 321 with reservedID 10, one of the two 321 variants (10 and 22) to which
			// getCanbusById gives their own class.
			case 655681:
				ToolkitDev.writeMcu(227, 2, 241, 1, 0);
				break;
			// 983483 is 443 with reservedID 15.
			case 983483:
				ToolkitDev.writeMcu(227, 2, -14, 7, 1);
				break;
			// 321 with reservedID 25, 26, 27, 30 and 50.
			case 1638721:
			case 1704257:
			case 1769793:
			case 1966401:
			case 3277121:
				ToolkitDev.writeMcu(227, 2, -84, 7, 0);
				break;
			// Exactly the ids for which getCanbusById returns one shared class: 453 with
			// reservedID 49 to 51 and 439 with reservedID 224 to 232. The frame ends in 131 here
			// and in 132 in CanbusNext.
			case 3211717:
			case 3277253:
			case 3342789:
			case 14680503:
			case 14746039:
			case 14811575:
			case 14877111:
			case 14942647:
			case 15008183:
			case 15073719:
			case 15139255:
			case 15204791:
				ToolkitDev.writeMcu(227, 130, 3, 131, 0, 0);
				break;
			default:
				break;
		}
	}

	/**
	 * Next-track counterpart of CanbusPrev over the same id groups; only the frame contents
	 * differ.
	 */
	public static void CanbusNext() {

		switch (DataCanbus.sCanbusId) {
			case 77:
			case 65613:
				ToolkitDev.writeMcu(227, -58, 3, 51, 1, 0);
				break;
			case 420:
				ToolkitDev.writeMcu(227, 2, 242, 7, 0);
				break;
			case 429:
			case 65965:
			case 131501:
			case 197037:
			case 262573:
			case 328109:
				ToolkitDev.writeMcu(227, 116, 2, 8, 1);
				ToolkitDev.writeMcu(227, 116, 2, 8, 0);
				break;
			case 655681:
				ToolkitDev.writeMcu(227, 2, 241, 1, 1);
				break;
			case 983483:
				ToolkitDev.writeMcu(227, 2, -14, 7, 0);
				break;
			case 1638721:
			case 1704257:
			case 1769793:
			case 1966401:
			case 3277121:
				ToolkitDev.writeMcu(227, 2, -84, 7, 1);
				break;
			case 3211717:
			case 3277253:
			case 3342789:
			case 14680503:
			case 14746039:
			case 14811575:
			case 14877111:
			case 14942647:
			case 15008183:
			case 15073719:
			case 15139255:
			case 15204791:
				ToolkitDev.writeMcu(227, 130, 3, 132, 0, 0);
				break;
			default:
				break;
		}

	}

	/**
	 * Sends the power-key frame only for 65984 and 262592, which are 448 with reservedID 1 and 4,
	 * and returns true in that case. false means no frame was written.
	 */
	public static boolean CanbusPower() {

		boolean bool = false;

		switch (DataCanbus.sCanbusId) {
			default:
				break;

			case 65984:
			case 262592:
				ToolkitDev.writeMcu(227, 0x00, 0x93, 0x01, 0x01);
				bool = true;
				break;
		}
		return bool;
	}

	/**
	 * Same two ids as CanbusPower; the last frame byte is 0x02 here.
	 */
	public static boolean CanbusVolUp() {
		boolean bool = false;
		switch (DataCanbus.sCanbusId) {
			default:
				break;
			case 65984:
			case 262592:
				ToolkitDev.writeMcu(227, 0x00, 0x93, 0x01, 0x02);
				bool = true;
				break;
		}
		return bool;
	}

	/**
	 * Last frame byte 0x03; true only for the two 448 ids.
	 */
	public static boolean CanbusVolDown() {
		boolean bool = false;

		switch (DataCanbus.sCanbusId) {
			default:
				break;

			case 65984:
			case 262592:
				ToolkitDev.writeMcu(227, 0x00, 0x93, 0x01, 0x03);
				bool = true;
				break;
		}
		return bool;
	}



	/**
	 * Posts mUpdate9853KDLKCanbusId on the HandlerRemove handler after delaySeconds × 1000 ms.
	 * canbusId passes 4, so it runs 4000 ms later and picks its table from the id current at that
	 * moment, not the id at posting time.
	 */
	public static void HandcanbusIdKaidilake(int delaySeconds) {
		HandlerHelper.postDelayed(HandlerRemove.getInstance(), mUpdate9853KDLKCanbusId, delaySeconds * 1000);
	}


	/**
	 * Canbus协议ID回传
	 *
	 * @param canbusId
	 */
	public static void canbusId(int canbusId) {

		// Until the customer config is loaded, the id is only parked in sCanbusIdTemp. There is no
		// protocol switch, no visibility update and no re-send tick.
		if (!DataStore.sCustomerCfgOk) {
			DataCanbus.sCanbusIdTemp = canbusId;
			return;
		}

		/* 系统属性中配置了协议ID时，以属性值替代回传值 */
		int IdProp = ToolkitApp.getSystemProperty("ro.fyt.canbus_id", -1);
		// -1 marks the property as absent. Example: canbus_id 439 with canbus_type 21 replaces any
		// reported id with 21 << 16 | 439 = 1376695.
		if (IdProp != -1)
			canbusId = IdProp | (ToolkitApp.getSystemProperty("ro.fyt.canbus_type", 0x00) << 16);

		ObjApp.getMsgView().msg(LogType.CANBUS, "MCU回传的协议ID = " + (canbusId & 0xFFFF) + " 高低配 = "
				+ ((canbusId >> 16) & 0xFF) + "  iTestID = " + iTestID);
		Log.e("CAN", "MCU Canbus ID = " + (canbusId & 0xFFFF) + " type = " + ((canbusId >> 16) & 0xFF)
				+ "  iTestID = " + iTestID);

		// The full 32-bit id is compared, so a change of reservedID alone also rebuilds the
		// protocol object.
		if (DataCanbus.sCanbusId != canbusId) // 协议变化
		{
			// The system language is read again on every protocol switch.
			DataMain.sLanguage = HandlerMain.getSystemLang();

			// 此处判断是否要重置雷达协议
			if (DataCanbus.isAnalysisByServer())
				HandlerMain.radar(0);

			// 通知上一个协议出
			CanbusBase preCanbus = ModuleCanbusProxy.getInstance().getCanbus();
			// The old protocol's out() runs before DATA is cleared and before the new object
			// exists, so it still sees the previous id and data.
			if (preCanbus != null)
				preCanbus.out();

			// 清空CANBUS数据
			for (int i = 0; i < 1000; i++) {
				// Codes 0 to 999 reset to 0. Until a different value arrives, a later update of 0
				// to one of them is dropped by the cache. Entries from 1000 upward are not touched
				// by this loop.
				DataCanbus.DATA[i] = 0;
			}
			DataCanbus.sCanbusIdPre = DataCanbus.sCanbusId;
			DataCanbus.sCanbusId = canbusId;
			// Upper 16 bits of the full id; for 1376695 this is 21.
			DataCanbus.sCanbusId_H = (canbusId >> 16) & 0xFFFF;
			// The new-generation handlers read the same two values under these names.
			CanBusState.lastSource = DataCanbus.sCanbusId;
			CanBusState.lockState = DataCanbus.sCanbusId_H;
			CarConfig.carId = DataCanbus.sCanbusId;
			CarConfig.carType = DataCanbus.sCanbusId_H;

			// While the server analyses the canbus, all eight radar sectors are set to 255 and
			// main code 41 to 20. 20 is the value handguij publishes for a centred wheel when
			// mTrackType is not 1.
			if (DataCanbus.isAnalysisByServer()) {
				HandlerMain.radar(0);
				HandlerMain.radarRl(255);
				HandlerMain.radarRml(255);
				HandlerMain.radarRmr(255);
				HandlerMain.radarRr(255);
				HandlerMain.radarFl(255);
				HandlerMain.radarFml(255);
				HandlerMain.radarFmr(255);
				HandlerMain.radarFr(255);

				HandlerMain.update(41, new int[]{20});
			}

			// 分析协议
			if (1 == DataCanbus.mAnalysisCanbusType || DataChip.isPlatform(63)
					|| DataChip.isPlatform(59) ||
					DataChip.isPlatform(66)) {
				// Analysis type 1, or platform 63, 59 or 66, also picks an AnalysisBase for the
				// id.
				AnalysisBase canbusType = HandlerAnalysis.getCanbusType(canbusId);
				DataAnalysis.sCanbus = canbusType;
				// A serial canbus hands the analysis object and band to the customer plugin, if
				// one exists; otherwise the band is matched in HandlerAnalysis.
				if (ModuleCanbusProxy.getInstance().isSerialCanbus()) {
					if (null != DataCustomer.sCustomer) {
						DataCustomer.sCustomer.setSerialCanbusPlugin(canbusType, HandlerAnalysis.getCanbusBand());
					}
				} else {
					HandlerAnalysis.matchCanbusBand();
				}
			}

			// 通知新协议入
			CanbusBase newCanbus = getCanbusById(canbusId);
			// getCanbusById builds a fresh object on each switch and never returns null. The proxy
			// receives it before in() runs.
			ModuleCanbusProxy.getInstance().setCanbus(newCanbus);
			Log.e("CAN", " Canbus ID = " + newCanbus);
			if (newCanbus != null)
				newCanbus.in();

			// appVisibility, airControl and fixVol read the protocol through DataCanbus.sCanbus,
			// so it is set before any of them can run for the new id.
			DataCanbus.sCanbus = newCanbus;
			HandlerMain.tempOut(0x40000000);

			CanbusInfo canbusInfo = newCanbus.CANBUS_INFO;

			// Each setter publishes only when the new protocol's flag differs from the stored one,
			// so a flag shared with the previous protocol causes no update.
			existCarVol(canbusInfo.mExistCarVol);
			existCarField(canbusInfo.mExistCarField);
			existCarEq(canbusInfo.mExistCarEq);
			/* 车门 */
			existDoor(canbusInfo.mExistDoor);
			/* 空调 */
			existAir(canbusInfo.mExistAir);
			/* 车外温度 */
			existTempOut(canbusInfo.mExistTempOut);
			/* 全景 */
			existPanorama(canbusInfo.mExistParonama);
			existCarRadio(canbusInfo.mExistCarRadio);
			HideRadio(canbusInfo.mHideRadio);
			existAirControl(canbusInfo.mExistAirControl);
			existRightCamera(canbusInfo.mExistRightCamera);
			existCarui(canbusInfo.mExistCarUI);
			existCarDVR(canbusInfo.mExistCarDvr);
			existRatating(canbusInfo.mExistRotating);
			existNewAirSP(canbusInfo.mNewExistAir_SP);
			existSideRadar(canbusInfo.mExistSideRadar);
			existCarTire(canbusInfo.mExistCarTire);

			// Sound routing is recomputed after the volume, field and EQ use flags have settled.
			HandlerSound.calcByModule();

			// Must come before appVisibility and airControl, which return early while it is 0.
			DataCanbus.sCanbusIdReceived = 1;

			appVisibility();
			airControl();

			// Listeners are notified last, once the protocol object, flags and visibility are in
			// place.
			EventCanbus.NE_CANBUS_ID.onNotify();

		} else {
			// Same id again: the protocol object is kept. Only the first report after start marks
			// the id as received and applies visibility.
			if (DataCanbus.sCanbusIdReceived == 0) {
				DataCanbus.sCanbusIdReceived = 1;
				appVisibility();

			}
		}
		// The table post and the five-round re-send run for every accepted report, whether the id
		// changed or not.
		if (DataApp.sBootAnimOver == 1)// 开机动画结束后下发协议
		{
			HandcanbusIdKaidilake(0x4);
		}

		// Resetting the count to 5 restarts the re-sends when reports arrive less than five
		// seconds apart.
		SendNum = 5;
		addSecondTick(mUpdateCanbusId);
	}


	/**
	 * ID layout:
	 *    ID(32bit) = canID(bit0-15) + reservedID(bit16-31)
	 *    canID selects the canbus protocol, reservedID selects the car model within it.
	 */
	public static CanbusBase getCanbusById(int ID) {
		// Example: 1376695 splits into canID 439 and reservedID 21.
		int canID = (ID & 0x0000FFFF);
		int reservedID = (ID >> 16) & 0x0000FFFF;
		Log.e("CAN","getCanbusById " + "Canbus ID = " + canID + " carId = " + reservedID + "  iTestID = "+iTestID);
		// Each case returns a new object, and cases without a return fall into the next one.
		// Unknown canIDs get a plain CanbusBase, so the method never returns null.
		switch (canID) {
		// canID 0 builds the null protocol only for reservedID 0 or 3. Any other reservedID falls
		// into case 1 and gets that protocol's class.
		case 0x0000:
			if (reservedID == 0 || reservedID == 3) {
				return new CAR_0000_NULL();
			}
			// falls through
		case 0x0001:
			return new CAR_0001_WC1_DaZhong();
		case 0x0002:
			return new CAR_0002_XP1_DaZhong();
		case 3:
			return new CAR_0003_WC2_Psa408();
		case 4:
			return new CAR_0004_FYT1_DongNanV5();
		case 5:
			return new CAR_0005_FYT2_FuMeiLai();
		case 6:
			return new CAR_0006_RZC1_BydF3();
		case 7:
			return new CAR_0007_RZC2_BydF6();
		case 8:
			return new CAR_0008_WC1_BenTengX80();
		case 9:
			return new CAR_0009_WC1_BenTengB50();
		case 10:
			return new CAR_0010_WC1_FeiyateFeixiang();
		case 11:
			return new CAR_0011_WC2_Biaozhi301();
		case 12:
			return new CAR_0012_WC2_XueTieLongC4L();
		case 13:
			return new CAR_0013_WC2_XinJunWei2013();
		case 14:
			return new CAR_0014_WC2_Focus();
		case 0x000F:
			return new CAR_0015_XP2_XiandaiIX35();
		case 0x0010:
			return new CAR_0016_XP2_Mazida();
		case 0x0011:
			return new CAR_0017_WC2_GaoErFu7();
		case 18:
			return new CAR_0018_RZC1_BenTengB50_13();
		case 19:
			return new CAR_0019_XP1_JieDe();
		case 20:
			// reservedID 50 (ID 0x320014 = 3276820) is the 14 Prado.
			if (reservedID == 50) {
				return new CAR_0063_XP1_14Prado();
			}
			return new CAR_0020_XP1_Camry2013();
		case 21:
			return new CAR_0021_WC2_MengDiOuZS2013();
		case 22:
			return new CAR_0022_XP1_Focus2012();
		case 23:
			return new CAR_0023_WC2_BiaoZhiPSA3008();
		case 24:
			return new CAR_0024_XP1_SIYU2012();
		case 25:
			return new CAR_0025_XP1_GM_H();
		case 26:
			return new CAR_0026_XP1_GM_L();
		case 27:
			return new CAR_0027_XP1_TIANLAI2013();
		case 28:
			return new CAR_0028_FYT1_JILIGC7();
		case 29:
			return new CAR_0029_WC1_BiaoZhi308();
		case 30:
			return new CAR_0030_WC2_Biaozhi508();
		case 31:
			return new CAR_0031_XP1_XiandaiIX45();
		case 32:
			return new CAR_0032_WC1_BenTengB90();
		case 33:
			return new CAR_0033_WC2_XinRuiZhi2013();
		case 34:
			return new CAR_0034_WC1_Lifan720();
		case 35:
			return new CAR_0035_RZCexc_Lifan720();
		case 36:
			return new CAR_0036_WC2_GM();
		case 37:
			return new CAR_0037_WC2_Accord9();
		case 38:
			return new CAR_0038_WC1_TianLai2013();
		case 39:
			return new CAR_0039_RZCexc_FeiyateFeixiang();
		case 40:
			// 40 with reservedID 5 or 6 gets a separate class; every other 40 variant shares the
			// default.
			if (reservedID == 5 || reservedID == 6) {
				return new CAR_0040_OD_GaoErFu7();
			}
			return new CAR_0040_XP1_GaoErFu7();
		case 41:
			return new CAR_0041_XP1_ACCORD9_Lo();
		case 42:
			return new CAR_0042_WC2_ACCORD9_Lo();
		case 43:
			return new CAR_0043_WC1_SOHONG_FEIXIANG();
		case 44:
			return new CAR_0044_XP1_GaoErFu7_Lo();
		case 45:
			return new CAR_0045_WC2_GaoErFu7_Lo();
		case 46:
			return new CAR_0046_WC2_RAV4_2013();
		case 47:
			return new CAR_0047_XP1_CRV2012();
		case 48:
			// Some canIDs reuse another protocol's class: 48 and 116 share canID 22's, and 49 and
			// 115 share canID 14's.
			return new CAR_0022_XP1_Focus2012();
		case 49:
			return new CAR_0014_WC2_Focus();
		case 50:
			return new CAR_0050_AY1_KaiDiLaKe();
		case 51:
			if (reservedID == 40) {
				return new CAR_0051_LaDa_Vesta_TZY();
			}
			return new CAR_0051_RZC_DaZhong();
		case 52:
			return new CAR_0052_RESERVE_ID();
		case 53:
			return new CAR_0053_FYT1_FengShengA60();
		case 54:
			return new CAR_0054_FYT1_BieKeKaiYue();
		case 55:
			return new CAR_0055_WC1_XianDaiIX45();
		case 56:
			return new CAR_0056_WC2_XueTieLong2008();
		case 57:
			return new CAR_0057_SH_XFLChuangKu();
		case 58:
			return new CAR_0058_XBS_XP1_HaiMaM8();
		case 59:
			return new CAR_0059_WC2_ACCORD9_Lo_ZYC785();
		case 60:
			return new CAR_0060_XBS_XP1_MengDiOu();
		case 61:
			// reservedID 98 (ID 0x62003D = 6422589) is the 16 Malibu.
			if (reservedID == 98) {
				return new CAR_0364_RZC_XP1_MaiRuiBao16();
			}
			return new CAR_0061_RZC_XP1_GM();
		case 62:
			return new CAR_0062_Index_RZC4_C4L();
		case 64:
			return new CAR_0064_WC2_LingPai();
		case 65:
			return new CAR_0065_WC2_JieDe();
		case 66:
			return new CAR_0066_WC1_MingTu();
		case 67:
			return new CAR_0067_WC3_SiYu();
		case 68:
			return new CAR_0068_RZC_XP1_ROEWE550();
		case 69:
			return new CAR_0069_RZC_XP1_CHANGANBENBEN_MINI();
		case 70:
			return new CAR_0070_RZC_XP1_CHANGANCS75();
		case 71:
			return new CAR_0071_RZC_XP1_HAIMAM8();
		case 72:
			return new CAR_0072_FYTA_RongWei550();
		case 73:
			return new CAR_0073_FYT0_JunYue2014();
		case 74:
			return new CAR_0074_FYTA_BenTengB50();
		case 75:
			return new CAR_0075_WC2_SoNaTa();
		case 76:
			return new CAR_0076_WC3_CRV();
		case 77:
			return new CAR_0077_XP1_ACCORD9_H();
		case 78:
			return new CAR_0078_DJ_ELYSION();
		case 79:
			return new CAR_0079_RZC1_MZD3_5();
		case 80:
			return new CAR_0080_RZC_XP1_QiJun();
		case 81:
			return new CAR_0081_FYT_XP1_HaiMaS7();
		case 82:
			return new CAR_0082_FYTA_HAIMAM3();
		case 83:
			return new CAR_0083_FYTA_QIRUIA3();
		case 84:
			return new CAR_0084_FYTA_BenTeng14B50();
		case 85:
			return new CAR_0085_RZC_XP1_WEIWANGM20();
		case 86:
			return new CAR_0086_WC2_BENGTENGB70_QUANCHAI();
		case 87:
			return new CAR_0087_WC1_CHANGFENG_LIEBAO();
		case 88:
			return new CAR_0088_RZC_XP1_BenTeng14B70();
		case 89:
			return new CAR_0089_RZC2_BenTengX80();
		case 90:
			return new CAR_0090_WC2_DS5();
		case 91:
			return new CAR_0091_AY1_AUDIQ3();
		case 92:
			return new CAR_0092_WC2_DS5LS();
		case 93:
			return new CAR_0093_HC_XP1_GrdCherokee();
		case 94:
			return new CAR_0094_WC1_ROEWE550();
		case 95:
			return new CAR_0095_RZC1_QiRuiA3();
		case 96:
			return new CAR_0096_RZC1_FML();
		case 97:
			return new CAR_0097_RZC1_HaiMaM3();
		case 98:
			return new CAR_0098_RZC1_HaiMaS7();
		case 99:
			return new CAR_0099_RZC1_GC7();
		case 100:
			return new CAR_0100_RZC1_GA3();
		case 101:
			return new CAR_0101_WC1_QiJun();
		case 102:
			return new CAR_0102_RZC3_XiandaiIX45();
		case 103:
			return new CAR_0103_RZC_XP1_ELYSION();
		case 104:
			return new CAR_0104_WC1_BenTengB70_Old();
		case 105:
			return new CAR_0105_FYTA_DongNanV6();
		case 106:
			return new CAR_0106_RZC4_BYDS6();
		case 107:
			return new CAR_0107_DJ_QiRuiAiRuiZe7();
		case 108:
			return new CAR_0108_WC2_GeShiTu();
		case 109:
			return new CAR_0109_WC2_Corolla();
		case 110:
			return new CAR_0110_WC2_Camry();
		case 111:
			return new CAR_0111_FYTA_WeiWangM20();
		case 112:
			return new CAR_0112_RZC_XP1_Carmy();
		case 113:
			return new CAR_0113_HECHI_XP1_CRV();
		case 114:
			return new CAR_0114_MAIHONG_XP1_BMW3();
		case 115:
			return new CAR_0014_WC2_Focus();
		case 116:
			return new CAR_0022_XP1_Focus2012();
		case 117:
			return new CAR_0117_XP1_LINGPAI();
		case 118:
			return new CAR_0118_XP1_BiaoZhi2008();
		case 119:
			return new CAR_0119_RZC3_ZYC_IX35();
		case 120:
			return new CAR_0120_FYT_XP1_14Prado();
		case 121:
			return new CAR_0121_WC2_14Prado();
		case 122:
			return new CAR_0122_WC2_408_14();
		case 123:
			return new CAR_0123_RZC4_PSA301();
		case 124:
			return new CAR_0124_XP1_2014SIYU_CRV();
		case 125:
			return new CAR_0125_WC2_BENGTENGB70_KeepTheHost(); 
		case 126:
			return new CAR_0126_WC1_GA3();
		case 127:
			return new CAR_0127_FYT_ZhongHuaH530();
		case 128:
			return new CAR_0128_WC2_CHANGANCS75();
		case 129:
			return new CAR_0129_WC2_XueTieLongC5();
		case 130:
			return new CAR_0130_FC_WC1_QiRuIRuihu5();
		case 131:
			return new CAR_0131_XBS_XP1_HavalH6();
		case 132:
			// 132 tests reservedID 0, 3, 4 and 5 first, then 1 and 2. Anything else falls into
			// case 133.
			if (reservedID == 0 || reservedID == 4 || reservedID == 5 || reservedID == 3) {
				return new CAR_0132_WC2_HavalH2();
			}
			if (reservedID == 1) {
				return new CAR_0132H_WC2_HavalH2();
			} else if (reservedID == 2) {
				return new CAR_0132_WC2_HavalH1();
			}
			// falls through
		case 133:
			// Reached by 133 and by 132 with a reservedID above 5.
			return new CAR_0133_KeYuan_FYTA_MZD3();
		case 134:
			return new CAR_0134_RZC_XP1_JieDe();
		case 135:
			return new CAR_0135_XP1_SLJinChang();
		case 136:
			return new CAR_0136_WC1_MZD_CX7();
		case 137:
			return new CAR_0137_RZC3_XiandaiIX35();
		case 138:
			return new CAR_0138_DJ_GA3();
		case 139:
			if (reservedID == 7) {
				return new CAR_0139_RZC_XP1_OUDI_DTG10();
			}
			return new CAR_0139_RZC_XP1_JiLiEC7();
		case 140:
			return new CAR_0140_DC_FYTA_ChangAnYiDong();
		case 141:
			return new CAR_0141_RZC_XP1_LingPai();
		case 142:
			return new CAR_0142_RZC_XP1_BaoJun730();
		case 143:
			return new CAR_0143_XP1_QiJun();
		case 144:
			return new CAR_0144_WC1_ZhiNanZhe();
		case 145:
			return new CAR_0145_WC1_MuMaRen();
		case 146:
			return new CAR_0146_RZC_DaZhong_ZYCMZD();
		case 147:
			return new CAR_0147_FYTA_ZhongTaiT200();
		case 148:
			return new CAR_0148_FYTA_BenTengX80();
		case 149:
			return new CAR_0149_FYT_XP2_Mazida();
		case 150:
			return new CAR_0150_WC1_MZD6();
		case 151:
			if (reservedID == 3 || reservedID == 4) {
				return new CAR_0151_DAOJUN_XP1_BYDG6();
			} else if (reservedID == 2 || reservedID == 6) {
				return new CAR_0151_ANSHENG_XP1_BYDYUAN();
			} else if (reservedID == 5) {
				return new CAR_0151_ZYC_XP1_BYDE6();
			}
			return new CAR_0151_DAOJUN_XP1_BYDS6();
		case 152:
			return new CAR_0152_RZC_XP1_ChuanQiGS5();
		case 153:
			return new CAR_0153_RZC3_MingTu();
		case 154:
			return new CAR_0154_ZMYT_XP1_Mendeo();
		case 155:
			return new CAR_0155_DJ_WC1_BaoJun730();
		case 156:
			return new CAR_0156_FYTA_ChangAnYiDong();
		case 157:
			return new CAR_0157_DAOJUN_XP1_HaiMaM8_HaiMaS7();
		case 158:
			return new CAR_0158_RZC_XP1_AoDi_Q3();
		case 159:
			return new CAR_0159_XinBaSi_XP1_DaZhong();
		case 160:
			return new CAR_0160_RZC_XP1_DaZhong_GaoErFu7();
		case 161:
			return new CAR_0161_OuHua_XP1_DaZhong_LangYi();
		case 162:
			return new CAR_0162_WC2_XiandaIx35();
		case 0x00a3:
			return new CAR_0163_RZC4_PSA14_408();
		case 0x00a4:
			return new CAR_0164_WC1_FIESTA09();
		case 0x00a5:
			return new CAR_0165_XBS_XP1_ChuanQiGS5();
		case 0x00a6:
			return new CAR_0166_WC2_15_AoDeSai();
		case 0x00a7:
			return new CAR_0167_XBS_XP1_OLD_MZD6();
		case 0x00a8:
			return new CAR_0168_XP1_SoNaTa();
		case 0x00a9:
			return new CAR_0169_DAOJUN_XP1_ZhongTai5008();
		case 0x00aa:
			return new CAR_0170_XP1_AnKeSela();
		case 0x00ab:
			return new CAR_0171_XZM_XP1_SanLinJinChang();
		case 0x00ac:
			return new CAR_0172_XBS_XP1_ChangChengFengJun6();
		case 0x00ad:
			return new CAR_0173_WC2_14_SiYu();
		case 0x00ae:
			return new CAR_0174_XP1_MengDiOu();
		case 0x00af:
			return new CAR_0175_XP1_MZD_CX5();
		case 0x00b0:
			return new CAR_0176_RZC_XP1_DongNanV5();
		case 0x00b1:
			return new CAR_0177_RZC_XP1_ChangChengFengJun6();
		case 0x00b2: 
			if (reservedID == 1 || reservedID == 2 || reservedID == 3 || reservedID == 4) {
				return new CAR_0178_HuaChengYu_Song();
			}	
			return new CAR_0178_FYTA_BYDF3SuRui();
		case 0x00b3:
			return new CAR_0179_WC1_BMW_MINI();
		case 0x00b4:
			return new CAR_0180_FYTA_ChangChengFengJun6();
		case 0x00b5:
			return new CAR_0181_DJ_ChangAnCS75();
		case 0x00b6:
			return new CAR_0182_FYT_NewMazda6();
		case 0x00b7: 
			return new CAR_0183_DJ_WC1_QiJun_Tianlai_L();
		case 0x00b8:
			return new CAR_0184_CYT_XP1_C4L();
		case 0x00b9:
			return new CAR_0185_XP1_BiaoZhi408();
		case 0x00ba:
			return new CAR_0186_RZC4_PSA508();
		case 0x00bb:
			return new CAR_0187_RZC4_PSA308();
		case 0x00bc:
			return new CAR_0188_XBS_XP1_CRV2012();
		case 0x00bd:
			return new CAR_0189_XBS_MZD();
		case 0x00be:
			return new CAR_0190_RZC_XP1_TianLai();
		case 0x00bf:
			return new CAR_0191_XBS_FYTA_MengDiOuZhiSheng();
		case 0x00c0:
			return new CAR_0192_WC2_15_BinZhi();
		case 0x00c1:
			return new CAR_0193_DJ_ChuanQiGs5SuBo();
		case 0x00c2:
			return new CAR_0194_XBS_XP1_BenTengX80();
		case 0x00c3:
			return new CAR_0195_XBS_XP1_JiLiGc7();
		case 0x00c4:
			return new CAR_0196_XBS_XP1_ChangChengC30();
		case 0x00c5:
			return new CAR_0197_RZC_XP1_ChuanQiGS5SuBo();	
		case 0x00c6:
			return new CAR_0198_CYT_FYTA_BYDS6();
		case 0x00c7:
			return new CAR_0199_FYTA_BeiQiShenBaoD60();
		case 0x00c8:
			return new CAR_0200_DJ1_ChangChengC30();
		case 0x00c9:
			return new CAR_0201_FYTA_LIFAN630();
		case 0x00ca:
			return new CAR_0202_CYT_XP1_MengDiOu();
		case 0x00cb:
			return new CAR_0203_RZC_XP1_AoDeSai();
		case 0x00cc:
			return new CAR_0204_MSN_RZC_PSA301();
		case 0x00cd:
			return new CAR_0205_FYTA_JIAO();
		case 0x00ce:
		// 0x00ce and 0xE001 build the same class.
		case 0xE001:
			return new CAR_0206_WC1_Benz();
		case 0x00cf:
			return new CAR_0207_SBD_WC1_ChangChengC30();
		case 0x00d0: 
			return new CAR_0208_DJ1_JiLiGX9();
		case 0x00d1:
			return new CAR_0209_FYT_ACCORD8();
		case 0x00d2:
			return new CAR_0210_MSL_XP1_JUNYUE();
		case 0x00d3:
			return new CAR_0211_RZC_XP1_ChangChengC30();
		case 0x00d4:
			return new CAR_0212_XP1_BenChiB200();
		case 0x00d5:
			return new CAR_0213_FYTA_ChangChengC30();		
		case 0x00d6:
			return new CAR_0214_RZC_XP1_14Prado();
		case 0x00d7:
			return new CAR_0215_RZC4_PSA3008();
		case 0x00d8:
			return new CAR_0216_RZC_XP1_BeiQiShenBaoD60();
		case 0x00d9:
			return new CAR_0217_RZC4_PSA13_408();
		case 0x00da:
			return new CAR_0218_XBS_XP1_13MengDiOu();
		case 0x00db:
			return new CAR_0219_DJ_ChangAnYueXiangV7();
		case 0x00dc:
			return new CAR_0220_DJ_DongFengFengShenAX7();
		case 0x00dd:
			return new CAR_0221_RZC4_PSA2008(); 
		case 0x00de:
			return new CAR_0222_WC2_EU_Focus();
		case 0x00df:
			return new CAR_0223_WC1_MENGDIOU2011();
		case 0x00e0:
			return new CAR_0224_DC_WC1_15YIDONG();
		case 0x00e1:
			return new CAR_0225_XP1_SanLinPajero();
		case 0x00e2:
			return new CAR_0226_FYTA_ChangAnYueXiangV7();	
		case 0x00e3:
			return new CAR_0227_RZC_XP1_ChangAnYueXiangV7();	
		case 0x00e4:
			return new CAR_0228_SBD_WC1_ChangAnYueXiangV7();	
		case 0x00e5:
			return new CAR_0229_CYT_FYTA_DongNanV5();
		case 0x00e6:
			return new CAR_0230_WC1_BMWX1();
		case 0x00e7:
			return new CAR_0231_DJ_MENGDIOU2013();			
		case 0xe8:
			return new CAR_0232_XP2_OPEL();
		case 0xe9:
			return new CAR_0233_XBS_XP1_Jeep();
		case 0xea:
			return new CAR_0234_RZC4_DS5();
		case 0xeb:
			return new CAR_0235_RZC4_DS5LS();
		case 0xec:
			return new CAR_0236_WC2_SAIL3();
		case 0xed:
			return new CAR_0237_RZC_XP1_HAIMAM5();
		case 0xee:
			return new CAR_0238_RZC4_C5();
		case 0xef:
			return new CAR_0239_AY_FYTA_BaoShiJie();
		case 0xf0:
			return new CAR_0240_RZC_XP1_SAIL3();
		case 0xf1:
			return new CAR_0241_WC1_RUIJIE();
		case 0xf2:
			return new CAR_0242_CYT_XP1_BiaoZhi408();	
		case 0xf3:
			return new CAR_0243_FYT_WC1_HAIMAM5();
		case 0xf4:
			return new CAR_0244_RZC_XP1_HavalH2();
		case 0xf5:
			return new CAR_0245_DJ_BydL3();
		case 0xf6:
			return new CAR_0246_WC2_BaoJun730();
		case 0xf7:
			return new CAR_0247_WC2_XueTieLongC3XR();
		case 0xf8:
			return new CAR_0248_RZC2_ZhongHuaV5();
		case 0xf9:
			return new CAR_0249_RZC3_SoNaTa9();
		case 0xfa:
			return new CAR_0250_FYT_XP1_FengShenAX7();
		case 0xfb:
			return new CAR_0251_XP_QIYA_SoLanTuo();
		case 0xfc:
			return new CAR_0252_WC2_PSAALL();
		case 0xfd:
			return new CAR_0253_XP1_15YingLang();
		case 0xfe:
			return new CAR_0254_WC2_15YingLang();
		case 0xff:
			if (reservedID == 2 || reservedID == 3 || reservedID == 6 || reservedID == 7 || reservedID == 8
					|| reservedID == 28 || reservedID == 29 || reservedID == 30) {
				return new CAR_0255_RZC_HanTeng();
			}
			return new CAR_0255_RZC_XP1_FengShenAX7();
		case 0x100:
			return new CAR_0256_SBD_WC1_ChuanQiGA6();
		case 0x101:
			if (reservedID == 2) {
				return new CAR_0257_DJ_ChuanQiGA6_H();
			}
			return new CAR_0257_DJ_ChuanQiGA6();	
		case 0x102:
			return new CAR_0258_KeYuan_FYTA_ChuanQiGA6();
		case 0x103:
			return new CAR_0259_RZC_XP1_ChuanQiGA6();
		case 0x104:
			return new CAR_0260_WC2_ChuanQiGA6();
		case 0x105:
			return new CAR_0261_KANGSHENG_XP1_FuRuiSi();
		case 0x106:
			return new CAR_0262_XBS_XP1_ACCORD9_Lo();
		case 0x107:
			return new CAR_0263_RZC_XP1_15YingLang();
		case 0x108:
			return new CAR_0264_DJ_QiRuIRuihu5();
		case 0x109:
			return new CAR_0265_RZC_XP1_ZhongTaiT600();
		case 0x10a:
			return new CAR_0266_XP1_SoNaTa9();
		case 0x10b:
			return new CAR_0267_XP_FYTA_AudiA3();
		case 0x10c:
			return new CAR_0268_FYT_WC1_QiRuIRuihu5();
		case 0x10d:
			return new CAR_0269_WC1_BenzB200();
		case 0x10e:
			return new CAR_0270_WC2_DaZhong_LAMANDO();
		case 0x10f:
			return new CAR_0271_DJ_BENGTENG14B70();
		case 0x110:
			return new CAR_0272_RZC_XP1_JiangHuaiRuiFengS3();
		case 0x111:
			return new CAR_0273_RZC_XP1_MingJueRuiTeng();
		case 0x112:
			return new CAR_0274_DJ_XP1_ACCORD7();
		case 0x113:
			return new CAR_0275_XBS_XP1_BaoShiJie();
		case 0x114:
			return new CAR_0276_DJ_XP1_BIYADI_F6();
		case 0x115:
			return new CAR_0277_MH_XP1_BmwX1();
		case 0x116:
			return new CAR_0278_XP1_BiaoZhi301();
		case 0x117:
			return new CAR_0279_XP1_DaZhong_LAMANDO();
		case 0x118:
			return new CAR_0280_RZC_XP1_ChuanQiGS4();
		case 0x119:
			return new CAR_0281_XP1_PsaAll();
		case 0x11a:
			return new CAR_0282_WC2_MingJueRuiTeng();
		case 0x11b:
			return new CAR_0283_AY1_BMW3S();
		case 0x11C:
			return new CAR_0284_AY1_ATS_NOAIRKEYBOARD();
		case 0x11D:
			return new CAR_0285_AY1_BMW_MINI();
		case 0x11E:
			return new CAR_0286_BG_XP1_Audi();			
		case 287:
			return new CAR_0287_XP1_Jeep();
		case 0xF000:
			if (reservedID == 2) {
				return new CAR_F000_S51Smart();
			}
			return new CAR_F000_XiaoMaYi();
		case 0xF001:
			return new CAR_F001_LianYun();
		case 0xF002:
			return new CAR_F002_G10F();
		case 0xF003:
			return new CAR_F003_T21RuiHu5();
		case 0xF004:
			return new CAR_F004_M1A();
		case 0xF005:
			return new CAR_F005_NewXiaoMaYi();
		case 0xF006:
			return new CAR_F006_COWIN_X5();
		case 0xF007:
			return new CAR_F007_YUNDU();			
		case 0xE000:
			return new CAR_E000_ATS();
		case 0x120:
			return new CAR_0288_KeYuan_FYTA_MingJueRuiTeng();
		case 0x121:
			return new CAR_0289_WC2_ChuanQiGS4();
		case 290:
			if (reservedID == 5 || reservedID == 6 || reservedID == 7 || reservedID == 9 
				|| reservedID == 10 || reservedID == 11 || reservedID == 13 || reservedID == 14 
				|| reservedID == 15) {
				return new CAR_0290_RZC_XP1_QiChenT90();
			}
			return new CAR_0290_RZC_XP1_QiChenT70();
		case 291:
			return new CAR_0291_RZC2_BenTengB50();
		case 292:
			return new CAR_0292_RZC_XP1_DongNanV6();
		case 293:
			return new CAR_0293_WC2_RuiJieNew();
		case 294:
			if (reservedID == 0) {
				return new CAR_0294_WC2_RAV4Corolla();
			}
			return new CAR_0294_WC2_TOYOTA_ALL();
		case 295:
			return new CAR_0295_SBD_FYTA_DongFengFengGuang360();
		case 296:
			return new CAR_0296_SH_FYTA_BydSuRui();
		case 297:
			return new CAR_0297_WC2_15_CRV();
		case 298:
			return new CAR_0298_XP1_2015SiYu_CRV();
		case 299:
			return new CAR_0299_AY1_15YingLang();
		case 300:
			return new CAR_0300_XP1_RUIJIE2015();
		case 301:
			return new CAR_0301_HECHI_XP1_PSA206();
		case 302:
			return new CAR_0302_DJ_WC2_DS5LS();
		case 303:
			return new CAR_0303_DJ_WC2_DS5();
		case 304:
			return new CAR_0304_WC2_ChuanQiGS5AndSuBo();
		case 305:
			return new CAR_0305_DJ_MENGDIOU2013_BAOLIUAirPanel();
		case 306:
			return new CAR_0306_RZCexc_Lifan820();
		case 307:
			return new CAR_0307_XBS_XP1_15ZhongHuaV3();
		case 308:
			return new CAR_0308_WC2_15WeiLang();
		case 309:
			return new CAR_0309_RZC_XP1_15WeiLang();
		case 310:
			return new CAR_0310_RZC_XP1_BaoJun560();
		case 311:
			return new CAR_0311_XP1_FordF150();
		case 312:
			return new CAR_0312_XBS_XP1_MZD3_MZD6RuiYi();
		case 313:
			return new CAR_0313_SBD_WC1_Electric();
		case 314:
			return new CAR_0314_RZC_XP1_FengGuang360();
		case 315:
			return new CAR_0315_XBS_XP1_Subaru_SenLinren();
		case 316:
			return new CAR_0316_AY1_BenzC200();
		case 317:
			return new CAR_0317_WC2_ATS();
		case 318:
			return new CAR_0318_XP1_15WeiLang();
		case 319:
			return new CAR_0319_WC2_Foucs15();
		case 320:
			return new CAR_0320_WC2_HavalH6();
		case 321:
			// 321 with reservedID 10 or 22 gets its own class; every other 321 variant, such as 25
			// or 50, gets the default.
			if (reservedID==10 || reservedID==22) {
				return new CAR_0321_DJ_Honda_AllCom();
			}
			return new CAR_0321_WC2_Honda_AllCom();
		case 322:
			return new CAR_0322_WC1_NISSAN_LouLan();
		case 323:
			return new CAR_0323_HC_XP1_PorscheCayenne();	
		case 324:
			return new CAR_0324_BNR_XP1_NISSAN_LouLan();
		case 325:
			return new CAR_0325_DJ_WC1_MZD_CX5();
		case 326:
			return new CAR_0326_XFY_XP1_DongNanDX7();
		case 327:
			return new CAR_0327_HC_OLD_TianLai();
		case 328:
			return new CAR_0328_RZC2_MZD_CX7();
		case 329:
			return new CAR_0329_RZC_XP1_DongNanDX7(); 
		case 330:
			return new CAR_0330_RZC_XP1_OldFiestar(); 
		case 331:
			return new CAR_0331_RZC_XP1_LuoLan(); 
		case 332:
			return new CAR_0332_SB_XP1_SaiOu3(); 
		case 333:
			return new CAR_0333_XP1_NISSAN_LouLan(); 
		case 334:
			return new CAR_0334_RZC_XP1_Focus2015(); 
		case 335:
			return new CAR_0335_KeYuan_FYTA_BaoJun560(); 
		case 336:
			return new CAR_0336_WC2_Escort(); 
		case 337:
			return new CAR_0337_WC2_RongWei360(); 
		case 338:
			return new CAR_0338_JYKJ_XP1_RongWei360(); 
		case 339:
			return new CAR_0339_RZC4_PSA_ALL(); 
		case 340:
			return new CAR_0340_XBS_XP1_2015CRV(); 
		case 341:
			return new CAR_0341_WC2_BaoJun560(); 
		case 342:
			return new CAR_0342_RZC_XP1_ROEWE360(); 
		case 343:
			return new CAR_0343_AY1_LEXUS_RX270(); 
		case 344:
			return new CAR_0344_XP1_BenChiVITO(); 
		case 345:
			return new CAR_0345_WC2_ShuPingJunWei(); 
		case 346:
			return new CAR_0346_FYT_WC1_15YiDong(); 
		case 347:
			return new CAR_0347_YingLong_Ruijie();
		case 348:
		// 348 and 363 share a class.
		case 363:
			return new CAR_0348_DAOJUN_XP1_ATS();
		case 349:
			return new CAR_0349_BAGOO_XP1_PorscheCayenne();
		case 350:
			return new CAR_0350_HAOZHENG_XP1_BmwSeries();
		case 351:
			return new CAR_0351_WC2_16_QiYaK5();
		case 352:
			return new CAR_0352_WC2_RENAULT_KaBin();
		case 353:
			return new CAR_0353_HAOZHENG_XP1_PorscheCayenne();
		case 354:
			return new CAR_0354_XP1_14SanlinSeries();
		case 355:
			return new CAR_0355_XP_QiYaK5();
		case 356:
			return new CAR_0356_DJ_BenTengB30(); 
		case 357:
			return new CAR_0357_WC2_MaiRuiBao(); 
		case 358:
			return new CAR_0358_WeiChi_XP1_BenZSmart(); 
		case 359:
			return new CAR_0359_XP1_MaiRuiBao16(); 
		case 360:
			return new CAR_0360_WC2_2012Prado(); 
		case 361:
			return new CAR_0361_JinYing_XBS_OldB70(); 
		case 362:
			return new CAR_0362_RZC3_16_QiYaK5();
		case 365:
			return new CAR_0365_AY1_JeepZYG();
		case 366:
			return new CAR_0366_WC2_16TuSheng();
		case 367:
			return new CAR_0367_XP_16TuSheng();
		case 368:
			return new CAR_0368_WC1_ZYC_HAFO_H6();
		case 369:
			return new CAR_0369_CYT_DaZhongZiDongKongTiao();
		case 370:
			return new CAR_0370_RZC_XP1_15FengFan();
		case 371:
			return new CAR_0371_BG_XP1_ZiYouGuang();
		case 372:
			return new CAR_0372_WC1_Jeep_ZiYouGuang();
		case 373:
			return new CAR_0373_RZC_XP1_ZiYouGuang();
		case 374:
			return new CAR_0374_XP1_ZiYouGuang();
		case 375:
			return new CAR_0375_SBD_WC1_ReservedCdBenTengX80();
		case 376:
			return new CAR_0376_SBD_WC1_ForeginVersionRuiFengS5();
		case 377:
			return new CAR_0377_JYKJ_XP1_16BenTengB30();
		case 378:
			return new CAR_0378_XP1_FIESTA09();
		case 379:
			return new CAR_0379_BNR_XP1_GM();
		case 380:
			return new CAR_0380_XP1_FocusKeepDVD();
		case 381:
			return new CAR_0381_AY1_ATS_SRX();
		case 382:
			return new CAR_0382_JYKJ_XP_BeiQiShengBaoX55();
		case 383:
			return new CAR_0383_JYKJ_XP_ZhongTaiDaMaiX5();
		case 384:
			return new CAR_0384_DJ_ZhongTaiDaMaiX5();
		case 385:
			return new CAR_0385_HC_XP1_PartComHonda();
		case 386:
			return new CAR_0386_Bagoo_XP1_NewBmwSeries();
		case 387:
			return new CAR_0387_DaoJun_Sp_XP1_Camry2013();
		case 388:
			return new CAR_0388_HC_OLD_9TianLai(); 
		case 389:
			return new CAR_0389_XBS_XP1_16QIYA_K5();
		case 390:
			return new CAR_0390_XBS_XP1_ZhongTaiT600();
		case 392:
			return new CAR_0392_CYT_SHUPING_CAMARY();
		case 393:
			return new CAR_0393_RZC_16_QiYaKX5();
		case 394:
			return new CAR_0394_WC_16_QiYaKX5();
		case 395:
			// Branches are tried in order, so a reservedID listed in two tests takes the first.
			// Any reservedID not listed gets the generic 395 class.
			if (reservedID == 5 || reservedID == 11 || reservedID == 19 || reservedID == 20
					|| reservedID == 31 || reservedID == 33 || reservedID == 34) {
				return new CAR_0395_WC2_GUOCHAN_Beiqi();
			} else if (reservedID == 29 || reservedID == 30 || reservedID == 35 || reservedID == 36) {
				return new CAR_0395_WC2_GUOCHAN_JietuX70();
			} if (reservedID == 2 || reservedID == 4 || reservedID == 22 || reservedID == 26) {
				return new CAR_0395_WC2_GUOCHAN_Ruifeng();
			} else if (reservedID == 0 || reservedID == 8 || reservedID == 10 || reservedID == 14 
					|| reservedID == 15 || reservedID == 25 || reservedID == 28 || reservedID == 32  
					|| reservedID == 38 || reservedID == 39 || reservedID == 40 || reservedID == 41
					|| reservedID == 42 || reservedID == 43 || reservedID == 44 ) {
				return new CAR_0395_WC2_GUOCHAN_QiRui();
			} 
			return new CAR_0395_WC2_GUOCHAN();
		case 396:
			return new CAR_0396_RZC_XP1_BeiQiShenBaoX55();
		case 397:
			return new CAR_0397_BNR_XP1_VScreen_Camry2013();
		case 398:
			if (reservedID == 5) {
				return new CAR_0398_SBD_Ford_LieYing();
			} else {
				return new CAR_0398_SBD_FYTA_DongFengFengGuang330and330();
			}
		case 399:
			return new CAR_0399_DC_WC1_DianDongChe();
		case 400:
			return new CAR_0400_FYTA_JILI_XiongMiao();
		case 401:
			return new CAR_0401_BaGoo_XP1_KeLaiSiLe();
		case 402:
			return new CAR_0402_RZC_XP1_RENAULT_KeLeiJia();
		case 403:
			return new CAR_0403_BNR_XP1_ShuPingFord();
		case 404:
			return new CAR_0404_RZC_XP1_QiRuiAiRuiZe5();
		case 405:
			return new CAR_0405_Bagoo_XP1_16Mini();
		case 406:
			if (reservedID == 1) {
				return new CAR_0406_XFY_XP1_ChangAnCsSerial();
			}
			return new CAR_0406_XFY_XP1_ZhongTaiSR7();
		case 407:
			return new CAR_0407_DaoJun_XINPU_ChuanQiGs4();
		case 408:
			if(reservedID == 1 || reservedID == 2){
				return new CAR_0408_RESERVE_ID_SHA_BUS();
			}
			// falls through
		case 409:
			// Reached by 409 and by 408 unless reservedID is 1 or 2.
			return new CAR_0409_HeChi_RuiHu5();
		case 410:
			return new CAR_0410_XBS_XP1_ACCORD2016();
		case 411:
			return new CAR_0411_WC_LANDROVER();
		case 412:
			return new CAR_0412_XP1_YearGmcSeries();
		case 413:
			return new CAR_0413_RZC_XP1_16BenTengB50();
		case 414:
			return new CAR_0414_XFY_XP1_TianLai();
		case 415:
			return new CAR_0415_WC_Haval_Coupe();
		case 416:
			return new CAR_0416_WC2_RongWeiRX5();
		case 417: 
			if(reservedID == 2) {
				return new CAR_0417_RZC_Benz_MLSeries();
			} else {
				return new CAR_0417_CYT_YaGe7();
			}
		case 418: 
			return new CAR_0418_XBS_XP1_AnKeSela_Cx4_Atenza();
		case 419: 
			return new CAR_0419_DongFeng();
		case 420:
			return new CAR_0420_WC2_ToYoTa_10_Crown();
		case 421:
			return new CAR_0421_WC_AngKeSaiLa();
		case 422: 
			return new CAR_0422_RZC_FuMeiLai();
		case 423: 
			return new CAR_0423_CYT_QiYaK3();
		case 424: 
			if(reservedID == 0) {
				return new CAR_0424_XP_KeLeiAo_Meiganna();
			} else {
				return new CAR_0424_XP_KeLeiAo();
			}
		case 425: 
			if (reservedID == 2) {
				return new CAR_0425_XFY_Volvo_XC60();
			} else if (reservedID == 3) {
				return new CAR_0425_LuZhen_Spirior();
			}
			return new CAR_0425_XFY_Honda_GuanDao();
		case 426: 
			return new CAR_0426_JINEN_MZD6();
		case 427:
			return new CAR_0427_XFY_K3();
		case 428:
			return new CAR_0428_XP_BiaoZhi206();
		case 429:
			return new CAR_0429_DJ_XP1_TOYOTA_12Crown();
		case 430:
			return new CAR_0430_WC2_TianLai03_07();
		case 431:
			return new CAR_0431_HC_PSAALL();
		case 432:
			return new CAR_0432_HC_B200();
		case 433:
			return new CAR_0433_CYT_SBL();
		case 434:
			return new CAR_0434_BG_FIAT();
		case 435:
			return new CAR_0435_HC_Megane();
		case 436:
			return new CAR_0436_HC_QIJUN();
		case 437:
			return new CAR_0437_BNR_DaZhong_GaoErFu();
		case 438:
			if (reservedID == 5) {
				return new CAR_0438_DJ_YuanJingX1();
			}
			return new CAR_0438_BNR_DaZhong();
		case 439:
			if (reservedID == 1) {
				return new CAR_0439_XP1_BNR_YuSheng_S350();
			} else if (reservedID == 2 || reservedID == 3 || reservedID == 4) {
				return new CAR_0439_KeYuan_Escort();
			} else if (reservedID == 5) {
				return new CAR_0439_DJ_DaZhong();
			} else if (reservedID == 6 || reservedID == 7) {
				return new CAR_0439_DJ_XP1_HuiTeng();
			} else if (reservedID == 8) {
				return new CAR_0439_DJ_14B70();
			} else if (reservedID == 9) {
				return new CAR_0439_DJ_14B70_H();
			} else if (reservedID == 10) {
				return new CAR_0439_OUDI_17FengJun6();
			} else if (reservedID == 11 || reservedID == 12 || (reservedID == 14) | (reservedID == 13)
						|| reservedID == 15) { 
				return new CAR_0439_OD_RZC_ZhongTaiT500();
			} else if (reservedID == 16) {
				return new CAR_0439_DJ_MAZIDA6();
			} else if (reservedID == 17) {
				return new CAR_0439_HC_DONGNANV5();
			} else if (reservedID == 18) {
				return new CAR_0439_HC_ZHONGHUA530();
			} else if (reservedID == 19 || reservedID == 58) {
				return new CAR_0439_DJ_LEXUS_ES();
			} else if (reservedID == 20) {
				return new CAR_0439_OD_17BISU_T5();
			} else if (reservedID == 21 || reservedID == 27 || reservedID == 38 || reservedID == 39
					|| reservedID == 238 || reservedID == 239 || reservedID == 108 || reservedID == 109
					|| reservedID == 116 || reservedID == 172) {
				return new CAR_0439_OUDI_HavalH9();
			} else if (reservedID == 22) {
				return new CAR_0439_DJ_08Prado_H();
			} else if (reservedID == 23) {
				return new CAR_0439_AY_BYD_SURUI();
			} else if (reservedID == 24) {
				return new CAR_0439_OD_17DongNan_v5();
			} else if (reservedID == 25) {
				return new CAR_0439_BNR_GuanZhi();
			} else if (reservedID == 26) {
				return new CAR_0439_OUDI_HavalH3();
			} else if (reservedID == 28 || reservedID == 29 || reservedID == 117 || reservedID == 118) {
				return new CAR_0439_BNR_LEXUS_ES();
			} else if (reservedID == 30 || reservedID == 193) {
				return new CAR_0439_LUZ_LandRover();
			} else if (reservedID == 31 || reservedID == 60) {
				return new CAR_0439_OD_NazhijieU7();
			} else if (reservedID == 32 || reservedID == 123) {
				return new CAR_0439_OD_MZD_ALL();
			} else if (reservedID == 33 || reservedID == 34
					|| reservedID == 35 || reservedID == 36
					|| reservedID == 115 || reservedID == 130 
					|| reservedID == 223) { 
				return new CAR_0439_RZC_XP1_ZhongTai();
			} else if (reservedID == 37 || reservedID == 51 
					|| reservedID == 133) {
				return new CAR_0439_XBS_NISSAN_TUL();
			} else if (reservedID == 40 || reservedID == 41 
					|| reservedID == 42 || reservedID == 127
					|| reservedID == 128 || reservedID == 173
					|| reservedID == 174) {
				return new CAR_0439_RZC_JiangHuai();
			} else if (reservedID == 43 || reservedID == 44 
					|| reservedID == 45 || reservedID == 46) {
				return new CAR_0439_RZC_ChangAn_All();
			} else if (reservedID == 47 || reservedID == 48 
					|| reservedID == 49 || reservedID == 50) {
				return new CAR_0439_LUZ_Lexus_IS();
			} else if (reservedID == 52 || reservedID == 95
					|| reservedID == 96 || reservedID == 98) {
				return new CAR_0439_LUZ_KaYan();
			} else if (reservedID == 53 || reservedID == 54) {
				return new CAR_0439_HC_Chrysler();
			} else if (reservedID == 55) {
				return new CAR_0439_HC_Volvo();
			} else if (reservedID == 56) {
				return new CAR_0439_XFY_Lagan();
			} else if (reservedID == 57 || reservedID == 103 || reservedID == 198) {
				return new CAR_0439_HuaChengYu_BYD_S7();
			} else if (reservedID == 59) {
				return new CAR_0439_HC_ELYSION_CD();
			} else if (reservedID == 61 ) {
				return new CAR_0439_HC_OuGeTL();
			} else if (reservedID == 62 ) {
				return new CAR_0439_XBS_09Tianlai();
			} else if (reservedID == 63 ) {
				return new CAR_0439_HC_RongWei950();
			} else if (reservedID == 64 ) {
				return new CAR_0439_BNR_ARRIZO();
			} else if (reservedID == 65 ) {
				return new CAR_0439_RZC_FengguangS560();
			} else if (reservedID == 66 ) {
				return new CAR_0439_RZC_LufengXiaoyao();
			} else if (reservedID == 67 || reservedID == 113
					|| reservedID == 114 || reservedID == 126  || reservedID == 175) {
				return new CAR_0439_RZC_CHANGAN_CX70();
			} else if (reservedID == 68 || reservedID == 69
					|| (reservedID >= 176 && reservedID <= 184)) {
				return new CAR_0439_RZC_BenzAll();
			} else if (reservedID == 70 ) {
				return new CAR_0439_RZC_AudiQ3() ;
			} else if (reservedID == 71 ) {
				return new CAR_0439_HC_08Tianlai();
			} else if (reservedID == 72 ) {
				return new CAR_0439_HC_Qiya_KaiZunK7();
			} else if (reservedID == 73 || reservedID == 74 || reservedID == 94) {
				return new CAR_0439_RZC_AddCan();
			} else if (reservedID == 75 || reservedID == 82 || reservedID == 83
					|| reservedID == 84 || reservedID == 85 || reservedID == 86 || reservedID == 87
					|| reservedID == 88 || reservedID == 89 || reservedID == 90 || reservedID == 91
					|| reservedID == 131 || reservedID == 132 || reservedID == 171) {
				return new CAR_0439_RZC_Nissan_Tuda();
			} else if (reservedID == 76 || reservedID == 77 || reservedID == 78 || reservedID == 79
					|| reservedID == 80 || reservedID == 81) {
				return new CAR_0439_XFY_SanLing_Pajieluo();
			} else if (reservedID == 92 ) {
				return new CAR_0439_RZC_InFeiNiDi_QX50();
			} else if (reservedID == 93 || reservedID == 99
					|| reservedID == 107|| reservedID == 119) {
				return new CAR_0439_HC_TianLai_GongJue();
			} else if (reservedID == 97 ) {
				return new CAR_0439_HC_14Oubao_CD();
			} else if (reservedID == 100 ) {
				return new CAR_0439_OD_BenzAll();
			} else if (reservedID == 101) {
				return new CAR_0439_Aiying_BYD_Sirui();
			} else if (reservedID == 102 ) {
				return new CAR_0439_HC_Nissan_Xiaoke();
			} else if (reservedID == 104 || reservedID == 105) {
				return new CAR_0439_HC_Ford_Ruijie();
			} else if (reservedID == 106 ) {
				return new CAR_0439_RZC_Toyato_13HuangGuan();
			} else if (reservedID == 110 ) {
				return new CAR_0439_DJ_Yage9();
			} else if (reservedID == 111 || reservedID == 112
					|| reservedID == 124 || reservedID == 125) {
				return new CAR_0439_LUZ_Toyato_All();
			} else if (reservedID == 120 ) {
				return new CAR_0439_HC_Nissan_16Tule();
			} else if (reservedID == 121 ) {
				return new CAR_0439_OD_ChangAn_CS95();
			} else if (reservedID == 122 
					|| reservedID == 162 || reservedID == 163
					|| reservedID == 164 || reservedID == 165 || reservedID == 221) {
				return new CAR_0439_BNR_Rongwei_RX5();
			} else if (reservedID == 129) {
				return new CAR_0439_RCW_MZD_Ruiyi();
			} else if (reservedID == 134) {
				return new CAR_0439_XBS_BYD_Song() ;
			} else if (reservedID == 135) {
				return new CAR_0439_CXW_Kairui_K50() ;
			} else if (reservedID == 136
					|| reservedID == 143 || reservedID == 144
					|| reservedID == 145 || reservedID == 146
					|| reservedID == 147 || reservedID == 156
					|| reservedID == 157 || reservedID == 158 || reservedID == 252) {
				return new CAR_0439_RZC_Sanlin_Yige();
			} else if (reservedID == 138 ) {
				return new CAR_0439_AIY_360() ;
			} else if (reservedID == 139 || reservedID == 245 ) {
				return new CAR_0439_OD_Opel_Adan();
			} else if (reservedID == 140 ) {
				return new CAR_0439_XBS_08Yage() ;
			} else if (reservedID == 141 ) {
				return new CAR_0439_LUZ_BinLi() ;
			} else if (reservedID == 142 ) {
				return new CAR_0439_OD_Lingmu() ;
			} else if (reservedID == 148 || reservedID == 149 || reservedID == 150 || reservedID == 151
					|| reservedID == 152 || reservedID == 153
					|| reservedID == 154) {
				return new CAR_0439_RCW_BYD_All();
			} else if (reservedID == 155 ) {
				return new CAR_0439_HC_Benc_C200() ;
			} else if (reservedID == 159 || reservedID == 160) {
				return new CAR_0439_DJ_HavalH8();
			} else if (reservedID == 161 ) {
				return new CAR_0439_HC_HuansuH3() ;
			} else if (reservedID == 166 || reservedID == 167 || reservedID == 168 ) {
				return new CAR_0439_BNR_Qichen_All();
			} else if (reservedID == 169 || reservedID == 249 || reservedID == 250) {
				return new CAR_0439_BNR_Haval_H6();
			} else if (reservedID == 170 ) {
				return new CAR_0439_BNR_NISSAN_TUL() ;
			} else if (reservedID == 185 || reservedID == 186 ||
					reservedID == 187 || reservedID == 188 || reservedID == 189
					|| reservedID == 190 || reservedID == 191 || reservedID == 192) {
				return new CAR_0439_XP1_SUBURU();
			} else if (reservedID == 194 ) {
				return new CAR_0439_LUZ_Infinit_Fx35() ;	 
			} else if (reservedID == 195 || reservedID == 196) {
				return new CAR_0439_Daojun_XP1_TianLai();
			} else if (reservedID == 197 ) {
				return new CAR_0439_Daojun_Kayan() ;	 
			} else if (reservedID >= 199 && reservedID <= 206) {
				return new CAR_0439_OD_Ford_FALCON();
			} else if (reservedID == 207 ) {
				return new CAR_0439_LUZ_Nissan_GTR() ;	 
			} else if (reservedID == 208 || reservedID == 209 || reservedID == 210 || reservedID == 211) {
				return new CAR_0439_XFY_Keleiao();
			} else if (reservedID == 212 || reservedID == 240 || reservedID == 241) {
				return new CAR_0439_RZC_SWM();
			} else if (reservedID == 213 || reservedID == 214 ) {
				return new CAR_0439_DJ_Rongwei_i5();
			} else if (reservedID == 215 || reservedID == 216 || reservedID == 217
					|| reservedID == 218 || reservedID == 219) {
				return new CAR_0439_OUDI_Beiqi_Diandong();
			} else if (reservedID == 220 ) {
				return new CAR_0439_DJ_BYD_M6();
			} else if (reservedID == 222 ) {
				return new CAR_0439_DJ_Siyu();
			} else if (reservedID >= 224 && reservedID <= 232) {
				return new CAR_0439_RZC_MZD_ALL();
			} else if (reservedID == 233) {
				return new CAR_0439_LUZ_BMW_Mini();
			} else if (reservedID == 234 ) {
				return new CAR_0439_HC_Ford_Explorer();
			} else if (reservedID == 235 || reservedID == 236 ) {
				return new CAR_0439_XC_Xiandai_Suolantuo();
			} else if (reservedID == 237 ) {
				return new CAR_0439_XC_Feiyate_Feiyue();
			} else if (reservedID == 242 || reservedID == 243 || reservedID == 244) {
				return new CAR_0439_DJ_QiRui();
			} else if(reservedID == 246) {
				return new CAR_0439_HC_GM_Gl8_Old();
			} else if(reservedID == 247) {
				return new CAR_0439_LZ_BMW_E46();
			} else if(reservedID == 248) {
				return new CAR_0439_XP_ISUZU_DMAX();
			} else if(reservedID == 251) {
				return new CAR_0439_OD_Foton_Tunland();
			} else if(reservedID == 253) {
				return new CAR_0439_OD_Audi_A6();
			} else if(reservedID == 254) {
				return new CAR_0439_OD_BMW_NBT_EVO();
			} 
			// The same generic class is also the default for 452, 453 and 454.
			return new CAR_0439_XP1();
		case 442:
			if (reservedID == 1) {
				return new CAR_0442_KSW_AUDI_Q5();
			}
			// reservedID 2 to 8 share one class; 11 and the range 14 to 21 share another below.
			if (reservedID >= 2 && reservedID <= 8) {
				return new CAR_0442_WC1_Nissan_All();
			}
			if (reservedID == 9) {
				return new CAR_0442_WC2_LieBao_Black();
			}
			if (reservedID == 10) {
				return new CAR_0442_WC1_Qirui_Ruihu5_SBD();
			}
			if (reservedID == 11 || (reservedID >= 14 && reservedID <= 21)) {
				return new CAR_0442_WC1_Audi_A3_Old();
			}
			if (reservedID == 12) {
				return new CAR_0442_WC1_BMW_3();
			}
			if (reservedID == 13) {
				return new CAR_0442_WC_All_Panel_Button();
			}
			// Default for 442 when reservedID is 0 or not covered by the tests above.
			return new CAR_0442_CHEKU_ATS();
		case 443:
			// For 443 several tests share a class, and order settles overlaps: reservedID 107 is
			// caught by this first test.
			if (reservedID == 0 || reservedID == 107 || (reservedID >= 133 && reservedID <= 141)
					|| reservedID == 219 || reservedID == 220 || reservedID == 226 || reservedID == 227) {
				return new CAR_0443_WC2_OULANDE();
			}
			if (reservedID == 2) {
				return new CAR_0443_WC2_KangDi();
			}
			if (reservedID == 3 || reservedID == 108) {
				return new CAR_0443_WC_12ELYSION();
			}
			if (reservedID == 4) {
				return new CAR_0443_WC_18FENGGUANG_S560();
			}
			if (reservedID == 5) {
				return new CAR_0443_WC_YINGLANG_LOW();
			}
			if ((reservedID >= 6 && reservedID <= 16) || reservedID == 233 || reservedID == 234
					|| reservedID == 239) {
				return new CAR_0443_WC2_MAZD_ALL();
			}
			if (reservedID == 17 || (reservedID >= 86 && reservedID <= 89)) {
				return new CAR_0443_WC2_JiangHuai_IEV6E();
			}
			if (reservedID == 18 || reservedID == 72 || reservedID == 75) {
				return new CAR_0443_WC2_08_12Tianlai();
			}
			if (reservedID == 19 || reservedID == 54 || reservedID == 217 || reservedID == 218) {
				return new CAR_0443_WC2_Benz_Metris();
			}
			if (reservedID == 20) {
				return new CAR_0443_WC2_Jili_GC7();
			}
			if (reservedID == 21 || reservedID == 22 || reservedID == 24) {
				return new CAR_0443_WC2_TOYOTA_09HG();
			}
			if (reservedID == 23 || (reservedID >= 62 && reservedID <= 66) || reservedID == 70
					|| reservedID == 81 || reservedID == 93 || reservedID == 109 || reservedID == 110
					|| reservedID == 132 || reservedID == 232) {
				return new CAR_0443_WC2_YingFeiNiDi_GX50();
			}
			if (reservedID == 25 || reservedID == 27 || reservedID == 28 || (reservedID >= 67 && reservedID <= 69)
					|| reservedID == 90 || reservedID == 91 || (reservedID >= 94 && reservedID <= 97)
					|| reservedID == 231 || reservedID == 237 || reservedID == 238) {
				return new CAR_0443_WC2_19Foucs();
			}
			if (reservedID == 26 || reservedID == 119) {
				return new CAR_0443_WC2_Nissan_Ruiqi6();
			}
			if (reservedID == 29) {
				return new CAR_0443_WC2_08_12Tianlai_Gongjue();
			}
			if (reservedID >= 30 && reservedID <= 53 || reservedID == 59 || reservedID == 98
					|| reservedID == 99 || (reservedID >= 152 && reservedID <= 155) || reservedID == 221
					|| reservedID == 222 || reservedID == 230) {
				return new CAR_0443_WC_Xiandai_All();
			}
			if (reservedID == 55 || reservedID == 56 || reservedID == 57 || reservedID == 60
					|| reservedID == 61 || reservedID == 73 || reservedID == 74 || reservedID == 84
					|| reservedID == 100 || reservedID == 101 || reservedID == 104
					|| (reservedID >= 120 && reservedID <= 130) || (reservedID >= 185 && reservedID <= 207)
					|| reservedID == 215) {
				return new CAR_0443_WC2_Feiyate_All();
			}
			if (reservedID == 58) {
				return new CAR_0443_WC2_Nazhijie_U6();
			}
			if (reservedID == 71) {
				return new CAR_0443_WC2_WeiChai();
			}
			if ((reservedID >= 76 && reservedID <= 79) || reservedID == 85 || reservedID == 102
					|| reservedID == 103 || reservedID == 235 || reservedID == 236
					|| (reservedID >= 240 && reservedID <= 250)) {
				return new CAR_0443_WC2_Ford_Lincoin_All();
			}
			if (reservedID == 80) {
				return new CAR_0443_WC2_OBD_360();
			}
			if (reservedID == 82 || reservedID == 83 || (reservedID >= 182 && reservedID <= 184)) {
				return new CAR_0443_WC2_TATA_All();
			}
			if (reservedID == 92 || (reservedID >= 147 && reservedID <= 151)) {
				return new CAR_0443_WC2_MHD_SCORPIO();
			}
			if (reservedID == 105) {
				return new CAR_0443_WC2_SAAB();
			}
			if (reservedID == 106) {
				return new CAR_0443_WC2_UAZ_Patriot();
			}
			if (reservedID == 107) {
				return new CAR_0443_WC2_OULANDE();
			}
			if ((reservedID >= 111 && reservedID <= 116) || (reservedID >= 159 && reservedID <= 176)) {
				return new CAR_0443_WC2_Opel_Old();
			}
			if (reservedID == 117 || reservedID == 118) {
				return new CAR_0443_WY_BBA_All();
			}
			if (reservedID == 131) {
				return new CAR_0443_WC2_ISUZU();
			}
			if ((reservedID >= 142 && reservedID <= 146) || (reservedID >= 251 && reservedID <= 254)) {
				return new CAR_0443_WC2_Proton_All();
			}
			if (reservedID == 156 || reservedID == 157 || reservedID == 158) {
				return new CAR_0443_WC2_Perodua_All();
			}
			if (reservedID >= 177 && reservedID <= 181) {
				return new CAR_0443_WC2_Suzuki_All();
			}
			if (reservedID >= 208 && reservedID <= 214) {
				return new CAR_0443_WC2_Jili_All();
			}
			if (reservedID == 223 || reservedID == 224 || reservedID == 225) {
				return new CAR_0443_WC2_LeepMotor_All();
			}
			if (reservedID == 228 || reservedID == 229) {
				return new CAR_0443_WC2_Suburu_All();
			}
			// Default for any 443 reservedID that no test lists.
			return new CAR_0443_WC2_OULANDE();
		case 444:
			// 444 reuses 443's classes for most variants and adds a few of its own.
			if (reservedID == 0 || reservedID == 1 || reservedID == 2) {
				return new CAR_0443_WC2_Perodua_All();
			}
			if (reservedID == 3 || reservedID == 4 || reservedID == 11 || (reservedID >= 13 && reservedID <= 20)
					|| reservedID == 28 || reservedID == 29 || reservedID == 42 || reservedID == 47
					|| reservedID == 50) {
				return new CAR_0443_WC2_Nissan_Ruiqi6();
			}
			if (reservedID == 5 || reservedID == 6 || (reservedID >= 30 && reservedID <= 37)
					|| reservedID == 45 || reservedID == 46 || reservedID == 49
					|| (reservedID >= 51 && reservedID <= 54) || reservedID == 56 || reservedID == 57
					|| reservedID == 61 || reservedID == 62 || reservedID == 109
					|| (reservedID >= 114 && reservedID <= 117) || (reservedID >= 183 && reservedID <= 226)
					|| (reservedID >= 228 && reservedID <= 241) || (reservedID >= 243 && reservedID <= 254)) {
				return new CAR_0443_WC_Xiandai_All();
			}
			if (reservedID == 7 || reservedID == 84 || reservedID == 85 || reservedID == 86) {
				return new CAR_0444_WC2_Wuling_All();
			}
			if (reservedID == 8 || reservedID == 9 || reservedID == 10 || reservedID == 43
					|| reservedID == 93 || reservedID == 99 || reservedID == 106 || reservedID == 108) {
				return new CAR_0443_WY_BBA_All();
			}
			if (reservedID == 12) {
				return new CAR_0444_WC2_DAIHATSU_All();
			}
			if (reservedID >= 21 && reservedID <= 26) {
				return new CAR_0444_WC2_IKCO_All();
			}
			if (reservedID == 27) {
				return new CAR_0444_WC2_Changfeng_CS9();
			}
			if (reservedID == 38 || reservedID == 39 || reservedID == 40) {
				return new CAR_0444_WC_Volvo_All();
			}
			if (reservedID == 41) {
				return new CAR_0443_WC2_Ford_Lincoin_All();
			}
			if (reservedID == 44) {
				return new CAR_0443_WC2_Perodua_All();
			}
			if (reservedID == 48 || reservedID == 64) {
				return new CAR_0443_WC2_YingFeiNiDi_GX50();
			}
			if (reservedID == 55 || reservedID == 87) {
				return new CAR_0444_WC2_Hongqi_H7();
			}
			if (reservedID == 58 || reservedID == 59) {
				return new CAR_0443_WC2_MHD_SCORPIO();
			}
			if (reservedID == 60) {
				return new CAR_0443_WC2_Suzuki_All();
			}
			if (reservedID == 63) {
				return new CAR_0444_WC2_Vinfast_All();
			}
			if (reservedID == 65) {
				return new CAR_0444_WC2_Porsche_All();
			}
			if (reservedID == 66) {
				return new CAR_0444_WC2_Iveco_All();
			}
			if (reservedID >= 67 && reservedID <= 70) {
				return new CAR_0443_WC2_JiangHuai_IEV6E();
			}
			if ((reservedID >= 71 && reservedID <= 82) || (reservedID >= 102 && reservedID <= 105)
					|| (reservedID >= 156 && reservedID <= 182)) {
				return new CAR_0443_WC2_Feiyate_All();
			}
			if (reservedID == 83 || reservedID == 88) {
				return new CAR_0443_WC2_Proton_All();
			}
			if (reservedID >= 89 && reservedID <= 92) {
				return new CAR_0443_WC2_Suburu_All();
			}
			if (reservedID == 94 || reservedID == 95 || reservedID == 96) {
				return new CAR_0444_WC2_BMW_BMP004();
			}
			if (reservedID == 97 || reservedID == 98 || reservedID == 100) {
				return new CAR_0443_WC2_OULANDE();
			}
			if (reservedID == 101) {
				return new CAR_0444_WC2_Beiqi_Zhixing();
			}
			if (reservedID == 107) {
				return new CAR_0444_HCX_Screen_All();
			}
			if (reservedID == 110) {
				return new CAR_0443_WC2_UAZ_Patriot();
			}
			if (reservedID == 111 || reservedID == 112 || reservedID == 113
					|| (reservedID >= 118 && reservedID <= 155)) {
				return new CAR_0443_WC2_Ford_Lincoin_All();
			}
			// no match: continues with the 446 lookup
			// falls through
		case 446:
			// Reached by 446 and by any 444 reservedID that none of its tests matched, so 446's
			// tests apply to those 444 values too.
			if (reservedID == 1 || reservedID == 2 || reservedID == 3 || reservedID == 20 || reservedID == 41) {
				return new CAR_0443_WC_Xiandai_All();
			}
			if (reservedID == 4 || reservedID == 5 || reservedID == 6 || reservedID == 10 || reservedID == 14
					|| reservedID == 21 || reservedID == 26 || reservedID == 27 || reservedID == 28
					|| reservedID == 42 || reservedID == 43) {
				return new CAR_0443_WC2_Nissan_Ruiqi6();
			}
			if (reservedID == 7 || reservedID == 8 || reservedID == 18 || reservedID == 19) {
				return new CAR_0443_WC2_Proton_All();
			}
			if (reservedID == 9) {
				return new CAR_0443_WC2_JiangHuai_IEV6E();
			}
			if (reservedID == 11 || reservedID == 12) {
				return new CAR_0446_WC2_Futon_All();
			}
			if (reservedID == 13) {
				return new CAR_0443_WC2_UAZ_Patriot();
			}
			if (reservedID == 15 || reservedID == 16 || reservedID == 17 || reservedID == 22
					|| reservedID == 23 || reservedID == 24 || reservedID == 25) {
				return new CAR_0444_HCX_Screen_All();
			}
			if (reservedID >= 29 && reservedID <= 39) {
				return new CAR_0443_WY_BBA_All();
			}
			if (reservedID == 40) {
				return new CAR_0446_WC2_Jinlong_C9();
			}
			if (reservedID == 44 || reservedID == 45 || reservedID == 46) {
				return new CAR_0443_WC2_Ford_Lincoin_All();
			}
			if (reservedID == 47) {
				return new CAR_0443_WC2_Suzuki_All();
			}
			if (reservedID == 48) {
				return new CAR_0443_WC2_Perodua_All();
			}
			// falls through
		case 445:
			// Reached by 445 and by the 444 and 446 chain; reservedID 1 is the only value tested
			// here.
			if (reservedID == 1) {
				return new CAR_0445_WC_RZC1_HaiMaM3S7();
			}
			// falls through
		case 447:
			// End of the chain that starts at 444, 446 or 445: any reservedID those cases do not
			// list gets this class.
			return new CAR_0447_OD_RZC3_19TuSheng();
		case 448:
			// 448 with reservedID 0 gets one class, and every other reservedID the other.
			if (reservedID == 0) {
				return new CAR_0448_LZ_BMW_CarUi();
			}
			return new CAR_0448_ZX_MZD_CarUi();
		case 449:
			return new CAR_0449_KQ_Toyota_Avm();
		case 450:
			return new CAR_0450_ZHTD_BMW_CarUi();
		case 452:
			if (reservedID == 1) {
				return new CAR_0439_HC_TianLai_GongJue();
			}
			if (reservedID == 2 || reservedID == 3 || (reservedID >= 42 && reservedID <= 47)) {
				return new CAR_0452_Baogu_Renault();
			}
			if (reservedID == 4 || reservedID == 5 || reservedID == 6 || reservedID == 21
					|| reservedID == 60 || reservedID == 72 || reservedID == 73 || reservedID == 168
					|| reservedID == 175) {
				return new CAR_0439_RZC_CHANGAN_CX70();
			}
			if (reservedID == 7 || reservedID == 8 || reservedID == 9) {
				return new CAR_0452_Oudi_Dongnan_all();
			}
			if (reservedID == 10 || reservedID == 11 || reservedID == 145 || reservedID == 146) {
				return new CAR_0452_Oudi_JiangHuaiRuiFengS7();
			}
			if (reservedID == 12 || reservedID == 13 || reservedID == 16 || reservedID == 33
					|| reservedID == 85 || reservedID == 209) {
				return new CAR_0439_RZC_XP1_ZhongTai();
			}
			if (reservedID == 14 || reservedID == 15 || (reservedID >= 81 && reservedID <= 84)) {
				return new CAR_0439_LUZ_Lexus_IS();
			}
			if (reservedID == 17 || reservedID == 18) {
				return new CAR_0452_XFY_PSA_3008();
			}
			if (reservedID == 19) {
				return new CAR_0439_RZC_Toyato_13HuangGuan();
			}
			if (reservedID == 20 || reservedID == 32) {
				return new CAR_0452_XFY_SUBARU();
			}
			if (reservedID == 22) {
				return new CAR_0439_LUZ_BinLi();
			}
			if (reservedID == 23) {
				return new CAR_0452_OD_Qirui_KaiyiX3();
			}
			if ((reservedID >= 24 && reservedID <= 31) || reservedID == 61 || reservedID == 62
					|| reservedID == 63 || reservedID == 77 || reservedID == 78) {
				return new CAR_0452_XinCheng_Infiniti_All();
			}
			if (reservedID == 34 || reservedID == 35 || reservedID == 36) {
				return new CAR_0452_XP_KeLeiAo_Meiganna();
			}
			if (reservedID == 37) {
				return new CAR_0452_XZM_Guijihe();
			}
			if (reservedID == 38) {
				return new CAR_0452_OD_Cadillac_Escalade();
			}
			if (reservedID == 39) {
				return new CAR_0439_HC_Nissan_Xiaoke();
			}
			if (reservedID == 40) {
				return new CAR_0452_XC_Nissan_16Tule();
			}
			if (reservedID == 41) {
				return new CAR_0452_Mixun_Liebao_CS9();
			}
			if (reservedID == 48 || reservedID == 49) {
				return new CAR_0452_OD_Ferrari();
			}
			if (reservedID == 50 || reservedID == 51) {
				return new CAR_0452_ZH_Renault_SteerKey();
			}
			if (reservedID == 52 || reservedID == 53) {
				return new CAR_0452_RZC_Bisu_T5();
			}
			if (reservedID == 54) {
				return new CAR_0439_RZC_XP1_ZhongTai();
			}
			if (reservedID == 55 || reservedID == 96 || reservedID == 97 || reservedID == 188) {
				return new CAR_0439_XBS_08Yage();
			}
			if (reservedID == 56 || reservedID == 105 || reservedID == 106 || reservedID == 107
					|| reservedID == 195 || reservedID == 202 || reservedID == 240) {
				return new CAR_0452_LZ_Jaguar_XK();
			}
			if (reservedID == 57) {
				return new CAR_0452_OD_Weichai_U70();
			}
			if (reservedID == 58 || reservedID == 140 || reservedID == 157) {
				return new CAR_0452_RZC_2014Aodesai();
			}
			if (reservedID == 59) {
				return new CAR_0452_OD_BMW_Mini();
			}
			if (reservedID >= 64 && reservedID <= 71) {
				return new CAR_0452_OD_BMW_X1();
			}
			if (reservedID == 74 || reservedID == 123 || reservedID == 124 || reservedID == 236
					|| reservedID == 237) {
				return new CAR_0452_RZC_Volvo_XC60();
			}
			if (reservedID == 75 || reservedID == 92) {
				return new CAR_0452_LZ_Jaguar_XF();
			}
			if (reservedID == 76) {
				return new CAR_0452_DJ_Dodge_JCUV();
			}
			if (reservedID == 79) {
				return new CAR_0452_OD_Porsche_All();
			}
			if (reservedID == 80) {
				return new CAR_0452_OD_Hummer_All();
			}
			if (reservedID == 86) {
				return new CAR_0452_OD_Nissan_QUEST();
			}
			if (reservedID == 87 || reservedID == 89 || reservedID == 158) {
				return new CAR_0452_OD_ChangfengLiebao_CS9();
			}
			if (reservedID == 88) {
				return new CAR_0452_CYT_Hyundai_VERACRUZ();
			}
			if (reservedID == 90) {
				return new CAR_0452_LUZ_TATA_ALL();
			}
			if (reservedID == 91) {
				return new CAR_0452_ZH_PAJERO();
			}
			if (reservedID == 93) {
				return new CAR_0452_OD_Nissan_Tule();
			}
			if (reservedID == 94) {
				return new CAR_0452_OD_Zhonghua_V6();
			}
			if (reservedID == 95) {
				return new CAR_0439_XC_Feiyate_Feiyue();
			}
			if (reservedID >= 98 && reservedID <= 102) {
				return new CAR_0439_HC_Ford_Explorer();
			}
			if (reservedID == 103) {
				return new CAR_0452_OD_CAPTIVA_GM();
			}
			if (reservedID == 104 || reservedID == 189 || reservedID == 190) {
				return new CAR_0452_OD_Zotye_T700();
			}
			if (reservedID == 108) {
				return new CAR_0452_LZ_Subaru_TRIBECA();
			}
			if (reservedID == 109) {
				return new CAR_0452_XBS_Nissan_Cedric();
			}
			if (reservedID == 110) {
				return new CAR_0452_RZC_Subaru();
			}
			if (reservedID == 111 || reservedID == 126 || reservedID == 186 || reservedID == 196
					|| reservedID == 206 || reservedID == 207) {
				return new CAR_0439_RZC_BenzAll();
			}
			if (reservedID == 112) {
				return new CAR_0452_ZH_Toyota_PREVIA();
			}
			if (reservedID == 113) {
				return new CAR_0452_RZC_Iveco_Olson();
			}
			if (reservedID == 114 || reservedID == 115) {
				return new CAR_0452_XC_GM_Rongwei_All();
			}
			if (reservedID == 116) {
				return new CAR_0452_OD_HZ_Nezha();
			}
			if (reservedID == 117 || reservedID == 118) {
				return new CAR_0452_TD_Nissan_All();
			}
			if (reservedID == 119) {
				return new CAR_0452_OD_LandRover_FreeLander();
			}
			if (reservedID == 120) {
				return new CAR_0452_LZ_OUBao_Andela();
			}
			if (reservedID == 121) {
				return new CAR_0452_OD_Lamborghini();
			}
			if (reservedID == 122 || reservedID == 208 || reservedID == 252) {
				return new CAR_0452_LZ_Volvo();
			}
			if (reservedID == 125) {
				return new CAR_0452_OD_Volvo();
			}
			if (reservedID == 127 || reservedID == 128 || reservedID == 234 || reservedID == 235) {
				return new CAR_0452_OD_Huachen_SWM();
			}
			if (reservedID == 129 || reservedID == 141) {
				return new CAR_0452_OD_Ford_PRO();
			}
			if (reservedID == 130 || reservedID == 131 || (reservedID >= 220 && reservedID <= 223)) {
				return new CAR_0452_XC_Lexus();
			}
			if (reservedID == 132 || (reservedID >= 246 && reservedID <= 251)) {
				return new CAR_0439_OUDI_HavalH9();
			}
			if (reservedID == 133) {
				return new CAR_0452_XC_Nissan_Tule_CD();
			}
			if (reservedID == 134) {
				return new CAR_0452_Bagu_360Guiji();
			}
			if (reservedID == 135) {
				return new CAR_0452_ZH_Toyota_Proace();
			}
			if (reservedID == 136 || reservedID == 137) {
				return new CAR_0452_Tangdu_Toyota_All();
			}
			if (reservedID == 138 || reservedID == 139) {
				return new CAR_0452_DJ_Ford_All();
			}
			if (reservedID == 142 || reservedID == 143 || reservedID == 144 || reservedID == 169
					|| reservedID == 170 || reservedID == 171) {
				return new CAR_0452_LZ_Audi_All();
			}
			if (reservedID >= 147 && reservedID <= 156) {
				return new CAR_0452_KYC_Sanlin_All();
			}
			if (reservedID == 159) {
				return new CAR_0452_DJ_Jianghuai_Sihao();
			}
			if (reservedID == 160) {
				return new CAR_0452_OD_Jiangling_TAGA();
			}
			if (reservedID == 161) {
				return new CAR_0452_LZ_Nissan_Fuga();
			}
			if (reservedID >= 162 && reservedID <= 165) {
				return new CAR_0452_KYC_Zhonghua_All();
			}
			if (reservedID == 166 || reservedID == 167) {
				return new CAR_0439_RZC_JiangHuai();
			}
			if (reservedID == 172) {
				return new CAR_0452_DJ_Guanzhi_All();
			}
			if (reservedID == 173) {
				return new CAR_0439_RZC_SWM();
			}
			if (reservedID == 174 || reservedID == 215) {
				return new CAR_0452_LZ_Ford_Mustang();
			}
			if (reservedID == 176) {
				return new CAR_0439_OD_NazhijieU7();
			}
			if (reservedID == 177 || reservedID == 178) {
				return new CAR_0452_XP_BWM_E39();
			}
			if ((reservedID >= 179 && reservedID <= 182) || reservedID == 212) {
				return new CAR_0452_PA_Nissan_All();
			}
			if (reservedID == 183) {
				return new CAR_0452_TZY_UAZ_Patriot();
			}
			if (reservedID == 184) {
				return new CAR_0452_OD_Fengye_80V();
			}
			if (reservedID == 185) {
				return new CAR_0452_OD_Hongqi_H7();
			}
			if (reservedID == 187) {
				return new CAR_0452_LZ_Maserati();
			}
			if (reservedID == 191) {
				return new CAR_0452_OD_Qirui_Xiaomayi();
			}
			if (reservedID == 192) {
				return new CAR_0452_OD_Ford_Navigator();
			}
			if (reservedID == 193 || reservedID == 194) {
				return new CAR_0439_LUZ_Toyato_All();
			}
			if (reservedID == 197 || reservedID == 198 || reservedID == 199) {
				return new CAR_0452_XC_Honda_Acura();
			}
			if (reservedID == 200 || reservedID == 201) {
				return new CAR_0452_OD_LeTin_Mangguo();
			}
			if (reservedID == 203 || reservedID == 204) {
				return new CAR_0452_XP_Fiat_All();
			}
			if (reservedID == 205) {
				return new CAR_0452_LZ_Benz_Smart();
			}
			if (reservedID == 210) {
				return new CAR_0452_OD_ChangCheng_Fengjun5();
			}
			if (reservedID == 211) {
				return new CAR_0439_LZ_BMW_E46();
			}
			if (reservedID == 213 || reservedID == 214) {
				return new CAR_0452_CYT_Toyota_Tundra();
			}
			if (reservedID == 216) {
				return new CAR_0452_OD_Changchang_Oula();
			}
			if (reservedID == 217 || reservedID == 218 || reservedID == 219) {
				return new CAR_0452_KYC_Toyota_All();
			}
			if (reservedID == 224) {
				return new CAR_0452_XP_ZH_Ford_All();
			}
			if (reservedID == 225) {
				return new CAR_0452_Daojun_Toyota_PREVIA();
			}
			if (reservedID >= 226 && reservedID <= 233) {
				return new CAR_0452_LZ_Audi_Q5_All();
			}
			if (reservedID == 238) {
				return new CAR_0452_PA_Ford_F150();
			}
			if (reservedID == 239) {
				return new CAR_0452_OD_Weima_E5();
			}
			if (reservedID >= 241 && reservedID <= 245) {
				return new CAR_0439_DJ_HavalH8();
			}
			if (reservedID == 253 || reservedID == 254) {
				return new CAR_0452_OD_Weima_E5();
			}
			return new CAR_0439_XP1();
		case 453:
			if (reservedID == 1 || reservedID == 2) {
				return new CAR_0452_TD_Nissan_All();
			}
			if (reservedID == 3 || reservedID == 132) {
				return new CAR_0452_OD_Chuangwei_ET5();
			}
			if (reservedID >= 4 && reservedID <= 7) {
				return new CAR_0439_LZ_BMW_E46();
			}
			if (reservedID == 8) {
				return new CAR_0439_BNR_GuanZhi();
			}
			if (reservedID == 9) {
				return new CAR_0439_RZC_Sanlin_Yige();
			}
			if (reservedID == 10) {
				return new CAR_0453_LZ_Changcheng_POER();
			}
			if (reservedID == 11 || reservedID == 87 || reservedID == 88) {
				return new CAR_0452_PA_Ford_F150();
			}
			if (reservedID == 12) {
				return new CAR_0452_OD_Futon_Lion();
			}
			if (reservedID == 13) {
				return new CAR_0453_RZC_SsangYong();
			}
			if (reservedID == 14 || reservedID == 193) {
				return new CAR_0453_OD_JMC_New_Energy();
			}
			if (reservedID == 15) {
				return new CAR_0453_OD_UAZ_All();
			}
			if (reservedID == 16) {
				return new CAR_0453_OD_Bent_NAT_Energy();
			}
			if (reservedID == 17 || reservedID == 18 || reservedID == 136 || reservedID == 137
					|| reservedID == 147 || reservedID == 148) {
				return new CAR_0439_LUZ_Lexus_IS();
			}
			if (reservedID == 19 || reservedID == 20) {
				return new CAR_0453_OD_Dongfeng_Energy();
			}
			if (reservedID == 21) {
				return new CAR_0453_LZ_AstonMartin_SP();
			}
			if (reservedID == 22) {
				return new CAR_0439_HC_TianLai_GongJue();
			}
			if (reservedID == 23) {
				return new CAR_0453_LZ_BMW_15Mini();
			}
			if (reservedID == 24) {
				return new CAR_0453_LZ_Nissan_QRV();
			}
			if (reservedID == 25) {
				return new CAR_0452_RZC_2014Aodesai();
			}
			if (reservedID == 26 || reservedID == 138 || reservedID == 139) {
				return new CAR_0453_RZC_Hongqi_2020H5();
			}
			if (reservedID == 27 || reservedID == 28) {
				return new CAR_0452_OD_Ford_PRO();
			}
			if ((reservedID >= 29 && reservedID <= 32) || (reservedID >= 65 && reservedID <= 71)
					|| (reservedID >= 200 && reservedID <= 203)) {
				return new CAR_0452_XP_ZH_Ford_All();
			}
			if (reservedID == 33 || reservedID == 34 || reservedID == 35) {
				return new CAR_0453_LZ_GM_All();
			}
			if (reservedID == 36) {
				return new CAR_0453_LZ_Benz_C200();
			}
			if (reservedID == 37 || reservedID == 38 || reservedID == 129 || reservedID == 245) {
				return new CAR_0452_OD_Fengye_80V();
			}
			if (reservedID == 39) {
				return new CAR_0453_LZ_Ferrari_430();
			}
			if (reservedID == 40) {
				return new CAR_0453_LZ_Bentley_Bentayga();
			}
			if (reservedID == 41 || reservedID == 42) {
				return new CAR_0453_LZ_Nissan_03Teana();
			}
			if (reservedID == 43 || reservedID == 44 || reservedID == 46 || reservedID == 47) {
				return new CAR_0453_OD_Jianghuai_JiayueA5();
			}
			if (reservedID == 45 || reservedID == 48) {
				return new CAR_0452_OD_Weima_E5();
			}
			if (reservedID == 49 || reservedID == 50 || reservedID == 51) {
				return new CAR_0439_RZC_MZD_ALL();
			}
			if (reservedID == 52 || reservedID == 53 || reservedID == 54) {
				return new CAR_0439_RZC_CHANGAN_CX70();
			}
			if (reservedID >= 55 && reservedID <= 61) {
				return new CAR_0452_DJ_Dodge_JCUV();
			}
			if (reservedID == 62 || reservedID == 63 || reservedID == 64) {
				return new CAR_0453_XP_Audi_A3();
			}
			if (reservedID == 72) {
				return new CAR_0453_BG_Toyota_Alpha();
			}
			if (reservedID == 73 || reservedID == 91) {
				return new CAR_0439_RZC_SWM();
			}
			if (reservedID == 74 || reservedID == 196 || reservedID == 197) {
				return new CAR_0453_OD_Beiqi_BJ80();
			}
			if (reservedID == 75 || reservedID == 76) {
				return new CAR_0453_RZC_Mclaren_All();
			}
			if (reservedID == 77) {
				return new CAR_0453_LZ_Volvo_XC90();
			}
			if (reservedID == 78) {
				return new CAR_0453_LZ_BBA_All();
			}
			if (reservedID == 79 || reservedID == 80 || reservedID == 124 || reservedID == 125) {
				return new CAR_0439_LUZ_Toyato_All();
			}
			if (reservedID >= 81 && reservedID <= 84) {
				return new CAR_0453_LUZ_Nissan_Infiniti();
			}
			if (reservedID == 85 || reservedID == 86) {
				return new CAR_0453_LZ_Maserati_300C();
			}
			if (reservedID == 89 || reservedID == 90) {
				return new CAR_0439_Daojun_XP1_TianLai();
			}
			if (reservedID == 92 || reservedID == 93) {
				return new CAR_0439_RZC_JiangHuai();
			}
			if (reservedID == 94) {
				return new CAR_0453_RZC_Landrover_Discovery_19();
			}
			if (reservedID == 95) {
				return new CAR_0453_OD_Weima_EX5();
			}
			if (reservedID == 96 || reservedID == 127) {
				return new CAR_0453_OD_Zhidou_All();
			}
			if (reservedID >= 97 && reservedID <= 120) {
				return new CAR_0452_KYC_Toyota_All();
			}
			if (reservedID == 121) {
				return new CAR_0453_LZ_ALFA_ROMEO();
			}
			if (reservedID == 122) {
				return new CAR_0453_LZ_Ferrari_F12();
			}
			if (reservedID == 123) {
				return new CAR_0439_HuaChengYu_BYD_S7();
			}
			if (reservedID == 126) {
				return new CAR_0453_XP_Opel_New();
			}
			if (reservedID == 128) {
				return new CAR_0452_OD_Ford_PRO();
			}
			if (reservedID == 130 || reservedID == 199) {
				return new CAR_0439_RCW_BYD_All();
			}
			if (reservedID == 131) {
				return new CAR_0453_LUZ_Bentley_Mulsanne();
			}
			if (reservedID == 133) {
				return new CAR_0453_XC_Benz_Smart();
			}
			if (reservedID == 134 || reservedID == 135) {
				return new CAR_0453_LZ_Jili_Boyue();
			}
			if (reservedID == 140 || reservedID == 141 || reservedID == 142) {
				return new CAR_0453_LUZ_LandRover_Keep();
			}
			if (reservedID >= 143 && reservedID <= 146) {
				return new CAR_0453_Tangdu_Honda_All();
			}
			if (reservedID >= 149 && reservedID <= 189) {
				return new CAR_0452_Tangdu_Toyota_All();
			}
			if (reservedID == 190) {
				return new CAR_0452_XC_Honda_Acura();
			}
			if (reservedID == 191 || reservedID == 192) {
				return new CAR_0453_LZ_Toyota_Vios();
			}
			if (reservedID == 194) {
				return new CAR_0453_OD_Dongfeng_Chenglong_H7();
			}
			if (reservedID == 195) {
				return new CAR_0453_OD_Jianghuai_Chaoyue();
			}
			if (reservedID == 198) {
				return new CAR_0453_OD_Renault_KOLEOS();
			}
			if (reservedID >= 204 && reservedID <= 236) {
				return new CAR_0453_TD_LandRover_All();
			}
			if (reservedID == 237 || reservedID == 238 || reservedID == 239) {
				return new CAR_0453_LZ_Nisaan_Teana_08();
			}
			if (reservedID == 240 || reservedID == 241) {
				return new CAR_0453_LZ_Honda_06Civic();
			}
			if (reservedID == 242) {
				return new CAR_0453_RZC_VinFast5_Plus_23();
			}
			if (reservedID == 243) {
				return new CAR_0453_OD_Changhe_Q7();
			}
			if (reservedID == 244) {
				return new CAR_0453_OD_Shanqi_Zhongka();
			}
			if (reservedID == 246 || reservedID == 247) {
				return new CAR_0453_XC_Ford_EDGE();
			}
			if (reservedID == 248) {
				return new CAR_0453_RZC_Suzuki_IGNIS();
			}
			if (reservedID == 249) {
				return new CAR_0453_OD_Zhongqi_HOWO();
			}
			if (reservedID == 250) {
				return new CAR_0453_OD_Modernin();
			}
			if (reservedID >= 251 && reservedID <= 254) {
				return new CAR_0453_TD_Porsche_All();
			}
			return new CAR_0439_XP1();
		case 454:
			// 454 maps ranges and single values onto classes that mostly belong to 439, 452 and
			// 453; unlisted values fall to the generic 439 class.
			if (reservedID >= 1 && reservedID <= 10) {
				return new CAR_0454_TD_Lexus_All();
			}
			if (reservedID >= 11 && reservedID <= 16) {
				return new CAR_0454_RZC_Perodua_All();
			}
			if (reservedID == 17 || reservedID == 18 || reservedID == 19) {
				return new CAR_0454_RZC_MahindraTata_All();
			}
			if (reservedID >= 20 && reservedID <= 27) {
				return new CAR_0452_LZ_Ford_Mustang();
			}
			if (reservedID == 28) {
				return new CAR_0452_Tangdu_Toyota_All();
			}
			if (reservedID == 29 || reservedID == 39) {
				return new CAR_0439_LUZ_KaYan();
			}
			if (reservedID >= 30 && reservedID <= 37) {
				return new CAR_0452_KYC_Toyota_All();
			}
			if (reservedID == 38 || reservedID == 233) {
				return new CAR_0453_OD_Jianghuai_JiayueA5();
			}
			if (reservedID == 40 || reservedID == 101) {
				return new CAR_0439_LUZ_Toyato_All();
			}
			if (reservedID == 41) {
				return new CAR_0454_OD_Changan_Lumin();
			}
			if (reservedID >= 42 && reservedID <= 53) {
				return new CAR_0454_Sanwu_NISSAN_All();
			}
			if (reservedID == 54 || reservedID == 55 || reservedID == 58 || reservedID == 59) {
				return new CAR_0439_LUZ_Lexus_IS();
			}
			if (reservedID == 56 || reservedID == 57) {
				return new CAR_0452_OD_Nissan_QUEST();
			}
			if (reservedID == 60 || reservedID == 61) {
				return new CAR_0452_LZ_Ford_Mustang();
			}
			if (reservedID >= 62 && reservedID <= 68) {
				return new CAR_0454_OUDI_Beiqi_Diandong_New();
			}
			if (reservedID >= 69 && reservedID <= 100) {
				return new CAR_0454_Sanwu_Ford_All();
			}
			if (reservedID == 102 || reservedID == 103 || reservedID == 104 || reservedID == 128
					|| reservedID == 156 || reservedID == 157 || reservedID == 158) {
				return new CAR_0439_RZC_InFeiNiDi_QX50();
			}
			if (reservedID == 105) {
				return new CAR_0439_RZC_BenzAll();
			}
			if (reservedID == 106 || reservedID == 107) {
				return new CAR_0453_LZ_GM_All();
			}
			if (reservedID == 108) {
				return new CAR_0453_LZ_Maserati_300C();
			}
			if (reservedID == 109 || reservedID == 161 || reservedID == 176 || reservedID == 177) {
				return new CAR_0439_OD_Foton_Tunland();
			}
			if (reservedID == 110 || reservedID == 111) {
				return new CAR_0454_OD_Xinte_DEV1();
			}
			if (reservedID == 112) {
				return new CAR_0454_RZC_Racing_EC75();
			}
			if ((reservedID >= 113 && reservedID <= 118) || reservedID == 147 || reservedID == 148
					|| reservedID == 150 || reservedID == 163 || reservedID == 167 || reservedID == 168) {
				return new CAR_0439_RZC_BenzAll();
			}
			if (reservedID == 119 || reservedID == 120 || reservedID == 121) {
				return new CAR_0452_RZC_Volvo_XC60();
			}
			if (reservedID == 122 || reservedID == 123 || reservedID == 124) {
				return new CAR_0439_RZC_JiangHuai();
			}
			if (reservedID == 125 || reservedID == 126) {
				return new CAR_0454_RZC_Guanzhi_All();
			}
			if (reservedID == 127) {
				return new CAR_0452_RZC_Subaru();
			}
			if (reservedID == 129) {
				return new CAR_0454_OD_Racing_EC75();
			}
			if (reservedID >= 130 && reservedID <= 136) {
				return new CAR_0453_OD_Shanqi_Zhongka();
			}
			if (reservedID == 137) {
				return new CAR_0454_LHCL_Wulin_HongguangMINI();
			}
			if (reservedID == 138) {
				return new CAR_0454_LZ_Nissan_Cima_05();
			}
			if (reservedID == 139) {
				return new CAR_0454_OD_Wuling_HongguangEV();
			}
			if (reservedID == 140) {
				return new CAR_0454_LZ_Touareg_Screen();
			}
			if (reservedID >= 141 && reservedID <= 144) {
				return new CAR_0439_RZC_Nissan_Tuda();
			}
			if (reservedID == 145) {
				return new CAR_0454_LZ_Ford_Screen();
			}
			if (reservedID == 146 || reservedID == 246) {
				return new CAR_0453_LZ_BBA_All();
			}
			if (reservedID == 149) {
				return new CAR_0453_RZC_Landrover_Discovery_19();
			}
			if (reservedID == 151) {
				return new CAR_0439_RZC_SWM();
			}
			if (reservedID == 152) {
				return new CAR_0454_OD_Qichen_D60();
			}
			if (reservedID == 153) {
				return new CAR_0454_RZC_Shanqi_Delong_All();
			}
			if (reservedID == 154 || reservedID == 155) {
				return new CAR_0439_RZC_CHANGAN_CX70();
			}
			if (reservedID == 159 || reservedID == 160 || reservedID == 244 || reservedID == 245) {
				return new CAR_0439_RZC_Sanlin_Yige();
			}
			if (reservedID == 162) {
				return new CAR_0453_OD_Dongfeng_Energy();
			}
			if (reservedID == 164 || reservedID == 165) {
				return new CAR_0454_OD_Yiqi_JieFang_All();
			}
			if (reservedID == 166) {
				return new CAR_0454_OUDI_Beiqi_EV160();
			}
			if (reservedID >= 169 && reservedID <= 172) {
				return new CAR_0453_TD_Porsche_All();
			}
			if (reservedID == 173 || reservedID == 199) {
				return new CAR_0454_OUDI_Yutong_Qingka();
			}
			if (reservedID == 174) {
				return new CAR_0454_OUDI_Dongfeng_Tianlong();
			}
			if (reservedID == 175) {
				return new CAR_0452_OD_Weichai_U70();
			}
			if (reservedID == 178 || reservedID == 179) {
				return new CAR_0453_OD_Jianghuai_Chaoyue();
			}
			if (reservedID == 180 || reservedID == 181) {
				return new CAR_0439_OUDI_HavalH9();
			}
			if (reservedID == 182 || reservedID == 183) {
				return new CAR_0454_LZ_GMC_Chevrolet_Screen();
			}
			if (reservedID == 184) {
				return new CAR_0454_ZH2_DAF_All();
			}
			if (reservedID >= 185 && reservedID <= 198) {
				return new CAR_0453_TD_LandRover_All();
			}
			if (reservedID == 200 || reservedID == 239) {
				return new CAR_0439_HuaChengYu_BYD_S7();
			}
			if (reservedID >= 201 && reservedID <= 207) {
				return new CAR_0454_RDW_Benz_All();
			}
			if (reservedID == 208 || reservedID == 209) {
				return new CAR_0454_KYC_Ford_07Mustang();
			}
			if (reservedID == 210 || reservedID == 211) {
				return new CAR_0452_TD_Nissan_All();
			}
			if (reservedID == 212) {
				return new CAR_0453_LUZ_LandRover_Keep();
			}
			if (reservedID == 213) {
				return new CAR_0454_ZH2_XP_Pilotcar();
			}
			if (reservedID == 214 || reservedID == 215) {
				return new CAR_0439_XC_Feiyate_Feiyue();
			}
			if (reservedID == 216 || reservedID == 222) {
				return new CAR_0452_OD_Fengye_80V();
			}
			if (reservedID == 217 || reservedID == 218) {
				return new CAR_0452_OD_Zhonghua_V6();
			}
			if (reservedID == 219 || reservedID == 220) {
				return new CAR_0454_OD_Raeton_All();
			}
			if (reservedID == 221) {
				return new CAR_0452_OD_Ford_PRO();
			}
			if (reservedID == 223) {
				return new CAR_0452_OD_Huachen_SWM();
			}
			if (reservedID == 224 || reservedID == 225 || reservedID == 226
					|| (reservedID >= 240 && reservedID <= 243)) {
				return new CAR_0454_LZ_Nissan_370z();
			}
			if (reservedID == 227 || reservedID == 228 || reservedID == 230 || reservedID == 232
					|| (reservedID >= 247 && reservedID <= 250)) {
				return new CAR_0439_LUZ_Toyato_All();
			}
			if (reservedID == 229 || reservedID == 231 || reservedID == 237 || reservedID == 238
					|| reservedID == 253 || reservedID == 254) {
				return new CAR_0439_LUZ_Lexus_IS();
			}
			if (reservedID == 234 || reservedID == 235) {
				return new CAR_0454_OD_Sanlin_All();
			}
			if (reservedID == 236) {
				return new CAR_0454_OD_Volvo_Xc90();
			}
			if (reservedID == 251) {
				return new CAR_0454_LZ_Honda_Aodesai_04();
			}
			if (reservedID == 252) {
				return new CAR_0452_OD_Hongqi_H7();
			}
			return new CAR_0439_XP1();
		case 455:
			// 455 is checked value by value; a reservedID not matched here continues into the 456
			// tests.
			if (reservedID == 4 || reservedID == 5) {
				return new CAR_0439_RZC_Nissan_Tuda();
			}
			if (reservedID == 6 || reservedID == 7 || reservedID == 8) {
				return new CAR_0455_LZ_Fiat_All();
			}
			if (reservedID == 9 || reservedID == 10) {
				return new CAR_0452_KYC_Toyota_All();
			}
			if (reservedID == 11) {
				return new CAR_0453_RZC_Mclaren_All();
			}
			if (reservedID == 12) {
				return new CAR_0455_OD_Zhongtai_E200();
			}
			if (reservedID == 13 || reservedID == 14) {
				return new CAR_0455_XP_Ford_F150_12();
			}
			if (reservedID == 15 || reservedID == 16 || reservedID == 41 || reservedID == 42
					|| reservedID == 43 || reservedID == 46 || reservedID == 47
					|| reservedID == 51 || reservedID == 52 || reservedID == 159
					|| reservedID == 160 || reservedID == 182 || reservedID == 183
					|| reservedID == 187 || reservedID == 188 || reservedID == 189
					|| reservedID == 190 || reservedID == 193 || reservedID == 194) {
				return new CAR_0439_LUZ_Lexus_IS();
			}
			if (reservedID == 1 || reservedID == 2 || reservedID == 3
					|| reservedID == 17 || reservedID == 18 || reservedID == 49
					|| reservedID == 53 || reservedID == 54 || reservedID == 55
					|| reservedID == 56 || reservedID == 57 || reservedID == 62
					|| reservedID == 63 || reservedID == 64 || reservedID == 70
					|| reservedID == 72 || reservedID == 73 || reservedID == 75
					|| reservedID == 78 || reservedID == 79 || reservedID == 80
					|| reservedID == 81 || reservedID == 84 || reservedID == 154
					|| reservedID == 155 || reservedID == 161 || reservedID == 166
					|| reservedID == 217 || reservedID == 218 || reservedID == 248) {
				return new CAR_0439_LUZ_Toyato_All();
			}
			if (reservedID >= 19 && reservedID <= 22) {
				return new CAR_0452_LZ_Ford_Mustang();
			}
			if (reservedID == 23 || reservedID == 24 || reservedID == 83
					|| (reservedID >= 144 && reservedID <= 147)
					|| (reservedID >= 240 && reservedID <= 243)) {
				return new CAR_0454_LZ_GMC_Chevrolet_Screen();
			}
			if (reservedID == 25) {
				return new CAR_0439_XP1_SUBURU();
			}
			if (reservedID >= 26 && reservedID <= 32) {
				return new CAR_0452_TD_Nissan_All();
			}
			if (reservedID == 33 || reservedID == 128 || reservedID == 129) {
				return new CAR_0439_RZC_JiangHuai();
			}
			if (reservedID == 34) {
				return new CAR_0452_OD_Fengye_80V();
			}
			if (reservedID == 35) {
				return new CAR_0454_OD_Racing_EC75();
			}
			if (reservedID == 36 || reservedID == 37 || reservedID == 38) {
				return new CAR_0455_LZ_Mazda_Screen_All();
			}
			if (reservedID == 39) {
				return new CAR_0439_HuaChengYu_BYD_S7();
			}
			if (reservedID == 40) {
				return new CAR_0439_LUZ_Nissan_GTR();
			}
			if (reservedID == 44) {
				return new CAR_0454_ZH2_XP_Pilotcar();
			}
			if (reservedID == 45) {
				return new CAR_0453_RZC_VinFast5_Plus_23();
			}
			if (reservedID == 48 || reservedID == 149 || reservedID == 197
					|| reservedID == 198 || (reservedID >= 220 && reservedID <= 225)) {
				return new CAR_0453_LZ_BBA_All();
			}
			if (reservedID == 50 || reservedID == 207) {
				return new CAR_0439_OD_ChangAn_CS95();
			}
			if ((reservedID >= 58 && reservedID <= 61) || (reservedID >= 120 && reservedID <= 123)
					|| reservedID == 195 || reservedID == 196 || reservedID == 219) {
				return new CAR_0452_XP_ZH_Ford_All();
			}
			if (reservedID == 65 || reservedID == 156) {
				return new CAR_0452_TD_Nissan_All();
			}
			if (reservedID == 66 || reservedID == 67 || reservedID == 68) {
				return new CAR_0439_RCW_BYD_All();
			}
			if (reservedID == 69 || reservedID == 114 || reservedID == 201
					|| reservedID == 202 || reservedID == 203) {
				return new CAR_0439_OD_Foton_Tunland();
			}
			if (reservedID == 71 || reservedID == 211 || reservedID == 212) {
				return new CAR_0453_LUZ_Nissan_Infiniti();
			}
			if (reservedID == 74) {
				return new CAR_0453_OD_Jianghuai_JiayueA5();
			}
			if (reservedID == 76 || reservedID == 77 || reservedID == 249 || reservedID == 250) {
				return new CAR_0454_TD_Lexus_All();
			}
			if (reservedID == 82 || reservedID == 113) {
				return new CAR_0455_LZ_Benz_24Vito_Sceen();
			}
			if (reservedID == 85 || reservedID == 86) {
				return new CAR_0454_OD_Wuling_HongguangEV();
			}
			if (reservedID == 87 || reservedID == 181) {
				return new CAR_0455_Bagu_Vinfast_Sceen();
			}
			if (reservedID == 88) {
				return new CAR_0454_RZC_Racing_EC75();
			}
			if ((reservedID >= 89 && reservedID <= 92) || reservedID == 109
					|| reservedID == 110 || reservedID == 130
					|| reservedID == 131 || reservedID == 132) {
				return new CAR_0439_RZC_Sanlin_Yige();
			}
			if ((reservedID >= 93 && reservedID <= 96) || reservedID == 99) {
				return new CAR_0439_RZC_BenzAll();
			}
			if (reservedID == 97 || reservedID == 98 || reservedID == 163
					|| reservedID == 164 || reservedID == 165
					|| reservedID == 227 || reservedID == 228) {
				return new CAR_0455_LZ_Dodge_RAM1500();
			}
			if (reservedID == 100) {
				return new CAR_0455_XC_BBA_CARUI();
			}
			if (reservedID == 101) {
				return new CAR_0439_Daojun_XP1_TianLai();
			}
			if (reservedID == 102) {
				return new CAR_0455_DaoH_LZ_Panamera();
			}
			if (reservedID == 103) {
				return new CAR_0452_OD_Fengye_80V();
			}
			if ((reservedID >= 104 && reservedID <= 108) || reservedID == 158
					|| (reservedID >= 177 && reservedID <= 180)) {
				return new CAR_0452_XinCheng_Infiniti_All();
			}
			if (reservedID == 111) {
				return new CAR_0452_OD_Hongqi_H7();
			}
			if (reservedID == 112) {
				return new CAR_0455_RZC_Pannel_Button();
			}
			if (reservedID == 115 || reservedID == 116) {
				return new CAR_0439_LUZ_BinLi();
			}
			if (reservedID == 117 || reservedID == 118 || reservedID == 245) {
				return new CAR_0439_RZC_CHANGAN_CX70();
			}
			if (reservedID == 119) {
				return new CAR_0454_OD_Qichen_D60();
			}
			if (reservedID == 124) {
				return new CAR_0455_LZ_Havla_M6();
			}
			if (reservedID == 125 || reservedID == 126 || reservedID == 153) {
				return new CAR_0453_LZ_Benz_C200();
			}
			if (reservedID == 127) {
				return new CAR_0455_RZC_SAAB_All();
			}
			if (reservedID == 133) {
				return new CAR_0452_OD_Fengye_80V();
			}
			if (reservedID == 134) {
				return new CAR_0439_RZC_InFeiNiDi_QX50();
			}
			if (reservedID == 135) {
				return new CAR_0452_OD_Zotye_T700();
			}
			if (reservedID == 136) {
				return new CAR_0454_OD_Qichen_D60();
			}
			if (reservedID == 137) {
				return new CAR_0452_RZC_Subaru();
			}
			if ((reservedID >= 138 && reservedID <= 143) || reservedID == 230 || reservedID == 231) {
				return new CAR_0452_Tangdu_Toyota_All();
			}
			if (reservedID == 148) {
				return new CAR_0452_OD_HZ_Nezha();
			}
			if (reservedID == 150 || reservedID == 151 || reservedID == 152
					|| reservedID == 157 || reservedID == 191
					|| reservedID == 192 || reservedID == 206) {
				return new CAR_0439_LUZ_KaYan();
			}
			if (reservedID == 162) {
				return new CAR_0452_OD_Ford_PRO();
			}
			if ((reservedID >= 167 && reservedID <= 171) || reservedID == 253) {
				return new CAR_0455_LZ_Honda_Screen_All();
			}
			if (reservedID == 172 || reservedID == 173 || reservedID == 174
					|| reservedID == 184 || reservedID == 234 || reservedID == 235) {
				return new CAR_0452_OD_Fengye_80V();
			}
			if (reservedID == 175 || reservedID == 176) {
				return new CAR_0455_OD_Dongfeng_Fengxing_All();
			}
			if (reservedID == 185 || reservedID == 186) {
				return new CAR_0439_OUDI_HavalH9();
			}
			if (reservedID == 199 || reservedID == 200) {
				return new CAR_0455_OD_LEAPMOTOR_All();
			}
			if (reservedID == 204) {
				return new CAR_0452_OD_Changchang_Oula();
			}
			if (reservedID == 205) {
				return new CAR_0453_RZC_Suzuki_IGNIS();
			}
			if (reservedID == 208 || reservedID == 209) {
				return new CAR_0455_OD_ShangqiYuejin_All();
			}
			if (reservedID == 210 || reservedID == 232) {
				return new CAR_0454_OD_Changan_Lumin();
			}
			if (reservedID == 213 || reservedID == 214) {
				return new CAR_0453_RZC_Landrover_Discovery_19();
			}
			if (reservedID == 215 || reservedID == 216) {
				return new CAR_0452_Oudi_JiangHuaiRuiFengS7();
			}
			if (reservedID == 226) {
				return new CAR_0455_LZ_Ford_QuanshunT8();
			}
			if (reservedID == 229) {
				return new CAR_0455_LZ_Vovol_Screen_All();
			}
			if (reservedID == 233) {
				return new CAR_0452_OD_Qirui_Xiaomayi();
			}
			if (reservedID == 236) {
				return new CAR_0453_OD_Beiqi_BJ80();
			}
			if (reservedID == 237 || reservedID == 238 || reservedID == 239) {
				return new CAR_0452_Tangdu_Toyota_All();
			}
			if (reservedID == 244) {
				return new CAR_0452_DJ_Dodge_JCUV();
			}
			if (reservedID == 246 || reservedID == 247) {
				return new CAR_0452_LZ_Jaguar_XK();
			}
			if (reservedID == 251 || reservedID == 252) {
				return new CAR_0455_OD_Aichi_U5();
			}
			if (reservedID == 254) {
				return new CAR_0455_OD_Nissan_RichPro();
			}
			// no match: continues with the 456 lookup
			// falls through
		case 456:
			// Reached by 456 and by any 455 reservedID not matched above.
			if (reservedID == 1) {
				return new CAR_0452_OD_Hongqi_H7();
			}
			if (reservedID == 2 || reservedID == 3 || reservedID == 4) {
				return new CAR_0439_RZC_CHANGAN_CX70();
			}
			if (reservedID == 5 || reservedID == 6 || reservedID == 7 || reservedID == 8 || reservedID == 9) {
				return new CAR_0439_RZC_InFeiNiDi_QX50();
			}
			if (reservedID == 10) {
				return new CAR_0453_OD_Bent_NAT_Energy();
			}
			if (reservedID == 11 || reservedID == 12) {
				return new CAR_0453_LZ_BBA_All();
			}
			// The default for the 455 and 456 chain is canID 460's class.
			return new CAR_0460_LSDT_Mototcycle();
		case 460:
			return new CAR_0460_LSDT_Mototcycle();
		case 461:
			return new CAR_0461_LSDT_V103();
		case 462:
			return new CAR_0462_LSDT_BSD_Radar();
		case 463:
			return new CAR_0463_LSDT_Yufeng_Dingzhi();

		default:
			// Any other canID, including gaps such as 63 or 391, gets the base protocol.
			return new CanbusBase();
		}
	}
	
	/**
	 * Final step of every publish: it forwards the four arrays to ModuleCanbusProxy and drops the
	 * update when the proxy instance is null. Caching happens only in the varargs overload.
	 */
	public static void update(int updateCode, int[] ints, float[] flts, String[] strs) {
		ModuleCanbusProxy proxy = ModuleCanbusProxy.getInstance();
		if (proxy != null) {
			proxy.update(updateCode, ints, flts, strs);
		}
	}
}

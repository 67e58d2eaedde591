package module.canbus;
import android.os.SystemProperties;
import android.util.Log;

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

public class HandlerCanbus {
    private static int iTestID = -1;
    public static int[] ATS_480_272 = { 255, 96, 238, 1, 255, 112, 1, 128, 3, 72, 4, 162, 12, 128, 19, 128, 24, 80, 56,
            176, 255, 112, 48, 0, 49, 44, 51, 5, 52, 2, 36, 100, 35, 31, 35, 159, 255, 128, 106, 10, 190, 64, 2, 0, 3,
            192, 255, 131, 70, 4, 71, 4, 72, 10, 74, 48, 64, 0, 255, 131, 18, 2, 19, 88, 20, 2, 21, 29, 22, 1, 23, 16,
            24, 9, 25, 30, 26, 30, 27, 30, 28, 1, 29, 224, 16, 88, 31, 4, 17, 44, 255, 128, 255, 128, 51, 9 };
    public static int[] XTS_800_480_12 = { 255, 96, 238, 1, 255, 112, 1, 128, 3, 72, 4, 162, 12, 128, 19, 128, 24, 80,
            56, 176, 255, 112, 48, 0, 49, 44, 51, 8, 52, 2, 36, 100, 35, 31, 35, 159, 255, 128, 106, 10, 190, 64, 2, 0,
            3, 192, 255, 131, 70, 4, 71, 4, 72, 10, 74, 48, 64, 0, 255, 131, 18, 2, 19, 88, 20, 2, 21, 41, 22, 1, 23,
            224, 24, 2, 25, 30, 26, 30, 27, 30, 28, 3, 29, 32, 16, 88, 31, 4, 17, 44, 255, 128, 255, 128, 51, 9 };
    public static int[] XTS_800_480_15 = { 255, 96, 238, 1, 255, 112, 1, 128, 3, 72, 4, 162, 12, 128, 19, 128, 24, 80,
            56, 176, 255, 112, 48, 0, 49, 44, 51, 10, 52, 2, 36, 100, 35, 31, 35, 159, 255, 128, 106, 10, 190, 64, 2, 0,
            3, 192, 255, 131, 70, 4, 71, 4, 72, 10, 74, 48, 64, 0, 255, 131, 18, 2, 19, 109, 20, 2, 21, 41, 22, 1, 23,
            224, 24, 2, 25, 30, 26, 30, 27, 30, 28, 3, 29, 32, 16, 88, 31, 4, 17, 44, 255, 128, 255, 128, 51, 9 };
    static int carReserving = -1;
    static int engine = 0;
    static int back = 0;
    static int fl = 0;
    static int fr = 0;
    static int rl = 0;
    static int rr = 0;
    public static int pre_WheelAngle = 0;
    public static boolean recxzm_flag = false;
    public static boolean recwc_flag = false;
    private static final Runnable mUpdate9853KDLKCanbusId = new Runnable() {
        @Override
        public void run() {
            if (DataChip.getChipId() != 7) return;
            // Every id here has low 16 bits 317 (65853 = 1 << 16 | 317, 459069 = 7 << 16 | 317).
            // Only the upper byte, which canbusIdCmd writes separately, selects the table. Ids not
            // listed leave the chip untouched.
            switch (DataCanbus.sCanbusId) {
                case 317:
                    ((Chip) DataChip.sChip).flushVideoParam(ATS_480_272);
                    ObjApp.getMsgView().msg("8918数据：= ATS_480_272");
                    break;
                case 65853:
                case 327997:
                    ((Chip) DataChip.sChip).flushVideoParam(XTS_800_480_15);
                    ObjApp.getMsgView().msg("8918数据：= XTS_800_480_15");
                    break;
                case 131389:
                    ((Chip) DataChip.sChip).flushVideoParam(XTS_800_480_15);
                    ObjApp.getMsgView().msg("8918数据：= XTS_800_480_15");
                    break;
                case 196925:
                case 393533:
                case 459069:
                    ((Chip) DataChip.sChip).flushVideoParam(XTS_800_480_12);
                    ObjApp.getMsgView().msg("8918数据：= XTS_800_480_12");
                    break;
                case 262461:
                    ((Chip) DataChip.sChip).flushVideoParam(XTS_800_480_12);
                    ObjApp.getMsgView().msg("8918数据：= XTS_800_480_12");
                    break;
            }
        }
    };
    static int SendNum = -1;
    private static final Runnable mUpdateCanbusId = new Runnable() {
        @Override
        public void run() {
            // The count drops before the check, so a count of 3 gives three sends (at 2, 1 and 0)
            // and the fourth tick removes the task. The initial -1 removes it on its first tick.
            SendNum--;
            if (SendNum >= 0) {
                // These go through the single-value update, so a repeat tick notifies only if DATA
                // no longer holds the same value.
                update(1037, GetcanbusIdToUiserver(DataCanbus.sCanbusId));
                update(1000, DataCanbus.sCanbusId);
                Log.v("zed", "FinalCanbus.U_CANBUS_ID   == " + DataCanbus.sCanbusId
                        + "  GetcanbusIdToUiserver(DataCanbus.sCanbusId   == "
                        + GetcanbusIdToUiserver(DataCanbus.sCanbusId) + "  SendNum = " + SendNum);
                HandlerMain.audioAuxTv(HandlerStore.armLoad(196, 0));
                switch (DataCanbus.sCanbusId & 0xffff) {
                    case 112:
                    case 298:
                    case 448:
                        break;
                    default:
                        switch (DataCanbus.sCanbusId) {
                            case 5702087:
                                break;
                            default:
                                // Two values bypass DATA deduplication, so this goes out on every
                                // tick. It is skipped for low ids 112, 298 and 448 and for the
                                // full id 5702087.
                                update(1049, 11, DataMain.sLamplet == 1 ? 64 : 0);
                                break;
                        }
                        break;
                }
            } else {
                removeSecondTick(mUpdateCanbusId);
            }
        }
    };

    public static void canbusIdCmd(int canbusId) {
        // This is written only on change, and it is stored even when the module id is not 1 and
        // nothing else happens.
        if (HandlerStore.armLoad(145, 0) != canbusId)
            HandlerStore.armStore(145, canbusId);
        // Only module id 1 pushes the id, either through canbusId when the chip keeps it in ARM
        // memory or to the MCU otherwise.
        if (DataMain.sModuleId == 1) {
            if (DataChip.isCanIdMemoryWithinARM()) {
                canbusId(canbusId);
            } else {
                // The low 16-bit id goes to the MCU as high and low byte only when it changes,
                // e.g. 317 gives 0x01, 0x3D. The upper byte is always sent.
                if ((DataCanbus.sCanbusId & 0xffff) != (canbusId & 0xffff))
                    ToolkitDev.writeMcu(0x61, canbusId >> 8 & 0xff, canbusId & 0xff);
                ToolkitDev.writeMcu(0x1, 0x7a, canbusId >> 16 & 0xff);
            }

            ObjApp.getMsgView().msg("设置协议ID ===== " + (canbusId & 0xffff) + " 高低配 = " + (canbusId >> 16 & 0xff));
        }
    }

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

    public static final IEventHandler EH_VISIBILITY_DEF = new IEventHandler() {
        @Override
        public boolean onHandle(int what, int[] args_i, float[] args_f, String[] args_s,
                                Object args_obj) {
            // args_obj must be a ComparableSparseIntArray or null, or the cast throws. The handler
            // always returns false.
            ComparableSparseIntArray array = (ComparableSparseIntArray) args_obj;
            ToolkitApp.appEnable(DataApp.sAppCarRadioPrefix, DataCanbus.sExistCarRadio);

            return false;
        }
    };

    public static void driverOnRightCmd(int onRight) {
        switch (onRight) {
            case 0:
                // Cases 0 and 1 act only when the state differs, and any nonzero state counts as
                // on.
                if (DataCanbus.sDriverOnRight != 0)
                    driverOnRight(0);
                break;
            case 1:
                if (DataCanbus.sDriverOnRight == 0)
                    driverOnRight(1);
                break;
            case 2:
                // Toggle by flipping the low bit: 0 becomes 1, 1 becomes 0, 2 becomes 1.
                driverOnRight(DataCanbus.sDriverOnRight + 1 & 0x01);
                break;
            default:
                break;
        }
    }

    public static void airShowOnCmd(int show) {
        switch (show) {
            case 0:
                airWindowEnable(0);
                break;
            case 1:
                airWindowEnable(1);
                break;
            case 2:
                // The toggle treats any nonzero state as on. Cases 0 and 1 always call, even when
                // the state already matches.
                if (DataCanbus.sAirWindowEnable != 0)
                    airWindowEnable(0);
                else
                    airWindowEnable(1);
                break;
            default:
                break;
        }
    }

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

    public static boolean has360() {
        int i = SystemProperties.getInt("persist.syu.camera360", 0);
        boolean has = SystemProperties.getBoolean("sys.syu.camera360", false);
        // Property values 1 and 5 both count as present, as does the boolean flag.
        return i == 1 || i == 5 || has;
    }

    public static boolean Plat817has360() {
        return JumpPage.isInstalled(App.getInstance(), "com.valdetra.panoramic");

    }

    public static void ArmBackCar(int data) {
        ObjApp.getMsgView().msg(LogType.CANBUS, "FinalCanbus.ArmBackCar == " + data);
        if (has360()) {
            // When the panoramic package is installed, carReserving stays unchanged and nothing is
            // applied. carReserving starts at -1, so the first other call always acts.
            if (!Plat817has360() && carReserving != data) {
                carReserving = data;
                // Any nonzero value turns the option on, while the non-360 path below sets the
                // reversing flag only for exactly 1.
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

    public static void ArmLamplet(int data) {
        // Any nonzero value lights it.
        if (data != 0) {
            ToolkitDev.writeMcu(0x01, 0x00, 0xc7);//点亮
        } else {
            ToolkitDev.writeMcu(0x01, 0x00, 0xc6);//关闭
        }

    }

    public static synchronized void update(int updateCode, int... value) {
        boolean update = true;

        // Only a single value with a valid index is deduplicated. It is stored in DATA first, and
        // an unchanged value sends nothing. Two or more values always forward.
        if (value.length == 1 && Utils.checkIndex(DataCanbus.DATA, updateCode)) {
            if (DataCanbus.DATA[updateCode] != value[0])
                DataCanbus.DATA[updateCode] = value[0];
            else
                update = false;
        }

        if (update)
            update(updateCode, value, null, null);
    }

    public static void update(int updateCode, int[] value, String name) {
        update(updateCode, value, null, new String[]{name});
    }

    public static void update(int updateCode, int value, String name) {
        update(updateCode, new int[]{value}, null, new String[]{name});
    }

    public static void update(int updateCode, String args) {
        update(updateCode, null, null, new String[]{args});
    }

    public static boolean update(int updateCode, String newValue, String oldValue) {
        // oldValue is never compared, so this always forwards and returns true.
        update(updateCode, null, null, new String[]{newValue});
        return true;
    }

    public static boolean update(int updateCode, int[] newValue, int[] oldValue) {
        update(updateCode, newValue, null, null);
        return true;
    }

    public static void tip(int strId) {
        update(1006, 0);
    }

    public static void mcuCanbusSupportCnt(int value) {
        if (DataCanbus.sMcuCanbusSupportCnt != value) {
            DataCanbus.sMcuCanbusSupportCnt = value;
            update(1010, value);
        }
    }

    public static void UpdateCanbusSpeed(int value) {
        if (DataCanbus.sCanbusSpeed != value) {
            DataCanbus.sCanbusSpeed = value;
            // The field is set before the event fires, so listeners read the new speed.
            EventCanbus.NE_CANBUS_SPEED.onNotify();

            update(1031, value);
        }
    }

    public static String readFile(String path) {
        File file = null;
        BufferedReader br = null;
        String line = null;
        StringBuffer sb = new StringBuffer();
        // Every line, the last included, gets a trailing newline. Any exception yields "", so an
        // empty file and a read error look the same.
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

    public static void canbusVer(String canbusVer) {
        // Null is a valid value. Going from a version to null notifies, but null to null does not.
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
}

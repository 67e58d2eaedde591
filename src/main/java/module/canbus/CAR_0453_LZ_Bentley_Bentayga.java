/*
 * Decodes CAN frames for this vehicle and turns them into key events, radar updates, climate and
 * seat values, and activity switches, and sends host commands back to the MCU. onHandle is the
 * entry for incoming frames: the byte at iOff picks the frame type and the data bytes start at
 * iOff+2. Decoded values go to HandlerCanbus.update under numeric ids, and register replays the
 * stored value of an id to a new callback. in() and out() are a pair: out() removes the ACC
 * notification that in() adds and also drops the ACC tick.
 */
package module.canbus;

import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.JumpPage;
import util.ModuleCallbackList;

public class CAR_0453_LZ_Bentley_Bentayga extends CanbusBase {
    /**
     * Extra value ids for this vehicle, numbered 98 to 115, used with HandlerCanbus.update
     * alongside the shared low ids.
     */
    public static final int U_AIR_SEAT_AUTO_LEFT = 100;
    public static final int U_AIR_SEAT_AUTO_RIGHT = 101;
    public static final int U_AIR_SEAT_COLD_AUTO_LEFT = 98;
    public static final int U_AIR_SEAT_COLD_AUTO_RIGHT = 99;
    public static final int U_AIR_SEAT_COLD_LEFT_BOTTOM = 107;
    public static final int U_AIR_SEAT_COLD_LEFT_WAIST = 106;
    public static final int U_AIR_SEAT_COLD_RIGHT_BOTTOM = 109;
    public static final int U_AIR_SEAT_COLD_RIGHT_WAIST = 108;
    public static final int U_AIR_SEAT_HOT_LEFT_BOTTOM = 103;
    public static final int U_AIR_SEAT_HOT_LEFT_WAIST = 102;
    public static final int U_AIR_SEAT_HOT_RIGHT_BOTTOM = 105;
    public static final int U_AIR_SEAT_HOT_RIGHT_WAIST = 104;
    public static final int U_AIR_D07_D1_B7 = 110;
    public static final int U_AIR_D07_D1_B6 = 111;
    public static final int U_AIR_D07_D1_B5 = 112;
    public static final int U_AIR_D07_D1_B4 = 113;
    public static final int U_AIR_D07_D1_B3 = 114;
    public static final int U_AIR_D07_D1_B2 = 115;
    /**
     * One past the highest id used here (115); register only accepts ids below this bound.
     */
    public static final int U_CNT_MAX = 116;

    /**
     * Raw CAN key code from the most recent steering-wheel frame.
     */
    int CanKey = 0;
    /**
     * Index into KeyCanKeyTable of the last matched nonzero key, kept across frames so a release
     * frame can release it; 0xFF means no key is held.
     */
    int TemCanKey = 0xFF;

    // CAN key code -> local key code
    int[][] KeyCanKeyTable = { { 1, 7 }, { 2, 8 }, { 3, 4 },
            { 4, 3 }, { 5, 2 }, { 6, 12 }, { 7, 18 },
            { 8, 18 }, { 9, 26 }, { 10, 34 }, { 11, 35 },
            { 13, 29 }, { 16, 6 }, { 17, 7 }, { 18, 8 },
            { 19, 31 }, { 20, 30 }, { 21, 24 }, { 22, 1 },
            { 24, 0 }, { 25, 13 } };

    @Override
    public void onHandle(byte[] btValue, int iOff, int iLen) {
        // Frame type byte; every case reads its data from iOff+2 onward, so the buffer must hold
        // at least the bytes that case indexes.
        switch (btValue[iOff]) {
        case 0x01:
            HandlerMain.radar((btValue[iOff + 2] >> 5) & 0x01);
            // Bit 5 of the first data byte drives the radar display flag and bit 6 the reverse
            // state; masking with 0x01 makes sign extension of the byte harmless.
            HandlerCanbus.ArmBackCar((btValue[iOff + 2] >> 6) & 0x01);
            break;
        case 0x02:// 方向盘
            byte btMd = btValue[iOff + 2];
            byte btSt = btValue[iOff + 3];

            CanKey = btMd & 0xFF;
            int i;
            // Linear search for the key code; when nothing matches, i ends equal to the table
            // length, and the default branch checks for that before indexing.
            for (i = 0; i < KeyCanKeyTable.length; i++) {
                if (CanKey != KeyCanKeyTable[i][0]) {
                    continue;
                }
                // A zero key code never overwrites TemCanKey, so a release frame carrying code 0
                // still releases the key from the earlier press.
                if (CanKey != 0) {
                    TemCanKey = i;
                }
                break;
            }

            // Codes 17 to 20 carry a step count in the state byte: each step sends a press, then
            // one release follows. Example: code 17 with state 3 sends keyEvent(7, 0) three times,
            // then keyEvent(7, 1). A state of 0 sends only the release.
            switch (CanKey) {
            case 17:
                for (i = 0; i < (btSt & 0xFF); i++) {
                    HandlerAnalysis.keyEvent(7, 0);
                }
                HandlerAnalysis.keyEvent(7, 1);
                break;
            case 18:
                for (i = 0; i < (btSt & 0xFF); i++) {
                    HandlerAnalysis.keyEvent(8, 0);
                }
                HandlerAnalysis.keyEvent(8, 1);
                break;
            case 19:
                for (i = 0; i < (btSt & 0xFF); i++) {
                    HandlerAnalysis.keyEvent(31, 0);
                }
                HandlerAnalysis.keyEvent(31, 1);
                break;
            case 20:
                for (i = 0; i < (btSt & 0xFF); i++) {
                    HandlerAnalysis.keyEvent(30, 0);
                }
                HandlerAnalysis.keyEvent(30, 1);
                break;
            default:
                // State 1 presses the key just matched; state 0 releases the remembered key and
                // clears it. Example: frame {3, 1} matches row 2, sets TemCanKey to 2 and sends
                // keyEvent(4, 0); a later frame {0, 0} matches nothing, leaves TemCanKey at 2,
                // sends keyEvent(4, 1) and resets TemCanKey to 0xFF.
                if ((btSt & 0xFF) == 0x01) {
                    if (i < KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                    }
                } else if ((btSt & 0xFF) == 0x00) {
                    if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    TemCanKey = 0xFF;
                }
                break;
            }
            break;
        case 0x03:
            int pM = (btValue[iOff + 2] & 0xFF);
            int pL = (btValue[iOff + 3] & 0xFF);

            // Each button is a single bit of byte 2 or 3, passed on as 0 or 1 under its own id.
            HandlerCanbus.update(10, new int[] { (pM >> 7) & 0x01 }); // 静音键
            HandlerCanbus.update(11, new int[] { (pM >> 6) & 0x01 }); // 菜单键
            HandlerCanbus.update(12, new int[] { (pM >> 5) & 0x01 }); // VOL+
            HandlerCanbus.update(13, new int[] { (pM >> 4) & 0x01 }); // VOL -
            HandlerCanbus.update(26, new int[] { (pM >> 3) & 0x01 }); // MEDIA

            HandlerCanbus.update(62, new int[] { (pM >> 2) & 0x01 }); // 上翻键
            HandlerCanbus.update(65, new int[] { (pM >> 1) & 0x01 }); // 下翻键
            HandlerCanbus.update(16, new int[] { (pM >> 0) & 0x01 }); // WIN

            HandlerCanbus.update(18, new int[] { (pL >> 7) & 0x01 }); // ↑
            HandlerCanbus.update(19, new int[] { (pL >> 6) & 0x01 }); // ←
            HandlerCanbus.update(20, new int[] { (pL >> 5) & 0x01 }); // →
            HandlerCanbus.update(49, new int[] { (pL >> 4) & 0x01 }); // ↓

            // The low nibble of byte 3 is passed on whole as a value from 0 to 15, apart from the
            // bit 4 flag above.
            HandlerCanbus.update(21, new int[] { pL & 0x0F }); // 左旋轮
            pM = (btValue[iOff + 4] & 0xFF); // 温度
            pL = (btValue[iOff + 5] & 0xFF); // 温度

            // When this system property is true, bytes 4 and 5 are swapped before ids 27 and 28
            // are filled.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                pM = (btValue[iOff + 5] & 0xFF); // 温度
                pL = (btValue[iOff + 4] & 0xFF); // 温度
            }
            // Raw 0 is sent as -2 and raw 255 as -3; every other byte value is passed on
            // unchanged. The same rule holds for id 28 below.
            if (pM == 0) {
                pM = -2;
                HandlerCanbus.update(27, new int[] { pM }); // temper

            } else if (pM == 255) {
                pM = -3;
                HandlerCanbus.update(27, new int[] { pM }); // temper

            } else {
                HandlerCanbus.update(27, new int[] { pM }); // temper
            }

            if (pL == 0) {
                pL = -2;
                HandlerCanbus.update(28, new int[] { pL }); // temper

            } else if (pL == 255) {
                pL = -3;
                HandlerCanbus.update(28, new int[] { pL }); // temper

            } else {
                HandlerCanbus.update(28, new int[] { pL }); // temper
            }

            pM = (btValue[iOff + 6] & 0xFF);
            HandlerCanbus.update(U_AIR_SEAT_COLD_AUTO_LEFT, new int[] { (pM >> 5) & 0x01 }); // 左座椅自动冷却
            HandlerCanbus.update(U_AIR_SEAT_COLD_AUTO_RIGHT, new int[] { (pM >> 4) & 0x01 }); // 右座椅自动冷却
            HandlerCanbus.update(U_AIR_SEAT_AUTO_LEFT, new int[] { (pM >> 2) & 0x01 }); // 左座椅自动加热
            HandlerCanbus.update(U_AIR_SEAT_AUTO_RIGHT, new int[] { (pM >> 1) & 0x01 }); // 右座椅自动加热

            HandlerCanbus.update(53, new int[] { (pM >> 3) & 0x01 }); // 前风挡加热
            HandlerCanbus.update(37, new int[] { (pM >> 0) & 0x01 }); // 后风挡加热

            pM = (btValue[iOff + 7] & 0xFF);
            // Each seat field here is two bits wide, so these ids take values from 0 to 3.
            HandlerCanbus.update(29, new int[] { (pM >> 6) & 0x03 }); // 左前座椅炜心加热
            HandlerCanbus.update(31, new int[] { (pM >> 4) & 0x03 }); // 左后座椅炜心加热
            HandlerCanbus.update(30, new int[] { (pM >> 2) & 0x03 }); // 右前座椅炜心加热
            HandlerCanbus.update(32, new int[] { (pM >> 0) & 0x03 }); // 右后座椅炜心加热

            pM = (btValue[iOff + 8] & 0xFF);
            HandlerCanbus.update(22, new int[] { (pM >> 7) & 0x01 }); // 紧急呼叫
            HandlerCanbus.update(23, new int[] { (pM >> 6) & 0x01 });
            HandlerCanbus.update(24, new int[] { (pM >> 5) & 0x01 }); // 专属地点
            HandlerCanbus.update(50, new int[] { (pM >> 4) & 0x01 }); // 语音AKEY键
            HandlerCanbus.update(25, new int[] { pM & 0x0F }); // 方向盘语音

            pM = (btValue[iOff + 9] & 0xFF);
            HandlerCanbus.update(U_AIR_SEAT_HOT_LEFT_WAIST, new int[] { (pM >> 7) & 0x01 }); // 左座椅腰部加热
            HandlerCanbus.update(U_AIR_SEAT_HOT_LEFT_BOTTOM, new int[] { (pM >> 6) & 0x01 }); // 左座椅底部加热
            HandlerCanbus.update(U_AIR_SEAT_HOT_RIGHT_WAIST, new int[] { (pM >> 5) & 0x01 }); // 右座椅腰部加热
            HandlerCanbus.update(U_AIR_SEAT_HOT_RIGHT_BOTTOM, new int[] { (pM >> 4) & 0x01 }); // 右座椅底部加热

            HandlerCanbus.update(U_AIR_SEAT_COLD_LEFT_WAIST, new int[] { (pM >> 3) & 0x01 }); // 左座椅腰部冷却
            HandlerCanbus.update(U_AIR_SEAT_COLD_LEFT_BOTTOM, new int[] { (pM >> 2) & 0x01 }); // 左座椅底部冷却
            HandlerCanbus.update(U_AIR_SEAT_COLD_RIGHT_WAIST, new int[] { (pM >> 1) & 0x01 }); // 右座椅腰部冷却
            HandlerCanbus.update(U_AIR_SEAT_COLD_RIGHT_BOTTOM, new int[] { (pM >> 0) & 0x01 }); // 右座椅底部冷却
            break;
        case 0x04:
            pM = (btValue[iOff + 2] & 0xFF);
            pL = (btValue[iOff + 3] & 0xFF);
            // Rear sensor bytes go through CarGetRadarDistance each time with no change check,
            // unlike the front sensors in frame 0x05.
            HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(pM));
            HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(pL));

            pM = (btValue[iOff + 4] & 0xFF);
            pL = (btValue[iOff + 5] & 0xFF);
            HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(pM));
            HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(pL));
            break;
        case 0x05:
            int pM1 = (btValue[iOff + 2] & 0xFF);
            int pM2 = (btValue[iOff + 3] & 0xFF);
            int pM3 = (btValue[iOff + 4] & 0xFF);
            int pM4 = (btValue[iOff + 5] & 0xFF);

            // All four front bytes at zero turn the radar flag off. Otherwise the flag is raised
            // only when a value differs from the previous frame and the host is not reversing;
            // that path also sets radarnum to 4 and queues a CONTROL_CAR_RADAR tick.
            if (pM1 == 0x00 && pM2 == 0x00 && pM3 == 0x00 && pM4 == 0x00) {
                HandlerMain.radar(0);
            } else if ((Type1Xp1Data.RadarFl != pM1) || (Type1Xp1Data.RadarFml != pM2) || (Type1Xp1Data.RadarFmr != pM3) || (Type1Xp1Data.RadarFr != pM4)) {
                if (DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    Type1Xp1Data.radarnum = 4;
                    HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                }
            }
            // The stored values are written only after the comparison above, so the next frame is
            // compared against this one.
            Type1Xp1Data.RadarFl = pM1;
            Type1Xp1Data.RadarFml = pM2;
            Type1Xp1Data.RadarFmr = pM3;
            Type1Xp1Data.RadarFr = pM4;

            HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(pM1));
            HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(pM2));
            HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(pM3));
            HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(pM4));
            break;
        case 0x06:
            int pL1 = btValue[iOff + 2];
            // With the driver on the right, bits 7 and 6 swap between ids 1 and 2.
            if (DataCanbus.sDriverOnRight == 1) {
                HandlerCanbus.update(1, new int[] { (pL1 >> 7) & 0x01 }); // 左除霜
                HandlerCanbus.update(2, new int[] { (pL1 >> 6) & 0x01 }); // 右除霜
            } else {
                HandlerCanbus.update(1, new int[] { (pL1 >> 6) & 0x01 }); // 左除霜
                HandlerCanbus.update(2, new int[] { (pL1 >> 7) & 0x01 }); // 右除霜
            }
            HandlerCanbus.update(4, new int[] { (pL1 >> 5) & 0x01 }); // 内循环
            HandlerCanbus.update(3, new int[] { (pL1 >> 4) & 0x01 }); // 外循环
            HandlerCanbus.update(5, new int[] { (pL1 >> 3) & 0x01 }); // A/C
            HandlerCanbus.update(0, new int[] { (pL1 >> 2) & 0x01 }); // AUTO
            break;
        case 0x07:
            HandlerCanbus.update(110, new int[] { (btValue[iOff + 2] >> 7) & 0x01 }); // 后排双区（B7）
            HandlerCanbus.update(111, new int[] { (btValue[iOff + 2] >> 6) & 0x01 }); // 出风模式（B6）
            HandlerCanbus.update(112, new int[] { (btValue[iOff + 2] >> 5) & 0x01 }); // 热点座椅整体（B5）
            HandlerCanbus.update(113, new int[] { (btValue[iOff + 2] >> 4) & 0x01 }); // 车内湿度（B4）
            HandlerCanbus.update(114, new int[] { (btValue[iOff + 2] >> 3) & 0x01 });// 顶窗（B3）
            HandlerCanbus.update(115, new int[] { (btValue[iOff + 2] >> 2) & 0x01 }); // 后部左右专用键温度（B2）

            // Any of bits 7 to 4 opens the air settings activity if it is not already on top.
            // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application object
            // rather than an activity.
            if (((btValue[iOff + 2] >> 7) & 0x01) == 1 || ((btValue[iOff + 2] >> 6) & 0x01) == 1 || ((btValue[iOff + 2] >> 5) & 0x01) == 1
                    || ((btValue[iOff + 2] >> 4) & 0x01) == 1) {

                if (!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.wc.ruijie15.LZBinliTianyueCarAirSet")) {
                    try {
                        // 到按键界面
                        if (!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.wc.ruijie15.LZBinliTianyueCarAirSet")) {
                            Intent intentMain = new Intent();
                            intentMain.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.wc.ruijie15.LZBinliTianyueCarAirSet");
                            intentMain.addCategory(Intent.CATEGORY_DEFAULT);
                            intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.getInstance().startActivity(intentMain);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            } else if (HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.wc.ruijie15.LZBinliTianyueCarAirSet")) {
                HandlerAnalysis.keyEvent(6, 0);
                HandlerAnalysis.keyEvent(6, 1);
            }

            // Checked on its own, apart from the block above, so bits 3 or 2 can bring the car UI
            // forward in the same frame.
            if (((btValue[iOff + 2] >> 3) & 0x01) == 1 || ((btValue[iOff + 2] >> 2) & 0x01) == 1) {

                // 到车机界面
                if (!JumpPage.isCarUiTop()) {
                    JumpPage.carUI();
                }
            }
            break;
        case 0x0A:
            // Bit 0 of byte 2 is inverted into the third argument, so a 1 sends 0; bytes 3 and 4
            // and the fixed 480 are passed on unchanged.
            HandlerCanbus.HandguijNew2(btValue[iOff + 3], btValue[iOff + 4], (btValue[iOff + 2] & 0x01) == 0x01 ? 0 : 1, 480);
            break;
        case 0x30:
            // Builds a string from the iLen-2 bytes after the two header bytes, using the platform
            // default charset.
            HandlerCanbus.canbusVer(new String(btValue, iOff + 2, iLen - 2));
            break;
        default:
            break;
        }
    }

    @Override
    public void in() {
        // Declares the app package and the feature flags for this vehicle, where 1 means present
        // and 0 means absent.
        CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
        // 登记CANBUS
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistCarRadio = 0;
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistAirControl = 0;
        CANBUS_INFO.mExistCarUI = 1;
    }

    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        // Also removes the CONTROL_CAR_ACCON tick, which in() does not add.
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
    }

    @Override
    public void cmd(int cmd, int[] intValue, float[] floatValue, String[] strValue) throws RemoteException {

        // Each command writes to the MCU under 0xE3 with its own sub-code and a count of following
        // values. intValue must hold at least that many entries, or indexing throws. Unknown
        // commands are ignored.
        switch (cmd) {
        case 0:
            ToolkitDev.writeMcu(0xE3, 0xC6, 2, intValue[0], intValue[1]);
            break;
        case 1:
            ToolkitDev.writeMcu(0xE3, 0xFF, 1, intValue[0]);
            break;

        case 2:
            ToolkitDev.writeMcu(0xE3, 0xA7, 5, intValue[0], intValue[1], intValue[2], intValue[3], intValue[4]);
            break;

        case 3:
            ToolkitDev.writeMcu(0xE3, 0xA8, 2, intValue[0], intValue[1]);
            break;

        }

    }

    @Override
    public ModuleObject get(int cmd, int[] intValue, float[] floatValue, String[] strValue) throws RemoteException {
        // No query is handled here, so every get returns null.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int cmd, int obj) throws RemoteException {
        // Out-of-range ids are ignored silently. A valid id gets an immediate push of the stored
        // DataCanbus.DATA value to the new callback, so it starts from the current state.
        if (cmd >= 0 && cmd < U_CNT_MAX) {

            ModuleCallbackList.update(callback, cmd, new int[] { DataCanbus.DATA[cmd] });
        }

    }

}

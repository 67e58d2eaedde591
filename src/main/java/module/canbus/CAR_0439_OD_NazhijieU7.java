/*
 * Decodes frames from the car's CAN box into system updates and sends settings from the UI back to
 * the MCU. onHandle switches on the frame's first byte and reads the payload from start + 2
 * onward. Depending on the frame, it passes the values to the HandlerMain radar calls, to other
 * HandlerCanbus helpers, or stores them under numbered codes through HandlerCanbus.update.
 * register replays the stored DataCanbus.DATA value for a code, so a new callback starts from the
 * current state. cmd turns UI requests into ToolkitDev.writeMcu calls, and in sets the CANBUS_INFO
 * flags and hooks ACC-on, which out unhooks.
 */
package module.canbus;

import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0439_OD_NazhijieU7 extends CanbusBase {
    
    /**
     * Index into KeyCanKeyTable of the last matched key, kept across frames; 0xff marks that the
     * pending key was already sent.
     */
    int TemCanKey;
    /**
     * Raw CAN key code from the latest 0x21 frame.
     */
    int CanKey = 0;
    /**
     * Update codes for this car start at 97, so INFO1 is 98, INFO2 is 99 and the four 0x38 words
     * take 100 to 103.
     */
    public static final int U_CARSET_BEGIN = 97;
    public static final int U_CARSET_INFO1 = U_CARSET_BEGIN + 1;
    public static final int U_CARSET_INFO2 = U_CARSET_BEGIN + 2;
    public static final int U_CARINF_D38_D0_D1 = U_CARSET_BEGIN + 3;
    public static final int U_CARINF_D38_D2_D3 = U_CARSET_BEGIN + 4;
    public static final int U_CARINF_D38_D4_D5 = U_CARSET_BEGIN + 5;
    public static final int U_CARINF_D38_D6_D7 = U_CARSET_BEGIN + 6;
    /**
     * One past the last code, so 104; register only answers codes below this.
     */
    public static final int U_CNT_MAX = U_CARINF_D38_D6_D7 + 1;

    // { CAN 按键码, 本机按键码 }
    int[][] KeyCanKeyTable = new int[][] { 
            { 1, 7 }, { 2, 8 },
            { 11, 3 }, { 12, 4 },
            { 6, 12 }, { 7, 2 },
            { 9, 18 }, { 10, 26 },
            { 18, 13 }, { 128, 0 },
            { 129, 21 }, { 132, 6 },
            { 133, 18 }, { 134, 1 },
            { 135, 54 }, { 136, 55 }, 
            { 139, 58 }, { 140, 16 },
            { 142, 5 }, 
            { 48, 7 }, { 49, 8 },
            { 50, 28 }, 
            { 51, 27 }, 
            { 52, 34 }, 
            { 53, 35 }, 
            { 54, 32 }, 
            { 55, 33 }, 
            { 56, 29 }, 
            { 64, 40 }, { 65, 41 },
            { 66, 42 }, { 67, 43 },
            { 68, 44 }, { 69, 45 },
            { 70, 7 }, { 71, 3 },
            { 72, 8 }, { 73, 4 },
            { 80, 62 }, 
            { 153, -1} };

    public CAR_0439_OD_NazhijieU7() {
    }

    @Override
    public void onHandle(byte[] data, int start, int len) {
        // The first byte selects the frame type; the byte at start + 1 is not read, and the
        // payload starts at start + 2.
        switch (data[start]) {
        case 0x23:
            // Each raw byte goes through CarGetRadarDistance35 before reaching HandlerMain; 0x23
            // feeds the four Fl to Fr calls and 0x22 the four Rl to Rr calls.
            HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance35(data[start + 2] & 0xff));
            HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance35(data[start + 3] & 0xff));
            HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance35(data[start + 4] & 0xff));
            HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance35(data[start + 5] & 0xff));
            break;
        case 0x22:
            HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance35(data[start + 2] & 0xff));
            HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance35(data[start + 3] & 0xff));
            HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance35(data[start + 4] & 0xff));
            HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance35(data[start + 5] & 0xff));
            break;

        case 0x41: {
            int b1 = data[start + 2] & 0xFF;
            // Bit 1 of the first payload byte goes to INFO1 and bit 0 to INFO2, so 0x02 gives 1
            // and 0.
            HandlerCanbus.update(U_CARSET_INFO1, new int[] { (b1 >> 1) & 0x1 });
            HandlerCanbus.update(U_CARSET_INFO2, new int[] { (b1 >> 0) & 0x1 });

            break;
        }
        case 0x38: {
            // Each pair of payload bytes is joined high byte first into a 16-bit value, and the
            // mask stops a negative byte from spreading sign bits; bytes 0x12, 0x34 give 0x1234,
            // which is 4660.
            HandlerCanbus.update(U_CARINF_D38_D0_D1, new int[] { (data[start + 2] << 8 & 0xFF00) | (data[start + 3] & 0xFF) });
            HandlerCanbus.update(U_CARINF_D38_D2_D3, new int[] { (data[start + 4] << 8 & 0xFF00) | (data[start + 5] & 0xFF) });
            HandlerCanbus.update(U_CARINF_D38_D4_D5, new int[] { (data[start + 6] << 8 & 0xFF00) | (data[start + 7] & 0xFF) });
            HandlerCanbus.update(U_CARINF_D38_D6_D7, new int[] { (data[start + 8] << 8 & 0xFF00) | (data[start + 9] & 0xFF) });
            break;
        }
        case 0x30: {
            // The last argument depends on screen orientation: 5780 in portrait, otherwise 12000.
            HandlerCanbus.HandguijNew4(data[start+2], data[start+3],
                    false, (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 5780 : 12000));
            break;
        }
        //视频经过中心屏
        case 0x7d:
            // Only sub-type 1 is handled; other sub-types are ignored.
            switch (data[start + 2] & 0xFF) {
            case 1:
                // Bits 3 and 4 of the state byte go to the 360-view helper, and the whole byte is
                // also sent to every listener under code 1049, tagged with 11.
                Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[start + 3] >> 3) & 0b1, (data[start + 3] >> 4) & 0b1, 0);
                ModuleCallbackList.update(DataCanbus.MCLS, 1049,
                        new int[] { 11, data[start + 3] & 0xFF }, null, null);//视频经过中间屏界面
                break;
            }
            break;
        case 0x11: {
            int flag = data[start + 2] & 0xFF;
            int air = data[start + 3] & 0xFF;
            int ac = data[start + 4] & 0xFF;
            int num_tmp = data[start + 5] & 0xFF;
            int num_tmp2 = data[start + 6] & 0xFF;
            // When persist.fyt.reversetemp is true, the two temperature bytes swap, so code 27
            // takes byte 6 and code 28 takes byte 5.
            if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                num_tmp = data[start + 6] & 0xFF;
                num_tmp2 = data[start + 5] & 0xFF;
            }

            // Bits 6, 4 to 5, 3 and 1 of the flag byte go to codes 11, 12, 13 and 16; code 12 is a
            // two-bit value from 0 to 3.
            HandlerCanbus.update(11, new int[] { (flag >> 6) & 0x1 });
            HandlerCanbus.update(12, new int[] { (flag >> 4) & 0x3 });
            HandlerCanbus.update(13, new int[] { (flag >> 3) & 0x1 });
            HandlerCanbus.update(16, new int[] { (flag >> 1) & 0x1 });

            // 出风模式: 车窗/身体/脚
            int win = 0;
            int body = 0;
            int foot = 0;
            // The air mode maps to window, body and foot flags: 1 gives body, 2 body and foot, 3
            // foot, 4 window and foot, 5 window; any other value clears all three.
            switch (air) {
            case 1:
                body = 1;
                break;
            case 2:
                body = 1;
                foot = 1;
                break;
            case 3:
                foot = 1;
                break;
            case 4:
                win = 1;
                foot = 1;
                break;
            case 5:
                win = 1;
                break;
            }
            HandlerCanbus.update(18, new int[] { win });
            HandlerCanbus.update(19, new int[] { body });
            HandlerCanbus.update(20, new int[] { foot });

            // Code 10 is 1 for any nonzero ac byte, while code 21 keeps the raw value.
            if (ac == 0) {
                HandlerCanbus.update(10, new int[] { 0 });
            } else {
                HandlerCanbus.update(10, new int[] { 1 });
            }
            HandlerCanbus.update(21, new int[] { ac });
            // 主驾驶
            if (num_tmp == 0) {
                HandlerCanbus.update(27, new int[] { -2 });
            } else {
                if (num_tmp == 30) {
                    HandlerCanbus.update(27, new int[] { -3 });
                } else {
                    HandlerCanbus.update(27, new int[] { num_tmp });
                }
            }

            // 副驾驶
            if (num_tmp2 == 0) {
                HandlerCanbus.update(28, new int[] { -2 });
            } else {
                if (num_tmp2 == 30) {
                    HandlerCanbus.update(28, new int[] { -3 });
                } else {
                    HandlerCanbus.update(28, new int[] { num_tmp2 });
                }
            }
            break;
        }
        case 0x7f:
            // The rest of the frame, len - 2 bytes from start + 2, is read as the version text
            // using the platform default charset.
            HandlerCanbus.canbusVer(new String(data, start + 2, len - 2));
            break;
        case 0x28: {
            int b1 = data[start + 2] & 0xFF;
            // With sDriverOnRight at 0, bit 7 goes to code 2 and bit 6 to code 1; otherwise the
            // two bits swap codes.
            if (DataCanbus.sDriverOnRight == 0) {
                HandlerCanbus.update(2, new int[] { b1 >> 7 & 0x1 });
                HandlerCanbus.update(1, new int[] { b1 >> 6 & 0x1 });
            } else {
                HandlerCanbus.update(2, new int[] { b1 >> 6 & 0x1 });
                HandlerCanbus.update(1, new int[] { b1 >> 7 & 0x1 });
            }
            // Bits 5, 4, 2 and 3 go to codes 4, 3, 0 and 5 on either driver side.
            HandlerCanbus.update(4, new int[] { b1 >> 5 & 0x1 });
            HandlerCanbus.update(3, new int[] { b1 >> 4 & 0x1 });
            HandlerCanbus.update(0, new int[] { b1 >> 2 & 0x1 });
            HandlerCanbus.update(5, new int[] { b1 >> 3 & 0x1 });
            break;
        }
        case 0x21:
            CanKey = data[start + 2] & 0xff;
            int CanStateFlag = data[start + 3]&0xff;

            // A linear search finds the CAN code, and a match sets TemCanKey to the row index; a
            // code not in the table leaves the previous index in place.
            for (int i = 0; i < KeyCanKeyTable.length; ++i) {
                if (CanKey == KeyCanKeyTable[i][0]) {
                    if(CanKey != 0x00) {
                        TemCanKey = i;
                    }
                    break;
                }
                
            }
            // State 1 sends the mapped local key to keyEvent with 0 and then 1, then sets
            // TemCanKey to 0xff so the same press is not sent again; for example, CAN 129 matches
            // row 10 and sends key 21.
            if(CanStateFlag == 1) {
            if(TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 0);
                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                TemCanKey = 0xff;
            }
            }
            break;
        }
    }

    @Override
    public void in() {
        // Declares this car's features: door and air on, outside temperature, car radio and
        // rotation off.
        CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus", };
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistCarRadio = 0;
        CANBUS_INFO.mExistRotating = 0;
        // The DVR feature is enabled only for these two canbus ids.
        if (DataCanbus.sCanbusId == 3932599 || DataCanbus.sCanbusId == 11534788) {
            CANBUS_INFO.mExistCarDvr = 1;
        } else {
            CANBUS_INFO.mExistCarDvr = 0;
        }
        // Registers Type1Xp1Data.mAccOnOff on ACC-on; out removes it and stops the
        // CONTROL_CAR_ACCON tick.
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
    }

    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
    }

    @Override
    public void cmd(int cmd, int[] ints, float[] floats, String[] strings) throws RemoteException {
        switch (cmd) {
        case 0:
            // Commands 0 and 1 send ints[0] and ints[1] as two data bytes under sub-commands 0x86
            // and 0xE0, so ints must hold at least two entries.
            ToolkitDev.writeMcu(0xE3, 0x86, 2, ints[0], ints[1]);
            break;
        case 1:
            ToolkitDev.writeMcu(0xE3, 0xE0, 2, ints[0], ints[1]);
            break;
        case 1029:
            switch (ints[0]) {
            case 0:// 两个 16 位数值, 高字节在前
                // Each 16-bit value is split high byte first, so ints[1] = 300 becomes 0x01, 0x2C.
                ToolkitDev.writeMcu(0xE3, -125, 4, ((ints[1]) >> 8) & 0xFF, (ints[1]) & 0xFF, ((ints[2]) >> 8) & 0xFF, (ints[2]) & 0xFF);
                break;
            }
            break;
        }
    }

    @Override
    public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings) throws RemoteException {
        // No queries are answered; every cmd returns null.
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int updateCode, int flag) throws RemoteException {
        // Codes outside 0 to 103 are ignored; the others get the current DATA value at once.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(cb, updateCode, new int[] { DataCanbus.DATA[updateCode] });
        }
    }
}

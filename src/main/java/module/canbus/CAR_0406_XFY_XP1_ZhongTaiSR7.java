/*
 * Decodes frames from a vehicle CAN adapter, chosen by the first byte of each frame, into radar
 * distances, door and status bits, steering-angle and speed values and steering-wheel key events,
 * and hands them to HandlerMain, HandlerCanbus and HandlerAnalysis. In the other direction, cmd
 * and cmdAirToCanbus turn UI requests into ToolkitDev.writeMcu commands, and every
 * air-conditioning request goes through ControlAir. in() fills CANBUS_INFO, loads the saved
 * headlight value and starts a runnable that resends that value every 5000 ms until out() removes
 * it. CanKey and TemCanKey carry state from a key-press frame to the release frame that follows
 * it.
 */
package module.canbus;

import android.content.SharedPreferences;
import android.os.RemoteException;

import app.App;
import app.DataApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.HandlerMain;

import util.HandlerNotRemove;
import util.JumpPage;
import util.ModuleCallbackList;

public class CAR_0406_XFY_XP1_ZhongTaiSR7 extends CanbusBase {
    public static final int U_CARINFO_BEGIN = 98;
    /** 当前车速 */
    public static final int U_CUR_SPEED = 0 + U_CARINFO_BEGIN;
    /** 轮速 */
    public static final int U_ENGINE_SPEED = 1 + U_CARINFO_BEGIN;
    /** 左转向灯 */
    public static final int U_TURN_RIGHT_LEFT = 2 + U_CARINFO_BEGIN;
    /** 右转向灯 */
    public static final int U_TURN_RIGHT_RIGHT = 3 + U_CARINFO_BEGIN;

    /** 结束 */
    public static final int U_CARINDO_END = 4 + U_CARINFO_BEGIN;

    /**
     * register only replays codes from 0 up to 101, because its check is updateCode < U_CNT_MAX,
     * which is 4 + 98 = 102.
     */
    public static final int U_CNT_MAX = U_CARINDO_END;

    /**
     * Key under which mHeadLightValue is stored, in a private preferences file named after this
     * class's simple name.
     */
    public static final String HEADLIGHTANGLECONTROL = "headlight";
    /**
     * Opened in in(); until then saveSharedPreferences writes nothing.
     */
    private SharedPreferences mSp;
    /**
     * Last headlight value, taken from cmd code 1 or from preferences; the periodic runnable sends
     * it again on each tick.
     */
    int mHeadLightValue;
    int CanKey = 0x00;
    /**
     * Row index of the last matched press, used when a release frame (key value 0) arrives, so the
     * release goes to the key that was pressed.
     */
    int TemCanKey;
    /**
     * Each row maps an adapter key code to the code passed to HandlerAnalysis.keyEvent; rows are
     * searched top to bottom and the first match wins. Codes from 0x81 upward are reached by frame
     * 0x21, which sets bit 7 on its raw byte.
     */
    int KeyCanKeyTable[][] = new int[][]{
            {0x01, 7},
            {0x02, 8},
            {0x03, 3},
            {0x04, 4},
            {0x07, 2},
            {0x08, 13},
            {0x09, 18},
            {0x0A, 26},
            {0x13, 34},
            {0x14, 35},
            {0x15, 6},
            {0x16, 29},
            {0x17, 12},
            {0x88, 8},
            {0x81, 5},
            {0x82, 1},
            {0x83, 54},
            {0x84, 1},
            {0x85, 6},
            {0x86, 58},
            {0x87, 19},
            {0x88, 8},
            {0x89, 7},
    };

    @Override
    public void onHandle(byte[] buf, int offset, int len) {
        // Data bytes start at offset + 2 in every case; byte offset + 1 is never read here.
        switch (buf[offset]) {
            case 0x1D:

                // Radar is decoded only when analysis is done on the server and the id is not
                // 0x10196; frames 0x1D and 0x1E use CarGetRadarDistance23, while 0x23 and 0x22 use
                // CarGetRadarDistance24.
                if (DataCanbus.isAnalysisByServer() && DataCanbus.sCanbusId != 0x10196) {
                    // Bytes 2 to 5 are left, middle-left, middle-right and right, and & 0xFF keeps
                    // each in 0 to 255 before conversion.
                    HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance23(buf[offset + 2] & 0xFF));
                    HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance23(buf[offset + 3] & 0xFF));
                    HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance23(buf[offset + 4] & 0xFF));
                    HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance23(buf[offset + 5] & 0xFF));
                }
                break;
            case 0x1E:
				if (DataCanbus.isAnalysisByServer() && DataCanbus.sCanbusId != 0x10196) {
					HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance23(buf[offset + 2] & 0xFF));
					HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance23(buf[offset + 3] & 0xFF));
					HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance23(buf[offset + 4] & 0xFF));
					HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance23(buf[offset + 5] & 0xFF));
				}
                break;
            case 0x23:

                if (DataCanbus.isAnalysisByServer() && DataCanbus.sCanbusId != 0x10196) {
                    HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance24(buf[offset + 2] & 0xFF));
                    HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance24(buf[offset + 3] & 0xFF));
                    HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance24(buf[offset + 4] & 0xFF));
                    HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance24(buf[offset + 5] & 0xFF));
                }
                break;
            case 0x22:

                if (DataCanbus.isAnalysisByServer() && DataCanbus.sCanbusId != 0x10196) {
                    HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance24(buf[offset + 2] & 0xFF));
                    HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance24(buf[offset + 3] & 0xFF));
                    HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance24(buf[offset + 4] & 0xFF));
                    HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance24(buf[offset + 5] & 0xFF));
                }
                break;
            case 0x24:
                // Only for id 0x10196, bit 1 of byte 3 sets the reverse state through
                // ArmBackCar(1) or ArmBackCar(0); the door byte below is parsed for every id.
                if (DataCanbus.isAnalysisByServer() && DataCanbus.sCanbusId == 0x10196) {
                    if ((buf[offset + 3] & 0x02) != 0) {
                        HandlerCanbus.ArmBackCar(1);
                    } else {
                        HandlerCanbus.ArmBackCar(0);
                    }

                }

                // The byte is sign-extended, but every shift is masked with & 1, so each bit still
                // reads correctly; for example 0xC1 gives 1 for bits 7, 6 and 0.
                int door = buf[offset + 2];
                // 驾驶位在右侧时交换 1、2 两项
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{(door >> 6) & 1});
                    HandlerCanbus.update(2, new int[]{(door >> 7) & 1});
                } else {
                    HandlerCanbus.update(1, new int[]{(door >> 7) & 1});
                    HandlerCanbus.update(2, new int[]{(door >> 6) & 1});
                }
                // Bits 5, 4 and 3 go to codes 4, 3 and 5, and bit 0 to code 0; bits 1 and 2 are
                // not used.
                HandlerCanbus.update(4, new int[]{(door >> 5) & 1});
                HandlerCanbus.update(3, new int[]{(door >> 4) & 1});
                HandlerCanbus.update(5, new int[]{(door >> 3) & 1});
                HandlerCanbus.update(0, new int[]{(door >> 0) & 1});
                break;
            case 0x52:
                int flag = (buf[offset + 2] >> 7) & 1;

                // Bit 7 of byte 2 opens or closes the right camera only when sCanbusId_H is 2 and
                // the host is not reversing; the top-app check keeps a shown camera from reopening
                // and a hidden one from being closed.
                if (DataCanbus.sCanbusId_H == 2 && DataMain.sHostBackcar == 0) {
                    if (flag != 0) {
                        if (!JumpPage
                                .isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            HandlerCanbus.OpenRightCamera();
                        }
                    } else {
                        if (JumpPage
                                .isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            HandlerCanbus.CloseRightCamera();
                        }
                    }
                }
                break;
            case 0x55:
                // Byte 2 is sent unsigned to code 27, and the low nibble of byte 4 goes to code
                // 21.
                int status = buf[offset + 2]&0xff;
                int status1 = buf[offset + 4];
                int status3 = (buf[offset + 4]) & 0x0F;
                HandlerCanbus.update(27, new int[]{status});
                HandlerCanbus.update(21, new int[]{status3});
                // The high nibble of byte 4 becomes three flags: 0x2 sets front and rear, 0x4 sets
                // ret and rear, 0x6 sets only ret, and a value such as 0, 5 or 7 to 15 leaves all
                // three at 0.
                int status4 = (status1 >> 4) & 0x0F;
                int ret = 0;
                int front = 0;
                int rear = 0;
                switch (status4) {
                    case 0x1:
                        front = 1;
                        break;
                    case 0x2:
                        front = 1;
                        rear = 1;
                        break;
                    case 0x3:
                        rear = 1;
                        break;
                    case 0x4:
                        ret = 1;
                        rear = 1;
                        break;
                    case 0x6:
                        ret = 1;
                        break;
                }
                HandlerCanbus.update(18, new int[]{ret});
                HandlerCanbus.update(19, new int[]{front});
                HandlerCanbus.update(20, new int[]{rear});
                // The same high nibble is also sent unchanged to code 77.
                int leftWindow = status1  >> 4 & 0x0F;
                HandlerCanbus.update(77, new int[]{leftWindow});
                // Bits 1, 3, 6 and 7 of byte 6 go to codes 11, 12, 16 and 65; & 0x1 after each
                // shift removes the sign extension.
                int status5 = buf[offset + 6] >> 1 & 0x1;
                int status6 = buf[offset + 6] >> 3 & 0x1;
                int status7 =  buf[offset + 6] >> 6 & 0x1;
                int status8 = buf[offset + 6] >> 7 & 0x1;
                HandlerCanbus.update(11, new int[]{status5});
                HandlerCanbus.update(12, new int[]{status6});
                HandlerCanbus.update(16, new int[]{status7});
                HandlerCanbus.update(65, new int[]{status8});
                break;
            case 0x30:
                //版本
                HandlerCanbus.canbusVer(new String(buf, offset + 2, len - 2));
                break;
            case 0x29:
                if (DataCanbus.isAnalysisByServer()) {
                    // The steering angle is routed by sCanbusId: 0x146 and 0x149 pass bytes 3 and
                    // 2 with their own parameters, while the 0x196 family decodes a 12-bit value.
                    if (DataCanbus.sCanbusId == 0x146) {
                        HandlerCanbus.HandguijNew5(buf[offset + 3], buf[offset + 2], 32795, false, 5180);
                    } else if (DataCanbus.sCanbusId == 0x149) {
                        HandlerCanbus.HandguijNew(buf[offset + 3], buf[offset + 2], false, 540);
                    } else if (DataCanbus.sCanbusId == 0x196
                            || DataCanbus.sCanbusId == 0x10196|| DataCanbus.sCanbusId == 0x20196) {
                        if ((buf[offset + 3] & 0x80) != 0) {//左转
                            HandlerCanbus.HandguijNew2(buf[offset + 2], buf[offset + 3] & 0x0F, 0, 360);
                        } else {//右转
                            // Otherwise the 12-bit value from the low nibble of byte 3 and byte 2
                            // is taken from 0x1000; for example 0x0F and 0xF0 give 0xFF0, and
                            // 0x1000 - 0xFF0 = 0x10 is passed as low byte 0x10 with high nibble 0.
                            int value1 = ((buf[offset + 3] << 8) & 0x0F00) | (buf[offset + 2] & 0xFF);
                            value1 = 0x1000 - value1;
                            HandlerCanbus.HandguijNew(value1 & 0x00ff, (value1 >> 8) & 0x000f, true, 360);
                        }
                    }
                }
                break;
            case 0x35:
                // Big-endian 16-bit value from bytes 2 and 3, so 0x01, 0x2C gives 300 for
                // U_ENGINE_SPEED and code 1032; byte 4 goes unsigned to code 98, which is
                // U_CUR_SPEED.
                int speed2 = ((buf[offset + 2] & 0xFF)<< 8) | (buf[offset + 3] & 0xFF);
                HandlerCanbus.update(U_ENGINE_SPEED, new int[]{speed2});
                HandlerCanbus.update(1032, new int[]{ speed2});
                HandlerCanbus.update(98, new int[]{((buf[offset + 4] & 0xFF))});
                break;
            case 0x20://方向盘键值
                if (DataCanbus.isAnalysisByServer()) {
                    // A nonzero code is looked up and sent as a press (0); code 0 sends a release
                    // (1) for row TemCanKey from the previous press. A press with no matching row
                    // sends nothing and leaves TemCanKey on its earlier row.
                    int keyCode = buf[offset + 2] & 0xFF;
                    CanKey = keyCode;
                    int i = 0;
                    while (i < KeyCanKeyTable.length) {
                        if (CanKey == KeyCanKeyTable[i][0]) {
                            if (CanKey != 0) {
                                TemCanKey = i;
                            }
                            break;
                        }
                        i++;
                    }
                    if ((buf[offset + 2] & 0xFF) != 0) {
                        if (i < KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);//val-,按键数组的第三数据
                        }
                    } else {
                        if (i <= KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                        }
                    }
                }
                break;
            case 0x21:
                //原车方向盘键值
                int data = buf[offset + 2];
                if (DataCanbus.isAnalysisByServer()) {
                    int longKey = buf[offset + 3];
                    // Bit 7 is forced on byte 2, so 0x05 looks up 0x85 and sends key 6; a nonzero
                    // byte 3 is a press and a zero byte 3 is a release.
                    CanKey = (data | 0x80) & 0xFF;
                    int i = 0;
                    while (i < KeyCanKeyTable.length) {
                        if (CanKey == KeyCanKeyTable[i][0]) {
                            if (CanKey != 0) {
                                TemCanKey = i;
                            }
                            break;
                        }
                        i++;
                    }
                    if ((longKey & 0xFF) != 0) {
                        if (i < KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);//val-
                        }
                    } else {
                        if (i <= KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void in() {
        // Declares what this vehicle supports; mAirControlSupport lists exactly the command codes
        // that cmdAirToCanbus handles.
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus",};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistParonama = 1;
        CANBUS_INFO.mExistRotating = 1;

        CANBUS_INFO.mAirControlSupport = new int[]{
                0x21, 0x22, // 风量
                0x24, 0x25, 0x26, // 出风
                0x27, 0x29, 0x2A // 温度
        };
        // Preferences are opened before the read, so the headlight value survives restarts; it
        // falls back to 0 when nothing has been saved.
        mSp = App.getInstance().getSharedPreferences(CAR_0406_XFY_XP1_ZhongTaiSR7.class.getSimpleName(), android.content.Context.MODE_PRIVATE);
        mHeadLightValue = mSp.getInt(HEADLIGHTANGLECONTROL, 0);
        // The first send happens as soon as the handler runs the post, and each run schedules the
        // next.
        HandlerNotRemove.getInstance().post(run);
    }

    @Override
    public void out() {
        // Removing the callback stops the next scheduled run of the resend loop.
        HandlerNotRemove.getInstance().removeCallbacks(run);
    }

    @Override
    public void cmd(int what, int[] ints, float[] values, String[] strs)
            throws RemoteException {
        switch (what) {
            case 0:
                // Code 0 passes ints[0] as a raw air code and needs at least two values, with
                // ints[1] equal to 0.
                if (ints != null && ints.length >= 2) {
                    if (ints[1] == 0) {
                        ControlAir(ints[0]);
                    }
                }
                break;
            case 1:
                    if (ints != null && ints.length > 0) {
                        // Code 1 stores, saves and sends the value at once; the runnable then
                        // repeats it every 5 s.
                        mHeadLightValue = ints[0];
                        saveSharedPreferences(HEADLIGHTANGLECONTROL, mHeadLightValue);
                        ToolkitDev.writeMcu(0xe3, 0x87, 0x01, (byte) ints[0]);
                    }
                break;
            case 1003:
                // Code 1003 toggles the right camera by whether it is on top, but only while the
                // host is not reversing.
                if (DataMain.sHostBackcar == 0) {
                    if (!JumpPage
                            .isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        HandlerCanbus.OpenRightCamera();
                    } else if (JumpPage
                            .isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        HandlerCanbus.CloseRightCamera();
                    }
                }
                break;
            default:
                break;
        }
    }
    private void saveSharedPreferences(String typeKey, int value) {
        if (mSp != null) {
            SharedPreferences.Editor editor = mSp.edit();
            editor.putInt(typeKey, value);
            // commit writes the change synchronously on the calling thread.
            editor.commit();
        }
    }

    @Override
    public void cmdAirToCanbus(int[] ints) {
        // The base class handles the request first, and the vehicle-specific codes below are sent
        // after it.
        super.cmdAirToCanbus(ints);
        // ints[0]:命令 ints[1]:数值
        if (ints != null && ints.length >= 2) {
            switch (ints[0]) {
                case 0x21:// 风量大
                    ControlAir(1);
                    break;

                case 0x22:// 风量小
                    ControlAir(0x10);
                    break;

                case 0x24:// 出风吹脸
                    ControlAir(0x26);
                    break;

                case 0x25:// 出风吹脚
                    ControlAir(0x04);
                    break;

                case 0x26:// 出风吹脸吹脚
                    ControlAir(0x23);
                    break;

                case 0x27:// 温度 左
                    // For the left temperature, -2 sends 0x15 and -1 sends 0x14; any other value
                    // sends nothing.
                    if (ints[1] == -2) {
                        ControlAir(0x15);
                    } else if (ints[1] == -1) {
                        ControlAir(0x14);
                    }
                    break;

                case 0x29:// 温度 右
                // Right and sync temperature share one mapping: 0 sends 0x0A and 1 sends 0x09.
                case 0x2A:// 温度 同步
                    if (ints[1] == 0) {
                        ControlAir(0x0A);
                    } else if (ints[1] == 1) {
                        ControlAir(0x09);
                    }
                    break;
            }
        }
    }
    /**
     * Starts at -1, so the first call makes it 0 and sends marker 0x22, the next call sends 0xCC,
     * and the calls keep alternating.
     */
    int count = -1;
    private void ControlAir(int code) {
        count++;
        count = count % 2;
        // Each command carries the air code, the alternating marker and two zero bytes.
        ToolkitDev.writeMcu(0xe3, 0x33, 0x04, (byte)code, count == 0 ? 0x22 : 0xCC, 0, 0);
    }

    Runnable run = new Runnable() {
        @Override
        public void run() {
            // Each tick resends the headlight value, cast to its low 8 bits, and a fixed 0x90
            // request.
            ToolkitDev.writeMcu(0xe3, 0x87, 0x01, (byte) mHeadLightValue);
            ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x30, 0x00);
            // Reschedules itself, so the loop runs until out() removes the callback.
            HandlerNotRemove.getInstance().postDelayed(this, 5000);
        }
    };

    @Override
    public ModuleObject get(int updateCode, int[] ints, float[] values, String[] strs) throws RemoteException {
        // No value is served through get; it returns null for every code.
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int updateCode, int sendNow) throws RemoteException {
        // 注册完成后立即回调当前数据
        if (updateCode >= 0
                && updateCode < CAR_0406_XFY_XP1_ZhongTaiSR7.U_CNT_MAX) {
            // Sends the current DATA entry for the code right away, so a new listener gets a value
            // before the next frame arrives.
            ModuleCallbackList.update(cb, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }
}

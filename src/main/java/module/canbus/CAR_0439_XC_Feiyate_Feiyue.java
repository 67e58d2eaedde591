/*
 * Turns frames from a vehicle CAN adapter into key events and shared status slots, and sends
 * commands and display data back through ToolkitDev.writeMcu. onHandle switches on the first byte
 * of each frame. Steering-wheel and panel keys become HandlerAnalysis.keyEvent presses and
 * releases. Climate, parking-sensor, settings, seat-occupancy and audio frames are unpacked bit by
 * bit into HandlerCanbus.update slots, and the outside temperature goes to HandlerMain.tempOut2.
 * in() registers a GPS-heading notify and two per-second runnables (display text and clock), and
 * out() removes them. cmd and cmdAirToCanbus turn UI requests into MCU writes, with most air
 * requests gated on the last states stored in DataCanbus.DATA.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;

import util.EventUtil;
import util.GpsListener;
import util.ModuleCallbackList;
import util.log.LogType;

public class CAR_0439_XC_Feiyate_Feiyue extends CanbusBase {

    /**
     * Slot indices for HandlerCanbus.update. 99 to 108 lie between U_CARSET_BEGIN and U_CARSET_END
     * and are the same numbers as the 0x63 to 0x6c slots that frame 0x07 fills. U_CNT_MAX is the
     * exclusive upper bound that register accepts.
     */
    public static final int U_CAREQ_SPEED_VOL = 116;
    public static final int U_CAREQ_TREB = 115;
    public static final int U_CAREQ_MID = 114;
    public static final int U_CAREQ_BASS = 113;
    public static final int U_CAREQ_FAD = 112;
    public static final int U_CAREQ_BAL = 111;
    public static final int U_CAREQ_VOL = 110;
    public static final int U_CARINFO_LANGUAGE = 118;
    public static final int U_CARINFO_UNIT = 117;
    public static final int U_CARSET_END = 109;
    public static final int U_CARSET_D07_D4B65 = 108;
    public static final int U_CARSET_D07_D3B02 = 107;
    public static final int U_CARSET_D07_D3B03 = 106;
    public static final int U_CARSET_D07_D3B06 = 105;
    public static final int U_CARSET_D07_D2B01 = 104;
    public static final int U_CARSET_D07_D2B03 = 103;
    public static final int U_CARSET_D07_D2B54 = 102;
    public static final int U_CARSET_D07_D2B76 = 101;
    public static final int U_CARSET_D07_D1B00 = 100;
    public static final int U_CARSET_D07_D0B76 = 99;
    public static final int U_CARSET_BEGIN = 98;
    public static final int U_CNT_MAX = 119;
    /**
     * Row index in KeyCanKeyTable of the steering key currently held, or 0xff when none is held; a
     * release frame uses it instead of its own key code.
     */
    int TemCanKey = 0xff;
    /**
     * Same held-key index as TemCanKey, but for KeyCanKeyTable2 and frame 0x04.
     */
    int TemCanKey2 = 0xff;
    int CanKey = 0;//按键代码
    /**
     * Rows of {CAN key code, value passed to HandlerAnalysis.keyEvent}, searched linearly on the
     * first column.
     */
    int[][] KeyCanKeyTable = {{0x1, 7},
            {0x2, 8},
            {0x3, 3},
            {0x4, 4},
            {0x5, 2},
            {0x6, 21},
            {0x7, 13},
            {0x8, 18},
    };

    int CanKey2 = 0;//按键代码
    /**
     * Key table for frame 0x04. Codes 0x05 to 0x08 are handled as step counts in onHandle, so only
     * rows 0x1, 0x4 and 0x9 go through the generic press/release path.
     */
    int[][] KeyCanKeyTable2 = {{0x1, 25},
            {0x4, 29},
            {0x5, 8},
            {0x6, 7},
            {0x7, 30},
            {0x8, 31},
            {0x9, 11}
    };

    /**
     * Bits 4 to 7 of byte 4 of the climate frame. cmdAirToCanbus compares it so it does not
     * request the mode already shown.
     */
    int airmode = 0;

    @Override
    public void onHandle(byte[] data, int start, int length) {
        int canbusInfo;

        // Byte start+0 selects the frame type and fields are read from start+2 onward; start+1 is
        // never read, and length is only used by the version frame.
        switch (data[start + 0]) {
            case 0x01: { // 方向盘按键: 按键代码, 1按下 / 0松开
                byte keyCode = data[start + 2];
                byte keyState = data[start + 3];
                CanKey = keyCode & 0xff;
                int i;
                // On no match the loop ends with i equal to the table length, which the press
                // branch checks before indexing.
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        if (CanKey != 0) {
                            TemCanKey = i;
                        }
                        break;
                    }
                }
                // State 1 sends the matched key with 0 and remembers its row; state 0 sends the
                // remembered row with 1, then clears it. Example: code 0x3 with state 1 gives
                // keyEvent(3, 0) and TemCanKey 2; a later state-0 frame gives keyEvent(3, 1) even
                // if its key code is 0. Other state values send nothing.
                if ((keyState & 0xff) == 1) {
                    if (i < KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                    }
                } else if ((keyState & 0xff) == 0) {
                    // A release with no key held (TemCanKey 0xff) sends nothing.
                    if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    TemCanKey = 0xff;
                }
                break;
            }
            case 0x04: { // 旋钮/面板按键: 旋钮类按键的第二字节为步数
                byte keyCode = data[start + 2];
                byte keyCount = data[start + 3];
                CanKey2 = keyCode & 0xff;
                int i;
                for (i = 0; i < KeyCanKeyTable2.length; i++) {
                    if (CanKey2 == KeyCanKeyTable2[i][0]) {
                        if (CanKey2 != 0) {
                            TemCanKey2 = i;
                        }
                        break;
                    }
                }
                // For knob codes the fourth byte is a step count: that many presses are sent, then
                // one release. Example: code 0x05 with count 3 gives keyEvent(8, 0) three times,
                // then keyEvent(8, 1). A count of 0 still sends the single release.
                switch (CanKey2) {
                    case 0x05:
                        for (int n = 0; n < (keyCount & 0xff); n++) {
                            HandlerAnalysis.keyEvent(8, 0);
                        }
                        HandlerAnalysis.keyEvent(8, 1);
                        break;
                    case 0x06:
                        for (int n = 0; n < (keyCount & 0xff); n++) {
                            HandlerAnalysis.keyEvent(7, 0);
                        }
                        HandlerAnalysis.keyEvent(7, 1);
                        break;
                    case 0x07:
                        for (int n = 0; n < (keyCount & 0xff); n++) {
                            HandlerAnalysis.keyEvent(30, 0);
                        }
                        HandlerAnalysis.keyEvent(30, 1);
                        break;
                    case 0x08:
                        for (int n = 0; n < (keyCount & 0xff); n++) {
                            HandlerAnalysis.keyEvent(31, 0);
                        }
                        HandlerAnalysis.keyEvent(31, 1);
                        break;
                    default:
                        // Other codes treat a nonzero second byte as a press and zero as the
                        // release of the remembered row, as in frame 0x01.
                        if ((keyCount & 0xff) != 0) {
                            if (i < KeyCanKeyTable2.length) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable2[i][1], 0);
                            }
                        } else {
                            if (TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 0xff) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);
                            }
                            TemCanKey2 = 0xff;
                        }
                        break;
                }
                break;
            }
            case 0x05: // 气候空调 C9 70
                // Each field is shifted, then masked, so the sign extension of the signed byte is
                // discarded; slot numbers are the shared indices that cmdAirToCanbus later reads
                // back.
                HandlerCanbus.update(10, new int[]{((data[start + 2] >> 7) & 0x01)}); //A/C AC引导处于吸合状态
                HandlerCanbus.update(11, new int[]{((data[start + 2] >> 6) & 0x01)}); //自动空调 AUTO引导处于吸合状态
                HandlerCanbus.update(53, new int[]{((data[start + 2] >> 5) & 0x01)}); //PM2.5 PM2.5指示灯点亮
                HandlerCanbus.update(13, new int[]{((data[start + 2] >> 4) & 0x01)}); //自动内外循环
                //1:内循环；2：外循环
                HandlerCanbus.update(12, new int[]{((data[start + 2] >> 2) & 0x03)}); //内外循环控制
                HandlerCanbus.update(16, new int[]{((data[start + 2] >> 1) & 0x01)}); //后除霜引导处于吸合状态
                HandlerCanbus.update(65, new int[]{((data[start + 2] >> 0) & 0x01)}); //自动后除霜指示灯点亮

                HandlerCanbus.update(62, new int[]{((data[start + 3] >> 6) & 0x03)}); //风量模式显示
                // Low four bits of byte 3, so the value is 0 to 15.
                HandlerCanbus.update(21, new int[]{((data[start + 3]) & 0x0f)}); //风量调节信号显示
                HandlerCanbus.update(18, new int[]{((data[start + 4] >> 6) & 0x01)}); //制冷信号
                HandlerCanbus.update(19, new int[]{((data[start + 4] >> 4) & 0x01)}); //取暖标识信号
                HandlerCanbus.update(20, new int[]{((data[start + 4] >> 5) & 0x01)}); //智能除霜

                // Overlaps bits 4, 5 and 6, which are also published on their own just above.
                airmode = ((data[start + 4] >> 4) & 0x0f);

                // Bytes 5 and 6 are the two set temperatures; when persist.fyt.reversetemp is true
                // they are swapped. Raw 0 is published as -2 and 0x7f as -3, and any other value
                // is published unchanged.
                canbusInfo = (data[start + 5] & 0xff);
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    canbusInfo = (data[start + 6] & 0xff);
                }
                if (canbusInfo == 0) {
                    HandlerCanbus.update(27, new int[]{-2});
                } else if (canbusInfo == 0x7f) {
                    HandlerCanbus.update(27, new int[]{-3});
                } else {
                    HandlerCanbus.update(27, new int[]{canbusInfo});
                }
                canbusInfo = (data[start + 6] & 0xff);
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    canbusInfo = (data[start + 5] & 0xff);
                }
                if (canbusInfo == 0) {
                    HandlerCanbus.update(28, new int[]{-2});
                } else if (canbusInfo == 0x7f) {
                    HandlerCanbus.update(28, new int[]{-3});
                } else {
                    HandlerCanbus.update(28, new int[]{canbusInfo});
                }

                // Byte 7 holds four 2-bit fields; the slots go 29, 31, 30, 32 from the high bits
                // down.
                HandlerCanbus.update(29, new int[]{((data[start + 7] >> 6) & 0x03)});
                HandlerCanbus.update(31, new int[]{((data[start + 7] >> 4) & 0x03)});
                HandlerCanbus.update(30, new int[]{((data[start + 7] >> 2) & 0x03)});
                HandlerCanbus.update(32, new int[]{((data[start + 7]) & 0x03)});

                HandlerCanbus.update(66, new int[]{((data[start + 8] >> 7) & 0x01)}); //自动前除霜指示灯点亮状态显示

                canbusInfo = (data[start + 9] & 0xff);

                // Raw values above 125 send 0. Otherwise, with persist.fyt.temperature 0, raw 20
                // gives 20*10+600 = 800. With any other setting it gives 20*18+600 = 960 with bit
                // 28 set.
                if (canbusInfo > 125) {
                    HandlerMain.tempOut2(0);
                } else {
                    int temperature;
                    int temp_type = 0;
                    temp_type = SystemProperties.getInt("persist.fyt.temperature", 0);
                    if (temp_type == 0) {
                        temperature = canbusInfo * 10 + 600;
                    } else {
                        temperature = canbusInfo * 18 + 600;
                        temperature = temperature | 0x10000000;
                        temperature = (temperature & 0xffffffff);
                    }
                    HandlerMain.tempOut2(temperature);
                }

                break;
            case 0x06: // pdc C9 79
                // Bits 7, 6 and 5 and the low nibble of byte 2, then bits 7 and 6 of byte 3, go to
                // separate slots.
                HandlerCanbus.update(42, new int[]{((data[start + 2] >> 7) & 0x01)});//全车
                HandlerCanbus.update(43, new int[]{((data[start + 2] >> 6) & 0x01)});//前侧
                HandlerCanbus.update(67, new int[]{((data[start + 2] >> 5) & 0x01)}); // 后侧
                HandlerCanbus.update(44, new int[]{((data[start + 2]) & 0x0f)});// 雷达探头显示
                HandlerCanbus.update(47, new int[]{(data[start + 3] >> 7) & 0x01});
                HandlerCanbus.update(46, new int[]{(data[start + 3] >> 6) & 0x01});

                // Byte 4 uses the same rule as the set temperatures: 0 becomes -2, 0x7f becomes
                // -3, and other values pass through.
                canbusInfo = (data[start + 4] & 0xff);
                if (canbusInfo == 0) {
                    HandlerCanbus.update(40, new int[]{-2});
                } else if (canbusInfo == 0x7f) {
                    HandlerCanbus.update(40, new int[]{-3});
                } else {
                    HandlerCanbus.update(40, new int[]{canbusInfo});
                }

                break;

            case 0x07: // 车辆设置
                // Fills slots 0x63 to 0x6c, the U_CARSET range, from fields of bytes 2 to 6 of the
                // frame.
                HandlerCanbus.update(0x63, new int[]{((data[start + 2] >> 6) & 0x03)});
                HandlerCanbus.update(0x64, new int[]{((data[start + 3] >> 0) & 0x01)});
                HandlerCanbus.update(0x65, new int[]{((data[start + 4] >> 6) & 0x03)});
                HandlerCanbus.update(0x66, new int[]{((data[start + 4] >> 4) & 0x03)});
                HandlerCanbus.update(0x67, new int[]{((data[start + 4] >> 3) & 0x01)});
                HandlerCanbus.update(0x68, new int[]{((data[start + 4] >> 1) & 0x01)});
                HandlerCanbus.update(0x69, new int[]{((data[start + 5] >> 6) & 0x01)});
                HandlerCanbus.update(0x6a, new int[]{((data[start + 5] >> 3) & 0x01)});
                HandlerCanbus.update(0x6b, new int[]{((data[start + 5] >> 2) & 0x01)});
                HandlerCanbus.update(0x6c, new int[]{((data[start + 6] >> 5) & 0x03)});

                break;
            case 0x09: {
                // Hands byte 2 to HandlerCanbus.HandguijNew5 with fixed arguments.
                HandlerCanbus.HandguijNew5(data[start + 2], 0, 128, true, 127);
                break;
            }
            case 0x0A: //驾驶监测
                // Occupancy flags for all five seats are bits 3 to 7 of byte 3.
                canbusInfo = (data[start + 3] & 0xff);

                // 驾驶位方向盘
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(2, new int[]{((canbusInfo >> 6) & 0x01)});// 驾驶座位占座状态
                    HandlerCanbus.update(1, new int[]{((canbusInfo >> 7) & 0x01)});// 副驾驶座位占座状态
                } else {
                    HandlerCanbus.update(2, new int[]{((canbusInfo >> 7) & 0x01)});// 驾驶座位占座状态
                    HandlerCanbus.update(1, new int[]{((canbusInfo >> 6) & 0x01)});// 副驾驶座位占座状态
                }

                HandlerCanbus.update(4, new int[]{((canbusInfo >> 4) & 0x01)});// 右后位占座状态
                HandlerCanbus.update(3, new int[]{((canbusInfo >> 5) & 0x01)});// 左后位占座状态
                HandlerCanbus.update(5, new int[]{((canbusInfo >> 3) & 0x01)});// 后中位占座状态
                break;

            case 0x71: {
                // Treats length as counted from start including the type byte, so the text is
                // bytes start+2 to start+length-1, decoded with the platform default charset.
                HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
                break;
            }
            case 0x70: // 原车音效
                // Bytes 2 to 7 are published unsigned as the stored audio settings, so they
                // overwrite any values set earlier through setCarVol.
                HandlerCanbus.update(U_CAREQ_VOL, new int[]{data[start + 2] & 0xFF}); //音量
                HandlerCanbus.update(U_CAREQ_BAL, new int[]{data[start + 3] & 0xFF}); // 平衡
                HandlerCanbus.update(U_CAREQ_FAD, new int[]{data[start + 4] & 0xFF});
                HandlerCanbus.update(U_CAREQ_BASS, new int[]{data[start + 5] & 0xFF});
                HandlerCanbus.update(U_CAREQ_MID, new int[]{data[start + 6] & 0xFF});
                HandlerCanbus.update(U_CAREQ_TREB, new int[]{data[start + 7] & 0xFF});
                // Speed volume is bits 1 and 2 of byte 8; setCarVol publishes the same bits of its
                // argument.
                HandlerCanbus.update(U_CAREQ_SPEED_VOL, new int[]{(data[start + 8] >> 1) & 0x03});

                HandlerCanbus.update(U_CARINFO_UNIT, new int[]{data[start + 9] & 0xFF});
                HandlerCanbus.update(U_CARINFO_LANGUAGE, new int[]{data[start + 10] & 0xFF});
                break;

        }
    }

    /**
     * Static copies of the last values sent through the setters below; they are written but only
     * echoed back through HandlerCanbus.update.
     */
    static private int mCarVol = 0;
    static private int mCarBal = 0;
    static private int mCarFad = 0;
    static private int mCarBass = 0;
    static private int mCarMid = 0;
    static private int mCarTreb = 0;
    static private int mCarSpeedVol = 0;
    static private int mCarUnit = 0;
    static private int mCarLanguage = 0;

    /**
     * Sends all seven values in one MCU write, then publishes them at once without waiting for a
     * 0x70 frame. nSpeedVol goes to the MCU raw but is published as bits 1 and 2 only, so raw 6 is
     * published as 3; callers must pass it in the frame's byte-8 form.
     */
    private void setCarVol(int nVol, int nBal, int nFad, int nBass, int nMid, int nTreb, int nSpeedVol) {
        mCarVol = nVol;
        mCarBal = nBal;
        mCarFad = nFad;
        mCarBass = nBass;
        mCarMid = nMid;
        mCarTreb = nTreb;
        mCarSpeedVol = (nSpeedVol >> 1) & 0x03;

        // The third argument, 7, is the count of values that follow.
        ToolkitDev.writeMcu(0xE3, 0x93, 7, nVol, nBal, nFad, nBass, nMid, nTreb, nSpeedVol);

        HandlerCanbus.update(U_CAREQ_VOL, new int[]{mCarVol});
        HandlerCanbus.update(U_CAREQ_BAL, new int[]{mCarBal});
        HandlerCanbus.update(U_CAREQ_FAD, new int[]{mCarFad});
        HandlerCanbus.update(U_CAREQ_BASS, new int[]{mCarBass});
        HandlerCanbus.update(U_CAREQ_MID, new int[]{mCarMid});
        HandlerCanbus.update(U_CAREQ_TREB, new int[]{mCarTreb});
        HandlerCanbus.update(U_CAREQ_SPEED_VOL, new int[]{mCarSpeedVol});
    }

    /**
     * Sub-command 0x52 of the 0x97 write; cmd routes intArgs[0] == 0x52 here, which also updates
     * the unit slot.
     */
    private void setCarUnit(int nUnit) {
        mCarUnit = nUnit;

        ToolkitDev.writeMcu(0xE3, 0x97, 0x02, 0x52, nUnit);

        HandlerCanbus.update(U_CARINFO_UNIT, new int[]{mCarUnit});
    }

    /**
     * Same pattern as setCarUnit with sub-command 0x53 and the language slot.
     */
    private void setCarLanguage(int nLanguage) {
        mCarLanguage = nLanguage;

        ToolkitDev.writeMcu(0xE3, 0x97, 0x02, 0x53, nLanguage);

        HandlerCanbus.update(U_CARINFO_LANGUAGE, new int[]{mCarLanguage});
    }


    @Override
    public void in() {
        // Sets the CANBUS_INFO flags for the UI pages this car supports; car radio and the
        // rotating-light page are turned off.
        CANBUS_INFO.mAppShow = new String[]{
                "com.valdetra.canbus",
        };
        CANBUS_INFO.mExistDoor = 1; //车门开关界面
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1; //环境温度显示
        CANBUS_INFO.mExistAirControl = 1; //空调控制界面
        CANBUS_INFO.mHideRadio = 0;
        CANBUS_INFO.mExistCarRadio = 0; //车载收音机
        CANBUS_INFO.mExistRotating = 0; // cd 旋转灯界面
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT; in portrait the air-control page is
        // hidden and mNewExistAir_SP is set instead.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            CANBUS_INFO.mExistAirControl = 0;
            CANBUS_INFO.mNewExistAir_SP = 1;
        }
        // Everything registered here must be removed in out(), or ticks and notifies would keep
        // firing after this car module is left.
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        HandlerCanbus.addSecondTick(mCarDisNormal);
        HandlerCanbus.addSecondTick(mSendTime);
        EventUtil.NE_GPS_ANGLE.addNotify(mGpsAngle, 1);
        // Air-control codes declared as supported; cmdAirToCanbus also handles 59, and codes
        // without a case there are ignored.
        CANBUS_INFO.mAirControlSupport = new int[]{
                33,
                34,
                35,
                36,
                37,
                38,
                39,
                41,
                42,
                43,
                44,
                45,
                46,
                47,
                48,
                49,
                50,
                55,
                56
        };
    }

    @Override
    public void out() {
        // Undoes the registrations made in in(), and also removes the CONTROL_CAR_ACCON one-second
        // tick from HandlerAnalysis.
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
        HandlerCanbus.removeSecondTick(mCarDisNormal);
        HandlerCanbus.removeSecondTick(mSendTime);
        EventUtil.NE_GPS_ANGLE.removeNotify(mGpsAngle);
    }

    /**
     * Sends the same 0x95 command with value 1 twice, with ToolkitApp.threadSleep(100) between the
     * writes, so the calling thread is held for that pause.
     */
    private void ControlAir(int CodeV1) {
        ToolkitDev.writeMcu(0xE3, (byte) 0x95, 2, CodeV1, 1);
        ToolkitApp.threadSleep(100);
        ToolkitDev.writeMcu(0xE3, (byte) 0x95, 2, CodeV1, 1);
    }

    /**
     * @param intArgs
     * @see module.canbus.CanbusBase#cmdAirToCanbus(int[])
     */
    @Override
    public void cmdAirToCanbus(int[] intArgs) {
        // Ignores null or one-element arguments, since both the code and the value are needed.
        if (intArgs == null || intArgs.length < 2) {
            return;
        }

        int codeCmd = intArgs[0];
        ObjApp.getMsgView().msg(LogType.CANBUS, "Air codeCmd = " + intArgs[0] + "      value = " + intArgs[1]);
        switch (codeCmd) {
            case 33:
                // For codes 33 to 37, a request is sent only when the slot last published by frame
                // 0x05 differs from the requested state. For example, asking code 33 for on while
                // DATA[10] is already 1 sends nothing. Codes 34 to 37 send the same command for on
                // and off.
                if (intArgs[1] != 0)//开
                {
                    if (DataCanbus.DATA[10] == 0)
                        ControlAir(4);
                } else//关
                {
                    if (DataCanbus.DATA[10] == 1)
                        ControlAir(0);
                }
                break;
            case 34:
                if (intArgs[1] != 0)//开
                {
                    if (DataCanbus.DATA[11] == 0)
                        ControlAir(1);
                } else//关
                {
                    if (DataCanbus.DATA[11] == 1)
                        ControlAir(1);
                }
                break;
            case 35:
                if (intArgs[1] != 0)//开
                {
                    if (DataCanbus.DATA[11] == 0)
                        ControlAir(4);
                } else//关
                {
                    if (DataCanbus.DATA[11] == 1)
                        ControlAir(4);
                }
                break;
            case 36:
                if (intArgs[1] != 0)//开
                {
                    if (DataCanbus.DATA[65] == 0)
                        ControlAir(5);
                } else//关
                {
                    if (DataCanbus.DATA[65] == 1)
                        ControlAir(5);
                }
                break;
            case 37:
                if (intArgs[1] != 0)//开
                {
                    if (DataCanbus.DATA[16] == 0)
                        ControlAir(6);
                } else//关
                {
                    if (DataCanbus.DATA[16] == 1)
                        ControlAir(6);
                }
                break;
            case 38:// 内外循环点动
                // Value 1 sends code 3 only when slot 12 is 1, and value 0 only when it is 0;
                // other values send nothing.
                if (intArgs[1] == 1) {
                    if (DataCanbus.DATA[12] == 1) {
                        ControlAir(3);
                    }
                } else if (intArgs[1] == 0) {
                    if (DataCanbus.DATA[12] == 0) {
                        ControlAir(3);
                    }

                }
                break;
            case 39:// 空调温度
                // Only -1 (sends 13) and -2 (sends 12) are acted on; any other value is ignored.
                if (intArgs[1] == -1)//增加
                {
                    ControlAir(13);

                } else if (intArgs[1] == -2)//减少
                {
                    ControlAir(12);

                }
                break;
            case 41:
                // Codes 41 and 42 map values 0 and 1 to separate commands; other values send
                // nothing.
                if (intArgs[1] == 0) {
                    ControlAir(15);
                } else if (intArgs[1] == 1) {
                    ControlAir(14);
                }
                break;
            case 42:
                if (intArgs[1] == 0) {
                    ControlAir(17);
                } else if (intArgs[1] == 1) {
                    ControlAir(16);
                }
                break;
            case 59://风量模式按键
                // Each mode button is skipped when airmode already holds the value checked for it;
                // value 4 and unknown values send nothing.
                switch (intArgs[1]) {
                    case 1://吹面
                        if (airmode != 2)
                            ControlAir(10);
                        break;
                    case 2://吹脚
                        if (airmode != 1)
                            ControlAir(8);
                        break;
                    case 3://脚脸
                        if (airmode != 3)
                            ControlAir(9);
                        break;
                    case 4://脚屏
                        break;
                    case 5://前除霜
                        if (airmode != 6)
                            ControlAir(11);
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 发送仪表数据
     *
     * @param nCode
     * @param szInfo
     */
    private void InfoCmd(byte nCode, String szInfo)
    {
        // A null string is sent as empty text, which yields a frame of header and zeros.
        if (szInfo == null) {
            szInfo = "";
        }

        // 34 ints are 4 header bytes plus 15 characters of two bytes each; 0x1F, which is 31, is
        // the count of ints after the first three.
        int nLength = 34;

        int[] iData = new int[nLength];
        for (int i = 0; i < nLength; ++i) {
            iData[i] = 0;
        }
        iData[0] = 0xE3;
        iData[1] = 0x90;
        iData[2] = 0x1F;
        iData[3] = nCode;

        int nMaxLen = 15;
        int nLen = 0;
        // Text longer than 15 characters is cut to the first 15.
        if (szInfo.length() <= nMaxLen) {
            nLen = szInfo.length();
        } else {
            nLen = nMaxLen;
        }

        // 每个字符按两字节（高位在前）发送
        for (int i = 0; i < nLen; ++i) {
            // Each character is written high byte first at 4+2i and 5+2i. Example: "AB" gives 0x00
            // 0x41 0x00 0x42 at indices 4 to 7; unused slots stay 0.
            int c = szInfo.codePointAt(i);

            iData[4 + (i << 1)] = (c >> 8) & 0xff;
            iData[5 + (i << 1)] = (c) & 0xff;
        }

        ToolkitDev.writeMcu(iData);
    }

    /**
     * Old_bear starts at 0xff, which no sector equals, so the first heading with a location fix is
     * always sent.
     */
    private float bear = 0;
    private int Old_bear = 0xff;
    private int New_bear = 0xff;

    private Runnable mGpsAngle = new Runnable() {

        @Override
        public void run() {
            bear = DataMain.sGpsAngle;
            // Maps the angle into eight 45-degree sectors, 0 being centred on 0 degrees. For
            // example, 100 falls in 67.5 to 112.5 and gives 2. Boundaries 22.5 and 67.5 go to
            // sectors 0 and 2, and angles outside 0 to 360 give 0.
            if ((bear <= 22.5 && bear >= 0) || (bear >= 337.5 && bear <= 360)) {
                New_bear = 0;
            } else if ((bear > 22.5 && bear < 67.5)) {
                New_bear = 1;
            } else if ((bear >= 67.5 && bear <= 112.5)) {
                New_bear = 2;
            } else if ((bear > 112.5 && bear < 157.5)) {
                New_bear = 3;

            } else if ((bear >= 157.5 && bear <= 202.5)) {
                New_bear = 4;
            } else if ((bear > 202.5 && bear < 247.5)) {
                New_bear = 5;
            } else if ((bear >= 247.5 && bear <= 292.5)) {
                New_bear = 6;
            } else if ((bear > 292.5 && bear < 337.5)) {
                New_bear = 7;
            } else {
                New_bear = 0;
            }

            // Old_bear only changes when a write is made, so a sector change seen without a fix is
            // still sent once a fix returns.
            if (New_bear != Old_bear && GpsListener.getInstance().mIsLocation) {
                ToolkitDev.writeMcu(227, 153, 1, New_bear);
                Old_bear = New_bear;
            }
        }
    };

    private Runnable mSendTime = new Runnable() {
        @Override
        public void run() {
            // Runs each second from the tick added in in(); the hour is always sent as 0 to 23,
            // and the 24-hour setting goes in its own flag.
            Time mTime = new Time(Time.getCurrentTimezone());
            mTime.setToNow();
            byte is24 = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            byte nHour = (byte) mTime.hour;
            byte nMinute = (byte) mTime.minute;
            byte nSecond = (byte) mTime.second;
            ToolkitDev.writeMcu(227, 152, 4, is24, nHour, nMinute, nSecond);
        }
    };
    private Runnable mCarDisNormal = new Runnable() {

        @Override
        public void run() {
            // Each second, it picks a display text by the current app while ACC is on, and a fixed
            // "AUDIO OFF" text otherwise.
            if (DataMain.sAccOn == 1) {
                switch (DataMain.sAppId) {
                    case 1: // 车载收音机
                        String name = "";
                        byte[] iData_12 = new byte[15];
                        // Band values 65536 to 65538 use the MHz layout with code 1. Example:
                        // sFreq 9850 gives " " + 9 + 8 + "." + 5 + 0, that is " 98.50Mhz"; a
                        // leading zero digit shows as a space.
                        if (DataRadio.sBand - 65536 == 0 || 1 == (DataRadio.sBand - 65536) || 2 == (DataRadio.sBand - 65536)) {
                            if (DataRadio.sFreq / 10000 == 0) {
                                name += " ";
                            } else {
                                name += DataRadio.sFreq / 10000;
                            }
                            iData_12[1] = (byte) ((DataRadio.sFreq % 10000) / 1000);
                            name += iData_12[1];

                            iData_12[2] = (byte) ((DataRadio.sFreq % 1000) / 100);
                            name += iData_12[2];

                            name += ".";
                            iData_12[4] = (byte) ((DataRadio.sFreq % 100) / 10);
                            name += iData_12[4];

                            iData_12[5] = (byte) (DataRadio.sFreq % 10);
                            name += iData_12[5];

                            name += "Mhz";

                            InfoCmd((byte) 1, name);
                        } else {
                            // Other bands use the kHz layout with code 2. Example: sFreq 1530
                            // gives " 1530Khz"; the first two digits become spaces when they are
                            // zero, and the last three are always written.
                            if (DataRadio.sFreq / 10000 == 0) {
                                name += " ";
                            } else {
                                name += DataRadio.sFreq / 10000;
                            }
                            if (DataRadio.sFreq % 10000 / 1000 == 0) {
                                name += " ";
                            } else {
                                name += DataRadio.sFreq % 10000 / 1000;
                            }
                            iData_12[2] = (byte) (DataRadio.sFreq % 1000 / 100);
                            name += iData_12[2];
                            iData_12[3] = (byte) (DataRadio.sFreq % 100 / 10);
                            name += iData_12[3];
                            iData_12[4] = (byte) (DataRadio.sFreq % 10);
                            name += iData_12[4];
                            name += "Khz";

                            InfoCmd((byte) 2, name);
                        }
                        break;
                    case 8: // 数字电视
                    case 9: // 本地播放
                    case 10: // 在线音乐
                        // Apps 8, 9 and 10 share the track text with code 4.
                        InfoCmd((byte) 0x4, "Track : " + DataMain.sTrack);
                        break;
                    default:
                        // The fixed texts here and below are padded to exactly 15 characters, the
                        // most InfoCmd sends.
                        InfoCmd((byte) 0x7, "      AUX      ");
                        break;
                }
            } else {
                InfoCmd((byte) 0x0, "   AUDIO OFF   ");

            }
        }
    };
    @Override
    public void cmd(int cmdCode, int[] intArgs, float[] floatArgs, String[] strArgs) throws
            RemoteException {
        // intArgs must be non-null and long enough for the chosen case (seven values for case 0,
        // two for the others), or an array exception is thrown.
        switch (cmdCode) {
            case 0:
                setCarVol(intArgs[0], intArgs[1], intArgs[2], intArgs[3], intArgs[4], intArgs[5], intArgs[6]);
                break;
            case 1:
                // Unit and language go through their setters, which also publish the new value;
                // other sub-commands are written raw and publish nothing.
                if (intArgs[0] == 0x52) {
                    setCarUnit(intArgs[1]);
                } else if (intArgs[0] == 0x53) {
                    setCarLanguage(intArgs[1]);
                } else {
                    ToolkitDev.writeMcu(0xE3, 0x97, 0x02, intArgs[0], intArgs[1]);
                }
                break;
            case 2:
                // Case 2 uses the same 0x95 command as ControlAir but writes it once with the
                // caller's value; case 3 forwards the same way with 0x96.
                ToolkitDev.writeMcu(0xE3, 0x95, 0x02, intArgs[0], intArgs[1]);
                break;
            case 3:
                ToolkitDev.writeMcu(0xE3, 0x96, 0x02, intArgs[0], intArgs[1]);
                break;
            default:
                break;
        }
    }

    @Override
    public ModuleObject get(int cmdCode, int[] intArgs, float[] floatArgs, String[]
            strArgs) throws RemoteException {
        // No queries are supported, so every call returns null.
        return null;
    }

    @Override
    public void register(IModuleCallback callbackFunc, int cmdCode, int cmdType)
            throws RemoteException {
        // Immediately replays the current DATA value of a slot to a new callback; codes outside 0
        // to 118 get no initial value.
        if (cmdCode >= 0 && cmdCode < U_CNT_MAX) {
            ModuleCallbackList.update(callbackFunc, cmdCode, new int[]{DataCanbus.DATA[cmdCode]});
        }
    }


}

/*
 * Decodes frames for one vehicle model by their command byte and turns radar, steering-wheel key,
 * door, settings, air-conditioning and outside-temperature data into updates through HandlerMain,
 * HandlerCanbus and HandlerAnalysis. The key handling keeps state across frames: a press remembers
 * the matched table row so that the later release can report the same key. in() registers an
 * ACC-on notify and a once-a-second clock sync to the MCU, and out() removes them again. cmd()
 * forwards two settings commands to the MCU, and register() replays the current stored value of
 * any index below U_CNT_MAX to a new callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0452_OD_Chuangwei_ET5 extends CanbusBase {
    /**
     * These are update indices for the thirteen payload bytes of frame 0x27. The first is 98 and
     * the rest run from 114 to 125 without gaps, so all thirteen stay below U_CNT_MAX and
     * register() can replay them.
     */
    public static final int U_CARSET_D27_D0_B70 = 98;
    public static final int U_CARSET_D27_D1_B70 = 114;
    public static final int U_CARSET_D27_D2_B70 = 115;
    public static final int U_CARSET_D27_D3_B70 = 116;
    public static final int U_CARSET_D27_D4_B70 = 117;
    public static final int U_CARSET_D27_D5_B70 = 118;
    public static final int U_CARSET_D27_D6_B70 = 119;
    public static final int U_CARSET_D27_D7_B70 = 120;
    public static final int U_CARSET_D27_D8_B70 = 121;
    public static final int U_CARSET_D27_D9_B70 = 122;
    public static final int U_CARSET_D27_D10_B70 = 123;
    public static final int U_CARSET_D27_D11_B70 = 124;
    public static final int U_CARSET_D27_D12_B70 = 125;
    /**
     * This is an exclusive bound. register() accepts indices 0 through 125 only.
     */
    public static final int U_CNT_MAX = 126;

    @Override
    public void onHandle(byte[] data, int dataStart, int dataLen) {
        // The command byte sits at dataStart. Every case reads its payload from dataStart + 2
        // onward.
        switch (data[dataStart]) {
            case (byte) 0x1d://雷达
                int _Fl = data[dataStart + 2] & 0xFF;
                int _Fml = data[dataStart + 3] & 0xFF;
                int _Fmr = data[dataStart + 4] & 0xFF;
                int _Fr = data[dataStart + 5] & 0xFF;
                // If all four front sensors read 0x00, the radar display is hidden.
                if (_Fl == 0x00 && _Fml == 0x00 &&
                        _Fmr == 0x00 && _Fr == 0x00) {
                    HandlerMain.radar(0);
                } else if (_Fl != Type1Xp1Data.RadarFl
                        || _Fml != Type1Xp1Data.RadarFml
                        || _Fmr != Type1Xp1Data.RadarFmr
                        || _Fr != Type1Xp1Data.RadarFr) {
                    if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;//前
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }
                // The values are stored only after the comparison above. Storing them earlier
                // would make every frame look unchanged, so the radar would never pop up.
                Type1Xp1Data.RadarFl = _Fl;
                Type1Xp1Data.RadarFml = _Fml;
                Type1Xp1Data.RadarFmr = _Fmr;
                Type1Xp1Data.RadarFr = _Fr;

                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[dataStart + 2] & 0xFF));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[dataStart + 3] & 0xFF));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[dataStart + 4] & 0xFF));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[dataStart + 5] & 0xFF));
                break;
            case (byte) 0x1e://雷达
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[dataStart + 2] & 0xFF));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[dataStart + 3] & 0xFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[dataStart + 4] & 0xFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[dataStart + 5] & 0xFF));
                break;
            case (byte) 0x20:
                byte _keyCode = data[dataStart + 2];
                byte _status = data[dataStart + 3];
                CanKey = _keyCode & 0xFF;
                int i = 0;
                // The loop searches the first column of the table. If the key code is missing, i
                // ends equal to the table length. On a match, the row is kept in TemCanKey,
                // including for a release frame that carries a known code.
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey != KeyCanKeyTable[i][0]) {
                        continue;
                    } else {
                        if (CanKey != 0) {
                            TemCanKey = i;
                        }
                    }
                    break;
                }
                //检查是否有按键事件，然后执行相应按键操作
                if ((_status & 0xFF) == 1) {
                    if (i < KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent((KeyCanKeyTable[i][1]),
                                0);
                    }
                } else if ((_status & 0xFF) == 0) {

                    if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
                        HandlerAnalysis.keyEvent((KeyCanKeyTable[TemCanKey][1]),
                                1);
                    }
                    // The remembered row is cleared so that a second release without a press sends
                    // nothing.
                    TemCanKey = 0xFF;
                }
                break;
            case (byte) 0x24:
                int _byte = data[dataStart + 2];
                // Bits 6 and 7 swap between indices 1 and 2 when the driver sits on the right. For
                // example, byte 0x40 gives index 1 = 1 and index 2 = 0 for left-hand drive, and
                // the reverse for right-hand drive.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{(_byte >> 6) & 0x01});
                    HandlerCanbus.update(2, new int[]{(_byte >> 7) & 0X01});

                } else {
                    HandlerCanbus.update(1, new int[]{(_byte >> 7) & 0X01});
                    HandlerCanbus.update(2, new int[]{(_byte >> 6) & 0X01});

                }

                // Bits 5, 4 and 3 always go to indices 4, 3 and 5, whichever side the driver sits
                // on.
                HandlerCanbus.update(4, new int[]{(_byte >> 5) & 0x01});
                HandlerCanbus.update(3, new int[]{(_byte >> 4) & 0x01});
                HandlerCanbus.update(5, new int[]{(_byte >> 3) & 0x01});
                break;
            case (byte) 0x29:
                // Bytes 2 and 3 are passed through unchanged, together with the fixed arguments.
                HandlerCanbus.HandguijNew(data[dataStart + 2], data[dataStart + 3], false, 7800);
                break;
            case (byte) 0x27:
                // Payload bytes 2 through 14 each go whole, as 0 to 255, to their own index.
                HandlerCanbus.update(U_CARSET_D27_D0_B70, new int[]{(data[dataStart + 2] & 0xFF)});
                HandlerCanbus.update(U_CARSET_D27_D1_B70, new int[]{(data[dataStart + 3] & 0xFF)});
                HandlerCanbus.update(U_CARSET_D27_D2_B70, new int[]{(data[dataStart + 4] & 0xFF)});
                HandlerCanbus.update(U_CARSET_D27_D3_B70, new int[]{(data[dataStart + 5] & 0xFF)});
                HandlerCanbus.update(U_CARSET_D27_D4_B70, new int[]{(data[dataStart + 6] & 0xFF)});
                HandlerCanbus.update(U_CARSET_D27_D5_B70, new int[]{(data[dataStart + 7] & 0xFF)});
                HandlerCanbus.update(U_CARSET_D27_D6_B70, new int[]{(data[dataStart + 8] & 0xFF)});
                HandlerCanbus.update(U_CARSET_D27_D7_B70, new int[]{(data[dataStart + 9] & 0xFF)});
                HandlerCanbus.update(U_CARSET_D27_D8_B70, new int[]{(data[dataStart + 10] & 0xFF)});
                HandlerCanbus.update(U_CARSET_D27_D9_B70, new int[]{(data[dataStart + 11] & 0xFF)});
                HandlerCanbus.update(U_CARSET_D27_D10_B70, new int[]{(data[dataStart + 12] & 0xFF)});
                HandlerCanbus.update(U_CARSET_D27_D11_B70, new int[]{(data[dataStart + 13] & 0xFF)});
                HandlerCanbus.update(U_CARSET_D27_D12_B70, new int[]{(data[dataStart + 14] & 0xFF)});
                break;
            case (byte) 0x7d:
                // Only sub-command 0x01 is handled. Other sub-commands fall through without
                // effect.
                switch (data[dataStart + 2] & 0xff) {
                    case 0X01:
                        // 驻车模式
                        int MCU_PARKINGmode_D27_D0 = data[dataStart + 3] >> 3 & 0x01;
                        int MCU_PARKINGmode_D27_D1 = data[dataStart + 3] >> 4 & 0x01;
                        Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(
                                MCU_PARKINGmode_D27_D0,
                                MCU_PARKINGmode_D27_D1,
                                0);
                        // The whole byte 3 is also pushed to the MCLS callback list under 1049,
                        // tagged with 11.
                        ModuleCallbackList.update(DataCanbus.MCLS,
                                1049,
                                new int[]{11, data[dataStart + 3] & 0xFF},
                                null,
                                null);
                        break;
                }
                break;
            case (byte) 0x28://空调状态
                // Byte 2 is spread bit by bit. Bits 7 to 5 go to indices 10 to 12, bit 4 goes to
                // 53, and bits 3 to 0 go to indices 13 to 16.
                HandlerCanbus.update(10, new int[]{(data[dataStart + 2] >> 7) & 0x01});
                HandlerCanbus.update(11, new int[]{(data[dataStart + 2] >> 6) & 0x01});
                HandlerCanbus.update(12, new int[]{(data[dataStart + 2] >> 5) & 0x01});
                HandlerCanbus.update(53, new int[]{(data[dataStart + 2] >> 4) & 0x01});
                HandlerCanbus.update(13, new int[]{(data[dataStart + 2] >> 3) & 0x01});
                HandlerCanbus.update(14, new int[]{(data[dataStart + 2] >> 2) & 0x01});
                HandlerCanbus.update(15, new int[]{(data[dataStart + 2] >> 1) & 0x01});
                HandlerCanbus.update(16, new int[]{(data[dataStart + 2] >> 0) & 0x01});
                HandlerCanbus.update(18, new int[]{(data[dataStart + 3] >> 7) & 0x01});
                HandlerCanbus.update(19, new int[]{(data[dataStart + 3] >> 6) & 0x01});
                HandlerCanbus.update(20, new int[]{(data[dataStart + 3] >> 5) & 0x01});
                // The low four bits of byte 3 form one value from 0 to 15.
                HandlerCanbus.update(21, new int[]{(data[dataStart + 3] >> 0) & 0x0F});
                int int_left = data[dataStart + 4] & 0xFF;
                int int_right = data[dataStart + 5] & 0xFF;

                // The persisted property swaps the left and right temperature bytes before they
                // are converted.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    int_left = data[dataStart + 5] & 0xFF;
                    int_right = data[dataStart + 4] & 0xFF;
                }
                // Raw 0x00 and 0x1F are replaced by the markers -2 and -3. Any other raw value is
                // passed through unscaled.
                if (int_left == 0x00) {
                    HandlerCanbus.update(27, new int[]{-2});//温度Lo
                } else if (int_left == 0x1F) {
                    HandlerCanbus.update(27, new int[]{-3});//温度Hi
                } else {
                    HandlerCanbus.update(27, new int[]{int_left});
                }
                if (int_right == 0x00) {
                    HandlerCanbus.update(28, new int[]{-2});//温度Lo
                } else if (int_right == 0x1F) {
                    HandlerCanbus.update(28, new int[]{-3});//温度Hi
                } else {
                    HandlerCanbus.update(28, new int[]{int_right});
                }

                // 0x00 and 0xFF are treated as no reading and send 0. Otherwise the value is 600 +
                // 5 × raw, so a raw 20 gives 700.
                int Temperature = data[dataStart + 7] & 0xFF;
                if (Temperature != 0xFF && Temperature != 0x00) {
                    HandlerMain.tempOut(600 + Temperature * 5);
                } else {
                    HandlerMain.tempOut(0);
                }
                break;
        }
    }

    @Override
    public void in() {
        // This registration is undone in out(). in() and out() must be called in pairs, or the
        // notify and the tick stay registered.
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        HandlerCanbus.addSecondTick(mSendTime);
        // These flags tell the rest of the program which features this car provides: door, air,
        // outside temperature and air control are present, while car radio and rotating are
        // absent.
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistAirControl = 1;
        CANBUS_INFO.mExistCarRadio = 0;
        CANBUS_INFO.mExistRotating = 0;
    }

    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
        HandlerCanbus.removeSecondTick(mSendTime);
    }

    @Override
    public void cmd(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
        switch (what) {
            case 0:
                // Both commands send exactly two arguments, so ints must hold at least two
                // elements or an index exception is thrown. Any other value of what is ignored.
                ToolkitDev.writeMcu(0xe3, 0xe0, 0x02, ints[0], ints[1]);
                break;
            case 1:
                ToolkitDev.writeMcu(0xe3, 0x75, 0x02, ints[0], ints[1]);
                break;
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
        // This module offers no queryable objects, so every request gets null.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int set, int belong) throws RemoteException {
        // The bounds check keeps the DATA array lookup inside its range. Out-of-range indices get
        // no reply.
        if (set >= 0 && set < U_CNT_MAX) {
            ModuleCallbackList.update(callback, set, new int[]{DataCanbus.DATA[set]});
        }
    }

    //同步时间
    private Runnable mSendTime = new Runnable() {
        @Override
        public void run() {
            // The year is sent as its offset from 2000 in one byte. The month is incremented
            // because Time numbers months from 0. The weekday is ORed with 0xC0, which sets the
            // two top bits of the last byte.
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            ToolkitDev.writeMcu(0xe3, 0x76, 7, (byte) (t.year - 2000), (byte) (t
                            .month + 1),
                    (byte) t.monthDay, (byte) (t.hour), (byte) t
                            .minute, (byte) t.second, (byte) (0xc0 | t.weekDay));
        }
    };

    /**
     * 0xFF means no key press is remembered. Any other value is a row index into KeyCanKeyTable.
     */
    int TemCanKey = 0xFF;
    int CanKey = 0;
    /**
     * Each row holds a CAN key code and the key event code sent for it. Lookup uses the first
     * match.
     */
    int KeyCanKeyTable[][] = {
            {0x01, 7},
            {0x02, 8},
            {0x03, 3},
            {0x04, 4},
            {0x05, 12},
            {0x06, 13},
            {0x07, 2},
            {0x08, 18},

    };
}

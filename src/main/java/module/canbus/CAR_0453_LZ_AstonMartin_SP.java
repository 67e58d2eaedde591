/*
 * Decodes CAN frames from one vehicle's bus adapter into shared display values and key events, and
 * sends the clock and user commands back to the MCU. onHandle branches on the frame's first byte,
 * takes bits and bytes from fixed offsets after it, and publishes each value through
 * HandlerCanbus.update under an integer id. in() and out() are a matched pair: in() registers the
 * ACC notify and the once-a-second time push and sets the feature flags, and out() removes them.
 * register() replays the stored value for a key to a new callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import java.nio.charset.Charset;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0453_LZ_AstonMartin_SP extends CanbusBase {

    /**
     * Data ids 98 to 110 for this car's info screen; U_CNT_MAX is one past the highest and bounds
     * the keys that register() accepts.
     */
    public static final int U_CARINF_D36_VINID = 110;
    public static final int U_CARINF_D38_D0_B0 = 105;
    public static final int U_CARINF_D38_D0_B1 = 104;
    public static final int U_CARINF_D38_D0_B2 = 103;
    public static final int U_CARINF_D38_D0_B3 = 102;
    public static final int U_CARINF_D38_D0_B4 = 101;
    public static final int U_CARINF_D38_D0_B5 = 100;
    public static final int U_CARINF_D38_D0_B6 = 99;
    public static final int U_CARINF_D38_D0_B7 = 98;
    public static final int U_CARINF_D38_D1_B43 = 108;
    public static final int U_CARINF_D38_D1_B65 = 107;
    public static final int U_CARINF_D38_D1_B7 = 106;
    public static final int U_CARINF_D39_D7_D8_D9 = 109;
    public static final int U_CNT_MAX = 111;

    /**
     * Holds the table row index of the key last pressed, not its CAN code; 0xFF means no key is
     * held.
     */
    int TemCanKey = 0xFF;
    int CanKey = 0;
    /**
     * Column 0 is the key code read from a 0x20 frame and column 1 is the key id passed to
     * HandlerAnalysis.keyEvent.
     */
    int[][] KeyCanKeyTable = {
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {5, 2},
            {6, 18},
            {7, 13},
            {8, 26},
            {9, 12},
    };

    @Override
    public void onHandle(byte[] datas, int start, int length) {
        byte V0 = 0;
        byte V1 = 0;
        switch (datas[start] & 0xFF) {
            // Byte 2 is the key code and byte 3 the state, where 1 is press and 0 is release. The
            // release event uses the row saved at press time, not the code in the release frame.
            // For example, a press of code 3 matches row 2, so the handler sends keyEvent(4, 0)
            // and saves 2. A later release frame, even with code 0, then sends keyEvent(4, 1) and
            // resets TemCanKey to 0xFF.
            case 0x20:
                V0 = datas[start + 2];
                V1 = datas[start + 3];
                CanKey = V0 & 0xFF;
                int iKeyTab = 0;
                for (iKeyTab = 0; iKeyTab < KeyCanKeyTable.length; iKeyTab++) {
                    if (CanKey == KeyCanKeyTable[iKeyTab][0]) {
                        if (CanKey != 0) {
                            TemCanKey = iKeyTab;
                        }
                        break;
                    }
                }
                if ((V1 & 0xFF) == 1) {
                    // When no row matches, the loop ends with iKeyTab equal to the table length,
                    // so this guard skips unknown codes.
                    if (iKeyTab < KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[iKeyTab][1], 0);
                    }
                } else if ((V1 & 0xFF) == 0x00) {
                    if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    TemCanKey = 0xFF;
                }
                break;
            case 0x24:

                byte b1 = datas[start + 2];
                // Bits 6 and 7 swap between ids 1 and 2 depending on the driver-side setting. The
                // remaining bits map to fixed ids whatever the setting.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, (b1 >> 6) & 0x1);
                    HandlerCanbus.update(2, (b1 >> 7) & 0x1);
                } else {
                    HandlerCanbus.update(1, (b1 >> 7) & 0x1);
                    HandlerCanbus.update(2, (b1 >> 6) & 0x1);
                }
                HandlerCanbus.update(3, (b1 >> 4) & 0x1);
                HandlerCanbus.update(4, (b1 >> 5) & 0x1);
                HandlerCanbus.update(5, (b1 >> 3) & 0x1);
                HandlerCanbus.update(0, (b1 >> 2) & 0x1);

                break;
            case 0x27:
                HandlerCanbus.update(10, (datas[start + 2] >> 7) & 0x1);
                HandlerCanbus.update(11, (datas[start + 2] >> 6) & 0x1);
                HandlerCanbus.update(12, (datas[start + 2] >> 5) & 0x1);
                HandlerCanbus.update(13, (datas[start + 2] >> 4) & 0x1);
                HandlerCanbus.update(65, (datas[start + 2] >> 1) & 0x1);
                HandlerCanbus.update(16, (datas[start + 2] >> 0) & 0x1);

                HandlerCanbus.update(18, (datas[start + 3] >> 7) & 0x1);
                HandlerCanbus.update(19, (datas[start + 3] >> 6) & 0x1);
                HandlerCanbus.update(20, (datas[start + 3] >> 5) & 0x1);
                // Id 21 takes the low five bits of byte 3 as one value, from 0 to 31.
                HandlerCanbus.update(21, (datas[start + 3] >> 0) & 0x1f);

                HandlerCanbus.update(49, (datas[start + 6] >> 3) & 0x1);
                //驾驶侧温度
                if (true) {
                    int temp1 = datas[start + 4] & 0xFF;
                    int temp2 = datas[start + 5] & 0xFF;
                    // When this property is set, bytes 4 and 5 swap, so ids 27 and 28 get each
                    // other's side.
                    boolean ReverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                    if (ReverseTemp) {
                        temp1 = datas[start + 5] & 0xFF;
                        temp2 = datas[start + 4] & 0xFF;
                    }
                    //副驾驶侧温度

                    switch (temp1) {
                        case 0x00:
                            HandlerCanbus.update(27, -2); //lo
                            break;
                        case 0xFF:
                            HandlerCanbus.update(27, -3); //hi
                            break;
                        default:
                            if (temp1 >= 0x1E && temp1 <= 0x40) {

                                HandlerCanbus.update(27, temp1);
                            } else {
                                HandlerCanbus.update(27, -1);   //null
                            }
                    }
                    switch (temp2) {
                        case 0x00:
                            HandlerCanbus.update(28, -2); //lo
                            break;
                        case 0xFF:
                            HandlerCanbus.update(28, -3); //hi
                            break;
                        default:
                            if (temp2 >= 0x1E && temp2 <= 0x40) {
                                HandlerCanbus.update(28, temp2);
                            } else {
                                HandlerCanbus.update(28, -1);   //null
                            }
                    }
                }
                break;
            case 0x29:
                HandlerCanbus.HandguijNew(datas[start + 2] & 0xFF, datas[start + 3] & 0xFF, false, 0x2A00);
                break;
            case 0x30:
                // Takes every byte after the two header bytes as text in the platform default
                // charset.
                String ver = new String(datas, start + 2, length - 2);
                HandlerCanbus.canbusVer(ver);
                break;
            case 0x35:
                //天气
                //气温
                if (true) {
                    // Byte 8 of the frame is the outside temperature.
                    int tmp = datas[start + 8] & 0xFF;

                    boolean flag = SystemProperties.getInt("persist.fyt.temperature", 0) == 1;
                    // In flag mode the byte is read signed, so -10 gives 600 + (-90) = 510, sent
                    // as 0x10000000 | 510. Otherwise it is read unsigned, so 20 gives 600 + 100 =
                    // 700.
                    if (flag) {
                        // signed raw value, tagged with the 0x10000000 flag bit
                        int t = datas[start + 8] * 9 + 600;
                        tmp = 0x10000000 | t;
                    } else {
                        tmp = 600 + (tmp * 5);
                    }
                    HandlerMain.tempOut2(tmp);
                }
                // Joins bytes 9, 10 and 11 big-endian into one 24-bit value, so 0x01, 0x02, 0x03
                // give 0x010203. The masks remove the sign extension that shifting a negative byte
                // brings in.
                int update = 0xff0000 & (datas[start + 9] << 16) | 0xff00 & (datas[start + 10] << 8) | 0xff & datas[start + 11];
                HandlerCanbus.update(U_CARINF_D39_D7_D8_D9, update);
                break;
            case 0x36:
                // Reads exactly 17 bytes after the header as ASCII. The frame must hold at least
                // 19 bytes from start.
                String vin = new String(datas, start + 2, 17, Charset.forName("ascii"));
                HandlerCanbus.update(U_CARINF_D36_VINID, vin);
                break;
            case 0x38:
                HandlerCanbus.update(U_CARINF_D38_D0_B7, (datas[start + 2] >> 7) & 0x1);
                HandlerCanbus.update(U_CARINF_D38_D0_B6, (datas[start + 2] >> 6) & 0x1);
                HandlerCanbus.update(U_CARINF_D38_D0_B5, (datas[start + 2] >> 5) & 0x1);
                HandlerCanbus.update(U_CARINF_D38_D0_B4, (datas[start + 2] >> 4) & 0x1);
                HandlerCanbus.update(U_CARINF_D38_D0_B3, (datas[start + 2] >> 3) & 0x1);
                HandlerCanbus.update(U_CARINF_D38_D0_B2, (datas[start + 2] >> 2) & 0x1);
                HandlerCanbus.update(U_CARINF_D38_D0_B1, (datas[start + 2] >> 1) & 0x1);
                HandlerCanbus.update(U_CARINF_D38_D0_B0, (datas[start + 2] >> 0) & 0x1);
                HandlerCanbus.update(U_CARINF_D38_D1_B7, (datas[start + 3] >> 7) & 0x1);
                // Bits 6-5 and bits 4-3 of byte 3 are each published as a two-bit value from 0 to
                // 3.
                HandlerCanbus.update(U_CARINF_D38_D1_B65, (datas[start + 3] >> 5) & 0x3);
                HandlerCanbus.update(U_CARINF_D38_D1_B43, (datas[start + 3] >> 3) & 0x3);
                break;
            default:
                break;
        }
    }

    @Override
    public void in() {

        // Each registration made here is undone in out(), so a module switched out leaves no
        // listener or tick behind.
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        HandlerCanbus.addSecondTick(mSendTime);
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        // The air, door and other flags tell the shared UI which screens this car provides.
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistAirControl = 0;
        CANBUS_INFO.mExistCarRadio = 0;
        CANBUS_INFO.mExistRotating = 0;
    }

    /**
     * Runs on each second tick registered in in() and sends the current local time to the MCU.
     */
    private Runnable mSendTime = new Runnable() {

        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow(); // 取得系统时间。

            // The year is sent as an offset from 2000. The month gets 1 added because Time.month
            // counts from 0.
            byte year = (byte) (t.year - 2000);
            byte month = (byte) (t.month + 1);
            byte monthDay = (byte) (t.monthDay);
            byte hour = (byte) (t.hour);
            byte minute = (byte) (t.minute);

            boolean is24Hour = DateFormat.is24HourFormat(App.getInstance());
            // The last argument is 0 for 24-hour format and 1 for 12-hour format.
            ToolkitDev.writeMcu(0xe3, 0xc6, 6, year, month, monthDay, hour, minute, is24Hour ? 0 : 1);
        }
    };

    @Override
    public void out() {

        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        // Also removes the CONTROL_CAR_ACCON one-second tick, which in() does not add.
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
        HandlerCanbus.removeSecondTick(mSendTime);
    }

    @Override
    public void cmd(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
        // Both commands forward ints[0] and ints[1] as a two-byte payload, so ints must hold at
        // least two elements. Any other value of what is ignored.
        switch (what) {
            case 0:
                ToolkitDev.writeMcu(0xe3, 0xc6, 2, ints[0], ints[1]);
                break;
            case 1:
                ToolkitDev.writeMcu(0xe3, 0x90, 2, ints[0], ints[1]);
                break;
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
        // Always returns null because this module answers no queries.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int key, int what) throws RemoteException {
        // Keys outside 0 to U_CNT_MAX-1 are ignored. A valid key sends its current value to the
        // callback at once, so a new listener does not wait for the next frame.
        if (key >= 0 && key < U_CNT_MAX) {
            ModuleCallbackList.update(callback, key, DataCanbus.DATA[key]);
        }
    }

}

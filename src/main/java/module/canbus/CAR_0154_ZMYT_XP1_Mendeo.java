/*
 * Decodes incoming CAN frames for this car and passes the results to HandlerCanbus,
 * HandlerAnalysis and HandlerMain, and writes the current clock to the MCU on each second tick
 * while active. onHandle switches on the frame's first byte. Key codes go through KeyCanKeyTable
 * to become press and release events, and radar bytes become eight distances. Climate and status
 * bits become numbered updates, and one frame type is read as a version string. in() starts the
 * clock writes and out() stops them; register replays a stored DataCanbus.DATA value to a
 * callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0154_ZMYT_XP1_Mendeo extends CanbusBase {
    /**
     * Holds the KeyCanKeyTable row of the key currently held, so a later release frame can name
     * it. It is shared between frames, so it depends on press and release frames arriving in
     * order.
     */
    int TemCanKey = 0xFF;
    /**
     * Upper bound, exclusive, for update codes that register will answer; codes 0 to 97 are
     * replayed.
     */
    public static final int U_CNT_MAX = 98;
    /**
     * Last raw key code from a 0x20 frame. Zero means no key, and then TemCanKey is left
     * untouched.
     */
    int CanKey;
    // CAN key code -> key event code
    int[][] KeyCanKeyTable = {
            {0x01, 7},
            {0x02, 8},
            {0x03, 27},
            {0x04, 28},
            {0x05, 22},
            {0x06, 12},
            {0x0E, 34},
            {0x0F, 35},
            {0x11, 32},
            {0x12, 33},
            {0x13, 29}
        };
    /**
     * Sets which features this car exposes, then hooks the clock writer to the second tick. out()
     * must later remove the same Runnable.
     */
    @Override
    public void in() {
        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor = 0;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistRotating = 0;
        HandlerCanbus.addSecondTick(mSendTime);
    }

    @Override
    public void out() {
        HandlerCanbus.removeSecondTick(mSendTime);
    }

    public CAR_0154_ZMYT_XP1_Mendeo() {
        CanKey = 0;
    }

    /**
     * Accepts no commands; every call returns without effect.
     */
    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {

    }

    /**
     * Offers no readable values and returns null for every code.
     */
    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
        return null;
    }

    /**
     * Byte start holds the frame type and data begins at start + 2. Each case reads fixed offsets
     * from there.
     */
    @Override
    public void onHandle(byte[] data, int start, int length) {
        int value,i;
        switch (data[start]) {
            case 0x20:
                if (DataCanbus.isAnalysisByServer()) {
                    value = data[start + 2] & 255;
                    int num = data[start + 3] & 255;
                    this.CanKey = value;
                    // Linear search for the code's row. If nothing matches, i ends equal to the
                    // table length, and every later use checks for that.
                    i = 0;
                    while (i < KeyCanKeyTable.length) {
                        if (value == KeyCanKeyTable[i][0])
                            break;
                        ++i;
                    }
                    // remember the last pressed key so its release can be sent
                    if (this.CanKey != 0 && i < KeyCanKeyTable.length)
                        this.TemCanKey = i;
                    // A zero count is a release. For example, pressing code 0x03 finds row 2,
                    // stores TemCanKey = 2 and sends key 27 with 0. The release frame then sends
                    // key 27 with 1 and clears the mark. A nonzero count with an unknown code
                    // sends nothing.
                    if (num == 0) {
                        // TemCanKey is a table index, not a CAN code; 0xFF is the "none held"
                        // mark, and the field starts at 0xFF.
                        if (this.TemCanKey < KeyCanKeyTable.length && this.TemCanKey != 0xFF)
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[this.TemCanKey][1], 1);
                        this.TemCanKey = 0xFF;
                    } else if (i < KeyCanKeyTable.length) HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                }
                break;
            case 0x22:
                if (DataCanbus.isAnalysisByServer()) {
                    // Bytes 2 to 5 are the rear sensors and 6 to 9 the front, left to right, as
                    // the variable names and HandlerMain calls pair them.
                    int rl = CarGetRadarDistance(data[start + 2] & 255);
                    int rml = CarGetRadarDistance(data[start + 3] & 255);
                    int rmr = CarGetRadarDistance(data[start + 4] & 255);
                    int rr = CarGetRadarDistance(data[start + 5] & 255);
                    int fl = CarGetRadarDistance(data[start + 6] & 255);
                    int fml = CarGetRadarDistance(data[start + 7] & 255);
                    int fmr = CarGetRadarDistance(data[start + 8] & 255);
                    int fr = CarGetRadarDistance(data[start + 9] & 255);
                    HandlerMain.radarRl(rl);
                    HandlerMain.radarRml(rml);
                    HandlerMain.radarRmr(rmr);
                    HandlerMain.radarRr(rr);
                    HandlerMain.radarFl(fl);
                    HandlerMain.radarFml(fml);
                    HandlerMain.radarFmr(fmr);
                    HandlerMain.radarFr(fr);
                }
                break;

            case 0x21:
                // Byte 2 is a bit field. Each flag is isolated by shifting and masking to 0 or 1
                // before it is sent under its own update code.
                i = ((data[start + 2] & 0xFF) >> 7) & 1;
                HandlerCanbus.update(10, new int[] { i });
                value = ((data[start + 2] & 0xFF) >> 6) & 1;
                HandlerCanbus.update(11, new int[] { value });
                value = ((data[start + 2] & 0xFF) & 0x20) == 0 ? 0 : 1;
                HandlerCanbus.update(12, new int[] { value });
                value = ((data[start + 2] & 0xFF) >> 3) & 1;
                HandlerCanbus.update(13, new int[] { value });
                value = ((data[start + 2] & 0xFF) >> 1) & 1;
                HandlerCanbus.update(65, new int[] { value });
                value = ((data[start + 2] & 0xFF) >> 0) & 1;
                HandlerCanbus.update(16, new int[] { value });
                value = ((data[start + 3] & 0xFF) >> 7) & 1;
                HandlerCanbus.update(18, new int[] { value });
                value = ((data[start + 3] & 0xFF) >> 6) & 1;
                HandlerCanbus.update(19, new int[] { value });
                value = ((data[start + 3] & 0xFF) >> 5) & 1;
                HandlerCanbus.update(20, new int[] { value });
                // The low nibble of byte 3 can be 0 to 15, but values above 7 are clamped, so 12
                // is reported as 7.
                value = data[start + 3] & 0xF;
                if (value > 7) {
                    value = 7;
                }
                HandlerCanbus.update(21, new int[] { value });
                value = data[start + 4] & 0xFF;
                int rightTemp = data[start + 5] & 0xFF;
                // With this property set, the left and right temperature bytes are swapped before
                // decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    value = data[start + 5] & 0xFF;
                    rightTemp = data[start + 4] & 0xFF;
                }
                // 0 = LO, 63 = HI
                if (value == 0) {
                    HandlerCanbus.update(27, new int[] { -2 });
                } else if (value == 63) {
                    HandlerCanbus.update(27, new int[] { -3 });
                } else if (value > 0 && value < 60) {
                    HandlerCanbus.update(27, new int[] { value });
                }
                // Raw values 60 to 62 and above 63 match no branch, so no update is sent and the
                // last reported value stays.
                if (rightTemp == 0) {
                    HandlerCanbus.update(28, new int[] { -2 });
                } else if (rightTemp == 63) {
                    HandlerCanbus.update(28, new int[] { -3 });
                } else if (rightTemp > 0 && rightTemp < 60) {
                    HandlerCanbus.update(28, new int[] { rightTemp });
                }
                value = ((data[start + 6] & 0xFF) >> 6) & 1;
                HandlerCanbus.update(37, new int[] { value });
                value = ((data[start + 6] & 0xFF) >> 2) & 1;
                HandlerCanbus.update(53, new int[] { value });
                if (DataCanbus.isAnalysisByServer()) {
                    value = data[start + 7] & 0xFF;
                    int temperature;
                    // Both branches work out to 600 + 5 * value. For example, raw 80 gives 1000
                    // and raw 0 gives 600.
                    if (value < 80) {
                        temperature = 1000 - (400 - value * 10 / 2);
                    } else {
                        temperature = value * 10 / 2 - 400 + 1000;
                    }
                    HandlerMain.tempOut(temperature);
                }
                break;
            case 0x28:
                value = ((data[start + 2] & 0xFF) >> 7) & 1;
                int bit5 = ((data[start + 2] & 0xFF) >> 5) & 1;
                int bit4 = ((data[start + 2] & 0xFF) >> 4) & 1;
                int bit6 = ((data[start + 2] & 0xFF) >> 6) & 1;
                int bit3 = ((data[start + 2] & 0xFF) >> 3) & 1;
                // When the driver sits on the right, bits 7 and 5 trade places between update
                // codes 1 and 2. The other three bits keep fixed codes.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{value});
                    HandlerCanbus.update(2, new int[]{bit5});
                } else {
                    HandlerCanbus.update(1, new int[]{bit5});
                    HandlerCanbus.update(2, new int[]{value});
                }
                HandlerCanbus.update(5, new int[]{bit3});
                HandlerCanbus.update(4, new int[]{bit4});
                HandlerCanbus.update(3, new int[]{bit6});
                break;
            case 0x30:
                // Everything after the two header bytes is decoded as text with the platform
                // default charset. A length below 2 makes the count negative, and the String
                // constructor throws.
                String str = new String(data, start + 2, length - 2);
                HandlerCanbus.canbusVer(str);
                break;
            default:
                break;
        }
    }

    private int CarGetRadarDistance(int carRadarCommondData)
    {
        // Raw 0 maps to 10; any other raw value is reduced by one. For example, raw 5 gives 4.
        int distance = carRadarCommondData == 0 ? 10 : carRadarCommondData - 1;
        return distance;
    }
    @Override
    public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
        // Out-of-range codes are ignored silently. In-range codes get the current stored value at
        // once, as a one-element array.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }

    private Runnable mSendTime = new Runnable()
    {
        @Override
        public void run()
        {
            // Built fresh on each tick in the current zone. Time.month counts from 0, so adding 1
            // yields 1 to 12, and the year is sent as its offset from 2000.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            int year = time.year - 2000;
            int month = time.month + 1;
            ToolkitDev.writeMcu(0xE3, -116, 0x06, year, month, time.monthDay, time.hour, time.minute, time.second);
        }
    };
}

/*
 * Connects a vehicle bus to the head unit in both directions. parseFrame decodes each incoming
 * frame by its first byte into key events, parameter updates, radar readings or outside
 * temperature. sendSettings and clockTask write the current source, radio frequency, volume and
 * clock to the MCU, each behind a leading 227. onInit queues both tasks and hooks
 * CanbusState.repeatStartTask to the ACC-on event, and onRelease removes the same entries. Key
 * handling keeps selectedIndex from a press frame to its release frame, and front radar keeps the
 * last four readings in CanbusState so that a repeated frame can be told from a change.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.Time;

import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import dev.ToolkitDev;
import module.bt.DataBt;
import util.ModuleCallbackList;
import module.radio.DataRadio;
import module.sound.DataSound;

public class CanbusSettings7 extends BaseModule {
    public int CanKey = 0;
    /**
     * Index into KeyCanKeyTable of the key pressed last, or 255 once it has been released. Because it
     * starts at 255, a release that comes before any press sends nothing.
     */
    public int selectedIndex = 255;
    // Pairs of incoming key code and local key id.
    public int[][] KeyCanKeyTable = {
        {1, 7},
        {2, 8},
        {3, 4},
        {4, 3},
        {5, 12},
        {6, 18},
        {7, 2},
        {8, 26},
        {9, 0},
        {10, 1},
        {11, 6},
        {12, 24},
        {13, 54},
        {14, 5},
        {15, 55},
        {16, 18},
        {17, 2},
        {18, 62},
        {20, 13}
    };
    /**
     * Calls the static sendSettings each time it runs, so the queued task keeps no state of its
     * own.
     */
    public Runnable settingsTask = new Runnable() {
        @Override
        public void run() {
            CanbusSettings7.sendSettings();
        }
    };
    // Sends the current date and time.
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            int[] data = new int[9];
            data[0] = 227;
            data[1] = 130;
            data[2] = 6;
            // Year and month share bytes: byte 3 holds the low 8 bits of the year, and byte 4
            // holds year bits 8 to 11 in its low nibble and the month in its high nibble.
            // Time.month counts from 0, hence the +1. For March 2024, 2024 is 0x7E8, so byte 3 is
            // 232 and byte 4 is 7 | (3 << 4) = 55.
            data[3] = now.year & 255;
            data[4] = (((now.year >> 8) & 15) | ((now.month + 1) << 4)) & 255;
            data[5] = now.monthDay & 255;
            data[6] = now.hour & 255;
            data[7] = now.minute & 255;
            data[8] = 0;
            ToolkitDev.writeMcu(data);
        }
    };

    /**
     * Builds an 8-value payload from the current app, radio and sound state, then copies it behind
     * a leading 227 into a 9-value array for writeMcu. Bytes 2 and 3 are chosen by
     * DataMain.sAppId, and bytes 4 to 6 stay 0 unless a case fills them.
     */
    public static void sendSettings() {
        int i;
        int i2;
        int[] data = new int[8];
        data[0] = 192;
        data[1] = 6;
        switch (DataMain.sAppId) {
            case 1:
                data[2] = 1;
                data[3] = 1;
                // Bands 65536 to 65538 give 1, and any other band gives 16.
                if (DataRadio.sBand < 65536 || DataRadio.sBand > 65538) {
                    i = 16;
                } else {
                    i = 1;
                }
                data[4] = i;
                // The frequency goes low byte first: 10170 (0x27BA) gives 186 and then 39. Bits
                // above the lowest 16 are dropped.
                data[5] = DataRadio.sFreq & 255;
                data[6] = (DataRadio.sFreq >> 8) & 255;
                break;
            case 2:
                data[2] = 5;
                data[3] = 0;
                break;
            case 5:
                data[2] = 12;
                data[3] = 0;
                break;
            case 8:
            case 10:
                data[2] = 8;
                data[3] = 2;
                // Apps 8 and 10 share one case and carry the track number, unmasked, in byte 4.
                data[4] = DataMain.sTrack;
                break;
            default:
                data[2] = 13;
                data[3] = 0;
                break;
        }
        // i2 is assigned only when the mute test fails, because || stops early, and the else
        // branch runs only after that assignment. A muted source or a volume of 0 both send 0.
        if (DataSound.sMuteSrc == 1 || (i2 = DataSound.sVolDst) == 0) {
            data[7] = 0;
        } else {
            data[7] = i2;
        }
        int[] data1 = new int[9];
        data1[0] = 227;
        // Shifts each payload value one slot right, so data[0] = 192 ends up in data1[1].
        for (int i3 = 0; i3 < 8; i3++) {
            data1[i3 + 1] = data[i3];
        }
        ToolkitDev.writeMcu(data1);
    }

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.enabledFlag = 1;
        this.settings.visibleFlag = 1;
        this.settings.priority = 0;
        this.settings.autoStart = 1;
        this.settings.keepAlive = 0;
        this.settings.resetOnExit = 0;
        // Each registration and queued task made here is undone in onRelease, so the two methods
        // must be changed together.
        EventMain.NE_ACC_ON.addNotify(CanbusState.repeatStartTask, 1);
        CanbusFactory.addToQueueJ(this.clockTask);
        CanbusFactory.addToQueueJ(this.settingsTask);
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(CanbusState.repeatStartTask);
        // Besides undoing onInit, onRelease also stops CanbusState.repeatTask through BusSender.
        BusSender.stopTask(CanbusState.repeatTask);
        CanbusFactory.removeFromQueueJ(this.clockTask);
        CanbusFactory.removeFromQueueJ(this.settingsTask);
    }

    @Override
    public ModuleObject get(int what, int[] iArgs, float[] fArgs, String[] sArgs) {
        return null;
    }

    @Override
    public void cmd(int what, int[] iArgs, float[] fArgs, String[] sArgs) {
        // Each case forwards iArgs values to the MCU behind a fixed three-value header. Case 0
        // reads iArgs[0..5] and cases 1 and 2 read iArgs[0..1], so a shorter array throws
        // ArrayIndexOutOfBoundsException. Unknown codes send nothing.
        switch (what) {
            case 0:
                ToolkitDev.writeMcu(227, -57, 6, iArgs[0], iArgs[1], iArgs[2], iArgs[3], iArgs[4], iArgs[5]);
                break;
            case 1:
                ToolkitDev.writeMcu(227, -112, 2, iArgs[0], iArgs[1]);
                break;
            case 2:
                ToolkitDev.writeMcu(227, -58, 2, iArgs[0], iArgs[1]);
                break;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        switch (data[offset]) {
            case 32:
                int m = data[offset + 2] & 255;
                int type = data[offset + 3] & 255;
                this.CanKey = m;
                // If the code is not in the table, i ends equal to KeyCanKeyTable.length and
                // selectedIndex keeps its old value.
                int i = 0;
                while (true) {
                    if (i >= this.KeyCanKeyTable.length) {
                        break;
                    }
                    if (this.CanKey != this.KeyCanKeyTable[i][0]) {
                        i++;
                    } else {
                        if (this.CanKey != 0) {
                            this.selectedIndex = i;
                        }
                        break;
                    }
                }
                // Code 5 bypasses the table lookup for sending. A press sends state 0 and then
                // state 1 for local id 12 at once, and its release frame sends nothing, which
                // leaves selectedIndex on row 4 as set in the loop above.
                if (this.CanKey != 5) {
                    // For a press of code 3 the loop stops at i = 2 and sends setKeyState(4, 0).
                    // The matching release then sends setKeyState(4, 1) from selectedIndex and
                    // resets it to 255. Action values other than 0 and 1 are ignored.
                    if (type == 1) {
                        if (i < this.KeyCanKeyTable.length) {
                            BusSender.setKeyState(this.KeyCanKeyTable[i][1], 0);
                        }
                        break;
                    } else if (type == 0) {
                        if (this.selectedIndex < this.KeyCanKeyTable.length && this.selectedIndex != 255) {
                            BusSender.setKeyState(this.KeyCanKeyTable[this.selectedIndex][1], 1);
                        }
                        this.selectedIndex = 255;
                        break;
                    }
                } else if ((type & 255) == 1) {
                    int mph = DataBt.sPhoneState;
                    BusSender.setKeyState(12, 0);
                    BusSender.setKeyState(12, 1);
                    break;
                }
                break;
            case 33:
                int data2 = data[offset + 2] & 255;
                int data3 = data[offset + 3] & 255;
                // Single bits of bytes 2 and 3 go to separate parameter ids, and the low nibble of
                // byte 3 goes as one value from 0 to 15. Bits 3 and 2 of byte 2 and bit 4 of byte
                // 3 are not sent.
                CanbusFactory.sendParam(10, (data2 >> 7) & 1);
                CanbusFactory.sendParam(11, (data2 >> 6) & 1);
                CanbusFactory.sendParam(12, (data2 >> 5) & 1);
                CanbusFactory.sendParam(68, (data2 >> 4) & 1);
                CanbusFactory.sendParam(15, (data2 >> 1) & 1);
                CanbusFactory.sendParam(16, data2 & 1);
                CanbusFactory.sendParam(18, (data3 >> 7) & 1);
                CanbusFactory.sendParam(19, (data3 >> 6) & 1);
                CanbusFactory.sendParam(20, (data3 >> 5) & 1);
                CanbusFactory.sendParam(21, data3 & 15);
                int sensorA = data[offset + 4] & 255;
                int sensorB = data[offset + 5] & 255;
                // When the system property persist.fyt.reversetemp is true, bytes 4 and 5 trade
                // places, so parameter 27 reads byte 5 and parameter 28 reads byte 4.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    sensorA = data[offset + 5] & 255;
                    sensorB = data[offset + 4] & 255;
                }
                // A raw 0 is sent as -2 and 31 as -3. Every other value, including those above 31,
                // is passed through unchanged.
                if (sensorA == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (sensorA == 31) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, sensorA);
                }
                if (sensorB == 0) {
                    CanbusFactory.sendParam(28, -2);
                    break;
                } else if (sensorB == 31) {
                    CanbusFactory.sendParam(28, -3);
                    break;
                } else {
                    CanbusFactory.sendParam(28, sensorB);
                    break;
                }
            case 34:
                // Rear radar: bytes 2 to 5 are four sensor readings, each passed through
                // CanbusState.encodeDirection before it goes to HandlerMain.
                HandlerMain.radarRl(CanbusState.encodeDirection(data[offset + 2] & 255));
                HandlerMain.radarRml(CanbusState.encodeDirection(data[offset + 3] & 255));
                HandlerMain.radarRmr(CanbusState.encodeDirection(data[offset + 4] & 255));
                HandlerMain.radarRr(CanbusState.encodeDirection(data[offset + 5] & 255));
                break;
            case 35:
                int pos = data[offset + 2] & 255;
                int temp = data[offset + 3] & 255;
                int temperatura = data[offset + 4] & 255;
                int val = data[offset + 5] & 255;
                // If all four readings are 0, radar(0) is called. Otherwise radar(1), radarnum = 4
                // and the countdown start only when some reading differs from the stored one and
                // sHostBackcar is 0, so a repeated frame does not restart the countdown.
                if (pos == 0 && temp == 0 && temperatura == 0 && val == 0) {
                    HandlerMain.radar(0);
                } else {
                    if (!(CanbusState.RadarFl == pos && CanbusState.RadarFml == temp && CanbusState.RadarFmr == temperatura && CanbusState.RadarFr == val) && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        CanbusState.radarnum = 4;
                        BusSender.startCountdown(CanbusState.countdownTask);
                    }
                }
                // The readings are stored after the comparison, in both branches including the
                // all-zero one, so the next frame is compared against this one.
                CanbusState.RadarFl = pos;
                CanbusState.RadarFml = temp;
                CanbusState.RadarFmr = temperatura;
                CanbusState.RadarFr = val;
                HandlerMain.radarFl(CanbusState.encodeDirection(data[offset + 2] & 255));
                HandlerMain.radarFml(CanbusState.encodeDirection(data[offset + 3] & 255));
                HandlerMain.radarFmr(CanbusState.encodeDirection(data[offset + 4] & 255));
                HandlerMain.radarFr(CanbusState.encodeDirection(data[offset + 5] & 255));
                break;
            case 39:
                int data4 = data[offset + 2] & 255;
                // A raw 255 is sent as 0 instead of going through the formula.
                if (data4 == 255) {
                    HandlerMain.tempOut(0);
                    break;
                } else {
                    // For example, 10 gives 650. The range is 600 to 1870 for raw values 0
                    // to 254.
                    HandlerMain.tempOut((data4 * 5) + 600);
                    break;
                }
            case 41:
                // The two bytes are passed as signed values, without the & 255 mask used
                // elsewhere.
                CanbusFactory.sendSteerAngleDelta(data[offset + 2], data[offset + 3], 32768, false, 8860);
                break;
            case 48:
                // Decodes the name from byte 2 to the end of the frame, len - 2 bytes, using the
                // platform default charset. A len below 2 makes the String constructor throw.
                CanbusFactory.setDisplayName(new String(data, offset + 2, len - 2));
                break;
            case 36:
                // data5 is not masked, but each parameter keeps a single bit after the shift, so
                // sign extension does not change any result.
                int data5 = data[offset + 2];
                // reverseFlag swaps which of bits 6 and 7 feeds parameter 1 and which feeds
                // parameter 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (data5 >> 6) & 1);
                    CanbusFactory.sendParam(2, (data5 >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (data5 >> 7) & 1);
                    CanbusFactory.sendParam(2, (data5 >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (data5 >> 4) & 1);
                CanbusFactory.sendParam(4, (data5 >> 5) & 1);
                CanbusFactory.sendParam(5, (data5 >> 3) & 1);
                CanbusFactory.sendParam(0, (data5 >> 2) & 1);
                break;
            case 65:
                // Byte 2 is split into eight flags, starting with bit 7. Parameter 98 is sent
                // wrapped in an array and the others as plain ints. Bytes 3 and 4 are sent whole
                // as 103 and 104.
                CanbusFactory.sendParam(98, new int[]{(data[offset + 2] >> 7) & 1});
                CanbusFactory.sendParam(99, (data[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(100, (data[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(101, (data[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(102, (data[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(107, (data[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(108, (data[offset + 2] >> 1) & 1);
                CanbusFactory.sendParam(109, (data[offset + 2] >> 0) & 1);
                CanbusFactory.sendParam(103, data[offset + 3] & 255);
                CanbusFactory.sendParam(104, data[offset + 4] & 255);
                break;
            case 68:
                // Bytes 2 and 3 form a big-endian 16-bit value: 0x01 and 0x2C give 300 for
                // parameter 105, while 106 gets the low byte alone, 44.
                int temp2 = ((data[offset + 2] << 8) & 65280) | (data[offset + 3] & 255);
                CanbusFactory.sendParam(105, new int[]{temp2});
                CanbusFactory.sendParam(106, data[offset + 3] & 255);
                break;
            case 125:
                // Only sub-type 1 is handled. Bits 3 and 4 of byte 3 set the light states, and the
                // whole byte goes to the widget slots under update code 1049 after a leading 11.
                if ((data[offset + 2] & 255) == 1) {
                    CanbusState.applyLightStates((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                    int[] vals = {11, data[offset + 3] & 255};
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, vals, null, null);
                    break;
                }
                break;
        }
    }

    @Override
    public void register(IModuleCallback buffer, int index, int mask) {
        // At registration, pushes the stored value of slots 0 to 109 to the given callback. Any
        // other index, including a negative one, is ignored, and mask is not used.
        if (index >= 0 && index < 110) {
            ModuleCallbackList.update(buffer, index, CanBusState.slotValues[index]);
        }
    }
}

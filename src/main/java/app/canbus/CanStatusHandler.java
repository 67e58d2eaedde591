/*
 * Decodes incoming bus frames and acts on them: steering-wheel key codes become key presses and
 * releases, bit fields become numbered parameters, radar and outside-temperature bytes go to
 * HandlerMain, and cmd codes become MCU writes. onInit subscribes resetTask to the ACC-on event
 * and queues timeSyncTask, and onRelease removes both, so the two calls must stay paired.
 * parseFrame dispatches on the byte after index. Key frames use the lookup tables together with
 * TemCanKey and TemCanKey2 to remember a pressed key, so a later release frame can send its
 * release action. frontLevel and rearLevel carry the last reported levels across frames so that
 * only the difference is sent as presses.
 */
package app.canbus;

import dev.ToolkitDev;
import module.canbus.analysis.Type1Xp1Data;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.main.HandlerMain;
import module.main.EventMain;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import app.canbus2.KeySender;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.bt.DataBt;
import util.ModuleCallbackList;

public class CanStatusHandler extends BaseModule {

    /**
     * Last key code read from an id 17 frame, masked to 0..255; it is 255 until the first such
     * frame arrives.
     */
    public int CanKey = 255;
    /**
     * Each row maps a bus key code (column 0) to the code passed to KeySender (column 1). Rows are
     * searched in order and the first match wins; for example, code 9 matches row 5 and sends key
     * 4.
     */
    public int[][] KeyCanKeyTable = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, 13}, {8, 3}, {9, 4}, {12, 2}};
    public int CanKey2 = 255;
    /**
     * Same layout as KeyCanKeyTable, used for id 33 frames; the row {55, 55} passes code 55
     * through unchanged.
     */
    public int[][] KeyCanKeyTable2 = new int[][]{{2, 3}, {3, 4}, {6, 6}, {9, 12}, {43, 5}, {40, 18}, {55, 55}, {84, 1}};
    /**
     * 255 means no slot is pending. It starts at 255, so no slot counts as pending before any match.
     */
    public int TemCanKey = 255;
    /**
     * Pending row index into KeyCanKeyTable2, with 255 meaning none, in the same way as TemCanKey.
     */
    public int TemCanKey2 = 255;
    /**
     * Last level seen for side 1 in id 34 frames; rearLevel does the same for side 2.
     */
    public int frontLevel = 0;
    public int rearLevel = 0;
    /**
     * Runs on ACC on and zeroes both levels, so the next id 34 frame steps up from zero; a
     * reported level of 3 then sends three presses.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            frontLevel = 0;
            rearLevel = 0;
        }
    };
    /**
     * Writes the current hour, the current minute and a clock-format flag to the MCU in a single
     * call.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Flag is 1 when the system clock uses 24-hour format and 0 otherwise.
            byte b = !DateFormat.is24HourFormat(App.getInstance()) ? (byte) 0 : (byte) 1;
            ToolkitDev.writeMcu(227, 10, -53, 0, (byte) time.hour, (byte) time.minute, 0, 0, b, 0, 0, 0, 0);
        }
    };

    @Override
    public void onInit() {
        // onRelease removes the same resetTask instance, so this field must not be replaced while
        // the module is running.
        EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);
        CanbusFactory.addToQueueJ(this.timeSyncTask);
        // Only lock states 82, 83, 182, 183 and 184 change settings, and any other state leaves
        // them untouched. State 82 clears flagF, flagG and flagI, the other four set them to 1,
        // and all five clear flagO.
        switch (CanBusState.lockState) {
            case 82:
                ModuleConfig moduleConfig = this.settings;
                String[] strArr = new String[]{"com.valdetra.canbus"};
                moduleConfig.packages = strArr;
                moduleConfig.mode = 1;
                moduleConfig.flagF = 0;
                moduleConfig.flagG = 0;
                moduleConfig.flagO = 0;
                moduleConfig.flagI = 0;
                return;
            case 83:
            case 182:
            case 183:
            case 184:
                moduleConfig = this.settings;
                strArr = new String[]{"com.valdetra.canbus"};
                moduleConfig.packages = strArr;
                moduleConfig.mode = 1;
                moduleConfig.flagF = 1;
                moduleConfig.flagG = 1;
                moduleConfig.flagI = 1;
                moduleConfig.flagO = 0;
                return;
            default:
                return;
        }
    }

    @Override
    public void cmd(int code, int[] ints, float[] floats, String[] strings) {
        // Codes 0 and 1 read ints[0] and ints[1], so callers must pass at least two values. Code
        // 1005 needs one value and sends it plus one; for example, ints {2} writes 3.
        switch (code) {
            case 0:
                ToolkitDev.writeMcu(227, 4, 111, ints[0], ints[1], 255, 255);
                return;
            case 1:
                ToolkitDev.writeMcu(227, 2, 61, ints[0], ints[1]);
                return;
            default:
                if (code == 1005) {
                    if (hasLength(ints, 1)) {
                        ToolkitDev.writeMcu(227, 2, 253, 3, ints[0] + 1);
                        return;
                    }
                    return;
                }
                return;
        }
    }

    @Override
    public void parseFrame(byte[] data, int index, int length) {
        // The id is a signed byte, so frame bytes 232 and 240 arrive here as -24 and -16.
        int id = data[index + 1];
        switch (id) {
            case -24:
                // The byte is signed and reduced by one before it is sent; for example, a byte of
                // 1 sends 0.
                CanbusFactory.sendParam(1013, data[index + 3] - 1);
                break;
            case -16:
                // The name is the length-2 bytes that start at index+2, decoded with the platform
                // default charset.
                CanbusFactory.setDisplayName(new String(data, index + 2, length - 2));
                break;
            case 17: {
                // If no row matches, slot ends at KeyCanKeyTable.length and TemCanKey keeps its old
                // value.
                this.CanKey = data[index + 4] & 255;
                // After the loop, slot holds the index of the matching row, and the press branch
                // below reuses it.
                int slot = 0;
                while (slot < this.KeyCanKeyTable.length) {
                    int code = this.CanKey;
                    if (code == this.KeyCanKeyTable[slot][0]) {
                        if (code != 0) {
                            this.TemCanKey = slot;
                        }
                        break;
                    } else {
                        slot++;
                    }
                }
                int mode = this.CanKey;
                // Modes 3 and 4 pick their key from ModeState.modeId. They send action 0 and then
                // action 1 at once, so they never rely on TemCanKey.
                if (mode == 3) {
                    if ((data[index + 5] & 255) == 1) {
                        int variant = DataBt.sPhoneState;
                        if (variant == 3 || variant == 4 || variant == 5) {
                            KeySender.sendKey(26, 0);
                            KeySender.sendKey(26, 1);
                        } else {
                            KeySender.sendKey(12, 0);
                            KeySender.sendKey(12, 1);
                        }
                    }
                } else if (mode == 4) {
                    if ((data[index + 5] & 255) == 1) {
                        if (DataBt.sPhoneState != 4) {
                            KeySender.sendKey(13, 0);
                            KeySender.sendKey(13, 1);
                        } else {
                            KeySender.sendKey(18, 0);
                            KeySender.sendKey(18, 1);
                        }
                    }
                } else if (mode != 0 && (data[index + 5] & 255) != 0) {
                    if (slot < this.KeyCanKeyTable.length) {
                        KeySender.sendKey(this.KeyCanKeyTable[slot][1], 0);
                    }
                } else {
                    // Reached when the key code or byte 5 is 0. The key remembered in TemCanKey
                    // gets action 1 and the pending slot is cleared, so a repeated release frame
                    // sends nothing more. For example, after a code 8 press TemCanKey is 4, and
                    // the release sends sendKey(3, 1).
                    int last = this.TemCanKey;
                    if (last != 255) {
                        KeySender.sendKey(this.KeyCanKeyTable[last][1], 1);
                    }
                    this.TemCanKey = 255;
                }
                // Bytes 9 and 8 are forwarded as the steering angle on every id 17 frame,
                // whichever key branch ran.
                CanbusFactory.sendSteerAngleSigned16(data[index + 9] & 255, data[index + 8] & 255, true, 540);
                break;
            }
            case 18: {
                // Only single bits at positions 3 to 7 are masked out below, so the sign extension
                // of this signed byte does not change any result.
                int flags = data[index + 4];
                // A nonzero reverseFlag swaps which of bits 7 and 6 feeds parameters 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, flags >> 7 & 1);
                    CanbusFactory.sendParam(2, flags >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(1, flags >> 6 & 1);
                    CanbusFactory.sendParam(2, flags >> 7 & 1);
                }
                CanbusFactory.sendParam(3, flags >> 5 & 1);
                CanbusFactory.sendParam(4, flags >> 4 & 1);
                CanbusFactory.sendParam(5, flags >> 3 & 1);
                break;
            }
            case 19: {
                int[] values = new int[1];
                // Bytes 4 and 5 form a big-endian unsigned 16-bit value, and the 65280 mask drops
                // the sign extension of byte 4; for example, 0x01 and 0x2C give 300.
                values[0] = (((data[index + 4] << 8) & 65280) | (data[index + 5] & 255));
                CanbusFactory.sendParam(109, values);
                break;
            }
            case 20:
                // Bytes 2 through 21 map in order and unsigned onto parameters 110 through 129.
                CanbusFactory.sendParam(110, data[index + 2] & 255);
                CanbusFactory.sendParam(111, data[index + 3] & 255);
                CanbusFactory.sendParam(112, data[index + 4] & 255);
                CanbusFactory.sendParam(113, data[index + 5] & 255);
                CanbusFactory.sendParam(114, data[index + 6] & 255);
                CanbusFactory.sendParam(115, data[index + 7] & 255);
                CanbusFactory.sendParam(116, data[index + 8] & 255);
                CanbusFactory.sendParam(117, data[index + 9] & 255);
                CanbusFactory.sendParam(118, data[index + 10] & 255);
                CanbusFactory.sendParam(119, data[index + 11] & 255);
                CanbusFactory.sendParam(120, data[index + 12] & 255);
                CanbusFactory.sendParam(121, data[index + 13] & 255);
                CanbusFactory.sendParam(122, data[index + 14] & 255);
                CanbusFactory.sendParam(123, data[index + 15] & 255);
                CanbusFactory.sendParam(124, data[index + 16] & 255);
                CanbusFactory.sendParam(125, data[index + 17] & 255);
                CanbusFactory.sendParam(126, data[index + 18] & 255);
                CanbusFactory.sendParam(127, data[index + 19] & 255);
                CanbusFactory.sendParam(128, data[index + 20] & 255);
                CanbusFactory.sendParam(129, data[index + 21] & 255);
                break;
            case 33: {
                // Same matching as case 17, keyed on byte 2 against KeyCanKeyTable2.
                this.CanKey2 = data[index + 2] & 255;
                int slot = 0;
                while (slot < this.KeyCanKeyTable2.length) {
                    int code = this.CanKey2;
                    if (code == this.KeyCanKeyTable2[slot][0]) {
                        if (code != 0) {
                            this.TemCanKey2 = slot;
                        }
                        break;
                    } else {
                        slot++;
                    }
                }
                if (this.CanKey2 != 0) {
                    if (slot < this.KeyCanKeyTable2.length) {
                        KeySender.sendKey(this.KeyCanKeyTable2[slot][1], 0);
                    }
                    break;
                }
                int last = this.TemCanKey2;
                // The bounds check guards against TemCanKey2 holding an index that is not in
                // KeyCanKeyTable2.
                if (last < this.KeyCanKeyTable2.length && last != 255) {
                    KeySender.sendKey(this.KeyCanKeyTable2[last][1], 1);
                }
                this.TemCanKey2 = 255;
                break;
            }
            case 34: {
                // Side and level are read as signed bytes; a side other than 1 or 2 is ignored.
                int side = data[index + 2];
                int level = data[index + 3];

                // A change is sent as one action-0 press per step followed by one action-1. For
                // example, front level 2 to 5 sends key 7 three times and then releases it. The
                // rear side uses key 31 to go up and key 30 to go down.
                if (side == 1) {
                    if (level != this.frontLevel) {
                        if (level > this.frontLevel) {
                            for (int step = 0; step < (level - this.frontLevel); step++) {
                                KeySender.sendKey(7, 0);
                            }
                            KeySender.sendKey(7, 1);
                        } else if (level < this.frontLevel) {
                            for (int step = 0; step < (this.frontLevel - level); step++) {
                                KeySender.sendKey(8, 0);
                            }
                            KeySender.sendKey(8, 1);
                        }
                        // Storing the new level means the next frame sends only the difference,
                        // and an unchanged level sends nothing.
                        this.frontLevel = level;
                    }
                } else if (side == 2) {
                    if (level != this.rearLevel) {
                        if (level > this.rearLevel) {
                            for (int step = 0; step < (level - this.rearLevel); step++) {
                                KeySender.sendKey(31, 0);
                            }
                            KeySender.sendKey(31, 1);
                        } else if (level < this.rearLevel) {
                            for (int step = 0; step < (this.rearLevel - level); step++) {
                                KeySender.sendKey(30, 0);
                            }
                            KeySender.sendKey(30, 1);
                        }
                        this.rearLevel = level;
                    }
                }
                break;
            }
            case 49: {
                // Single-bit fields are sent as 0 or 1; some go through the int-array overload of
                // sendParam and some through the int overload.
                int[] first = new int[1];
                first[0] = (data[index + 2] >> 6) & 1;
                CanbusFactory.sendParam(10, first);
                CanbusFactory.sendParam(13, (data[index + 2] >> 3) & 1);
                int[] second = new int[1];
                second[0] = (data[index + 3] >> 7) & 1;
                CanbusFactory.sendParam(52, second);
                CanbusFactory.sendParam(11, (data[index + 3] >> 6) & 1);
                // Two-bit field taken from bits 3 and 4 of byte 3, range 0..3.
                CanbusFactory.sendParam(12, (data[index + 3] >> 3) & 3);
                int[] third = new int[1];
                third[0] = (data[index + 4] >> 5) & 1;
                CanbusFactory.sendParam(16, third);
                CanbusFactory.sendParam(65, (data[index + 4] >> 4) & 1);
                int param18 = 0;
                int param19 = 0;
                int param20 = 0;
                // Byte 6 selects three flags: 3 sets parameter 20, 5 sets 19 and 20, 6 sets 19, 11
                // sets 18, and 12 sets 18 and 20. Any other value leaves all three at 0, and all
                // three are sent every time.
                switch (data[index + 6] & 255) {
                    case 3:
                        param20 = 1;
                        break;
                    case 5:
                        param19 = 1;
                        param20 = 1;
                        break;
                    case 6:
                        param19 = 1;
                        break;
                    case 11:
                        param18 = 1;
                        break;
                    case 12:
                        param18 = 1;
                        param20 = 1;
                        break;
                    default:
                        break;
                }
                CanbusFactory.sendParam(18, param18);
                CanbusFactory.sendParam(19, param19);
                CanbusFactory.sendParam(20, param20);
                CanbusFactory.sendParam(21, data[index + 7] & 255);
                CanbusFactory.sendParam(27, data[index + 8] & 255);
                int raw = data[index + 13] & 255;
                // Raw values 0 and 255 report 0, and any other value reports 600 + 5 * raw; for
                // example, raw 80 gives 1000.
                if (raw != 255 && raw != 0) {
                    HandlerMain.tempOut(600 + (5 * raw));
                    break;
                }
                HandlerMain.tempOut(0);
                break;
            }
            case 65:
                // Each of the four rear radar bytes is converted by CarGetRadarDistance before it
                // reaches HandlerMain.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[index + 2] & 255));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[index + 3] & 255));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[index + 4] & 255));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[index + 5] & 255));
                break;
            case 97: {
                int[] first = new int[1];
                // Byte 2 splits into a 4-bit field in bits 4..7 and two 2-bit fields; the & 15
                // keeps the result in 0..15 even though the byte is signed.
                first[0] = (data[index + 2] >> 4) & 15;
                CanbusFactory.sendParam(98, first);
                CanbusFactory.sendParam(99, (data[index + 2] >> 2) & 3);
                CanbusFactory.sendParam(100, (data[index + 2] >> 0) & 3);
                int[] second = new int[1];
                second[0] = (data[index + 3] >> 7) & 1;
                CanbusFactory.sendParam(101, second);
                CanbusFactory.sendParam(102, (data[index + 3] >> 6) & 1);
                CanbusFactory.sendParam(103, (data[index + 3] >> 4) & 3);
                CanbusFactory.sendParam(130, (data[index + 3] >> 3) & 1);
                int[] third = new int[1];
                third[0] = (data[index + 4] >> 6) & 3;
                CanbusFactory.sendParam(104, third);
                CanbusFactory.sendParam(105, (data[index + 4] >> 5) & 1);
                CanbusFactory.sendParam(106, (data[index + 4] >> 4) & 1);
                // Three-bit field from bits 1 to 3 of byte 4, range 0..7; parameters 108 and 131
                // take bits 5 to 7 of bytes 5 and 8.
                CanbusFactory.sendParam(107, (data[index + 4] >> 1) & 7);
                CanbusFactory.sendParam(108, (data[index + 5] >> 5) & 7);
                CanbusFactory.sendParam(131, (data[index + 8] >> 5) & 7);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onRelease() {
        // Undoes both registrations made in onInit, using the same task instances.
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
    }

    @Override
    public void register(IModuleCallback cbList, int id, int mask) {
        // Ids outside 0..131 are ignored, so slotValues is never indexed past 131.
        if (id >= 0 && id < 132) {
            ModuleCallbackList.update(cbList, id, CanBusState.slotValues[id]);
        }
    }

    @Override
    public ModuleObject get(int code, int[] ints, float[] floats, String[] strings) {
        // Returns null for every query code.
        return null;
    }

}

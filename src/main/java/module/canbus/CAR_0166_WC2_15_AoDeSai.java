/*
 * Connects one vehicle's CAN traffic with the MCU and the rest of the system. onInit fills the
 * module settings and restores the stored level. Depending on CanBusState.lastSource, it then
 * registers either a mode task, or a clock task plus status and display tasks; onRelease removes
 * them all. parseFrame dispatches each frame on the byte at offset+1 into key presses through
 * codeTable, radar and steering updates, CanbusFactory.sendParam slots, bit arrays sent with the
 * static oldFrame arrays, or a display name. cmd and setLevel drive the level, which is written to
 * the MCU and saved in mSph.
 */
package module.canbus;
import module.canbus.analysis.TypeWC2_Data;
import module.radio.EventRadio;
import module.bt.DataBt;
import app.canbus2.CanbusKeys;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import util.ModuleCallbackList;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.Time;
import app.canbus2.ControlHub;
import util.SharedPreferencesHelper;
import util.JumpPage;

/**
 * Key tracking lives in instance fields that carry over from one key frame to the next, so a press
 * and its release must reach parseFrame on the same instance. The oldFrame arrays and currentLevel
 * are static instead and are shared across instances.
 */
public class CAR_0166_WC2_15_AoDeSai extends BaseModule {
    public final int channel = 1;
    /**
     * Queued through CanbusFactory.addToQueueJ only on the branch where lastSource is not 196774,
     * and taken off the queue in onRelease. Each run builds a new Time and reads the clock afresh,
     * so the frame carries the time of that run rather than of init.
     */
    public Runnable sendClockTask = new Runnable() {
        @Override
        public void run() {
            // The time comes from the device's current time zone. Hour, minute and second each fit
            // in a byte, so the casts keep them intact.
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            ToolkitDev.writeMcu(0xE3, 3, -75, (byte) now.hour, (byte) now.minute, (byte) now.second);
        }
    };
    /**
     * Index 0 holds 600, and indexes 1 to 11 rise from 100 to 1000.
     */
    public final int[] levelValues = {600, 100, 120, 200, 300, 400, 500, 600, 700, 800, 900, 1000};
    /**
     * Holds the key code from the latest type 17 frame after masking to 0..255. The table search
     * compares against this field rather than the local keyCode.
     */
    public int lastCode;
    public int defaultIndex = 255;
    /**
     * Holds the table index of the key held down, or 255 after a release. It starts at 0 and is
     * set only by a press whose code is listed. A release checks it to decide whether a key-up is
     * due.
     */
    public int matchIndex;
    /**
     * Holds the CanbusKeys code sent with the last press. The release reuses it, so the key-up
     * matches the key-down even when the press was switched to 26. A press of an unlisted code
     * leaves it unchanged.
     */
    public int pressedKey;
    // pairs of {received key code, key code passed to CanbusKeys}
    public int[][] codeTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, -1}, new int[]{4, 12}, new int[]{5, 18}, new int[]{6, 6}, new int[]{7, -1}, new int[]{8, 3}, new int[]{9, 4}, new int[]{10, 5}, new int[]{11, 2}, new int[]{12, -1}};
    /**
     * Each oldFrame array starts all zero, so the first type -128 frame passes zeros as the
     * previous values for command 136. The same holds for commands 137 to 146.
     */
    public static int[] oldFrame136 = new int[19];
    public static int[] oldFrame137 = new int[19];
    public static int[] oldFrame138 = new int[19];
    public static int[] oldFrame139 = new int[19];
    public static int[] oldFrame140 = new int[19];
    /**
     * This array has four entries because frame 141 carries four bits; the other frames carry
     * nineteen.
     */
    public static int[] oldFrame141 = new int[4];
    public static int[] oldFrame142 = new int[19];
    public static int[] oldFrame143 = new int[19];
    public static int[] oldFrame144 = new int[19];
    public static int[] oldFrame145 = new int[19];
    public static int[] oldFrame146 = new int[19];
    /**
     * Written only by setLevel and compared there with the stored value. Being static, it holds
     * the last level set by any instance.
     */
    public static int currentLevel;
    /**
     * Preferences are kept under the class's simple name. Key 1 holds the level and is read with
     * default 0 both in onInit and in setLevel. addTick in onInit and removeTick in onRelease
     * bracket its use.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    /**
     * Registered on NE_MCU_ON only on the branch where lastSource is not 196774 and the bus is
     * enabled at init, and removed in onRelease.
     */
    public Runnable sendStatusTask = new Runnable() {
        @Override
        public void run() {
            // Nothing is sent while mcuOn is 0. The task stays registered and checks again on each
            // run.
            if (DataMain.sMcuOn != 0) {
                // The values never change between runs, so sMcuOn alone decides whether this frame
                // goes out.
                ToolkitDev.writeMcu(0xE3, 2, 45, 2, 41);
            }
        }
    };
    /**
     * Registered on both NE_APP_ID and NE_MCU_ON when lastSource is 196774, so the value is resent
     * on each app change as well as on MCU-on events. Unlike sendStatusTask, it does not check
     * sMcuOn.
     */
    public Runnable sendModeTask = new Runnable() {
        @Override
        public void run() {
            // This sends 0 while app 13 is current and 1 otherwise.
            if (DataMain.sAppId == 13) {
                ToolkitDev.writeMcu(0xE3, 2, -66, 1, 0);
            } else {
                ToolkitDev.writeMcu(0xE3, 2, -66, 1, 1);
            }
        }
    };

    /**
     * Sets the settings fields, restores the level and registers the tasks for the current source.
     * onRelease removes everything registered here.
     */
    @Override
    public void onInit() {
        // This ties the module to the com.valdetra.canbus package, the same package that key 12 checks
        // for.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.enabled = 1;
        this.settings.active = 1;
        this.settings.autoStart = 1;
        this.settings.orderIndex = 0;
        // Paired with removeTick in onRelease.
        this.mSph.addTick();
        // This restores the saved level. With nothing stored it sends level 0, which lies outside
        // the 1..3 range that sendValues produces. Because 0 equals the stored default, nothing is
        // written back.
        setLevel(this.mSph.get(1, 0));
        // Only one of the two task sets is registered, and the choice is made once here.
        // isEnabled() is also read only at this point, so enabling the bus later adds no tasks
        // until the next init.
        if (CanBusState.lastSource == 196774) {
            EventMain.NE_APP_ID.addNotify(this.sendModeTask, 1);
            EventMain.NE_MCU_ON.addNotify(this.sendModeTask, 1);
        } else {
            // The clock task is queued whatever the enabled state; only the status task and
            // mCarDisNormal depend on isEnabled().
            CanbusFactory.addToQueueJ(this.sendClockTask);
            if (CanBusState.isEnabled()) {
                EventMain.NE_MCU_ON.addNotify(this.sendStatusTask, 1);
                // mCarDisNormal is both queued and notified on radio frequency and band changes,
                // and onRelease removes it from all three.
                CanbusFactory.addToQueueJ(TypeWC2_Data.mCarDisNormal);
                EventRadio.NE_RADIO_FREQ.addNotify(TypeWC2_Data.mCarDisNormal, 1);
                EventRadio.NE_RADIO_BAND.addNotify(TypeWC2_Data.mCarDisNormal, 1);
            }
        }
    }

    @Override
    public void onRelease() {
        // Every task is removed from every list whatever onInit registered, so release works after
        // either branch.
        this.mSph.removeTick();
        CanbusFactory.removeFromQueueJ(this.sendClockTask);
        EventMain.NE_MCU_ON.removeNotify(this.sendStatusTask);
        CanbusFactory.removeFromQueueJ(TypeWC2_Data.mCarDisNormal);
        EventRadio.NE_RADIO_FREQ.removeNotify(TypeWC2_Data.mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(TypeWC2_Data.mCarDisNormal);
        EventMain.NE_MCU_ON.removeNotify(this.sendModeTask);
        EventMain.NE_APP_ID.removeNotify(this.sendModeTask);
    }

    /**
     * Acts only on what 1005, which sets the level, and on what 101 with ints[0] equal to 3. Every
     * other command, and a null or empty ints, returns with no effect. values and strings are
     * never read.
     */
    @Override
    public void cmd(int what, int[] ints, float[] values, String[] strings) {
        if (what != 1005) {
            // This sends the same command as setLevel with level byte 6, but leaves currentLevel
            // and the stored setting unchanged.
            if (what == 101 && ints != null && ints.length > 0 && ints[0] == 3) {
                ToolkitDev.writeMcu(0xE3, 2, -14, 6, -1);
                return;
            }
            return;
        }
        // A null or empty array skips setLevel, so neither the MCU nor the stored setting is
        // touched.
        if (ints != null && ints.length > 0) {
            // This mutates the caller's array. The value is raised by one and clamped to 1..3, so
            // 0 becomes 1, 2 becomes 3 and 7 becomes 3. Integer.MAX_VALUE wraps to
            // Integer.MIN_VALUE and ends as 1.
            ints[0] = ints[0] + 1;
            if (ints[0] < 1) {
                ints[0] = 1;
            } else if (ints[0] > 3) {
                ints[0] = 3;
            }
            // For example, ints[0] of 1 arrives here as 2, so level byte 2 goes to the MCU and 2
            // is stored if the saved value differs.
            setLevel(ints[0]);
        }
    }

    /**
     * Only type -16 uses len; every other type reads fixed offsets past offset. The caller must
     * therefore supply at least as many bytes as the highest offset that type reads, for example
     * offset+16 for type 23 and offset+9 for types 17, 49 and 65.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        // The type byte is read signed, so the cases -128, -24 and -16 below are the bytes 0x80,
        // 0xE8 and 0xF0. The cases 17, 18, 22, 23, 49 and 65 are 0x11, 0x12, 0x16, 0x17, 0x31 and
        // 0x41. Any other type is ignored.
        int frameType = data[offset + 1];
        if (frameType == 17) {
            // The toggle check below compares the raw signed bytes; 12 and 1 are both positive, so
            // it needs no masking.
            int keyPos = offset + 4;
            int statePos = offset + 5;
            // A press of key 12 toggles the canbus app: it backs out if that app is on top and
            // launches it otherwise. This runs before the enabled check, so it works even while
            // the bus is disabled.
            if (data[keyPos] == 12 && data[statePos] == 1) {
                if (JumpPage.topApp().equals("com.valdetra.canbus")) {
                    JumpPage.bringFrontToBack();
                } else {
                    JumpPage.canbus();
                }
            }
            // Below this point nothing is done while the bus is disabled, including the steering
            // angle.
            if (!CanBusState.isEnabled()) {
                return;
            }
            // Masking keeps codes above 127 positive. codeTable lists only 1 to 12, so any other
            // code runs the whole search without a match.
            int keyCode = data[keyPos] & 255;
            int keyState = data[statePos] & 255;
            this.lastCode = keyCode;
            // This is a linear search of codeTable. When the code is not listed, index ends equal
            // to codeTable.length and no press is sent.
            int index = 0;
            while (true) {
                if (index >= this.codeTable.length) {
                    break;
                }
                if (this.lastCode != this.codeTable[index][0]) {
                    index++;
                    continue;
                }
                // matchIndex changes only when the code is in the table. A press with an unlisted
                // code keeps the previous match, so the next release still releases that key.
                if (this.lastCode != 0) {
                    this.matchIndex = index;
                }
                break;
            }
            // Any nonzero state counts as a press, so a state of 2 is handled like 1.
            if (keyState == 0) {
                // key released: release the key that was pressed last
                if (this.matchIndex < this.codeTable.length && this.matchIndex != 255) {
                    // The release passes 1 as the second argument where a press passes 0.
                    CanbusKeys.sendKey(this.pressedKey, 1);
                }
                // Setting 255 means a second release in a row finds no held key and sends nothing.
                this.matchIndex = 255;
            } else if (index < this.codeTable.length) {
                // During phone states 3, 4 and 5, key 6 is sent as 26 instead of its table value.
                // Every other key always uses the table.
                this.pressedKey = this.codeTable[index][1];
                if (DataBt.sPhoneState == 4 || DataBt.sPhoneState == 3 || DataBt.sPhoneState == 5) {
                    if (this.codeTable[index][0] == 6) {
                        // pressedKey also becomes 26, so the later release sends 26 rather than
                        // the table value 6.
                        this.pressedKey = 26;
                        CanbusKeys.sendKey(26, 0);
                    } else {
                        CanbusKeys.sendKey(this.codeTable[index][1], 0);
                    }
                } else {
                    CanbusKeys.sendKey(this.codeTable[index][1], 0);
                }
            }
            // The steering angle is sent for every key frame while enabled, after the key
            // handling, with byte 9 passed before byte 8.
            CanbusFactory.sendSteerAngleMagnitude15(data[offset + 9], data[offset + 8], true, 5000);
            return;
        }
        // Everything inside handles types other than 17 and 18. Type 18 skips this block and runs
        // the reverseFlag section at the end of the method.
        if (frameType != 18) {
            if (frameType != 49) {
                if (frameType != 65) {
                    if (frameType != -24) {
                        if (frameType != -16) {
                            if (frameType != -128) {
                                if (frameType != 22) {
                                    if (frameType != 23) {
                                        return;
                                    }
                                    // These values are big-endian. Three bytes 0x01 0x02 0x03 give
                                    // 66051, and two bytes 0x01 0x2C give 300.
                                    CanbusFactory.sendParam(110, (data[offset + 2] & 255) << 16 | (data[offset + 3] & 255) << 8 | (data[offset + 4] & 255));
                                    // Slots 110 to 115 alternate three-byte and two-byte values,
                                    // and the frame is read up to offset+16.
                                    CanbusFactory.sendParam(111, (data[offset + 5] & 255) << 8 | (data[offset + 6] & 255));
                                    CanbusFactory.sendParam(112, (data[offset + 7] & 255) << 16 | (data[offset + 8] & 255) << 8 | (data[offset + 9] & 255));
                                    CanbusFactory.sendParam(113, (data[offset + 10] & 255) << 8 | (data[offset + 11] & 255));
                                    CanbusFactory.sendParam(114, (data[offset + 12] & 255) << 16 | (data[offset + 13] & 255) << 8 | (data[offset + 14] & 255));
                                    CanbusFactory.sendParam(115, (data[offset + 15] & 255) << 8 | (data[offset + 16] & 255));
                                    return;
                                }
                                // Type 22 reads offset+2 to offset+15: one single byte, five
                                // multi-byte big-endian values, a packed bit byte and a distance
                                // index.
                                CanbusFactory.sendParam(98, data[offset + 2] & 255);
                                CanbusFactory.sendParam(99, (data[offset + 3] & 255) << 8 | (data[offset + 4] & 255));
                                CanbusFactory.sendParam(100, (data[offset + 5] & 255) << 8 | (data[offset + 6] & 255));
                                CanbusFactory.sendParam(101, (data[offset + 7] & 255) << 8 | (data[offset + 8] & 255));
                                // Slot 102 is the only three-byte value in this frame; bytes 0x00
                                // 0x01 0x00 give 256.
                                CanbusFactory.sendParam(102, (data[offset + 9] & 255) << 16 | (data[offset + 10] & 255) << 8 | (data[offset + 11] & 255));
                                CanbusFactory.sendParam(103, (data[offset + 12] & 255) << 8 | (data[offset + 13] & 255));
                                // The byte is signed here, but every field is masked after the
                                // shift, so sign extension drops out. For example, 0xC9 gives 1, 2
                                // and 0 for the three 2-bit fields and 1, 1 for the two single
                                // bits.
                                int radarBits = data[offset + 14];
                                CanbusFactory.sendParam(104, radarBits & 3 & 255);
                                CanbusFactory.sendParam(105, (radarBits >> 2) & 3 & 255);
                                CanbusFactory.sendParam(106, (radarBits >> 4) & 3 & 255);
                                CanbusFactory.sendParam(107, (radarBits >> 6) & 1 & 255);
                                CanbusFactory.sendParam(108, (radarBits >> 7) & 1 & 255);
                                // The byte is clamped to 0..10 as an index into levelValues. Byte
                                // 3 gives 200, byte 0 gives 600, and byte 200 is clamped to 10 and
                                // gives 900.
                                int distanceIndex = data[offset + 15] & 255;
                                if (distanceIndex < 0) {
                                    distanceIndex = 0;
                                } else if (distanceIndex > 10) {
                                    distanceIndex = 10;
                                }
                                // Slot 109 receives the lookup result, not the raw byte.
                                CanbusFactory.sendParam(109, this.levelValues[distanceIndex]);
                                return;
                            }
                            if (DataMain.sAppId != 13) {
                                CanbusFactory.sendParam(118, (data[offset + 2] >> 3) & 1);
                            }
                            // This frame needs at least 24 bytes from offset, because reads go up
                            // to offset + 23. A shorter buffer throws
                            // ArrayIndexOutOfBoundsException. The bytes are signed, but each use
                            // masks a single bit, so sign extension does not matter.
                            int TPMS_Leak_status0 = data[offset + 2];
                            int TPMS_Leak_status1 = data[offset + 3];
                            int TPMS_Risk_status0 = data[offset + 4];
                            int TPMS_Risk_status1 = data[offset + 5];
                            int TPMS_State = data[offset + 6];
                            int TPMS_General_State = data[offset + 7];
                            int TPMS_Pressure_display0 = data[offset + 8];
                            int TPMS_Pressure_display1 = data[offset + 9];
                            int TPMS_Pressure_display2 = data[offset + 10];
                            int TPMS_Pressure_display3 = data[offset + 11];
                            int TPMS_Pressure_display4 = data[offset + 12];
                            int TPMS_Pressure_display5 = data[offset + 13];
                            int TPMS_Pressure_display6 = data[offset + 14];
                            int TPMS_Pressure_display7 = data[offset + 15];
                            int TPMS_Temparature_display0 = data[offset + 16];
                            int TPMS_Temparature_display1 = data[offset + 17];
                            int TPMS_Temparature_display2 = data[offset + 18];
                            int TPMS_Temparature_display3 = data[offset + 19];
                            int TPMS_Temparature_display4 = data[offset + 20];
                            int TPMS_Temparature_display5 = data[offset + 21];
                            int TPMS_Temparature_display6 = data[offset + 22];
                            int TPMS_Temparature_display7 = data[offset + 23];
                            CanbusFactory.sendParam(118, (TPMS_Leak_status0 >> 3) & 1);
                            CanbusFactory.sendParam(119, (TPMS_Leak_status1 >> 3) & 1);
                            // Each slot from 118 to 135, and slot 147, takes a single bit. For
                            // example, offset+7 of 0x8E sends 1 to slots 120, 121, 131 and 132.
                            CanbusFactory.sendParam(120, (TPMS_General_State >> 3) & 1);
                            CanbusFactory.sendParam(121, (TPMS_General_State >> 2) & 1);
                            CanbusFactory.sendParam(122, (TPMS_Pressure_display0 >> 4) & 1);
                            CanbusFactory.sendParam(123, (TPMS_Pressure_display0 >> 6) & 1);
                            CanbusFactory.sendParam(124, (TPMS_Pressure_display0 >> 7) & 1);
                            CanbusFactory.sendParam(125, (TPMS_Pressure_display1 >> 7) & 1);
                            CanbusFactory.sendParam(126, (TPMS_Pressure_display3 >> 3) & 1);
                            CanbusFactory.sendParam(127, (TPMS_Temparature_display6 >> 3) & 1);
                            CanbusFactory.sendParam(128, (TPMS_Leak_status1 >> 7) & 1);
                            CanbusFactory.sendParam(129, (TPMS_Risk_status0 >> 7) & 1);
                            CanbusFactory.sendParam(130, (TPMS_Risk_status1 >> 3) & 1);
                            CanbusFactory.sendParam(131, (TPMS_General_State >> 7) & 1);
                            CanbusFactory.sendParam(132, (TPMS_General_State >> 1) & 1);
                            CanbusFactory.sendParam(133, (TPMS_Pressure_display0 >> 5) & 1);
                            CanbusFactory.sendParam(134, (TPMS_Pressure_display6 >> 3) & 1);
                            CanbusFactory.sendParam(135, (TPMS_Temparature_display3 >> 3) & 1);
                            CanbusFactory.sendParam(147, (TPMS_Temparature_display1 >> 7) & 1);
                            // Several slots repeat one bit. Slots 0 to 3 share bit 5 and slots 8
                            // to 11 share bit 2 of the second leak byte.
                            int[] fl_warnning = new int[19];
                            // With offset+3 of 0x24, bits 5 and 2 are set, so slots 0 to 3 and 8
                            // to 11 become 1 and every other slot becomes 0.
                            fl_warnning[0] = (TPMS_Leak_status1 >> 5) & 1;
                            fl_warnning[2] = fl_warnning[1] = fl_warnning[0];
                            fl_warnning[3] = fl_warnning[0];
                            fl_warnning[6] = 0;
                            fl_warnning[5] = 0;
                            fl_warnning[4] = 0;
                            fl_warnning[7] = 0;
                            int fr_warnning = (TPMS_Leak_status1 >> 2) & 1;
                            fl_warnning[11] = fr_warnning;
                            fl_warnning[10] = fr_warnning;
                            fl_warnning[9] = fr_warnning;
                            fl_warnning[8] = fr_warnning;
                            fl_warnning[12] = (TPMS_Leak_status1 >> 6) & 1;
                            fl_warnning[13] = 0;
                            // Slots 14 and 16 both take bit 1 of offset+3, and the lines below
                            // give slots 17 and 18 bit 0.
                            int battery = fl_warnning[14] = (TPMS_Leak_status1 >> 1) & 1;
                            fl_warnning[15] = (TPMS_Leak_status1 >> 4) & 1;
                            fl_warnning[16] = battery;
                            int engine = TPMS_Leak_status1 & 1;
                            fl_warnning[18] = engine;
                            fl_warnning[17] = engine;
                            // The previous array goes in next to the new one and is then replaced.
                            // Each frame builds a fresh array, so a stored frame is never changed
                            // after it has been sent. The oldFrame arrays are static and shared by
                            // all instances.
                            CanbusFactory.sendCommand(136, fl_warnning, oldFrame136);
                            oldFrame136 = fl_warnning;
                            // Built from offset+4 and offset+5. Slots 0 to 3 repeat bit 6 of
                            // offset+4, slots 9 to 11 repeat bit 5 of offset+5, slots 14 and 16
                            // share bit 1 of offset+4, and slots 17 and 18 stay 0.
                            int[] fr_warnning2 = new int[19];
                            fr_warnning2[0] = (TPMS_Risk_status0 >> 6) & 1;
                            fr_warnning2[3] = fr_warnning2[2] = fr_warnning2[1] = fr_warnning2[0];
                            fr_warnning2[4] = (TPMS_Risk_status0 >> 2) & 1;
                            fr_warnning2[5] = (TPMS_Risk_status0 >> 4) & 1;
                            fr_warnning2[6] = (TPMS_Risk_status1 >> 4) & 1;
                            fr_warnning2[7] = (TPMS_Risk_status1 >> 6) & 1;
                            fr_warnning2[8] = (TPMS_Risk_status1 >> 7) & 1;
                            int riskBit5 = (TPMS_Risk_status1 >> 5) & 1;
                            fr_warnning2[9] = riskBit5;
                            fr_warnning2[10] = riskBit5;
                            fr_warnning2[11] = riskBit5;
                            fr_warnning2[12] = (TPMS_Risk_status0 >> 3) & 1;
                            fr_warnning2[13] = TPMS_Risk_status0 & 1;
                            int charge = fr_warnning2[14] = (TPMS_Risk_status0 >> 1) & 1;
                            fr_warnning2[15] = (TPMS_Risk_status0 >> 5) & 1;
                            fr_warnning2[16] = charge;
                            fr_warnning2[18] = fr_warnning2[17] = 0;
                            CanbusFactory.sendCommand(137, fr_warnning2, oldFrame137);
                            oldFrame137 = fr_warnning2;
                            // Slots 0-1 take bit 2 and slots 2-3 take bit 1 of offset+5. Slots 8-9
                            // take bit 6 and slots 10-11 take bit 5 of offset+7. Slot 13 takes bit
                            // 0 of offset+5, slots 12 and 14 to 18 come from offset+6, and slots 4
                            // to 7 are 0.
                            int[] rl_warnning = new int[19];
                            int riskBit2 = (TPMS_Risk_status1 >> 2) & 1;
                            rl_warnning[0] = riskBit2;
                            rl_warnning[1] = riskBit2;
                            int riskBit1 = (TPMS_Risk_status1 >> 1) & 1;
                            rl_warnning[2] = riskBit1;
                            rl_warnning[3] = riskBit1;
                            rl_warnning[5] = rl_warnning[4] = 0;
                            rl_warnning[6] = 0;
                            rl_warnning[7] = 0;
                            int generalBit6 = (TPMS_General_State >> 6) & 1;
                            rl_warnning[9] = generalBit6;
                            rl_warnning[8] = generalBit6;
                            int generalBit5 = (TPMS_General_State >> 5) & 1;
                            rl_warnning[11] = generalBit5;
                            rl_warnning[10] = generalBit5;
                            rl_warnning[12] = (TPMS_State >> 3) & 1;
                            rl_warnning[13] = TPMS_Risk_status1 & 1;
                            int stateBit1 = rl_warnning[14] = (TPMS_State >> 1) & 1;
                            rl_warnning[15] = TPMS_State & 1;
                            rl_warnning[16] = stateBit1;
                            rl_warnning[18] = rl_warnning[17] = (TPMS_State >> 2) & 1;
                            CanbusFactory.sendCommand(138, rl_warnning, oldFrame138);
                            oldFrame138 = rl_warnning;
                            // Uses only offset+7: bit 4 fills slots 0 to 3, 12 and 13, bit 0 fills
                            // slots 14 to 16, and the rest are 0. With offset+7 of 0x11, all nine
                            // of those slots are 1.
                            int[] rr_warnning = new int[19];
                            int TPMS_General_State2 = (TPMS_General_State >> 4) & 1;
                            rr_warnning[0] = TPMS_General_State2;
                            rr_warnning[1] = TPMS_General_State2;
                            rr_warnning[2] = TPMS_General_State2;
                            rr_warnning[3] = TPMS_General_State2;
                            rr_warnning[7] = rr_warnning[6] = rr_warnning[5] = rr_warnning[4] = 0;
                            rr_warnning[11] = rr_warnning[10] = rr_warnning[9] = rr_warnning[8] = 0;
                            rr_warnning[12] = TPMS_General_State2;
                            rr_warnning[13] = TPMS_General_State2;
                            int TPMS_General_State22 = TPMS_General_State & 1;
                            rr_warnning[15] = TPMS_General_State22;
                            int car = rr_warnning[14] = TPMS_General_State22;
                            rr_warnning[16] = car;
                            rr_warnning[18] = rr_warnning[17] = 0;
                            CanbusFactory.sendCommand(139, rr_warnning, oldFrame139);
                            oldFrame139 = rr_warnning;
                            // Slots 0-1 and 2-3 take bits 2 and 1 of offset+8, and slots 8-9 and
                            // 10-11 take bits 6 and 4 of offset+9. Slots 12 and 13 take bits 3 and
                            // 0 of offset+8, and slots 14 to 16 repeat bit 5 of offset+9.
                            int[] engine2 = new int[19];
                            int TPMS_Pressure_display4_1 = (TPMS_Pressure_display0 >> 2) & 1;
                            engine2[0] = TPMS_Pressure_display4_1;
                            engine2[1] = TPMS_Pressure_display4_1;
                            int TPMS_Pressure_display8 = (TPMS_Pressure_display0 >> 1) & 1;
                            engine2[2] = TPMS_Pressure_display8;
                            engine2[3] = TPMS_Pressure_display8;
                            engine2[5] = engine2[4] = 0;
                            engine2[6] = 0;
                            engine2[7] = 0;
                            int TPMS_Pressure_display5_1 = (TPMS_Pressure_display1 >> 6) & 1;
                            engine2[9] = TPMS_Pressure_display5_1;
                            engine2[8] = TPMS_Pressure_display5_1;
                            int TPMS_Pressure_display9 = (TPMS_Pressure_display1 >> 4) & 1;
                            engine2[11] = TPMS_Pressure_display9;
                            engine2[10] = TPMS_Pressure_display9;
                            engine2[12] = (TPMS_Pressure_display0 >> 3) & 1;
                            engine2[13] = TPMS_Pressure_display0 & 1;
                            int TPMS_Pressure_display5_2 = (TPMS_Pressure_display1 >> 5) & 1;
                            engine2[14] = TPMS_Pressure_display5_2;
                            engine2[15] = TPMS_Pressure_display5_2;
                            engine2[16] = TPMS_Pressure_display5_2;
                            engine2[18] = engine2[17] = 0;
                            CanbusFactory.sendCommand(140, engine2, oldFrame140);
                            oldFrame140 = engine2;
                            // Holds the low nibble of offset+9, most significant bit first; 0x0A
                            // gives {1, 0, 1, 0}.
                            int[] engine3 = {(TPMS_Pressure_display1 >> 3) & 1, (TPMS_Pressure_display1 >> 2) & 1, (TPMS_Pressure_display1 >> 1) & 1, TPMS_Pressure_display1 & 1};
                            CanbusFactory.sendCommand(141, engine3, oldFrame141);
                            oldFrame141 = engine3;
                            // Each element is one bit, in a fixed order that interleaves all of
                            // offset+10, seven bits of offset+11 and the high nibble of offset+12
                            // in elements 8 to 11. Bit 3 of offset+11 goes to slot 126 instead.
                            // The low nibble of offset+12 opens the next array.
                            int[] engine4 = {(TPMS_Pressure_display2 >> 7) & 1, (TPMS_Pressure_display2 >> 6) & 1, (TPMS_Pressure_display2 >> 5) & 1, (TPMS_Pressure_display2 >> 4) & 1, (TPMS_Pressure_display2 >> 2) & 1, TPMS_Pressure_display2 & 1, TPMS_Pressure_display3 & 1, (TPMS_Pressure_display3 >> 2) & 1, (TPMS_Pressure_display4 >> 7) & 1, (TPMS_Pressure_display4 >> 6) & 1, (TPMS_Pressure_display4 >> 5) & 1, (TPMS_Pressure_display4 >> 4) & 1, (TPMS_Pressure_display2 >> 3) & 1, (TPMS_Pressure_display3 >> 4) & 1, (TPMS_Pressure_display2 >> 1) & 1, (TPMS_Pressure_display3 >> 6) & 1, (TPMS_Pressure_display3 >> 1) & 1, (TPMS_Pressure_display3 >> 7) & 1, (TPMS_Pressure_display3 >> 5) & 1};
                            CanbusFactory.sendCommand(142, engine4, oldFrame142);
                            oldFrame142 = engine4;
                            // Elements 0 to 3 are the low nibble of offset+12. From element 4 on,
                            // the layout matches the array above, with offset+13, offset+14 and
                            // offset+15 in place of offset+10, offset+11 and offset+12.
                            int[] engine5 = {(TPMS_Pressure_display4 >> 3) & 1, (TPMS_Pressure_display4 >> 2) & 1, (TPMS_Pressure_display4 >> 1) & 1, TPMS_Pressure_display4 & 1, (TPMS_Pressure_display5 >> 2) & 1, TPMS_Pressure_display5 & 1, TPMS_Pressure_display6 & 1, (TPMS_Pressure_display6 >> 2) & 1, (TPMS_Pressure_display7 >> 7) & 1, (TPMS_Pressure_display7 >> 6) & 1, (TPMS_Pressure_display7 >> 5) & 1, (TPMS_Pressure_display7 >> 4) & 1, (TPMS_Pressure_display5 >> 3) & 1, (TPMS_Pressure_display6 >> 4) & 1, (TPMS_Pressure_display5 >> 1) & 1, (TPMS_Pressure_display6 >> 6) & 1, (TPMS_Pressure_display6 >> 1) & 1, (TPMS_Pressure_display6 >> 7) & 1, (TPMS_Pressure_display6 >> 5) & 1};
                            CanbusFactory.sendCommand(143, engine5, oldFrame143);
                            oldFrame143 = engine5;
                            // Opens with the low nibble of offset+15, then spreads all eight bits
                            // of offset+16 and bits 0 to 6 of offset+17 in a layout unlike the
                            // arrays around it. Bit 7 of offset+17 goes to slot 147 instead.
                            int[] TPMS_Temparature_display0_1 = {(TPMS_Pressure_display7 >> 3) & 1, (TPMS_Pressure_display7 >> 2) & 1, (TPMS_Pressure_display7 >> 1) & 1, TPMS_Pressure_display7 & 1, (TPMS_Temparature_display0 >> 6) & 1, (TPMS_Temparature_display0 >> 4) & 1, (TPMS_Temparature_display1 >> 4) & 1, (TPMS_Temparature_display1 >> 6) & 1, (TPMS_Temparature_display1 >> 3) & 1, (TPMS_Temparature_display1 >> 2) & 1, (TPMS_Temparature_display1 >> 1) & 1, TPMS_Temparature_display1 & 1, (TPMS_Temparature_display0 >> 7) & 1, TPMS_Temparature_display0 & 1, (TPMS_Temparature_display0 >> 5) & 1, (TPMS_Temparature_display0 >> 2) & 1, (TPMS_Temparature_display1 >> 5) & 1, (TPMS_Temparature_display0 >> 3) & 1, (TPMS_Temparature_display0 >> 1) & 1};
                            CanbusFactory.sendCommand(144, TPMS_Temparature_display0_1, oldFrame144);
                            oldFrame144 = TPMS_Temparature_display0_1;
                            // Uses the same layout as command 142, with offset+18, offset+19 and
                            // offset+20, except that elements 8 to 11 take the low nibble of
                            // offset+20 rather than its high nibble.
                            int[] TPMS_Temparature_display2_1 = {(TPMS_Temparature_display2 >> 7) & 1, (TPMS_Temparature_display2 >> 6) & 1, (TPMS_Temparature_display2 >> 5) & 1, (TPMS_Temparature_display2 >> 4) & 1, (TPMS_Temparature_display2 >> 2) & 1, TPMS_Temparature_display2 & 1, TPMS_Temparature_display3 & 1, (TPMS_Temparature_display3 >> 2) & 1, (TPMS_Temparature_display4 >> 3) & 1, (TPMS_Temparature_display4 >> 2) & 1, (TPMS_Temparature_display4 >> 1) & 1, TPMS_Temparature_display4 & 1, (TPMS_Temparature_display2 >> 3) & 1, (TPMS_Temparature_display3 >> 4) & 1, (TPMS_Temparature_display2 >> 1) & 1, (TPMS_Temparature_display3 >> 6) & 1, (TPMS_Temparature_display3 >> 1) & 1, (TPMS_Temparature_display3 >> 7) & 1, (TPMS_Temparature_display3 >> 5) & 1};
                            CanbusFactory.sendCommand(145, TPMS_Temparature_display2_1, oldFrame145);
                            oldFrame145 = TPMS_Temparature_display2_1;
                            // Uses the same layout as command 142, with offset+21, offset+22 and
                            // offset+23 in place of offset+10, offset+11 and offset+12.
                            int[] TPMS_Temparature_display4_2 = {(TPMS_Temparature_display5 >> 7) & 1, (TPMS_Temparature_display5 >> 6) & 1, (TPMS_Temparature_display5 >> 5) & 1, (TPMS_Temparature_display5 >> 4) & 1, (TPMS_Temparature_display5 >> 2) & 1, TPMS_Temparature_display5 & 1, TPMS_Temparature_display6 & 1, (TPMS_Temparature_display6 >> 2) & 1, (TPMS_Temparature_display7 >> 7) & 1, (TPMS_Temparature_display7 >> 6) & 1, (TPMS_Temparature_display7 >> 5) & 1, (TPMS_Temparature_display7 >> 4) & 1, (TPMS_Temparature_display5 >> 3) & 1, (TPMS_Temparature_display6 >> 4) & 1, (TPMS_Temparature_display5 >> 1) & 1, (TPMS_Temparature_display6 >> 6) & 1, (TPMS_Temparature_display6 >> 1) & 1, (TPMS_Temparature_display6 >> 7) & 1, (TPMS_Temparature_display6 >> 5) & 1};
                            CanbusFactory.sendCommand(146, TPMS_Temparature_display4_2, oldFrame146);
                            oldFrame146 = TPMS_Temparature_display4_2;
                            return;
                        }
                        // The name is the rest of the frame after the two header bytes, decoded
                        // with the platform default charset. len must be at least 2.
                        CanbusFactory.setDisplayName(new String(data, offset + 2, len - 2));
                        return;
                    }
                    // The value sent is one less than the byte, so a byte of 0 gives -1.
                    CanbusFactory.sendParam(1013, (data[offset + 3] & 255) - 1);
                    return;
                }
                if (CanBusState.isEnabled()) {
                    // Each raw level goes through toDisplayValue, so 1 becomes 9 and 4 becomes 0.
                    // The whole frame is dropped while the bus is disabled.
                    HandlerMain.radarRl(toDisplayValue(data[offset + 2] & 255));
                    HandlerMain.radarRml(toDisplayValue(data[offset + 3] & 255));
                    HandlerMain.radarRmr(toDisplayValue(data[offset + 4] & 255));
                    HandlerMain.radarRr(toDisplayValue(data[offset + 5] & 255));
                    HandlerMain.radarFl(toDisplayValue(data[offset + 6] & 255));
                    HandlerMain.radarFml(toDisplayValue(data[offset + 7] & 255));
                    HandlerMain.radarFmr(toDisplayValue(data[offset + 8] & 255));
                    HandlerMain.radarFr(toDisplayValue(data[offset + 9] & 255));
                    return;
                }
                return;
            }
            // Type 49 reads offset+2, 3 and 4, then offset+6 to offset+9; offset+5 is not read.
            // For example, offset+2 of 0x49 sends 1 to slot 10, 1 to 13, 0 to 62 and 1 to 11.
            int buttonByte0 = data[offset + 2];
            int buttonByte1 = data[offset + 3];
            int buttonByte2 = data[offset + 4];
            CanbusFactory.sendParam(10, (buttonByte0 >> 6) & 1);
            CanbusFactory.sendParam(13, (buttonByte0 >> 3) & 1);
            CanbusFactory.sendParam(62, (buttonByte0 >> 2) & 1);
            CanbusFactory.sendParam(11, (buttonByte0 >> 0) & 1);
            // This is the same as taking bit 4 directly and gives 0 or 1.
            CanbusFactory.sendParam(12, ((buttonByte1 >> 4) & 1) == 0 ? 0 : 1);
            CanbusFactory.sendParam(16, (buttonByte2 >> 5) & 1);
            CanbusFactory.sendParam(65, (buttonByte2 >> 4) & 1);
            int mode = data[offset + 6] & 255;
            int swcBtnReverse;
            int swcBtnDvd;
            int swcBtnSubtitle;
            // Byte 6 sets three flags at once. Values not listed, such as 0, 1, 2, 8 and 9, clear
            // all three.
            switch (mode) {
                case 3:
                    swcBtnReverse = 0;
                    swcBtnDvd = 0;
                    swcBtnSubtitle = 1;
                    break;
                case 4:
                    swcBtnReverse = 1;
                    swcBtnDvd = 0;
                    swcBtnSubtitle = 1;
                    break;
                case 5:
                    swcBtnReverse = 0;
                    swcBtnDvd = 1;
                    swcBtnSubtitle = 1;
                    break;
                case 6:
                    swcBtnReverse = 0;
                    swcBtnDvd = 1;
                    swcBtnSubtitle = 0;
                    break;
                case 7:
                    swcBtnReverse = 1;
                    swcBtnDvd = 1;
                    swcBtnSubtitle = 0;
                    break;
                case 10:
                    swcBtnReverse = 1;
                    swcBtnDvd = 1;
                    swcBtnSubtitle = 1;
                    break;
                default:
                    swcBtnReverse = 0;
                    swcBtnDvd = 0;
                    swcBtnSubtitle = 0;
                    break;
            }
            // For example, mode 4 sends 1, 0 and 1 to slots 18, 19 and 20.
            CanbusFactory.sendParam(18, swcBtnReverse);
            CanbusFactory.sendParam(19, swcBtnDvd);
            CanbusFactory.sendParam(20, swcBtnSubtitle);
            int level = data[offset + 7] & 255;
            // The level is capped at 7, so 9 is sent as 7.
            CanbusFactory.sendParam(21, level <= 7 ? level : 7);
            // the property swaps which byte feeds value 27 and which feeds 28
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                // With the property set, byte 9 feeds 27 and byte 8 feeds 28, using the same -2
                // and -3 mapping and scaling by 5 as the default branch. Each path here returns,
                // so the default code never runs after it.
                if (data[offset + 9] == -2) {
                    CanbusFactory.sendParam(27, -2);
                } else if (data[offset + 9] == -1) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, (data[offset + 9] & 255) * 5);
                }
                if (data[offset + 8] == -2) {
                    CanbusFactory.sendParam(28, -2);
                    return;
                } else if (data[offset + 8] == -1) {
                    CanbusFactory.sendParam(28, -3);
                    return;
                } else {
                    CanbusFactory.sendParam(28, (data[offset + 8] & 255) * 5);
                    return;
                }
            }
            // Raw 0xFE is passed on as -2 and 0xFF as -3. Any other byte is scaled by 5, so 0x10
            // gives 80.
            if (data[offset + 8] == -2) {
                CanbusFactory.sendParam(27, -2);
            } else if (data[offset + 8] == -1) {
                CanbusFactory.sendParam(27, -3);
            } else {
                // Masking before scaling keeps bytes 0x80 to 0xFD positive, so 0x80 gives 640
                // rather than a negative value.
                CanbusFactory.sendParam(27, (data[offset + 8] & 255) * 5);
            }
            if (data[offset + 9] == -2) {
                CanbusFactory.sendParam(28, -2);
                return;
            } else if (data[offset + 9] == -1) {
                CanbusFactory.sendParam(28, -3);
                return;
            } else {
                CanbusFactory.sendParam(28, (data[offset + 9] & 255) * 5);
                return;
            }
        }
        // reverseFlag swaps which of bits 7 and 6 of byte 4 feeds values 1 and 2. Bits 5 to 2
        // always go to 3, 4, 5 and 0.
        if (CanBusState.reverseFlag == 0) {
            // For example, offset+4 of 0xA4 with reverseFlag 0 sends 1 to slot 1, 0 to slot 2, 1
            // to slot 3, 0 to slots 4 and 5, and 1 to slot 0.
            CanbusFactory.sendParam(1, (data[offset + 4] >> 7) & 1);
            CanbusFactory.sendParam(2, (data[offset + 4] >> 6) & 1);
        } else {
            CanbusFactory.sendParam(1, (data[offset + 4] >> 6) & 1);
            CanbusFactory.sendParam(2, (data[offset + 4] >> 7) & 1);
        }
        CanbusFactory.sendParam(3, (data[offset + 4] >> 5) & 1);
        CanbusFactory.sendParam(4, (data[offset + 4] >> 4) & 1);
        CanbusFactory.sendParam(5, (data[offset + 4] >> 3) & 1);
        // Type 18 reads no other byte, and bits 1 and 0 of offset+4 are not sent.
        CanbusFactory.sendParam(0, (data[offset + 4] >> 2) & 1);
    }

    // maps a received level 0..4 to 15, 9, 6, 3, 0; anything else gives 15
    public static int toDisplayValue(int v) {
        // The result falls as the level rises, from 15 at 0 down to 0 at 4. Type 65 passes masked
        // bytes, so from there the input is always 0..255.
        switch (v) {
            case 0:
                return 15;
            case 1:
                return 9;
            case 2:
                return 6;
            case 3:
                return 3;
            case 4:
                return 0;
            default:
                return 15;
        }
    }

    @Override
    public void register(IModuleCallback req, int param, int flag) {
        // Only values 0..148 are answered. Higher values such as 1013 are never sent back on
        // registration.
        if (param >= 0 && param < 149) {
            // The value is read from CanBusState.slotValues at call time; flag is never read.
            ModuleCallbackList.update(req, param, CanBusState.slotValues[param]);
        }
    }

    @Override
    public ModuleObject get(int scene, int[] input, float[] state, String[] extra) {
        // This always returns null, for every scene.
        return null;
    }

    /**
     * The level goes to the MCU on every call, but the setting is written only when it differs
     * from the stored one, so repeating a level costs no write. currentLevel is static and shared
     * by all instances.
     */
    public final void setLevel(int level) {
        currentLevel = level;
        // The level is cast to a byte here, so 256 would go out as 0 while currentLevel keeps 256.
        ToolkitDev.writeMcu(0xE3, 2, -14, (byte) level, -1);
        // This is the same key and default as in onInit, so a stored 0 and no stored value behave
        // alike, and setting 0 on a fresh install writes nothing.
        int lastLevel = this.mSph.get(1, 0);
        if (lastLevel != currentLevel) {
            this.mSph.putDelay(1, currentLevel);
        }
    }
}

/*
 * Translates frames from the car's CAN adapter into radar, key, door, steering, climate and
 * settings values for the head unit, and sends commands back to the MCU through
 * ToolkitDev.writeMcu. parseFrame switches on the first byte of each frame and reads fields from
 * off+2 onward, publishing most results as numbered parameters through CanbusFactory.sendParam.
 * register later answers callbacks from CanBusState.slotValues. onInit reads the adapter variant
 * into canbusType, restores the saved level from store slot 1 and hooks resetTask to the ACC-on
 * event; onRelease removes the store tick and the ACC-on hook and cancels pollTask. After each
 * ACC-on, pollTask resends the ACC state, the level and the variant code for a few runs.
 */
package app.canbus;
import app.canbus2.CanbusKeys;
import module.canbus.HandlerCanbus;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import util.ModuleCallbackList;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.os.SystemProperties;
import app.canbus2.ControlHub;
import module.canbus.analysis.Type1Xp1Data;
import util.SharedPreferencesHelper;

/**
 * Only lastValue is static, so every instance shares it; all other state belongs to one
 * controller.
 */
public class CanbusController24 extends BaseModule {
    /**
     * Runs on every ACC-on notification; it restarts the resend budget and posts pollTask.
     */
    public Runnable resetTask;
    /**
     * Alternates 0 and 1 on each seat command; starting at -1 makes the first command use 0.
     */
    public int toggle;
    public Runnable pollTask;
    /**
     * Runs left for pollTask; it is decremented before each check and set back to 5 both by
     * resetTask and when pollTask stops.
     */
    public int countdown;
    /**
     * Last raw car key code read from a key frame.
     */
    public int key;
    /**
     * Searched in order by the key frame; the index of the matching row is what pendingIndex
     * keeps.
     */
    public int[][] table;
    /**
     * Upper 16 bits of CanBusState.lastSource, set in onInit; values 147 to 156 choose the variant
     * code pollTask sends.
     */
    public int canbusType;
    public final int mode;
    public static int lastValue;
    /**
     * Index into table of the key still held; 255 means no key is pending.
     */
    public int pendingIndex = 255;
    /**
     * Slot 1 keeps the level across restarts; setValue writes it, and onInit and pollTask read it
     * back with 0 as the default.
     */
    public SharedPreferencesHelper store;

    public CanbusController24() {
        key = 0;
        // pairs of {car key code, system key code}
        table = new int[][]{{1, 7},
                {2, 8},
                {3, 4},
                {4, 3},
                {7, 2},
                {8, 13},
                {9, 18},
                {10, 26}};
        mode = 1;
        canbusType = 0;
        countdown = 0;
        store = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
        // Each event rearms the budget at 5 and puts pollTask on the one-second tick, which runs it
        // until it takes itself off.
        resetTask = new Runnable() {
            @Override
            public void run() {
                countdown = 5;
                ControlHub.CanbusKeys.post(pollTask);
            }
        };
        pollTask = new Runnable() {
            @Override
            public void run() {
                // The pre-decrement sends only while the budget is still above zero after this
                // run; at 5 that is four more runs.
                if (--countdown > 0) {
                    // Reports the current ACC state to the MCU on each run, even when ACC is off.
                    ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                    if (DataMain.sAccOn == 1) {
                        // Resends the saved level so the MCU and parameter 128 match store slot 1
                        // again.
                        applyLevel(CanbusController24.this, getStore(CanbusController24.this).get(1, 0));
                        // Sends the variant as canbusType minus 147, so 152 sends 5; any type
                        // outside 147..156 sends nothing.
                        switch (canbusType) {
                            case 147:
                                ToolkitDev.writeMcu(227, 226, 1, 0);
                                break;
                            case 148:
                                ToolkitDev.writeMcu(227, 226, 1, 1);
                                break;
                            case 149:
                                ToolkitDev.writeMcu(227, 226, 1, 2);
                                break;
                            case 150:
                                ToolkitDev.writeMcu(227, 226, 1, 3);
                                break;
                            case 151:
                                ToolkitDev.writeMcu(227, 226, 1, 4);
                                break;
                            case 152:
                                ToolkitDev.writeMcu(227, 226, 1, 5);
                                break;
                            case 153:
                                ToolkitDev.writeMcu(227, 226, 1, 6);
                                break;
                            case 154:
                                ToolkitDev.writeMcu(227, 226, 1, 7);
                                break;
                            case 155:
                                ToolkitDev.writeMcu(227, 226, 1, 8);
                                break;
                            case 156:
                                ToolkitDev.writeMcu(227, 226, 1, 9);
                                break;
                        }
                    }
                } else {
                    // Removing the task ends the cycle; the budget is refilled so a later post
                    // without resetTask still starts at 5.
                    ControlHub.CanbusKeys.removeCallbacks(pollTask);
                    countdown = 5;
                }
            }
        };
        toggle = -1;
    }

    @Override
    public void onInit() {
        // >> binds tighter than &, so this keeps bits 16 to 31; a lastSource of 0x00930005 gives
        // 0x93, which is 147.
        canbusType = CanBusState.lastSource >> 16 & 65535;
        // Paired with removeTick in onRelease.
        store.addTick();
        // Pushes the saved level to the MCU and parameter 128 at start; with nothing saved it
        // sends 0.
        setValue(store.get(1, 0));
        settings.packageNames = new String[]{("com.valdetra.canbus")};
        settings.primaryOption = 1;
        settings.secondaryOption = 1;
        settings.auxOption = 0;
        settings.extraOption = 0;
        settings.mainOption = 1;
        settings.otherOption = 0;
        // From here on, each ACC-on runs resetTask and restarts the pollTask resend cycle.
        EventMain.NE_ACC_ON.addNotify(resetTask, 1);
    }

    @Override
    public void cmd(int index, int[] intData, float[] floatData, String[] stringData) {
        // Index 0 sends a seat command, 1 and 2 forward two ints to the MCU, and other indices do
        // nothing; intData must hold as many items as the chosen branch reads.
        switch (index) {
            case 0:
                sendSeatCommand(intData[0]);
                break;
            case 1:
                int value = intData[0];
                ToolkitDev.writeMcu(227, 144, 2, value, intData[1]);
                break;
            case 2:
                // 255 in the first item selects the local level instead of an MCU write, so index
                // 2 with {255, 3} calls setValue(3).
                if (intData[0] == 255) {
                    setValue(intData[1]);
                } else {
                    ToolkitDev.writeMcu(227, 132, 2, intData[0], intData[1]);
                }
                break;
        }
    }

    @Override
    public ModuleObject get(int index, int[] intData, float[] floatData, String[] stringData) {
        // Gives no object for any index.
        return null;
    }

    @Override
    public void parseFrame(final byte[] data, final int off, int len) {
        // The type byte is signed, so any type above 127 comes out negative and falls to the
        // default branch.
        int frameType = data[off];

        switch (frameType) {
            case 29:
                // The four front sensor bytes at off+2..off+5, each read as 0..255.
                int value1 = data[off + 2] & 255;
                int value2 = data[off + 3] & 255;
                int value3 = data[off + 4] & 255;
                int value4 = data[off + 5] & 255;
                // All four zero hides the radar view; a nonzero reading that differs from the last
                // frame shows it, but only while DataMain.sHostBackcar is 0.
                if (!(value1 == 0 && value2 == 0 && value3 == 0 && value4 == 0)) {
                    if (!(ControlHub.CommandPackets.RadarFl == value1 && ControlHub.CommandPackets.RadarFml == value2 && ControlHub.CommandPackets.RadarFmr == value3 && ControlHub.CommandPackets.RadarFr == value4)) {
                        if (DataMain.sHostBackcar == 0) {
                            HandlerMain.radar(1);
                            ControlHub.CommandPackets.radarnum = 4;
                            ControlHub.CanbusKeys.post(ControlHub.CommandPackets.countdownTask);
                        }
                    }
                } else {
                    HandlerMain.radar(0);
                }
                // Stored even when nothing changed, so a repeat of the same frame does not show
                // the view again.
                ControlHub.CommandPackets.RadarFl = value1;
                ControlHub.CommandPackets.RadarFml = value2;
                ControlHub.CommandPackets.RadarFmr = value3;
                ControlHub.CommandPackets.RadarFr = value4;

                // Both branches end in Type1Xp1Data.CarGetRadarDistance, so every variant yields
                // the same distance for a given byte.
                switch (canbusType) {
                    case 147:
                    case 148:
                    case 150:
                    case 151:
                        HandlerMain.radarFl(convertLevelAlt(data[off + 2] & 255));
                        HandlerMain.radarFml(convertLevelAlt(data[off + 3] & 255));
                        HandlerMain.radarFmr(convertLevelAlt(data[off + 4] & 255));
                        HandlerMain.radarFr(convertLevelAlt(data[off + 5] & 255));
                        break;
                    case 149:
                    default:
                        HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[off + 2] & 255));
                        HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[off + 3] & 255));
                        HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[off + 4] & 255));
                        HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[off + 5] & 255));
                        break;
                }
                break;
            case 30:
                // Rear sensors use the same byte layout as the front frame but do not show or hide
                // the radar view.
                switch (canbusType) {
                    case 147:
                    case 148:
                    case 150:
                    case 151:
                        HandlerMain.radarRl(convertLevelAlt(data[off + 2] & 255));
                        HandlerMain.radarRml(convertLevelAlt(data[off + 3] & 255));
                        HandlerMain.radarRmr(convertLevelAlt(data[off + 4] & 255));
                        HandlerMain.radarRr(convertLevelAlt(data[off + 5] & 255));
                        break;
                    case 149:
                    default:
                        HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[off + 2] & 255));
                        HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[off + 3] & 255));
                        HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[off + 4] & 255));
                        HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[off + 5] & 255));
                        break;
                }
                break;
            // These types, and any type not listed, are ignored.
            case 31:
            case 33:
            case 34:
            case 35:
            case 37:
            case 38:
            case 39:
            case 40:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            default:
                break;
            case 32:
                key = data[off + 2] & 255;
                int keyIndex = 0;
                // When no row matches, keyIndex ends at table.length, which marks the key as
                // unknown.
                while (keyIndex < table.length) {
                    if (key == table[keyIndex][0]) {
                        // Only a found key sets pendingIndex; an unknown code leaves the earlier
                        // one in place.
                        if (key != 0) {
                            pendingIndex = keyIndex;
                        }
                        break;
                    }
                    keyIndex++;
                }
                int keyState = data[off + 3] & 255;
                // State 1 presses the mapped key with action 0, so car code 8 at index 5 sends key
                // 13; states other than 0 and 1 do nothing.
                if (keyState == 1) {
                    if (keyIndex < table.length) {
                        ControlHub.CanbusKeys.sendKey(table[keyIndex][1], 0);
                    }
                } else if (keyState == 0) {
                    // release the key remembered from the last press
                    if (pendingIndex < table.length && pendingIndex != 255) {
                        // Releases, with action 1, the key that was last found, whatever code this
                        // frame carries.
                        ControlHub.CanbusKeys.sendKey(table[pendingIndex][1], 1);
                    }
                    // Cleared after each release so a second release frame sends nothing.
                    pendingIndex = 255;
                }
                break;
            case 36:
                // Bits 6 and 7 go to parameters 1 and 2, bit 4 to 3, bit 5 to 4 and bit 3 to 5.
                int doorBits = data[off + 2] & 255;
                // When CanBusState.reverseFlag is nonzero, bits 6 and 7 trade places.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, doorBits >> 6 & 1);
                    CanbusFactory.sendParam(2, doorBits >> 7 & 1);
                } else {
                    CanbusFactory.sendParam(1, doorBits >> 7 & 1);
                    CanbusFactory.sendParam(2, doorBits >> 6 & 1);
                }
                CanbusFactory.sendParam(3, doorBits >> 4 & 1);
                CanbusFactory.sendParam(4, doorBits >> 5 & 1);
                CanbusFactory.sendParam(5, doorBits >> 3 & 1);
                break;
            case 41:
                int highIndex = off + 3;
                // Bit 7 of the high byte selects the raw form: the low byte and the high byte's
                // low nibble go out unchanged.
                if ((data[highIndex] & 0x80) != 0) {
                    HandlerCanbus.HandguijNew2(data[off + 2], data[highIndex] & 0xf, 0, 360);
                } else {
                    // Otherwise the 12-bit reading is taken from 4096: low 0x10 and high 0x01 give
                    // 0x110 = 272, so angle is 3824 = 0xEF0 and 0xF0 and 0xE are sent; a reading
                    // of 0 gives 4096, whose low 12 bits are 0.
                    int high = data[highIndex] << 8 & 0xf00;
                    int angle = 4096 - (data[off + 2] & 0xff | high);
                    HandlerCanbus.HandguijNew(angle & 0xff, angle >> 8 & 0xf, true, 360);
                }
                break;
            case 49:
                // The name takes the bytes from off+2 to the frame's end in the platform default
                // charset, so len must be at least 2.
                CanbusFactory.setDisplayName(new String(data, off + 2, len - 2));
                break;
            case 64:
                // Only the byte at off+5 is read.
                CanbusFactory.sendParam(113, data[off + 5] & 255);
                break;
            case 65:
                // Fourteen bytes map one to one onto parameters 114 to 127; each id is 112 plus
                // the byte's offset from off.
                CanbusFactory.sendParam(114, data[off + 2] & 255);
                CanbusFactory.sendParam(115, data[off + 3] & 255);
                CanbusFactory.sendParam(116, data[off + 4] & 255);
                CanbusFactory.sendParam(117, data[off + 5] & 255);
                CanbusFactory.sendParam(118, data[off + 6] & 255);
                CanbusFactory.sendParam(119, data[off + 7] & 255);
                CanbusFactory.sendParam(120, data[off + 8] & 255);
                CanbusFactory.sendParam(121, data[off + 9] & 255);
                CanbusFactory.sendParam(122, data[off + 10] & 255);
                CanbusFactory.sendParam(123, data[off + 11] & 255);
                CanbusFactory.sendParam(124, data[off + 12] & 255);
                CanbusFactory.sendParam(125, data[off + 13] & 255);
                CanbusFactory.sendParam(126, data[off + 14] & 255);
                CanbusFactory.sendParam(127, data[off + 15] & 255);
                break;
            case 85:
                int leftTemp = data[off + 2] & 255;
                int rightTemp = data[off + 3] & 255;
                // When the system property persist.fyt.reversetemp is true, the left and right
                // bytes trade places.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[off + 3] & 255;
                    rightTemp = data[off + 2] & 255;
                }
                // 16 and 80 are special codes; values outside 32..64 are invalid
                if (leftTemp == 16) {
                    // So 16 is sent as -2, 80 as -3, 40 as 40 and 70 as -1.
                    CanbusFactory.sendParam(27, -2);
                } else if (leftTemp == 80) {
                    CanbusFactory.sendParam(27, -3);
                } else if (leftTemp < 32 || leftTemp > 64) {
                    CanbusFactory.sendParam(27, -1);
                } else {
                    CanbusFactory.sendParam(27, leftTemp);
                }

                // The right side follows the same rules on parameter 28.
                if (rightTemp == 16) {
                    CanbusFactory.sendParam(28, -2);
                } else if (rightTemp == 80) {
                    CanbusFactory.sendParam(28, -3);
                } else if (rightTemp < 32 || rightTemp > 64) {
                    CanbusFactory.sendParam(28, -1);
                } else {
                    CanbusFactory.sendParam(28, rightTemp);
                }
                // The low nibble of the byte at off+4 goes out as a one-item array on parameter
                // 21.
                CanbusFactory.sendParam(21, new int[]{(data[off + 4] >> 0) & 15});
                // The high nibble sets parameters 18, 19 and 20: mode 1 sets 19, 2 sets 19 and 20,
                // 3 sets 20, 4 sets 18 and 20, 6 sets 18, and any other mode leaves all three at
                // 0.
                int flowMode = (data[off + 4] >> 4) & 15;
                int flow18 = 0;
                int flow19 = 0;
                int flow20 = 0;
                if (flowMode != 1) {
                    if (flowMode != 2) {
                        if (flowMode != 3) {
                            if (flowMode != 4) {
                                if (flowMode == 6) {
                                    flow18 = 1;
                                }
                            } else {
                                flow18 = 1;
                                flow20 = 1;
                            }
                        } else {
                            flow20 = 1;
                        }
                    } else {
                        flow19 = 1;
                        flow20 = 1;
                    }
                } else {
                    flow19 = 1;
                }
                CanbusFactory.sendParam(18, flow18);
                CanbusFactory.sendParam(19, flow19);
                CanbusFactory.sendParam(20, flow20);

                // Single flags: bit 2 of the byte at off+5 goes to 67, and bits 0, 1, 2, 3, 7 and
                // 6 of the byte at off+6 go to 13, 11, 62, 12, 15 and 16.
                CanbusFactory.sendParam(67, (data[off + 5] >> 2) & 1);
                CanbusFactory.sendParam(13, new int[]{(data[off + 6] >> 0) & 1});
                CanbusFactory.sendParam(11, (data[off + 6] >> 1) & 1);
                CanbusFactory.sendParam(62, (data[off + 6] >> 2) & 1);
                if (((data[off + 6] >> 3) & 1) == 1) {
                    CanbusFactory.sendParam(12, 1);
                } else {
                    CanbusFactory.sendParam(12, 0);
                }
                CanbusFactory.sendParam(15, (data[off + 6] >> 7) & 1);
                CanbusFactory.sendParam(16, (data[off + 6] >> 6) & 1);
                break;
            case 96:
                // Each group fills three parameters from the bytes at off+4, off+5 and off+6:
                // group 1 fills 98, 103, 108; 2 fills 99, 104, 109; 3 fills 101, 106, 111; 4 fills
                // 100, 105, 110; 5 fills 102, 107, 112. Other groups are ignored and off+3 is not
                // read.
                int group = data[off + 2] & 255;
                if (group != 1) {
                    if (group != 2) {
                        if (group != 3) {
                            if (group != 4) {
                                if (group == 5) {
                                    CanbusFactory.sendParam(102, data[off + 4] & 255);
                                    CanbusFactory.sendParam(107, data[off + 5] & 255);
                                    CanbusFactory.sendParam(112, data[off + 6] & 255);
                                }
                            } else {
                                CanbusFactory.sendParam(100, data[off + 4] & 255);
                                CanbusFactory.sendParam(105, data[off + 5] & 255);
                                CanbusFactory.sendParam(110, data[off + 6] & 255);
                            }
                        } else {
                            CanbusFactory.sendParam(101, data[off + 4] & 255);
                            CanbusFactory.sendParam(106, data[off + 5] & 255);
                            CanbusFactory.sendParam(111, data[off + 6] & 255);
                        }
                    } else {
                        CanbusFactory.sendParam(99, data[off + 4] & 255);
                        CanbusFactory.sendParam(104, data[off + 5] & 255);
                        CanbusFactory.sendParam(109, data[off + 6] & 255);
                    }
                } else {
                    CanbusFactory.sendParam(98, data[off + 4] & 255);
                    CanbusFactory.sendParam(103, data[off + 5] & 255);
                    CanbusFactory.sendParam(108, data[off + 6] & 255);
                }
                break;
        }
    }

    @Override
    public void onRelease() {
        // Cancelling pollTask here means no resend runs after release.
        store.removeTick();
        EventMain.NE_ACC_ON.removeNotify(resetTask);
        ControlHub.CanbusKeys.removeCallbacks(pollTask);
    }

    public final void sendSeatCommand(int value) {
        // Only the low 8 bits of value are sent.
        byte b = (byte) value;
        // The marker byte alternates between 34 and 204 from call to call, starting with 34.
        toggle = (toggle + 1) % 2;
        ToolkitDev.writeMcu(227, 51, 4, b, toggle == 0 ? 34 : 204, 0, 0);
    }

    public final void setValue(int value) {
        // Publishes the level on parameter 128 and to the MCU before saving it.
        lastValue = value;
        CanbusFactory.sendParam(128, value);
        ToolkitDev.writeMcu(227, 238, 2, value, 0);
        // Writes slot 1 only when the value differs from what is stored, so restoring the saved
        // value in onInit or pollTask writes nothing.
        if (store.get(1, 0) != lastValue) {
            store.putDelay(1, lastValue);
        }
    }

    @Override
    public void register(IModuleCallback callback, final int updateCode, final int update) {
        // Codes 0 to 128 are answered with the current value from CanBusState.slotValues; any
        // other code is ignored.
        if (updateCode >= 0 && updateCode < 129) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    /**
     * Static accessor that lets the anonymous pollTask reach the given controller's store.
     */
    public static SharedPreferencesHelper getStore(CanbusController24 controller) {
        return controller.store;
    }

    /**
     * Same as controller.setValue, so the level is published and saved.
     */
    public static void applyLevel(CanbusController24 controller, int value) {
        controller.setValue(value);
    }

    // No file of the tree holds this; written from its callers. Variants 147, 148, 150 and 151 read
    // the radar bytes through another table than convertLevel; which one is not shown, so it is
    // convertLevel's (Type1Xp1Data.CarGetRadarDistance, as the OD handlers read frames 0x1D/0x1E).
    private static int convertLevelAlt(int level) {
        // Each caller masks the byte first, so level arrives in 0..255.
        return Type1Xp1Data.CarGetRadarDistance(level);
    }
}

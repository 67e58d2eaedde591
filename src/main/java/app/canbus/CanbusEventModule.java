/*
 * Turns incoming vehicle-bus frames into app-side state, and turns app commands into writes to the
 * MCU. parseFrame switches on the frame type byte at arr[pos] and decodes the bytes after it: key
 * presses become BusSender key actions through one of three code tables, and climate, door, radar,
 * settings, phone and numeric data go out through CanbusFactory.sendParam, HandlerMain and
 * callback lists. cmd and sendCommand build writes whose first byte is 227. onInit queues
 * fourCameraCheck and hooks startLoop to the ACC-on event. startLoop then runs pollTask for a
 * bounded number of rounds, and onRelease undoes all three. tableIndex and the call-state fields
 * carry state from one frame to the next, so a key release or a call end can act on what an
 * earlier frame recorded.
 */
package app.canbus;
import module.sound.DataSound;
import module.main.EventMain;
import module.canbus.DataCanbus;
import module.canbus.HandlerCanbus;
import module.bt.DataBt;
import module.sound.HandlerSound;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import app.canbus2.BusSender;
import module.main.HandlerMain;
import module.main.DataMain;
import module.customer.DataCustomer;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import util.JumpPage;
import util.ModuleCallbackList;

/**
 * Every frame, known or unknown, is passed on to BaseModule.parseFrame after this class has
 * decoded it.
 */
public class CanbusEventModule extends BaseModule {
    /**
     * Each row is {incoming key code, action code for BusSender.sendKeyAction}, and the search
     * takes the first row whose code matches. Codes 129–135 can only be reached from frame type 1,
     * which sets the high bit of the key byte. Used for sources 26, 253, 262462, 327998 and
     * 131097.
     */
    public int[][] keyMapPrimary = {
            {129, 7},
            {130, 8},
            {131, 27},
            {132, 28},
            {133, 2},
            {134, 13},
            {135, 12},
            {1, 0},
            {2, 3},
            {3, 4},
            {5, 38},
            {6, 6},
            {7, 21},
            {8, 22},
            {9, 12},
            {10, 40},
            {11, 41},
            {12, 42},
            {13, 43},
            {14, 44},
            {15, 45},
            {16, 11},
            {17, 11},
            {18, 1},
            {19, 56},
            {20, 2},
            {21, 39},
            {22, 5},
            {23, 7},
            {24, 8},
            {25, 3},
            {26, 4},
            {27, 16},
            {28, 34},
            {29, 35},
            {52, 27},
            {53, 28},
            {64, 53},
            {80, 5},
            {81, 2},
            {82, 36},
            {84, 2},
            {85, 1}
    };
    /**
     * Same row layout as keyMapPrimary, used when CanBusState.lastSource is 65561. The same
     * incoming code can give a different action here, for example 1 gives 41 instead of 0.
     */
    public int[][] keyMapSecondary = {
            {129, 7},
            {130, 8},
            {131, 27},
            {132, 28},
            {133, 2},
            {134, 13},
            {135, 12},
            {1, 41},
            {2, 12},
            {3, 6},
            {5, 24},
            {6, 4},
            {7, 0},
            {9, 1},
            {10, 42},
            {11, 43},
            {12, 44},
            {13, 45},
            {16, 39},
            {17, 11},
            {20, 38},
            {21, 40},
            {22, 3},
            {27, 36},
            {54, 22}
    };
    /**
     * Same row layout, used for sources 196633 and 393241 in frame type 2, and for every source
     * not matched earlier in frame type 1. Code 52 comes after 25 and before 26, but a linear
     * search does not depend on row order when the codes are unique.
     */
    public int[][] keyMapTertiary = {
            {129, 33},
            {130, 32},
            {131, 4},
            {132, 3},
            {133, 13},
            {134, 18},
            {135, 26},
            {1, 4},
            {2, 44},
            {3, 43},
            {4, 42},
            {5, 0},
            {6, 1},
            {7, 39},
            {8, 40},
            {9, 41},
            {10, 3},
            {12, 6},
            {13, 38},
            {14, 11},
            {15, 11},
            {18, 13},
            {19, 36},
            {20, 24},
            {21, 12},
            {22, 45},
            {23, 33},
            {24, 32},
            {25, 27},
            {52, 27},
            {26, 28},
            {53, 28}
    };
    /**
     * Set to 1 by handleCallState when it takes over the screen for call states 1–4, and cleared
     * on state 0. While it is 1, later non-zero states do nothing.
     */
    public int onStarActive = 0;
    /**
     * Last phone number published by readPhoneNumber. It is compared against the next decoded
     * number before it is replaced.
     */
    public String phoneNumber;
    /**
     * App id that was current when the call-state screen opened, restored on state 0 unless it was
     * 12.
     */
    public int savedSource;
    /**
     * Row index of the key that is currently pressed, with 255 meaning none. It survives from the
     * press frame to the release frame so that the release sends the same action even when the
     * release frame carries a code that is not in the table.
     */
    public int tableIndex = 255;
    /**
     * Writes sub-command 144 with value 38 only when the four-camera package is on top, the
     * matching system property is true, or DataMain.sHostBackcar is 1. When to run it is left to
     * the CanbusFactory H queue it is added to.
     */
    public Runnable fourCameraCheck = new Runnable() {
        @Override
        public void run() {
            if (JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false) || DataMain.sHostBackcar == 1) {
                ToolkitDev.writeMcu(227, 144, 1, 38);
            }
        }
    };
    /**
     * Key code of the latest key frame as an unsigned value. Frame type 1 ORs in 0x80, so a raw 3
     * is stored as 131.
     */
    public int lastCode = 0;
    /**
     * Countdown shared by startLoop and pollTask, reset to 5 by both.
     */
    public int retryCount = 0;
    /**
     * Runs on each ACC-on notification. It schedules pollTask and re-arms the countdown at 5.
     */
    public Runnable startLoop = new Runnable() {
        @Override
        public void run() {
            BusSender.scheduleTask(pollTask);
            retryCount = 5;
        }
    };
    /**
     * Starting from 5, the runs that leave retryCount at 4, 3, 2 and 1 each write the ACC state.
     * When ACC is on, each of those runs also writes sub-command 144 with 48 and then 51. The
     * fifth run brings the count to 0, cancels the task and restores 5 for the next ACC-on.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            retryCount--;
            if (retryCount > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(227, 144, 1, 48);
                    ToolkitDev.writeMcu(227, 144, 1, 51);
                    return;
                }
                return;
            }
            BusSender.cancelTask(pollTask);
            retryCount = 5;
        }
    };

    @Override
    public void onInit() {
        // These settings are filled in before the runnables are registered, so they are in place
        // by the time any callback fires.
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.level = 1;
        this.settings.priority = 1;
        this.settings.mode = 1;
        this.settings.flag = 1;
        this.settings.sync = 1;
        // Paired with removeFromQueueH and removeNotify in onRelease; the same runnable instances
        // must be used to unregister them.
        CanbusFactory.addToQueueH(this.fourCameraCheck);
        EventMain.NE_ACC_ON.addNotify(this.startLoop, 1);
    }

    @Override
    public void cmd(int code, int[] values, float[] floatVals, String[] strVals) {
        switch (code) {
            case 1:
                if (hasLength(values, 2)) {
                    ToolkitDev.writeMcu(227, 130, 2, values[0], values[1]);
                    return;
                }
                return;
            case 3:
                if (hasLength(values, 2)) {
                    ToolkitDev.writeMcu(227, 131, 2, values[0], values[1]);
                    return;
                }
                return;
            case 4:
                if (hasLength(values, 1)) {
                    ToolkitDev.writeMcu(227, 132, 1, values[0]);
                    return;
                }
                return;
            case 5:
                if (hasLength(values, 1)) {
                    ToolkitDev.writeMcu(227, 133, 1, values[0]);
                    return;
                }
                return;
            case 6:
                // Sends sub-command 134 as a fixed 10-byte payload through sendCommand, padded
                // with zeros. More than 10 values throws IllegalArgumentException.
                sendCommand(134, (byte) 10, values);
                return;
            case 7:
                if (hasLength(values, 1)) {
                    ToolkitDev.writeMcu(227, 136, 1, values[0]);
                    return;
                }
                return;
            case 8:
                if (hasLength(values, 1)) {
                    ToolkitDev.writeMcu(227, 144, 1, values[0]);
                    return;
                }
                return;
            case 9:
                if (hasLength(values, 1)) {
                    ToolkitDev.writeMcu(227, 139, 1, values[0]);
                    return;
                }
                return;
            case 96:
                if (hasLength(values, 1)) {
                    // A value of 16 is replaced by 17 and goes to a different sub-command byte
                    // (-118, that is 138 unsigned). Every other value goes unchanged to -121, that
                    // is 135.
                    if (values[0] == 16) {
                        ToolkitDev.writeMcu(227, -118, 1, 17);
                        return;
                    } else {
                        ToolkitDev.writeMcu(227, -121, 1, values[0]);
                        return;
                    }
                }
                return;
            default:
        }
    }

    @Override
    public void parseFrame(byte[] arr, int pos, int len) {
        // arr[pos] is the frame type, and payload bytes are read from pos+2 on. The cases index
        // fixed offsets without checking len, so each frame type must carry at least the bytes its
        // case reads.
        switch (arr[pos]) {
            case 2:
                // Key 4 pressed in a type-2 frame opens the canbus page. This happens even when
                // CanBusState is disabled, so it runs before the enabled check.
                if ((arr[pos + 3] & 255) == 1 && (arr[pos + 2] & 255) == 4) {
                    JumpPage.canbus();
                }
                if (CanBusState.isEnabled()) {
                    byte keyCode = arr[pos + 2];
                    byte keyState = arr[pos + 3];
                    this.lastCode = keyCode & 255;
                    int source = CanBusState.lastSource;
                    // The current source picks the table. A source matching none of these three
                    // branches still updates lastCode but sends no key action.
                    if (source == 26 || source == 253 || source == 262462 || source == 327998 || source == 131097) {
                        int i = 0;
                        int[][] params = this.keyMapPrimary;
                        // Linear search: i stops at the first matching row, or at params.length
                        // when the code is absent.
                        while (i < params.length && this.lastCode != params[i][0]) {
                            i++;
                        }
                        // A code of 0 never changes tableIndex. Example: press code 5 sets index
                        // 10 and sends 38 with state 0. A release frame with code 0 finds nothing,
                        // keeps index 10 and sends 38 with state 1.
                        if (i < params.length && this.lastCode != 0) {
                            this.tableIndex = i;
                        }
                        int flag = keyState & 255;
                        if (flag == 1) {
                            if (i < params.length) {
                                BusSender.sendKeyAction(params[i][1], 0);
                            }
                        } else if (flag == 0) {
                            // The release uses the stored index, not i, and always clears it
                            // afterwards. A second release with no press in between therefore
                            // sends nothing.
                            if (this.tableIndex < params.length && this.tableIndex != 255) {
                                BusSender.sendKeyAction(params[this.tableIndex][1], 1);
                            }
                            this.tableIndex = 255;
                        }
                    } else if (source == 65561) {
                        int i = 0;
                        int[][] secondaryMap = this.keyMapSecondary;
                        while (i < secondaryMap.length && this.lastCode != secondaryMap[i][0]) {
                            i++;
                        }
                        if (i < secondaryMap.length && this.lastCode != 0) {
                            this.tableIndex = i;
                        }
                        int flag2 = keyState & 255;
                        if (flag2 == 1) {
                            if (i < secondaryMap.length) {
                                BusSender.sendKeyAction(secondaryMap[i][1], 0);
                            }
                        } else if (flag2 == 0) {
                            if (this.tableIndex < secondaryMap.length && this.tableIndex != 255) {
                                BusSender.sendKeyAction(secondaryMap[this.tableIndex][1], 1);
                            }
                            this.tableIndex = 255;
                        }
                    } else if (source == 196633 || source == 393241) {
                        int i = 0;
                        int[][] tertiaryMap = keyMapTertiary;
                        while (i < tertiaryMap.length && this.lastCode != tertiaryMap[i][0]) {
                            i++;
                        }
                        if (i < tertiaryMap.length && this.lastCode != 0) {
                            this.tableIndex = i;
                        }
                        int flag3 = keyState & 255;
                        if (flag3 == 1) {
                            if (i < tertiaryMap.length) {
                                BusSender.sendKeyAction(tertiaryMap[i][1], 0);
                            }
                        } else if (flag3 == 0) {
                            if (this.tableIndex < tertiaryMap.length && this.tableIndex != 255) {
                                BusSender.sendKeyAction(tertiaryMap[this.tableIndex][1], 1);
                            }
                            this.tableIndex = 255;
                        }
                    }
                    break;
                }
                break;
            case 1:
                if (CanBusState.isEnabled()) {
                    byte keyCode = arr[pos + 2];
                    byte keyState = arr[pos + 3];
                    // ORing in Byte.MIN_VALUE sets bit 7, so raw 1–7 become 129–135, the rows only
                    // this frame type reaches. lastCode can never be 0 here, so any matching code
                    // updates tableIndex.
                    this.lastCode = (keyCode | Byte.MIN_VALUE) & 255;
                    int source = CanBusState.lastSource;

                    if (source == 26 || source == 253 || source == 262462 || source == 327998 || source == 131097) {
                        int i = 0;
                        int[][] params = this.keyMapPrimary;
                        while (i < params.length && this.lastCode != params[i][0]) i++;
                        if (i < params.length && this.lastCode != 0) this.tableIndex = i;
                        int flag = keyState & 255;
                        if (flag == 1) {
                            if (i < params.length) BusSender.sendKeyAction(params[i][1], 0);
                        } else if (flag == 0) {
                            if (this.tableIndex < params.length && this.tableIndex != 255) {
                                BusSender.sendKeyAction(params[this.tableIndex][1], 1);
                            }
                            this.tableIndex = 255;
                        }
                    } else if (source == 65561) {
                        int i = 0;
                        int[][] secondaryMap = this.keyMapSecondary;
                        while (i < secondaryMap.length && this.lastCode != secondaryMap[i][0]) i++;
                        if (i < secondaryMap.length && this.lastCode != 0) this.tableIndex = i;
                        int flag2 = keyState & 255;
                        if (flag2 == 1) {
                            if (i < secondaryMap.length) BusSender.sendKeyAction(secondaryMap[i][1], 0);
                        } else if (flag2 == 0) {
                            if (this.tableIndex < secondaryMap.length && this.tableIndex != 255) {
                                BusSender.sendKeyAction(secondaryMap[this.tableIndex][1], 1);
                            }
                            this.tableIndex = 255;
                        }
                    } else {
                        int i = 0;
                        int[][] tertiaryMap = keyMapTertiary;
                        while (i < tertiaryMap.length && this.lastCode != tertiaryMap[i][0]) i++;
                        if (i < tertiaryMap.length && this.lastCode != 0) this.tableIndex = i;
                        int flag3 = keyState & 255;
                        if (flag3 == 1) {
                            if (i < tertiaryMap.length) BusSender.sendKeyAction(tertiaryMap[i][1], 0);
                        } else if (flag3 == 0) {
                            if (this.tableIndex < tertiaryMap.length && this.tableIndex != 255) {
                                BusSender.sendKeyAction(tertiaryMap[this.tableIndex][1], 1);
                            }
                            this.tableIndex = 255;
                        }
                    }
                    break;
                }
                break;
            case 3: {
                byte acFlags = arr[pos + 2];
                byte modeFlags = arr[pos + 3];
                byte windLevels = arr[pos + 6];
                byte extraFlags = arr[pos + 8];
                // Bits 7 to 3 of acFlags go to params 10, 11, 12, 16 and 54. Bit 5 is inverted, so
                // a clear bit publishes 1.
                CanbusFactory.sendParam(10, acFlags >> 7 & 1);
                CanbusFactory.sendParam(11, acFlags >> 6 & 1);
                CanbusFactory.sendParam(12, (acFlags >> 5 & 1) == 0 ? 1 : 0);
                CanbusFactory.sendParam(16, acFlags >> 4 & 1);
                CanbusFactory.sendParam(54, acFlags >> 3 & 1);
                int autoWind = modeFlags >> 4 & 1;
                // modeFlags bit 4 chooses the fan value for param 21. When it is 0, the low three
                // bits of acFlags give 0–7; when it is 1, the fixed value 8 is sent.
                if (autoWind == 0) {
                    CanbusFactory.sendParam(21, acFlags & 7);
                } else if (autoWind == 1) {
                    CanbusFactory.sendParam(21, 8);
                }
                // Bit 7 of modeFlags selects the temperature encoding used for both setpoints
                // below.
                int unit = modeFlags >> 7 & 1;
                CanbusFactory.sendParam(37, new int[]{unit});
                CanbusFactory.sendParam(52, modeFlags >> 6 & 1);
                // The low nibble is a mode number from 1 to 9, spread into up, body and foot
                // flags. Values 0 and 10–15 leave every flag at 0, but the raw number still goes
                // to param 184.
                int blowMode = modeFlags & 0xF & 0xFF;
                int modeOneFlag = 0;
                int modeTwoFlag = 0;
                int blowUp = 0;
                int blowBody = 0;
                int blowFoot = 0;
                switch (blowMode) {
                    case 1:
                        modeOneFlag = 1;
                        break;
                    case 2:
                        modeTwoFlag = 1;
                        break;
                    case 3:
                        blowFoot = 1;
                        break;
                    case 4:
                        blowBody = 1;
                        blowFoot = 1;
                        break;
                    case 5:
                        blowBody = 1;
                        break;
                    case 6:
                        blowUp = 1;
                        blowBody = 1;
                        break;
                    case 7:
                        blowUp = 1;
                        break;
                    case 8:
                        blowUp = 1;
                        blowFoot = 1;
                        break;
                    case 9:
                        blowUp = 1;
                        blowBody = 1;
                        blowFoot = 1;
                        break;
                    default:
                        break;
                }
                CanbusFactory.sendParam(49, modeOneFlag);
                CanbusFactory.sendParam(15, modeTwoFlag);
                CanbusFactory.sendParam(18, blowUp);
                CanbusFactory.sendParam(19, blowBody);
                CanbusFactory.sendParam(20, blowFoot);
                CanbusFactory.sendParam(184, blowMode);
                int leftIndex = pos + 4;
                byte leftTemp = arr[leftIndex];
                int rightIndex = pos + 5;
                byte rightTemp = arr[rightIndex];
                // When the system property is true, the left and right setpoint bytes are swapped
                // before decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = arr[rightIndex];
                    rightTemp = arr[leftIndex];
                }
                int left = leftTemp & 0xFF;
                // When unit is 1, the raw value is scaled by 10. Otherwise codes 1–28 map to
                // left*5+165, so 1 gives 170 and 28 gives 305, and codes 29–34 map to fixed values
                // (30 is passed through as 30). 0 and 255 are also passed through, and any other
                // code sends nothing.
                if (unit == 1) {
                    CanbusFactory.sendParam(27, left * 10);
                } else if (left != 0 && left != 255) {
                    switch (left) {
                        case 29:
                            CanbusFactory.sendParam(27, 160);
                            break;
                        case 30:
                            CanbusFactory.sendParam(27, left);
                            break;
                        case 31:
                            CanbusFactory.sendParam(27, 165);
                            break;
                        case 32:
                            CanbusFactory.sendParam(27, 150);
                            break;
                        case 33:
                            CanbusFactory.sendParam(27, 155);
                            break;
                        case 34:
                            CanbusFactory.sendParam(27, 310);
                            break;
                        default:
                            if (left >= 1 && left <= 28) {
                                CanbusFactory.sendParam(27, left * 5 + 165);
                            }
                            break;
                    }
                } else {
                    CanbusFactory.sendParam(27, left);
                }
                int right = rightTemp & 0xFF;
                // Same decoding as the left setpoint, published to param 28.
                if (unit == 1) {
                    CanbusFactory.sendParam(28, right * 10);
                } else if (right != 0 && right != 255) {
                    switch (right) {
                        case 29:
                            CanbusFactory.sendParam(28, 160);
                            break;
                        case 30:
                            CanbusFactory.sendParam(28, right);
                            break;
                        case 31:
                            CanbusFactory.sendParam(28, 165);
                            break;
                        case 32:
                            CanbusFactory.sendParam(28, 150);
                            break;
                        case 33:
                            CanbusFactory.sendParam(28, 155);
                            break;
                        case 34:
                            CanbusFactory.sendParam(28, 310);
                            break;
                        default:
                            if (right >= 1 && right <= 28) {
                                CanbusFactory.sendParam(28, right * 5 + 165);
                            }
                            break;
                    }
                } else {
                    CanbusFactory.sendParam(28, right);
                }
                // windLevels is a signed byte, but masking with 0xF after the shift keeps only the
                // high nibble, so a value of 0xA3 publishes 10 and 3.
                CanbusFactory.sendParam(29, windLevels >> 4 & 0xF);
                CanbusFactory.sendParam(30, 0xF & windLevels);
                if (CanBusState.isEnabled()) {
                    int outsideIndex = pos + 7;
                    int raw = arr[outsideIndex] & 0xFF;
                    int scaled;
                    int outsideTemp;
                    // When slot 37 is 0, raw is treated as a signed byte. The result is 1000 +
                    // temp*10, so raw 25 gives 1250 and raw 250 gives 1000 - 6*10 = 940. If the
                    // temperature property is 1, the result is 1320 + temp*18 rounded down to a
                    // multiple of 10, so raw 255 gives 1302 then 1300, tagged with bit 0x10000000.
                    if (CanBusState.slotValues[37] == 0) {
                        if (SystemProperties.getInt("persist.fyt.temperature", 0) != 1) {
                            outsideTemp = (raw & 0x80) != 0 ? 1000 - (256 - raw) * 10 : (raw & 0xFF) * 10 + 1000;
                        } else {
                            scaled = ((raw & 0x80) != 0 ? 1320 - (256 - raw) * 18 : raw * 18 + 1320) / 10 * 10;
                            outsideTemp = scaled | 0x10000000;
                        }
                    } else {
                        // When slot 37 is non-zero, raw is read unsigned as raw*10+1000 and
                        // carries the 0x10000000 tag.
                        scaled = raw * 10 + 1000;
                        outsideTemp = scaled | 0x10000000;
                    }
                    HandlerMain.tempOut(outsideTemp);
                    CanbusFactory.sendParam(133, arr[outsideIndex] & 0xFF);
                }
                break;
            }
            case 5: {
                byte first = arr[pos + 2];
                byte second = arr[pos + 3];
                CanbusFactory.sendParam(97, first >> 6 & 3);
                CanbusFactory.sendParam(98, first >> 4 & 3);
                CanbusFactory.sendParam(99, first >> 2 & 3);
                CanbusFactory.sendParam(100, first >> 1 & 1);
                CanbusFactory.sendParam(101, first & 1);
                // Bit 6 of the second byte decides how param 102 is read: when clear, bit 3 gives
                // a single bit; when set, bits 5–4 give a two-bit value.
                if ((second >> 6 & 1) == 0) {
                    CanbusFactory.sendParam(102, second >> 3 & 1);
                } else {
                    CanbusFactory.sendParam(102, second >> 4 & 3);
                }
                CanbusFactory.sendParam(103, second & 3);
                break;
            }
            case 6: {
                byte first = arr[pos + 2];
                byte second = arr[pos + 3];
                CanbusFactory.sendParam(104, first >> 7 & 1);
                CanbusFactory.sendParam(105, first >> 5 & 3);
                CanbusFactory.sendParam(106, first >> 4 & 1);
                CanbusFactory.sendParam(107, first >> 3 & 1);
                CanbusFactory.sendParam(108, first >> 1 & 3);
                CanbusFactory.sendParam(109, first & 1);
                CanbusFactory.sendParam(110, second >> 7 & 1);
                CanbusFactory.sendParam(111, second >> 5 & 3);
                CanbusFactory.sendParam(112, second >> 4 & 1);
                CanbusFactory.sendParam(113, second >> 3 & 1);
                CanbusFactory.sendParam(114, second & 1);
                break;
            }
            case 7:
                CanbusFactory.sendParam(185, arr[pos + 2] & 1);
                break;
            case 8:
                // Digits start two bytes after the frame type, so the byte count is len-2.
                readPhoneNumber(arr, pos + 2, len - 2);
                break;
            case 9:
                // Call-state frames are dropped entirely when DataCanbus.sExistSync is 0.
                if (DataCanbus.sExistSync == 0) {
                    break;
                }
                handleCallState(arr[pos + 2]);
                break;
            case 10: {
                byte first = arr[pos + 2];
                byte second = arr[pos + 3];
                CanbusFactory.sendParam(117, first >> 7 & 1);
                CanbusFactory.sendParam(118, first >> 6 & 1);
                CanbusFactory.sendParam(119, first >> 5 & 1);
                CanbusFactory.sendParam(120, first >> 4 & 1);
                CanbusFactory.sendParam(121, first >> 3 & 1);
                CanbusFactory.sendParam(122, first >> 2 & 1);
                CanbusFactory.sendParam(123, first & 3);
                CanbusFactory.sendParam(124, second >> 7 & 1);
                CanbusFactory.sendParam(125, second >> 6 & 1);
                CanbusFactory.sendParam(126, second >> 5 & 1);
                CanbusFactory.sendParam(127, second >> 4 & 1);
                CanbusFactory.sendParam(128, second >> 3 & 1);
                CanbusFactory.sendParam(129, second >> 2 & 1);
                CanbusFactory.sendParam(186, second & 3);
                break;
            }
            case 11:
                // Big-endian 16-bit value divided by 16 with integer division. Bytes 0x01 0x00
                // give 256/16 = 16.
                CanbusFactory.sendParam(130, ((arr[pos + 2] & 0xFF) << 8 | arr[pos + 3] & 0xFF) / 16);
                break;
            case 13:
                // The byte is not masked, so values above 127 are published as negative ints.
                CanbusFactory.sendParam(131, arr[pos + 2]);
                break;
            case 26: {
                byte v1 = arr[pos + 2];
                byte v2 = arr[pos + 3];

                // The first byte selects a page of settings params, and each bit of the second
                // byte becomes a separate 0/1 param. Page values other than 0–5 publish nothing.
                switch (v1 & 0xFF) {
                    case 0:
                        CanbusFactory.sendParam(154, v2 & 1);
                        CanbusFactory.sendParam(155, v2 >> 1 & 1);
                        CanbusFactory.sendParam(156, v2 >> 2 & 1);
                        CanbusFactory.sendParam(157, v2 >> 3 & 1);
                        CanbusFactory.sendParam(158, v2 >> 4 & 1);
                        CanbusFactory.sendParam(159, v2 >> 5 & 1);
                        CanbusFactory.sendParam(160, v2 >> 6 & 1);
                        CanbusFactory.sendParam(161, v2 >> 7 & 1);
                        break;
                    case 1:
                        CanbusFactory.sendParam(162, v2 & 1);
                        CanbusFactory.sendParam(163, v2 >> 1 & 1);
                        CanbusFactory.sendParam(187, v2 >> 2 & 1);
                        break;
                    case 2:
                        CanbusFactory.sendParam(164, v2 & 1);
                        CanbusFactory.sendParam(165, v2 >> 1 & 1);
                        CanbusFactory.sendParam(166, v2 >> 2 & 1);
                        CanbusFactory.sendParam(167, v2 >> 3 & 1);
                        CanbusFactory.sendParam(168, v2 >> 4 & 1);
                        CanbusFactory.sendParam(169, v2 >> 5 & 1);
                        CanbusFactory.sendParam(170, v2 >> 6 & 1);
                        break;
                    case 3:
                        CanbusFactory.sendParam(171, v2 & 1);
                        CanbusFactory.sendParam(172, v2 >> 1 & 1);
                        break;
                    case 4:
                        CanbusFactory.sendParam(173, v2 & 1);
                        CanbusFactory.sendParam(174, v2 >> 1 & 1);
                        CanbusFactory.sendParam(175, v2 >> 2 & 1);
                        CanbusFactory.sendParam(172, v2 >> 3 & 1);
                        break;
                    case 5:
                        CanbusFactory.sendParam(177, v2 & 1);
                        CanbusFactory.sendParam(178, v2 >> 1 & 1);
                        CanbusFactory.sendParam(179, v2 >> 2 & 1);
                        CanbusFactory.sendParam(180, v2 >> 3 & 1);
                        CanbusFactory.sendParam(181, v2 >> 4 & 1);
                        CanbusFactory.sendParam(182, v2 >> 5 & 1);
                        CanbusFactory.sendParam(183, v2 >> 6 & 1);
                        break;
                }
                break;
            }
            case 34:
                if (CanBusState.isEnabled()) {
                    // Distances are published only while CanBusState is enabled, and go through
                    // toLevel first. Frame 34 feeds the four rear sensors and frame 35 the four
                    // front ones.
                    HandlerMain.radarRl(toLevel(arr[pos + 2] & 0xFF));
                    HandlerMain.radarRml(toLevel(arr[pos + 3] & 0xFF));
                    HandlerMain.radarRmr(toLevel(arr[pos + 4] & 0xFF));
                    HandlerMain.radarRr(toLevel(arr[pos + 5] & 0xFF));
                }
                break;
            case 35:
                if (CanBusState.isEnabled()) {
                    HandlerMain.radarFl(toLevel(arr[pos + 2] & 0xFF));
                    HandlerMain.radarFml(toLevel(arr[pos + 3] & 0xFF));
                    HandlerMain.radarFmr(toLevel(arr[pos + 4] & 0xFF));
                    HandlerMain.radarFr(toLevel(arr[pos + 5] & 0xFF));
                }
                break;
            case 36: {
                byte doors = arr[pos + 2];
                // The two front door bits are swapped between params 1 and 2 when
                // DataCanbus.sDriverOnRight is non-zero. Bits 5–3 always go to the same params.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(2, doors >> 7 & 1);
                    CanbusFactory.sendParam(1, doors >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(2, doors >> 6 & 1);
                    CanbusFactory.sendParam(1, doors >> 7 & 1);
                }
                CanbusFactory.sendParam(4, doors >> 5 & 1);
                CanbusFactory.sendParam(3, doors >> 4 & 1);
                CanbusFactory.sendParam(5, doors >> 3 & 1);
                break;
            }
            case 38:
                HandlerCanbus.HandguijNew(arr[pos + 2] & 0xFF, arr[pos + 3] & 0xFF, false, 7800);
                break;
            case 49: {
                byte level = arr[pos + 3];
                byte reserved = arr[pos + 4];
                byte byte3 = arr[pos + 6];
                byte byte2 = arr[pos + 7];
                byte byte1 = arr[pos + 8];
                byte byte0 = arr[pos + 9];
                CanbusFactory.sendParam(132, level & 0xFF);
                // Big-endian 32-bit value built from the four bytes at pos+6 to pos+9, with bytes
                // 0x00 0x01 0x00 0x00 giving 65536. The bytes at pos+2 and pos+5 are skipped.
                CanbusFactory.sendParam(134, (byte3 & 0xFF) << 24 | (byte2 & 0xFF) << 16 | (byte1 & 0xFF) << 8 | byte0 & 0xFF);
                break;
            }
            case 50: {
                byte high1 = arr[pos + 2];
                byte low1 = arr[pos + 3];
                byte high2 = arr[pos + 4];
                byte low2 = arr[pos + 5];
                byte single = arr[pos + 6];
                int first = (high1 & 0xFF) << 8 | low1 & 0xFF;
                // The first 16-bit value is published twice: as an array to param 135 and as a
                // plain int to param 1032.
                CanbusFactory.sendParam(135, new int[]{first});
                CanbusFactory.sendParam(1032, first);
                CanbusFactory.sendParam(136, (high2 & 0xFF) << 8 | low2 & 0xFF);
                CanbusFactory.sendParam(137, single & 0xFF);
                break;
            }
            case 51: {
                int base = pos + 2;
                byte high1 = arr[base];
                byte low1 = arr[base + 1];
                byte high2 = arr[base + 2];
                byte low2 = arr[base + 3];
                byte high3 = arr[base + 4];
                byte low3 = arr[base + 5];
                byte high4 = arr[base + 6];
                byte low4 = arr[base + 7];
                byte status1 = arr[base + 10];
                byte status2 = arr[base + 11];
                byte status3 = arr[base + 12];
                byte status4 = arr[base + 13];
                // Four big-endian 16-bit values from base to base+7. The status bytes start at
                // base+10, so base+8 and base+9 are skipped.
                int firstValue = (high1 & 0xFF) << 8 | low1 & 0xFF;
                CanbusFactory.sendParam(138, new int[]{firstValue});
                int secondValue = (high2 & 0xFF) << 8 | low2 & 0xFF;
                CanbusFactory.sendParam(139, new int[]{secondValue});
                int thirdValue = (high3 & 0xFF) << 8 | low3 & 0xFF;
                CanbusFactory.sendParam(140, new int[]{thirdValue});
                int fourthValue = 0xFF & low4 | (high4 & 0xFF) << 8;
                CanbusFactory.sendParam(141, new int[]{fourthValue});
                ModuleCallbackList[] listeners = DataCanbus.MCLS;
                // Each value is scaled by 4/10 with integer division and ORed with a tag from
                // 0x2100 to 0x2400 that names which of the four it is. A value of 250 gives 100,
                // so 0x2164 is sent.
                ModuleCallbackList.update(listeners, 1049, new int[]{8, firstValue * 4 / 10 | 0x2100}, null, null);
                ModuleCallbackList.update(listeners, 1049, new int[]{8, 0x2200 | secondValue * 4 / 10}, null, null);
                ModuleCallbackList.update(listeners, 1049, new int[]{8, 0x2300 | thirdValue * 4 / 10}, null, null);
                ModuleCallbackList.update(listeners, 1049, new int[]{8, fourthValue * 4 / 10 | 0x2400}, null, null);
                // The three low bits of each of the four status bytes become params 142–153, in
                // order.
                CanbusFactory.sendParam(142, status1 & 1);
                CanbusFactory.sendParam(143, status1 >> 1 & 1);
                CanbusFactory.sendParam(144, status1 >> 2 & 1);
                CanbusFactory.sendParam(145, status2 & 1);
                CanbusFactory.sendParam(146, status2 >> 1 & 1);
                CanbusFactory.sendParam(147, status2 >> 2 & 1);
                CanbusFactory.sendParam(148, status3 & 1);
                CanbusFactory.sendParam(149, status3 >> 1 & 1);
                CanbusFactory.sendParam(150, status3 >> 2 & 1);
                CanbusFactory.sendParam(151, status4 & 1);
                CanbusFactory.sendParam(152, status4 >> 1 & 1);
                CanbusFactory.sendParam(153, status4 >> 2 & 1);
                break;
            }
        }
        super.parseFrame(arr, pos, len);
    }

    @Override
    public ModuleObject get(int code, int[] values, float[] floatVals, String[] strVals) {
        // Always returns null, whatever the code.
        return null;
    }

    public final void readPhoneNumber(byte[] buf, int offset, int len) {
        // Each byte holds two digits, high nibble first. 0–9 become digits, 10 becomes '*' and 11
        // becomes '#', 12–14 are skipped, and 15 ends the number at once. Bytes 0x13 0x5F give
        // "135".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            int v = ((buf[offset + i] & 0xF0) >> 4) & 0xFF;
            if (v == 15) {
                break;
            }
            if (v > -1 && v < 10) {
                sb.append((char) (v + 48)); // 48 is '0'
            } else if (v == 10) {
                sb.append('*');
            } else if (v == 11) {
                sb.append('#');
            }

            int v2 = buf[offset + i] & 0xF & 0xFF;
            // A terminator in the low nibble stops decoding after the high-nibble digit of the
            // same byte has been appended.
            if (v2 == 15) {
                break;
            }
            if (v2 > -1 && v2 < 10) {
                sb.append((char) (v2 + 48));
            } else if (v2 == 10) {
                sb.append('*');
            } else if (v2 == 11) {
                sb.append('#');
            }
        }

        String result = sb.toString();
        // phoneNumber is replaced only when sendStringParamTrue returns true, so the next frame is
        // compared against the last number that was accepted.
        if (CanbusFactory.sendStringParamTrue(115, result, phoneNumber)) {
            phoneNumber = result;
        }
    }

    public final void handleCallState(int state) {
        // The raw state is always published first. States other than 0–4, including negative
        // values from a signed byte, do nothing more.
        CanbusFactory.sendParam(116, state);
        switch (state) {
            case 0: { // 0x00
                // Restores the app that was saved when the screen opened, except app 12, which is
                // the one the states 1–4 path switches to.
                if (this.onStarActive == 1) {
                    int src = this.savedSource;
                    if (src != 12) {
                        DataMain.sCmd.appId(src);
                    }
                }
                this.onStarActive = 0;
                return;
            }
            case 1:
            case 2:
            case 3:
            case 4: {
                // Takes over only when no Bluetooth call is in progress (DataBt.sPhoneWork is 0)
                // and the flag is not already set. The flag is set first, so repeated 1–4 states
                // do not save app 12 over the real previous app.
                int callActive = DataBt.sPhoneWork;
                if (callActive == 0 && this.onStarActive == 0) {
                    this.onStarActive = 1;
                    this.savedSource = DataMain.sAppId;
                    
                    if (DataMain.sBlackScreen != 0) {
                        HandlerMain.blackScreen(0);
                    }
                    
                    // Runs while app 12 is already current and DataSound.sMuteSrc is non-zero, and
                    // sends volume-source command -4.
                    if (DataMain.sAppId == 12 && this.onStarActive != 0 && DataSound.sMuteSrc != 0) {
                        HandlerSound.volSrcCmd(-4);
                    }
                    
                    if (DataMain.sAppId != 12) {
                        DataMain.sCmd.appId(12);
                    }

                    String pkg = DataMain.sNaviPackage;
                    // If the navigation app is on top, the screen is requested as
                    // picture-in-picture through an ordered broadcast that requires the canbus
                    // package's permission. Otherwise a full activity is started.
                    if (JumpPage.isAppTop(pkg)) {
                        App.getInstance().sendOrderedBroadcast(new Intent("com.valdetra.onstar.xp.yinglang.showpip"), "com.valdetra.canbus");
                    } else {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.valdetra.canbus", "com.valdetra.carinfo.xp.yinglang.YLOnStarAct"));
                        intent.putExtra("onstar", "on");
                        // Clears bit 0x00200000 and sets 0x10000000, which is
                        // Intent.FLAG_ACTIVITY_NEW_TASK. That flag is required when starting an
                        // activity from the application context. Any exception from startActivity
                        // is swallowed, so the flag stays set and app 12 stays selected.
                        intent.setFlags((intent.getFlags() & -2097153) | 268435456);
                        try {
                            App.getInstance().startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                } else if (callActive != 0 && this.onStarActive == 0) {
                    // While a Bluetooth call is active, the call state is answered with
                    // sub-command 186 and bytes 3, 0 instead of a screen change.
                    ToolkitDev.writeMcu(227, 186, 2, 3, 0);
                }
                return;
            }
        }
    }

    public final void sendCommand(int cmd, byte dataLen, int... data) {
        // The frame is a header of 227 (stored as -29), the command byte and dataLen, followed by
        // dataLen payload bytes. More values than dataLen throws IllegalArgumentException.
        int totalLen = (dataLen & 0xFF) + 3;
        if ((dataLen & 0xFF) < data.length) {
            throw new IllegalArgumentException("params data length > size!");
        }

        int[] payload = new int[totalLen];
        payload[0] = -29;
        // Casting to byte stores commands above 127 as negatives: 134 is stored as -122.
        payload[1] = (byte) cmd;
        payload[2] = dataLen;

        // Each value is cut to its low 8 bits and stored as a signed byte. Two values with dataLen
        // 10 give 13 ints: the header, the two values and eight zeros.
        for (int i = 0; i < data.length; i++) {
            payload[i + 3] = (byte) (data[i] & 0xFF);
        }

        for (int j = data.length + 3; j < totalLen; j++) {
            payload[j] = 0;
        }

        StringBuffer sb = new StringBuffer();
        for (int v : payload) {
            sb.append(v + "\n");
        }
        
        ToolkitDev.writeMcu(payload);
    }

    @Override
    public void register(IModuleCallback buffer, int code, int mask) {
        // Only codes 0–187 are replayed from CanBusState.slotValues to the new callback. Other
        // codes, such as 1032 or 1049, are ignored here.
        if (code >= 0 && code < 188) {
            int value = CanBusState.slotValues[code];
            ModuleCallbackList.update(buffer, code, value);
        }
    }

    @Override
    public void onRelease() {
        // Undoes each of the three hooks set up by onInit and startLoop, so no polling continues
        // after release.
        CanbusFactory.removeFromQueueH(this.fourCameraCheck);
        EventMain.NE_ACC_ON.removeNotify(this.startLoop);
        BusSender.cancelTask(this.pollTask);
    }

    public final int toLevel(int val) {
        // For customer 21 the result is binary: 0 or 8 and above give 10, while 1–7 give 0.
        if (DataCustomer.sCustomerId == 21) {
            return (val == 0 || val >= 8) ? 10 : 0;
        }
        // Otherwise 0 means 10, and any other value scales as val*10/7 - 1 with integer division.
        // For example, 1 gives 0, 3 gives 30/7 - 1 = 3, and 7 gives 9.
        return val != 0 ? (val * 10 / 7) - 1 : 10;
    }
}

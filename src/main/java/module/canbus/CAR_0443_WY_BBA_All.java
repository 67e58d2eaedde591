/*
 * Translates this car's CAN frames into params, key events, radar distances, text and
 * camera-screen switching, and turns app commands into MCU writes. parseFrame dispatches on the
 * frame-type byte and keeps state across frames: lastIndex pairs key presses with releases,
 * lastSignal and canSend track the car UI, and bootState gates frame 98. Six setters each send a
 * param and persist a changed value in settingsStore, and bootTask replays those values from the
 * store after restartTask fires. onInit registers restartTask, pendingDisplayTask and cameraTask,
 * and onRelease must remove the same ones.
 */
package module.canbus;

import app.canbus2.CommandPackets;

import app.canbus.BaseModule;
import app.canbus.CanbusUtil;

import android.os.SystemProperties;

import app.canbus2.CanbusKeys;
import app.canbus2.ControlHub;
import app.DataApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

import java.util.Locale;

/**
 * The setting values live in static fields, so every instance reads and writes the same ones. The
 * frame and boot state fields are per instance.
 */
public class CAR_0443_WY_BBA_All extends BaseModule {
    /**
     * Last pen type passed to setPenType. It starts at 0, the same default the store lookup for
     * key 6 uses.
     */
    public static int penMode;
    /**
     * These ids equal the store keys that bootTask replays, and key 6 is replayed only for one
     * sCanbusId.
     */
    public final int settingIdOne = 1;
    public final int settingIdTwo = 2;
    public final int settingIdThree = 3;
    public final int settingIdFour = 4;
    public final int settingIdFive = 5;
    public final int settingIdFifteen = 15;
    public final int settingIdSix = 6;
    // Pairs of a key code received from the car and the key event sent for it (-1: none).
    public int[][] settingTable = {new int[]{1, 0}, new int[]{2, 3}, new int[]{3, 4}, new int[]{4, 8}, new int[]{5, 7}, new int[]{6, 12}, new int[]{9, 2}, new int[]{16, 1}, new int[]{17, 13}, new int[]{18, 18}, new int[]{19, 24}, new int[]{20, 54}, new int[]{21, -1}, new int[]{22, -1}, new int[]{23, -1}, new int[]{24, 58}, new int[]{25, 26}, new int[]{32, 5}, new int[]{33, 34}, new int[]{34, 35}, new int[]{35, 32}, new int[]{36, 33}, new int[]{37, 29}, new int[]{38, 6}, new int[]{39, 5}, new int[]{129, -1}, new int[]{130, -1}, new int[]{145, -1}, new int[]{146, -1}};
    /**
     * Index into settingTable of the last pressed key from frame 34, or 255 when no release is
     * pending. 255 lies beyond the table's 29 rows.
     */
    public int lastIndex = 255;
    /**
     * Last key code read from byte 2 of frame 34. It is 255 until the first such frame.
     */
    public int mode = 255;
    /**
     * True only between frame 97 opening the car UI and the next frame 97 with state 0.
     */
    public boolean canSend = false;
    /**
     * Last state byte of frame 97. Because it starts at 0, a first frame with state 0 is not a
     * change and does nothing.
     */
    public int lastSignal = 0;
    /**
     * Signed byte 2 of the last frame 98 seen after boot. It stays -1 until then.
     */
    public int bool = -1;
    /**
     * 0 before any restart, 10 down to 0 while bootTask counts, and 11 once the countdown has
     * finished.
     */
    public int bootState = 0;
    /**
     * Registered with EventMain.NE_ACC_ON in onInit and removed in onRelease. Each notification
     * restarts the settings replay.
     */
    public Runnable restartTask = new Runnable() { // from class: app.canbus.CanbusController19.1
        @Override // java.lang.Runnable
        public void run() {
            // Bound to eventBus in onInit. Each trigger restarts the countdown at 10 and also
            // resets the cameraTask counter.
            CanbusKeys.postTask(CAR_0443_WY_BBA_All.this.bootTask);
            CAR_0443_WY_BBA_All.this.bootState = 10;
            CAR_0443_WY_BBA_All.this.count = 0;
        }
    };
    // Resends the stored settings while bootState counts down, then marks the start-up as done (11).
    public Runnable bootTask = new Runnable() { // from class: app.canbus.CanbusController19.2
        @Override // java.lang.Runnable
        public void run() {
            // Starting from 10, set by restartTask, the runs that see 9 down to 1 resend the
            // settings, nine runs in all. The run that reaches 0 cancels the task and sets 11,
            // which case 98 of parseFrame waits for. From the initial 0, a run drops to -1 and
            // finishes at once.
            CAR_0443_WY_BBA_All.this.bootState--;
            if (CAR_0443_WY_BBA_All.this.bootState > 0) {
                ToolkitDev.writeMcu(227, 1, 129, DataMain.sAccOn);
                // The settings are resent only while DataMain.accOn is 1. The sendMcuData call
                // above goes out on every countdown run regardless.
                if (DataMain.sAccOn == 1) {
                    // The defaults passed to loadInt match the ones the setters compare against,
                    // so an empty store resends the same values the setters would treat as
                    // unchanged.
                    CAR_0443_WY_BBA_All.applyFirst(CAR_0443_WY_BBA_All.this, CAR_0443_WY_BBA_All.getStore(CAR_0443_WY_BBA_All.this).get(1, 1));
                    CAR_0443_WY_BBA_All.applySecond(CAR_0443_WY_BBA_All.this, CAR_0443_WY_BBA_All.getStore(CAR_0443_WY_BBA_All.this).get(2, 0));
                    CAR_0443_WY_BBA_All.applyThird(CAR_0443_WY_BBA_All.this, CAR_0443_WY_BBA_All.getStore(CAR_0443_WY_BBA_All.this).get(3, 1));
                    CAR_0443_WY_BBA_All.applyFourth(CAR_0443_WY_BBA_All.this, CAR_0443_WY_BBA_All.getStore(CAR_0443_WY_BBA_All.this).get(4, 0));
                    CAR_0443_WY_BBA_All.applyFifth(CAR_0443_WY_BBA_All.this, CAR_0443_WY_BBA_All.getStore(CAR_0443_WY_BBA_All.this).get(5, 0));
                    // Feature mode is read from store key 15, not key 6, which holds the pen type
                    // below.
                    CAR_0443_WY_BBA_All.applySixth(CAR_0443_WY_BBA_All.this, CAR_0443_WY_BBA_All.getStore(CAR_0443_WY_BBA_All.this).get(15, 0));
                    // Pen type, store key 6, is resent only for this carModel value.
                    if (DataCanbus.sCanbusId == 7078332) {
                        CAR_0443_WY_BBA_All.applySeventh(CAR_0443_WY_BBA_All.this, CAR_0443_WY_BBA_All.getStore(CAR_0443_WY_BBA_All.this).get(6, 0));
                    }
                    if (!JumpPage.isCarUiTop()) {
                        // Sent on every countdown run while sAccOn is 1 and the car UI is not on
                        // top, with two zero values after 146.
                        ToolkitDev.writeMcu(227, 2, 146, 0, 0);
                    }
                }
                return;
            }
            CanbusKeys.cancelTask(CAR_0443_WY_BBA_All.this.bootTask);
            CAR_0443_WY_BBA_All.this.bootState = 11;
        }
    };
    /**
     * Holds the persisted settings under keys 1 to 6 and 15. Its tick is added in onInit and
     * removed in onRelease, and the setters call putDelay only when the value differs from the
     * stored one.
     */
    public SharedPreferencesHelper settingsStore = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    /**
     * Used by bootTask with the owning instance. The applyX helpers below forward to the instance
     * setters in the same way.
     */
    public static SharedPreferencesHelper getStore(CAR_0443_WY_BBA_All canbusController19) {
        return canbusController19.settingsStore;
    }

    public static void applyFirst(CAR_0443_WY_BBA_All canbusController19, int i) {
        canbusController19.applyPhase(i);
    }

    /**
     * A replay whose value matches the store leaves persist.sys.splitscreenon untouched, because
     * setSplitScreen sets it only on a change.
     */
    public static void applySecond(CAR_0443_WY_BBA_All canbusController19, int i) {
        canbusController19.setSplitScreen(i);
    }

    public static void applyThird(CAR_0443_WY_BBA_All canbusController19, int i) {
        canbusController19.setRegion(i);
    }

    public static void applyFourth(CAR_0443_WY_BBA_All canbusController19, int i) {
        canbusController19.setBrightness(i);
    }

    public static void applyFifth(CAR_0443_WY_BBA_All canbusController19, int i) {
        canbusController19.setSetting5(i);
    }

    public static void applySixth(CAR_0443_WY_BBA_All canbusController19, int i) {
        canbusController19.setFeatureMode(i);
    }

    /**
     * Pen type replays through the same setter as command 11. Param 166 goes out again, but a
     * matching stored value skips both the store write and the system property.
     */
    public static void applySeventh(CAR_0443_WY_BBA_All canbusController19, int i) {
        canbusController19.setPenType(i);
    }

    /**
     * Construction only runs the field initializers, and nothing is registered until onInit.
     */
    public CAR_0443_WY_BBA_All() {
    }

    @Override // app.canbus.BaseModule
    public void onInit() {
        // Everything registered here is undone in onRelease, so keep the two lists matched.
        this.settingsStore.addTick();
        // These settings fields are reassigned on every onInit, and only hideFlag depends on
        // DataCanbus.sCanbusId.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.sourceType = 1;
        this.settings.sourceFlag = 1;
        this.settings.defaultSource = 0;
        this.settings.hasOsd = 1;
        this.settings.hasSettings = 0;
        this.settings.hideFlag = 0;
        this.settings.useMode = 1;
        // hideFlag is set to 1 only for these two carModel values.
        if (DataCanbus.sCanbusId == 6488508 || DataCanbus.sCanbusId == 6095292) {
            this.settings.hideFlag = 1;
        }
        // In this class bootTask is posted only by restartTask, so nothing is replayed until the
        // first notification. Until the countdown ends, frame 98 is ignored because bootState is
        // not 11.
        EventMain.NE_ACC_ON.addNotify(this.restartTask, 1);
        // pendingDisplayTask sends nothing until command 6 sets displayMode to 1.
        CanbusUtil.addToQueueI(this.pendingDisplayTask);
        // cameraTask continues from the current count, which restartTask resets to 0.
        CanbusKeys.addTask(this.cameraTask);
    }

    @Override // app.canbus.BaseModule
    public void cmd(int cmd, int[] ints, float[] floats, String[] strings) {
        // Each command reads only the ints it needs, and a shorter array throws
        // ArrayIndexOutOfBoundsException. floats and strings are never read.
        switch (cmd) {
            case 0:
                // Unlike most commands, brightness also updates the param and the store, because
                // it goes through setBrightness.
                setBrightness(ints[0]);
                break;
            case 1:
                // Commands 1 to 3 forward ints[0] unchanged inside a fixed MCU message.
                ToolkitDev.writeMcu(227, 2, -110, ints[0], 0);
                break;
            case 2:
                ToolkitDev.writeMcu(227, 2, -109, ints[0], 0);
                break;
            case 3:
                ToolkitDev.writeMcu(227, 1, -119, ints[0]);
                break;
            case 4:
                // Command 4 carries a setting id in ints[0] and its value in ints[1]. Unknown ids
                // are ignored, and pen type goes through command 11 instead.
                switch (ints[0]) {
                    case 1:
                        applyPhase(ints[1]);
                        break;
                    case 2:
                        setSplitScreen(ints[1]);
                        break;
                    case 3:
                        setRegion(ints[1]);
                        break;
                    case 4:
                        // Command ids here do not equal store keys. Id 4 reaches setSetting5,
                        // stored under key 5, and id 5 reaches setFeatureMode, stored under key
                        // 15.
                        setSetting5(ints[1]);
                        break;
                    case 5:
                        setFeatureMode(ints[1]);
                        break;
                }
                break;
            case 5:
                // Needs at least nine ints, or an ArrayIndexOutOfBoundsException is thrown. The
                // four trailing zeros pad the payload.
                ToolkitDev.writeMcu(227, 13, -80, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5], ints[6], ints[7], ints[8], 0, 0, 0, 0);
                break;
            case 6:
                // The value is only stored here, and pendingDisplayTask reads it on its next run.
                this.displayMode = ints[0];
                break;
            case 7:
                // Commands 7, 8, 9, 12 and 13 forward ints directly. Command 7 needs three of them
                // and the others need two.
                ToolkitDev.writeMcu(227, 3, -63, ints[0], ints[1], ints[2]);
                break;
            case 8:
                ToolkitDev.writeMcu(227, 2, -62, ints[0], ints[1]);
                break;
            case 9:
                ToolkitDev.writeMcu(227, 2, -78, ints[0], ints[1]);
                break;
            case 10:
                // Param 163 is cleared to 0 before param 165 takes ints[0].
                CanbusUtil.sendParam(163, 0);
                CanbusUtil.sendParam(165, ints[0]);
                break;
            case 11:
                // Only the low byte of ints[0] is compared, so both 251 and 251 + 256 select pen
                // type.
                if ((ints[0] & 255) == 251) {
                    setPenType(ints[1]);
                    break;
                }
                break;
            case 12:
                ToolkitDev.writeMcu(227, 2, -79, ints[0], ints[1]);
                break;
            case 13:
                ToolkitDev.writeMcu(227, 2, -114, ints[0], ints[1]);
                break;
        }
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] frame, int pos, int dataLength) {
        // Byte pos+1 is the frame type and fields start at pos+2. Only case 48 uses dataLength, so
        // every other case needs the frame to reach the highest byte it reads, for example pos+16
        // for layout 3 of frame 82.
        switch (frame[pos + 1]) {
            case 1:
                // Java bytes are signed, so each field is shifted and then masked. Without the
                // mask, >> on a byte with bit 7 set would carry ones into the result.
                CanbusUtil.sendParam(118, new int[]{(frame[pos + 2] >> 6) & 1});
                CanbusUtil.sendParam(119, (frame[pos + 2] >> 7) & 1);
                break;
            case 18:
                // With right-hand drive, bits 7 and 6 of byte 6 swap between params 1 and 2. Bits
                // 5 to 3 go out unchanged.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusUtil.sendParam(1, new int[]{(frame[pos + 6] >> 7) & 1});
                    CanbusUtil.sendParam(2, (frame[pos + 6] >> 6) & 1);
                } else {
                    CanbusUtil.sendParam(1, new int[]{(frame[pos + 6] >> 6) & 1});
                    CanbusUtil.sendParam(2, (frame[pos + 6] >> 7) & 1);
                }
                CanbusUtil.sendParam(3, new int[]{(frame[pos + 6] >> 5) & 1});
                CanbusUtil.sendParam(4, (frame[pos + 6] >> 4) & 1);
                CanbusUtil.sendParam(5, (frame[pos + 6] >> 3) & 1);
                // Byte 5 is sent whole. Masking with 255 turns a signed byte such as -1 into 255.
                CanbusUtil.sendParam(104, frame[pos + 5] & 255);
                CanbusUtil.sendParam(106, new int[]{frame[pos + 7] & 255});
                // Bits 7-6 of byte 8 are read as a two-bit value. Byte 0xC0 is -64, -64 >> 6 is
                // -1, and -1 & 3 gives 3.
                CanbusUtil.sendParam(102, new int[]{(frame[pos + 8] >> 6) & 3});
                CanbusUtil.sendParam(98, new int[]{frame[pos + 10] & 255});
                CanbusUtil.sendParam(116, frame[pos + 4] & 255);
                // Byte 7 and the top two bits of byte 8 are sent a second time, as params 109 and
                // 110.
                CanbusUtil.sendParam(109, frame[pos + 7] & 255);
                CanbusUtil.sendParam(110, (frame[pos + 8] >> 6) & 3);
                CanbusUtil.sendParam(111, (frame[pos + 8] >> 4) & 3);
                // Radar state is pushed only while DataMain.bootState is 0, which is a different
                // field from this class's own bootState.
                if (DataMain.sAppIdPre == 0) {
                    // Any nonzero byte, including a negative one, counts as radar active. Byte 10
                    // has already gone out whole as param 98.
                    if (frame[pos + 10] != 0) {
                        CanbusUtil.setRadarState(1);
                        break;
                    } else {
                        CanbusUtil.setRadarState(0);
                        break;
                    }
                }
                break;
            case 22:
                // Big-endian 16-bit value built from two signed bytes, where the high mask stops
                // sign extension. Bytes 0x01,0x2C give 256 + 44 = 300, and 0xFF,0xFF give 65535,
                // never -1.
                CanbusUtil.sendParam(105, new int[]{((frame[pos + 2] << 8) & 65280) | (frame[pos + 3] & 255)});
                CanbusUtil.sendParam(1031, ((frame[pos + 2] << 8) & 65280) | (frame[pos + 3] & 255));
                // Callbacks in DataCanbus.MCLS get update code 1049 with the pair {1, value},
                // using the same 16-bit value.
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, ((frame[pos + 2] << 8) & 65280) | (frame[pos + 3] & 255)}, null, null);
                // Bytes 4 and 5 form a second 16-bit value in the same way.
                CanbusUtil.sendParam(107, new int[]{((frame[pos + 4] << 8) & 65280) | (frame[pos + 5] & 255)});
                break;
            case 34:
                // Byte 2 is the key code and byte 3 the action or repeat count, and both are read
                // unsigned.
                this.mode = frame[pos + 2] & 255;
                int value = frame[pos + 3] & 255;
                int i = 0;
                // Linear search for the received code. If nothing matches, i ends equal to
                // settingTable.length, which the default branch checks before indexing.
                while (true) {
                    if (i >= this.settingTable.length) {
                        break;
                    } else if (this.mode != this.settingTable[i][0]) {
                        i++;
                    } else {
                        // lastIndex moves only on a match. An action-0 frame whose code is not in
                        // the table therefore still completes the event of the last matched key.
                        if (this.mode != 0) {
                            this.lastIndex = i;
                        }
                        break;
                    }
                }
                // Codes 4, 5, 129, 130, 145 and 146 are handled here instead of through the
                // generic table path. The lookup above still updates lastIndex for the ones listed
                // in the table.
                switch (this.mode) {
                    // Codes 4 and 5 send a press and a release together on action 1. Action 0 and
                    // other values send nothing here.
                    case 4:
                        if (featureEnabled == 1) {
                            if (value == 1) {
                                CanbusKeys.sendKeyEvent(8, 0);
                                CanbusKeys.sendKeyEvent(8, 1);
                                break;
                            }
                        }
                        break;
                    case 5:
                        if (featureEnabled == 1) {
                            if (value == 1) {
                                CanbusKeys.sendKeyEvent(7, 0);
                                CanbusKeys.sendKeyEvent(7, 1);
                                break;
                            }
                        }
                        break;
                    case 146:
                        if (featureEnabled == 1) {
                            // The byte is a repeat count. Value 3 sends three value-0 events for
                            // key 8 and then one value-1 event. Value 0 sends only the value-1
                            // event.
                            for (int repeat = 0; repeat < (value & 255); repeat++) {
                                CanbusKeys.sendKeyEvent(8, 0);
                            }
                            CanbusKeys.sendKeyEvent(8, 1);
                            break;
                        }
                        break;
                    // Mirrors code 146 with key 7.
                    case 145:
                        if (featureEnabled == 1) {
                            for (int repeat = 0; repeat < (value & 255); repeat++) {
                                CanbusKeys.sendKeyEvent(7, 0);
                            }
                            CanbusKeys.sendKeyEvent(7, 1);
                            break;
                        }
                        break;
                    case 129:
                        // Same repeat-count rule as code 146, but without the featureEnabled
                        // check.
                        for (int repeat = 0; repeat < (value & 255); repeat++) {
                            CanbusKeys.sendKeyEvent(31, 0);
                        }
                        CanbusKeys.sendKeyEvent(31, 1);
                        break;
                    // Mirrors code 129 with key 30.
                    case 130:
                        for (int repeat = 0; repeat < (value & 255); repeat++) {
                            CanbusKeys.sendKeyEvent(30, 0);
                        }
                        CanbusKeys.sendKeyEvent(30, 1);
                        break;
                    default:
                        // Action 1 sends value 0 for the matched key. Action 0 sends value 1 for
                        // the key at lastIndex and then parks lastIndex at 255, so a repeated
                        // action-0 frame with an unlisted code sends nothing. Other action values
                        // are ignored.
                        int action = value & 255;
                        // For example, code 2 with action 1 finds row 1 and sends key 3 with value
                        // 0. A later action-0 frame then sends key 3 with value 1 and resets
                        // lastIndex.
                        if (action == 1) {
                            if (i < this.settingTable.length) {
                                CanbusKeys.sendKeyEvent(this.settingTable[i][1], 0);
                            }
                        } else if (action == 0) {
                            // Both checks are needed: 255 marks that no press is pending, and the
                            // length check keeps the index inside the table.
                            if (this.lastIndex < this.settingTable.length && this.lastIndex != 255) {
                                CanbusKeys.sendKeyEvent(this.settingTable[this.lastIndex][1], 1);
                            }
                            this.lastIndex = 255;
                        }
                        break;
                }
                break;
            case 36:
                CanbusUtil.sendParam(37, new int[]{(frame[pos + 2] >> 3) & 1});
                CanbusUtil.sendParam(10, (frame[pos + 2] >> 2) & 1);
                // Bits 1-0 of byte 2 are sent as a two-bit value to param 14.
                CanbusUtil.sendParam(14, (frame[pos + 2] >> 0) & 3);
                int tempLeft = frame[pos + 3] & 255;
                int tempRight = frame[pos + 4] & 255;
                // The persist.fyt.reversetemp property swaps which raw byte is treated as left and
                // which as right, before the special values are mapped.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    tempLeft = frame[pos + 4] & 255;
                    tempRight = frame[pos + 3] & 255;
                }
                int left = tempLeft & 255;
                // Raw 0 maps to -2 and raw 255 maps to -3. Any other byte is passed on as is.
                if (left == 0) {
                    CanbusUtil.sendParam(27, -2);
                } else if (left == 255) {
                    CanbusUtil.sendParam(27, -3);
                } else {
                    CanbusUtil.sendParam(27, left);
                }
                int right = tempRight & 255;
                if (right == 0) {
                    CanbusUtil.sendParam(28, -2);
                } else if (right == 255) {
                    CanbusUtil.sendParam(28, -3);
                } else {
                    CanbusUtil.sendParam(28, right);
                }
                // Bit 7 of byte 5 goes to param 49 and bits 6 to 4 go to params 18, 19 and 20.
                // Bits 3-0 are not read.
                CanbusUtil.sendParam(49, new int[]{(frame[pos + 5] >> 7) & 1});
                CanbusUtil.sendParam(18, (frame[pos + 5] >> 6) & 1);
                CanbusUtil.sendParam(19, (frame[pos + 5] >> 5) & 1);
                CanbusUtil.sendParam(20, (frame[pos + 5] >> 4) & 1);
                // High and low nibbles of byte 6: 0x35 gives 3 for param 77 and 5 for param 21.
                CanbusUtil.sendParam(77, new int[]{(frame[pos + 6] >> 4) & 15});
                CanbusUtil.sendParam(21, (frame[pos + 6] >> 0) & 15);
                CanbusUtil.sendParam(12, new int[]{(frame[pos + 7] >> 7) & 1});
                CanbusUtil.sendParam(11, (frame[pos + 7] >> 5) & 1);
                // Two-bit fields at bits 5-4 and 1-0. Bits 7-6 and 3-2 of bytes 8 and 9 are not
                // read.
                CanbusUtil.sendParam(29, new int[]{(frame[pos + 8] >> 4) & 3});
                CanbusUtil.sendParam(30, (frame[pos + 8] >> 0) & 3);
                CanbusUtil.sendParam(31, new int[]{(frame[pos + 9] >> 4) & 3});
                CanbusUtil.sendParam(32, (frame[pos + 9] >> 0) & 3);
                // Byte 10 repeats the layout of byte 5: bit 7, then bits 6, 5 and 4, each as a
                // flag.
                CanbusUtil.sendParam(50, new int[]{(frame[pos + 10] >> 7) & 1});
                CanbusUtil.sendParam(22, (frame[pos + 10] >> 6) & 1);
                CanbusUtil.sendParam(23, (frame[pos + 10] >> 5) & 1);
                CanbusUtil.sendParam(24, (frame[pos + 10] >> 4) & 1);
                CanbusUtil.sendParam(87, new int[]{(frame[pos + 11] >> 4) & 15});
                CanbusUtil.sendParam(25, (frame[pos + 11] >> 0) & 15);
                break;
            case 37:
                // Frame 37 reuses many param ids of frame 36 at other bit positions. Param 14, for
                // instance, is bit 6 of byte 3 here but bits 1-0 of byte 2 in frame 36.
                CanbusUtil.sendParam(10, new int[]{(frame[pos + 2] >> 7) & 1});
                CanbusUtil.sendParam(11, (frame[pos + 2] >> 6) & 1);
                CanbusUtil.sendParam(12, (frame[pos + 2] >> 4) & 3);
                CanbusUtil.sendParam(13, (frame[pos + 2] >> 2) & 3);
                CanbusUtil.sendParam(65, (frame[pos + 2] >> 1) & 1);
                CanbusUtil.sendParam(16, (frame[pos + 2] >> 0) & 1);
                CanbusUtil.sendParam(15, new int[]{(frame[pos + 3] >> 7) & 1});
                CanbusUtil.sendParam(14, (frame[pos + 3] >> 6) & 1);
                CanbusUtil.sendParam(18, new int[]{(frame[pos + 4] >> 7) & 1});
                CanbusUtil.sendParam(19, (frame[pos + 4] >> 6) & 1);
                CanbusUtil.sendParam(20, (frame[pos + 4] >> 5) & 1);
                CanbusUtil.sendParam(21, (frame[pos + 4] >> 0) & 15);
                int rawLeft = frame[pos + 5] & 255;
                int rawRight = frame[pos + 6] & 255;
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    rawLeft = frame[pos + 6] & 255;
                    rawRight = frame[pos + 5] & 255;
                }
                int leftLevel = rawLeft & 255;
                // In this frame 0 maps to -2, 128 maps to -3, and anything outside 32..64 maps to
                // -1. For example, 40 passes through and 20 becomes -1.
                if (leftLevel == 0) {
                    CanbusUtil.sendParam(27, -2);
                } else if (leftLevel == 128) {
                    CanbusUtil.sendParam(27, -3);
                } else if (leftLevel < 32 || leftLevel > 64) {
                    CanbusUtil.sendParam(27, -1);
                } else {
                    CanbusUtil.sendParam(27, leftLevel);
                }
                int rightLevel = rawRight & 255;
                if (rightLevel == 0) {
                    CanbusUtil.sendParam(28, -2);
                } else if (rightLevel == 128) {
                    CanbusUtil.sendParam(28, -3);
                } else if (rightLevel < 32 || rightLevel > 64) {
                    CanbusUtil.sendParam(28, -1);
                } else {
                    CanbusUtil.sendParam(28, rightLevel);
                }
                // Byte 7 is not read in this frame.
                CanbusUtil.sendParam(49, new int[]{(frame[pos + 8] >> 7) & 1});
                CanbusUtil.sendParam(33, (frame[pos + 8] >> 6) & 1);
                // The bits of byte 10 are forwarded only when byte 9 equals 120. Otherwise params
                // 22 to 25 are not sent from this frame.
                if ((frame[pos + 9] & 255) == 120) {
                    CanbusUtil.sendParam(22, new int[]{(frame[pos + 10] >> 7) & 1});
                    CanbusUtil.sendParam(23, (frame[pos + 10] >> 6) & 1);
                    CanbusUtil.sendParam(24, (frame[pos + 10] >> 5) & 1);
                    CanbusUtil.sendParam(25, (frame[pos + 10] >> 0) & 15);
                    break;
                }
                break;
            case 48:
                // The text is everything after the two header bytes, dataLength - 2 bytes, decoded
                // with the platform default charset.
                CanbusUtil.sendText(new String(frame, pos + 2, dataLength - 2));
                break;
            case 78:
                // Bytes 2, 3, 4 and 6 go out unsigned, and byte 5 is not read.
                CanbusUtil.sendParam(167, frame[pos + 2] & 255);
                CanbusUtil.sendParam(168, frame[pos + 3] & 255);
                CanbusUtil.sendParam(169, frame[pos + 4] & 255);
                CanbusUtil.sendParam(170, frame[pos + 6] & 255);
                break;
            case 82:
                // Both nibbles of byte 2 are sent before the same byte chooses the variable layout
                // below.
                CanbusUtil.sendParam(120, new int[]{(frame[pos + 2] >> 4) & 15});
                CanbusUtil.sendParam(121, (frame[pos + 2] >> 0) & 15);
                CanbusUtil.sendParam(122, (frame[pos + 3] >> 0) & 255);
                CanbusUtil.sendParam(123, (frame[pos + 4] >> 0) & 255);
                CanbusUtil.sendParam(124, new int[]{(frame[pos + 5] >> 6) & 3});
                CanbusUtil.sendParam(125, (frame[pos + 5] >> 4) & 3);
                CanbusUtil.sendParam(126, (frame[pos + 5] >> 2) & 3);
                CanbusUtil.sendParam(127, (frame[pos + 5] >> 0) & 3);
                CanbusUtil.sendParam(128, new int[]{(frame[pos + 6] >> 6) & 3});
                CanbusUtil.sendParam(129, (frame[pos + 6] >> 4) & 3);
                CanbusUtil.sendParam(130, (frame[pos + 6] >> 2) & 3);
                // Bit 7, bit 4 and the low nibble of byte 7 are sent. Bits 6-5 are not read.
                CanbusUtil.sendParam(131, new int[]{(frame[pos + 7] >> 7) & 1});
                CanbusUtil.sendParam(132, (frame[pos + 7] >> 4) & 1);
                CanbusUtil.sendParam(133, (frame[pos + 7] >> 0) & 15);
                CanbusUtil.sendParam(134, new int[]{(frame[pos + 8] >> 6) & 3});
                CanbusUtil.sendParam(135, (frame[pos + 8] >> 4) & 3);
                CanbusUtil.sendParam(136, (frame[pos + 8] >> 2) & 3);
                // The low nibble of byte 2 selects the layout of bytes 10 onward. With a low
                // nibble of 0, the high nibble selects a further layout. Other values send only
                // the common fields above.
                switch ((frame[pos + 2] >> 0) & 15) {
                    case 0:
                        switch ((frame[pos + 2] >> 4) & 15) {
                            // For example, a byte 2 of 0x10 has low nibble 0 and high nibble 1, so
                            // bytes 10 to 13 fill params 149 to 151.
                            case 1:
                                CanbusUtil.sendParam(149, frame[pos + 10] & 255);
                                // Bytes 11 and 12 form a big-endian 16-bit value, built like the
                                // one in frame 22.
                                CanbusUtil.sendParam(150, ((frame[pos + 11] << 8) & 65280) | (frame[pos + 12] & 255));
                                CanbusUtil.sendParam(151, (frame[pos + 13] >> 7) & 1);
                                break;
                            case 2:
                                CanbusUtil.sendParam(152, frame[pos + 10] & 255);
                                CanbusUtil.sendParam(153, frame[pos + 12] & 255);
                                CanbusUtil.sendParam(154, frame[pos + 14] & 255);
                                CanbusUtil.sendParam(155, frame[pos + 15] & 255);
                                break;
                            case 4:
                                CanbusUtil.sendParam(156, frame[pos + 12] & 255);
                                CanbusUtil.sendParam(157, frame[pos + 14] & 255);
                                CanbusUtil.sendParam(158, frame[pos + 15] & 255);
                                break;
                            case 5:
                                CanbusUtil.sendParam(159, frame[pos + 11] & 255);
                                CanbusUtil.sendParam(160, frame[pos + 13] & 255);
                                CanbusUtil.sendParam(161, frame[pos + 14] & 255);
                                CanbusUtil.sendParam(162, frame[pos + 15] & 255);
                                break;
                        }
                        break;
                    case 1:
                        CanbusUtil.sendParam(137, frame[pos + 10] & 255);
                        break;
                    // Layout 3 sends bytes 10 to 16 as params 139 to 145, one unsigned byte each.
                    case 3:
                        CanbusUtil.sendParam(139, frame[pos + 10] & 255);
                        CanbusUtil.sendParam(140, frame[pos + 11] & 255);
                        CanbusUtil.sendParam(141, frame[pos + 12] & 255);
                        CanbusUtil.sendParam(142, frame[pos + 13] & 255);
                        CanbusUtil.sendParam(143, frame[pos + 14] & 255);
                        CanbusUtil.sendParam(144, frame[pos + 15] & 255);
                        CanbusUtil.sendParam(145, frame[pos + 16] & 255);
                        break;
                    // Bits 7 and 6 of byte 10 are flags, and the same byte also carries the string
                    // length used below.
                    case 15:
                        CanbusUtil.sendParam(146, new int[]{(frame[pos + 10] >> 7) & 1});
                        CanbusUtil.sendParam(147, (frame[pos + 10] >> 6) & 1);
                        // The string length is the low 5 bits of byte 10, so at most 31 bytes are
                        // read, starting at byte 11.
                        CanbusUtil.sendStringParam(148, new String(frame, pos + 11, frame[pos + 10] & 31));
                        break;
                }
                break;
            case 97:
                int state = frame[pos + 2];
                // state is not masked, so it ranges over -128..127. Only a change from the last
                // seen value acts, so repeated frames neither relaunch the UI nor resend keys.
                if (this.lastSignal != state) {
                    this.lastSignal = state;
                    // lastSignal has already been updated, so a change that arrives while
                    // sHostbackcarEnable is nonzero is used up and not acted on later.
                    if (DataMain.sHostbackcarEnable == 0) {
                        if (state == 1) {
                            // If the car video app is already on top, the UI is not opened and
                            // canSend keeps its previous value.
                            if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                JumpPage.carUI();
                                // canSend records that this class opened the car UI. On state 0
                                // the key pair is sent only in that case, and the flag clears
                                // either way.
                                this.canSend = true;
                            }
                        } else if (state == 0) {
                            if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) && this.canSend) {
                                CanbusKeys.sendKeyEvent(6, 0);
                                CanbusKeys.sendKeyEvent(6, 1);
                            }
                            this.canSend = false;
                        }
                    }
                }
                // Radar is handled on every frame 97, whether or not the state byte changed. Bytes
                // 4 to 11 go, unsigned and in order, to the eight HandlerMain radar calls.
                HandlerMain.radarRl(frame[pos + 4] & 255);
                HandlerMain.radarRml(frame[pos + 5] & 255);
                HandlerMain.radarRmr(frame[pos + 6] & 255);
                HandlerMain.radarRr(frame[pos + 7] & 255);
                HandlerMain.radarFl(frame[pos + 8] & 255);
                HandlerMain.radarFml(frame[pos + 9] & 255);
                HandlerMain.radarFmr(frame[pos + 10] & 255);
                HandlerMain.radarFr(frame[pos + 11] & 255);
                CanbusUtil.sendSteerAngleMagnitude15(frame[pos + 13], frame[pos + 12], true, 780);
                // Byte 3 is read as one of three exclusive values. Values 1, 2 and 3 each set
                // exactly one flag, and anything else clears all three.
                CommandPackets.handleButtons(frame[pos + 3] == 1 ? 1 : 0, frame[pos + 3] == 2 ? 1 : 0, frame[pos + 3] == 3 ? 1 : 0);
                break;
            case 98:
                // This runs only after the boot countdown has finished, with bootState at 11.
                // Earlier frames are ignored, and bool keeps its old value.
                if (this.bootState == 11) {
                    // bool keeps the signed byte. A value of 1 opens the car video activity if its
                    // app is not on top, and any other value, such as 0, calls bringFrontToBack if
                    // the app is on top.
                    this.bool = frame[pos + 2];
                    if (this.bool == 1) {
                        if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                            JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                            break;
                        }
                    } else if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        JumpPage.bringFrontToBack();
                        break;
                    }
                }
                break;
            case 103:
                // Two unsigned bytes. 172 is the highest id that register answers.
                CanbusUtil.sendParam(171, frame[pos + 2] & 255);
                CanbusUtil.sendParam(172, frame[pos + 3] & 255);
                break;
            default:
                break;
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        this.settingsStore.removeTick();
        EventMain.NE_ACC_ON.removeNotify(this.restartTask);
        CanbusUtil.removeFromQueueI(this.pendingDisplayTask);
        CanbusKeys.removeTask(this.cameraTask);
    }

    /**
     * Static, so the value is shared by every instance. The other setting fields below follow the
     * same pattern.
     */
    public static int setting5Value;
    public final void setSetting5(int i) {
        setting5Value = i;
        // The param goes out on every call, even when the value is unchanged. Only the store write
        // is skipped.
        CanbusUtil.sendParam(117, i);
        // The store is written only when the value differs from what it holds, so the resend
        // during boot does not rewrite it.
        if (this.settingsStore.get(5, 0) != setting5Value) {
            this.settingsStore.putDelay(5, setting5Value);
        }
    }

    public static int brightnessLevel = 1;
    public final void setBrightness(int i) {
        brightnessLevel = i;
        // Both the param and an MCU write go out on every call, and the store is written only on a
        // change.
        CanbusUtil.sendParam(112, i);
        ToolkitDev.writeMcu(227, 1, -121, i);
        if (brightnessLevel != this.settingsStore.get(4, 0)) {
            this.settingsStore.putDelay(4, brightnessLevel);
        }
    }

    public static int splitScreenMode;
    public final void setSplitScreen(int i) {
        splitScreenMode = i;
        // Param 114 always goes out. The store and the system property change together, and only
        // when the stored value differs.
        CanbusUtil.sendParam(114, i);
        if (splitScreenMode != this.settingsStore.get(2, 0)) {
            this.settingsStore.putDelay(2, splitScreenMode);
            // The system property mirrors the stored value and is set only on a change. Locale.US
            // keeps the digits ASCII.
            SystemProperties.set("persist.sys.splitscreenon", String.format(Locale.US, "%d", Integer.valueOf(splitScreenMode)));
        }
    }

    /**
     * Starts at 1, matching the default used for store key 3 here and in bootTask.
     */
    public static int region = 1;
    public final void setRegion(int i) {
        region = i;
        CanbusUtil.sendParam(115, i);
        // The same value is also sent as param 1038.
        CanbusUtil.sendParam(1038, region);
        if (region != this.settingsStore.get(3, 1)) {
            this.settingsStore.putDelay(3, region);
        }
    }

    public final void setPenType(int i) {
        // Param 166 is sent before penMode is updated, so every call sends it, changed or not.
        CanbusUtil.sendParam(166, i);
        penMode = i;
        if (penMode != this.settingsStore.get(6, 0)) {
            this.settingsStore.putDelay(6, penMode);
            // Like the split-screen property, this is set only when the stored pen type changes.
            SystemProperties.set("persist.sys.penneltype", String.format(Locale.US, "%d", Integer.valueOf(penMode)));
        }
    }

    public final void applyPhase(int i) {
    }

    /**
     * Read by parseFrame. When it is not 1, the key 7 and key 8 events for codes 4, 5, 145 and 146
     * are dropped.
     */
    public static int featureEnabled;
    public final void setFeatureMode(int i) {
        // Param 164 goes out first. Frames parsed after this call see the new featureEnabled.
        CanbusUtil.sendParam(164, i);
        featureEnabled = i;
        if (featureEnabled != this.settingsStore.get(15, 0)) {
            this.settingsStore.putDelay(15, featureEnabled);
        }
    }

    /**
     * 0 until command 6 sets it, and pendingDisplayTask acts only on 1.
     */
    public int displayMode = 0;
    public Runnable pendingDisplayTask = new Runnable() { // from class: app.canbus.CanbusController19.3
        @Override // java.lang.Runnable
        public void run() {
            // displayMode is set by sendValues command 6, and only value 1 sends.
            if (CAR_0443_WY_BBA_All.this.displayMode == 1) {
                ToolkitDev.writeMcu(227, 1, 144, 22);
            }
        }
    };
    /**
     * Run counter for cameraTask, reset to 0 by restartTask.
     */
    public int count = 0;
    public Runnable cameraTask = new Runnable() { // from class: app.canbus.CanbusController19.4
        @Override // java.lang.Runnable
        public void run() {
            // After int overflow count becomes negative, but count % 2 is then 0 or -1, so the
            // send still falls on every second run.
            CAR_0443_WY_BBA_All.this.count++;
            // count rises on every run, so the message goes out at most every second run.
            // restartTask resets count to 0.
            if (CAR_0443_WY_BBA_All.this.count % 2 == 0 && (DataMain.sHostBackcar == 1 || JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false))) {
                ToolkitDev.writeMcu(227, 1, 144, 97);
            }
        }
    };

    @Override // app.canbus.BaseModule
    public ModuleObject get(int i, int[] iArr, float[] fArr, String[] strArr) {
        // Always returns null, so no state is answered through this query.
        return null;
    }

    @Override // app.canbus.BaseModule
    public void register(IModuleCallback callback, int updateCode, int setId) {
        // Only ids 0 to 172 are answered. Any other id is ignored without a reply.
        if (updateCode >= 0 && updateCode < 173) {
            // The range check comes before DataCanbus.DATA is indexed. The current value goes only
            // to the given callback, and setId is not read.
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }
    }
}

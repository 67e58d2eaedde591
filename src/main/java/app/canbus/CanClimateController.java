/*
 * Bridges a CAN-bus adapter and the head unit in both directions. parseFrame reads the first byte
 * of each incoming frame to choose a decoder, which turns the frame into key events, climate,
 * radar, steering or settings parameters. sendValues and the helper methods turn UI requests into
 * MCU packets. Climate and rear values set through sendClimate and sendRear are kept in static
 * fields and persisted in valueStore. When the ChannelTable listener fires initTask, pollTask is
 * posted; over its next runs it resends setup packets and replays the stored values, and onRelease
 * undoes onInit's registrations and cancels pollTask.
 */
package app.canbus;

import android.os.SystemProperties;

import app.App;
import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.ModuleCallbackList;
import app.util.PrefIntStringCache;

public class CanClimateController extends BaseModule {
    /**
     * Last values passed to sendClimate. They are static, so every instance shares one copy, and
     * each sendClimate call overwrites all eight.
     */
    public static int fanSpeed = 0;
    public static int temperature = 0;
    public static int airMode = 0;
    public static int recirculation = 0;
    public static int defrost = 0;
    public static int seatHeat = 0;
    public static int acState = 0;
    public static int autoState = 0;
    /**
     * Last rear mode and level passed to sendRear, kept the same way.
     */
    public static int rearMode = 0;
    public static int rearLevel = 0;
    /**
     * Key code from the most recent type-1 frame, masked to 0..255 so that bytes above 127 do not
     * turn negative.
     */
    public int frameCode1 = 0;
    // CAN key code -> system key code
    public int[][] codeTable1 = {
            new int[]{1, 7},
            new int[]{2, 8},
            new int[]{3, 3},
            new int[]{4, 4},
            new int[]{5, 2},
            new int[]{6, 13},
            new int[]{36, 18},
            new int[]{37, -1}
    };
    /**
     * Row of codeTable1 whose release is still owed. It is set when a type-1 frame's code is found
     * in the table, and reset to 255 (nothing pending) after a release is sent. It starts at 0, so
     * a release that arrives before any press sends the release for the row-0 key.
     */
    public int matchedIndex = 0;
    /**
     * Same role as frameCode1, for type-2 frames.
     */
    public int frameCode2 = 0;
    // CAN key code -> system key code
    public int[][] codeTable2 = {
            new int[]{1, 0},
            new int[]{22, 29},
            new int[]{23, 7},
            new int[]{24, 8},
            new int[]{25, 31},
            new int[]{26, 30}
    };
    /**
     * Counterpart of matchedIndex for codeTable2, with the same 255 meaning and the same row-0
     * start.
     */
    public int groupIndex = 0;
    /**
     * Runs left for pollTask. initTask sets it to 5, and pollTask decrements it before deciding
     * whether to send.
     */
    public int retryCount = 0;
    public Runnable initTask = new Runnable() {
        @Override
        public void run() {
            // Fired through ChannelTable.listeners once onInit has added it; it schedules the
            // replay and arms five runs.
            CanbusKeys.post(CanClimateController.this.pollTask);
            CanClimateController.this.retryCount = 5;
        }
    };
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // The counter is decremented first. Starting from 5, the runs see 4, 3, 2 and 1 and
            // send; the fifth sees 0 and stops. A run with the initial field value of 0 sees -1
            // and only stops.
            int remaining = CanClimateController.this.retryCount - 1;
            CanClimateController.this.retryCount = remaining;
            if (remaining > 0) {
                // The first packet carries DataState.accOn as its payload byte.
                SerialDeviceSetup.sendMcuData(227, 129, 1, DataState.accOn);
                // Chooses one setup packet by CanBusState.lastSource. A value not listed sends no
                // packet here, and the run continues with the remaining packets.
                switch (CanBusState.lastSource) {
                    case 3604933:
                        SerialDeviceSetup.sendMcuData(227, 114, 21, 37, 36, 1, 1, 3, 107, 111, 251, 251, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                        break;
                    case 3801541:
                        SerialDeviceSetup.sendMcuData(227, 114, 21, 37, 37, 1, 1, 3, 107, 107, 251, 251, 0, 0, 128, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                        break;
                    case 3867077:
                    case 3932613:
                        SerialDeviceSetup.sendMcuData(227, 114, 21, 37, 0, 0, 1, 3, 107, 255, 255, 251, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                        break;
                    case 3998149:
                        SerialDeviceSetup.sendMcuData(227, 114, 21, 37, 1, 1, 1, 3, 107, 251, 251, 251, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                        break;
                    case 4981188:
                        SerialDeviceSetup.sendMcuData(227, 114, 21, 37, 20, 1, 1, 3, 107, 175, 251, 251, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                        break;
                    default:
                        break;
                }
                SerialDeviceSetup.sendMcuData(227, 202, 8, 0, 0, 0, 0, 0, 0, 0, 0);
                // Replays the persisted climate values, using the same keys sendClimate stores
                // each argument under: fan from key 1, temperature from key 7, AC from key 6. A
                // missing key yields 0. Going through sendClimate also refreshes the static fields
                // and parameters 111 to 118.
                CanClimateController.this.sendClimate(CanClimateController.this.valueStore.loadInt(1, 0), CanClimateController.this.valueStore.loadInt(7, 0), CanClimateController.this.valueStore.loadInt(2, 0), CanClimateController.this.valueStore.loadInt(3, 0), CanClimateController.this.valueStore.loadInt(4, 0), CanClimateController.this.valueStore.loadInt(5, 0), CanClimateController.this.valueStore.loadInt(6, 0), CanClimateController.this.valueStore.loadInt(8, 0));
                // Replays the rear mode and level from keys 9 and 10.
                CanClimateController.this.sendRear(CanClimateController.this.valueStore.loadInt(9, 0), CanClimateController.this.valueStore.loadInt(10, 0));
                return;
            }
            // Removes the pending post and re-arms the counter, so a later initTask starts a fresh
            // cycle of five runs.
            CanbusKeys.remove(CanClimateController.this.pollTask);
            CanClimateController.this.retryCount = 5;
        }
    };
    /**
     * Persistent int store whose values pollTask replays; sendClimate and sendRear use keys 1 to
     * 10.
     */
    public PrefIntStringCache valueStore = new PrefIntStringCache(getClass().getSimpleName(), 32);
    /**
     * These constants equal the valueStore keys; the methods here pass the literal numbers
     * instead.
     */
    public final int slot1 = 1;
    public final int slot2 = 2;
    public final int slot3 = 3;
    public final int slot4 = 4;
    public final int slot5 = 5;
    public final int slot6 = 6;
    public final int slot7 = 7;
    public final int slot8 = 8;
    public final int slot9 = 9;
    public final int slot10 = 10;

    @Override // canbus.BaseModule
    public void onInit() {
        // Registered before initTask is added as a listener, because pollTask reads from the store
        // as soon as it runs.
        this.valueStore.register();
        ChannelTable.listeners.add(this.initTask, 1);
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.primaryEnabled = 1;
        this.settings.secondaryEnabled = 1;
        this.settings.primaryMode = 0;
        this.settings.secondaryMode = 0;
        // An orientation of 1 is Android's portrait constant. In portrait both layout fields are
        // set; otherwise only landscapeLayout is set and portraitLayout keeps its prior value.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.landscapeLayout = 0;
            this.settings.portraitLayout = 1;
        } else {
            this.settings.landscapeLayout = 1;
        }
    }

    @Override // canbus.BaseModule
    public void sendValues(int flag, int[] ints, float[] floats, String[] strings) {
        // Flags 0 and 1 forward two ints, each in its own packet type. Flag 2 forwards eight ints
        // and updates rear state, and flag 3 goes through sendClimate. Any other flag is ignored.
        // Callers must pass at least as many ints as the flag reads, or the array access throws.
        switch (flag) {
            case 0:
                SerialDeviceSetup.sendMcuData(227, 113, 2, ints[0], ints[1]);
                break;
            case 1:
                SerialDeviceSetup.sendMcuData(227, 119, 2, ints[0], ints[1]);
                break;
            case 2:
                SerialDeviceSetup.sendMcuData(227, 198, 8, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5], ints[6], ints[7]);
                // ints[2] packs the rear mode in its low nibble and the level in its high nibble,
                // so 0x35 (53) gives mode 5 and level 3. sendRear sends nothing to the MCU itself,
                // so the packet above is the only one sent.
                sendRear(ints[2] & 15, (ints[2] >> 4) & 15);
                break;
            case 3:
                sendClimate(ints[0], ints[1], ints[2], ints[3], ints[4], ints[5], ints[6], ints[7]);
                break;
        }
    }

    @Override // canbus.BaseModule
    public void parseFrame(byte[] data, int offset, int length) {
        // The first byte selects the frame type. No case reads offset+1; the payload starts at
        // offset+2.
        switch (data[offset]) {
            case 1: {
                // Byte 2 holds the key code and byte 3 the state: 1 means pressed, 0 means
                // released.
                int keyCode = data[offset + 2];
                int keyState = data[offset + 3];
                this.frameCode1 = keyCode & 255;
                int index;
                // Linear search. If the code is absent, index ends up equal to the table length,
                // and that blocks the press below.
                for (index = 0; index < this.codeTable1.length; index++) {
                    if (this.frameCode1 == this.codeTable1[index][0]) {
                        if (this.frameCode1 != 0) {
                            this.matchedIndex = index;
                        }
                        break;
                    }
                }
                // Code 36 bypasses the table. On a press it sends a full press-release pair at
                // once: key 26 while BtState.phoneState is 3 or 5, key 18 otherwise. Its release
                // frame sends nothing.
                if (this.frameCode1 != 36) {
                    int pressed = keyState & 255;
                    if (pressed == 1) {
                        if (index < this.codeTable1.length) {
                            CanbusKeys.sendKey(this.codeTable1[index][1], 0);
                        }
                    } else if (pressed == 0) {
                        // A release uses the remembered row, not the current frame's code. So a
                        // release frame carrying code 0, which is absent from the table, still
                        // releases the earlier key. Example: pressing code 5 matches row 4 and
                        // sends key 2 down; a following code-0 release sends key 2 up and sets
                        // 255, so a second code-0 release sends nothing. States other than 0 and 1
                        // are ignored.
                        if (this.matchedIndex < this.codeTable1.length && this.matchedIndex != 255) {
                            CanbusKeys.sendKey(this.codeTable1[this.matchedIndex][1], 1);
                        }
                        this.matchedIndex = 255;
                    }
                } else if ((keyState & 255) == 1) {
                    if (BtState.phoneState == 3 || BtState.phoneState == 5) {
                        CanbusKeys.sendKey(26, 0);
                        CanbusKeys.sendKey(26, 1);
                    } else {
                        CanbusKeys.sendKey(18, 0);
                        CanbusKeys.sendKey(18, 1);
                    }
                }
                return;
            }
            case 2: {
                // Type-2 frames use the same byte layout as type-1 frames.
                int keyCode = data[offset + 2];
                int keyState = data[offset + 3];
                this.frameCode2 = keyCode & 255;
                int index;
                for (index = 0; index < this.codeTable2.length; index++) {
                    if (this.frameCode2 == this.codeTable2[index][0]) {
                        if (this.frameCode2 != 0) {
                            this.groupIndex = index;
                        }
                        break;
                    }
                }
                // knob codes: send one press per step, then a release
                switch (this.frameCode2) {
                    case 23:
                        // Here byte 3 is a step count, masked to 0..255. A count of 3 sends three
                        // presses of key 7 and one release; a count of 0 sends only the release.
                        // These codes still leave groupIndex pointing at their row.
                        for (int step = 0; step < (keyState & 255); step++) {
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                        return;
                    case 24:
                        for (int step = 0; step < (keyState & 255); step++) {
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                        return;
                    case 25:
                        for (int step = 0; step < (keyState & 255); step++) {
                            CanbusKeys.sendKey(31, 0);
                        }
                        CanbusKeys.sendKey(31, 1);
                        return;
                    case 26:
                        for (int step = 0; step < (keyState & 255); step++) {
                            CanbusKeys.sendKey(30, 0);
                        }
                        CanbusKeys.sendKey(30, 1);
                        return;
                    default:
                        // Codes other than 23 to 26 follow the same press and remembered-release
                        // scheme as type-1 frames, using codeTable2.
                        int pressed = keyState & 255;
                        if (pressed == 1) {
                            if (index < this.codeTable2.length) {
                                CanbusKeys.sendKey(this.codeTable2[index][1], 0);
                            }
                        } else if (pressed == 0) {
                            if (this.groupIndex < this.codeTable2.length && this.groupIndex != 255) {
                                CanbusKeys.sendKey(this.codeTable2[this.groupIndex][1], 1);
                            }
                            this.groupIndex = 255;
                        }
                        return;
                }
            }
            case 3: {
                // Byte 2: the low nibble gives the fan level (parameter 21), and bits 4, 5 and 6
                // go to parameters 16, 12 and 11.
                int statusPos = offset + 2;
                int[] fanLevel = new int[1];
                fanLevel[0] = (data[statusPos] >> 0) & 15;
                CanbusFactory.sendParam(21, fanLevel);
                CanbusFactory.sendParam(16, (data[statusPos] >> 4) & 1);
                CanbusFactory.sendParam(12, (data[statusPos] >> 5) & 1);
                CanbusFactory.sendParam(11, (data[statusPos] >> 6) & 1);
                int modePos = offset + 3;
                int windowFlow;
                int bodyFlow;
                int footFlow;
                // The low nibble of byte 3 decides which of the three flags (parameters 18, 19 and
                // 20) are set. For example, 4 sets body and foot. Values other than 3, 4, 5, 7 and
                // 8 clear all three.
                switch (data[modePos] & 15) {
                    case 3:
                        windowFlow = 0;
                        bodyFlow = 0;
                        footFlow = 1;
                        break;
                    case 4:
                        windowFlow = 0;
                        bodyFlow = 1;
                        footFlow = 1;
                        break;
                    case 5:
                        windowFlow = 0;
                        bodyFlow = 1;
                        footFlow = 0;
                        break;
                    case 7:
                        windowFlow = 1;
                        bodyFlow = 0;
                        footFlow = 0;
                        break;
                    case 8:
                        windowFlow = 1;
                        bodyFlow = 0;
                        footFlow = 1;
                        break;
                    default:
                        windowFlow = 0;
                        bodyFlow = 0;
                        footFlow = 0;
                        break;
                }
                CanbusFactory.sendParam(18, windowFlow);
                CanbusFactory.sendParam(19, bodyFlow);
                CanbusFactory.sendParam(20, footFlow);
                // Bit 5 of byte 3 goes to parameter 14; bits 4, 6 and 7 are not read.
                CanbusFactory.sendParam(14, (data[modePos] >> 5) & 1);
                // 0 and 31 are the low/high limits of the temperature range
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    if ((data[offset + 4] & 255) == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else {
                        int raw = data[offset + 4];
                        if ((raw & 255) == 31) {
                            CanbusFactory.sendParam(28, -3);
                        } else {
                            CanbusFactory.sendParam(28, raw & 255);
                        }
                    }
                    if ((data[offset + 5] & 255) == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else {
                        int raw = data[offset + 5];
                        if ((raw & 255) == 31) {
                            CanbusFactory.sendParam(27, -3);
                        } else {
                            CanbusFactory.sendParam(27, raw & 255);
                        }
                    }
                } else {
                    if ((data[offset + 4] & 255) == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else {
                        int raw = data[offset + 4];
                        if ((raw & 255) == 31) {
                            CanbusFactory.sendParam(27, -3);
                        } else {
                            CanbusFactory.sendParam(27, raw & 255);
                        }
                    }
                    if ((data[offset + 5] & 255) == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else {
                        int raw = data[offset + 5];
                        if ((raw & 255) == 31) {
                            CanbusFactory.sendParam(28, -3);
                        } else {
                            CanbusFactory.sendParam(28, raw & 255);
                        }
                    }
                }
                // Byte 6's high nibble goes to parameter 29 and its low nibble to 30. Byte 7 is
                // not read. Bits 2 and 3 of byte 8 go to parameters 13 and 67.
                int[] seatLevel = new int[1];
                seatLevel[0] = (data[offset + 6] >> 4) & 15;
                CanbusFactory.sendParam(29, seatLevel);
                CanbusFactory.sendParam(30, (data[offset + 6] >> 0) & 15);
                int[] extraFlag = new int[1];
                extraFlag[0] = (data[offset + 8] >> 2) & 1;
                CanbusFactory.sendParam(13, extraFlag);
                CanbusFactory.sendParam(67, (data[offset + 8] >> 3) & 1);
                return;
            }
            case 27: {
                // Bits 0, 2, 3 and 4 of byte 2 go to parameters 42, 47, 46 and 43; bit 1 is not
                // read. Byte 3 gets the same 0→-2 and 31→-3 substitution and becomes parameter 40.
                // The low nibble of byte 4 becomes parameter 44.
                int statusPos = offset + 2;
                int[] firstBit = new int[1];
                firstBit[0] = (data[statusPos] >> 0) & 1;
                CanbusFactory.sendParam(42, firstBit);
                CanbusFactory.sendParam(47, (data[statusPos] >> 2) & 1);
                CanbusFactory.sendParam(46, (data[statusPos] >> 3) & 1);
                CanbusFactory.sendParam(43, (data[statusPos] >> 4) & 1);
                if ((data[offset + 3] & 255) == 0) {
                    CanbusFactory.sendParam(40, -2);
                } else {
                    int raw = data[offset + 3];
                    if ((raw & 255) == 31) {
                        CanbusFactory.sendParam(40, -3);
                    } else {
                        CanbusFactory.sendParam(40, raw & 255);
                    }
                }
                CanbusFactory.sendParam(44, data[offset + 4] & 15);
                return;
            }
            case 34:
                // Four rear readings ordered left to right, each converted by encodeAngle before
                // it is stored.
                MainControl.setRearLeft(CommandPackets.encodeAngle(data[offset + 2] & 255));
                MainControl.setRearLeftMid(CommandPackets.encodeAngle(data[offset + 3] & 255));
                MainControl.setRearRightMid(CommandPackets.encodeAngle(data[offset + 4] & 255));
                MainControl.setRearRight(CommandPackets.encodeAngle(data[offset + 5] & 255));
                return;
            case 35: {
                int left = data[offset + 2] & 255;
                int leftMid = data[offset + 3] & 255;
                int rightMid = data[offset + 4] & 255;
                int right = data[offset + 5] & 255;
                // An all-zero frame hides the radar. Otherwise the radar is shown only when some
                // reading changed and DataState.reverseState is 0. Each such trigger resets the
                // countdown to 4 and posts countdownTask, so repeated identical frames do not
                // re-arm it.
                if (left == 0 && leftMid == 0 && rightMid == 0 && right == 0) {
                    MainControl.setRadarShown(0);
                } else if (CommandPackets.lastLeft != left || CommandPackets.lastLeftMid != leftMid || CommandPackets.lastRightMid != rightMid || CommandPackets.lastRight != right) {
                    if (DataState.reverseState == 0) {
                        MainControl.setRadarShown(1);
                        CommandPackets.countdown = 4;
                        CanbusKeys.post(CommandPackets.countdownTask);
                    }
                }
                // The readings are stored in every case, including all-zero frames, so the next
                // nonzero frame always counts as a change.
                CommandPackets.lastLeft = left;
                CommandPackets.lastLeftMid = leftMid;
                CommandPackets.lastRightMid = rightMid;
                CommandPackets.lastRight = right;
                MainControl.setFrontLeft(CommandPackets.encodeAngle(data[offset + 2] & 255));
                MainControl.setFrontLeftMid(CommandPackets.encodeAngle(data[offset + 3] & 255));
                MainControl.setFrontRightMid(CommandPackets.encodeAngle(data[offset + 4] & 255));
                MainControl.setFrontRight(CommandPackets.encodeAngle(data[offset + 5] & 255));
                return;
            }
            case 36: {
                int bits = data[offset + 2];
                // A nonzero CanBusState.reverseFlag swaps which of bits 6 and 7 feeds parameters 1
                // and 2. Bits 4, 5 and 3 always go to parameters 3, 4 and 5.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (bits >> 6) & 1);
                    CanbusFactory.sendParam(2, (bits >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (bits >> 7) & 1);
                    CanbusFactory.sendParam(2, (bits >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (bits >> 4) & 1);
                CanbusFactory.sendParam(4, (bits >> 5) & 1);
                CanbusFactory.sendParam(5, (bits >> 3) & 1);
                return;
            }
            case 38:
                // Unlike the other cases, both bytes are passed unmasked, so values above 127
                // arrive negative.
                CanbusFactory.sendSteerAngleDelta(data[offset + 2], data[offset + 3], 4096, false, 1020);
                return;
            case 39:
                // Writes parameters 111 and 112, the same ids sendClimate uses for fan and
                // temperature, so whichever runs later sets them last.
                CanbusFactory.sendParam(111, data[offset + 2] & 255);
                CanbusFactory.sendParam(112, data[offset + 3] & 255);
                return;
            case 48:
                // Decodes length minus 2 bytes starting after the two header bytes, using the
                // platform default charset; length therefore includes those two header bytes.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            case 54: {
                // Byte 2 holds three 2-bit fields (bits 7-6, 5-4 and 3-2) and flags in bits 1 and
                // 0. Every bit of byte 3 is used. Byte 4 is skipped, and bit 1 of byte 5 is not
                // read. The parameter ids run from 99 to 109 and then from 121 to 128.
                int firstPos = offset + 2;
                int[] firstValue = new int[1];
                firstValue[0] = (data[firstPos] >> 6) & 3;
                CanbusFactory.sendParam(99, firstValue);
                CanbusFactory.sendParam(100, (data[firstPos] >> 4) & 3);
                CanbusFactory.sendParam(101, (data[firstPos] >> 2) & 3);
                CanbusFactory.sendParam(102, (data[firstPos] >> 1) & 1);
                CanbusFactory.sendParam(103, (data[firstPos] >> 0) & 1);
                int secondPos = offset + 3;
                int[] secondValue = new int[1];
                secondValue[0] = (data[secondPos] >> 7) & 1;
                CanbusFactory.sendParam(104, secondValue);
                CanbusFactory.sendParam(105, (data[secondPos] >> 6) & 1);
                CanbusFactory.sendParam(106, (data[secondPos] >> 5) & 1);
                CanbusFactory.sendParam(107, (data[secondPos] >> 4) & 1);
                CanbusFactory.sendParam(108, (data[secondPos] >> 3) & 1);
                CanbusFactory.sendParam(109, (data[secondPos] >> 1) & 3);
                CanbusFactory.sendParam(121, (data[secondPos] >> 0) & 1);
                int thirdPos = offset + 5;
                int[] thirdValue = new int[1];
                thirdValue[0] = (data[thirdPos] >> 7) & 1;
                CanbusFactory.sendParam(122, thirdValue);
                CanbusFactory.sendParam(123, (data[thirdPos] >> 6) & 1);
                CanbusFactory.sendParam(124, (data[thirdPos] >> 5) & 1);
                CanbusFactory.sendParam(125, (data[thirdPos] >> 4) & 1);
                CanbusFactory.sendParam(126, (data[thirdPos] >> 3) & 1);
                CanbusFactory.sendParam(127, (data[thirdPos] >> 2) & 1);
                CanbusFactory.sendParam(128, (data[thirdPos] >> 0) & 1);
                return;
            }
            case 55:
                // Sub-ids 1 to 10 in byte 2 send byte 3 as parameter 129 plus the sub-id; for
                // example, sub-id 4 goes to parameter 133. Other sub-ids are ignored.
                switch (data[offset + 2]) {
                    case 1:
                        CanbusFactory.sendParam(130, data[offset + 3] & 255);
                        return;
                    case 2:
                        CanbusFactory.sendParam(131, data[offset + 3] & 255);
                        return;
                    case 3:
                        CanbusFactory.sendParam(132, data[offset + 3] & 255);
                        return;
                    case 4:
                        CanbusFactory.sendParam(133, data[offset + 3] & 255);
                        return;
                    case 5:
                        CanbusFactory.sendParam(134, data[offset + 3] & 255);
                        return;
                    case 6:
                        CanbusFactory.sendParam(135, data[offset + 3] & 255);
                        return;
                    case 7:
                        CanbusFactory.sendParam(136, data[offset + 3] & 255);
                        return;
                    case 8:
                        CanbusFactory.sendParam(137, data[offset + 3] & 255);
                        return;
                    case 9:
                        CanbusFactory.sendParam(138, data[offset + 3] & 255);
                        return;
                    case 10:
                        CanbusFactory.sendParam(139, data[offset + 3] & 255);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    @Override // canbus.BaseModule
    public ModuleData queryState(int flag, int[] ints, float[] floats, String[] strings) {
        // Always returns null.
        return null;
    }

    @Override // canbus.BaseModule
    public void onRelease() {
        // Undoes onInit's registration and listener, and also removes any pending pollTask, so a
        // replay does not read the released store.
        this.valueStore.release();
        ChannelTable.listeners.remove(this.initTask);
        CanbusKeys.remove(this.pollTask);
    }

    /**
     * Each argument is copied to its static field, then sent as parameters 111 to 118 in argument
     * order, then sent in one eight-byte MCU packet in the same order. The persisted keys follow a
     * different order: temperature is key 7 and AC is key 6.
     */
    public final void sendClimate(int fan, int temp, int mode, int cycle, int defrostLevel, int seat, int ac, int autoMode) {
        fanSpeed = fan;
        temperature = temp;
        airMode = mode;
        recirculation = cycle;
        defrost = defrostLevel;
        seatHeat = seat;
        acState = ac;
        autoState = autoMode;
        CanbusFactory.sendParam(111, fanSpeed);
        CanbusFactory.sendParam(112, temperature);
        CanbusFactory.sendParam(113, airMode);
        CanbusFactory.sendParam(114, recirculation);
        CanbusFactory.sendParam(115, defrost);
        CanbusFactory.sendParam(116, seatHeat);
        CanbusFactory.sendParam(117, acState);
        CanbusFactory.sendParam(118, autoState);
        SerialDeviceSetup.sendMcuData(227, 196, 8, fanSpeed, temperature, airMode, recirculation, defrost, seatHeat, acState, autoState);
        // Writes only keys whose stored value differs. So pollTask replays, which pass the stored
        // values back, cause no writes.
        if (this.valueStore.loadInt(1, 0) != fanSpeed) {
            this.valueStore.setCachedInt(1, fanSpeed);
        }
        if (this.valueStore.loadInt(7, 0) != temperature) {
            this.valueStore.setCachedInt(7, temperature);
        }
        if (this.valueStore.loadInt(2, 0) != airMode) {
            this.valueStore.setCachedInt(2, airMode);
        }
        if (this.valueStore.loadInt(3, 0) != recirculation) {
            this.valueStore.setCachedInt(3, recirculation);
        }
        if (this.valueStore.loadInt(4, 0) != defrost) {
            this.valueStore.setCachedInt(4, defrost);
        }
        if (this.valueStore.loadInt(5, 0) != seatHeat) {
            this.valueStore.setCachedInt(5, seatHeat);
        }
        if (this.valueStore.loadInt(6, 0) != acState) {
            this.valueStore.setCachedInt(6, acState);
        }
        if (this.valueStore.loadInt(8, 0) != autoState) {
            this.valueStore.setCachedInt(8, autoState);
        }
    }

    public final void sendRear(int mode, int level) {
        rearMode = mode;
        rearLevel = level;
        // Refreshes parameters 119 and 120 and the stored values only. When called from sendValues
        // flag 2, the MCU packet has already been sent; pollTask sends no rear packet.
        CanbusFactory.sendParam(119, mode);
        CanbusFactory.sendParam(120, rearLevel);
        if (this.valueStore.loadInt(9, 0) != rearMode) {
            this.valueStore.setCachedInt(9, rearMode);
        }
        if (this.valueStore.loadInt(10, 0) != rearLevel) {
            this.valueStore.setCachedInt(10, rearLevel);
        }
    }

    @Override // canbus.BaseModule
    public void registerCallbackWithMask(Request request, int index, int mask) {
        // Only indexes 0 to 128 get a reply with the current slot value; other indexes get none.
        // The mask is ignored.
        if (index >= 0 && index < 129) {
            ModuleCallbackList.sendInts(request, index, CanBusState.slotValues[index]);
        }
    }
}

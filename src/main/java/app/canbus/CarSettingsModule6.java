/*
 * Translates between one car's CAN bus frames and the head unit. parseFrame picks a branch by the
 * frame's first byte and turns radar distances, door, light and turn bits, climate values, outside
 * temperature, steering angle, key presses and a display name into calls on CanbusFactory,
 * HandlerMain and BusSender. In the other direction, runnables registered in onInit write the
 * current source, radio or track info, volume and phone dial state to the MCU through
 * ToolkitDev.writeMcu, and onRelease removes those same registrations. onSwitchCommand turns
 * settings keys into one-byte commands that cmd type 0 sends. The phone runnable keeps mode, label
 * and active between runs, and toggle picks which entry of values goes into each command frame.
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbus2.BusSender;
import module.canbus.analysis.Type1Xp1Data;
import dev.ToolkitDev;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import module.customer.DataCustomer;
import module.dvd.DataDvd;
import module.bt.DataBt;
import module.bt.EventBt;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.radio.EventRadio;
import module.radio.DataRadio;
import util.ModuleCallbackList;
import module.sound.EventSound;
import module.sound.DataSound;

public class CarSettingsModule6 extends BaseModule {
    /**
     * Holds the two bytes that cmd type 0 alternates between, indexed by toggle, so consecutive
     * commands carry a different byte in that position.
     */
    public int[] values;
    /**
     * Row of codeTable for the last nonzero key code found in a key frame. A release frame uses
     * it, so the release is reported for the key that was pressed even when its own code matches
     * no row.
     */
    public int selectedIndex;
    /**
     * True when the phone state seen at the last reset was 3, 4 or 5. A flip of this value after a
     * dial-number send resets mode to 0.
     */
    public boolean active;
    /**
     * Stays 0 or 1, because cmd increments it and then reduces it modulo 2.
     */
    public int toggle;
    /**
     * Last phone number seen. It starts as "" and a null number is replaced by "", so equals() can
     * always be called on it.
     */
    public String label;
    /**
     * Dial mode last derived from phone state. It starts at -1, outside the 0 to 3 range the
     * runnable computes, so the first notification always counts as a change.
     */
    public int mode;
    /**
     * Raw key code from the most recent key frame, stored unsigned in the range 0 to 255.
     */
    public int currentCode;
    /**
     * Each row pairs an incoming key code with the key value passed to BusSender.sendKey. For
     * example, code 5 maps to 18, and codes 6 and 8 both map to 12.
     */
    public int[][] codeTable;
    /**
     * Runs sendClockInfo, which also sends the source state. It is queued once at init and fires
     * again on radio, app and playback events.
     */
    public Runnable clockRunnable;
    public Runnable soundLevelRunnable;
    /**
     * Recomputes the dial mode and number from DataBt and sends a dial-number frame when either
     * has changed.
     */
    public Runnable modeRunnable;

    public CarSettingsModule6() {
        this.currentCode = 0;
        this.codeTable = new int[][]{{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 18}, {6, 12}, {7, 2}, {8, 12}};
        this.clockRunnable = new Runnable() { // from class: app.canbus.CarSettingsModule6.1
            @Override // java.lang.Runnable
            public void run() {
                CarSettingsModule6.this.sendClockInfo();
            }
        };
        this.soundLevelRunnable = new Runnable() { // from class: app.canbus.CarSettingsModule6.2
            @Override // java.lang.Runnable
            public void run() {
                CarSettingsModule6.this.sendSoundLevel();
            }
        };
        this.modeRunnable = new Runnable() { // from class: app.canbus.CarSettingsModule6.3
            @Override // java.lang.Runnable
            public void run() {
                // z is true for phone states 3, 4 and 5 and is later compared with active.
                boolean z = (DataBt.sPhoneState == 5 || DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4) ? true : false;
                int targetMode = 0;
                // Maps states 1, 2 and 6 to mode 3, state 3 to mode 2, and states 4 and 5 to mode
                // 1. Any other state leaves mode 0, which suppresses the send below.
                switch (DataBt.sPhoneState) {
                    case 1:
                    case 2:
                    case 6:
                        targetMode = 3;
                        break;
                    case 3:
                        targetMode = 2;
                        break;
                    case 4:
                    case 5:
                        targetMode = 1;
                        break;
                }
                boolean willChangeFlag = false;
                if (CarSettingsModule6.this.mode != targetMode) {
                    CarSettingsModule6.this.mode = targetMode;
                    willChangeFlag = true;
                }
                // A null phone number never equals label, so it enters this branch and becomes "".
                if (!CarSettingsModule6.this.label.equals(DataBt.sPhoneNumber)) {
                    CarSettingsModule6.this.label = DataBt.sPhoneNumber;
                    // a missing text only clears the label and does not count as a change
                    if (CarSettingsModule6.this.label == null) {
                        CarSettingsModule6.this.label = "";
                    } else {
                        willChangeFlag = true;
                    }
                }
                // Trace with mode at -1 and phone state 4 with number "123": the target is 1 and
                // the number changed, so the frame is sent with item 1. Active then flips from
                // false to true and mode is reset to 0. At the next notification mode 0 differs
                // from 1 again, so the frame is sent a second time.
                if (willChangeFlag) {
                    if (CarSettingsModule6.this.mode != 0) {
                        CarSettingsModule6.this.sendDialNumber(CarSettingsModule6.this.mode, CarSettingsModule6.this.label);
                    }
                    if (CarSettingsModule6.this.active != z) {
                        CarSettingsModule6.this.active = z;
                        CarSettingsModule6.this.mode = 0;
                    }
                }
            }
        };
        this.mode = -1;
        this.active = false;
        this.label = "";
        this.values = new int[]{34, 204};
        this.toggle = 0;
    }

    @Override // app.canbus.BaseModule
    public void onSwitchCommand(int[] params) {
        // Null or one-element arrays are ignored. params[0] is the key and params[1] the requested
        // value.
        if (params != null && params.length >= 2) {
            switch (params[0]) {
                // For keys 34 to 38 the command works as a toggle. It is sent only when the
                // requested on/off state differs from the matching CanBusState slot. For example,
                // key 34 with value 1 and slot 11 at 0 sends 16, while slot 11 already at 1 sends
                // nothing.
                case 34:
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[11] == 0) {
                            sendCommand(16);
                            break;
                        }
                    } else if (CanBusState.slotValues[11] == 1) {
                        sendCommand(16);
                        break;
                    }
                    break;
                case 35:
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[13] == 0) {
                            sendCommand(2);
                            break;
                        }
                    } else if (CanBusState.slotValues[13] == 1) {
                        sendCommand(2);
                        break;
                    }
                    break;
                case 36:
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[15] == 0) {
                            sendCommand(38);
                            break;
                        }
                    } else if (CanBusState.slotValues[15] == 1) {
                        sendCommand(38);
                        break;
                    }
                    break;
                case 37:
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[38] == 0) {
                            sendCommand(4);
                            break;
                        }
                    } else if (CanBusState.slotValues[38] == 1) {
                        sendCommand(4);
                        break;
                    }
                    break;
                case 38:
                    // Unlike the keys above, this key acts only on exactly 1 or exactly 0; any
                    // other value sends nothing.
                    if (params[1] == 1) {
                        if (CanBusState.slotValues[12] == 0) {
                            sendCommand(35);
                            break;
                        }
                    } else if (params[1] == 0 && CanBusState.slotValues[12] == 1) {
                        sendCommand(35);
                        break;
                    }
                    break;
                case 39:
                    // Key 39 sends 20 only for -1 and 21 for every other value. Keys 41 and 42
                    // choose between two commands by zero or nonzero.
                    if (params[1] != -1) {
                        sendCommand(21);
                        break;
                    } else {
                        sendCommand(20);
                        break;
                    }
                case 41:
                    if (params[1] != 0) {
                        sendCommand(9);
                        break;
                    } else {
                        sendCommand(10);
                        break;
                    }
                case 42:
                    if (params[1] != 0) {
                        sendCommand(11);
                        break;
                    } else {
                        sendCommand(12);
                        break;
                    }
            }
        }
    }

    @Override // app.canbus.BaseModule
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.typeE = 1;
        this.settings.typeF = 1;
        this.settings.typeG = 1;
        this.settings.typeO = 1;
        // Lists the keys handled by onSwitchCommand.
        this.settings.keyCodes = new int[]{34, 35, 36, 37, 38, 39, 41, 42};
        // The phone runnable is registered whether or not CanBusState is enabled. The clock and
        // sound registrations depend on that check.
        EventBt.NE_PHONE_STATE.addNotify(this.modeRunnable, 1);
        EventBt.NE_PHONE_NUMBER.addNotify(this.modeRunnable, 1);
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(this.clockRunnable);
            EventSound.NE_VOL_SRC.addNotify(this.soundLevelRunnable, 1);
            EventSound.NE_MUTE_SRC.addNotify(this.soundLevelRunnable, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(this.clockRunnable, 1);
            EventRadio.NE_RADIO_BAND.addNotify(this.clockRunnable, 1);
            EventMain.NE_APP_ID.addNotify(this.clockRunnable, 1);
            EventMain.NE_PLAY_TIME.addNotify(this.clockRunnable, 1);
            EventMain.NE_PLAY_TRACK.addNotify(this.clockRunnable, 1);
        }
    }

    @Override // app.canbus.BaseModule
    public ModuleObject get(int queryType, int[] ints, float[] floats, String[] strings) {
        // Answers no query and returns null for every type.
        return null;
    }

    @Override // app.canbus.BaseModule
    public void cmd(int type, int[] values, float[] flts, String[] strs) {
        // Type 0 writes the same command frame three times in a row, with the command byte from
        // values[0] and the byte chosen by toggle. It then flips toggle, so the next command
        // carries 204 instead of 34, or the reverse. Type 0 reads values[0] without a length
        // check, while type 2 checks the length first. Unknown types do nothing.
        switch (type) {
            case 0:
                ToolkitDev.writeMcu(227, 51, 5, values[0], this.values[this.toggle % 2], 37, 38, 170);
                ToolkitDev.writeMcu(227, 51, 5, values[0], this.values[this.toggle % 2], 37, 38, 170);
                ToolkitDev.writeMcu(227, 51, 5, values[0], this.values[this.toggle % 2], 37, 38, 170);
                this.toggle++;
                this.toggle %= 2;
                break;
            case 1:
                ToolkitDev.writeMcu(227, 198, 2, 2, 1);
                break;
            case 2:
                if (hasLength(values, 1)) {
                    ToolkitDev.writeMcu(227, 198, 2, 0, values[0]);
                    break;
                }
                break;
            case 3:
                // Writes three frames that differ only in the final byte, 1, 2 and 3.
                ToolkitDev.writeMcu(227, 144, 2, 65, 1);
                ToolkitDev.writeMcu(227, 144, 2, 65, 2);
                ToolkitDev.writeMcu(227, 144, 2, 65, 3);
                break;
        }
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] data, int offset, int length) {
        // The switch uses the signed first byte. Every case label is below 128, so it matches the
        // raw byte directly. Later reads use fixed offsets past offset, and only case 97 uses
        // length.
        switch (data[offset]) {
            case 32:
                if (CanBusState.isEnabled()) {
                    // Key frame layout: the code is at offset+2 and the key state at offset+3,
                    // both masked to unsigned.
                    this.currentCode = data[offset + 2] & 255;
                    int keyStateValue = data[offset + 3] & 255;
                    int iCurrentCodeIndex = 0;
                    // Linear search over codeTable. When no row matches, the index ends equal to
                    // the table length.
                    while (iCurrentCodeIndex < this.codeTable.length) {
                        if (this.currentCode == this.codeTable[iCurrentCodeIndex][0]) {
                            if (this.currentCode != 0) {
                                this.selectedIndex = iCurrentCodeIndex;
                            }
                            break;
                        }
                        iCurrentCodeIndex++;
                    }
                    // A nonzero state is a press, sent with 0 only when the code matched a row. A
                    // zero state is a release, sent with 1 for the selectedIndex row. Trace: press
                    // code 5 finds row 4 and calls sendKey(18, 0). A following release with code 0
                    // matches no row, so selectedIndex is still 4 and the call is sendKey(18, 1).
                    if (keyStateValue != 0) {
                        if (iCurrentCodeIndex < this.codeTable.length) {
                            BusSender.sendKey(this.codeTable[iCurrentCodeIndex][1], 0);
                            return;
                        }
                        return;
                    } else {
                        if (iCurrentCodeIndex <= this.codeTable.length) {
                            BusSender.sendKey(this.codeTable[this.selectedIndex][1], 1);
                            return;
                        }
                        return;
                    }
                }
                return;
            case 34:
                if (CanBusState.isEnabled()) {
                    // Rear radar: four unsigned bytes from offset+2 to offset+5, each converted by
                    // CarGetRadarDistance9 before reaching HandlerMain.
                    HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance9(data[offset + 2] & 255));
                    HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance9(data[offset + 3] & 255));
                    HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance9(data[offset + 4] & 255));
                    HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance9(data[offset + 5] & 255));
                    break;
                }
                return;
            case 35:
                if (CanBusState.isEnabled()) {
                    // Front radar, using the same layout and conversion as the rear frame.
                    HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance9(data[offset + 2] & 255));
                    HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance9(data[offset + 3] & 255));
                    HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance9(data[offset + 4] & 255));
                    HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance9(data[offset + 5] & 255));
                    break;
                }
                return;
            case 36:
                // Single bits are extracted with shift and &1. This gives the right bit for bits 0
                // to 7 even though the byte is sign-extended.
                int lightState = data[offset + 3];
                CanbusFactory.sendParam(0, (lightState >> 5) & 1);
                CanbusFactory.sendParam(5, (lightState >> 4) & 1);
                CanbusFactory.sendParam(4, (lightState >> 3) & 1);
                CanbusFactory.sendParam(3, (lightState >> 2) & 1);
                // reverseFlag decides which of bits 0 and 1 goes to parameter 1 and which to
                // parameter 2. The door frame below swaps them the same way.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (lightState >> 0) & 1);
                    CanbusFactory.sendParam(2, (lightState >> 1) & 1);
                    break;
                } else {
                    CanbusFactory.sendParam(1, (lightState >> 1) & 1);
                    CanbusFactory.sendParam(2, (lightState >> 0) & 1);
                    break;
                }
            case 37:
                int turnState = data[offset + 2];
                CanbusFactory.sendParam(107, (turnState >> 1) & 1);
                CanbusFactory.sendParam(108, (turnState >> 0) & 1);
                break;
            case 38:
                // The signed 16-bit angle comes from the bytes at offset+2 and offset+3 and is
                // forwarded with the fixed arguments false and 12600.
                CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], false, 12600);
                break;
            case 65:
                // Frame 65 carries a sub-command at offset+2 that selects door bits, a block of
                // multi-byte values, or two extra bits.
                int subCmd = data[offset + 2];
                switch (subCmd) {
                    case 1:
                        int doorState = data[offset + 3];
                        CanbusFactory.sendParam(101, (doorState >> 7) & 1);
                        CanbusFactory.sendParam(102, (doorState >> 6) & 1);
                        CanbusFactory.sendParam(103, (doorState >> 5) & 1);
                        CanbusFactory.sendParam(5, (doorState >> 4) & 1);
                        CanbusFactory.sendParam(4, (doorState >> 3) & 1);
                        CanbusFactory.sendParam(3, (doorState >> 2) & 1);
                        if (CanBusState.reverseFlag == 0) {
                            CanbusFactory.sendParam(1, (doorState >> 0) & 1);
                            CanbusFactory.sendParam(2, (doorState >> 1) & 1);
                            break;
                        } else {
                            CanbusFactory.sendParam(1, (doorState >> 1) & 1);
                            CanbusFactory.sendParam(2, (doorState >> 0) & 1);
                            break;
                        }
                    case 2:
                        // Builds big-endian 16-bit values. Masking the shifted high byte with
                        // 65280 and the low byte with 255 removes sign extension. For example,
                        // bytes 0x12 and 0x34 give 4660. The same value goes to parameter 110 as a
                        // one-element array and to parameter 1032 as an int.
                        int[] doorStates = {((data[offset + 3] << 8) & 65280) | ((data[offset + 4] << 0) & 255)};
                        CanbusFactory.sendParam(110, doorStates);
                        CanbusFactory.sendParam(1032, ((data[offset + 3] << 8) & 65280) | ((data[offset + 4] << 0) & 255));
                        // The bytes at offset+5 and offset+6 are divided by 16 using integer
                        // division. For example, 0x0140 (320) gives 20.
                        CanbusFactory.sendParam(109, (((data[offset + 5] << 8) & 65280) | ((data[offset + 6] << 0) & 255)) / 16);
                        CanbusFactory.sendParam(105, ((data[offset + 7] << 8) & 65280) | ((data[offset + 8] << 0) & 255));
                        CanbusFactory.sendParam(112, ((data[offset + 9] << 8) & 65280) | ((data[offset + 10] << 0) & 255));
                        // 24-bit big-endian value from the three bytes at offset+11 to offset+13,
                        // each masked into its own byte position.
                        CanbusFactory.sendParam(106, ((data[offset + 11] << 16) & 16711680) | ((data[offset + 12] << 8) & 65280) | ((data[offset + 13] << 0) & 255));
                        CanbusFactory.sendParam(104, data[offset + 14] & 255);
                        break;
                    case 3:
                        int extterminalState = data[offset + 3];
                        CanbusFactory.sendParam(99, (extterminalState >> 7) & 1);
                        CanbusFactory.sendParam(100, (extterminalState >> 6) & 1);
                        break;
                    default:
                        break;
                }
                break;
            case 85:
                // Climate frame: six bytes starting at offset+2, read as signed and masked where
                // they are used.
                byte octPointInside = data[offset + 2];
                byte octLeftTemp = data[offset + 3];
                byte octRightTemp = data[offset + 4];
                byte octKeyVal = data[offset + 5];
                byte octBlower = data[offset + 6];
                byte octFanblower = data[offset + 7];
                // When this persisted boolean property is set, the bytes at offset+2 and offset+3
                // swap roles for parameters 27 and 28. The byte at offset+4 is not affected.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    octPointInside = data[offset + 3];
                    octLeftTemp = data[offset + 2];
                }
                // Raw values 16 and 80 are sent as the markers -2 and -3. Any other value is
                // forwarded unsigned.
                switch (octPointInside & 255) {
                    case 16:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 80:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(27, octPointInside & 255);
                        break;
                }
                switch (octLeftTemp & 255) {
                    case 16:
                        CanbusFactory.sendParam(28, -2);
                        break;
                    case 80:
                        CanbusFactory.sendParam(28, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(28, octLeftTemp & 255);
                        break;
                }
                // The low nibble of the byte at offset+4 goes to parameter 21. Its high nibble
                // becomes airMode.
                CanbusFactory.sendParam(21, octRightTemp & 15 & 255);
                int airMode = (octRightTemp >> 4) & 15;
                int item1 = 0;
                int item2 = 0;
                int item3 = 0;
                // Splits airMode into three flags: 1 sets item1, 2 sets item1 and item2, 3 sets
                // item2, 4 sets item2 and item3, 5 sets item1 and item3, 6 sets item3, and 7 sets
                // all three. Values 0 and 8 to 15 leave all flags 0. The raw airMode is also sent
                // as parameter 77.
                switch (airMode) {
                    case 1:
                        item1 = 1;
                        break;
                    case 2:
                        item1 = 1;
                        item2 = 1;
                        break;
                    case 3:
                        item2 = 1;
                        break;
                    case 4:
                        item2 = 1;
                        item3 = 1;
                        break;
                    case 5:
                        item1 = 1;
                        item3 = 1;
                        break;
                    case 6:
                        item3 = 1;
                        break;
                    case 7:
                        item1 = 1;
                        item2 = 1;
                        item3 = 1;
                        break;
                }
                CanbusFactory.sendParam(19, item1);
                CanbusFactory.sendParam(20, item2);
                CanbusFactory.sendParam(18, item3);
                CanbusFactory.sendParam(77, airMode);
                // Two-bit fields come from bits 0-1 and bits 4-5 of the key byte, and a single
                // flag from bit 2.
                CanbusFactory.sendParam(29, octKeyVal & 3);
                CanbusFactory.sendParam(30, (octKeyVal >> 4) & 3);
                CanbusFactory.sendParam(67, (octKeyVal >> 2) & 1);
                CanbusFactory.sendParam(13, octBlower & 1);
                CanbusFactory.sendParam(11, (octBlower >> 1) & 1);
                CanbusFactory.sendParam(14, (octBlower >> 2) & 1);
                // Below lockState 2, parameter 12 follows bit 3 of the blower byte. Otherwise it
                // is the inverse of bit 1 of the fan byte.
                if (CanBusState.lockState < 2) {
                    CanbusFactory.sendParam(12, ((octBlower >> 3) & 1) == 0 ? 0 : 1);
                } else {
                    CanbusFactory.sendParam(12, ((octFanblower >> 1) & 1) == 0 ? 1 : 0);
                }
                CanbusFactory.sendParam(53, (octBlower >> 4) & 1);
                CanbusFactory.sendParam(38, (octBlower >> 6) & 1);
                CanbusFactory.sendParam(15, (octBlower >> 7) & 1);
                if (CanBusState.isEnabled()) {
                    // Outside temperature is scaled around 1000 at raw value 40, in steps of 10.
                    // For example, 30 gives 900, 40 gives 1000 and 65 gives 1250. Raw values above
                    // 200 leave it at 0.
                    int octAcc = octFanblower & 255;
                    int iAcc = 0;
                    if (octAcc < 40) {
                        iAcc = 1000 - ((40 - octAcc) * 10);
                    } else if (octAcc >= 40 && octAcc <= 200) {
                        iAcc = ((octAcc - 40) * 10) + 1000;
                    }
                    HandlerMain.tempOut(iAcc);
                }
                break;
            case 97:
                // Decodes everything after the two header bytes with the platform default charset,
                // so the frame needs a length of at least 2.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        // Removes every registration made in onInit, including those that were skipped when
        // CanBusState was not enabled.
        EventBt.NE_PHONE_STATE.removeNotify(this.modeRunnable);
        EventBt.NE_PHONE_NUMBER.removeNotify(this.modeRunnable);
        CanbusFactory.removeFromQueueJ(this.clockRunnable);
        EventSound.NE_VOL_SRC.removeNotify(this.soundLevelRunnable);
        EventSound.NE_MUTE_SRC.removeNotify(this.soundLevelRunnable);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.clockRunnable);
        EventRadio.NE_RADIO_BAND.removeNotify(this.clockRunnable);
        EventMain.NE_APP_ID.removeNotify(this.clockRunnable);
        EventMain.NE_PLAY_TIME.removeNotify(this.clockRunnable);
        EventMain.NE_PLAY_TRACK.removeNotify(this.clockRunnable);
    }

    public void sendClockInfo() {
        // The source-state frame always goes out before the source-specific info frame.
        sendSourceState();
        switch (DataMain.sAppId) {
            case 1:
                int[] data = new int[6];
                data[0] = 194;
                data[1] = 4;
                int outsidetemp = DataRadio.sFreq;
                int temptbyte = DataRadio.sChannel & 255;
                // Band codes 65536, 65537, 65538, 0 and 1 map to 1, 2, 3, 17 and 18. Any other
                // band leaves the byte at 0.
                if (DataRadio.sBand == 65536) {
                    data[2] = 1;
                } else if (DataRadio.sBand == 65537) {
                    data[2] = 2;
                } else if (DataRadio.sBand == 65538) {
                    data[2] = 3;
                } else if (DataRadio.sBand == 0) {
                    data[2] = 17;
                } else if (DataRadio.sBand == 1) {
                    data[2] = 18;
                }
                // The frequency is written low byte first. The channel is folded into the range 1
                // to 6, so channel 7 becomes 2.
                data[3] = outsidetemp & 255;
                data[4] = (outsidetemp >> 8) & 255;
                data[5] = (temptbyte % 6) + 1;
                // Every info frame is the data array with 227 placed in front. Here that gives
                // seven ints.
                int[] frame = new int[7];
                frame[0] = 227;
                for (int i = 0; i < 6; i++) {
                    frame[i + 1] = data[i];
                }
                ToolkitDev.writeMcu(frame);
                break;
            case 4:
                int[] data2 = new int[8];
                data2[0] = 195;
                data2[1] = 6;
                // Customer 8 gets total and current track in swapped positions. The play time is
                // split into minutes and seconds, so 125 becomes 2 and 5.
                if (DataCustomer.sCustomerId == 8) {
                    data2[3] = DataDvd.sTotalTrack;
                    data2[2] = DataDvd.sPlayTrack;
                } else {
                    data2[2] = DataDvd.sTotalTrack;
                    data2[3] = DataDvd.sPlayTrack;
                }
                data2[4] = 0;
                data2[5] = 0;
                data2[6] = DataDvd.sPlayTime / 60;
                data2[7] = DataDvd.sPlayTime % 60;
                int[] frame2 = new int[9];
                frame2[0] = 227;
                for (int i = 0; i < 8; i++) {
                    frame2[i + 1] = data2[i];
                }
                ToolkitDev.writeMcu(frame2);
                break;
            case 6:
                // this source sends no clock frame
                break;
            case 8:
            case 9:
                int[] data3 = new int[8];
                data3[0] = 195;
                data3[1] = 6;
                // Track count and track number are each written as two bytes, low byte first.
                data3[2] = DataMain.sTrackCnt & 255;
                data3[3] = (DataMain.sTrackCnt >> 8) & 255;
                data3[4] = DataMain.sTrack & 255;
                data3[5] = (DataMain.sTrack >> 8) & 255;
                data3[6] = DataMain.sPlayTime / 60;
                data3[7] = DataMain.sPlayTime % 60;
                int[] frame3 = new int[9];
                frame3[0] = 227;
                for (int i = 0; i < 8; i++) {
                    frame3[i + 1] = data3[i];
                }
                ToolkitDev.writeMcu(frame3);
                break;
            default:
                // Every other source sends the same header with all-zero fields.
                int[] data4 = {195, 6, 0, 0, 0, 0, 0, 0};
                int[] frame4 = new int[9];
                frame4[0] = 227;
                for (int i = 0; i < 8; i++) {
                    frame4[i + 1] = data4[i];
                }
                ToolkitDev.writeMcu(frame4);
                break;
        }
    }

    public void sendSourceState() {
        // These starting values stay in place for sources that do not override them. For example,
        // app 3 sends 11 with 48, and device type 2 under app 4 keeps 9.
        int cmdValue = 9;
        int cmdExtra = 48;
        switch (DataMain.sAppId) {
            case 0:
                cmdValue = 0;
                break;
            case 1:
                cmdValue = 1;
                cmdExtra = 1;
                break;
            case 2:
                cmdValue = 5;
                cmdExtra = 64;
                break;
            case 3:
                cmdValue = 11;
                break;
            case 4:
                switch (DataDvd.sDeviceType) {
                    case 1:
                        cmdValue = 2;
                        break;
                    case 2:
                        // keeps the initial value
                        break;
                    case 3:
                        cmdValue = 8;
                        break;
                    default:
                        cmdValue = 0;
                        break;
                }
                // The second byte for this source depends only on the customer, 33 for customer 8
                // and 16 for all others, whatever the device type.
                cmdExtra = DataCustomer.sCustomerId == 8 ? 33 : 16;
                break;
            case 5:
                cmdValue = 7;
                break;
            case 6:
                cmdValue = 3;
                break;
            case 7:
                cmdValue = 6;
                cmdExtra = 18;
                break;
            case 8:
            case 10:
                // Apps 8 and 10 send 9 with 17, except for customer 32, which sends 8 with 17.
                if (DataCustomer.sCustomerId == 32) {
                    cmdValue = 8;
                }
                cmdExtra = 17;
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                cmdValue = 0;
                cmdExtra = 0;
                break;
            default:
                cmdValue = 12;
                break;
        }
        ToolkitDev.writeMcu(227, 192, 2, cmdValue, cmdExtra);
    }

    public void sendSoundLevel() {
        // Volume frame: the level is capped at 30, and bit 7 is set when the source is muted or
        // the volume is 0. For example, volume 40 while muted gives 30|128 = 158, and volume 0
        // gives 128.
        int[] data = new int[3];
        data[0] = 196;
        data[1] = 1;
        data[2] = DataSound.sVolDst;
        if (data[2] > 30) {
            data[2] = 30;
        }
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            data[2] |= 128;
        }
        int[] frame = new int[4];
        frame[0] = 227;
        for (int i = 0; i < 3; i++) {
            frame[i + 1] = data[i];
        }
        ToolkitDev.writeMcu(frame);
    }

    /**
     * Sends the command through cmd type 0, so it is written three times with the alternating
     * byte.
     */
    public final void sendCommand(int command) {
        int[] data = {command};
        cmd(0, data, null, null);
    }

    /**
     * The frame is ten ints: two header values, a length byte of 7, the mode as item, then six
     * bytes that hold up to 11 packed characters. Characters past the eleventh are dropped.
     */
    public final void sendDialNumber(int item, String phoneNum) {
        if (phoneNum == null) {
            return;
        }
        char[] phoneChar = phoneNum.toCharArray();
        int[] data = new int[10];
        data[0] = -29;
        data[1] = -59;
        data[2] = 7;
        data[3] = (byte) item;
        int copyLen = phoneNum.length() < 11 ? phoneNum.length() : 11;
        int i = 0;
        // Pre-fills all six number bytes with 255 (-1 masked). Bytes the number does not reach
        // stay all ones, and an empty number sends only 255s.
        while (i < 6) {
            byte phoneData = -1;
            data[i + 4] = phoneData & 255;
            i++;
        }
        // two digits per byte: the first in the high nibble, the second (or 15) in the low nibble
        for (int i2 = 0; i2 < ((copyLen + 1) / 2); i2++) {
            int i3 = i2 * 2;
            // '*', '#' and '+' are coded as 10, 11 and 12, and every other character as its offset
            // from '0'. For example, "12*" packs to 0x12 and 0xAF, which is 18 and 175.
            int firstDigit = phoneChar[i3] == '*' ? 10 : phoneChar[i3] == '#' ? 11 : phoneChar[i3] == '+' ? 12 : phoneChar[i3] - '0';
            int secondDigit = 15;
            int i4 = i3 + 1;
            if (i4 < copyLen) {
                secondDigit = phoneChar[i4] == '*' ? 10 : phoneChar[i4] == '#' ? 11 : phoneChar[i4] == '+' ? 12 : phoneChar[i4] - '0';
            }
            data[i2 + 4] = secondDigit | (firstDigit << 4);
        }
        ToolkitDev.writeMcu(data);
    }

    @Override // app.canbus.BaseModule
    public void register(IModuleCallback callback, int updateCode, int mask) {
        // Only update codes 0 to 112 are answered. The callback receives the current value of that
        // CanBusState slot, and any other code is ignored.
        if (updateCode >= 0 && updateCode < 113) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }
}

/*
 * Turns this car's CAN frames into key events, parameter slots, an outside value, text and page
 * switches, and turns app commands and switch requests into MCU writes. parseFrame dispatches on
 * the first byte. Button frames look up codeTable or valueTable and pair each release with the row
 * saved at the press, while status frames unpack bits into CanbusFactory.sendParam slots. onInit
 * picks settings per source and registers resetRunnable and modeChecker, and onRelease removes
 * both and stops the countdown. onSwitchCommand compares requested states with the slotValues that
 * parseFrame filled, and toggles through pressButton.
 */
package module.canbus;

import app.canbus.*;

import android.os.SystemProperties;

import app.App;

import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;

import app.canbus2.BusSender;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import app.DataApp;
import app.ToolkitApp;
import app.ObjApp;

import util.JumpPage;

import dev.ToolkitDev;

import util.log.LogType;
import util.ModuleCallbackList;

/**
 * Holds per-instance state that parseFrame and the runnables read and write on every call: the
 * saved press rows, the last seen flags and the countdown counter.
 */
public class CAR_0439_HC_TianLai_GongJue extends BaseModule {
    /**
     * Each row maps an incoming code to the key that is sent. Lookup scans rows in order and stops
     * at the first match. Key values may repeat, for example 54 for codes 8 and 17.
     */
    public int[][] codeTable = {new int[]{1, 40}, new int[]{2, 41}, new int[]{3, 42}, new int[]{4, 43}, new int[]{5, 44}, new int[]{6, 45}, new int[]{7, 21}, new int[]{8, 54}, new int[]{9, 53}, new int[]{10, 65},
            new int[]{11, 3}, new int[]{12, 4}, new int[]{13, 5}, new int[]{14, 0}, new int[]{15, 38}, new int[]{16, 11}, new int[]{17, 54}, new int[]{24, 7}, new int[]{25, 8}, new int[]{26, 3}, new int[]{27, 4},
            new int[]{28, 25}, new int[]{29, 1}, new int[]{30, 56}, new int[]{31, 1}, new int[]{32, 29}, new int[]{33, 34}, new int[]{34, 35}, new int[]{35, 32}, new int[]{36, 33}, new int[]{37, 58}, new int[]{38, 58},
            new int[]{39, 55}, new int[]{40, 25}, new int[]{41, 72}, new int[]{42, 71}, new int[]{43, 6}, new int[]{44, 6}, new int[]{45, 30}, new int[]{46, 31}, new int[]{47, 38}, new int[]{48, 7}, new int[]{49, 8},
            new int[]{50, 7}, new int[]{51, 8}};
    /**
     * Code byte of the latest type 2 frame, 0 to 255 after masking. The switch in parseFrame reads
     * it right after the table lookup.
     */
    public int currentCode = 0;
    /**
     * Code byte of the latest type 1 frame, compared against column 0 of valueTable.
     */
    public int currentValueCode = 0;
    /**
     * -1 means no state has been seen yet, so the first reading always counts as a change.
     */
    public int lastFlag = -1;
    /**
     * Written only by type 18 frames. Those frames are dropped for source 1442245, so for that
     * source it stays at -1.
     */
    public int lastState = -1;
    /**
     * App id that modeChecker saw last. modeChecker compares DataMain.sAppId against it each time
     * the app id event fires.
     */
    public int lastMode = 0;
    /**
     * Counter shared by resetRunnable and countdownRunnable. It never goes above 5 and drops by
     * one on each countdown run.
     */
    public byte countdown = (byte) 5;
    /**
     * Holds the row of the last press, so that the release sends the same key even if the release
     * carries another code.
     */
    public int pendingTableIndex = 255;
    /**
     * Plays the same role as pendingTableIndex, but for valueTable rows. 255 means no press is
     * waiting for its release.
     */
    public int pendingValueIndex = 255;
    /**
     * Registered on NE_ACC_ON in onInit, so each notification starts a new burst of countdown
     * writes.
     */
    public Runnable resetRunnable = new Runnable() {

        @Override // java.lang.Runnable
        public void run() {
            // Restarting the countdown also refills it, so a new event while counting begins a
            // fresh cycle of five runs.
            BusSender.schedule(CAR_0439_HC_TianLai_GongJue.this.countdownRunnable);
            CAR_0439_HC_TianLai_GongJue.this.countdown = (byte) 5;
        }
    };
    /**
     * Scheduled by resetRunnable. It is unscheduled either by itself on the run that reaches 0 or
     * by onRelease.
     */
    public Runnable countdownRunnable = new Runnable() {

        @Override // java.lang.Runnable
        public void run() {
            CAR_0439_HC_TianLai_GongJue climateController8;
            byte b = CAR_0439_HC_TianLai_GongJue.this.countdown;
            climateController8 = CAR_0439_HC_TianLai_GongJue.this;
            // Each run counts down once. Starting from 5, the two MCU messages go out on four
            // runs, and the fifth run unschedules itself and restores 5 for the next reset.
            climateController8.countdown = (byte) (b - 1);
            if (climateController8.countdown > 0) {
                ToolkitDev.writeMcu(227, 129, 1, 1);
                ToolkitDev.writeMcu(227, 131, 2, 0, 1);
                return;
            }
            BusSender.unschedule(CAR_0439_HC_TianLai_GongJue.this.countdownRunnable);
            CAR_0439_HC_TianLai_GongJue.this.countdown = (byte) 5;
        }
    };
    /**
     * Same layout as codeTable, used for type 1 frames.
     */
    public int[][] valueTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{5, 2}, new int[]{6, 18}, new int[]{7, 26}};

    /**
     * Registered on NE_APP_ID in onInit, so it runs when the app id event fires, not on a timer.
     */
    public Runnable modeChecker = new Runnable() {

        @Override // java.lang.Runnable
        public void run() {
            // This acts only when the app id changes. Leaving app id 13 sends one MCU message, and
            // which one depends on the source. lastMode starts at 0, so the first change never
            // counts as leaving 13.
            if (DataMain.sAppId != CAR_0439_HC_TianLai_GongJue.this.lastMode) {
                int prevAppId = CAR_0439_HC_TianLai_GongJue.this.lastMode;
                if (prevAppId == 13) {
                    int source = CanBusState.lastSource;
                    // Only these two sources take the two-value message. Every other source,
                    // unknown ones included, takes the one-value message.
                    if (source == 7799223 || source == 65988) {
                        ToolkitDev.writeMcu(227, 162, 2, 0, 0);
                    } else {
                        ToolkitDev.writeMcu(227, 224, 1, 1);
                    }
                }
                // Updated after the check, so the comparison above always sees the previous app
                // id.
                CAR_0439_HC_TianLai_GongJue.this.lastMode = DataMain.sAppId;
            }
        }
    };

    /**
     * Overwrites packages, mode and the four flags with defaults first. index is set only inside
     * the source branches, so an unknown source leaves index as it was from any earlier call.
     */
    @Override // canbus.BaseModule
    public void onInit() {
        // The defaults are set first. Each known source then overrides some of them, and an
        // unknown source keeps the defaults with no package list.
        this.settings.packages = null;
        this.settings.mode = 1;
        this.settings.flagF = 0;
        this.settings.flagL = 1;
        this.settings.flagG = 1;
        this.settings.flagO = 1;
        // lastSource is read once, so every branch below tests the same value.
        int source = CanBusState.lastSource;
        if (source == 6488503) {
            ModuleConfig settingsVar = this.settings;
            settingsVar.packages = new String[]{"com.valdetra.canbus"};
            settingsVar.index = 0;
        } else if (source == 6095287) {
            // Orientation 1 is portrait. For this source the package list is set only in portrait.
            if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                ModuleConfig settingsVar2 = this.settings;
                settingsVar2.packages = new String[]{"com.valdetra.canbus"};
            } else {
                this.settings.packages = null;
            }
            ModuleConfig settingsVar3 = this.settings;
            settingsVar3.index = 0;
            settingsVar3.flagF = 0;
        } else if (source == 7012791) {
            ModuleConfig settingsVar4 = this.settings;
            settingsVar4.packages = new String[]{"com.valdetra.canbus"};
            settingsVar4.index = 1;
            // In portrait the index is 0. Otherwise it stays at 1.
            if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                this.settings.index = 0;
            }
            this.settings.flagF = 0;
        } else if (source == 7799223 || source == 65988) {
            ModuleConfig settingsVar5 = this.settings;
            settingsVar5.packages = new String[]{"com.valdetra.canbus"};
            settingsVar5.index = 1;
            settingsVar5.flagF = 1;
        } else if (source == 1442245) {
            ModuleConfig settingsVar6 = this.settings;
            settingsVar6.packages = new String[]{"com.valdetra.canbus"};
            settingsVar6.index = 1;
            settingsVar6.flagF = 1;
            settingsVar6.flagL = 0;
        }
        // These registrations are undone in onRelease. Registering again without a release would
        // add a second listener.
        EventMain.NE_ACC_ON.addNotify(this.resetRunnable, 1);
        EventMain.NE_APP_ID.addNotify(this.modeChecker, 1);
        // The same for every source. It includes 68, 67, 55 and 56, which onSwitchCommand sends to
        // its default branch, and leaves out 40.
        this.settings.keys = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 67, 55, 56};
    }

    /**
     * Passes the callback and the current slotValues entry to ModuleCallbackList.update. The mask
     * is not used.
     */
    @Override // canbus.BaseModule
    public void register(IModuleCallback callback, int typeIndex, int mask) {
        // Indices outside 0 to 123 are ignored, so slotValues is read only within that range.
        if (typeIndex >= 0 && typeIndex < 124) {
            ModuleCallbackList.update(callback, typeIndex, CanBusState.slotValues[typeIndex]);
        }
    }

    @Override // canbus.BaseModule
    public ModuleObject get(int slot, int[] ints, float[] floats, String[] strings) {
        // This module always answers null and keeps no per-slot query state.
        return null;
    }

    /**
     * Every case passes 227 as the first argument and a count equal to the number of ints it
     * forwards. Only the second argument changes per command. ints is not length-checked, so it
     * must hold every entry the command reads.
     */
    @Override // canbus.BaseModule
    public void cmd(int command, int[] ints, float[] floats, String[] strings) {
        // Every command except 2 reads two entries from ints, and command 2 reads one. Unknown
        // commands are dropped.
        switch (command) {
            case 0:
                // Command 0 writes the same message that pressButton writes, so the caller
                // supplies both the button id and the press state.
                ToolkitDev.writeMcu(227, 149, 2, ints[0], ints[1]);
                return;
            case 1:
                ToolkitDev.writeMcu(227, 130, 2, ints[0], ints[1]);
                return;
            case 2:
                ToolkitDev.writeMcu(227, 224, 1, ints[0]);
                return;
            case 3:
                ToolkitDev.writeMcu(227, 163, 2, ints[0], ints[1]);
                return;
            case 4:
                ToolkitDev.writeMcu(227, 151, 2, ints[0], ints[1]);
                return;
            case 5:
                ToolkitDev.writeMcu(227, 162, 2, ints[0], ints[1]);
                return;
            case 6:
                ToolkitDev.writeMcu(227, 150, 2, ints[0], ints[1]);
                return;
            default:
                return;
        }
    }

    /**
     * The frame type is data[offset] as a signed byte, and byte offset+1 is never read. No case
     * checks length, so each frame must hold every byte its type reads, up to offset+8 for type
     * 19.
     */
    @Override // canbus.BaseModule
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset]) {
            case 1:
                // For source 6095287, these frames are dropped until a type 96 frame has set
                // lastFlag to 1.
                if (this.lastFlag == 1 || CanBusState.lastSource != 6095287) {
                    // Masking with 255 gives 0 to 255, so codes above 127 are compared against the
                    // table as unsigned values.
                    this.currentValueCode = data[offset + 2] & 255;
                    // find the row for this code and remember it for the release event
                    int index = 0;
                    while (true) {
                        int[][] table = this.valueTable;
                        if (index >= table.length) {
                            break;
                        } else if (this.currentValueCode != table[index][0]) {
                            index++;
                        } else {
                            // If the code is not in the table, index ends equal to the table
                            // length. The pending index is left as it was, and a press sends
                            // nothing.
                            if (this.currentValueCode != 0) {
                                this.pendingValueIndex = index;
                            }
                            break;
                        }
                    }
                    // State 1 is a press and 0 a release. Any other state byte sends nothing and
                    // leaves pendingValueIndex unchanged.
                    int valueState = data[offset + 3] & 255;
                    if (valueState == 1) {
                        if (index < this.valueTable.length) {
                            // Key-down is sent with second argument 0 and key-up with 1, as the
                            // release branch below also does.
                            BusSender.sendKey(this.valueTable[index][1], 0);
                        }
                    } else if (valueState == 0) {
                        int pending = this.pendingValueIndex;
                        // 255 means no press is pending, so a second release in a row sends
                        // nothing. The field starts at 255.
                        if (pending < this.valueTable.length && pending != 255) {
                            BusSender.sendKey(this.valueTable[pending][1], 1);
                        }
                        // Cleared on every release, whether or not a key was sent.
                        this.pendingValueIndex = 255;
                    }
                    return;
                }
                return;
            case 2:
                // The code is stored and looked up before the switch, so the repeat-count codes
                // below also set pendingTableIndex to their own row.
                this.currentCode = data[offset + 2] & 255;
                // find the row for this code and remember it for the release event
                int index2 = 0;
                while (true) {
                    int[][] table = this.codeTable;
                    if (index2 >= table.length) {
                        break;
                    } else if (this.currentCode != table[index2][0]) {
                        index2++;
                    } else {
                        if (this.currentCode != 0) {
                            this.pendingTableIndex = index2;
                        }
                        break;
                    }
                }
                int btnState = data[offset + 3] & 255;
                // The repeat-count branches never clear pendingTableIndex. A later release frame
                // whose code is not in codeTable therefore sends the key-up for the row they set.
                switch (this.currentCode) {
                    case 45:
                    case 51:
                        // For these codes the state byte is a repeat count rather than a press
                        // flag. A count of 3 sends three key-down events and one key-up, and a
                        // count of 0 sends only the key-up.
                        for (int k = 0; k < btnState; k++) {
                            BusSender.sendKey(30, 0);
                        }
                        BusSender.sendKey(30, 1);
                        return;
                    case 46:
                    case 50:
                        for (int k = 0; k < btnState; k++) {
                            BusSender.sendKey(31, 0);
                        }
                        BusSender.sendKey(31, 1);
                        return;
                    case 48:
                        for (int k = 0; k < btnState; k++) {
                            BusSender.sendKey(7, 0);
                        }
                        BusSender.sendKey(7, 1);
                        return;
                    case 49:
                        for (int k = 0; k < btnState; k++) {
                            BusSender.sendKey(8, 0);
                        }
                        BusSender.sendKey(8, 1);
                        return;
                    default:
                        // Code 0 is not in codeTable, so for code 0 a press sends nothing and
                        // pendingTableIndex is not touched.
                        if (btnState == 1) {
                            if (index2 < this.codeTable.length) {
                                BusSender.sendKey(this.codeTable[index2][1], 0);
                            }
                        } else if (btnState == 0) {
                            int pending = this.pendingTableIndex;
                            // 255 means no press is pending, so a second release in a row sends
                            // nothing. The field starts at 255.
                            if (pending < this.codeTable.length && pending != 255) {
                                BusSender.sendKey(this.codeTable[pending][1], 1);
                            }
                            this.pendingTableIndex = 255;
                        }
                        return;
                }
            // Every inner branch of type 2 returns, so control never falls through into this case.
            case 4:
                // Bits 2 to 0 of byte 3 are not read.
                byte switches = data[offset + 3];
                // The reverse flag swaps which of bits 7 and 6 feeds slot 1 and which feeds slot
                // 2. Bits 5 to 3 are not affected.
                if (CanBusState.reverseFlag == 0) {
                    // The shifts act on the sign-extended byte, but & 1 keeps each result at 0 or
                    // 1. For example, with reverseFlag 0, 0xC0 sends 1 to slots 1 and 2, while
                    // 0x80 sends 1 to slot 1 and 0 to slot 2.
                    CanbusFactory.sendParam(1, (switches >> 7) & 1);
                    CanbusFactory.sendParam(2, (switches >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (switches >> 6) & 1);
                    CanbusFactory.sendParam(2, (switches >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (switches >> 5) & 1);
                CanbusFactory.sendParam(4, (switches >> 4) & 1);
                CanbusFactory.sendParam(5, (switches >> 3) & 1);
                return;
            case 5:
                // Byte 2 holds six switch bits, byte 3 the mode and the slot 21 value, bytes 4 and
                // 5 the two temperatures, and byte 6 the value passed to HandlerMain.tempOut.
                byte switches2 = data[offset + 2];
                byte climateBlock1 = data[offset + 3];
                byte climateBlock2 = data[offset + 6];
                byte leftTemp = data[offset + 4];
                byte rightTemp = data[offset + 5];
                // Bits 1 and 0 of byte 2 are not read.
                CanbusFactory.sendParam(11, (switches2 >> 7) & 1);
                CanbusFactory.sendParam(13, (switches2 >> 6) & 1);
                CanbusFactory.sendParam(14, (switches2 >> 5) & 1);
                CanbusFactory.sendParam(65, (switches2 >> 4) & 1);
                CanbusFactory.sendParam(16, (switches2 >> 3) & 1);
                CanbusFactory.sendParam(12, (switches2 >> 2) & 1);
                // The high nibble is the air distribution mode and the low nibble goes to slot 21.
                // For example, 0x35 gives mode 3 (foot only) and 5. Modes other than 1 to 5 clear
                // all three flags.
                int climateMode = (climateBlock1 >> 4) & 15;
                int modeFeet = 0;
                int modeFoot = 0;
                int modeWindow = 0;
                // Traced by mode: 1 sets modeWindow only, 2 sets modeWindow and modeFoot, 3 sets
                // modeFoot, 4 sets modeFeet and modeFoot, and 5 sets modeFeet.
                if (climateMode != 1) {
                    if (climateMode != 2) {
                        if (climateMode == 3) {
                            modeFoot = 1;
                        } else if (climateMode == 4) {
                            modeFeet = 1;
                            modeFoot = 1;
                        } else if (climateMode == 5) {
                            modeFeet = 1;
                        }
                    } else {
                        modeWindow = 1;
                        modeFoot = 1;
                    }
                } else {
                    modeWindow = 1;
                }
                CanbusFactory.sendParam(18, modeFeet);
                CanbusFactory.sendParam(19, modeWindow);
                CanbusFactory.sendParam(20, modeFoot);
                // The raw mode number also goes to slot 77, so modes 0 and 6 to 15 still reach the
                // app even though they clear all three flags.
                CanbusFactory.sendParam(77, climateMode);
                CanbusFactory.sendParam(21, climateBlock1 & 15);
                // The property is read on every frame, so changing it swaps which byte feeds slot
                // 27 and which feeds slot 28 without a restart.
                boolean reverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                // When the property is true, both bytes are read again from the frame rather than
                // swapped between the two locals.
                if (reverseTemp) {
                    leftTemp = data[offset + 5];
                    rightTemp = data[offset + 4];
                }
                // leftTemp is a signed byte. For example, 0x2C passes on as 44, while 0x96 arrives
                // as -106.
                int leftTempValue = leftTemp;
                // Raw bytes 0, 1 and 29 map to -1, -2 and -3. Any other value is passed on as a
                // signed byte, so values above 127 arrive negative.
                if (leftTempValue == 1) {
                    CanbusFactory.sendParam(27, -2);
                } else if (leftTempValue == 29) {
                    CanbusFactory.sendParam(27, -3);
                } else if (leftTempValue == 0) {
                    CanbusFactory.sendParam(27, -1);
                } else {
                    CanbusFactory.sendParam(27, leftTempValue);
                }
                int rightTempValue = rightTemp;
                // Same mapping as the left side: 0, 1 and 29 become -1, -2 and -3, and other
                // values pass through as signed bytes.
                if (rightTempValue == 1) {
                    CanbusFactory.sendParam(28, -2);
                } else if (rightTempValue == 29) {
                    CanbusFactory.sendParam(28, -3);
                } else if (rightTempValue == 0) {
                    CanbusFactory.sendParam(28, -1);
                } else {
                    CanbusFactory.sendParam(28, rightTempValue);
                }
                // signed byte, 0x80 means no value; passed on as 1000 + value * 10
                int statusValue = climateBlock2 & 255;
                // This is checked before the sign test, because 128 also has its top bit set and
                // would otherwise take the negative branch.
                if (statusValue == 128) {
                    HandlerMain.tempOut(0);
                    return;
                } else if ((statusValue & 128) == 128) {
                    // A set top bit is a negative reading in two's complement. For example, 0xF6
                    // (246) is -10, so 1000 - (256 - 246) * 10 = 900.
                    HandlerMain.tempOut(1000 - ((256 - statusValue) * 10));
                    return;
                } else {
                    // A positive reading. For example, 5 gives 5 * 10 + 1000 = 1050, so readings
                    // are carried in tenths around an offset of 1000.
                    HandlerMain.tempOut((statusValue * 10) + 1000);
                    return;
                }
            case 6:
                // Bits 5 and 4 of the first left seat byte and bits 5 to 0 of the second are not
                // read.
                byte leftSeat1 = data[offset + 2];
                byte leftSeat2 = data[offset + 3];
                byte rightSeat = data[offset + 4];
                CanbusFactory.sendParam(42, (leftSeat1 >> 7) & 1);
                CanbusFactory.sendParam(43, (leftSeat1 >> 6) & 1);
                // The low nibble of the first left seat byte.
                CanbusFactory.sendParam(44, (leftSeat1 >> 0) & 15);
                // The order is crossed: bit 6 goes to slot 46 and bit 7 goes to slot 47.
                CanbusFactory.sendParam(46, (leftSeat2 >> 6) & 1);
                CanbusFactory.sendParam(47, (leftSeat2 >> 7) & 1);
                // The right seat byte is sent whole, as 0 to 255.
                CanbusFactory.sendParam(40, rightSeat & 255);
                return;
            case 9:
                // Only byte 2 comes from the frame. The other arguments are constants.
                CanbusFactory.sendSteerAngleDelta(data[offset + 2], 0, 128, true, 127);
                return;
            case 11:
                // The byte is signed before scaling. For example, 0x05 gives 500 and 0x85 gives
                // -12300.
                CanbusFactory.sendParam(1032, data[offset + 4] * 100);
                return;
            case 18:
                // Source 1442245 ignores these frames entirely, so slots 99 to 103 and lastState
                // are never updated for it.
                if (CanBusState.lastSource != 1442245) {
                    // Slot 99 gets the bit wrapped in a one-element array, while slots 100 to 103
                    // get plain ints.
                    CanbusFactory.sendParam(99, new int[]{(data[offset + 2] >> 7) & 1});
                    // lastState starts at -1, so the first frame always acts. Later frames act
                    // only when bit 7 changes.
                    if (this.lastState != ((data[offset + 2] >> 7) & 1)) {
                        int state = (data[offset + 2] >> 7) & 1;
                        this.lastState = state;
                        // State 1 with the car UI not on top launches the primary app. State 0
                        // with the car UI on top sends a press and release of key 6.
                        if (state != 1 || JumpPage.isAppTop("com.valdetra.carui")) {
                            // current equals state here, because lastState was assigned just
                            // above.
                            int current = this.lastState;
                            if (current == 0 && JumpPage.isAppTop("com.valdetra.carui")) {
                                BusSender.sendKey(6, 0);
                                BusSender.sendKey(6, 1);
                            }
                        } else {
                            JumpPage.carUI();
                        }
                    }
                    // The top two bits give a value from 0 to 3.
                    CanbusFactory.sendParam(100, 3 & (data[offset + 3] >> 6));
                    // Bytes 4 to 6 are sent unsigned, as 0 to 255.
                    CanbusFactory.sendParam(101, data[offset + 4] & 255);
                    CanbusFactory.sendParam(102, data[offset + 5] & 255);
                    CanbusFactory.sendParam(103, data[offset + 6] & 255);
                    return;
                }
                return;
            case 19:
                // Slots 106 to 111 take bytes 2 to 7 unsigned. Slot 112 takes bit 7 of byte 8 and
                // slot 113 takes bits 2 to 0 of it, and bits 6 to 3 are not read.
                CanbusFactory.sendParam(106, data[offset + 2] & 255);
                CanbusFactory.sendParam(107, data[offset + 3] & 255);
                CanbusFactory.sendParam(108, data[offset + 4] & 255);
                CanbusFactory.sendParam(109, data[offset + 5] & 255);
                CanbusFactory.sendParam(110, data[offset + 6] & 255);
                CanbusFactory.sendParam(111, data[offset + 7] & 255);
                CanbusFactory.sendParam(112, new int[]{(data[offset + 8] >> 7) & 1});
                CanbusFactory.sendParam(113, data[offset + 8] & 7);
                return;
            case 48:
                // Bit 7 of byte 2 goes to slot 116, bits 6 and 5 go to slot 117 as 0 to 3, and
                // bits 4, 3 and 2 go to slots 118, 119 and 121. Slot 120 takes the low nibble of
                // byte 3.
                CanbusFactory.sendParam(116, new int[]{(data[offset + 2] >> 7) & 1});
                CanbusFactory.sendParam(117, (data[offset + 2] >> 5) & 3);
                CanbusFactory.sendParam(118, (data[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(119, (data[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(121, (data[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(120, data[offset + 3] & 15);
                return;
            case 51:
                // This is a big-endian 16-bit value. For example, bytes 0x01 0x2C give 300.
                CanbusFactory.sendParam(123, new int[]{(((data[offset + 2] << 8) & 65280) | (data[offset + 3] & 255)) & 65535});
                return;
            case 96:
                // While sHostBackcar is not 0, lastFlag is left alone. The first frame after it
                // returns to 0 is therefore compared with the flag from before.
                if (DataMain.sHostBackcar == 0) {
                    int state = (data[offset + 2] >> 7) & 1;
                    // lastFlag starts at -1, so the first frame always acts. It also gates type 1
                    // frames for source 6095287.
                    if (this.lastFlag != state) {
                        // A state of 0 written here closes the gate for type 1 frames from source
                        // 6095287 again.
                        this.lastFlag = state;
                        // State 0 opens the car UI when it is not already on top. State 1 leaves
                        // it only when it is on top.
                        if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) && this.lastFlag == 0) {
                            JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                            return;
                        } else if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) && this.lastFlag == 1) {
                            JumpPage.bringFrontToBack();
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                }
                return;
            case 113:
                // This needs length >= 2, with offset + length inside data. The bytes are decoded
                // with the platform default charset.
                CanbusFactory.updateText(new String(data, offset + 2, length - 2));
                return;
            default:
                return;
        }
    }

    /**
     * Every handled id ends in at most one pressButton call, so one call blocks the thread for
     * about 200 ms at most.
     */
    @Override // canbus.BaseModule
    public void onSwitchCommand(int[] keys) {
        // Commands with fewer than two entries are ignored, because both the id and the value are
        // read.
        if (keys != null && keys.length >= 2) {
            int btnId = keys[0];
            // Every command with two or more entries is logged, including ids that end in the
            // default branch.
            ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + keys[0] + "      value = " + keys[1]);
            switch (btnId) {
                // Cases 33 to 38 send a press only when the requested state differs from the state
                // last reported in the slot. A press toggles the function, so repeating a request
                // already in effect does nothing.
                case 33:
                    // Slot 21 holds the low nibble of type 5 byte 3, so any nonzero value counts
                    // as on here. Turning off uses button 0, and turning on uses button 4, the
                    // same button as id 35.
                    if (keys[1] == 0) {
                        if (CanBusState.slotValues[21] != 0) {
                            pressButton(0);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[21] == 0) {
                        pressButton(4);
                        return;
                    } else {
                        return;
                    }
                case 34:
                    if (keys[1] == 0) {
                        // Slot 11 is bit 7 of type 5 byte 2. Button 1 is pressed in both
                        // directions.
                        if (CanBusState.slotValues[11] == 1) {
                            pressButton(1);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[11] == 0) {
                        pressButton(1);
                        return;
                    } else {
                        return;
                    }
                case 35:
                    if (keys[1] == 0) {
                        // Slot 13 is bit 6 of type 5 byte 2.
                        if (CanBusState.slotValues[13] == 1) {
                            pressButton(4);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[13] == 0) {
                        pressButton(4);
                        return;
                    } else {
                        return;
                    }
                case 36:
                    if (keys[1] == 0) {
                        // Slot 65 is bit 4 of type 5 byte 2.
                        if (CanBusState.slotValues[65] == 1) {
                            pressButton(5);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[65] == 0) {
                        pressButton(5);
                        return;
                    } else {
                        return;
                    }
                case 37:
                    if (keys[1] == 0) {
                        // Slot 16 is bit 3 of type 5 byte 2.
                        if (CanBusState.slotValues[16] == 1) {
                            pressButton(6);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[16] == 0) {
                        pressButton(6);
                        return;
                    } else {
                        return;
                    }
                case 38:
                    // Unlike the other toggles, turning off uses button 3 and turning on uses
                    // button 2.
                    if (keys[1] == 0) {
                        // Slot 12 is bit 2 of type 5 byte 2.
                        if (CanBusState.slotValues[12] == 1) {
                            pressButton(3);
                            return;
                        }
                        return;
                    } else if (CanBusState.slotValues[12] == 0) {
                        pressButton(2);
                        return;
                    } else {
                        return;
                    }
                case 39:
                    // Only -2 and -1 are acted on. Other values are ignored.
                    if (keys[1] == -2) {
                        pressButton(9);
                        return;
                    } else if (keys[1] == -1) {
                        pressButton(10);
                        return;
                    } else {
                        return;
                    }
                // Id 40 has no action and shares the default branch.
                case 40:
                default:
                    return;
                case 41:
                    // No state is checked. A value of 0 presses button 11 and any other value
                    // presses button 12.
                    if (keys[1] == 0) {
                        pressButton(11);
                        return;
                    } else {
                        pressButton(12);
                        return;
                    }
                case 42:
                    // As with id 41, 0 presses button 13 and any other value presses button 14,
                    // without checking state.
                    if (keys[1] == 0) {
                        pressButton(13);
                        return;
                    } else {
                        pressButton(14);
                        return;
                    }
            }
        }
    }

    /**
     * The button is held for 200 ms between press and release. The calling thread is blocked for
     * that time.
     */
    public final void pressButton(int id) {
        // Writes the same message that cmd command 0 writes, first with state 1 and then with
        // state 0.
        ToolkitDev.writeMcu(227, 149, 2, id, 1);
        ToolkitApp.threadSleep(200L);
        ToolkitDev.writeMcu(227, 149, 2, id, 0);
    }

    /**
     * Settings assigned in onInit are not reset here, so a later onInit overwrites them.
     */
    @Override // canbus.BaseModule
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(this.resetRunnable);
        EventMain.NE_APP_ID.removeNotify(this.modeChecker);
        // The countdown may still be scheduled, so it is stopped here to keep it from sending
        // after release.
        BusSender.unschedule(this.countdownRunnable);
    }
}

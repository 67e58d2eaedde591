/*
 * Turns steering-wheel key frames into system key presses and releases, and passes a display-name
 * frame to CanbusFactory. Key frames (command byte 114) are handled only while
 * CanBusState.isEnabled(): a nonzero key code is found by row in primaryKeyMap, and the same row
 * of secondaryKeyMap is used unless CanBusState.lastSource is 43. A press is sent only while
 * pressCount is 0 and starts releaseTask. A key code of 0 sends the release for the row kept in
 * activeIndex and resets both pieces of state.
 */
package app.canbus;

import module.canbus.analysis.HandlerAnalysis;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;

public class ButtonControl extends BaseModule {
    /**
     * Gates key-down sends: 0 lets a new press through, nonzero means one is in progress.
     */
    public byte pressCount = 0;
    /**
     * Each run adds one to pressCount; the run that takes it from 5 to 6 stops its own repetition
     * and clears it, so a held key reopens the gate after five runs even with no release frame.
     */
    public Runnable releaseTask = new Runnable() {
        @Override
        public void run() {
            ButtonControl buttonControl = ButtonControl.this;
            buttonControl.pressCount = (byte) (buttonControl.pressCount + 1);
            if (ButtonControl.this.pressCount > 5) {
                BusSender.stopRepeating(ButtonControl.getReleaseTask(buttonControl));
                ButtonControl.this.pressCount = (byte) 0;
            }
        }
    };
    public int lastValue = 0;
    /**
     * Rows are {bus key code, system key code}; secondaryKeyMap has the same key codes in the same
     * row order, so a row index found here is valid in both tables.
     */
    public int[][] primaryKeyMap = {
        {1, 8}, {2, 3}, {3, 2}, {4, 4}, {5, 7}, {6, 1}
    };
    public int[][] secondaryKeyMap = {
        {1, 7}, {2, 8}, {3, 2}, {4, 3}, {5, 4}, {6, 1}
    };
    /**
     * Row of the key currently held, or 255 when none is.
     */
    public int activeIndex = 255;

    public static Runnable getReleaseTask(ButtonControl buttonControl) {
        return buttonControl.releaseTask;
    }

    @Override
    public void onInit() {
        ModuleConfig moduleConfig = this.settings;
        moduleConfig.packageNames = null;
        moduleConfig.typeFlag = 0;
        moduleConfig.levelFlag = 0;
        moduleConfig.stateFlag = 1;
        moduleConfig.reserveFlag = 0;
    }

    @Override
    public void cmd(int code, int[] params, float[] values, String[] strings) {
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        byte command = data[offset + 1];
        // Command -16 carries a display name after the two header bytes; any command other than
        // -16 and 114 is ignored.
        if (command != -16) {
            if (command != 114) {
                return;
            }
            if (CanBusState.isEnabled()) {
                // Example: key code 5 matches row 4, so key 7 from primaryKeyMap is sent when
                // lastSource is 43, otherwise key 4 from secondaryKeyMap.
                this.lastValue = data[offset + 4] & 255;
                int index = 0;
                int[][] table;
                while (true) {
                    table = this.primaryKeyMap;
                    if (index >= table.length) {
                        break;
                    }
                    if (this.lastValue == table[index][0]) {
                        int value = this.lastValue;
                        if (value != 0) {
                            this.activeIndex = index;
                        }
                        break;
                    } else {
                        index++;
                    }
                }
                // table always ends as primaryKeyMap; an unknown code leaves index equal to its
                // length, so nothing is sent and activeIndex keeps its old value.
                int current = this.lastValue;
                if (current != 0) {
                    // Key down: press once and start the release timer
                    if (index < table.length && this.pressCount == 0) {
                        this.pressCount = (byte) (0 + 1);
                        if (CanBusState.lastSource == 43) {
                            BusSender.sendKey(table[index][1], 0);
                        } else {
                            BusSender.sendKey(this.secondaryKeyMap[index][1], 0);
                        }
                        // releaseTask is cancelled by a release frame, or cancels itself after
                        // five runs.
                        HandlerAnalysis.add1STick(this.releaseTask);
                    }
                    return;
                }
                int lastIndex = this.activeIndex;
                // activeIndex is 255 when nothing is held, so a release frame then sends nothing.
                if (lastIndex < table.length && lastIndex != 255) {
                    if (CanBusState.lastSource == 43) {
                        BusSender.sendKey(table[lastIndex][1], 1);
                    } else {
                        BusSender.sendKey(this.secondaryKeyMap[lastIndex][1], 1);
                    }
                    // Cancelling releaseTask and zeroing pressCount lets the next key-down go out
                    // at once.
                    BusSender.stopRepeating(this.releaseTask);
                    this.pressCount = (byte) 0;
                }
                this.activeIndex = 255;
            }
        } else {
            CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
        }
    }

    @Override
    public void register(IModuleCallback busBuffer, int index, int flags) {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public ModuleObject get(int code, int[] params, float[] values, String[] strings) {
        return null;
    }
}

/*
 * Bridges a CAN bus link to the head unit. parseFrame dispatches incoming frames by their second
 * byte into door flags, numbered parameters, a display name, a steering angle and mapped key
 * presses. onInit and onRelease attach and detach event listeners. An ignition event starts a
 * repeating countdown task that writes a fixed MCU command a few times and then stops itself.
 * register pushes a current slot value to a caller, and get always returns null.
 */
package app.canbus;

import module.main.EventMain;
import app.canbus2.CanbusKeys;
import app.canbus2.ControlHub.DisplayCommands;
import module.radio.EventRadio;
import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.sound.EventSound;
import dev.ToolkitDev;

public class CountdownModule extends BaseModule {
    /**
     * Each row maps a key code read from frame byte 4 (column 0) to the code passed to
     * CanbusKeys.sendKey (column 1). The first matching row wins, and the -1 entry is passed on
     * unchanged.
     */
    public int[][] keyMap = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{4, -1}, new int[]{5, 18}, new int[]{6, 26}, new int[]{7, 13}, new int[]{8, 4}, new int[]{9, 3}, new int[]{10, 5}, new int[]{11, 2}};
    /**
     * 255 marks that no key is held; otherwise it is the keyMap row of the last nonzero key, which
     * is used to send the release.
     */
    public int lastIndex = 255;
    public int sourceKey = 255;
    /**
     * Starting at 5 gives four writes per run: runs one to four leave 4, 3, 2 and 1 and write, and
     * the fifth run reaches 0, cancels itself and restores 5.
     */
    public byte countdown = 5;
    public Runnable resetTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // Restarts the countdown on each ignition event; the counter goes back to 5 because
            // onRelease can cancel a run without resetting it.
            CanbusKeys.scheduleTask(CountdownModule.this.countdownTask);
            CountdownModule.this.countdown = (byte) 5;
        }
    };
    public Runnable countdownTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            CountdownModule.this.countdown = (byte) (CountdownModule.this.countdown - 1);
            if (CountdownModule.this.countdown > 0) {
                ToolkitDev.writeMcu(227, 2, 36, 6, 0);
                return;
            }
            CanbusKeys.cancelTask(CountdownModule.this.countdownTask);
            CountdownModule.this.countdown = (byte) 5;
        }
    };

    @Override // app.canbus.BaseModule
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.enabled = 1;
        this.settings.autoConnect = 0;
        this.settings.showStatus = 0;
        this.settings.radarMode = 0;
        this.settings.doorMode = 0;
        this.settings.airMode = 0;
        // Listeners are attached only when the CAN bus is enabled, while onRelease removes them
        // unconditionally.
        if (CanBusState.isEnabled()) {
            CanbusFactory.registerTask(DisplayCommands.timeTask);
            EventSound.NE_VOL_SRC.addNotify(DisplayCommands.statusTask, 0);
            EventSound.NE_MUTE_SRC.addNotify(DisplayCommands.statusTask, 0);
            EventRadio.NE_RADIO_FREQ.addNotify(DisplayCommands.timeTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(DisplayCommands.timeTask, 1);
            EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        CanbusFactory.unregisterTask(DisplayCommands.timeTask);
        EventSound.NE_VOL_SRC.removeNotify(DisplayCommands.statusTask);
        EventSound.NE_MUTE_SRC.removeNotify(DisplayCommands.statusTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(DisplayCommands.timeTask);
        EventRadio.NE_RADIO_BAND.removeNotify(DisplayCommands.timeTask);
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
        // Cancels any countdown still running so it does not outlive the module.
        CanbusKeys.cancelTask(this.countdownTask);
    }

    @Override // app.canbus.BaseModule
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strings) {
        // ints must hold at least two values; nothing checks null or length.
        if (cmdCode == 0) {
            ToolkitDev.writeMcu(227, 2, 173, ints[0], ints[1]);
        }
    }

    @Override // app.canbus.BaseModule
    public void register(IModuleCallback callback, int updateCode, int update) {
        // The range covers door slots 0 to 5 and parameters 100 to 105 filled by parseFrame; codes
        // outside it get no update instead of an out-of-bounds read.
        if (updateCode >= 0 && updateCode < 106) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override // app.canbus.BaseModule
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strings) {
        return null;
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] data, int offset, int len) {
        byte b = data[offset + 1];
        // The byte after the first selects the frame type: 18 gives door flags, -90 (0xA6) six
        // parameters, -16 (0xF0) a display name, and 114 steering and keys; any other value is
        // ignored.
        if (b != 18) {
            if (b != -90) {
                if (b != -16) {
                    if (b == 114 && CanBusState.isEnabled()) {
                        CanbusFactory.sendSteerAngleSigned16(data[offset + 7], data[offset + 6], true, 540);
                        // Masking gives 0 to 255, and 0 is handled as releasing the last key.
                        // Example: byte 4 = 5 matches row 4 and sends 18 with flag 0; a following
                        // frame with 0 sends 18 with flag 1 and clears lastIndex.
                        this.sourceKey = data[offset + 4] & 255;
                        int row = 0;
                        int length = this.keyMap.length;
                        while (row < length) {
                            if (this.sourceKey == this.keyMap[row][0]) {
                                if (this.sourceKey != 0) {
                                    this.lastIndex = row;
                                }
                                break;
                            }
                            row++;
                        }
                        if (this.sourceKey != 0) {
                            // A nonzero code missing from keyMap leaves row equal to the table
                            // length and sends nothing.
                            if (row < this.keyMap.length) {
                                CanbusKeys.sendKey(this.keyMap[row][1], 0);
                                return;
                            }
                            return;
                        }
                        int lastRow = this.lastIndex;
                        if (lastRow < this.keyMap.length && lastRow != 255) {
                            CanbusKeys.sendKey(this.keyMap[lastRow][1], 1);
                        }
                        this.lastIndex = 255;
                        return;
                    }
                    return;
                }
                // The len minus 2 bytes after the type byte are decoded with the platform default
                // charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, len - 2));
                return;
            }
            CanbusFactory.sendParam(100, data[offset + 2] & 255);
            CanbusFactory.sendParam(101, data[offset + 3] & 255);
            CanbusFactory.sendParam(102, data[offset + 4] & 255);
            CanbusFactory.sendParam(103, data[offset + 5] & 255);
            CanbusFactory.sendParam(104, data[offset + 6] & 255);
            CanbusFactory.sendParam(105, data[offset + 7] & 255);
            return;
        }
        byte doorBits = data[offset + 4];
        // reverseFlag swaps which of bits 7 and 6 feed parameters 1 and 2; bits 5 to 2 always go
        // to 3, 4, 5 and 0. Example: byte 0xC4 gives 1, 1, 0, 0, 0, 1 for parameters 1, 2, 3, 4,
        // 5, 0.
        if (CanBusState.reverseFlag == 0) {
            CanbusFactory.sendParam(1, (doorBits >> 7) & 1);
            CanbusFactory.sendParam(2, (doorBits >> 6) & 1);
        } else {
            CanbusFactory.sendParam(1, (doorBits >> 6) & 1);
            CanbusFactory.sendParam(2, (doorBits >> 7) & 1);
        }
        CanbusFactory.sendParam(3, (doorBits >> 5) & 1);
        CanbusFactory.sendParam(4, (doorBits >> 4) & 1);
        CanbusFactory.sendParam(5, (doorBits >> 3) & 1);
        CanbusFactory.sendParam(0, (doorBits >> 2) & 1);
    }
}

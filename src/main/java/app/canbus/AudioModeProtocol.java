/*
 * Turns incoming bus frames into key events, a steering value, bit flags and a display name for
 * CarData. While CanBusState reports enabled, it keeps TICK_CMD registered with BusSender so that
 * a fixed MCU message is written periodically. onInit adds the task and calls CarDisPowerOnOff(1),
 * and onRelease removes it and calls CarDisPowerOnOff(0), each under the same enabled check. Key
 * frames share CanKey and selectedIndex between calls, so a release can report an earlier press.
 */
package app.canbus;

import module.canbus.analysis.TypeRzcData;

import app.canbus2.BusSender;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import util.ModuleCallbackList;

public class AudioModeProtocol extends BaseModule {

    public int CanKey = 0;
    /**
     * Row of the last matched nonzero key code, kept across frames for releases. It starts at 0,
     * so a release before any press reports row 0's key, 7.
     */
    public int selectedIndex;

    // Each row: code received in the frame, key passed to setKeyState
    public int[][] KeyCanKeyTable = new int[][]{
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {6, 12},
            {8, 13},
            {9, 18},
            {10, 26}
    };
    @Override
    public void onInit() {
        ModuleConfig config = settings;
        config.packageNames = null;
        config.mode = 1;
        config.enabled = 0;
        config.flagG = 0;
        config.flagO = 0;
        if (CanBusState.isEnabled()) {
            BusSender.addTask(TICK_CMD);
            TypeRzcData.CarDisPowerOnOff(1);
        }
    }

    @Override
    public void onRelease() {
        if (CanBusState.isEnabled()) {
            BusSender.removeTask(TICK_CMD);
            TypeRzcData.CarDisPowerOnOff(0);
        }
    }

    @Override
    public void register(IModuleCallback buffer, int index, int mask) {
        // Only slots 0 to 5 of CanBusState.slotValues are replayed to the callback. Other indices
        // are ignored, and mask is not used.
        if (index >= 0 && index < 6) {
            ModuleCallbackList.update(buffer, index, CanBusState.slotValues[index]);
        }

    }


    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        byte value;
        // Dispatch uses the frame's first byte, and each payload starts two bytes after offset.
        switch (data[offset]) {
            case 32:
                if (CanBusState.isEnabled()) {
                    value = data[offset + 2];
                    byte state = data[offset + 3];
                    this.CanKey = value & 255;
                    // Looks up the code in KeyCanKeyTable. When nothing matches, index ends at
                    // KeyCanKeyTable.length. selectedIndex keeps the last matching row and starts at
                    // 0.
                    int index = 0;
                    while (true) {
                        if (index >= this.KeyCanKeyTable.length) {
                            break;
                        }
                        if (this.CanKey == this.KeyCanKeyTable[index][0]) {
                            if (this.CanKey != 0) {
                                this.selectedIndex = index;
                            }
                            break;
                        } else {
                            index++;
                        }
                    }
                    // A nonzero state byte is a press. Code 3 finds row 2 and sends setKeyState(4,
                    // 0), and an unmatched code sends nothing. A zero state byte is a release and
                    // sends selectedIndex's key with 1, for example setKeyState(4, 1) after that
                    // press.
                    if ((state & 255) != 0) {
                        if (index < this.KeyCanKeyTable.length) {
                            BusSender.setKeyState(this.KeyCanKeyTable[index][1], 0);
                        }
                    } else if (index <= this.KeyCanKeyTable.length) {
                        BusSender.setKeyState(this.KeyCanKeyTable[this.selectedIndex][1], 1);
                    }
                    return;
                } else {
                    return;
                }
            case 41:
                // Bytes 2 and 3 go unchanged to the steering call, with the fixed arguments false
                // and 1120.
                CarData.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], false, 1120);
                return;
            case 36:
                // Bits 7, 6, 5, 4 and 2 each become a 0 or 1 parameter, and masking with 1 drops
                // the byte's sign extension. For 0x54, parameters 1, 3 and 0 get 1, and parameters
                // 2 and 4 get 0.
                value = data[offset + 2];
                if (CanBusState.reverseFlag ==1 ){
                    CarData.sendParam(1, (value >> 6) & 1);
                    CarData.sendParam(2, (value >> 7) & 1);
                } else {
                    CarData.sendParam(1, (value >> 6) & 1);
                    CarData.sendParam(2, (value >> 7) & 1);
                }
                CarData.sendParam(4, (value >> 5) & 1);
                CarData.sendParam(3, (value >> 4) & 1);
                CarData.sendParam(0, (value >> 2) & 1);
                return;
            case 48:
                // The name is the len - 2 bytes after the type bytes, decoded with the platform
                // default charset.
                CarData.setDisplayName(new String(data, offset + 2, len - 2));
                return;
            default:
                return;
        }
    }

    @Override
    public void cmd(int event, int[] intArgs, float[] floatArgs, String[] stringArgs) {
    }

    @Override
    public ModuleObject get(int event, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        return null;
    }

    public int tickCount = 0;

    public Runnable TICK_CMD = new Runnable() {
        @Override
        public void run() {
            tickCount = tickCount + 1;
            // The MCU write happens on every second run: the count goes to 1, then to 2, which
            // writes and resets it to 0.
            if (tickCount > 1){
                ToolkitDev.writeMcu(227, 144, 2, 41, 0);
                tickCount = 0;
            }
        }
    };

}

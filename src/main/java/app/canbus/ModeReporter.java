/*
 * Turns key frames whose first byte is 1 into key presses and releases through BusSender, mapping
 * bus codes 1 to 5 to key codes with valueTable. A press sends the mapped key with 0, and a later
 * release frame sends the key of the last matching row with 1, with selectedIndex carrying that
 * row between the two frames. Frames of other types, or arriving while the bus is disabled, are
 * ignored, and the remaining module calls do nothing.
 */
package app.canbus;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;

public class ModeReporter extends BaseModule {


    /**
     * Column 0 is the bus code and column 1 the key code; code 3 gives key 4 and code 4 gives key
     * 3.
     */
    public int[][] valueTable = {
            new int[]{1, 7},
            new int[]{2, 8},
            new int[]{3, 4},
            new int[]{4, 3},
            new int[]{5, 2},
    };
    public int currentValue = 0;
    public int selectedIndex = 255;

    @Override
    public void onInit() {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        if (data == null || offset < 0 || length < 1 || offset + length > data.length) return;
        byte typeByte = data[offset];
        // Here the frame type is the byte at offset itself; the byte after it is not read.
        if (typeByte != 1) return;
        if (length < 4) return;
        if (CanBusState.isEnabled()) {
            int valueB = data[offset + 2];
            int actionFlag = data[offset + 3] & 0xFF;
            currentValue = valueB & 0xFF;
            int index = 0;
            while (index < valueTable.length && currentValue != valueTable[index][0]) {
                index++;
            }
            // The row is remembered only on a match; the loop leaves index at 5 when the code is
            // unknown, so nothing is pressed.
            if (index < valueTable.length && currentValue != 0) {
                selectedIndex = index;
            }
            if ((actionFlag & 0xFF) != 0) {
                if (index < valueTable.length) {
                    BusSender.sendKeyCode(valueTable[index][1], 0);
                }
                return;
            }
            // A release sends the remembered row's key with 1 and then clears it to 255, so a
            // repeated release sends nothing.
            if (selectedIndex < valueTable.length && selectedIndex != 255) {
                BusSender.sendKeyCode(valueTable[selectedIndex][1], 1);
            }
            selectedIndex = 255;
            return;
        }
    }

    @Override
    public ModuleObject get(int controlCode, int[] args, float[] values, String[] text) {
        return null;
    }

    @Override
    public void cmd(int controlCode, int[] args, float[] values, String[] text) { }

    @Override
    public void register(IModuleCallback callback, int index, int mask) { }
}

/*
 * Maps key frames marked by 2 at offset 0 to local key events, and only while the bus is active.
 * The code at offset 2 is looked up in keyMap; a nonzero state at offset 3 sends a press, and zero
 * sends a release of the key stored in pressedIndex. Presses have no repeat guard, so every press
 * frame with a mapped code is forwarded.
 */
package canbus;

import control.KeyController;
import remote.RemoteCallback;
import remote.RemoteResult;

public class PanelKeyProtocol extends CanBusProtocol {
    public int pressedIndex;
    public int keyCode = 0;
    // CAN key code -> local key code
    public int[][] keyMap = {{1, 25}, {2, 34}, {3, 35}, {7, 21}, {8, 22}, {9, 12}, {10, 40}, {11, 41}, {12, 42}, {13, 43},
            {14, 44}, {15, 45}, {17, 11}, {22, 29}, {23, 7}, {24, 8}, {28, 3}, {29, 4}, {30, 65}, {31, 66}, {32, 38},
            {33, 55}, {34, 64}, {35, 39}, {25, 27}, {26, 28}, {36, 13}, {37, 54}};

    @Override
    public void onData(byte[] data, int start, int length) {
        if (data[start] == 2 && CanBus.isActive()) {
            byte code = data[start + 2];
            byte keyState = data[start + 3];
            keyCode = code & 0xff;
            int index;
            for (index = 0; index < keyMap.length; index++) {
                if (keyCode == keyMap[index][0]) {
                    if (keyCode != 0) {
                        pressedIndex = index;
                    }
                    break;
                }
            }
            // Any nonzero state byte counts as a press; unmapped codes send nothing.
            if ((keyState & 0xff) != 0) {
                // key pressed
                if (index < keyMap.length) {
                    KeyController.sendKey(keyMap[index][1], 0);
                }
                return;
            }
            // key released
            if (pressedIndex < keyMap.length && pressedIndex != 255) {
                KeyController.sendKey(keyMap[pressedIndex][1], 1);
            }
            // 255 marks that no key is held, so a second release frame sends nothing.
            pressedIndex = 255;
        }
    }

    @Override
    public RemoteResult query(int id, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void init() {}

    @Override
    public void command(int id, int[] ints, float[] floats, String[] strings) {}

    @Override
    public void release() {}

    @Override
    public void onRequest(RemoteCallback callback, int id, int arg) {}
}

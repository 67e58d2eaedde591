/*
 * Turns key frames from the vehicle bus into key events and does nothing else: settings are all
 * zeroed, only callback key 0 is served, queries return null and outgoing values are dropped.
 * parseFrame reacts only to frames whose first byte is 0x21; it looks the key code up in codeMap
 * and remembers the matched row in currentIndex, so a later release frame can report the same key.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import util.ModuleCallbackList;

public class BasicNaviModule extends BaseModule {
    public int type = 0;
    /**
     * Index of the last matched codeMap row; 255 means no key is held, and each release resets it
     * to this value.
     */
    public int currentIndex = 255;
    /**
     * Each row pairs a bus key code with the key id handed to CanbusKeys.setKeyState.
     */
    public int[][] codeMap = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {16, 18}, {17, 26}};

    @Override
    public void onInit() {
        settings.packages = null;
        settings.startMode = 0;
        settings.stopMode = 0;
        settings.priority = 0;
        settings.keepAlive = 0;
        settings.retryLimit = 0;
        settings.ackMode = 0;
        settings.ackCount = 0;
        settings.ackLimit = 0;
        settings.sleepMode = 0;
        settings.holdMode = 0;
        settings.resumeFlag = 0;
    }

    @Override
    public void register(IModuleCallback request, int key, int type) {
        // Only slot 0 is published; other keys are ignored.
        if(key >= 0 && key < 1) {
            ModuleCallbackList.update(request, key, CanBusState.slotValues[key]);
        }
    }

    @Override
    public ModuleObject get(int query, int[] indices, float[] values, String[] strings) {
        return null;
    }

    @Override
    public void sendValues(int param, int[] dataState, float[] timeState, String[] radioState) {}

    @Override
    public void onRelease() {}

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset]) {
            case 0x21: {
                // Map the CAN key code to a key event
                int value = data[offset + 2];
                int mode = data[offset + 3] & 255;
                // The byte is sign-extended, so the mask brings it back to 0..255 before matching.
                type = value & 255;
                int i = 0;
                int[][] keyMap;
                while (true) {
                    keyMap = codeMap;
                    if (i >= keyMap.length) {
                        break;
                    }
                    if (type != keyMap[i][0]) {
                        i++;
                        continue;
                    }
                    if (type != 0) {
                        currentIndex = i;
                    }
                    break;
                }

                // Mode 1 is a press and sends state 0; mode 0 is a release and sends state 1 for
                // the remembered row. Example: code 3 with mode 1 matches row 2 and sends key 4
                // with state 0, then a mode-0 frame sends key 4 with state 1 and clears
                // currentIndex. Other modes send nothing.
                if (mode == 1) {
                    if (i < keyMap.length) {
                        CanbusKeys.setKeyState(keyMap[i][1], 0);
                    }
                } else if (mode == 0) {
                    int index = currentIndex;
                    if (index < keyMap.length && index != 255) {
                        CanbusKeys.setKeyState(keyMap[index][1], 1);
                    }
                    currentIndex = 255;
                }
                return;
            }
        }
    }
}

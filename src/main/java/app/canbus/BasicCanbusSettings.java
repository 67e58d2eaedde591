/*
 * Turns key frames from the bus into local key events. parseFrame acts only on frames whose first
 * byte is 32. It looks the incoming key code up in KeyCanKeyTable and remembers the matching row
 * in selectedIndex. A press sends state 0 for that row's local id, and a release sends state 1 for
 * the row remembered from the last press. Every other override does nothing or returns null.
 */
package app.canbus;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;

public class BasicCanbusSettings extends BaseModule {
    public int CanKey = 0;
    /**
     * Starts at 255, so a release before any press sends nothing.
     */
    public int selectedIndex = 255;
    // Pairs of incoming key code and local key id.
    public int[][] KeyCanKeyTable = {
        {1, 7},
        {2, 8},
        {3, 4},
        {4, 3},
        {5, 18},
        {7, 2}
    };

    @Override
    public void onInit() {
        this.settings.packageNames = null;
        this.settings.enabledFlag = 0;
        this.settings.visibleFlag = 0;
        this.settings.autoStart = 0;
        this.settings.keepAlive = 0;
        this.settings.resetOnExit = 0;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        return null;
    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
    }

    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        int type = data[offset];
        switch (type) {
            case 32:
                // Byte 2 is the key code and byte 3 the action, both masked to 0..255. For code 3
                // the loop stops at row 2, so selectedIndex becomes 2. A code missing from the
                // table leaves index at 6 and selectedIndex unchanged.
                int p = data[offset + 2] & 255;
                int val = data[offset + 3] & 255;
                this.CanKey = p;
                int index = 0;
                while (true) {
                    if (index < this.KeyCanKeyTable.length) {
                        if (this.CanKey != this.KeyCanKeyTable[index][0]) {
                            index++;
                        } else {
                            if (this.CanKey != 0) {
                                this.selectedIndex = index;
                            }
                            break;
                        }
                    } else {
                        break;
                    }
                }
                // An action of 1 sends state 0 for this frame's mapped id; for example, code 5
                // gives setKeyState(18, 0). Any value other than 0 or 1 is ignored.
                if (val == 1) {
                    if (index < this.KeyCanKeyTable.length) {
                        BusSender.setKeyState(this.KeyCanKeyTable[index][1], 0);
                        return;
                    }
                    return;
                } else {
                    if (val == 0) {
                        // A release uses the row saved by the last matched press, not this frame's
                        // code, and then resets it to 255 so that a second release sends nothing.
                        if (this.selectedIndex < this.KeyCanKeyTable.length && this.selectedIndex != 255) {
                            BusSender.setKeyState(this.KeyCanKeyTable[this.selectedIndex][1], 1);
                        }
                        this.selectedIndex = 255;
                        return;
                    }
                    return;
                }
        }
    }
}

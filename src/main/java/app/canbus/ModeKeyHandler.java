/*
 * Turns command 0x72 frames into one press and one release of a mapped key, looking up the code at
 * offset+4 in KeyCanKeyTable. A press sets count to 1 and posts releaseTask; each run of that task
 * adds 1 and stops it once count passes 5. While count is nonzero, new presses are ignored. A zero
 * code sends the release, cancels releaseTask and clears count. onInit writes one MCU command, and
 * the IPC hooks do nothing.
 */
package app.canbus;

import app.canbus2.BusSender;
import dev.ToolkitDev;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

public class ModeKeyHandler extends BaseModule {

    /**
     * Code from the latest frame; 0 means a release.
     */
    public int currentValue = 255;
    public int selectedIndex = 255;

    // [displayCode, keyCode] pairs
    public int[][] KeyCanKeyTable = new int[][]{
        {1, 7}, {2, 8}, {3, 12}, {4, -1}, {5, 18},
        {6, 26}, {7, -1}, {8, 28}, {9, 27}, {10, 2}
    };

    /**
     * Nonzero while a press is in progress; it blocks further presses until a release or
     * releaseTask clears it.
     */
    public byte count = (byte) 0;

    public ModeKeyHandler() {
    }

    @Override
    public void onInit() {
        ToolkitDev.writeMcu(227, 2, 36, 34, 9);
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        if (frame[offset + 1] == 0x72 && CanBusState.isEnabled()) {
            currentValue = frame[offset + 4] & 255;

            int i = 0;
            while (i < this.KeyCanKeyTable.length) {
                if (currentValue != this.KeyCanKeyTable[i][0]) {
                    i++;
                } else {
                    if (currentValue != 0) {
                        selectedIndex = i;
                    }
                    break;
                }
            }

            if (currentValue != 0) {
                // Only the first press is forwarded. For example, code 5 sends key 18 with 0 and
                // sets count to 1; entries whose key is -1 are sent as -1.
                if (i < this.KeyCanKeyTable.length && count == (byte) 0) {
                    count = (byte) (count + 1);
                    BusSender.sendKey(this.KeyCanKeyTable[i][1], 0);
                    BusSender.postTask(releaseTask);
                }
            } else {
                // 255 marks that no key is held. selectedIndex starts at 255, so a release before
                // any press sends nothing.
                if (selectedIndex < this.KeyCanKeyTable.length && selectedIndex != 255) {
                    BusSender.sendKey(this.KeyCanKeyTable[selectedIndex][1], 1);
                    BusSender.removeTask(releaseTask);
                    count = (byte) 0;
                }
                selectedIndex = 255;
            }
        }
    }

    @Override
    public void cmd(int flags, int[] intValues, float[] floatValues, String[] stringValues) {
    }

    @Override
    public ModuleObject get(int flags, int[] intValues, float[] floatValues, String[] stringValues) {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int mask, int flags) {
    }

    public Runnable releaseTask = new Runnable() {
        @Override
        public void run() {
            count = (byte) (count + 1);
            if (count > 5) {
                // Here this is the Runnable itself, so the task removes its own posting and resets
                // count to 0.
                BusSender.removeTask(this);
                count = (byte) 0;
            }
        }
    };
}

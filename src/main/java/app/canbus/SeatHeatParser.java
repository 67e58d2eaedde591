/*
 * Turns two CAN frame types into key events and one parameter. Frame 0x90 carries a key code in
 * byte 2 and a press flag in byte 3. The code is looked up in mappings: a press sends the mapped
 * key with state 0, and a later release sends state 1 for the row saved in matchIndex. Frame 0x91
 * forwards byte 2 as parameter 1.
 */
package app.canbus;

import module.canbus.DataCanbus;
import app.canbus2.CanbusKeys;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import util.ModuleCallbackList;

public class SeatHeatParser extends BaseModule {
    /**
     * The left value is the key code from byte 2, and the right value is the key passed to
     * CanbusKeys.sendKey.
     */
    public int[][] mappings = {
        {1, 7},
        {2, 8},
        {3, 4},
        {4, 3},
        {5, 2},
        {7, 12},
        {10, 18},
        {11, 26},
        {12, 25},
        {13, 67},
        {14, 68}
    };
    public int code = 0;
    /**
     * 255 means no key is held; the value is set on a match and reset on every release frame.
     */
    public int matchIndex = 255;

    @Override
    public void onInit() {
        this.settings.flag = 0;
        this.settings.packageNames = null;
        this.settings.type = 0;
        this.settings.mode = 0;
        this.settings.value = 0;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void cmd(int what, int[] ints, float[] values, String[] strs) {
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] values, String[] strs) {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int which, int mask) {
        // Only ids 0 and 1 are pushed to the callback, and mask is not used.
        if (which >= 0 && which < 2) {
            ModuleCallbackList.update(callback, which, DataCanbus.DATA[which]);
        }
    }

    @Override
    public void parseFrame(byte[] data, int dataStart, int dataLength) {
        // The switch uses the signed byte, so -112 and -111 stand for 0x90 and 0x91.
        switch (data[dataStart]) {
            case -112:
                this.code = data[(dataStart + 2)] & 255;
                int i = 0;
                while (i < this.mappings.length) {
                    if (this.code == this.mappings[i][0]) {
                        if (this.code != 0) {
                            this.matchIndex = i;
                            break;
                        }
                        break;
                    }
                    i++;
                }
                // A byte 3 of 1 presses and 0 releases, and any other value is ignored. A release
                // with no held key sends nothing but still resets matchIndex.
                if ((data[(dataStart + 3)] & 255) == 1) {
                    if (i < this.mappings.length) {
                        CanbusKeys.sendKey(this.mappings[i][1], 0);
                        return;
                    }
                    return;
                } else if ((data[(dataStart + 3)] & 255) == 0) {
                    if (this.matchIndex < this.mappings.length && this.matchIndex != 255) {
                        CanbusKeys.sendKey(this.mappings[this.matchIndex][1], 1);
                    }
                    this.matchIndex = 255;
                    return;
                } else {
                    return;
                }
            case -111:
                CanbusFactory.sendParam(1, data[(dataStart + 2)] & 255);
                return;
            default:
                return;
        }
    }
}

/*
 * Turns frame 17 key codes into one key-state signal per press, plus a matching end signal when a
 * zero code arrives. pressCount blocks repeat signals and also counts the ticks of releaseTask.
 * The task clears pressCount after five ticks, so a held key can be signalled again from then on.
 */
package app.canbus;

import module.canbus.analysis.HandlerAnalysis;

import app.canbus2.CanbusKeys;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

public class RepeatKeyHandler extends BaseModule {

    public int currentCode = 0;
    public int lastIndex = 255;
    public int[][] codeTable = {
        {1, 7},
        {2, 8},
        {5, 18},
        {7, -1},
        {8, 4},
        {9, 3},
        {24, 12}
    };
    public byte pressCount = 0;
    /**
     * Each tick adds one to pressCount. Once the count passes 5, the task unregisters itself and
     * resets the count to 0.
     */
    public Runnable releaseTask = new Runnable() {
        @Override
        public void run() {
            pressCount++;
            if (pressCount > 5) {
                HandlerAnalysis.remove100msTick(RepeatKeyHandler.this.releaseTask);
                pressCount = 0;
            }
        }
    };

    @Override
    public void onInit() {
    }

    @Override
    public void cmd(int cmd, int[] values, float[] fvalues, String[] strings) {
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        if (data[offset + 1] == 17 && CanBusState.isEnabled()) {
            currentCode = data[offset + 4] & 0xFF;
            int idx = 0;
            while (idx < codeTable.length) {
                if (currentCode == codeTable[idx][0]) {
                    if (currentCode != 0) {
                        lastIndex = idx;
                    }
                    break;
                }
                idx++;
            }
            if (currentCode != 0) {
                // A nonzero code acts only when pressCount is 0, so repeated frames of one press
                // send a single signal until the tick resets the count.
                if (idx < codeTable.length && pressCount == 0) {
                    pressCount++;
                    CanbusKeys.setKeyState(codeTable[idx][1], 0);
                    HandlerAnalysis.add100msTick(releaseTask);
                    return;
                }
                return;
            }
            // 255 means nothing is left to release, so a second zero frame does nothing. lastIndex
            // starts at 255, so a zero frame before any press releases nothing.
            if (lastIndex < codeTable.length && lastIndex != 255) {
                CanbusKeys.setKeyState(codeTable[lastIndex][1], 1);
                HandlerAnalysis.remove100msTick(releaseTask);
                pressCount = 0;
            }
            lastIndex = 255;
        }
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void register(IModuleCallback request, int mask, int flag) {
    }

    @Override
    public ModuleObject get(int reqType, int[] params, float[] fparams, String[] strings) {
        return null;
    }
}

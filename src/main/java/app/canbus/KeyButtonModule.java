/*
 * Turns incoming bus frames into key events, switch parameters and a display name, choosing the
 * action by the byte at start+1. A press frame looks up its code in codeTable, sends the mapped
 * key once and arms resetTask on the BusSender timer. A frame with code 0 sends the release for
 * the remembered match and disarms the timer. matchIndex and pulseCount carry state from one frame
 * to the next, so a press and its release must reach the same instance in that order.
 */
package app.canbus;

import canbuslib.BusBuffer;
import canbuslib.CanResult;
import commands.BusSender;
import app.util.ModuleCallbackList;

public class KeyButtonModule extends BaseModule {
    /**
     * Index into codeTable of the last matched press. It is set to 255 after a release.
     */
    public int matchIndex;
    public int lastCode = 0;
    /**
     * Pairs of {incoming code, key sent}. A press whose code is not listed sends nothing.
     */
    public int[][] codeTable = {
        {1, 7}, {2, 8}, {7, 12}, {8, 32}, {9, 33}, {10, 2}
    };
    /**
     * Nonzero while a press is latched. A new press is not sent until this returns to 0.
     */
    public byte pulseCount = 0;
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            KeyButtonModule.this.pulseCount = (byte) (KeyButtonModule.this.pulseCount + 1);
            // The press sets the count to 1, and each timer tick adds one. When the count reaches
            // 6, five ticks after the press, the task unregisters itself and clears the latch.
            if (KeyButtonModule.this.pulseCount > 5) {
                BusSender.removeTimer(KeyButtonModule.getResetTask(KeyButtonModule.this));
                KeyButtonModule.this.pulseCount = (byte) 0;
            }
        }
    };

    @Override
    public void onInit() {
        ModuleConfig moduleConfig = this.settings;
        moduleConfig.packageNames = null;
        moduleConfig.flagE = 1;
        moduleConfig.flagF = 0;
        moduleConfig.flagG = 0;
        moduleConfig.flagO = 0;
    }

    @Override
    public void parseFrame(byte[] data, int start, int length) {
        // Choice is made on the byte at start+1. The -126 case reads up to start+9, so data must
        // hold at least that many bytes.
        switch (data[start + 1]) {
            case -127:
                if (CanBusState.isEnabled()) {
                    // Code 0 marks a release and any other value marks a press. When no entry
                    // matches, the loop leaves index equal to codeTable.length; code 0 never
                    // matches, so a release always ends that way.
                    this.lastCode = data[start + 4] & 255;
                    int index = 0;
                    while (index < this.codeTable.length) {
                        int code = this.lastCode;
                        if (code != this.codeTable[index][0]) {
                            index++;
                            continue;
                        }
                        if (code != 0) {
                            this.matchIndex = index;
                        }
                        break;
                    }
                    if (this.lastCode != 0) {
                        // Example: code 9 matches index 4, so key 33 is sent with 0 and pulseCount
                        // becomes 1.
                        if (index < this.codeTable.length && this.pulseCount == 0) {
                            this.pulseCount = (byte) (this.pulseCount + 1);
                            BusSender.sendKey(this.codeTable[index][1], 0);
                            BusSender.addTimer(this.resetTask);
                            return;
                        }
                        return;
                    }
                    int previous = this.matchIndex;
                    // A release sends the mapped key with 1, stops the timer and clears the latch,
                    // so the next press is sent at once.
                    if (previous < this.codeTable.length && previous != 255) {
                        BusSender.sendKey(this.codeTable[previous][1], 1);
                        BusSender.removeTimer(this.resetTask);
                        this.pulseCount = (byte) 0;
                    }
                    this.matchIndex = 255;
                    return;
                }
                return;
            case -126:
                // Bits 3 to 7 of byte start+9 go to parameters 5 down to 1. reverseFlag only
                // changes whether parameter 2 or parameter 1 is sent first; their values stay the
                // same.
                CanbusFactory.sendParam(5, (data[start + 9] >> 3) & 1);
                CanbusFactory.sendParam(4, (data[start + 9] >> 4) & 1);
                CanbusFactory.sendParam(3, (data[start + 9] >> 5) & 1);
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (data[start + 9] >> 6) & 1);
                    CanbusFactory.sendParam(1, (data[start + 9] >> 7) & 1);
                    return;
                } else {
                    CanbusFactory.sendParam(1, (data[start + 9] >> 7) & 1);
                    CanbusFactory.sendParam(2, (data[start + 9] >> 6) & 1);
                    return;
                }
            case -16:
                // Bytes from start+2 to the end of the frame are decoded with the platform default
                // charset.
                CanbusFactory.setDisplayName(new String(data, start + 2, length - 2));
                return;
            default:
                return;
        }
    }

    @Override
    public void sendValues(int type, int[] values, float[] floats, String[] strings) {
    }

    public static Runnable getResetTask(KeyButtonModule module) {
        return module.resetTask;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int index, int mask) {
        // Indices outside 0..97 are ignored. Any other index gets its current slotValues entry.
        if (index >= 0 && index < 98) {
            ModuleCallbackList.sendInts(buffer, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public CanResult queryState(int type, int[] values, float[] floats, String[] strings) {
        return null;
    }
}

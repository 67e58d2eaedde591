/*
 * Turns one frame type into steering-key events. When byte 0 is 1 and the bus is enabled, byte 2
 * is a key code looked up in codeTable and byte 3 is its state. The lifecycle and command methods
 * do nothing.
 */
package app.canbus;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;

public class ModeSettings extends BaseModule {
    public int lastIndex;
    public int currentCode = 0;

    @Override
    public void onInit() {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void cmd(int code, int[] ivalues, float[] fvalues, String[] svalues) {
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int remote) {
    }

    @Override
    public void parseFrame(byte[] canBuf, int valueStart, int length) {
        if(canBuf[valueStart] == 1) {
            if(CanBusState.isEnabled()) {
                int param = canBuf[valueStart + 2];
                int active = canBuf[valueStart + 3];
                this.currentCode = 0xFF & param;
                int i = 0;
                while (i < this.codeTable.length) {
                    if(this.currentCode == this.codeTable[i][0]) {
                        if (this.currentCode != 0) {
                            this.lastIndex = i;
                        }
                        break;
                    }
                    ++i;
                }
                int state = 0xFF & active;
                // A nonzero state sends the matched row's key with 0. A zero state sends the
                // lastIndex row's key with 1 and leaves lastIndex unchanged. lastIndex starts at
                // 0, so a release before any press sends key 7.
                if (state != 0) {
                    if (i < this.codeTable.length) {
                        BusSender.sendKey(this.codeTable[i][1], 0);
                    }
                } else if (i <= this.codeTable.length) {
                    BusSender.sendKey(this.codeTable[this.lastIndex][1], 1);
                }
            }
        }
    }

    @Override
    public ModuleObject get(int type, int[] ivalues, float[] fvalues, String[] svalues) {
        return null;
    }

    public int[][] codeTable = new int[][]{
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {6, 12},
            {7, 2},
            {8, 18},
            {9, 26}
    };
}

/*
 * Decodes frames from the vehicle bus and republishes them: status bits become numbered parameters
 * through CanbusFactory, key codes are looked up in codeTable and sent through CanbusKeys, and
 * steering angle and name frames are passed on. onInit queues cameraCheckTask and onRelease
 * removes the same instance, so the two calls must be paired. rawCode and matchIndex carry key
 * state from one frame to the next.
 */
package app.canbus;

import dev.ToolkitDev;
import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import util.JumpPage;
import util.ModuleCallbackList;

public class CameraControl extends BaseModule {
    public int rawCode = 0;
    /**
     * Row of codeTable matched by the last nonzero key code. The value 255 means none is pending,
     * and it is restored after each type 0 frame.
     */
    public int matchIndex = 255;
    // Vehicle key code -> system key code
    public int[][] codeTable = new int[][]{
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {7, 2},
            {8, 13},
            {9, 18},
            {10, 26}};
    /**
     * Writes a fixed frame to the MCU only while the named package is in front or the persist
     * property is true; otherwise a run does nothing.
     */
    public Runnable cameraCheckTask = new Runnable() {
        @Override
        public void run() {
            if (JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                ToolkitDev.writeMcu(227, 144, 2, 41, 0);
            }
        }
    };

    @Override
    public void onInit() {
        this.settings.channelMask = 0;
        this.settings.packageNames = null;
        this.settings.requestType = 1;
        this.settings.startMode = 0;
        this.settings.needsReset = 0;
        CanbusFactory.addToQueueH(this.cameraCheckTask);
    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueH(this.cameraCheckTask);
    }

    @Override
    public void cmd(int code, int[] intValues, float[] floatValues, String[] strValues) {
    }

    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        switch (data[offset]) {
            case 36: {
                byte param1Byte = data[offset + 2];
                // Bits 6 and 7 of byte 2 feed parameters 1 and 2, and a nonzero reverseFlag swaps
                // which bit goes to which.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (param1Byte >> 6) & 1);
                    CanbusFactory.sendParam(2, (param1Byte >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (param1Byte >> 7) & 1);
                    CanbusFactory.sendParam(2, (param1Byte >> 6) & 1);
                }
                CanbusFactory.sendParam(4, (param1Byte >> 5) & 1);
                CanbusFactory.sendParam(3, (param1Byte >> 4) & 1);
                break;
            }
            case 32:
                byte param1Byte0 = data[offset + 2];
                byte param1Byte1 = data[offset + 3];
                this.rawCode = param1Byte0 & 255;
                int index = 0;
                // Linear scan of the first column. index ends at the matching row, or at
                // codeTable.length when nothing matches. Example: raw code 9 stops at index 6,
                // whose system code is 18.
                while (true) {
                    if (index < this.codeTable.length) {
                        int base = this.rawCode;
                        if (base != this.codeTable[index][0]) {
                            index++;
                        } else {
                            // A zero code never updates matchIndex, so a later type 0 frame still
                            // refers to the key from an earlier nonzero code.
                            if (base != 0) {
                                this.matchIndex = index;
                            }
                            break;
                        }
                    } else {
                        break;
                    }
                }
                int type = param1Byte1 & 255;

                if (type == 1) {
                    if (index < this.codeTable.length) {
                        CanbusKeys.sendKey(this.codeTable[index][1], 0);
                    }
                    return;
                }
                // Type 0 ignores this frame's code and sends the remembered key with state 1. It
                // then clears the memory, so a second type 0 frame sends nothing. Type values
                // other than 0 and 1 send nothing.
                if (type == 0) {
                    if (this.matchIndex < this.codeTable.length && this.matchIndex != 255) {
                        CanbusKeys.sendKey(this.codeTable[this.matchIndex][1], 1);
                    }
                    this.matchIndex = 255;
                }

                return;
            case 41: {
                byte param1Byte2 = data[offset + 2], param1Byte3 = data[offset + 3];
                CanbusFactory.sendSteerAngleSigned16(param1Byte2, param1Byte3, true, 11760);
                break;
            }
            case 48:
                // The name text starts at byte 2, and offset + len must not exceed data.length.
                CanbusFactory.setDisplayName(new String(data, offset + 2, len - 2));
                break;
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only updateCode values 0..6 are served.
        if (updateCode >= 0 && updateCode < 7) {
            // Pushes the current slot value to the callback at once; codes outside the range are
            // dropped without a reply.
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        return null;
    }
}

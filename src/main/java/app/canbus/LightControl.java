/*
 * Decodes a third vehicle protocol: status bits go to numbered parameters, key codes go through
 * codeTable to CanbusKeys, and frame 125 carries sub-messages for turn light states, a scaled
 * 16-bit value and a signed steering angle. Two steering sources exist, and once a subtype 8
 * steering frame has been seen, the frame 38 source is ignored through suppressed. onInit attaches
 * repeatStartTask to the ACC-on event, and onRelease detaches it and cancels repeatTask.
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import module.main.EventMain;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import util.ModuleCallbackList;

public class LightControl extends BaseModule {

    public int rawCode = 0;
    /**
     * Row of codeTable matched by the last nonzero key code, with 255 meaning none; this table has
     * no zero entry.
     */
    public int matchIndex = 255;
    // Vehicle key code -> system key code
    public int[][] codeTable = new int[][]{
            {3, 1},
            {4, 2},
            {5, 18},
            {6, 12}};
    /**
     * Set by frame 125 subtype 8; nothing in this class clears it again.
     */
    public boolean suppressed = false;

    @Override
    public void onInit() {
        this.settings.packageNames = null;
        this.settings.requestType = 1;
        this.settings.startMode = 0;
        this.settings.needsReset = 0;
        this.settings.supportsAux = 0;

        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        CanbusKeys.cancelTask(CommandPackets.repeatTask);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        switch (data[offset]) {
            case 36: {
                byte param1Byte = data[offset + 2];
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (param1Byte >> 6) & 1);
                    CanbusFactory.sendParam(2, (param1Byte >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (param1Byte >> 6) & 1);
                    CanbusFactory.sendParam(2, (param1Byte >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (param1Byte >> 4) & 1);
                CanbusFactory.sendParam(4, (param1Byte >> 5) & 1);
                CanbusFactory.sendParam(5, (param1Byte >> 3) & 1);
                break;
            }
            case 38: {
                // Ignored once the signed steering angle frame has been seen
                if (this.suppressed) {
                    break;
                }
                // Byte 3 is passed first and byte 2 second, the reverse of the order used for the
                // subtype 8 angle.
                byte param1Byte2 = data[offset + 3], param1Byte3 = data[offset + 2];
                CanbusFactory.sendSteerAngleMagnitude15(param1Byte2, param1Byte3, false, 540);
                break;
            }
            case 32: {
                byte param1Byte0 = data[offset + 2];
                byte param1Byte1 = data[offset + 3];
                this.rawCode = param1Byte0 & 255;
                int index = 0;
                while (true) {
                    if (index < this.codeTable.length) {
                        int base = this.rawCode;
                        if (base != this.codeTable[index][0]) {
                            index++;
                        } else {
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

                // Type 0 sends the remembered key with state 1 and resets it. Any other type
                // value, not just 1, sends the key for this frame's code with state 0. Example:
                // code 5 matches row 2 and sends 18.
                if (type == 0) {
                    if (this.matchIndex < this.codeTable.length && this.matchIndex != 255) {
                        CanbusKeys.sendKey(this.codeTable[this.matchIndex][1], 1);
                    }
                    this.matchIndex = 255;
                } else {
                    if (index < this.codeTable.length) {
                        CanbusKeys.sendKey(this.codeTable[index][1], 0);
                    }
                }
                break;
            }
            case 125: {
                switch (data[offset + 2] & 255) {
                    case 1:
                        // Bits 3 and 4 of byte 3 are passed the same way in both branches. The
                        // persist property, 0 by default, selects which CommandPackets method
                        // receives them.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.updateLightTimers((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                        } else {
                            CommandPackets.applyLightStates((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                        }
                        break;
                    case 3: {
                        // Little-endian 16-bit value from bytes 3 (low) and 4 (high), divided by
                        // 100 with integer truncation. Example: 0x10 and 0x27 give 10000, then
                        // 100; a raw 99 gives 0.
                        int value = ((data[offset + 4] << 8 & 65280) | (data[offset + 3] & 255)) / 100;
                        CanbusFactory.sendParam(1031, value);
                        // The same value is pushed to widget slot 1049 as the pair {1, value}.
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, value}, null, null);
                        break;
                    }
                    case 8:
                        CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 540);
                        // Setting the flag after forwarding makes every later frame 38 a no-op.
                        this.suppressed = true;
                        break;
                }
                break;
            }
            // Frame id 0xFF arrives as the signed byte -1. The name starts at byte 2 and is
            // decoded with the platform default charset, and offset + len must not exceed data.length.
            case -1:
                CanbusFactory.setDisplayName(new String(data, offset + 2, len - 2));
                break;
        }
    }

    @Override
    public void cmd(int code, int[] intValues, float[] floatValues, String[] strValues) {
    }

    @Override
    public void register(IModuleCallback request, int mask1, int mask2) {
        // Only mask1 values 0..7 are answered, with the matching slotValues entry.
        if (mask1 >= 0 && mask1 < 8) {
            ModuleCallbackList.update(request, mask1, CanBusState.slotValues[mask1]);
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }
}

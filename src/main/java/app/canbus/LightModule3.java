/*
 * Turns CAN frames, chosen by their first byte, into key states, steering-angle updates, light
 * states and a left/right angle value; its other entry points do nothing. Key handling looks up
 * the status byte in codeTable and remembers the matched row until a frame with a zero state byte
 * releases it.
 */
package app.canbus;

import android.os.SystemProperties;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.ModuleCallbackList;

public class LightModule3 extends BaseModule {
    /**
     * Column 0 is a status byte and column 1 the key code passed to CanbusKeys; status 0 has no
     * row.
     */
    public int[][] codeTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 1}, new int[]{4, 2}, new int[]{5, 18}, new int[]{6, 12}, new int[]{7, 13}};
    /**
     * Set by a type-125 subtype-8 frame and never cleared here; once true, type-38 frames are
     * ignored.
     */
    public boolean overridden = false;
    public int statusCode = 0;
    /**
     * Row of the pending key, or 255 when none is pending.
     */
    public int tableIndex = 255;

    @Override // app.canbus.BaseModule
    public void onInit() {
    }

    @Override // app.canbus.BaseModule
    public void register(IModuleCallback callback, int type, int mask) {
    }

    @Override // app.canbus.BaseModule
    public ModuleObject get(int command, int[] values, float[] floats, String[] strings) {
        return null;
    }

    @Override // app.canbus.BaseModule
    public void cmd(int command, int[] values, float[] floats, String[] strings) {
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] frame, int offset, int length) {
        byte frameType = frame[offset];
        switch (frameType) {
            case 32:
                if (!CanBusState.isEnabled()) {
                    return;
                }
                this.statusCode = frame[offset + 2] & 255;
                boolean matched = false;
                int i = 0;
                // tableIndex changes only on a match, so a frame with an unknown or zero status
                // keeps the pending key.
                while (true) {
                    if (i >= this.codeTable.length) {
                        break;
                    }
                    if (this.statusCode != this.codeTable[i][0]) {
                        i++;
                    } else {
                        if (this.statusCode != 0) {
                            this.tableIndex = i;
                        }
                        matched = true;
                        break;
                    }
                }
                // Example: status 5 with byte 3 = 1 stores row 4 and sets key 18 to 0; a later
                // frame with byte 3 = 0 sets key 18 to 1 and resets tableIndex.
                if ((frame[offset + 3] & 255) != 0) {
                    if (matched && this.tableIndex < this.codeTable.length) {
                        CanbusKeys.setKeyState(this.codeTable[this.tableIndex][1], 0);
                        return;
                    }
                    return;
                } else {
                    if (this.tableIndex < this.codeTable.length && this.tableIndex != 255) {
                        CanbusKeys.setKeyState(this.codeTable[this.tableIndex][1], 1);
                    }
                    this.tableIndex = 255;
                    return;
                }
            case 38:
                if (!this.overridden) {
                    // Bytes 3 and 2 are passed in that order.
                    CanbusFactory.sendSteerAngleMagnitude15(frame[offset + 3], frame[offset + 2], false, 540);
                    return;
                }
                return;
            case 125:
                switch (frame[offset + 2]) {
                    case 1:
                        // An unset property reads as 0 and selects updateLightTimers.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.updateLightTimers((frame[offset + 3] >> 3) & 1, (frame[offset + 3] >> 4) & 1, 0);
                            return;
                        } else {
                            CommandPackets.applyLightStates((frame[offset + 3] >> 3) & 1, (frame[offset + 3] >> 4) & 1, 0);
                            return;
                        }
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    default:
                        return;
                    case 3:
                        // Byte 4 is the high byte and byte 3 the low byte, and the result is
                        // divided by 100 with truncation: 0x10 and 0x27 give 10000, so 100.
                        int leftRightAngle = (((frame[offset + 4] << 8) & 65280) | (frame[offset + 3] & 255)) / 100;
                        CanbusFactory.sendParam(1031, leftRightAngle);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, leftRightAngle}, null, null);
                        return;
                    case 8:
                        CanbusFactory.sendSteerAngleSigned16(frame[offset + 3], frame[offset + 4], true, 540);
                        this.overridden = true;
                        return;
                }
            default:
                return;
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
    }
}

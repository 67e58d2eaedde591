/*
 * Decodes car-bus frames for a second vehicle profile. Button frames become key events through
 * CanbusKeys, and door, status-bit, paired-value and steering frames become numbered parameters
 * through CanbusUtil. parseFrame dispatches on the first byte and reads fields from offset+2.
 * onInit hooks CommandPackets.repeatStartTask to the ACC-on event, and onRelease removes that hook
 * and cancels CommandPackets.repeatTask, so these calls stay paired. Commands and queries are not
 * handled, and registration only replays a stored DataCanbus value.
 */
package app.canbus;

import module.canbus.DataCanbus;

import app.canbus2.CommandPackets;

import app.canbus2.CanbusState;

import android.os.SystemProperties;
import util.ModuleCallbackList;
import app.canbus2.ControlHub;
import app.canbus2.CanbusKeys;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;

public class AirconReceiverAlt extends BaseModule {

    public int currentValue = 0;
    /**
     * This is an index into KeyCanKeyTable, and 255 means none is held. It is zero until the first
     * table match sets it.
     */
    public int lastIndex = 255;
    // button code reported by the car -> key code
    public int[][] KeyCanKeyTable = {{1, 7}, {2, 8}, {7, 2}, {9, 18}, {10, 26}, {19, 3}, {20, 4}};

    @Override
    public void onInit() {
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        settings.packageNames = null;
        settings.enabled = 1;
        settings.visible = 1;
        settings.autoHide = 0;
        settings.locked = 0;
        settings.persistent = 0;
        settings.muted = 0;
        settings.paused = 0;
        settings.silent = 0;
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        CanbusKeys.cancel(CommandPackets.repeatTask);
    }

    /**
     * Commands are accepted and ignored.
     */
    @Override
    public void cmd(int which, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] floats, String[] strings) {
        // Queries always return null.
        return null;
    }

    @Override
    public void register(IModuleCallback req, int index, int mask) {
        // Replays the stored DataCanbus value for the index to the new callback; indexes outside
        // 0–97 send nothing, and mask is unused.
        if (index >= 0 && index < 98) {
            ModuleCallbackList.update(req, index, DataCanbus.DATA[index]);
        }
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        int status;
        switch(frame[offset] & 255) {
            case 32:
                this.currentValue = frame[offset + 2] & 255;
                int match = 0;
                // Status 1 presses the matched entry with action 0, and status 0 releases the
                // remembered entry with action 1 and resets lastIndex. Car code 19 thus sends key
                // 3 on press and again on release. Since lastIndex starts at 255, a release before
                // any press sends nothing.
                while (match < this.KeyCanKeyTable.length) {
                    if (this.currentValue == this.KeyCanKeyTable[match][0]) {
                        if (this.currentValue != 0) {
                            this.lastIndex = match;
                        }
                        break;
                    }
                    ++match;
                }
                status = frame[offset + 3] & 255;
                if (status == 1) {
                    if (match < this.KeyCanKeyTable.length) {
                        CanbusKeys.sendKey(this.KeyCanKeyTable[match][1], 0);
                    }
                } else if (status == 0) {
                    if (this.lastIndex < this.KeyCanKeyTable.length && this.lastIndex != 255) {
                        CanbusKeys.sendKey(this.KeyCanKeyTable[this.lastIndex][1], 1);
                    }

                    this.lastIndex = 255;
                }
                break;
            case 36:
                match = frame[offset + 2] & 255;
                // Bits 7 and 6 go to parameters 2 and 1, swapped when DataCanbus.sDriverOnRight is
                // non-zero; bits 1 and 2 are not read.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusUtil.sendParam(2, match >> 7 & 1);
                    CanbusUtil.sendParam(1, match >> 6 & 1);
                } else {
                    CanbusUtil.sendParam(2, match >> 6 & 1);
                    CanbusUtil.sendParam(1, match >> 7 & 1);
                }

                CanbusUtil.sendParam(4, match >> 5 & 1);
                CanbusUtil.sendParam(3, match >> 4 & 1);
                CanbusUtil.sendParam(5, match >> 3 & 1);
                CanbusUtil.sendParam(0, match >> 0 & 1);
                break;
            case 39:
                // Byte +2 gives eight single-bit flags MSB first, and byte +3 gives three flags
                // plus a 4-bit value in its low nibble.
                CanbusUtil.sendParam(10, new int[]{frame[offset + 2] >> 7 & 1});
                CanbusUtil.sendParam(11, frame[offset + 2] >> 6 & 1);
                CanbusUtil.sendParam(12, frame[offset + 2] >> 5 & 1);
                CanbusUtil.sendParam(79, frame[offset + 2] >> 4 & 1);
                CanbusUtil.sendParam(13, frame[offset + 2] >> 3 & 1);
                CanbusUtil.sendParam(62, frame[offset + 2] >> 2 & 1);
                CanbusUtil.sendParam(65, frame[offset + 2] >> 1 & 1);
                CanbusUtil.sendParam(16, frame[offset + 2] >> 0 & 1);
                CanbusUtil.sendParam(18, new int[]{frame[offset + 3] >> 7 & 1});
                CanbusUtil.sendParam(19, frame[offset + 3] >> 6 & 1);
                CanbusUtil.sendParam(20, frame[offset + 3] >> 5 & 1);
                CanbusUtil.sendParam(21, frame[offset + 3] & 15);
                // Bytes +4 and +5 feed parameters 27 and 28, swapped when the system property is
                // true; the property is read separately for each value.
                status = frame[offset + 4] & 255;
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    status = frame[offset + 5] & 255;
                }

                // 0 maps to -2, 127 to -1 and 255 to -3, and any other value passes through, so 40
                // stays 40.
                if (status != 0) {
                    switch(status) {
                        case 127:
                            CanbusUtil.sendParam(27, -1);
                            break;
                        case 255:
                            CanbusUtil.sendParam(27, -3);
                            break;
                        default:
                            CanbusUtil.sendParam(27, status);
                    }
                } else {
                    CanbusUtil.sendParam(27, -2);
                }
                status = frame[offset + 5] & 255;
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    status = frame[offset + 4] & 255;
                }

                if (status != 0) {
                    switch(status) {
                        case 127:
                            CanbusUtil.sendParam(28, -1);
                            break;
                        case 255:
                            CanbusUtil.sendParam(28, -3);
                            break;
                        default:
                            CanbusUtil.sendParam(28, status);
                    }
                } else {
                    CanbusUtil.sendParam(28, -2);
                }

                // Only bit 0 of byte +6 is sent.
                CanbusUtil.sendParam(37, frame[offset + 6] >> 0 & 1);
                break;
            case 41:
                // Bit 7 of byte +3 selects the path. When it is set, the signed byte +2 and the
                // low nibble of byte +3 go out raw; when it is clear, the 12-bit value built from
                // them is subtracted from 4096.
                if ((frame[offset + 3] & 128) != 0) {
                    CanbusUtil.sendSteerAngleRaw(frame[offset + 2], frame[offset + 3] & 15, 0, 360);
                } else {
                    // For example byte +3 = 0x00 and byte +2 = 0x10 give 16, so 4080 = 0xFF0 is
                    // sent as 240 and 15; a raw 0 gives 4096, which is sent as 0 and 0.
                    int angleVal = 4096 - (((frame[offset + 3] << 8 & 3840) | (frame[offset + 2] & 255)));
                    CanbusUtil.sendSteerAngleSigned16(angleVal & 255, angleVal >> 8 & 15, true, 360);
                }
                break;
            case 48:
                // The text is the length - 2 bytes after the first two, decoded with the platform
                // default charset.
                CanbusUtil.setDisplayName(new String(frame, offset + 2, length - 2));
                break;
        }

    }
}

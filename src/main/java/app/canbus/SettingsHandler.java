/*
 * Turns incoming frames into numbered parameter slots, the display name and a steering angle, with
 * the frame's first byte choosing the layout. Frame types 1 to 5 each first write a fixed negative
 * marker into slot 98 and then fill their own slots, while 36 and 42 carry bit flags and climate
 * values. onInit sets the config and ties CommandPackets.repeatStartTask to the ACC-on event.
 * onRelease undoes that and removes the repeat task. register answers a subscriber with one slot's
 * current value, and cmd ignores every command.
 */
package app.canbus;

import module.canbus.DataCanbus;

import android.os.SystemProperties;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import util.ModuleCallbackList;

public class SettingsHandler extends BaseModule {

    /**
     * autoStart is 0 here, unlike the other handlers, and the only link made is the ACC-on notify
     * that onRelease removes.
     */
    @Override
    public void onInit() {
        ModuleConfig moduleConfig = this.settings;
        moduleConfig.packageNames = new String[]{"com.valdetra.canbus"};
        moduleConfig.mode = 1;
        moduleConfig.priority = 1;
        moduleConfig.delay = 0;
        moduleConfig.autoStart = 0;
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        CanbusKeys.removeTask(CommandPackets.repeatTask);
    }

    /**
     * Has an empty body, so commands sent to this module have no effect.
     */
    @Override
    public void cmd(int id, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void parseFrame(byte[] frame, int p, int len) {
        if (len < 1) {
            return;
        }
        // In the if-chain, types 1 to 5 are tested in turn, 41, 42 and 48 sit inside the b != 36
        // branch, and the final else handles only type 36.
        byte b = frame[p];
        if (b == 1) {
            if (len < 18) {
                return;
            }
            // Slot 98 = -1 is written before the data, so a reader of slot 98 learns which frame
            // type last arrived; types 2 to 5 write -2 to -5 there in the same way.
            CanbusFactory.sendParam(98, -1);
            // Single bytes such as p+5 are passed without masking, so they arrive as -128 to 127,
            // while the paired bytes below are joined into unsigned 16-bit values.
            CanbusFactory.sendParam(100, frame[p + 5]);
            CanbusFactory.sendParam(99, frame[p + 2]);
            // Bytes p+3 and p+4 form a big-endian 16-bit value, for example 0x12 and 0x34 give
            // 4660; the same join then fills slots 102 to 107 from pairs p+6 to p+17.
            CanbusFactory.sendParam(101, (((frame[p + 3] << 8) & 65280) | (frame[p + 4] & 255)));
            CanbusFactory.sendParam(102, (((frame[p + 6] << 8) & 65280) | (frame[p + 7] & 255)));
            CanbusFactory.sendParam(103, (((frame[p + 8] << 8) & 65280) | (frame[p + 9] & 255)));
            CanbusFactory.sendParam(104, (((frame[p + 10] << 8) & 65280) | (frame[p + 11] & 255)));
            CanbusFactory.sendParam(105, (((frame[p + 12] << 8) & 65280) | (frame[p + 13] & 255)));
            CanbusFactory.sendParam(106, (((frame[p + 14] << 8) & 65280) | (frame[p + 15] & 255)));
            CanbusFactory.sendParam(107, (65280 & (frame[p + 16] << 8)) | (frame[p + 17] & 255));
        } else if (b == 2) {
            if (len < 8) {
                return;
            }
            CanbusFactory.sendParam(98, -2);
            // Byte p+3 is skipped; slot 108 takes p+2 and slots 110 to 113 take p+4 to p+7.
            CanbusFactory.sendParam(108, frame[p + 2]);
            CanbusFactory.sendParam(110, frame[p + 4]);
            CanbusFactory.sendParam(111, frame[p + 5]);
            CanbusFactory.sendParam(112, frame[p + 6]);
            CanbusFactory.sendParam(113, frame[p + 7]);
        } else if (b == 3) {
            if (len < 4) {
                return;
            }
            CanbusFactory.sendParam(98, -3);
            CanbusFactory.sendParam(114, frame[p + 2]);
            CanbusFactory.sendParam(115, frame[p + 3]);
        } else if (b == 4) {
            if (len < 10) {
                return;
            }
            CanbusFactory.sendParam(98, -4);
            CanbusFactory.sendParam(116, frame[p + 2]);
            CanbusFactory.sendParam(117, frame[p + 3]);
            CanbusFactory.sendParam(118, frame[p + 4]);
            CanbusFactory.sendParam(119, frame[p + 5]);
            CanbusFactory.sendParam(120, frame[p + 6]);
            // Bytes p+7 and p+8 are skipped, and slot 121 takes p+9, so ten bytes are needed.
            CanbusFactory.sendParam(121, frame[p + 9]);
            // Besides the sendParam slots, this frame also writes 1 to item 123 of
            // DataCanbus.MCLS.
            ModuleCallbackList.update(DataCanbus.MCLS, 123, new int[]{1}, null, null);
        } else if (b == 5) {
            if (len < 3) {
                return;
            }
            CanbusFactory.sendParam(98, -5);
            CanbusFactory.sendParam(122, frame[p + 2]);
        } else if (b != 36) {
            if (b == 41) {
                if (len < 4) {
                    return;
                }
                // Bytes p+2 and p+3 go to sendSteerAngleSigned16 in frame order, with 5376 as the
                // last argument.
                CanbusFactory.sendSteerAngleSigned16(frame[p + 2], frame[p + 3], true, 5376);
            } else if (b != 42) {
                // For type 48 the name is the bytes after the two-byte header; other unknown
                // types, and type 48 shorter than two bytes, are ignored.
                if (b == 48 && len >= 2) {
                    CanbusFactory.setDisplayName(new String(frame, p + 2, len - 2));
                }
            } else {
                if (len < 7) {
                    return;
                }
                byte flags = frame[p + 2];
                byte flags2 = frame[p + 3];
                // With the property set, the two temperature bytes swap places before the special
                // values below are checked.
                boolean reverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                byte tempLeft = frame[p + 4];
                byte tempRight = frame[p + 5];
                // Swap left and right temperature when the system property asks for it
                if (reverseTemp) {
                    tempLeft = frame[p + 5];
                    tempRight = frame[p + 4];
                }
                byte extra = frame[p + 6];
                CanbusFactory.sendParam(10, (flags >> 7) & 1);
                CanbusFactory.sendParam(11, (flags >> 6) & 1);
                CanbusFactory.sendParam(12, (flags >> 5) & 1);
                CanbusFactory.sendParam(13, (flags >> 4) & 1);
                CanbusFactory.sendParam(14, (flags >> 2) & 1);
                CanbusFactory.sendParam(65, (flags >> 1) & 1);
                CanbusFactory.sendParam(16, (flags >> 0) & 1);
                CanbusFactory.sendParam(18, (flags2 >> 7) & 1);
                CanbusFactory.sendParam(19, (flags2 >> 6) & 1);
                CanbusFactory.sendParam(20, (flags2 >> 5) & 1);
                // Fan value is the low four bits of flags2, 0 to 15; bits 7 to 5 of the same byte
                // go to slots 18 to 20.
                CanbusFactory.sendParam(21, flags2 & 15);
                // The byte 0xFE, read as -2, is sent as -2 and 0xFF, read as -1, as -3; any other
                // byte is sent unsigned, 0 to 253.
                if (tempLeft == -2) {
                    CanbusFactory.sendParam(27, -2);
                } else if (tempLeft == -1) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, tempLeft & 255);
                }
                if (tempRight == -2) {
                    CanbusFactory.sendParam(28, -2);
                } else if (tempRight == -1) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, tempRight & 255);
                }
                // Bits 5 and 4 of the extra byte give slot 29 a value of 0 to 3, and bits 1 and 0
                // do the same for slot 30.
                CanbusFactory.sendParam(29, (extra >> 4) & 3);
                CanbusFactory.sendParam(30, extra & 3);
            }
        } else {
            if (len < 3) {
                return;
            }
            // Reached only for type 36; reverseFlag swaps bits 6 and 7 between slots 1 and 2, and
            // bit 2 goes to slot 0.
            if (CanBusState.reverseFlag == 0) {
                CanbusFactory.sendParam(1, (frame[p + 2] >> 6) & 1);
                CanbusFactory.sendParam(2, (frame[p + 2] >> 7) & 1);
            } else {
                CanbusFactory.sendParam(1, (frame[p + 2] >> 7) & 1);
                CanbusFactory.sendParam(2, (frame[p + 2] >> 6) & 1);
            }
            CanbusFactory.sendParam(3, (frame[p + 2] >> 4) & 1);
            CanbusFactory.sendParam(4, (frame[p + 2] >> 5) & 1);
            CanbusFactory.sendParam(5, (frame[p + 2] >> 3) & 1);
            CanbusFactory.sendParam(0, (frame[p + 2] >> 2) & 1);
        }
    }

    @Override
    public void register(IModuleCallback request, int mask, int flags) {
        // Masks outside 0 to 123 are ignored; slot 123 itself lies outside this range.
        if (mask >= 0 && mask < 124) {
            ModuleCallbackList.update(request, mask, CanBusState.slotValues[mask]);
        }
    }

    /**
     * Always returns null, so a state query gets no data from this module.
     */
    @Override
    public ModuleObject get(int type, int[] outInt, float[] outFloat, String[] outStr) {
        return null;
    }
}

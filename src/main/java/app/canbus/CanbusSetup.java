/*
 * Turns one vehicle's CAN frames into numbered parameter slots and sends two kinds of outgoing
 * command to the MCU. onInit fills the module settings, and a package list and an orientation are
 * set only when CanBusState.lockState is 1. parseFrame picks a branch from the second frame byte
 * and unpacks bit fields into CanbusFactory.sendParam calls keyed by slot number. sendValues maps
 * request codes 1 and 2 onto fixed MCU headers that carry the caller's ints.
 * registerCallbackWithMask gives a new listener the current value of one slot, read from
 * CanBusState.slotValues, for slots 0 to 118.
 */
package app.canbus;

import android.os.SystemProperties;

import app.App;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.ModuleCallbackList;
import protocol.CanSender;

public class CanbusSetup extends BaseModule {


    @Override
    public void onInit() {
        // The four display flags are set before the lock check, so they apply whether or not the
        // early return is taken.
        this.settings.mode = 1;
        this.settings.show = 1;
        this.settings.hidden = 0;
        this.settings.reserved = 0;
        // Any lockState other than 1 clears the package list and forces orientation 0, then
        // returns before the configuration is read.
        if (CanBusState.lockState != 1) {
            this.settings.packageNames = null;
            this.settings.orientation = 0;
            return;
        }
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        // Configuration orientation 1 (ORIENTATION_PORTRAIT) maps to settings orientation 0; every
        // other value, landscape included, maps to 1.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.orientation = 0;
        } else {
            this.settings.orientation = 1;
        }
    }

    @Override
    public void sendValues(int what, int[] ints, float[] floats, String[] strings) {
        switch (what) {
            case 1:
                // Code 1 needs at least three ints. A null or shorter array is dropped without
                // sending, and extra ints are ignored.
                if (ints != null && ints.length > 2) {
                    CanSender.sendMcuData(227, 3, 128, ints[0], ints[1], ints[2]);
                    return;
                }
                return;
            case 2:
                // Code 2 needs at least two ints and sends only the first two.
                if (ints != null && ints.length > 1) {
                    CanSender.sendMcuData(227, 2, 112, ints[0], ints[1]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The branch is chosen by the byte after offset. Bytes up to offset+9 are read without
        // checking length, so callers must pass complete frames.
        switch (data[offset + 1]) {
            case 118:
                byte value0 = data[offset + 2];
                byte value1 = data[offset + 3];
                byte value2 = data[offset + 6];
                byte value3 = data[offset + 9];
                CanbusFactory.sendParam(10, (value0 >> 6) & 1);
                // Slot 12 collapses the two-bit field at bits 4-5 into a flag: any nonzero value
                // reports 1.
                CanbusFactory.sendParam(12, ((value0 >> 4) & 3) != 0 ? 1 : 0);
                CanbusFactory.sendParam(16, (value1 >> 7) & 1);
                CanbusFactory.sendParam(11, (value1 >> 6) & 1);
                CanbusFactory.sendParam(13, (value1 >> 5) & 1);
                CanbusFactory.sendParam(14, (value1 >> 4) & 1);
                int tmp1 = data[offset + 4];
                int tmp2 = data[offset + 5];
                // When this system property is true, the two raw temperature bytes swap, so the
                // byte at offset+5 feeds slot 27 and the byte at offset+4 feeds slot 28.
                boolean highTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                int temp1 = highTemp ? tmp2 : tmp1;
                int temp2 = highTemp ? tmp1 : tmp2;
                // Each temperature byte holds a whole value in bits 1-7 and a half step in bit 0,
                // and the result is sent in tenths. Raw 45 gives 22 with half 1, so 225 is sent.
                // Raw 36 gives 18 and sends -2, and raw 64 gives 32 and sends -3. Values outside
                // 18..32 send nothing and leave the slot as it was.
                int t1_value = (temp1 >> 1) & 0xFF;
                int t1_half = temp1 & 1;
                if (t1_value == 18) {
                    CanbusFactory.sendParam(27, -2);
                } else if (t1_value == 32) {
                    CanbusFactory.sendParam(27, -3);
                } else if (t1_value > 18 && t1_value < 32) {
                    if (t1_half == 0) {
                        CanbusFactory.sendParam(27, t1_value * 10);
                    } else if (t1_half == 1) {
                        CanbusFactory.sendParam(27, (t1_value * 10) + 5);
                    }
                }
                // Same decoding as the first temperature, sent to slot 28.
                int t2_value = (temp2 >> 1) & 0xFF;
                int t2_half = temp2 & 1;
                if (t2_value == 18) {
                    CanbusFactory.sendParam(28, -2);
                } else if (t2_value == 32) {
                    CanbusFactory.sendParam(28, -3);
                } else if (t2_value > 18 && t2_value < 32) {
                    if (t2_half == 0) {
                        CanbusFactory.sendParam(28, t2_value * 10);
                    } else if (t2_half == 1) {
                        CanbusFactory.sendParam(28, (t2_value * 10) + 5);
                    }
                }
                CanbusFactory.sendParam(65, (value2 >> 7) & 1);
                CanbusFactory.sendParam(20, (value2 >> 6) & 1);
                CanbusFactory.sendParam(19, (value2 >> 5) & 1);
                CanbusFactory.sendParam(18, (value2 >> 4) & 1);
                CanbusFactory.sendParam(21, value2 & 15);
                // The byte at offset+9 splits into nibbles: the high nibble goes to slot 29 and
                // the low nibble to slot 30, each in the range 0-15.
                CanbusFactory.sendParam(29, (value3 >> 4) & 15);
                CanbusFactory.sendParam(30, value3 & 15);
                return;
            case 122:
                byte key = data[offset + 4];
                // reverseFlag swaps which of bits 7 and 6 feed slots 1 and 2. Bits 5 to 2 always
                // go to the same slots.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (key >> 7) & 1);
                    CanbusFactory.sendParam(2, (key >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (key >> 6) & 1);
                    CanbusFactory.sendParam(2, (key >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (key >> 5) & 1);
                CanbusFactory.sendParam(4, (key >> 4) & 1);
                CanbusFactory.sendParam(5, (key >> 3) & 1);
                CanbusFactory.sendParam(0, (key >> 2) & 1);
                return;
            case 123:
                byte value4 = data[offset + 2];
                byte value5 = data[offset + 3];
                byte value6 = data[offset + 4];
                byte value7 = data[offset + 5];
                byte value8 = data[offset + 6];
                byte value9 = data[offset + 7];
                byte value10 = data[offset + 8];
                byte value11 = data[offset + 9];
                CanbusFactory.sendParam(98, (value4 >> 0) & 1);
                CanbusFactory.sendParam(99, (value4 >> 1) & 1);
                // Slot 100 gets the two-bit field at bits 3-4, in the range 0-3.
                CanbusFactory.sendParam(100, (value4 >> 3) & 3);
                CanbusFactory.sendParam(101, (value4 >> 2) & 1);
                CanbusFactory.sendParam(105, (value5 >> 2) & 1);
                CanbusFactory.sendParam(102, (value5 >> 3) & 1);
                CanbusFactory.sendParam(111, (value5 >> 0) & 1);
                CanbusFactory.sendParam(112, (value5 >> 1) & 1);
                // The low nibble is scaled by 10, giving 0-150 in steps of 10; for example, 7
                // sends 70.
                CanbusFactory.sendParam(103, (value6 & 15) * 10);
                CanbusFactory.sendParam(104, (value6 >> 5) & 3);
                CanbusFactory.sendParam(106, (value7 >> 0) & 1);
                CanbusFactory.sendParam(107, (value7 >> 1) & 1);
                CanbusFactory.sendParam(108, (value7 >> 2) & 1);
                CanbusFactory.sendParam(109, (value7 >> 3) & 1);
                CanbusFactory.sendParam(110, (value7 >> 5) & 1);
                CanbusFactory.sendParam(113, (value7 >> 4) & 1);
                CanbusFactory.sendParam(114, (value8 >> 0) & 3);
                CanbusFactory.sendParam(115, (value8 >> 2) & 1);
                // Masking with 255 reads the signed byte as 0-255, so byte -1 sends 255.
                CanbusFactory.sendParam(116, (value9 >> 0) & 255);
                CanbusFactory.sendParam(117, (value10 >> 0) & 255);
                CanbusFactory.sendParam(118, (value11 >> 0) & 255);
                return;
            case -16:
                // Selector -16 (0xF0) carries text starting at offset+2 for length-2 bytes,
                // decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            default:
                return;
        }
    }

    @Override
    public ModuleData queryState(int code, int[] ints, float[] floats, String[] strings) {
        // No query is answered here, so the result is always null.
        return null;
    }

    @Override
    public void registerCallbackWithMask(Request request, int param, int mask) {
        // Only params 0 to 118 get a reply. Any other value sends nothing to the request.
        if (param >= 0 && param < 119) {
            ModuleCallbackList.sendInts(request, param, CanBusState.slotValues[param]);
        }
    }

    @Override
    public void onRelease() {
    }
}

/*
 * Decodes climate frames and the display name from the CAN bus. cmd type 0 sends its two ints to
 * the MCU. onInit makes the module's package visible only in portrait orientation and hooks
 * CommandPackets' repeat-start task to ACC-on. onRelease removes that hook and cancels the repeat
 * task. Climate values go out through CanbusFactory.sendParam under fixed parameter numbers, and
 * register replays stored slot values to new callbacks.
 */
package app.canbus;

import android.content.res.Configuration;
import android.os.SystemProperties;

import app.App;
import app.canbus2.BusSender;
import app.canbus2.CommandPackets;
import dev.ToolkitDev;
import module.main.EventMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.ModuleCallbackList;

public class PortraitCanbusClimate extends BaseModule {
    @Override
    public void cmd(int type, int[] ints, float[] floats, String[] strings) {
        // Only type 0 is handled, and it needs at least two ints; anything else is ignored.
        if (type == 0) {
            if (ints == null || ints.length < 2) {
                return;
            }
            ToolkitDev.writeMcu(227, 149, 2, ints[0], ints[1]);
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void onInit() {
        Configuration config = App.getInstance().getResources().getConfiguration();
        // 1 is Configuration.ORIENTATION_PORTRAIT. In landscape the package list is null.
        if (config.orientation == 1) {
            this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        } else {
            this.settings.packageNames = null;
        }
        this.settings.flagE = 0;
        this.settings.flagF = 1;
        this.settings.flagI = 0;
        this.settings.flagG = 0;
        this.settings.flagO = 0;
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        int leftValue;
        int rightValue;
        int cmd = frame[offset];
        switch (cmd) {
            case 40:
                // The bytes are read signed, without masking. Bit tests still work because sign
                // extension leaves bits 0 to 7 unchanged. Byte 2 supplies flags from bits 7, 6, 5,
                // 3 and 2.
                int bVal2 = frame[offset + 2];
                CanbusFactory.sendParam(10, (bVal2 >> 7) & 1);
                CanbusFactory.sendParam(11, (bVal2 >> 6) & 1);
                CanbusFactory.sendParam(12, (bVal2 >> 5) & 1);
                CanbusFactory.sendParam(13, (bVal2 >> 3) & 1);
                CanbusFactory.sendParam(14, (bVal2 >> 2) & 1);
                int bVal3 = frame[offset + 3];
                CanbusFactory.sendParam(18, (bVal3 >> 7) & 1);
                CanbusFactory.sendParam(19, (bVal3 >> 6) & 1);
                CanbusFactory.sendParam(20, (bVal3 >> 5) & 1);
                CanbusFactory.sendParam(21, (bVal3 >> 0) & 15);
                int leftTemp = frame[offset + 4];
                int rightTemp = frame[offset + 5];
                // When this system property is true, bytes 4 and 5 are swapped before decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = frame[offset + 5];
                    rightTemp = frame[offset + 4];
                }
                // Raw 0 maps to -2 and raw 31 maps to -3. Raw 1 to 29 gives leftTemp*5+175, so 1 is 180
                // and 29 is 320. Raw 32 to 35 gives 160 to 175, so 33 is 165. Any other value is
                // sent as -1.
                if (leftTemp == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (leftTemp == 31) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    // A signed byte above 127 is negative, so it falls through to -1.
                    if (leftTemp >= 1 && leftTemp <= 29) {
                        leftValue = (leftTemp * 5) + 175;
                    } else if (leftTemp >= 32 && leftTemp <= 35) {
                        leftValue = ((leftTemp - 32) * 5) + 160;
                    } else {
                        leftValue = -1;
                    }
                    CanbusFactory.sendParam(27, leftValue);
                }
                if (rightTemp == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (rightTemp == 31) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    if (rightTemp >= 1 && rightTemp <= 29) {
                        rightValue = (rightTemp * 5) + 175;
                    } else if (rightTemp >= 20 && rightTemp <= 35) {
                        rightValue = ((rightTemp - 32) * 5) + 160;
                    } else {
                        rightValue = -1;
                    }
                    CanbusFactory.sendParam(28, rightValue);
                }
                int bVal4 = frame[offset + 6];
                // Byte 6 supplies flags from bits 7 and 6 only.
                CanbusFactory.sendParam(65, (bVal4 >> 7) & 1);
                CanbusFactory.sendParam(16, (bVal4 >> 6) & 1);
                int bVal5 = frame[offset + 7];
                // Byte 7 is a third temperature, sent as parameter 40. Raw 0 and raw 31 give the
                // same markers as the left and right temperatures.
                if (bVal5 == 0) {
                    CanbusFactory.sendParam(40, -2);
                } else if (bVal5 == 31) {
                    CanbusFactory.sendParam(40, -3);
                } else {
                    int tVal3 = (bVal5 < 1 || bVal5 > 29) ? (bVal5 < 20 || bVal5 > 35) ? -1 : ((bVal5 - 32) * 5) + 160 : (bVal5 * 5) + 175;
                    CanbusFactory.sendParam(40, tVal3);
                }
                int bVal6 = frame[offset + 8];
                // Byte 8 holds three flags in bits 7 to 5 and a 4-bit value in its low nibble.
                CanbusFactory.sendParam(48, (bVal6 >> 7) & 1);
                CanbusFactory.sendParam(46, (bVal6 >> 6) & 1);
                CanbusFactory.sendParam(47, (bVal6 >> 5) & 1);
                CanbusFactory.sendParam(44, (bVal6 >> 0) & 15);
                return;
            case 48:
                CanbusFactory.setDisplayName(new String(frame, offset + 2, length - 2));
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        BusSender.cancelTask(CommandPackets.repeatTask);
    }

    @Override
    public void register(IModuleCallback callback, int num, int mask) {
        // The upper bound keeps num inside the slots this module reports; out-of-range numbers are
        // ignored.
        if (num >= 0 && num < 98) {
            ModuleCallbackList.update(callback, num, CanBusState.slotValues[num]);
        }
    }

}

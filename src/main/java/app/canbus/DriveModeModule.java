/*
 * Decodes drive-mode and gear frames into numbered params and forwards two-value commands to the
 * MCU. onInit fills settings, choosing orientationFlag from the current screen orientation, and
 * registers CommandPackets.repeatStartTask for the ACC-on event. onRelease drops that registration
 * and removes CommandPackets.repeatTask from CanbusKeys. parseFrame switches on the first frame
 * byte and reads the payload from offset+2.
 */
package app.canbus;

import module.canbus.analysis.TypeTemperture;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.SystemProperties;

import app.App;
import module.main.EventMain;
import util.ModuleCallbackList;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;

public class DriveModeModule extends BaseModule {

    @Override
    public void onInit() {
        settings.appPackages = new String[]{"com.valdetra.canbus"};
        settings.eventFlag = 1;

        Resources res = App.getInstance().getResources();
        Configuration config = res.getConfiguration();
        // Portrait gives 0, and every other orientation, including undefined, gives 1; the
        // orientation is read once, each time onInit runs.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            settings.orientationFlag = 0;
        } else {
            settings.orientationFlag = 1;
        }

        settings.appFlag = 1;
        settings.climateFlag = 1;
        settings.optionFlag = 0;
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);

    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        CanbusKeys.remove(CommandPackets.repeatTask);
    }

    @Override
    public void cmd(int code, int[] ints, float[] floats, String[] strings) {
        switch (code) {
            case 0:
                // Both values must be present; they go unchanged as the last two MCU arguments.
                if (CanbusFactory.hasMinLength(ints, 2)) {
                    ToolkitDev.writeMcu(227, 113, 2, ints[0], ints[1]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public ModuleObject get(int code, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset]) {
            case 0x1:
                if (length < 6) {
                    return;
                }
                int value1 = data[offset + 2];
                int value2 = data[offset + 3];
                int value3 = data[offset + 4];
                int value4 = data[offset + 5];
                // The low 3 bits of value2 go to param 21, and bits 3..5 select the drive mode.
                CanbusFactory.sendParam(21, value2 & 7);
                int drive = value2 >> 3 & 7;

                int sport, comfort, eco;
                // Mode to flags: 1 is comfort, 2 is comfort and eco, 3 is eco, 4 is sport and eco,
                // 5 is sport, and anything else is none. Example: value2 0x2A gives param 21 = 2
                // and drive 5, so sport is 1, comfort 0 and eco 0, with bit 6 equal to 0.
                if (drive == 1) {
                    sport = 0;
                    comfort = 1;
                    eco = 0;
                } else if (drive == 2) {
                    sport = 0;
                    comfort = 1;
                    eco = 1;
                } else if (drive == 3) {
                    sport = 0;
                    comfort = 0;
                    eco = 1;
                } else if (drive == 4) {
                    sport = 1;
                    comfort = 0;
                    eco = 1;
                } else if (drive == 5) {
                    sport = 1;
                    comfort = 0;
                    eco = 0;
                } else {
                    sport = 0;
                    comfort = 0;
                    eco = 0;
                }

                CanbusFactory.sendParam(18, sport);
                CanbusFactory.sendParam(19, comfort);
                CanbusFactory.sendParam(20, eco);
                CanbusFactory.sendParam(77, drive);
                CanbusFactory.sendParam(13, (value2 >> 6) & 1);

                // The low and high nibbles of value3 go to params 27 and 28, swapped when the
                // boolean system property is set. For example, 0x52 gives 27 = 2 and 28 = 5 by
                // default.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    CanbusFactory.sendParam(28, value3 & 0x0f);
                    CanbusFactory.sendParam(27, (value3 & 0xff) >> 4);
                } else {
                    CanbusFactory.sendParam(27, value3 & 0x0f);
                    CanbusFactory.sendParam(28, (value3 & 0xff) >> 4);
                }
                // Param 11 is 1 only when the low two bits equal 2, so a value of 3 gives 0.
                CanbusFactory.sendParam(11, (value4 & 3) == 2 ? 1 : 0);
                CanbusFactory.sendParam(12, (value4 >> 2) & 1);
                CanbusFactory.sendParam(62, (value4 >> 3) & 1);
                CanbusFactory.sendParam(15, (value4 >> 4) & 1);
                CanbusFactory.sendParam(16, (value4 >> 5) & 1);

                // Only the temperature byte depends on the enabled state; the params above are
                // sent either way.
                if (CanBusState.isEnabled()) {
                    TypeTemperture.temperture6((byte) value1);
                }
                return;

            case 0x24:
                if (length < 3) {
                    return;
                }
                // Every frame of this type is decoded, with no bit of gear_byte acting as a gate.
                // reverseFlag swaps bits 6 and 7 between params 1 and 2.
                int gear_byte = data[offset + 2];
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (gear_byte >> 6) & 1);
                    CanbusFactory.sendParam(2, (gear_byte >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (gear_byte >> 7) & 1);
                    CanbusFactory.sendParam(2, (gear_byte >> 6) & 1);
                }
                CanbusFactory.sendParam(4, (gear_byte >> 5) & 1);
                CanbusFactory.sendParam(3, (gear_byte >> 4) & 1);
                CanbusFactory.sendParam(5, (gear_byte >> 3) & 1);
                CanbusFactory.sendParam(0, (gear_byte >> 2) & 1);
                return;

            default:
                return;
        }
    }

    @Override
    public void register(IModuleCallback callback, int id, int mask) {
        // Ids 0..123 are replayed with their slot value; mask is not used.
        if (id >= 0 && id < 124) {
            ModuleCallbackList.update(callback, id, CanBusState.slotValues[id]);
        }
    }
}

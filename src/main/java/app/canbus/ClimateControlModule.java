/*
 * Handles a climate-focused set of car frames and one outgoing command. Button codes become key
 * presses and releases through levelTable, a signed temperature byte and four airflow bytes go to
 * AirControl, and a steering byte goes to CanbusFactory. Command code 1003 starts or stops
 * blinkTask, which keeps resending an MCU command while running is true. parseFrame switches on
 * the first frame byte and reads the payload from offset+2 onward.
 */
package app.canbus;

import appcontext.AirControl;
import app.util.MainHandler;
import app.util.ModuleCallbackList;
import app.util.RemovableHandler;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;

public class ClimateControlModule extends BaseModule {

    public int currentLevel = 0x0;
    public int selectedIndex;

    // Button code reported by the car -> key code
    public int[][] levelTable = new int[][]{
            new int[]{0x1, 0x2},
            new int[]{0x2, 0x7},
            new int[]{0x3, 0x8},
            new int[]{0x4, 0x3},
            new int[]{0x5, 0x4},
            new int[]{0x70, 0xc},
    };

    /**
     * Shared between sendValues and blinkTask: clearing it makes the next scheduled run return
     * without reposting.
     */
    public boolean running = false;
    // Resends the command every 400 ms while running is set
    public Runnable blinkTask = new Runnable() {
        @Override
        public void run() {
            if (ClimateControlModule.this.running) {
                SerialDeviceSetup.sendMcuData(227, -117, 2, 32, 1);
                RemovableHandler.getInstance().postDelayed(this, 400L);
            }
        }
    };

    @Override
    public void onInit() {
        settings.appPackages = null;
        settings.appFlag = 0;
        settings.eventFlag = 0;
        settings.climateFlag = 1;
        settings.optionFlag = 0;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void sendValues(int code, int[] ints, float[] floats, String[] strings) {
        switch (code) {
            case 1003:
                // ints must be non-null and hold at least one element, because ints[0] is read
                // without a length check; values other than 0 and 1 are ignored.
                if (ints[0] == 1) {
                    running = true;
                    // The first run goes through this handler; each later run reposts itself on
                    // RemovableHandler.
                    MainHandler.closeVideo2().post(blinkTask);
                    return;
                } else if (ints[0] == 0) {
                    running = false;
                    // Sends the same command with last argument 0 right away, since the pending
                    // run will see running false and stop.
                    SerialDeviceSetup.sendMcuData(227, -117, 2, 32, 0);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public ModuleData queryState(int code, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset]) {
            case 0x20:
                if (length < 4) {
                    return;
                }
                if (CanBusState.isEnabled()) {
                    int value_l = data[offset + 2];
                    int value_h = data[offset + 3];
                    currentLevel = value_l & 0xff;
                    int i = 0;
                    // i ends at levelTable.length when the code has no row, and then no press is
                    // sent.
                    while (i < levelTable.length) {
                        if (currentLevel == levelTable[i][0]) {
                            if (currentLevel != 0) {
                                selectedIndex = i;
                            }
                            break;
                        }
                        i++;
                    }
                    if ((value_h & 0xff) != 0) {
                        if (i < levelTable.length) {
                            CanbusKeys.sendKey(levelTable[i][1], 0);
                        }
                    } else if (selectedIndex >= 0 && selectedIndex < levelTable.length) {
                        CanbusKeys.sendKey(levelTable[selectedIndex][1], 1);
                    }
                }
                return;


            case 0x21:
                if (length < 3) {
                    return;
                }
                if (CanBusState.isEnabled()) {
                    int i_temp = data[offset + 2];

                    // Bit 7 chooses the sign and the low 7 bits the size, in steps of 10 around
                    // 1000; for example, 0x85 gives 950 and 0x05 gives 1050.
                    if ((i_temp & 0x80) != 0) {
                        AirControl.setTemperature(1000 - (i_temp & 0x7f) * 10);
                    } else {
                        AirControl.setTemperature(1000 + ((i_temp & 0x7f) * 10));
                    }

                }
                return;


            case 0x22:
                if (length < 7) {
                    return;
                }
                if (CanBusState.isEnabled()) {
                    // The byte at offset+2 is skipped; each of the four bytes from offset+3 is
                    // passed through CommandPackets.scaleFrom15 before AirControl receives it.
                    int windX = CommandPackets.scaleFrom15(data[offset + 3] & 0xff);
                    int windY = CommandPackets.scaleFrom15(data[offset + 4] & 0xff);
                    int center_side = CommandPackets.scaleFrom15(data[offset + 5] & 0xff);
                    int ac = CommandPackets.scaleFrom15(data[offset + 6] & 0xff);
                    AirControl.setWindX(windX);
                    AirControl.setWindY(windY);
                    AirControl.setCenterSide(center_side);
                    AirControl.setAc(ac);
                }
                return;


            case 0x23:
                if (length < 3) {
                    return;
                }
                int wheel = data[offset + 2];
                // The low 7 bits are the magnitude and bit 7 is passed as the third argument; for
                // example, 0x85 sends (5, 0, 1, 40).
                CanbusFactory.sendSteerAngleRaw(wheel & 0x7f, 0x00, (wheel >> 7) & 1, 40);
                return;


            default:
        }
    }

    @Override
    public void registerCallbackWithMask(Request callback, int id, int mask) {
        // Only id 0 is replayed; mask is not used.
        if (id >= 0 && id < 1) {
            ModuleCallbackList.sendInts(callback, id, CanBusState.slotValues[id]);
        }
    }
}

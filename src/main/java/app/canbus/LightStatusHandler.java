/*
 * Turns CAN frames into key presses, side-view switches, and front and rear radar distances.
 * parseFrame dispatches on the byte at pos and reads the payload from pos+2. The 0x23 case keeps
 * the last four front values in Type1Xp1Data, so it only raises the radar display on a change.
 * onInit hooks repeatStartTask to the ACC-on notification, and onRelease removes it along with any
 * pending repeatTask.
 */
package app.canbus;

import com.valdetra.ipc.ModuleObject;
import module.canbus.DataCanbus;
import util.ModuleCallbackList;

import module.main.DataMain;
import module.main.HandlerMain;

import app.canbus2.ControlHub;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.canbus.analysis.Type1Xp1Data;

public class LightStatusHandler extends BaseModule {
    /**
     * Last unsigned key code from a 0x20 frame.
     */
    public int CanKey = 0;
    // Rows of {reported level, key code}
    public int[][] KeyCanKeyTable = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 18}, {6, 12}, {7, 2}, {8, 13}, {9, 18}, {10, 26}};
    /**
     * Starts at 0xff, not 0 as levelIndex does in the other handlers, so a release arriving before
     * any matched press sends no key.
     */
    public int TemCanKey = 0xff;

    @Override
    public void onInit() {
        EventMain.NE_ACC_ON.addNotify(ControlHub.CommandPackets.repeatStartTask, 1);
        // packageNames is null, and every mode and value listed here is 0 for this module.
        settings.packageNames = null;
        settings.modeA = 0;
        settings.modeB = 0;
        settings.modeC = 0;
        settings.modeD = 0;
        settings.modeE = 0;
        settings.valueO = 0;
    }

    @Override
    public void parseFrame(byte[] data, int pos, int len) {

        switch (data[pos]) {
            case 0x20:
            {
                int levelValue = data[pos + 2];
                int state = data[pos + 3];
                // The field CanKey holds the unsigned key code (a byte of 0xFA gives 250). The local
                // state is the event byte at pos+3.
                this.CanKey = levelValue & 0xFF;
                // Find the table row for the reported key code
                int index = 0;
                // When no row matches, index ends equal to KeyCanKeyTable.length and the event-1 send
                // below is skipped. A match updates TemCanKey for either event value.
                for (; index < KeyCanKeyTable.length; index++) {
                    if (this.CanKey == KeyCanKeyTable[index][0]) {
                        if (this.CanKey != 0) {
                            TemCanKey = index;
                        }
                        break;
                    }
                }
                // Event 1 sends this frame's row key with 0. Event 0 sends the last matched row
                // key with 1, then sets TemCanKey to 0xff. Any other event byte sends nothing.
                if ((state & 0xFF) == 1) {
                    if (index < KeyCanKeyTable.length) {
                        ControlHub.CanbusKeys.sendKey(KeyCanKeyTable[index][1], 0);
                    }
                } else if ((state & 0xFF) == 0) {
                    if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
                        ControlHub.CanbusKeys.sendKey(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    TemCanKey = 0xff;
                }
            }
            break;
            case 0x26:
                // Both angle bytes are passed signed, with false and 0x21c (540) as fixed
                // arguments.
                CanbusUtil.sendAngle(data[pos + 2], data[pos + 3], false, 0x21c);
                break;
            case 0x7D:
                // Only a subtype byte of 1 is handled. Bits 3 and 4 of pos+3 go to
                // CanbusRightAndLeft360View, and the whole unsigned byte is also sent as the
                // second array element under callback id 1049.
                if ((data[pos + 2] & 0xFF) == 1) {
                    Type1Xp1Data.CanbusRightAndLeft360View((data[pos + 3] >> 3) & 1, (data[pos + 3] >> 4) & 1, 0);
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11, (data[pos + 3] & 0xFF)}, null, null);
                }
                break;
            case 0x22:
                // Rear distances come from pos+2 to pos+5, in the order rl, rml, rmr, rr, each
                // converted by CarGetRadarDistance. Rear frames never change the radar display's
                // visibility.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[pos + 2] & 0xFF));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[pos + 3] & 0xFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[pos + 4] & 0xFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[pos + 5] & 0xFF));
                break;
            case 0x23:
            {
                int light = data[pos + 2] & 0xFF;
                int antiLock = data[pos + 3] & 0xFF;
                int dsc = data[pos + 4] & 0xFF;
                int epb = data[pos + 5] & 0xFF;
                // All four zero hides the radar. A change from the stored front values shows it,
                // sets radarnum to 4 and posts CONTROL_CAR_RADAR, but only when sHostBackcar is 0.
                if (light == 0 && antiLock == 0 && dsc == 0 && epb == 0) {
                    HandlerMain.radar(0);
                } else if (Type1Xp1Data.RadarFl != light
                        || Type1Xp1Data.RadarFml != antiLock
                        || Type1Xp1Data.RadarFmr != dsc
                        || Type1Xp1Data.RadarFr != epb) {
                    if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        ControlHub.CanbusKeys.post(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }
                // Stored in every case, so a change that arrives while sHostBackcar is nonzero
                // does not show the radar on a later identical frame.
                Type1Xp1Data.RadarFl = light;
                Type1Xp1Data.RadarFml = antiLock;
                Type1Xp1Data.RadarFmr = dsc;
                Type1Xp1Data.RadarFr = epb;
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[pos + 2] & 0xFF));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[pos + 3] & 0xFF));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[pos + 4] & 0xFF));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[pos + 5] & 0xFF));
                break;
            }
        }
    }

    @Override
    public void register(IModuleCallback request, int dataId, int mask) {

    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(ControlHub.CommandPackets.repeatStartTask);
        ControlHub.CanbusKeys.remove(ControlHub.CommandPackets.repeatTask);
    }

    @Override
    public void cmd(int action, int[] intArgs, float[] floatArgs, String[] stringArgs) {

    }

    @Override
    public ModuleObject get(int action, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        return null;
    }

}

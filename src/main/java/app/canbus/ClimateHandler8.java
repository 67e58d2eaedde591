/*
 * Turns incoming CAN frames into key events, radar distances and a temperature value, picking the
 * action from the byte after the frame start. In a key frame, a matched nonzero code sends state 0
 * for its mapped key id and remembers its row in lastIndex. A later code 0 then sends state 1 for
 * that remembered key, so the two frames make one key cycle. Two radar frame types feed eight
 * distances through TypeRzcData.CarGetRadarDistance, and one of them compares three readings with
 * values kept in ControlHub.CommandPackets between frames. Every branch except 41 does nothing
 * unless CanBusState.isEnabled() is true.
 */
package app.canbus;

import module.main.DataMain;
import module.main.HandlerMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.canbus.analysis.TypeRzcData;
import module.canbus.analysis.TypeTemperture;
import app.canbus2.ControlHub;

public class ClimateHandler8 extends BaseModule {

    public int currentMode = 0;
    /**
     * Holds the modeTable row of the last matched nonzero code, with 255 marking that no key is
     * pending; the table has fewer than 255 rows, so the marker never names a real row.
     */
    public int lastIndex = 255;

    // Pairs of {incoming key code, key id}
    public int[][] modeTable = {
            {2, 5},
            {3, 34},
            {4, 35},
            {7, 29},
            {8, 6},
            {16, 2},
            {17, 2},
            {18, 4},
            {19, 3},
            {20, 7},
            {21, 8},
            {22, 12},
            {23, 34},
            {24, 35},
            {33, 2},
            {34, 11},
            {35, 13},
            {41, 13},
            {42, 55},
            {43, 1},
            {44, 54},
            {45, 18},
            {46, 5},
            {48, 18},
            {49, 26},
            {50, 1},
            {51, 24},
            {52, 55},
            {53, 1},
            {54, 54},
            {55, 1},
            {56, 34},
            {57, 35},
            {64, 32},
            {65, 33},
            {66, 20},
            {67, 19},
            {68, 40},
            {69, 41},
            {70, 42},
            {71, 43},
            {72, 44},
            {73, 45},
            {74, 2},
            {80, 21},
            {81, 18},
            {82, 38},
            {83, 58},
            {84, 25},
            {85, 11},
            {86, 3},
            {87, 4},
            {88, 34},
            {89, 35},
            {97, 2},
            {98, 18},
            {128, 25}
    };

    @Override
    public void onInit() {

    }

    @Override
    public void parseFrame(byte[] data, int index, int length) {
        switch (data[index + 1]) {
            case 2:  // 0x02
                if (CanBusState.isEnabled()) {
                    // Masking makes codes 128 to 255 reachable: the byte -128 becomes 128 and
                    // matches the last row, key id 25.
                    currentMode = data[index + 2] & 255;
                    // Linear scan in which the first matching row wins; i lives outside the loop
                    // so that i == modeTable.length afterwards means no match. Code 0 has no row,
                    // so it always ends the scan there and leaves lastIndex unchanged.
                    int i = 0;
                    for (; i < modeTable.length; i++) {
                        if (currentMode != modeTable[i][0]) continue;
                        if (currentMode != 0) {
                            lastIndex = i;
                        }
                        break;
                    }
                    if (currentMode != 17) {
                        if (currentMode != 0) {
                            if (i < modeTable.length) {
                                // Only state 0 is sent here; state 1 for this key waits for a
                                // later code 0. An unmatched nonzero code sends nothing but still
                                // returns.
                                ControlHub.CanbusKeys.sendKeyState(this.modeTable[i][1], 0);
                            }
                            return;
                        }
                        // Code 0 sends state 1 for the last recorded key, then sets lastIndex to
                        // 255 so a repeated 0 sends nothing. lastIndex starts at 255, so a 0 before
                        // any match sends nothing.
                        if (currentMode == 0) {
                            if ((this.lastIndex < this.modeTable.length) && (this.lastIndex != 255)) {
                                ControlHub.CanbusKeys.sendKeyState(this.modeTable[this.lastIndex][1], 1);
                            }
                            this.lastIndex = 255;
                        }
                        return;
                    }
                    // Code 17 sends both states at once: for key 2, or for key 18 when
                    // BtState.phoneState is 4. The scan still stored row {17, 2} in lastIndex, so
                    // a following 0 sends state 1 for key 2 again.
                    if (app.bluetooth.BtState.phoneState != 4) {
                        ControlHub.CanbusKeys.sendKeyState(2, 0);
                        ControlHub.CanbusKeys.sendKeyState(2, 1);
                        return;
                    }
                    ControlHub.CanbusKeys.sendKeyState(18, 0);
                    ControlHub.CanbusKeys.sendKeyState(18, 1);
                }
                break;
            case 41:  // 0x29
                // Both bytes are read unsigned and passed on with false and 5450; this frame type
                // is handled even while CanBusState.isEnabled() is false.
                int speed = data[index + 2] & 255;
                int duration = data[index + 3] & 255;

                CanbusFactory.sendSteerAngleSigned16(
                        speed,
                        duration,
                        false,
                        5450
                );
                break;
            case 48:  // 0x30
                if (CanBusState.isEnabled()) {
                    // Bytes 2 to 4 hold the front readings and bytes 5 to 7 the rear; each middle
                    // byte feeds both middle sensors, so six bytes give eight outputs.
                    HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(data[index + 5]));
                    HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(data[index + 6]));
                    HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(data[index + 6]));
                    HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(data[index + 7]));
                    HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(data[index + 2]));
                    HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(data[index + 3]));
                    HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(data[index + 3]));
                    HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(data[index + 4]));
                }
                break;
            case 50:  // 0x32
                if (CanBusState.isEnabled()) {
                    // In this frame the rear readings are bytes 3 to 5 and the front ones bytes 6
                    // to 8, again with one byte for both middle sensors.
                    HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(data[index + 3]));
                    HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(data[index + 4]));
                    HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(data[index + 4]));
                    HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(data[index + 5]));

                    int G = data[index + 6] & 255;
                    int H = data[index + 7] & 255;
                    int I = data[index + 8] & 255;

                    // All three values at 5 or more set power state 0. Otherwise, any change from
                    // the stored values while sourceState is 0 sets power state 1, resets
                    // radarnum to 4 and sends countdownTask. Unchanged values do nothing.
                    if ((G >= 5) && (H >= 5) && (I >= 5)) {
                        HandlerMain.radar(0);
                    } else if (((ControlHub.CommandPackets.RadarFl != G) || (ControlHub.CommandPackets.RadarFml != H) || (ControlHub.CommandPackets.RadarFmr != I)) && (DataMain.sHostBackcar == 0)) {
                        HandlerMain.radar(1);
                        ControlHub.CommandPackets.radarnum = 4;
                        ControlHub.CanbusKeys.schedule(ControlHub.CommandPackets.countdownTask);
                    }
                    // The stored values are replaced only after the comparison, and on every path,
                    // so the next frame is compared with this one. Example: with 3, 7, 7 stored, a
                    // frame of 3, 7, 7 sends nothing, while 2, 7, 7 takes the change branch if
                    // DataMain.sHostBackcar is 0.
                    ControlHub.CommandPackets.RadarFl = G;
                    ControlHub.CommandPackets.RadarFml = H;
                    ControlHub.CommandPackets.RadarFmr = I;

                    HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(data[index + 6]));
                    HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(data[index + 7]));
                    HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(data[index + 7]));
                    HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(data[index + 8]));
                }
                break;
            case 54:  // 0x36
                if (CanBusState.isEnabled()) {
                    // The byte is passed signed, so raw values 128 to 255 arrive as -128 to -1.
                    TypeTemperture.temperture(data[index + 2]);
                }
                break;
        }
    }

    @Override
    public void cmd(int index, int[] intData, float[] floatData, String[] strData) {
    }

    @Override
    public void register(IModuleCallback callback, int index, int update) {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public ModuleObject get(int index, int[] intData, float[] floatData, String[] strData) {
        return null;
    }
}

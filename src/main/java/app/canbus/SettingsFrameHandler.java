/*
 * Decodes frames whose command byte sits at offset + 1 into key events, a steering angle, front
 * and rear radar distances, a radar popup and a temperature value. Key frames are looked up in
 * codeTable, and the last matched row is kept in selectedIndex so that a zero code can release the
 * same key. Radar distances pass through TypeRzcData.CarGetRadarDistance. Command 0x32 also keeps
 * its last three front bytes in CommandPackets fields to decide when to show or clear the radar
 * popup. Every branch except 0x29 does nothing unless CanBusState.isEnabled() is true, and the
 * lifecycle and query methods do no work.
 */
package app.canbus;

import module.canbus.analysis.TypeTemperture;
import module.canbus.analysis.TypeRzcData;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.canbus2.ControlHub.DisplayFrames;
import module.main.HandlerMain;
import module.main.DataMain;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

public class SettingsFrameHandler extends BaseModule {
    /**
     * Last key code received, unsigned 0..255.
     */
    public int currentCode = 0;
    /**
     * Row of the last non-zero matched code; it picks the key sent on release.
     */
    public int selectedIndex;
    /**
     * Rows are {incoming code, key for CanbusKeys.sendKey}, scanned in order with the first match
     * winning; they are not sorted by code.
     */
    public int[][] codeTable = {
            {2, 5}, {3, 34}, {4, 35}, {7, 29}, {8, 6}, {16, 2}, {17, 2}, {18, 4}, 
            {19, 3}, {20, 7}, {21, 8}, {22, 12}, {23, 34}, {24, 35}, {33, 2}, 
            {34, 11}, {35, 18}, {41, 12}, {48, 18}, {49, 26}, {50, 1}, {51, 24}, 
            {52, 55}, {54, 54}, {56, 34}, {57, 35}, {64, 32}, {65, 33}, {66, 20}, 
            {67, 19}, {68, 40}, {69, 41}, {70, 42}, {71, 43}, {72, 44}, {73, 45}, 
            {80, 21}, {81, 1}, {82, 38}, {83, 58}, {84, 25}, {85, 11}, {86, 3}, 
            {87, 4}, {88, 34}, {89, 35}, {128, 25}, {42, 55}, {43, 0}, {44, 54}, 
            {45, 18}, {46, 10}, {47, 62}
    };

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The byte is sign-extended, so command bytes of 0x80 and above come out negative and
        // match no branch.
        int cmd = data[offset + 1];
        if (cmd == 0x02) {
            if (CanBusState.isEnabled()) {
                // e.g. code 16 matches {16, 2}, so key 2 is sent with 0 and selectedIndex is set;
                // a following code 0 matches no row and sends key 2 with 1.
                this.currentCode = data[offset + 2] & 0xFF;
                int index = 0;
                while (true) {
                    if (index >= this.codeTable.length) {
                        break;
                    } else if (this.currentCode != this.codeTable[index][0]) {
                        index++;
                    } else {
                        if (this.currentCode != 0) {
                            this.selectedIndex = index;
                        }
                        break;
                    }
                }
                // a non-zero code is a key press, zero releases the last pressed key
                if (this.currentCode != 0) {
                    if (index < this.codeTable.length) {
                        CanbusKeys.sendKey(this.codeTable[index][1], 0);
                        return;
                    }
                    return;
                } else if (index <= this.codeTable.length) {
                    CanbusKeys.sendKey(this.codeTable[this.selectedIndex][1], 1);
                }
            }
        } else if (cmd == 0x29) {
            // Angle bytes 2 and 3 are passed as unsigned ints, together with false and 5450.
            CanbusFactory.sendSteerAngleSigned16(data[offset + 2] & 0xFF, data[offset + 3] & 0xFF, false, 5450);
        } else if (cmd == 0x30) {
            if (CanBusState.isEnabled()) {
                // Bytes 5 to 7 feed the rear setters and bytes 2 to 4 the front ones; each middle
                // pair of setters shares one byte (6 at the rear, 3 at the front).
                HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(data[offset + 5]));
                HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(data[offset + 6]));
                HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(data[offset + 6]));
                HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(data[offset + 7]));
                HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(data[offset + 2]));
                HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(data[offset + 3]));
                HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(data[offset + 3]));
                HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(data[offset + 4]));
            }
        } else if (cmd == 0x32) {
            if (CanBusState.isEnabled()) {
                // Rear distances come from bytes 3 to 5, with byte 4 feeding both middle setters.
                HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(data[offset + 3]));
                HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(data[offset + 4]));
                HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(data[offset + 4]));
                HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(data[offset + 5]));
                // The secondary bytes 6 to 8 are read only when length exceeds 8.
                if (length > 8) {
                    int t2v = data[offset + 6] & 0xFF;
                    int t3v = data[offset + 7] & 0xFF;
                    int t4v = data[offset + 8] & 0xFF;
                    // All three bytes at 5 or more clear the popup. Otherwise any change while
                    // DataMain.sHostBackcar is 0 shows it and restarts the countdown at 4.
                    if (t2v >= 5 && t3v >= 5 && t4v >= 5) {
                        HandlerMain.radar(0);
                    } else if ((CommandPackets.RadarFl != t2v || CommandPackets.RadarFml != t3v || CommandPackets.RadarFmr != t4v) && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        CommandPackets.radarnum = 4;
                        CanbusKeys.scheduleTask(CommandPackets.countdownTask);
                    }
                    // These are stored after the comparison, also when the popup was just cleared,
                    // so the next frame is compared against this frame's bytes.
                    CommandPackets.RadarFl = t2v;
                    CommandPackets.RadarFml = t3v;
                    CommandPackets.RadarFmr = t4v;
                    // Front distances reuse bytes 6 to 8, with byte 7 feeding both middle setters.
                    HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(data[offset + 6]));
                    HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(data[offset + 7]));
                    HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(data[offset + 7]));
                    HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(data[offset + 8]));
                }
            }
        } else if (cmd == 0x36 && CanBusState.isEnabled()) {
            // Byte 2 is passed as a raw signed byte.
            TypeTemperture.temperture(data[offset + 2]);
        }
    }

    @Override
    public ModuleObject get(int id, int[] intParams, float[] floatParams, String[] stringParams) {
        return null;
    }

    @Override
    public void register(IModuleCallback request, int key, int mask) {
    }

    @Override
    public void onInit() {
    }

    @Override
    public void cmd(int id, int[] intParams, float[] floatParams, String[] stringParams) {
    }

    @Override
    public void onRelease() {
    }
}

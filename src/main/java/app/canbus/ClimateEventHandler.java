/*
 * Decodes frames from a vehicle bus adapter into key events, status parameters, radar levels, a
 * steering angle and a display name. onInit sends two MCU setup writes and subscribes resetTask to
 * the ACC-on event, and onRelease removes that subscription. parseFrame picks a handler by the
 * byte at start + 1. The key and knob handlers keep state between frames in TemCanKey, TemCanKey2,
 * stepA and stepB. register answers callbacks from CanBusState.slotValues, while cmd and get do
 * nothing.
 */
package app.canbus;

import util.ModuleCallbackList;
import app.canbus2.CanbusKeys;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.HandlerMain;
import module.canbus.analysis.TypeWC2_Data;

public class ClimateEventHandler extends BaseModule {
    /**
     * Row of KeyCanKeyTable whose key is held, or 255 for none; a release frame needs it because
     * it reports code 0 rather than the button. TemCanKey2 plays the same role for
     * KeyCanKeyTable2.
     */
    public int TemCanKey = 255;
    public int TemCanKey2 = 255;
    /**
     * Last knob positions seen in frame 34, stepA for selector 1 and stepB for selector 2;
     * resetTask sets both back to 0.
     */
    public int stepA;
    public int stepB;

    public int CanKey = 255;
    /**
     * Each row pairs a code read from the frame with the key code passed to CanbusKeys.sendKey;
     * lookup is a linear search on the first column.
     */
    public int[][] KeyCanKeyTable = {{1, 7}, {2, 8}, {3, 12}, {5, 18}, {12, 2}, {13, 3}, {14, 4}, {23, 1}};
    public int CanKey2 = 255;
    public int[][] KeyCanKeyTable2 = {{2, 3}, {3, 4}, {9, 12}, {16, 16}, {36, 54}, {43, 5}, {51, 24}, {91, 25}, {92, 64}};

    @Override 
    public void onInit() {
        ToolkitDev.writeMcu(227, 2, 38, 38, 9);
        ToolkitDev.writeMcu(227, 3, 106, 5, 1, 0);
        this.settings.packageNames = null;
        this.settings.type = 1;
        this.settings.level = 1;
        this.settings.flag = 0;
        this.settings.option = 0;
        // Registered here and removed in onRelease, so each ACC-on between the two zeroes the knob
        // positions.
        EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);
    }

    @Override 
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
    }

    @Override 
    public void parseFrame(byte[] p, int start, int length) {
        // The frame type is the second byte; the first byte is not read.
        switch (p[start + 1]) {
            case 17:
                // Byte 4 holds the button code and byte 5 its state.
                int flag = p[start + 4] & 255;
                this.CanKey = flag & 255;
                int i = 0;
                // find the table entry for the reported button code
                while (i < this.KeyCanKeyTable.length) {
                    if (this.CanKey != this.KeyCanKeyTable[i][0]) {
                        i++;
                    } else {
                        if (this.CanKey != 0) {
                            this.TemCanKey = i;
                        }
                        break;
                    }
                }
                // Code 0 or state 0 counts as a release. The remembered row gets a key-up, and 255
                // then blocks a repeat.
                if (this.CanKey != 0 && (p[start + 5] & 255) != 0) {
                    // Example: bytes 4 and 5 of 3 and 1 find row 2 and send key 12 down; a later
                    // frame with byte 4 of 0 finds no row, keeps TemCanKey at 2, sends key 12 up
                    // and clears it. An unmatched non-zero code sends nothing.
                    if (i < this.KeyCanKeyTable.length) {
                        CanbusKeys.sendKey(this.KeyCanKeyTable[i][1], 0);
                    }
                } else {
                    if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
                        CanbusKeys.sendKey(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                    }
                    this.TemCanKey = 255;
                }
                // Runs for every frame 17 whatever the key state; byte 9 is passed before byte 8,
                // with true and 540 as fixed arguments.
                CanbusFactory.sendSteerAngleSigned16(p[start + 9], p[start + 8], true, 540);
                return;
            case 18:
                // Read signed, but each shift is masked with 1, so sign extension never changes
                // the bit; bits 7 and 6 go to parameters 1 and 2, swapped when
                // CanBusState.reverseFlag is non-zero.
                int airTemp = p[start + 4];
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (airTemp >> 7) & 1);
                    CanbusFactory.sendParam(2, (airTemp >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (airTemp >> 6) & 1);
                    CanbusFactory.sendParam(2, (airTemp >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (airTemp >> 5) & 1);
                CanbusFactory.sendParam(4, (airTemp >> 4) & 1);
                CanbusFactory.sendParam(5, (airTemp >> 3) & 1);
                CanbusFactory.sendParam(0, (airTemp >> 2) & 1);
                return;
            case 33:
                // Byte 2 holds the code and byte 3 the state: 1 presses, 0 releases, and other
                // values do nothing.
                int p3 = p[start + 2] & 255;
                boolean focus2 = (p[start + 3] & 255) == 1;
                this.CanKey2 = p3 & 255;
                int j = 0;
                // find the table entry for the reported button code
                while (j < this.KeyCanKeyTable2.length) {
                    if (this.CanKey2 != this.KeyCanKeyTable2[j][0]) {
                        j++;
                    } else {
                        if (this.CanKey2 != 0) {
                            this.TemCanKey2 = j;
                        }
                        break;
                    }
                }
                // A press of a code missing from the table sends nothing and leaves TemCanKey2 as
                // it was.
                if (focus2) {
                    if (j < this.KeyCanKeyTable2.length) {
                        CanbusKeys.sendKey(this.KeyCanKeyTable2[j][1], 0);
                        return;
                    }
                    return;
                } else {
                    // TemCanKey2 is cleared after the key-up, so a further release frame
                    // sends nothing.
                    if ((p[start + 3] & 255) == 0 && this.TemCanKey2 >= 0 && this.TemCanKey2 < this.KeyCanKeyTable2.length) {
                        CanbusKeys.sendKey(this.KeyCanKeyTable2[this.TemCanKey2][1], 1);
                        this.TemCanKey2 = 255;
                        return;
                    }
                    return;
                }
            case 34:
                // Byte 2 chooses the knob (1 for stepA with keys 7 and 8, 2 for stepB with keys 31
                // and 30, others ignored), and byte 3 is its new position, read signed.
                int p22 = p[start + 2];
                int p32 = p[start + 3];
                // a knob position change is sent as one key press per step
                if (p22 != 1) {
                    if (p22 == 2 && p32 != this.stepB) {
                        if (p32 > this.stepB) {
                            // Example: stepB of 2 and a new position of 5 give three key-31 downs,
                            // then one key-31 up, and stepB becomes 5.
                            for (int i5 = 0; i5 < p32 - this.stepB; i5++) {
                                CanbusKeys.sendKey(31, 0);
                            }
                            CanbusKeys.sendKey(31, 1);
                        } else if (p32 < this.stepB) {
                            for (int i6 = 0; i6 < this.stepB - p32; i6++) {
                                CanbusKeys.sendKey(30, 0);
                            }
                            CanbusKeys.sendKey(30, 1);
                        }
                        this.stepB = p32;
                        return;
                    }
                    return;
                }
                if (this.stepA != p32) {
                    if (p32 > this.stepA) {
                        for (int i2 = 0; i2 < p32 - this.stepA; i2++) {
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                    } else if (p32 < this.stepA) {
                        for (int i3 = 0; i3 < this.stepA - p32; i3++) {
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                    }
                    this.stepA = p32;
                    return;
                }
                return;
            case 49:
                int head = p[start + 2];
                int head1 = p[start + 3];
                int head2 = p[start + 4];
                int leftData = p[start + 5];
                int f1 = p[start + 6];
                int f2 = p[start + 7];
                int f3 = p[start + 8];
                // Single bits of bytes 2, 3 and 4 go to parameters 10, 42, 11, 12, 16 and 65.
                CanbusFactory.sendParam(10, (head >> 6) & 1);
                CanbusFactory.sendParam(42, (head >> 4) & 1);
                CanbusFactory.sendParam(11, (head1 >> 6) & 1);
                CanbusFactory.sendParam(12, (head1 >> 4) & 1);
                CanbusFactory.sendParam(16, (head2 >> 5) & 1);
                CanbusFactory.sendParam(65, (head2 >> 4) & 1);
                int m1 = 0;
                int m2 = 0;
                int m3 = 0;
                // Byte 6 sets the flags sent as parameters 18, 19 and 20: 3 gives 0,0,1; 5 gives
                // 0,1,1; 6 gives 0,1,0; 12 gives 1,0,1; any other value leaves all three 0.
                switch (f1 & 255) {
                    case 3:
                        m1 = 0;
                        m2 = 0;
                        m3 = 1;
                        break;
                    case 5:
                        m1 = 0;
                        m2 = 1;
                        m3 = 1;
                        break;
                    case 6:
                        m2 = 1;
                        m1 = 0;
                        m3 = 0;
                        break;
                    case 12:
                        m2 = 0;
                        m1 = 1;
                        m3 = 1;
                        break;
                }
                CanbusFactory.sendParam(18, m1);
                CanbusFactory.sendParam(19, m2);
                CanbusFactory.sendParam(20, m3);
                CanbusFactory.sendParam(21, f2 & 255);
                int p9 = f3 & 255;
                // f3 is compared signed: byte 0xFE (-2) sends -2 and 0xFF (-1) sends -3, while
                // every other byte goes out unsigned, so 0x20 sends 32.
                if (f3 == -2) {
                    CanbusFactory.sendParam(27, -2);
                } else if (f3 == -1) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, p9);
                }
                return;
            case 65:
                // Bytes 2 to 5 go through CarGetRadarDistancef4 and bytes 6 and 9 through
                // mapLevelB; bytes 7 and 8 are not read.
                int levelActive = p[start + 2] & 255;
                int p24 = p[start + 3] & 255;
                int p25 = p[start + 4] & 255;
                int p26 = p[start + 5] & 255;
                int p6 = p[start + 6] & 255;
                HandlerMain.radarRl(TypeWC2_Data.CarGetRadarDistancef4(levelActive));
                HandlerMain.radarRml(TypeWC2_Data.CarGetRadarDistancef4(p24));
                HandlerMain.radarRmr(TypeWC2_Data.CarGetRadarDistancef4(p25));
                HandlerMain.radarRr(TypeWC2_Data.CarGetRadarDistancef4(p26));
                HandlerMain.radarFl(TypeWC2_Data.mapLevelB(p6));
                int p92 = p[start + 9] & 255;
                HandlerMain.radarFr(TypeWC2_Data.mapLevelB(p92));
                return;
            // -16 is byte 0xF0 as Java's signed byte. The text spans length - 2 bytes from start +
            // 2, so length counts from start and must be at least 2; it is decoded with the
            // platform default charset.
            case -16:
                CanbusFactory.setDisplayName(new String(p, start + 2, length - 2));
                return;
            default:
                return;
        }
    }

    @Override 
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
    }

    @Override 
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only 0 to 96 are answered, so slotValues must be at least that long. update is not used.
        if (updateCode < 0 || updateCode >= 97) {
            return;
        }
        ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
    }

    @Override 
    public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Because this runs on ACC-on, the first knob frame afterwards is compared against position 0.
     */
    public Runnable resetTask = new Runnable() {
        @Override 
        public void run() {
            ClimateEventHandler.this.stepA = 0;
            ClimateEventHandler.this.stepB = 0;
        }
    };
}

/*
 * Decodes panel frames into key presses, knob turns, front and rear radar levels, door states and
 * vehicle settings parameters. parseFrame dispatches on the first byte of each frame; key frames
 * share codeTable, rawValue and selectedIndex so a release frame can name the key pressed earlier.
 * Rear radar frames also compare against the previous rear readings kept in CommandPackets to
 * decide when to show the radar and start its countdown task. cmd forwards a two-value setting to
 * the MCU, and register replays the stored DataCanbus value for codes 0 to 109.
 */
package app.canbus;

import module.canbus.DataCanbus;
import dev.ToolkitDev;
import module.main.DataMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

public class PanelParser extends BaseModule {
    /**
     * Pairs of {frame key code, key id for CanbusKeys.sendKey}; codes 132 and 133 are absent
     * because parseFrame treats them as knob steps.
     */
    public int[][] codeTable;
    public int rawValue = 0;
    public int selectedIndex = 255;

    public PanelParser() {
        this.codeTable = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 18}, {6, 12}, {7, 13}, {8, 13}, {9, 18}, {10, 26}, {11, 18}, {12, 26}, {13, 26}, {16, 32}, {17, 33}, {18, 29}, {19, 34}, {20, 35}, {21, 6}, {22, 29}, {23, 9}, {129, 5}, {130, 1}, {131, 38}};
    }

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.displayMode = 1;
        this.settings.keyMode = 0;
        this.settings.panelMode = 0;
        this.settings.extraMode = 0;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void cmd(int start, int[] setting, float[] set1, String[] set2) {
        switch (start) {
            case 0:
                // Needs at least two values; fewer, or a null array, sends nothing.
                if (setting != null && setting.length > 1) {
                    ToolkitDev.writeMcu(227, 198, 2, setting[0], setting[1]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The frame type is the first byte; types other than 0x20, 0x22, 0x23, 0x24, 0x30 and 0x32
        // are ignored.
        switch (data[offset]) {
            case 32:
                if (DataCanbus.isAnalysisByServer()) {
                    int i = 0;
                    this.rawValue = data[offset + 2] & 255;
                    int keyValue = data[offset + 3] & 255;
                    int[][] table;
                    while (true) {
                        table = this.codeTable;
                        if (i >= table.length || this.rawValue == table[i][0]) {
                            break;
                        }
                        i++;
                    }
                    // remember the pressed key so its release can be sent later
                    if (i < table.length && this.rawValue != 0) {
                        this.selectedIndex = i;
                    }
                    int code = this.rawValue;
                    // Code 132 steps key 7 and code 133 steps key 8; every other code is a plain
                    // key whose byte 3 is its press state.
                    if (code != 132) {
                        if (code != 133) {
                            // State 1 presses the matched key, state 0 releases the remembered row
                            // and clears it, and any other state is ignored.
                            if ((keyValue & 255) == 1) {
                                if (i < table.length) {
                                    CanbusKeys.sendKey(table[i][1], 0);
                                    return;
                                }
                                return;
                            } else if ((keyValue & 255) == 0) {
                                int lastIndex = this.selectedIndex;
                                if (lastIndex < table.length && lastIndex != 255) {
                                    CanbusKeys.sendKey(table[lastIndex][1], 1);
                                }
                                this.selectedIndex = 255;
                                return;
                            } else {
                                return;
                            }
                        }
                        // knob turned: one press per step, then release
                        for (int step = 0; step < (keyValue & 255); step++) {
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                        return;
                    }
                    for (int step = 0; step < (keyValue & 255); step++) {
                        CanbusKeys.sendKey(7, 0);
                    }
                    CanbusKeys.sendKey(7, 1);
                    return;
                }
                return;
            case '\"':
                if (DataCanbus.isAnalysisByServer()) {
                    // Front readings pass through mapCode before reaching the radar handler.
                    HandlerMain.radarFl(mapCode(data[offset + 2] & 255));
                    HandlerMain.radarFml(mapCode(data[offset + 3] & 255));
                    HandlerMain.radarFmr(mapCode(data[offset + 4] & 255));
                    HandlerMain.radarFr(mapCode(data[offset + 5] & 255));
                    return;
                }
                return;
            case '#':
                if (DataCanbus.isAnalysisByServer()) {
                    int rl = data[offset + 2] & 255;
                    int rml = data[offset + 3] & 255;
                    int rmr = data[offset + 4] & 255;
                    int rr = data[offset + 5] & 255;
                    // All four zero hides the radar; otherwise any change from the previous rear
                    // frame, while DataMain.sHostBackcar is 0, shows it, sets radarnum to 4 and
                    // posts the countdown task.
                    if (rl == 0 && rml == 0 && rmr == 0 && rr == 0) {
                        HandlerMain.radar(0);
                    } else if ((CommandPackets.RadarFl != rl || CommandPackets.RadarFml != rml || CommandPackets.RadarFmr != rmr || CommandPackets.RadarFr != rr) && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        CommandPackets.radarnum = 4;
                        CanbusKeys.post(CommandPackets.countdownTask);
                    }
                    // Stores this frame's raw rear readings so the next rear frame can be compared
                    // against them.
                    CommandPackets.RadarFl = rl;
                    CommandPackets.RadarFml = rml;
                    CommandPackets.RadarFmr = rmr;
                    CommandPackets.RadarFr = rr;
                    HandlerMain.radarRl(mapCode(data[offset + 2] & 255));
                    HandlerMain.radarRml(mapCode(data[offset + 3] & 255));
                    HandlerMain.radarRmr(mapCode(data[offset + 4] & 255));
                    HandlerMain.radarRr(mapCode(data[offset + 5] & 255));
                    return;
                }
                return;
            case '$':
                // Bits 6 and 7 of byte 2 feed parameters 1 and 2, swapped when the driver sits on
                // the right.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusUtil.sendParam(1, (data[offset + 2] >> 6) & 1);
                    CanbusUtil.sendParam(2, (data[offset + 2] >> 7) & 1);
                } else {
                    CanbusUtil.sendParam(1, (data[offset + 2] >> 7) & 1);
                    CanbusUtil.sendParam(2, (data[offset + 2] >> 6) & 1);
                }
                CanbusUtil.sendParam(4, (data[offset + 2] >> 5) & 1);
                CanbusUtil.sendParam(3, (data[offset + 2] >> 4) & 1);
                CanbusUtil.sendParam(5, (data[offset + 2] >> 3) & 1);
                CanbusUtil.sendParam(0, (data[offset + 2] >> 2) & 1);
                return;
            case '0':
                CanbusUtil.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            case '2':
                // Bytes 2 to 4 are bit fields, each shifted and masked to its width for parameters
                // 98 to 108.
                CanbusUtil.sendParam(98, (data[offset + 2] >> 5) & 7);
                CanbusUtil.sendParam(99, (data[offset + 2] >> 4) & 1);
                CanbusUtil.sendParam(100, (data[offset + 2] >> 2) & 3);
                CanbusUtil.sendParam(101, data[offset + 2] & 3);
                CanbusUtil.sendParam(102, (data[offset + 3] >> 7) & 1);
                CanbusUtil.sendParam(103, (data[offset + 3] >> 5) & 3);
                CanbusUtil.sendParam(104, (data[offset + 3] >> 3) & 3);
                CanbusUtil.sendParam(105, data[offset + 3] & 7);
                CanbusUtil.sendParam(106, (data[offset + 4] >> 7) & 1);
                CanbusUtil.sendParam(107, (data[offset + 4] >> 4) & 7);
                CanbusUtil.sendParam(108, (data[offset + 4] >> 3) & 1);
                return;
            default:
                return;
        }
    }

    @Override
    public ModuleObject get(int start, int[] options, float[] extras, String[] extras2) {
        return null;
    }

    /**
     * Maps raw sensor readings to radar levels: 0 gives 15, 1 gives 0, 2 gives 4, 3 gives 8, 4
     * gives 15, and any other value gives 0.
     */
    public final int mapCode(int value) {
        if (value != 0) {
            if (value != 1) {
                if (value == 2) {
                    return 4;
                }
                if (value == 3) {
                    return 8;
                }
                return value == 4 ? 15 : 0;
            }
            return 0;
        }
        return 15;
    }


    @Override
    public void register(IModuleCallback request, int start, int length) {
        // Only codes 0 to 109 are answered, which keeps the DATA lookup within the codes this
        // parser publishes.
        if (start >= 0 && start < 110) {
            ModuleCallbackList.update(request, start, DataCanbus.DATA[start]);
        }
    }
}

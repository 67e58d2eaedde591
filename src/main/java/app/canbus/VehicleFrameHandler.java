/*
 * Turns incoming frames into parameter updates, radar and outdoor-temperature calls, steering
 * updates, a display name and key events, and it also sends two MCU commands on request. Key
 * frames look up their code in one of two tables and pair each press with a later release through
 * a remembered row index (TemCanKey or TemCanKey2). onInit attaches a CommandPackets start task to
 * the ACC-on event. onRelease detaches that task and also cancels CommandPackets.repeatTask.
 * register answers parameter requests from CanBusState.slotValues.
 */
package app.canbus;

import dev.ToolkitDev;
import util.ModuleCallbackList;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.HandlerMain;

/**
 * Decodes frames whose type byte sits at data[offset], with payload from offset + 2. Frame types 2
 * and 32 are key events and go through KeyCanKeyTable2 and KeyCanKeyTable; the other types split their payload into
 * parameter values.
 */
public class VehicleFrameHandler extends BaseModule {

    // Key tables: {externalCode, logicalKeyId}
    public int CanKey;
    /**
     * Table for type-32 frames. Several codes share a key id (16 and 17 both give 21, 4 and 19
     * both give 3), so the reported key depends only on the matched row.
     */
    public int[][] KeyCanKeyTable;
    /**
     * Row of the last matched nonzero type-32 press. 255 means no press is pending.
     */
    public int TemCanKey = 255;

    public int CanKey2;
    /**
     * Table for type-2 frames, scanned in the same way as KeyCanKeyTable.
     */
    public int[][] KeyCanKeyTable2;
    public int TemCanKey2 = 255;

    public VehicleFrameHandler() {
        this.CanKey = 0;
        this.KeyCanKeyTable = new int[][]{
            {1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 18}, {6, 26},
            {7, 2}, {8, 13}, {16, 21}, {17, 21}, {18, 25}, {19, 3},
            {20, 4}, {21, 12}, {22, 64}, {23, 2}, {24, 1}, {25, 55},
            {32, 7}, {33, 8}, {34, 38}, {35, 5}, {36, 18}, {37, 24}
        };
        this.CanKey2 = 0;
        this.KeyCanKeyTable2 = new int[][]{
            {1, 25}, {2, 7}, {3, 8}, {4, 12}, {5, 3}, {6, 4},
            {7, 2}, {8, 5}, {9, 1}, {10, 21}, {11, 11}, {12, 38},
            {13, 64}, {16, 18}, {17, 1}, {18, 55}
        };
    }

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.enableFlag = 1;
        this.settings.flagF = 1;
        this.settings.flagG = 1;
        this.settings.flagN = 0;
        this.settings.flagI = 0;
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
    }

    @Override
    public void cmd(int typeIndex, int[] intValues, float[] floatValues, String[] stringValues) {
        switch (typeIndex) {
            case 0:
                // Needs at least two ints. Each is cast to byte, so only its low 8 bits are sent;
                // for example, 300 goes out as 44.
                if (intValues != null && intValues.length >= 2) {
                    ToolkitDev.writeMcu(227, 198, 2, (byte) intValues[0], (byte) intValues[1]);
                    break;
                }
                break;
            case 1:
                // Any non-null array sends the same two fixed data bytes, and its contents are not
                // read.
                if (intValues != null) {
                    ToolkitDev.writeMcu(227, 144, 2, 64, 0);
                    break;
                }
                break;
        }
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int limit) {
        switch (frame[offset]) {
            case 2: {
                int payload0 = frame[offset + 2];
                int payload1 = frame[offset + 3];
                // The code is masked to 0..255. If no row matches, i ends at KeyCanKeyTable2.length and
                // TemCanKey2 keeps its earlier value, so a later release still uses the last press that
                // did match.
                this.CanKey2 = payload0 & 255;
                int i = 0;
                while (i < this.KeyCanKeyTable2.length) {
                    if (this.CanKey2 != this.KeyCanKeyTable2[i][0]) {
                        i++;
                    } else {
                        if (this.CanKey2 != 0) {
                            this.TemCanKey2 = i;
                        }
                        break;
                    }
                }
                // Codes 2 and 3 use the second byte as a repeat count. Example: code 2 with count
                // 3 sends key 7 with state 0 three times, then key 7 with state 1 once, and a
                // count of 0 sends only the state 1. TemCanKey2 still holds their row and is not
                // cleared here.
                switch (this.CanKey2) {
                    case 2:
                        for (int repeat = 0; repeat < (payload1 & 255); repeat++) {
                            CanbusKeys.setKeyState(7, 0);
                        }
                        CanbusKeys.setKeyState(7, 1);
                        return;
                    case 3:
                        for (int repeat = 0; repeat < (payload1 & 255); repeat++) {
                            CanbusKeys.setKeyState(8, 0);
                        }
                        CanbusKeys.setKeyState(8, 1);
                        return;
                    default:
                        // Uses the same press and release handling as type 32 below, applied to
                        // KeyCanKeyTable2 and TemCanKey2.
                        int mode = payload1 & 255;
                        if (mode == 1) {
                            if (i < this.KeyCanKeyTable2.length) {
                                CanbusKeys.setKeyState(this.KeyCanKeyTable2[i][1], 0);
                            }
                            return;
                        } else if (mode == 0) {
                            if (this.TemCanKey2 < this.KeyCanKeyTable2.length && this.TemCanKey2 != 255) {
                                CanbusKeys.setKeyState(this.KeyCanKeyTable2[this.TemCanKey2][1], 1);
                            }
                            this.TemCanKey2 = 255;
                            return;
                        } else {
                            return;
                        }
                }
            }
            case 16: {
                int payload0 = frame[offset + 2];
                int payload1 = frame[offset + 3];
                int payload2 = frame[offset + 4];
                int payload3 = frame[offset + 5];
                // Byte offset + 2 goes whole to parameter 75. The next byte supplies eight 0/1
                // parameters, from bit 7 down, and only the low nibble of offset + 4 is kept.
                CanbusFactory.sendParam(75, payload0 & 255);
                CanbusFactory.sendParam(12, (payload1 >> 7) & 1);
                CanbusFactory.sendParam(65, (payload1 >> 6) & 1);
                CanbusFactory.sendParam(16, (payload1 >> 5) & 1);
                CanbusFactory.sendParam(20, (payload1 >> 4) & 1);
                CanbusFactory.sendParam(19, (payload1 >> 3) & 1);
                CanbusFactory.sendParam(13, (payload1 >> 2) & 1);
                CanbusFactory.sendParam(10, (payload1 >> 1) & 1);
                CanbusFactory.sendParam(11, payload1 & 1);
                CanbusFactory.sendParam(21, payload2 & 15);
                // Values 1 and 61 become the markers -2 and -3 for parameter 27. Any other value
                // is sent unchanged.
                switch (payload3 & 255) {
                    case 1:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 61:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(27, payload3 & 255);
                        break;
                }
                // Byte offset + 9 is read as a two's-complement value, and the result sent is 1000
                // plus ten times that value. Example: 0xFB is 251, so temp becomes 5 and 950 is
                // sent, while 0x19 sends 1250. Bytes offset + 6 to offset + 8 are not read.
                int temp = frame[offset + 9] & 255;
                byte sign = (byte) (temp & 128);
                if ((sign & 255) != 0) {
                    temp = 256 - temp;
                }
                HandlerMain.tempOut((sign & 255) != 0 ? 1000 - (temp * 10) : (temp * 10) + 1000);
                return;
            }
            case 32: {
                int payload0 = frame[offset + 2];
                int payload1 = frame[offset + 3];
                this.CanKey = payload0 & 255;
                int i = 0;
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
                // Codes 32 and 33 repeat keys 7 and 8 by the count in the second byte, as in type
                // 2.
                switch (this.CanKey) {
                    case 32:
                        for (int repeat = 0; repeat < (payload1 & 255); repeat++) {
                            CanbusKeys.setKeyState(7, 0);
                        }
                        CanbusKeys.setKeyState(7, 1);
                        return;
                    case 33:
                        for (int repeat = 0; repeat < (payload1 & 255); repeat++) {
                            CanbusKeys.setKeyState(8, 0);
                        }
                        CanbusKeys.setKeyState(8, 1);
                        return;
                    default:
                        // A press (1) sends the matched row's key with state 0. A release (0)
                        // sends the stored row's key with state 1 and clears TemCanKey to 255.
                        // Because the lookup above has already run, a release that carries a known
                        // nonzero code uses that code's row. Other states are ignored.
                        int mode = payload1 & 255;
                        if (mode == 1) {
                            if (i < this.KeyCanKeyTable.length) {
                                CanbusKeys.setKeyState(this.KeyCanKeyTable[i][1], 0);
                            }
                            return;
                        } else if (mode == 0) {
                            if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
                                CanbusKeys.setKeyState(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                            }
                            this.TemCanKey = 255;
                            return;
                        } else {
                            return;
                        }
                }
            }
            case 34: {
                int payload0 = frame[offset + 2];
                int payload1 = frame[offset + 3];
                int payload2 = frame[offset + 4];
                int payload3 = frame[offset + 5];
                // One byte per rear radar call, each converted by encodeProfile.
                HandlerMain.radarRl(CommandPackets.encodeProfile(payload0 & 255));
                HandlerMain.radarRml(CommandPackets.encodeProfile(payload1 & 255));
                HandlerMain.radarRmr(CommandPackets.encodeProfile(payload2 & 255));
                HandlerMain.radarRr(CommandPackets.encodeProfile(payload3 & 255));
                return;
            }
            case 36: {
                int payload0 = frame[offset + 2];
                // Same bit layout and reverseFlag swap as the type-36 frame in the climate
                // handler. Bits 2 to 0 are not read.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (payload0 >> 7) & 1);
                    CanbusFactory.sendParam(1, (payload0 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (payload0 >> 6) & 1);
                    CanbusFactory.sendParam(1, (payload0 >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (payload0 >> 5) & 1);
                CanbusFactory.sendParam(3, (payload0 >> 4) & 1);
                CanbusFactory.sendParam(5, (payload0 >> 3) & 1);
                return;
            }
            case 41: {
                byte payload0 = frame[offset + 2];
                byte payload1 = frame[offset + 3];
                CanbusFactory.sendSteerAngleDelta(payload0, payload1, 32768, false, 8360);
            } break;
            case 48:
                // The text runs from offset + 2 to offset + limit and is decoded with the platform
                // default charset.
                CanbusFactory.setDisplayName(new String(frame, offset + 2, limit - 2));
                break;
            case 64:
                // Index 0 to 7 selects parameters 99 to 106, and other indices are ignored. The
                // value byte is passed without & 255, so bytes 0x80 to 0xFF arrive as -128 to -1.
                if (frame[offset + 2] == 0) {
                    CanbusFactory.sendParam(99, frame[offset + 3]);
                } else if (frame[offset + 2] == 1) {
                    CanbusFactory.sendParam(100, frame[offset + 3]);
                } else if (frame[offset + 2] == 2) {
                    CanbusFactory.sendParam(101, frame[offset + 3]);
                } else if (frame[offset + 2] == 3) {
                    CanbusFactory.sendParam(102, frame[offset + 3]);
                } else if (frame[offset + 2] == 4) {
                    CanbusFactory.sendParam(103, frame[offset + 3]);
                } else if (frame[offset + 2] == 5) {
                    CanbusFactory.sendParam(104, frame[offset + 3]);
                } else if (frame[offset + 2] == 6) {
                    CanbusFactory.sendParam(105, frame[offset + 3]);
                } else if (frame[offset + 2] == 7) {
                    CanbusFactory.sendParam(106, frame[offset + 3]);
                }
                break;
            default:
                return;
        }
    }


    @Override
    public ModuleObject get(int sourceId, int[] intValues, float[] floatValues, String[] stringValues) {
        return null;
    }

    @Override
    public void onRelease() {
        // Removes the same task that onInit added to ACC-on, and also cancels repeatTask.
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        CanbusKeys.cancel(CommandPackets.repeatTask);
    }

    @Override
    public void register(IModuleCallback request, int requestedId, int registrationId) {
        // Ids 0 to 106 cover every parameter this class sends, since 106 from type 64 is the
        // highest. Any other id gets no callback.
        if (requestedId >= 0 && requestedId < 107) {
            ModuleCallbackList.update(request, requestedId, CanBusState.slotValues[requestedId]);
        }
    }
}

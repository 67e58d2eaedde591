/*
 * Turns incoming CAN frames for another vehicle into steering values, key events, a light update,
 * a string parameter and a display name. parseFrame branches on the signed command byte at
 * inBuf[dlc], and payload bytes start at dlc+2. The key frames share pairTable and lastIndex, so a
 * release sends the key id of the last matched press. onInit ties the repeat-start task to the
 * ACC-on event, and onRelease detaches it and removes the repeat task.
 */
package app.canbus;

import module.canbus.DataCanbus;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import module.main.EventMain;
import util.ModuleCallbackList;

public class CanMessageParserB extends BaseModule {
    public int lastValue = 0;
    // Index into pairTable of the key being held, 255 when none
    public int lastIndex = 255;

    // Each entry pairs a CAN key code with the key id to send
    public int[][] pairTable = new int[][]{{1, 7}, {2, 8}, {6, 12}, {7, 2}, {9, 18}, {10, 26}, {11, 3}, {12, 4}, {18, 13}};

    @Override
    public void onInit() {
        // All feature flags below are off. This module only forwards the values decoded in
        // parseFrame.
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        ModuleConfig config = this.settings;
        config.packageNames = new String[]{"com.valdetra.canbus"};
        config.doorEnabled = 0;
        config.airEnabled = 0;
        config.radarEnabled = 0;
        config.tireEnabled = 0;
        config.infoEnabled = 0;
        config.cameraEnabled = 0;
    }

    /**
     * Outgoing commands are accepted and ignored.
     */
    @Override
    public void cmd(int cmdCode, int[] ints, float[] floats, String[] strs) {
    }


    @Override
    public void parseFrame(byte[] inBuf, int dlc, int frameId) {
        int cmd = inBuf[dlc];
        if (cmd != 48) {
            if (cmd != 125) {
                if (cmd != 127) {
                    if (cmd == -64) {
                        // Command -64 is byte 0xC0 read as signed. It decodes 12 bytes from dlc+2
                        // with the platform default charset into string param 98.
                        CanbusUtil.sendStringParam(98, new String(inBuf, dlc + 2, 12));
                    } else if (cmd == 33) {
                        int keyCode = inBuf[dlc + 2] & 255;
                        int keyState = inBuf[dlc + 3] & 255;
                        this.lastValue = keyCode & 255;

                        int index;
                        // index ends at the matching row, or at pairTable.length when the code is
                        // unlisted.
                        for(index = 0; index < this.pairTable.length && this.lastValue != this.pairTable[index][0]; ++index) {

                        }

                        int value = this.lastValue;
                        if (value != 0 && index < this.pairTable.length) {
                            this.lastIndex = index;
                        }

                        int state = keyState & 255;
                        // Press (state 1) sends the mapped key with 0. Release (state 0) sends the
                        // stored key with 1 and resets lastIndex to 255. Other states change
                        // nothing.
                        if (state == 1) {
                            if (index < this.pairTable.length) {
                                CanbusKeys.sendKey(this.pairTable[index][1], 0);
                            }
                        } else if (state == 0) {
                            int previous = this.lastIndex;
                            if (previous < this.pairTable.length && previous != 255) {
                                CanbusKeys.sendKey(this.pairTable[previous][1], 1);
                            }

                            this.lastIndex = 255;
                        }
                    }

                } else {
                    // frameId serves as the length here: frameId - 2 bytes are read from dlc+2.
                    CanbusUtil.setDisplayName(new String(inBuf, dlc + 2, frameId - 2));
                }
            } else {
                // Only sub-command 1 is handled. Bits 3 and 4 of byte dlc+3 drive
                // applyLightStates, and the whole byte is then published under 1049 paired with
                // 11.
                cmd = inBuf[dlc + 2] & 255;
                if (cmd == 1) {
                    CommandPackets.applyLightStates(inBuf[3 + dlc] >> 3 & 1, inBuf[3 + dlc] >> 4 & 1, 0);
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11, inBuf[3 + dlc] & 255}, null, null);
                }
            }
        } else {
            // The byte order here is dlc+3 first, then dlc+2, with the constant 5456.
            CanbusUtil.sendSteerAngleSigned16(inBuf[3 + dlc] & 255, inBuf[2 + dlc] & 255, false, 5456);
        }
    }

    @Override
    public void onRelease() {
        // Detaches what onInit attached and also removes CommandPackets.repeatTask.
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        CanbusKeys.removeTask(CommandPackets.repeatTask);
    }

    @Override
    public void register(IModuleCallback callback, int id, int mask) {
        // Ids 0 to 98 get their stored DataCanbus value replayed. Other ids are ignored.
        if (id >= 0 && id < 99) {
            ModuleCallbackList.update(callback, id, DataCanbus.DATA[id]);
            return;
        }

    }

    @Override
    public ModuleObject get(int id, int[] ints, float[] floats, String[] strs) {
        // Always returns null.
        return null;
    }
}

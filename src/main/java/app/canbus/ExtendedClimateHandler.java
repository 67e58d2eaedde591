/*
 * Decodes incoming bus frames into key presses, lamp states, status params, steering, climate
 * levels, zone levels and a display name, while outgoing commands are accepted and dropped.
 * parseFrame dispatches on the byte at offset. Key frames use the codeMap lookup with
 * matchedIndex. A 0x23 frame compares four bytes against values kept on CommandPackets to decide
 * whether to raise the sync flag and queue that class's countdown task, so that state is shared
 * with whatever else uses CommandPackets. onInit hooks the shared repeat start task to
 * ChannelTable.eventBus, and onRelease unhooks it and removes the repeat task.
 */
package app.canbus;

import android.os.SystemProperties;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.ModuleCallbackList;

public class ExtendedClimateHandler extends BaseModule {

    /**
     * Holds the last key code read from a 0x20 frame, as 0..255.
     */
    public int stateCode = 0;
    /**
     * Row of the last matched code, which a mode 0 frame reads and then sets to 0xFF. As a field
     * with no initializer, it starts at 0.
     */
    public int matchedIndex;

    /**
     * Codes 5 and 8 have no row, so such frames report no key on mode 1 and leave matchedIndex as
     * it was.
     */
    public int[][] codeMap = new int[][]{
            {1, 7},  {2, 8},  {3, 4},
            {4, 3},  {6, 12}, {7, 2},
            {9, 18}, {10, 26}
    };

    @Override
    public void onInit() {
        ModuleConfig cfg = this.settings;
        cfg.needsInit = 0;
        cfg.packageNames = null;
        cfg.sourceType = 1;
        cfg.priority = 1;
        cfg.delayed = 0;
        cfg.autoStart = 0;
        cfg.persistent = 0;

        // The shared repeat start task runs on this bus event.
        ChannelTable.eventBus.register(CommandPackets.repeatStartTask, 1);
    }

    @Override
    public void onRelease() {
        ChannelTable.eventBus.unregister(CommandPackets.repeatStartTask);
        // Removes the repeat task too, not only the event hook.
        CanbusKeys.removeTask(CommandPackets.repeatTask);
    }

    @Override
    public ModuleData queryState(int src, final int[] args, final float[] floats, final String[] strs) {
        return null;
    }

    /**
     * The body is empty, so values sent to this module have no effect.
     */
    @Override
    public void sendValues(int src, final int[] args, final float[] floats, final String[] strs) {
    }

    @Override
    public void parseFrame(final byte[] data, final int offset, final int len) {
        int cmd = data[offset];
        if (cmd == 0x20) {
            this.stateCode = data[offset + 2] & 0xFF;
            // Find the reported code in the key table
            int i = 0;
            // When nothing matches, the loop leaves i at codeMap.length, and the mode 1 check then
            // skips the key.
            while (i < this.codeMap.length) {
                int entry = this.stateCode;
                if (entry == this.codeMap[i][0]) {
                    if (entry != 0) {
                        this.matchedIndex = i;
                    }
                    break;
                }
                i++;
            }
            int mode = data[offset + 3] & 0xFF;
            // Mode 1 reports the matched key with state 0. Mode 0 reports the stored row's key
            // with state 1 and clears the row to 0xFF. Other modes do nothing.
            if (mode == 1) {
                if (i < this.codeMap.length) {
                    CanbusKeys.setKeyState(this.codeMap[i][1], 0);
                }
            } else if (mode == 0) {
                if (this.matchedIndex < this.codeMap.length && this.matchedIndex != 0xFF) {
                    CanbusKeys.setKeyState(this.codeMap[this.matchedIndex][1], 1);
                }
                this.matchedIndex = 0xFF;
            }
            // Key frames end here; every other command goes through the chain below.
            return;
        }
        if (cmd != 0x7D) {
            if (cmd != 0x7F) {
                if (cmd != 0x28) {
                    if (cmd != 0x29) {
                        // 0x7D, 0x7F, 0x28 and 0x29 are handled in the else branches. The switch
                        // covers 0x22 to 0x24 and ignores any other command.
                        switch (cmd) {
                            case 0x22:
                                // Bytes 6 to 9 each pass through encodeDirection before reaching
                                // the four MainControl levels.
                                MainControl.setFanLevel  (CommandPackets.encodeDirection(data[offset + 6] & 0xFF));
                                MainControl.setAirFlow   (CommandPackets.encodeDirection(data[offset + 7] & 0xFF));
                                MainControl.setRearLevel (CommandPackets.encodeDirection(data[offset + 8] & 0xFF));
                                MainControl.setTemperatureLevel(CommandPackets.encodeDirection(data[offset + 9] & 0xFF));
                                break;
                            case 0x23:
                                int valA = data[offset + 2] & 0xFF;
                                int valB = data[offset + 3] & 0xFF;
                                int valC = data[offset + 4] & 0xFF;
                                int valD = data[offset + 5] & 0xFF;
                                // Four zero bytes clear the sync flag and start no countdown.
                                if (valA == 0 && valB == 0 && valC == 0 && valD == 0) {
                                    MainControl.setSyncFlag(0);
                                } else if (CommandPackets.lastA != valA ||
                                        CommandPackets.lastB != valB ||
                                        CommandPackets.lastC != valC ||
                                        CommandPackets.lastD != valD) {
                                    // Values changed: raise the flag and start the countdown
                                    if (DataState.busy == 0) {
                                        MainControl.setSyncFlag(1);
                                        // The count is set before the task is queued, so the
                                        // task's first run reads 4.
                                        CommandPackets.countdownK = 4;
                                        CanbusKeys.addTask(CommandPackets.countdownTask);
                                    }
                                }
                                // The values are stored even when busy blocked the flag or all
                                // four were zero, and the next frame is compared against them. For
                                // example, with busy at 0, frames 1,2,3,4 then 0,0,0,0 then
                                // 1,2,3,4 raise the flag on the first and third frames; a repeat
                                // of 1,2,3,4 after that raises nothing.
                                CommandPackets.lastA = valA;
                                CommandPackets.lastB = valB;
                                CommandPackets.lastC = valC;
                                CommandPackets.lastD = valD;
                                // Zone levels are sent for every 0x23 frame, whichever branch
                                // above ran.
                                MainControl.setZoneA(CommandPackets.encodeDirection(data[offset + 2] & 0xFF));
                                MainControl.setZoneB(CommandPackets.encodeDirection(data[offset + 3] & 0xFF));
                                MainControl.setZoneC(CommandPackets.encodeDirection(data[offset + 4] & 0xFF));
                                MainControl.setZoneD(CommandPackets.encodeDirection(data[offset + 5] & 0xFF));
                                break;
                            case 0x24:
                                // Bits 6, 5, 3, 1 and 0 of byte 2 go to params 11, 12, 13, 16 and
                                // 65; bits 7, 4 and 2 are not read. The byte is read signed, but
                                // &1 still takes each bit alone.
                                CanbusUtil.sendParam(11, (data[offset + 2] >> 6) & 1);
                                CanbusUtil.sendParam(12, (data[offset + 2] >> 5) & 1);
                                CanbusUtil.sendParam(13, (data[offset + 2] >> 3) & 1);
                                CanbusUtil.sendParam(16, (data[offset + 2] >> 1) & 1);
                                CanbusUtil.sendParam(65, (data[offset + 2] >> 0) & 1);

                                int b3 = data[offset + 3] & 0xFF;
                                int v18 = 0, v19 = 0, v20 = 0;
                                // Byte 3 picks one of four patterns for params 18 to 20. Value 1
                                // sets 19; 2 sets 19 and 20; 3 sets 20; 4 sets 18 and 20. Any
                                // other value clears all three.
                                if (b3 == 1) {
                                    v19 = 1;
                                } else if (b3 == 2) {
                                    v19 = 1;
                                    v20 = 1;
                                } else if (b3 == 3) {
                                    v20 = 1;
                                } else if (b3 == 4) {
                                    v18 = 1;
                                    v20 = 1;
                                }
                                CanbusUtil.sendParam(18, v18);
                                CanbusUtil.sendParam(19, v19);
                                CanbusUtil.sendParam(20, v20);
                                // The low four bits of byte 4 give a value from 0 to 15.
                                CanbusUtil.sendParam(21, data[offset + 4] & 0x0F);

                                int tempIn  = data[offset + 5] & 0xFF;
                                int tempOut = data[offset + 6] & 0xFF;

                                // A system property swaps the two temperature bytes
                                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                                    tempIn  = data[offset + 6] & 0xFF;
                                    tempOut = data[offset + 5] & 0xFF;
                                }

                                // Each temperature byte is sent as read, except that 0x24 becomes
                                // -2 and 0x40 becomes -3. For example, tempIn 0x24 sends -2 to
                                // param 27, while tempIn 0x1A sends 26.
                                if (tempIn != 0x24) {
                                    if (tempIn != 0x40) {
                                        CanbusUtil.sendParam(27, tempIn);
                                    } else {
                                        CanbusUtil.sendParam(27, -3);
                                    }
                                } else {
                                    CanbusUtil.sendParam(27, -2);
                                }

                                if (tempOut != 0x24) {
                                    if (tempOut != 0x40) {
                                        CanbusUtil.sendParam(28, tempOut);
                                    } else {
                                        CanbusUtil.sendParam(28, -3);
                                    }
                                } else {
                                    CanbusUtil.sendParam(28, -2);
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Bytes 3 and 2 are passed without masking, as signed values, byte 3
                        // first.
                        CanbusUtil.sendSteerAngleSigned16(data[offset + 3], data[offset + 2], false, 0x000015B8);
                    }
                } else {
                    // Bits 6 and 7 feed params 1 and 2, swapped when reverseFlag is nonzero. Bit 4
                    // feeds param 3 and bit 5 feeds param 4.
                    if (CanBusState.reverseFlag == 0) {
                        CanbusUtil.sendParam(1, (data[offset + 2] >> 6) & 1);
                        CanbusUtil.sendParam(2, (data[offset + 2] >> 7) & 1);
                    } else {
                        CanbusUtil.sendParam(1, (data[offset + 2] >> 7) & 1);
                        CanbusUtil.sendParam(2, (data[offset + 2] >> 6) & 1);
                    }
                    CanbusUtil.sendParam(3, (data[offset + 2] >> 4) & 1);
                    CanbusUtil.sendParam(4, (data[offset + 2] >> 5) & 1);
                }
            } else {
                // The name is the text after the two header bytes, decoded with the platform
                // default charset; len must be at least 2.
                CanbusUtil.setDisplayName(new String(data, offset + 2, len - 2));
            }
        } else {
            int b1 = data[offset + 2] & 0xFF;
            // This frame is handled only when byte 2 equals 1; other values are ignored.
            if (b1 == 0x01) {
                int b2 = data[offset + 3] & 0xFF;
                // Bits 3 and 4 of byte 3 go to applyLightStates with 0 as the third argument. The
                // whole byte is then dispatched to widgetSlots along with 0x0B.
                CommandPackets.applyLightStates((b2 >> 3) & 1, (b2 >> 4) & 1, 0);
                ModuleCallbackList.dispatchAll(
                        CanBusState.widgetSlots, 0x0419, new int[]{0x0B, b2 & 0xFF}, null, null);
            }
        }
    }

    @Override
    public void registerCallbackWithMask(final Request req, final int limit, final int mask) {
        // Indexes outside 0..97 are dropped before slotValues is read; mask is not used.
        if (limit < 0 || limit >= 98) {
            return;
        }
        ModuleCallbackList.sendInts(req, limit, CanBusState.slotValues[limit]);
    }
}

/*
 * Decodes incoming bus frames into key presses, status params, a steering value, four climate
 * levels and a display name. It also sends outgoing values and a periodic request to the MCU.
 * parseFrame dispatches on the byte just after offset. Key frames look their code up in codeMap,
 * keep the matched row in matchedIndex, and report a key on mode 1 and again on mode 0. startTask
 * is hooked to ChannelTable.eventBus in onInit and queues tickTask, which may send the request on
 * the next four ticks and removes itself on the fifth. onRelease undoes each of the three
 * registrations made in onInit.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.canbus2.DisplayController;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.ModuleCallbackList;

public class ClimateHandler4 extends BaseModule {

    /**
     * Holds the last code byte from a 0x11 frame, as 0..255. It starts at 0xFF before any frame
     * arrives.
     */
    public int stateCode = 0xFF;
    /**
     * Row of codeMap hit by the last matched code. The mode 0 path reads it and then sets it to
     * 0xFF, which that path treats as no key pending. A frame whose code matches no row leaves it
     * unchanged.
     */
    public int matchedIndex;
    /**
     * Each row pairs a code read from the bus (column 0) with the key value given to
     * CanbusKeys.setKeyState (column 1). Lookups scan the rows in order and stop at the first
     * match.
     */
    public int[][] codeMap = new int[][]{
            {1, 7},  {2, 8},  {3, 12}, {4, 13}, {5, 18},
            {6, 26}, {7, -1}, {8, 3},  {9, 4},  {12, 2},
            {13, 34},{14, 35},{15, 29},{16, 6}
    };
    /**
     * Ticks left for tickTask. startTask sets it to 5, and tickTask sets it back to 5 when it
     * finishes.
     */
    public int tickCount = 0;

    // Starts the repeating task with a countdown of five ticks
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.addTask(tickTask);
            tickCount = 5;
        }
    };

    // Sends the request on each tick until the countdown runs out, then removes itself
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // Decrementing first means a count of 5 gives possible sends on the ticks that leave
            // 4, 3, 2 and 1, then removal on the tick that leaves 0.
            tickCount--;
            if (tickCount > 0) {
                // The request goes out only while accOn is 1 and the last source equals this
                // value; otherwise the tick still counts down.
                if (DataState.accOn == 1 && CanBusState.lastSource == 0x004101BC) {
                    SerialDeviceSetup.sendMcuData(0xE3, 0x02, 0x24, 0x01, 0x23);
                }
            } else {
                CanbusKeys.removeTask(tickTask);
                tickCount = 5;
            }
        }
    };

    @Override
    public void onInit() {
        ModuleConfig cfg = this.settings;
        cfg.packageNames = new String[] { "com.valdetra.canbus" };
        cfg.sourceType = 1;
        cfg.priority = 0;
        cfg.autoStart = 0;
        cfg.persistent = 1;
        cfg.lazy = 0;
        cfg.needsInit = 1;
        cfg.exclusive = 0;

        // startTask runs on this bus event, which is what begins each countdown of tickTask.
        ChannelTable.eventBus.register(startTask, 1);
        CanbusUtil.addToQueueJ(DisplayController.tickH);
    }

    @Override
    public void onRelease() {
        ChannelTable.eventBus.unregister(startTask);
        // Also removes tickTask, which may still be counting down when the module is released.
        CanbusKeys.removeTask(tickTask);
        CanbusUtil.removeFromQueueJ(DisplayController.tickH);
    }

    @Override
    public ModuleData queryState(int src, final int[] args, final float[] floats, final String[] strs) {
        return null;
    }

    @Override
    public void sendValues(int src, final int[] args, final float[] floats, final String[] strs) {
        // Only source 0 is forwarded, and args must hold at least three values because indexes 0
        // to 2 are read.
        if (src == 0) {
            SerialDeviceSetup.sendMcuData(0xE3, 0x03, 0x6A, args[0], args[1], args[2]);
        }
    }

    @Override
    public void parseFrame(final byte[] data, final int offset, final int len) {
        // The command byte is read signed, so the 0xF0 test compares against the same signed value
        // (-16).
        int cmd = data[offset + 1];
        if (cmd != (byte) 0xF0) {
            if (cmd == 0x11) {
                this.stateCode = data[offset + 4] & 0xFF;

                // Find the reported code in the key table
                int i = 0;
                // When no row matches, i ends equal to codeMap.length, and the mode 1 check below
                // then skips the key.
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

                int mode = data[offset + 5] & 0xFF;
                // Mode 1 reports the matched key with state 0 at once. Mode 0 reports the stored
                // row's key with state 1 and then clears the row. For example, code 5 with mode 1
                // sends key 18 with state 0 and stores row 4; the next mode 0 frame sends key 18
                // with state 1.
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

                // The byte is read signed, but each shift is masked with 1, so sign extension
                // never reaches the bit taken.
                int flags = data[offset + 6];
                if (CanBusState.reverseFlag == 0) {
                    CanbusUtil.sendParam(1, (flags >> 6) & 1);
                    CanbusUtil.sendParam(2, (flags >> 7) & 1);
                } else {
                    CanbusUtil.sendParam(1, (flags >> 7) & 1);
                    CanbusUtil.sendParam(2, (flags >> 6) & 1);
                }
                CanbusUtil.sendParam(3, (flags >> 4) & 1);
                CanbusUtil.sendParam(4, (flags >> 5) & 1);
                CanbusUtil.sendParam(5, (flags >> 3) & 1);
                CanbusUtil.sendParam(0, (flags >> 2) & 1);

                // Bytes 9 and 8 are passed unsigned, byte 9 first.
                CanbusUtil.sendSteerAngleSigned16(data[offset + 9] & 0xFF, data[offset + 8] & 0xFF, true, 0x0000021C);
                return;
            }
            if (cmd != 0x14) {
                if (cmd == 0x41) {
                    // Each of bytes 2 to 5 is converted by encodeEcoMode before it reaches its
                    // MainControl setter.
                    MainControl.setFanLevel  (CommandPackets.encodeEcoMode(data[offset + 2] & 0xFF));
                    MainControl.setAirFlow   (CommandPackets.encodeEcoMode(data[offset + 3] & 0xFF));
                    MainControl.setRearLevel (CommandPackets.encodeEcoMode(data[offset + 4] & 0xFF));
                    MainControl.setTemperatureLevel(CommandPackets.encodeEcoMode(data[offset + 5] & 0xFF));
                }
            } else {
                CanbusUtil.sendParam(99,  data[offset + 2] & 0xFF);
                CanbusUtil.sendParam(100, data[offset + 3] & 0xFF);
                CanbusUtil.sendParam(101, data[offset + 4] & 0xFF);

                // Byte 5 packs one-bit flags in bits 0-3 and two-bit fields in bits 4-5 and 6-7.
                // For example, 0xB5 gives 1, 0, 1, 0, then 3 and 2.
                CanbusUtil.sendParam(102, (data[offset + 5] >> 0) & 1);
                CanbusUtil.sendParam(103, (data[offset + 5] >> 1) & 1);
                CanbusUtil.sendParam(104, (data[offset + 5] >> 2) & 1);
                CanbusUtil.sendParam(105, (data[offset + 5] >> 3) & 1);
                CanbusUtil.sendParam(106, (data[offset + 5] >> 4) & 3);
                CanbusUtil.sendParam(107, (data[offset + 5] >> 6) & 3);

                CanbusUtil.sendParam(108, (data[offset + 6] >> 0) & 1);
                CanbusUtil.sendParam(109, (data[offset + 6] >> 1) & 1);
            }
        } else {
            // The name is every byte after the two header bytes, decoded with the platform default
            // charset. A len below 2 gives a negative length, and the String constructor throws.
            CanbusUtil.setDisplayName(new String(data, offset + 2, len - 2));
        }
    }

    @Override
    public void registerCallbackWithMask(final Request req, final int limit, final int mask) {
        // Indexes outside 0..109 are dropped before slotValues is read; mask is not used.
        if (limit < 0 || limit >= 110) {
            return;
        }
        ModuleCallbackList.sendInts(req, limit, CanBusState.slotValues[limit]);
    }
}

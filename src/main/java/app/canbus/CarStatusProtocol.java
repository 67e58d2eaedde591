/*
 * Implements a CAN-bus protocol module. Once initialised, it queues a status task that reports the
 * active source to the MCU, and it decodes incoming frames into parameter updates. parseFrame
 * dispatches on the first byte: 2 looks up a code in codeTable and writes 0 then 1 to the mapped
 * value, 4 and 5 unpack bit fields and two temperatures, 9 forwards an angle byte, 42 pushes four
 * encoded levels, and 127 sets a display name. onInit and onRelease add and remove the same task
 * and event registration, so they are meant to be called in pairs.
 */
package app.canbus;

import android.os.SystemProperties;

import commands.BusSender;
import commands.CanbusState;
import display.SourceText;
import ipc.BusBuffer;
import ipc.CanResult;
import media.MediaState;
import messaging.CommandSender;
import sensors.SensorState;
import service.CanProtocol;
import state.AirControl;
import state.EventBus;
import state.SourceState;

public class CarStatusProtocol extends BaseModule {
    /**
     * Row of codeTable matched by the last nonzero code. It starts at 0, so an unmatched code
     * reuses the previous row, or row {1, 7} if none has matched yet.
     */
    public int tableIndex;
    /**
     * Last code byte from a cmd 2 frame. 0 means nothing is written.
     */
    public int lastCode;
    /**
     * Rows of {incoming code, value passed to BusSender.writeValue}. Several codes share the
     * targets 34 and 35.
     */
    public int[][] codeTable;

    public Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            // Branch order matters: ACC off wins, then non-empty text on source 2, then the
            // per-source frames. Each frame is header 227, a subcommand, a payload length and the
            // payload.
            if (SourceState.accStatus == 0) {
                CommandSender.sendMcuData(227, 144, 2, 0, 0);
            } else if (!SourceText.text.isEmpty() && SourceState.sourceId == 2) {
                sendText(SourceText.text);
            } else {
                switch (SourceState.sourceId) {
                    case 1: {
                        CommandSender.sendMcuData(227, 144, 2, 1, 0);
                        // modes 65536..65538 are reported as 0, everything else as 1
                        int band = SensorState.modeCode - 65536;
                        int value = SensorState.levelValue;
                        // Level value is sent high byte first, so 1000 becomes 3, 232.
                        CommandSender.sendMcuData(new int[]{227, 131, 4,
                                band == 0 || band == 1 || band == 2 ? 0 : 1,
                                SensorState.level, (value >> 8) & 255, value & 255});
                        break;
                    }
                    case 4: {
                        CommandSender.sendMcuData(227, 144, 2, 3, 0);
                        // The 144 status frame goes out even when the mode is 0; only the value
                        // frame is skipped.
                        if (MediaState.mediaMode != 0) {
                            int value = MediaState.mediaValue;
                            CommandSender.sendMcuData(new int[]{227, 132, 2, (value >> 8) & 255, value & 255});
                        }
                        break;
                    }
                    case 8:
                    case 9:
                    // Sources 8 to 10 report the same subcode 3 as source 4 but read their value
                    // from SourceState instead of MediaState.
                    case 10: {
                        CommandSender.sendMcuData(227, 144, 2, 3, 0);
                        if (SourceState.paramMode != 0) {
                            int value = SourceState.paramValue;
                            CommandSender.sendMcuData(new int[]{227, 132, 2, (value >> 8) & 255, value & 255});
                        }
                        break;
                    }
                    default:
                        // Any other source, including 2 with empty text, reports 7 with no
                        // follow-up frame.
                        CommandSender.sendMcuData(227, 144, 2, 7, 0);
                        break;
                }
            }
        }
    };

    /**
     * Builds frame [227, 133, len+2, 1, len, bytes...] from the string's default-charset bytes,
     * truncated to 15. For example, "Hello" gives len 5, a 10-entry frame and frame[2] = 7.
     */
    public final void sendText(String str) {
        byte[] bytes = str.getBytes();
        int length = bytes.length <= 15 ? bytes.length : 15;
        int[] frame = new int[length + 5];
        // -29 and -123 are the signed-byte forms of 227 and 133, the header bytes written unsigned
        // elsewhere.
        frame[0] = -29;
        frame[1] = -123;
        frame[2] = ((byte) length) + 2;
        frame[3] = 1;
        frame[4] = length;
        for (int i = 0; i < length; i++) {
            // Bytes above 127 are stored as negative ints here, like the header.
            frame[i + 5] = bytes[i];
        }
        CommandSender.sendMcuData(frame);
    }

    @Override
    public void onInit() {
        // Resets the module settings before the status task is queued.
        ModuleConfig moduleConfig = this.settings;
        moduleConfig.mode = 0;
        moduleConfig.packageNames = null;
        moduleConfig.priority = 1;
        moduleConfig.flags = 0;
        moduleConfig.retries = 0;
        // onRelease removes this same Runnable, so the field must not be replaced between the two
        // calls.
        CanbusFactory.addToQueueJ(this.statusTask);
        EventBus.bus.register(CanbusState.startTask, 1);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // data[offset] selects the command, and every branch reads its payload from offset+2 on.
        byte cmd = data[offset];
        if (cmd == 2) {
            this.lastCode = data[offset + 2] & 255;
            int index = 0;
            // Linear search. A match on code 0 stops the search but is not stored in tableIndex.
            while (true) {
                int[][] table = this.codeTable;
                if (index >= table.length) {
                    break;
                }
                if (this.lastCode == table[index][0]) {
                    if (this.lastCode != 0) {
                        this.tableIndex = index;
                    }
                    break;
                } else {
                    index++;
                }
            }
            int code = this.lastCode;
            // Example: code 48 matches row 7, so value 29 is written with 0 and then 1. An unknown
            // code such as 3 leaves tableIndex unchanged and repeats the previous row's value.
            if (code != 0) {
                int current = this.tableIndex;
                if (current < this.codeTable.length) {
                    BusSender.writeValue(this.codeTable[current][1], 0);
                    BusSender.writeValue(this.codeTable[this.tableIndex][1], 1);
                }
            }
        } else if (cmd != 9) {
            if (cmd != 42) {
                if (cmd != 127) {
                    switch (cmd) {
                        case 4:
                            // bits keeps its sign, but each shift is masked with & 1, so sign
                            // extension does not affect the results.
                            int bits = data[offset + 2];
                            // reverseFlag swaps which of bits 7 and 6 drive params 1 and 2.
                            if (CanBusState.reverseFlag == 0) {
                                CanbusFactory.sendParam(1, (bits >> 7) & 1);
                                CanbusFactory.sendParam(2, (bits >> 6) & 1);
                            } else {
                                CanbusFactory.sendParam(1, (bits >> 6) & 1);
                                CanbusFactory.sendParam(2, (bits >> 7) & 1);
                            }
                            CanbusFactory.sendParam(3, (bits >> 5) & 1);
                            CanbusFactory.sendParam(4, (bits >> 4) & 1);
                            CanbusFactory.sendParam(5, (bits >> 3) & 1);
                            break;
                        case 5:
                            // Reads five payload bytes, offset+2 through offset+6, so the frame
                            // must hold at least seven bytes from offset.
                            int flags1 = data[offset + 2] & 255;
                            int flags2 = data[offset + 3] & 255;
                            int flags3 = data[offset + 4] & 255;
                            int leftTemp = data[offset + 5] & 255;
                            int rightTemp = data[offset + 6] & 255;
                            CanbusFactory.sendParam(10, (flags1 >> 7) & 1);
                            CanbusFactory.sendParam(11, (flags1 >> 6) & 1);
                            CanbusFactory.sendParam(14, (flags1 >> 5) & 1);
                            CanbusFactory.sendParam(13, (flags1 >> 4) & 1);
                            // Two-bit field, 0 to 3.
                            CanbusFactory.sendParam(12, (flags1 >> 2) & 3);
                            CanbusFactory.sendParam(65, (flags1 >> 1) & 1);
                            CanbusFactory.sendParam(16, (flags1 >> 0) & 1);
                            CanbusFactory.sendParam(15, (flags2 >> 7) & 1);
                            // Param 49 is sent again from flags3 bit 7 below, so that later value
                            // is the last one sent.
                            CanbusFactory.sendParam(49, (flags2 >> 4) & 1);
                            // Low nibble, 0 to 15.
                            CanbusFactory.sendParam(21, flags2 & 15);
                            CanbusFactory.sendParam(49, (flags3 >> 7) & 1);
                            CanbusFactory.sendParam(18, (flags3 >> 6) & 1);
                            CanbusFactory.sendParam(20, (flags3 >> 5) & 1);
                            CanbusFactory.sendParam(19, (flags3 >> 4) & 1);
                            CanbusFactory.sendParam(37, (flags3 >> 0) & 1);
                            int[] tempState = {-1, -1};
                            // When this property is true, the left and right temperature bytes
                            // swap sides.
                            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                                leftTemp = data[offset + 6] & 255;
                                rightTemp = data[offset + 5] & 255;
                            }
                            // Raw 0 is reported as -2, 253 as -3, and 254 and 255 as -1. Any other
                            // raw value is reported as it is.
                            switch (leftTemp) {
                                case 0:
                                    tempState[0] = -2;
                                    break;
                                case 253:
                                    tempState[0] = -3;
                                    break;
                                case 254:
                                case 255:
                                    tempState[0] = -1;
                                    break;
                                default:
                                    tempState[0] = leftTemp;
                                    break;
                            }
                            // Example: raw 0 sends -2, and raw 40 sends 40.
                            CanbusFactory.sendParam(27, tempState[0]);
                            switch (rightTemp) {
                                case 0:
                                    tempState[1] = -2;
                                    break;
                                case 253:
                                    tempState[1] = -3;
                                    break;
                                case 254:
                                case 255:
                                    tempState[1] = -1;
                                    break;
                                default:
                                    tempState[1] = rightTemp;
                                    break;
                            }
                            CanbusFactory.sendParam(28, tempState[1]);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Uses the length-2 bytes after offset+2 in the default charset. A length
                    // below 2 makes the String constructor throw.
                    CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                }
            } else {
                int[] levels = new int[4];
                // Each byte is masked to 0..255 before it is encoded.
                levels[0] = CanbusState.encodeSensor(data[offset + 2] & 255);
                levels[1] = CanbusState.encodeSensor(data[offset + 3] & 255);
                levels[2] = CanbusState.encodeSensor(data[offset + 4] & 255);
                levels[3] = CanbusState.encodeSensor(data[offset + 5] & 255);
                AirControl.setValue1(levels[0]);
                AirControl.setValue2(levels[1]);
                AirControl.setValue3(levels[2]);
                AirControl.setValue4(levels[3]);
            }
        } else {
            byte value = data[offset + 2];
            int sign = (value >> 7) & 1;
            // Only bit 7 picks the call. In the raw branch the shifted bit passed on is therefore
            // 0, and in the delta branch value is passed still negative.
            if (sign == 1) {
                CanbusFactory.sendSteerAngleDelta(value, 0, 128, true, 127);
            } else {
                CanbusFactory.sendSteerAngleRaw(value, 0, (value >> 7) & 1, 127);
            }
        }
    }

    @Override
    public void onRelease() {
        // Undoes onInit's registration and queue entry, and also removes stopTask from BusSender.
        EventBus.bus.unregister(CanbusState.startTask);
        CanbusFactory.removeFromQueueJ(this.statusTask);
        BusSender.removeTask(CanbusState.stopTask);
    }

    @Override
    public CanResult queryState(int cmd, int[] ints, float[] floats, String[] strings) {
        // No state is served. Every query gets null, so callers must handle that.
        return null;
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int slot, int mask) {
        // Only slots 0 to 97 are answered. mask is ignored, and any other slot sends nothing.
        if (slot >= 0 && slot < 98) {
            CanProtocol.sendInts(buffer, slot, CanBusState.slotValues[slot]);
        }
    }

    @Override
    public void sendValues(int cmd, int[] ints, float[] floats, String[] strings) {
    }

    public CarStatusProtocol() {
        // Twenty rows with ascending codes. The table is filled here so it exists before any frame
        // is parsed, and lastCode starts at 0 so no write happens until a nonzero code arrives.
        int[][] table = new int[20][];
        table[0] = new int[]{1, 7};
        table[1] = new int[]{2, 8};
        table[2] = new int[]{6, 18};
        table[3] = new int[]{7, 26};
        table[4] = new int[]{14, 3};
        table[5] = new int[]{15, 4};
        table[6] = new int[]{32, 12};
        table[7] = new int[]{48, 29};
        table[8] = new int[]{49, 30};
        table[9] = new int[]{50, 31};
        table[10] = new int[]{51, 34};
        table[11] = new int[]{52, 35};
        table[12] = new int[]{53, 32};
        table[13] = new int[]{54, 33};
        table[14] = new int[]{55, 34};
        table[15] = new int[]{56, 35};
        table[16] = new int[]{57, 34};
        table[17] = new int[]{58, 35};
        table[18] = new int[]{59, 6};
        table[19] = new int[]{60, 5};
        this.codeTable = table;
        this.lastCode = 0;
    }
}

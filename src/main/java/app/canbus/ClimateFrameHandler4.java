/*
 * Decodes frames keyed by a type byte at data[offset], with the payload from offset + 2, and
 * forwards the values to CanbusFactory parameters, HandlerMain radar calls and CanbusKeys key
 * states. A pair of runnables handles MCU writes after ACC on. onInit subscribes initRunnable to
 * the ACC-on event, and initRunnable posts tickRunnable through CanbusKeys and sets countdown to
 * 5. tickRunnable writes while counting down and cancels itself once countdown reaches zero. cmd
 * writes MCU commands from caller values, register answers a slot request from
 * CanBusState.slotValues, and onRelease unsubscribes initRunnable and cancels the tick.
 */
package app.canbus;

import dev.ToolkitDev;
import android.os.SystemProperties;
import util.ModuleCallbackList;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;

public class ClimateFrameHandler4 extends BaseModule {

    /**
     * Last key code read from a type-32 frame, masked to 0..255.
     */
    public int CanKey;
    /**
     * Rows of {frame key code, key id passed to CanbusKeys.setKeyState}. Lookups scan the rows in
     * order and take the first match.
     */
    public int[][] KeyCanKeyTable;
    /**
     * Row index of the last matched nonzero key code, used by the next release frame. 255 marks no
     * pending key.
     */
    public int TemCanKey;

    // Remaining runs of the tick task; reset to 5 when it is posted or cancelled.
    public int countdown;
    /**
     * Two values that cmd type 0 sends in turn as its second data byte.
     */
    public int[] pairValues;
    /**
     * Selects which of pairValues goes next. cmd keeps it at 0 or 1.
     */
    public int toggleIndex;

    /**
     * Each run first decrements countdown. After initRunnable sets it to 5, runs bring it to 4, 3,
     * 2 and 1 and write the ACC state. The fifth run reaches 0, cancels the task and resets
     * countdown to 5, so at most four runs write per posting.
     */
    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            ClimateFrameHandler4.this.countdown--;
            if (ClimateFrameHandler4.this.countdown > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                // The second write happens only with ACC on and lock states 76 to 81. These send
                // lockState minus 76, so 76 sends 0 and 81 sends 5; other states skip the write.
                if (DataMain.sAccOn == 1) {
                    switch (CanBusState.lockState) {
                        case 76:
                            ToolkitDev.writeMcu(227, 226, 1, 0);
                            return;
                        case 77:
                            ToolkitDev.writeMcu(227, 226, 1, 1);
                            return;
                        case 78:
                            ToolkitDev.writeMcu(227, 226, 1, 2);
                            return;
                        case 79:
                            ToolkitDev.writeMcu(227, 226, 1, 3);
                            return;
                        case 80:
                            ToolkitDev.writeMcu(227, 226, 1, 4);
                            return;
                        case 81:
                            ToolkitDev.writeMcu(227, 226, 1, 5);
                            return;
                        default:
                            return;
                    }
                }
                return;
            }
            CanbusKeys.cancel(ClimateFrameHandler4.this.tickRunnable);
            ClimateFrameHandler4.this.countdown = 5;
        }
    };
    /**
     * Subscribed to ACC-on in onInit and removed in onRelease. It sets countdown to 5 right after
     * posting the tick.
     */
    public Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.post(ClimateFrameHandler4.this.tickRunnable);
            ClimateFrameHandler4.this.countdown = 5;
        }
    };

    public ClimateFrameHandler4() {
        this.CanKey = 0;
        this.KeyCanKeyTable = new int[][]{
            {1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 2}, {8, 13}, {9, 18}, {10, 26}
        };
        this.countdown = 0;
        this.pairValues = new int[]{34, 204};
        this.toggleIndex = 0;
    }

    @Override
    public void onInit() {
        EventMain.NE_ACC_ON.addNotify(this.initRunnable, 1);
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.enableFlag = 1;
        this.settings.flagF = 0;
        this.settings.flagG = 0;
        this.settings.flagI = 0;
        this.settings.flagB = 0;
        this.settings.flagC = 0;
        this.settings.flagD = 0;
        this.settings.flagO = 0;
        this.settings.flagH = 0;
    }

    @Override
    public void cmd(int typeIndex, int[] intValues, float[] floatValues, String[] stringValues) {
        switch (typeIndex) {
            case 0:
                if (intValues != null && intValues.length > 0) {
                    // Needs at least one int. Successive calls alternate the second data byte
                    // between 34 and 204 (34, then 204, then 34 again), because toggleIndex flips
                    // between 0 and 1 after each write.
                    ToolkitDev.writeMcu(227, 51, 4, intValues[0], this.pairValues[this.toggleIndex % 2], 0, 0);
                    this.toggleIndex = (this.toggleIndex + 1) % 2;
                    return;
                }
                return;
            case 1:
                // Needs at least two ints, which are sent as the two data bytes. A shorter or null
                // array is ignored.
                if (intValues != null && intValues.length > 1) {
                    ToolkitDev.writeMcu(227, 132, 2, intValues[0], intValues[1]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        byte packetType = data[offset];
        // Type 85 carries two temperature bytes, a mode byte at offset + 4 and a button byte at
        // offset + 6; byte offset + 5 is not read.
        if (packetType == 85) {
            int rawTemp0 = data[offset + 2] & 255;
            int rawTemp1 = data[offset + 3] & 255;
            int modeByte = data[offset + 4] & 255;
            int buttons0 = data[offset + 6] & 255;
            // When the persisted boolean property is true, the two temperature bytes are swapped
            // before decoding. The property is read again on every such frame.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                rawTemp0 = data[offset + 3] & 255;
                rawTemp1 = data[offset + 2] & 255;
            }
            // Bytes 80, 16 and 255 become the markers -3, -2 and -1 for parameter 27, and the same
            // holds for parameter 28 below. Any other byte is sent unchanged.
            if (rawTemp0 == 80) {
                CanbusFactory.sendParam(27, -3);
            } else if (rawTemp0 == 16) {
                CanbusFactory.sendParam(27, -2);
            } else if (rawTemp0 == 255) {
                CanbusFactory.sendParam(27, -1);
            } else {
                CanbusFactory.sendParam(27, rawTemp0 & 255);
            }
            if (rawTemp1 == 80) {
                CanbusFactory.sendParam(28, -3);
            } else if (rawTemp1 == 16) {
                CanbusFactory.sendParam(28, -2);
            } else if (rawTemp1 == 255) {
                CanbusFactory.sendParam(28, -1);
            } else {
                CanbusFactory.sendParam(28, rawTemp1 & 255);
            }
            CanbusFactory.sendParam(21, modeByte & 15);
            // The high nibble selects three flags from a fixed table. Nibbles 0, 5 and 7 to 15
            // leave all three flags at 0, and the raw nibble still goes to parameter 77. Example:
            // modeByte 0x35 sends 5 to parameter 21, and nibble 3 gives flow 0, direction 0 and
            // recirculation 1.
            int modeValue = (modeByte >> 4) & 15;
            int airDir = 0;
            int flowMode = 0;
            int recircMode = 0;
            if (modeValue == 1) {
                flowMode = 0;
                airDir = 1;
                recircMode = 0;
            } else if (modeValue == 2) {
                flowMode = 0;
                airDir = 1;
                recircMode = 1;
            } else if (modeValue == 3) {
                flowMode = 0;
                airDir = 0;
                recircMode = 1;
            } else if (modeValue == 4) {
                flowMode = 1;
                airDir = 0;
                recircMode = 1;
            } else if (modeValue == 6) {
                flowMode = 1;
                airDir = 0;
                recircMode = 0;
            }
            CanbusFactory.sendParam(18, flowMode);
            CanbusFactory.sendParam(19, airDir);
            CanbusFactory.sendParam(20, recircMode);
            CanbusFactory.sendParam(77, modeValue);
            // Bits 7, 6, 3, 2, 1 and 0 of the button byte each become one 0/1 parameter. Bits 4
            // and 5 are not read.
            CanbusFactory.sendParam(15, (buttons0 >> 7) & 1);
            CanbusFactory.sendParam(16, (buttons0 >> 6) & 1);
            CanbusFactory.sendParam(12, (buttons0 >> 3) & 1);
            CanbusFactory.sendParam(14, (buttons0 >> 2) & 1);
            CanbusFactory.sendParam(11, (buttons0 >> 1) & 1);
            CanbusFactory.sendParam(13, (buttons0 >> 0) & 1);
            return;
        }
        if (packetType == 36) {
            int coupledButtons = data[offset + 2] & 255;
            // With reverseFlag 0, bit 7 goes to parameter 2 and bit 6 to parameter 1; any other
            // value swaps the two bits. Bits 2 and 1 are not read.
            if (CanBusState.reverseFlag == 0) {
                CanbusFactory.sendParam(2, (coupledButtons >> 7) & 1);
                CanbusFactory.sendParam(1, (coupledButtons >> 6) & 1);
            } else {
                CanbusFactory.sendParam(2, (coupledButtons >> 6) & 1);
                CanbusFactory.sendParam(1, (coupledButtons >> 7) & 1);
            }

            CanbusFactory.sendParam(4, (coupledButtons >> 5) & 1);
            CanbusFactory.sendParam(3, (coupledButtons >> 4) & 1);
            CanbusFactory.sendParam(5, (coupledButtons >> 3) & 1);
            CanbusFactory.sendParam(0, (coupledButtons >> 0) & 1);
            return;
        }
        if (packetType == 30) {
            // The radar encoding depends on lockState: 76, 77, 79 and 80 use encodeModeSetting, 78
            // and 81 use encodeSensor, and any other state drops the frame. Bytes offset + 2 to
            // offset + 5 feed one rear radar call each.
            switch (CanBusState.lockState) {
                case 76:
                case 77:
                case 79:
                case 80:
                    HandlerMain.radarRl(CommandPackets.encodeModeSetting(data[offset + 2] & 255));
                    HandlerMain.radarRml(CommandPackets.encodeModeSetting(data[offset + 3] & 255));
                    HandlerMain.radarRmr(CommandPackets.encodeModeSetting(data[offset + 4] & 255));
                    HandlerMain.radarRr(CommandPackets.encodeModeSetting(data[offset + 5] & 255));
                    return;
                case 78:
                case 81:
                    HandlerMain.radarRl(CommandPackets.encodeSensor(data[offset + 2] & 255));
                    HandlerMain.radarRml(CommandPackets.encodeSensor(data[offset + 3] & 255));
                    HandlerMain.radarRmr(CommandPackets.encodeSensor(data[offset + 4] & 255));
                    HandlerMain.radarRr(CommandPackets.encodeSensor(data[offset + 5] & 255));
                    return;
                default:
                    return;
            }
        }
        if (packetType == 32) {
            int payload0 = data[offset + 2];
            int payload1 = data[offset + 3];
            this.CanKey = payload0 & 255;
            // Finds the first row with a matching code. A nonzero match also stores the row in
            // TemCanKey, so a release frame that carries its own known code replaces the row left
            // by the press.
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
            // State byte 1 is a press: a matched row sends its key id with state 0. State 0 is a
            // release: it sends the stored row's key id with state 1 and then clears TemCanKey to
            // 255. Other states do nothing. Example: pressing code 3 matches row 2 and sends key 4
            // with state 0, and the release then sends key 4 with state 1.
            int pressed = payload1 & 255;
            if (pressed != 1) {
                if (pressed != 0) {
                    return;
                } else {
                    if (this.TemCanKey >= this.KeyCanKeyTable.length || this.TemCanKey == 255) {
                        this.TemCanKey = 255;
                        return;
                    }
                    CanbusKeys.setKeyState(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                    this.TemCanKey = 255;
                    return;
                }
            } else if (i >= this.KeyCanKeyTable.length) {
                return;
            } else {
                CanbusKeys.setKeyState(this.KeyCanKeyTable[i][1], 0);
                return;
            }
        }
        if (packetType == 41) {
            // Bit 7 of the second byte picks the format. When it is set, the low byte and the low
            // nibble of the second byte go out as they are.
            int payloadHigh = (data[offset + 3] & 255) & 128;
            if (payloadHigh != 0) {
                byte payloadLow = data[offset + 2];
                CanbusFactory.sendSteerAngleRaw(payloadLow, (data[offset + 3] & 255) & 15, 0, 360);
                return;
            } else {
                // Otherwise the 12-bit value is subtracted from 4096. Example: bytes 0x10 and 0x0F
                // give 0xF10 = 3856, so angle is 240, sent as low byte 240 and high nibble 0. A
                // raw value of 0 gives 4096, which masks to 0 and 0.
                int angle = 4096 - (((data[offset + 3] << 8) & 3840) | (data[offset + 2] & 255));
                CanbusFactory.sendSteerAngleSigned16(angle & 255, (angle >> 8) & 15, true, 360);
                return;
            }
        }
        if (packetType == 48) {
            // The text runs from offset + 2 to offset + length and is decoded with the platform
            // default charset.
            CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
            return;
        }
        if (packetType == 96) {
            // Zones 1 to 4 each own three consecutive parameters, starting at 98, 101, 104 and
            // 107. Byte offset + 3 is not read, and any other zone is ignored.
            int zone = data[offset + 2] & 255;
            if (zone == 1) {
                CanbusFactory.sendParam(98, data[offset + 4] & 255);
                CanbusFactory.sendParam(99, data[offset + 5] & 255);
                CanbusFactory.sendParam(100, data[offset + 6] & 255);
                return;
            } else if (zone == 2) {
                CanbusFactory.sendParam(101, data[offset + 4] & 255);
                CanbusFactory.sendParam(102, data[offset + 5] & 255);
                CanbusFactory.sendParam(103, data[offset + 6] & 255);
                return;
            } else if (zone == 3) {
                CanbusFactory.sendParam(104, data[offset + 4] & 255);
                CanbusFactory.sendParam(105, data[offset + 5] & 255);
                CanbusFactory.sendParam(106, data[offset + 6] & 255);
                return;
            } else if (zone == 4) {
                CanbusFactory.sendParam(107, data[offset + 4] & 255);
                CanbusFactory.sendParam(108, data[offset + 5] & 255);
                CanbusFactory.sendParam(109, data[offset + 6] & 255);
                return;
            } else {
                return;
            }
        }
        if (packetType == 65) {
            // Fourteen bytes, offset + 2 to offset + 15, map in order to parameters 111 to 124, so
            // the array must hold at least offset + 16 bytes.
            CanbusFactory.sendParam(111, data[offset + 2] & 255);
            CanbusFactory.sendParam(112, data[offset + 3] & 255);
            CanbusFactory.sendParam(113, data[offset + 4] & 255);
            CanbusFactory.sendParam(114, data[offset + 5] & 255);
            CanbusFactory.sendParam(115, data[offset + 6] & 255);
            CanbusFactory.sendParam(116, data[offset + 7] & 255);
            CanbusFactory.sendParam(117, data[offset + 8] & 255);
            CanbusFactory.sendParam(118, data[offset + 9] & 255);
            CanbusFactory.sendParam(119, data[offset + 10] & 255);
            CanbusFactory.sendParam(120, data[offset + 11] & 255);
            CanbusFactory.sendParam(121, data[offset + 12] & 255);
            CanbusFactory.sendParam(122, data[offset + 13] & 255);
            CanbusFactory.sendParam(123, data[offset + 14] & 255);
            CanbusFactory.sendParam(124, data[offset + 15] & 255);
        }
    }

    @Override
    public ModuleObject get(int typeIndex, int[] intValues, float[] floatValues, String[] stringValues) {
        return null;
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(this.initRunnable);
        CanbusKeys.cancel(this.tickRunnable);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Codes 0 to 124 are answered, which covers parameter 124, the highest this class sends.
        // Any other code returns before slotValues is indexed.
        if (updateCode < 0 || updateCode >= 125) {
            return;
        }
        ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
    }
}

/*
 * Decodes key, fan, temperature, steering and status frames into AirControl calls and numbered
 * parameters. The only outgoing frames are a toggling LED frame and a frame chosen by
 * CanbusState.lockState. onInit attaches pollTask to BusSender and to four event buses and queues
 * colorTask; onRelease detaches exactly those, so the two must stay paired. Key frames share state
 * through keyCode and currentIndex, so a release frame sends the key remembered from the preceding
 * press.
 */
package app.canbus;

import android.os.SystemProperties;

import app.buslib.BusBuffer;
import app.buslib.BusReply;
import app.command.CommandSender;
import app.context.AirControl;
import app.context.EventBus;
import app.control.BusSender;
import app.canbus.CanCommands;
import app.mode.ModeState;
import app.sensors.SensorEvents;
import app.service.CanProtocol;

public class ClimateModule14 extends BaseModule {

    /**
     * Group byte of the latest 0x20 frame, overwritten on every one.
     */
    public int keyCode = 0;
    /**
     * Held key's row in codeTable, or 255 after a release; only a nonzero, listed group updates
     * it.
     */
    public int currentIndex;

    /**
     * Maps group byte to key code, and the first match wins. Group 136 can match only because the
     * byte is read as 0 to 255.
     */
    public int[][] codeTable = {
        {1, 7}, {2, 8}, {3, 3}, {4, 4}, {6, 13},
        {9, 26}, {11, 18}, {22, 29}, {23, 12}, {136, 2},
    };

    /**
     * Starts at -1 so the first sendLedCommand makes it 0; after that it alternates 1, 0, 1 and so
     * on.
     */
    public int toggle = -1;

    /**
     * Registered in onInit as a BusSender callback and with four event buses; each run only calls
     * CanCommands.pollState.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            CanCommands.pollState();
        }
    };

    public Runnable colorTask = new Runnable() {
        @Override
        public void run() {
            // Only lock states 0xD0 to 0xD3 send a frame, with a last byte of 0 to 3 in the same
            // order; any other state sends nothing.
            switch (CanbusState.lockState) {
                case 0xD0:
                    CommandSender.sendFrame(0xE3, 0xE2, 0x01, 0x00);
                    break;
                case 0xD1:
                    CommandSender.sendFrame(0xE3, 0xE2, 0x01, 0x01);
                    break;
                case 0xD2:
                    CommandSender.sendFrame(0xE3, 0xE2, 0x01, 0x02);
                    break;
                case 0xD3:
                    CommandSender.sendFrame(0xE3, 0xE2, 0x01, 0x03);
                    break;
            }
        }
    };

    @Override
    public void onInit() {
        settings.packageNames = null;
        settings.loadMode = 1;
        settings.autoStart = 0;
        settings.blocking = 1;
        settings.supportLevel = 1;
        settings.flags = 0;

        // Every registration here has a matching removal in onRelease, so any registration added
        // here needs its removal added there.
        BusSender.addCallback(pollTask);
        SensorEvents.sensorBus.register(pollTask, 1);
        EventBus.volumeBus.register(pollTask, 1);
        EventBus.timeBus.register(pollTask, 1);
        EventBus.systemBus.register(pollTask, 1);
        CanbusFactory.addToQueue(colorTask);
    }

    @Override
    public void onSendValues(int widget, int[] intData, float[] floatData,
                                  String[] strData) {
        switch (widget) {
            case 0:
                // At least one int is required, and only intData[0] is used, as the LED index.
                if (intData != null && intData.length > 0) {
                    sendLedCommand(intData[0]);
                }
                break;
        }
    }

    @Override
    public void onParseFrame(byte[] data, int offset, int length) {
        // The first byte is the frame type, and payload is read from offset + 2 onward.
        int type = data[offset] & 0xFF;

        switch (type) {
            case 0x20: // KEYS
                int group = data[offset + 2] & 0xFF;
                int action = data[offset + 3] & 0xFF;
                keyCode = group;

                int i;
                // After the loop, i is the first matching row, or codeTable.length when the group
                // is unlisted.
                for (i = 0; i < codeTable.length && keyCode != codeTable[i][0]; i++) {
                    // find
                }
                // Group 0 is skipped so a release carrying 0 keeps the pressed row. Example: group
                // 22 press sets row 7 and sends key 29 with 0; a group 0 release then sends key 29
                // with 1 and resets to 255.
                if (keyCode != 0 && i < codeTable.length) {
                    currentIndex = i;
                }

                // Group 9 bypasses its row: action 1 sends a full 0-then-1 pair, key 26 when
                // ModeState.mode is 3 or 5 and key 18 otherwise. Its action 0 frame sends nothing.
                if (keyCode != 9) {
                    if (action == 1) {
                        if (i < codeTable.length) {
                            BusSender.sendKey(codeTable[i][1], 0);
                        }
                    } else if (action == 0) {
                        // 255 means nothing is held, so a repeated release sends no key.
                        if (currentIndex < codeTable.length && currentIndex != 255) {
                            BusSender.sendKey(codeTable[currentIndex][1], 1);
                        }
                        currentIndex = 255;
                    }
                } else if (action == 1) {
                    int mode = ModeState.mode;
                    if (mode == 3 || mode == 5) {
                        BusSender.sendKey(26, 0);
                        BusSender.sendKey(26, 1);
                    } else {
                        BusSender.sendKey(18, 0);
                        BusSender.sendKey(18, 1);
                    }
                }
                break;

            case 0x1E:
                int fanSpeed = data[offset + 2] & 0xFF;
                int airFlow = data[offset + 3] & 0xFF;
                int rearFan = data[offset + 4] & 0xFF;
                int rearTemp = data[offset + 5] & 0xFF;
                // Every byte in this frame and in 0x1D passes through CanCommands.encodeLevel
                // before its AirControl setter.
                AirControl.setFanLevel(
                        CanCommands.encodeLevel(fanSpeed));
                AirControl.setAirFlow(
                        CanCommands.encodeLevel(airFlow));
                AirControl.setRearLevel(
                        CanCommands.encodeLevel(rearFan));
                AirControl.setTempLevel(
                        CanCommands.encodeLevel(rearTemp));
                break;

            case 0x1D:
                int leftTemp = data[offset + 2] & 0xFF;
                int rightTemp = data[offset + 3] & 0xFF;
                int leftSeat = data[offset + 4] & 0xFF;
                int rightSeat = data[offset + 5] & 0xFF;
                AirControl.setLeftLevel(
                        CanCommands.encodeLevel(leftTemp));
                AirControl.setRightLevel(
                        CanCommands.encodeLevel(rightTemp));
                AirControl.setLeftSeat(
                        CanCommands.encodeLevel(leftSeat));
                AirControl.setRightSeat(
                        CanCommands.encodeLevel(rightSeat));
                break;

            case 0x29: // STEERING ANGLE
                int angle = data[offset + 2] & 0xFF;
                int angleHi = data[offset + 3] & 0xFF;
                // With bit 7 of the high byte set, the raw low byte and the high byte's low nibble
                // go straight to sendSteerAngleRaw.
                if ((angleHi & 0x80) != 0) {
                    CanbusFactory.sendSteerAngleRaw(data[offset + 2], angleHi & 0x0F, 0, 360);
                } else {
                    // Otherwise the low byte and the high byte's low nibble form a 12-bit value w,
                    // which is negated modulo 4096. Example: hi 0x01, lo 0x2C gives w = 300 and
                    // 3796 (0xED4), sent as 0xD4 and 0xE. w = 0 gives 4096, which is sent as 0 and
                    // 0.
                    int w = (angle & 0xFF) | (angleHi << 8 & 0xF00);
                    int negAngle = 4096 - w;
                    CanbusFactory.sendSteerAngleSigned16(
                            negAngle & 0xFF, negAngle >> 8 & 0xF, true, 360);
                }
                break;

            case 0x24:
                int s = data[offset + 2] & 0xFF;
                // reverseFlag swaps which of bits 7 and 6 feeds parameters 2 and 1. Bit 0 feeds
                // parameter 0, and bits 2 and 1 are unused.
                if (CanbusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (s >> 7) & 1);
                    CanbusFactory.sendParam(1, (s >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (s >> 6) & 1);
                    CanbusFactory.sendParam(1, (s >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (s >> 5) & 1);
                CanbusFactory.sendParam(3, (s >> 4) & 1);
                CanbusFactory.sendParam(5, (s >> 3) & 1);
                CanbusFactory.sendParam(0, (s >> 0) & 1);
                break;

            case 0x55: {
                int raw1 = (data[offset + 2] & 0xFF);
                int raw2 = (data[offset + 3] & 0xFF);
                int raw4 = (data[offset + 5] & 0xFF);
                int raw5 = (data[offset + 6] & 0xFF);

                // A system property, false by default, swaps the two temperature bytes so left and
                // right parameters trade sources.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    int tmp = raw2;
                    raw2 = raw1;
                    raw1 = tmp;
                }

                // Temperature encoding
                int tempVal = raw1 & 0xFF;
                // 16 and 80 map to the codes -2 and -3, 32 to 64 pass through unchanged, and
                // anything else becomes -1. For example, 40 stays 40 and 20 becomes -1. Parameter
                // 28 below uses the same rule.
                if (raw1 == 16) {
                    CanbusFactory.sendParam(27, -2);
                } else if (raw1 == 80) {
                    CanbusFactory.sendParam(27, -3);
                } else if (raw1 >= 32 && raw1 <= 64) {
                    CanbusFactory.sendParam(27, tempVal);
                } else {
                    CanbusFactory.sendParam(27, -1);
                }

                int val2 = raw2 & 0xFF;
                if (raw2 == 16) {
                    CanbusFactory.sendParam(28, -2);
                } else if (raw2 == 80) {
                    CanbusFactory.sendParam(28, -3);
                } else if (raw2 >= 32 && raw2 <= 64) {
                    CanbusFactory.sendParam(28, val2);
                } else {
                    CanbusFactory.sendParam(28, -1);
                }

                // The byte at offset + 4 is split into nibbles: the high nibble is the mode for
                // parameter 77 and the flag table, and the low nibble becomes parameter 21.
                int bt1 = (data[offset + 4] >> 4) & 0x0F;
                int bt2 = (data[offset + 4] >> 0) & 0x0F;
                CanbusFactory.sendParam(21, bt2);
                CanbusFactory.sendParam(77, new int[]{bt1});

                int btMode = bt1;
                // Modes 1 to 7 give seven distinct settings of flags 18, 19 and 20; 0 and 8 to 15
                // clear all three.
                switch (btMode) {
                    case 1: CanbusFactory.sendParam(18, 0); CanbusFactory.sendParam(19, 1); CanbusFactory.sendParam(20, 0); break;
                    case 2: CanbusFactory.sendParam(18, 0); CanbusFactory.sendParam(19, 1); CanbusFactory.sendParam(20, 1); break;
                    case 3: CanbusFactory.sendParam(18, 0); CanbusFactory.sendParam(19, 0); CanbusFactory.sendParam(20, 1); break;
                    case 4: CanbusFactory.sendParam(18, 1); CanbusFactory.sendParam(19, 0); CanbusFactory.sendParam(20, 1); break;
                    case 5: CanbusFactory.sendParam(18, 1); CanbusFactory.sendParam(19, 1); CanbusFactory.sendParam(20, 0); break;
                    case 6: CanbusFactory.sendParam(18, 1); CanbusFactory.sendParam(19, 0); CanbusFactory.sendParam(20, 0); break;
                    case 7: CanbusFactory.sendParam(18, 1); CanbusFactory.sendParam(19, 1); CanbusFactory.sendParam(20, 1); break;
                    default: CanbusFactory.sendParam(18, 0); CanbusFactory.sendParam(19, 0); CanbusFactory.sendParam(20, 0); break;
                }

                // Only bits 6 and 7 of this byte are used.
                CanbusFactory.sendParam(71, (raw4 >> 6) & 1);
                CanbusFactory.sendParam(70, (raw4 >> 7) & 1);

                // Bits 0 to 3 and 5 to 7 map to separate 0/1 parameters; bit 4 is not used.
                CanbusFactory.sendParam(13, (raw5 >> 0) & 1);
                CanbusFactory.sendParam(11, (raw5 >> 1) & 1);
                CanbusFactory.sendParam(14, (raw5 >> 2) & 1);
                CanbusFactory.sendParam(12, (raw5 >> 3) & 1);
                CanbusFactory.sendParam(36, (raw5 >> 5) & 1);
                CanbusFactory.sendParam(16, (raw5 >> 6) & 1);
                CanbusFactory.sendParam(15, (raw5 >> 7) & 1);

                int timeVal = data[offset + 7] & 0xFF;
                // 255 sets 0. Any other byte gives 600 plus ten times its value, so 12 gives 720
                // and 254 gives 3140.
                if (timeVal == 255) {
                    AirControl.setTimeSetting(0);
                } else {
                    AirControl.setTimeSetting(600 + (timeVal * 10));
                }
                break;
            }

            case 0x35: {
                int hb = data[offset + 2] & 0xFF;
                int lb = data[offset + 3] & 0xFF;
                // The first byte is the high half: 0x02, 0x58 give 600.
                CanbusFactory.sendParam(1032, (lb & 0xFF) | ((hb & 0xFF) << 8 & 0xFF00));
                break;
            }

            case 0x30:
                // The length - 2 bytes after the header become the name, decoded with the platform
                // default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
        }
    }

    @Override
    public void onReceiveBroadcast(BusBuffer buffer, int channelId, int dataSize) {
        // Channels outside 0 to 97 return before paramValues is indexed.
        if (channelId < 0 || channelId >= 98) return;
        CanProtocol.sendValue(buffer, channelId, CanbusState.paramValues[channelId]);
    }

    @Override
    public BusReply onRequestValues(int widget, int[] intData, float[] floatData,
                                    String[] strData) {
        return null;
    }

    @Override
    public void onRelease() {
        BusSender.removeCallback(pollTask);
        SensorEvents.sensorBus.unregister(pollTask);
        EventBus.volumeBus.unregister(pollTask);
        EventBus.timeBus.unregister(pollTask);
        EventBus.systemBus.unregister(pollTask);
        CanbusFactory.removeFromQueue(colorTask);
    }

    public final void sendLedCommand(int index) {
        // Flips toggle between 0 and 1 on every call, so successive calls with the same index
        // alternate the fifth byte between 0x22 and 0xCC, starting with 0x22.
        toggle = (toggle + 1) % 2;
        CommandSender.sendFrame(0xE3, 0x33, 0x04, (byte) index,
                toggle == 0 ? 0x22 : 0xCC, 0x00, 0x00);
    }
}

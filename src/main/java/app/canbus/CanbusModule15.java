/*
 * Translates between one vehicle's CAN frames and the app. onParseFrame decodes incoming frames by
 * their first byte into key events, AirControl levels and numbered parameters. onCommand and
 * onSendValues turn UI requests into outgoing 0xE3 frames. The two directions meet in
 * CanbusState.paramValues: onCommand reads it to decide whether a toggle frame is needed, and
 * onReceiveBroadcast hands it back to listeners by channel. Key handling keeps state across
 * frames, since a press stores its table row in currentIndex so the later release frame can send
 * the matching key.
 */
package app.canbus;

import android.os.SystemProperties;

import app.buslib.BusBuffer;
import app.buslib.BusReply;
import app.command.CommandSender;
import app.context.AirControl;
import app.control.BusSender;
import app.canbus.CanCommands;
import app.mode.ModeState;
import app.service.CanProtocol;

public class CanbusModule15 extends BaseModule {

    /**
     * Group byte of the most recent 0x21 frame; it is overwritten by every such frame, release
     * frames included.
     */
    public int keyCode = 0;
    /**
     * Row of codeTable for the key currently held, or 255 once released. It changes only on a
     * frame whose group is nonzero and listed, so a release frame carrying group 0 or an unlisted
     * group still finds the pressed key.
     */
    public int currentIndex;

    /**
     * Each row maps an incoming group byte (first column) to the key code given to
     * BusSender.sendKey (second column). Lookup takes the first matching row, and groups 20, 21
     * and 22 all share one key.
     */
    public int[][] codeTable = {
        {1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 18},
        {6, 26}, {7, 2}, {8, 0}, {9, 12}, {10, 5},
        {11, 1}, {12, 24}, {13, 54}, {14, 3}, {15, 4},
        {16, 6}, {17, 62}, {20, 13}, {21, 13}, {22, 13},
        {23, 58},
    };

    @Override
    public void onCommand(int[] intData) {
        // Arrays with fewer than two ints are ignored; intData[0] selects the command and
        // intData[1] carries the requested value.
        if (intData != null && intData.length >= 2) {
            // toggle only when the current state differs from the requested one
            switch (intData[0]) {
                // Cases 33, 34 and 38 each send one fixed frame for either direction, so only the
                // decision to send depends on the value. With {33, 1} and paramValues[10] == 0 the
                // frame goes out; with paramValues[10] already 1 nothing is sent. Indices 10, 11
                // and 12 are the ones frame 0x23 publishes from bits 7, 6 and 5 of its first data
                // byte.
                case 33:
                    if (intData[1] != 0) {
                        if (CanbusState.paramValues[10] == 0) {
                            CommandSender.sendFrame(0xE3, 0xA8, 0x02, 0x00, 0x01);
                        }
                    } else if (CanbusState.paramValues[10] == 1) {
                        CommandSender.sendFrame(0xE3, 0xA8, 0x02, 0x00, 0x01);
                    }
                    break;
                case 34:
                    if (intData[1] != 0) {
                        if (CanbusState.paramValues[11] == 0) {
                            CommandSender.sendFrame(0xE3, 0xA8, 0x02, 0x01, 0x01);
                        }
                    } else if (CanbusState.paramValues[11] == 1) {
                        CommandSender.sendFrame(0xE3, 0xA8, 0x02, 0x01, 0x01);
                    }
                    break;
                case 38:
                    if (intData[1] != 0) {
                        if (CanbusState.paramValues[12] == 0) {
                            CommandSender.sendFrame(0xE3, 0xA8, 0x02, 0x04, 0x01);
                        }
                    } else if (CanbusState.paramValues[12] == 1) {
                        CommandSender.sendFrame(0xE3, 0xA8, 0x02, 0x04, 0x01);
                    }
                    break;
                // Only -2 and -1 send a frame, each with its own fourth byte; any other value is
                // ignored.
                case 39:
                    if (intData[1] == -2) {
                        CommandSender.sendFrame(0xE3, 0xA8, 0x02, 0x0C, 0x01);
                    } else if (intData[1] == -1) {
                        CommandSender.sendFrame(0xE3, 0xA8, 0x02, 0x0B, 0x01);
                    }
                    break;
                // Unlike the cases above, the fourth byte is chosen from the requested value and
                // the frame is sent without checking cached state.
                case 41:
                    if (intData[1] != 0) {
                        CommandSender.sendFrame(0xE3, 0xA8, 0x02, 0x0D, 0x01);
                    } else {
                        CommandSender.sendFrame(0xE3, 0xA8, 0x02, 0x0E, 0x01);
                    }
                    break;
            }
        }
    }

    @Override
    public void onInit() {
        settings.loadMode = 1;
        settings.autoStart = 1;
        settings.blocking = 0;
        settings.priority = 1;
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        // In decimal these are 33 to 39, 41 and 42, a set that includes every selector onCommand
        // acts on.
        settings.handledCodes = new int[]{0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x29, 0x2A};
    }

    @Override
    public void onSendValues(int widget, int[] intData, float[] floatData,
                                  String[] strData) {
        switch (widget) {
            case 0:
                // Widgets 0 and 1 both forward the two ints unchanged as the last two frame bytes
                // and differ only in the second byte; widget 1 uses the same 0xA8 form as
                // onCommand. Fewer than two ints sends nothing.
                if (intData != null && intData.length >= 2) {
                    CommandSender.sendFrame(0xE3, 0xA9, 0x02, intData[0], intData[1]);
                }
                break;
            case 1:
                if (intData != null && intData.length >= 2) {
                    CommandSender.sendFrame(0xE3, 0xA8, 0x02, intData[0], intData[1]);
                }
                break;
        }
    }

    @Override
    public void onParseFrame(byte[] data, int offset, int length) {
        // The first byte selects the frame type, and payload fields are read from offset + 2
        // onward; the byte at offset + 1 is never read here. Each & 0xFF turns a signed Java byte
        // into 0 to 255.
        int type = data[offset] & 0xFF;

        switch (type) {
            case 0x21: // BUTTONS (key lookup)
                int group = data[offset + 2] & 0xFF;
                int action = data[offset + 3] & 0xFF;
                keyCode = group;

                int i;
                // After the loop, i is the first row whose group matches, or codeTable.length when
                // none does; every later use of i checks for that.
                for (i = 0; i < codeTable.length && keyCode != codeTable[i][0]; i++) {
                    // find mapping
                }
                // Group 0 is skipped so that a release frame carrying 0 keeps the remembered row.
                // Example: a group 5 press gives i = 4 and sends key 18 with 0. A following group
                // 0 release leaves currentIndex at 4, sends key 18 with 1, then sets 255.
                if (keyCode != 0 && i < codeTable.length) {
                    currentIndex = i;
                }

                // Group 6 bypasses its table row: action 1 sends a complete pair (0 then 1) at
                // once, and its action 0 frame sends nothing.
                if (keyCode != 6) {
                    if (action == 1) {
                        if (i < codeTable.length) {
                            BusSender.sendKey(codeTable[i][1], 0);
                        }
                    } else if (action == 0) {
                        // 255 marks that no key is held, so a second release frame in a row sends
                        // nothing.
                        if (currentIndex < codeTable.length && currentIndex != 255) {
                            BusSender.sendKey(codeTable[currentIndex][1], 1);
                        }
                        currentIndex = 255;
                    }
                } else if (action == 1) {
                    // ModeState.mode 3, 4 or 5 selects key 26; any other mode selects key 12.
                    int mode = ModeState.mode;
                    if (mode == 3 || mode == 4 || mode == 5) {
                        BusSender.sendKey(26, 0);
                        BusSender.sendKey(26, 1);
                    } else {
                        BusSender.sendKey(12, 0);
                        BusSender.sendKey(12, 1);
                    }
                }
                break;

            case 0x22:
                int fanSpeed = data[offset + 2] & 0xFF;
                int airFlow = data[offset + 3] & 0xFF;
                int rearFan = data[offset + 4] & 0xFF;
                int rearTemp = data[offset + 5] & 0xFF;
                // All four bytes, fan and air-flow included, pass through CanCommands.encodeTemp
                // before reaching AirControl.
                AirControl.setFanLevel(CanCommands.encodeTemp(fanSpeed));
                AirControl.setAirFlow(CanCommands.encodeTemp(airFlow));
                AirControl.setRearLevel(CanCommands.encodeTemp(rearFan));
                AirControl.setTempLevel(CanCommands.encodeTemp(rearTemp));
                break;

            case 0x23: { // AIR status
                int fs = data[offset + 2] & 0xFF;
                int af = data[offset + 3] & 0xFF;
                int rf = data[offset + 4] & 0xFF;
                int rt = data[offset + 5] & 0xFF;
                int hi = data[offset + 6] & 0xFF;
                int lo = data[offset + 7] & 0xFF;

                // Bits 7, 6, 5, 1 and 0 of the first data byte become 0/1 parameters 10, 11, 12,
                // 38 and 63; bits 4 to 2 are not used.
                CanbusFactory.sendParam(10, (fs >> 7) & 1);
                CanbusFactory.sendParam(11, (fs >> 6) & 1);
                CanbusFactory.sendParam(12, (fs >> 5) & 1);
                CanbusFactory.sendParam(38, (fs >> 1) & 1);
                CanbusFactory.sendParam(63, (fs >> 0) & 1);

                int mode = af;
                int p18 = 0;
                int p19 = 0;
                int p20 = 0;
                // Values 1 to 5 of the second byte are spread over the three flags 18, 19 and 20;
                // for example, 4 sets 18 and 20. Any other value, 0 included, leaves all three at
                // 0. The raw byte is also kept as parameter 77.
                if (mode == 1) p19 = 1;
                else if (mode == 2) { p19 = 1; p20 = 1; }
                else if (mode == 3) p20 = 1;
                else if (mode == 4) { p18 = 1; p20 = 1; }
                else if (mode == 5) p18 = 1;
                CanbusFactory.sendParam(18, p18);
                CanbusFactory.sendParam(19, p19);
                CanbusFactory.sendParam(20, p20);
                CanbusFactory.sendParam(77, af);

                CanbusFactory.sendParam(21, rf);
                CanbusFactory.sendParam(27, rt);
                // Bytes at offset + 6 and offset + 7 form a big-endian 16-bit value: hi 0x01 with
                // lo 0x2C gives 300.
                CanbusFactory.sendParam(105, (lo & 0xFF) | (hi << 8 & 0xFF00));
                break;
            }

            case 0x24:
                int b3 = data[offset + 2] & 0xFF;
                // reverseFlag swaps which of bits 7 and 6 feeds parameters 2 and 1. Bits 5, 4, 2
                // and 3 map the same way either way, and bits 1 and 0 are ignored.
                if (CanbusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (b3 >> 7) & 1);
                    CanbusFactory.sendParam(1, (b3 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (b3 >> 6) & 1);
                    CanbusFactory.sendParam(1, (b3 >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (b3 >> 5) & 1);
                CanbusFactory.sendParam(3, (b3 >> 4) & 1);
                CanbusFactory.sendParam(0, (b3 >> 2) & 1);
                CanbusFactory.sendParam(5, (b3 >> 3) & 1);
                break;

            case 0x40: {
                int ac = data[offset + 2] & 0xFF;
                int ld = data[offset + 3] & 0xFF;
                int ke = data[offset + 4] & 0xFF;
                int pk = data[offset + 5] & 0xFF;
                int sp = data[offset + 6] & 0xFF;
                // Three bytes are packed high to low into one 24-bit parameter, so 0x01, 0x02,
                // 0x03 give 0x010203 (66051).
                CanbusFactory.sendParam(98, ((ac & 0xFF) << 16 | (ld & 0xFF) << 8 | ke & 0xFF));
                // The fourth byte is split into nibbles: 0x5A gives 5 for parameter 99 and 10 for
                // parameter 100.
                CanbusFactory.sendParam(99, (pk >> 4) & 0x0F);
                CanbusFactory.sendParam(100, pk & 0x0F);
                CanbusFactory.sendParam(101, sp & 0xFF);
                break;
            }

            case 0x43: {
                int vl2 = data[offset + 2] & 0xFF;
                CanbusFactory.sendParam(103, (vl2 >> 1) & 1);
                CanbusFactory.sendParam(104, (vl2 >> 0) & 1);
                break;
            }

            case 0x41:
                int k = 0;
                // Counts the 16-bit values after the two header bytes, limited by both length and
                // the bytes actually in the array, and capped at 50. A length of 8 gives 3.
                // Lengths below 2 give 0 or -1, so the loop does not run.
                int count = Math.min(50, (Math.min(length, data.length - offset) - 2) / 2);
                while (k < count) {
                    CanProtocol[] mods = CanbusState.widgetSlots;
                    // Each value is read big-endian from one byte pair and dispatched to every
                    // widget slot together with its index, so the first pair goes out as {0, val}.
                    int val = ((data[offset + 2 + k * 2] & 0xFF) << 8 & 0xFF00) |
                                         ((data[offset + 3 + k * 2] & 0xFF));
                    CanProtocol.dispatchAll(mods, 0x66, new int[]{k, val}, null, null);
                    k++;
                }
                break;

            case 0x7D: {
                int sub = data[offset + 2] & 0xFF;
                if (sub == 1) {
                    // A system property, defaulting to 0, picks between two light setters; both
                    // receive bits 3 and 4 of the byte at offset + 3.
                    int sysflag = SystemProperties.getInt("persist.fyt.leftrightlighttype", 0);
                    if (sysflag == 0) {
                        CanCommands.setLeftRightLight((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                    } else {
                        CanCommands.setLeftRightLightAlt((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                    }
                } else if (sub == 3) {
                    // Low byte first here, then integer division by 100: 0x30, 0x75 give 30000, so
                    // 300 is published as parameter 1031 and in the 0x419 dispatch.
                    int speed = (((data[offset + 4] << 8) & 0xFF00) | (data[offset + 3] & 0xFF)) / 100;
                    CanbusFactory.sendParam(1031, speed);
                    CanProtocol.dispatchAll(CanbusState.widgetSlots, 0x419,
                            new int[]{1, speed}, null, null);
                } else if (sub == 8) {
                    CanbusFactory.sendSteerAngleSigned16(
                            data[offset + 3], data[offset + 4], true, 540);
                }
                break;
            }

            case 0x7F:
                // The length - 2 bytes after the header become the display name, decoded with the
                // platform default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
        }
    }

    @Override
    public void onReceiveBroadcast(BusBuffer buffer, int channelId, int dataSize) {
        // Channels outside 0 to 105 return before paramValues is indexed; any other channel has
        // its cached value written to the buffer.
        if (channelId < 0 || channelId >= 106) return;
        CanProtocol.sendValue(buffer, channelId, CanbusState.paramValues[channelId]);
    }

    @Override
    public BusReply onRequestValues(int widget, int[] intData, float[] floatData,
                                    String[] strData) {
        // Requests are never answered with data; callers always get null.
        return null;
    }

    @Override
    public void onRelease() {
        // no cleanup needed
    }
}

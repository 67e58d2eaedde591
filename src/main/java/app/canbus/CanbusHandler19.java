/*
 * Decodes incoming bus frames into numbered parameter updates, display-name changes and key
 * events, and answers slot requests from a shared value table. parseFrame picks a decoder by the
 * byte after the offset, and each decoder reads fixed positions, so a frame must be long enough
 * for its case. The only state that lasts between frames is the channel and index used to pair
 * each key press with its release. onInit sets the settings before any frames are handled, and
 * only the non-special branch also sends two configuration messages.
 */
package app.canbus;

import app.canbus2.ControlHub;
import protocol.CanSender.SerialDeviceSetup;

/**
 * CanbusHandler19
 *
 * onInit:
 *   If CanBusState.lastSource==131515: packageNames=null, mode=1, flags(1,0,0)
 *   Else: packageNames={"com.valdetra.canbus"}, mode=0, flags(0,0,0)
 *         sendMcuData(0xE3,2, 0x24,3,0x1A) + sendMcuData(0xE3,3, 0x6A,5,1,0)
 *
 * parseFrame dispatch (data[offset+1]):
 *   0xF0: name string from data[offset+2]
 *   0x31: page flags msgType=49 (10-12, 18-21, 27, 55, 68)
 *   0x36: side bits msgType=54 (98-101, 103-104)
 *   0x11: cross-channel button translator msgType=17
 *   0x12: 6 bits via CanBusState.reverseFlag swap msgType=18
 *
 * registerCallback: sends SlotSender entries from CanBusState.slotValues[0..113]
 */
public class CanbusHandler19 extends BaseModule {

    // msgType=17: translation table {channelByte, keyCode}
    private int[][] channelTable = new int[0][];
    /**
     * Channel byte from the most recent 0x11 frame, kept unsigned in 0..255.
     */
    private int selectedChannel = 0xFF;
    /**
     * Table row whose key is held down, or 255 when no press is waiting for its release.
     */
    private int currentIndex = 255;

    @Override public void onInit() {
        // The special source gets mode 1 and no package list, and sends no MCU messages; every
        // other source gets mode 0 and the two messages below.
        if (CanBusState.lastSource == 131515) {
            settings.packageNames = null;
            settings.mode = 1;
            settings.flagOne   = 1;
            settings.flagTwo   = 0;
            settings.flagThree = 0;
        } else {
            settings.packageNames = new String[]{"com.valdetra.canbus"};
            settings.mode = 0;
            settings.flagOne   = 0;
            settings.flagTwo   = 0;
            settings.flagThree = 0;
            SerialDeviceSetup.sendMcuData(227, 2,  36,  3,  26);
            SerialDeviceSetup.sendMcuData(227, 3, 106,  5,   1, 0);
        }
    }

    @Override public CanResult queryState(int o, int[] ints, float[] floats, String[] strings) {
        // Always returns null, so callers get no state from this handler.
        return null;
    }

    @Override public void sendValues(int o, int[] ints, float[] floats, String[] strings) {}

    @Override public void onRelease() {}

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Java bytes are signed, so the 0xF0 label needs the (byte) cast to match -16.
        switch (data[offset + 1]) {
            case (byte) 0xF0: {
                // display name
                String s = new String(data, offset + 2, length - 2);
                // The name is taken as length-2 bytes starting at offset+2, so length counts from
                // offset and includes the two header bytes.
                CanbusFactory.setDisplayName(s);
                return;
            }
            // Reads bytes 2, 3, 4, 6, 7 and 8 past offset and skips byte 5, so the frame needs at
            // least 9 bytes from offset.
            case 49: { // 0x31 — page flags
                byte b0 = data[offset + 2];
                byte b1 = data[offset + 3];
                byte b3 = data[offset + 4];
                byte b4 = data[offset + 6];
                byte b5 = data[offset + 7];
                byte b6 = data[offset + 8];

                // Shifting a signed byte sign-extends it, but the & 1 keeps only the wanted bit;
                // for example b1 = 0x51 sends 1 to params 11, 12 and 55.
                CanbusFactory.sendParam(10, (b0 >> 6) & 1);
                CanbusFactory.sendParam(11, (b1 >> 6) & 1);
                CanbusFactory.sendParam(12, (b1 >> 4) & 1);
                CanbusFactory.sendParam(55,  b1 & 1);
                CanbusFactory.sendParam(68, (b3 >> 7) & 1);
                CanbusFactory.sendParam(21,  b5 & 0xFF);

                int sideMask = b4 & 0xFF;
                int v18 = 0, v19 = 0, v20 = 0;
                // Only masks 2, 3, 5, 6 and 12 set any flag, and any other value clears all three;
                // for example 12 sends 1, 0, 1 to params 18, 19 and 20.
                if      (sideMask == 2)  v18 = 1;
                else if (sideMask == 3)  v20 = 1;
                else if (sideMask == 5)  { v19 = 1; v20 = 1; }
                else if (sideMask == 6)  { v19 = 1; }
                else if (sideMask == 12) { v18 = 1; v20 = 1; }
                CanbusFactory.sendParam(18, v18);
                CanbusFactory.sendParam(19, v19);
                CanbusFactory.sendParam(20, v20);

                int b6u = b6 & 0xFF;
                // The two top raw values get their own codes: 0xFE sends -2 and 0xFF sends -3,
                // while 0x10 sends 16.
                if      (b6 == -2) CanbusFactory.sendParam(27, -2);
                else if (b6 == -1) CanbusFactory.sendParam(27, -3);
                else               CanbusFactory.sendParam(27, b6u);
                return;
            }
            case 54: { // 0x36 — side bits
                byte b2 = data[offset + 2];
                byte b3 = data[offset + 3];
                CanbusFactory.sendParam( 98, (b2 >> 7) & 1);
                CanbusFactory.sendParam( 99, (b2 >> 6) & 1);
                CanbusFactory.sendParam(100, (b2 >> 5) & 1);
                CanbusFactory.sendParam(101, (b2 >> 4) & 1);
                CanbusFactory.sendParam(103, (b3 >> 7) & 1);
                CanbusFactory.sendParam(104, (b3 >> 6) & 1);
                return;
            }
            case 17: { // 0x11 — cross-channel button translator
                selectedChannel = data[offset + 4] & 0xFF;
                int i = 0;
                while (i < channelTable.length && selectedChannel != channelTable[i][0]) i++;
                // only remember the index when the channel was found in the table
                if (selectedChannel != 0 && i < channelTable.length) currentIndex = i;
                int b5 = data[offset + 5] & 0xFF;
                // A press needs a nonzero channel and a nonzero byte 5; every other frame counts
                // as a release.
                if (selectedChannel != 0 && b5 != 0) {
                    if (i < channelTable.length)
                        ControlHub.CanbusKeys.sendKey(channelTable[i][1], 0);
                } else {
                    // Action 1 is sent only when byte 5 is zero and a press was stored, and
                    // clearing the index afterwards keeps one press from sending two releases.
                    if (currentIndex != 255 && b5 == 0)
                        ControlHub.CanbusKeys.sendKey(channelTable[currentIndex][1], 1);
                    currentIndex = 255;
                }
                return;
            }
            case 18: { // 0x12 — 6 bits, reverse-aware swap
                byte b = data[offset + 4];
                // reverseFlag swaps the two top bits, so bit 7 goes to param 2 instead of param 1.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (b >> 7) & 1);
                    CanbusFactory.sendParam(2, (b >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (b >> 6) & 1);
                    CanbusFactory.sendParam(2, (b >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (b >> 5) & 1);
                CanbusFactory.sendParam(4, (b >> 4) & 1);
                CanbusFactory.sendParam(5, (b >> 3) & 1);
                CanbusFactory.sendParam(0, (b >> 2) & 1);
                return;
            }
        }
    }

    @Override
    public void registerCallbackWithMask(PacketBuilderService.BusBuffer buf, int ch, int mask) {
        // Channels outside 0..113 are dropped, which keeps the slotValues lookup in range.
        if (ch >= 0 && ch < 114) {
            SlotSender.sendInts(buf, ch, CanBusState.slotValues[ch]);
        }
    }
}

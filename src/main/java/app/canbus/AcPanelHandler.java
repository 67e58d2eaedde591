/*
 * Decodes incoming CAN frames by their first byte into key events, bit flags, steering angles, a
 * display name and climate values, and sends a level command outward. Frames of type 32 look up a
 * code in levelTable and report key states through BusSender, using activeIndex to carry the
 * matched row from one frame to the next. Other frame types are unpacked and forwarded through
 * CanbusFactory.sendParam, its steering-angle helpers and AirControl. sendValues is the only
 * outgoing path, and sendLevel alternates a marker byte on each call. onInit registers
 * CanbusState.eventKey on the event bus, and onRelease unregisters it and clears the bus state.
 */
package app.canbus;

import appcontext.AirControl;
import appcontext.EventBus;
import bus.BusBuffer;
import bus.CanResult;
import cancommands.BusSender;
import cancommands.CanbusState;
import messagesender.CommandSender;
import servicehub.CanProtocol;

public class AcPanelHandler extends BaseModule {
    /**
     * Each row pairs a code reported in a type-32 frame (column 0) with the key value passed to
     * BusSender.setKeyState (column 1). parseFrame searches column 0 from the top, and no column-0
     * code appears twice.
     */
    public int[][] levelTable = {
            {1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 2}, {8, 13}, {9, 18}, {10, 26}, {19, 3}, {20, 4},
            {21, 6}, {22, 29}, {23, 12}, {129, 7}, {130, 8}, {131, 3}, {132, 4}, {133, 3}, {134, 4}, {135, 0}, {136, 2}
    };
    /**
     * Row index of the last matched code, kept between frames so a later action-0 frame can report
     * that row's key; 255 marks that no row is held.
     */
    public int activeIndex;
    /**
     * Unsigned code taken from byte offset+2 of the most recent type-32 frame.
     */
    public int currentLevel = 0;
    /**
     * Starts at -1 so that the first sendLevel call computes (-1+1)%2 = 0 and sends 34; the next
     * call computes 1 and sends 204.
     */
    public int toggleState = -1;

    @Override
    public void onInit() {
        settings.packageNames = null;
        settings.mode = 1;
        settings.pauseMode = 0;
        settings.resumeMode = 1;
        settings.extraFlag = 0;
        settings.quietMode = 1;
        EventBus.bus.register(CanbusState.eventKey, 1);
    }

    @Override
    public void onRelease() {
        EventBus.bus.unregister(CanbusState.eventKey);
        BusSender.clearState(CanbusState.stateKey);
    }

    @Override
    public void registerCallbackWithMask(BusBuffer bb, int flags, int req) {
        // Only 0..97 can index CanBusState.slotValues; any other flags value gets no response.
        if (flags >= 0 && flags < 98) {
            CanProtocol.respondInts(bb, flags, CanBusState.slotValues[flags]);
        }
    }

    @Override
    public CanResult queryState(int type, int[] ints, float[] floats, String[] strings) {
        // Every query returns null, whatever the arguments.
        return null;
    }

    @Override
    public void sendValues(int flags, int[] ints, float[] floats, String[] strings) {
        // Only flags 0 with at least one int sends anything; the first int is the level, and any
        // further ints are ignored.
        if (flags == 0 && ints != null && ints.length > 0) {
            sendLevel(ints[0]);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Type 32: byte offset+2 holds the code and byte offset+3 the action. Action 1 reports the
        // matched row's key with state 0, action 0 reports the held row's key with state 1, and
        // any other action does nothing.
        if (data[offset] == 32) {
            int byte1 = data[offset + 2];
            int byte2 = data[offset + 3];
            this.currentLevel = byte1 & 255;
            // Ends as the matched row, or as the table length (21) when nothing matches. For
            // example, code 5 leaves it at 21, and the bound check below then skips the send.
            int lastIdx = 0;
            // find the table entry for the reported key code
            for (int i = 0; i < this.levelTable.length; i++) {
                int entry = this.levelTable[i][0];
                int code = this.currentLevel;
                if (code != entry) {
                    lastIdx = i + 1;
                } else {
                    if (code != 0) {
                        this.activeIndex = i;
                    }
                    lastIdx = i;
                    break;
                }
            }
            int keyAction = byte2 & 255;

            if (keyAction == 1) {
                if (lastIdx < this.levelTable.length) {
                    BusSender.setKeyState(this.levelTable[lastIdx][1], 0);
                }
                return;
            }
            // A matching code has already set activeIndex in the loop above. When the code does
            // not match, the row from an earlier frame is used. Resetting to 255 afterwards means
            // a further action-0 frame with an unmatched code sends nothing.
            if (keyAction == 0) {
                keyAction = this.activeIndex;
                if (keyAction < this.levelTable.length && keyAction != 255) {
                    BusSender.setKeyState(this.levelTable[keyAction][1], 1);
                }
                this.activeIndex = 255;
                return;
            }
            return;
        }
        // The switch compares the signed byte, which works because every case value here is below
        // 128.
        switch (data[offset]) {
            case 36:
                int byte1 = data[offset + 2] & 255;
                // With reverseFlag 0, bit 7 goes to param 2 and bit 6 to param 1; any other value
                // swaps them. For example, 0x80 gives param 2 = 1 and param 1 = 0 normally, and
                // the reverse when the flag is set.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (byte1 >> 7) & 1);
                    CanbusFactory.sendParam(1, (byte1 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (byte1 >> 6) & 1);
                    CanbusFactory.sendParam(1, (byte1 >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (byte1 >> 5) & 1);
                CanbusFactory.sendParam(3, (byte1 >> 4) & 1);
                CanbusFactory.sendParam(5, (byte1 >> 3) & 1);
                CanbusFactory.sendParam(0, (byte1 >> 0) & 1);
                break;
            case 41:
                // bit 7 of the high byte picks between the two steering angle forms
                if ((data[offset + 3] & 128) != 0) {
                    CanbusFactory.sendSteerAngleRaw(data[offset + 2], data[offset + 3] & 15, 0, 360);
                } else {
                    // Builds a 12-bit value from the low byte plus bits 8–11 (mask 3840) of the
                    // high byte, then subtracts it from 4096. For example, bytes 0x10 and 0x01
                    // give 272, so 3824 = 0xEF0 is passed as 240 and 14. A raw 0 gives 4096, which
                    // passes as 0 and 0.
                    int angle = 4096 - ((data[offset + 2] & 255) | ((data[offset + 3] << 8) & 3840));
                    CanbusFactory.sendSteerAngleSigned16(angle & 255, (angle >> 8) & 15, true, 360);
                }
                break;
            case 48:
                // Decodes the bytes from offset+2 to the end of the frame with the platform
                // default charset, so length must be at least 2.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
            case 53:
                int byte2 = data[offset + 2];
                // Big-endian: byte offset+2 is the high byte. For example, 0x01 followed by 0x2C
                // gives 300.
                CanbusFactory.sendParam(1032, (data[offset + 3] & 255) | ((byte2 & 255) << 8));
                break;
            case 85:
                // tempHigh stays signed, but 16 and 80 are both positive, so the comparisons match
                // those raw bytes. Params 27 and 28 both receive the same mapped value from byte
                // offset+2: 16 becomes -2, 80 becomes -3, and any other byte is sent unsigned.
                int tempHigh = data[offset + 2];
                int byte4 = data[offset + 4];
                int byte5 = data[offset + 6];
                int tempLow = tempHigh & 255;
                if (tempHigh == 16) {
                    CanbusFactory.sendParam(27, -2);
                } else if (tempHigh == 80) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, tempLow);
                }
                if (tempHigh == 16) {
                    CanbusFactory.sendParam(28, -2);
                } else if (tempHigh == 80) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, tempLow);
                }
                // The low nibble of byte offset+4 goes to param 21. The high nibble goes to param
                // 77 as a one-element array and also chooses the x, y and z values below.
                CanbusFactory.sendParam(21, (byte4 >> 0) & 15);
                int fanSpeed = (byte4 >> 4) & 15;
                CanbusFactory.sendParam(77, new int[]{fanSpeed});
                int x = 0, y = 0, z = 0;
                // Mapping of the high nibble to (x, y, z): 1 gives (0,1,0), 2 gives (0,1,1), 3
                // gives (0,0,1), 4 gives (1,0,1) and 6 gives (1,0,0). Any other value, including 0
                // and 5, leaves all three at 0.
                switch (fanSpeed) {
                    case 1:
                        y = 1;
                        break;
                    case 2:
                        x = 0;
                        y = 1;
                        z = 1;
                        break;
                    case 3:
                        x = 0;
                        y = 0;
                        z = 1;
                        break;
                    case 4:
                        x = 1;
                        y = 0;
                        z = 1;
                        break;
                    case 6:
                        x = 1;
                        y = 0;
                        z = 0;
                        break;
                }
                CanbusFactory.sendParam(18, x);
                CanbusFactory.sendParam(19, y);
                CanbusFactory.sendParam(20, z);
                CanbusFactory.sendParam(11, (byte5 >> 1) & 1);
                CanbusFactory.sendParam(12, (byte5 >> 3) & 1);
                CanbusFactory.sendParam(16, (byte5 >> 6) & 1);
                CanbusFactory.sendParam(15, (byte5 >> 7) & 1);
                // Unsigned byte times 10 plus 600. For example, 20 gives 800, and the full range
                // is 600 to 3150.
                int tempOffset = ((data[offset + 7] & 255) * 10) + 600;
                AirControl.setTempOffset(tempOffset);
                break;
        }
    }

    // the second-to-last byte alternates between 34 and 204 on each call
    public final void sendLevel(int level) {
        // The level is cast to byte, so only its low 8 bits are sent. toggleState is updated
        // inside the expression before the comparison, so the value written is the one that was
        // compared.
        CommandSender.sendCommand(227, 51, 4, (byte) level, (toggleState = (toggleState + 1) % 2) == 0 ? 34 : 204, 0, 0);
    }
}

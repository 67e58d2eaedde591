/*
 * Turns incoming frames into key events, climate parameters, vent settings and a display name, and
 * turns two outgoing commands into packets. parseFrame dispatches on the first byte of each frame.
 * Frame 2 maps a status code through channelMap to a key id for BusSender. Frame 3 unpacks bit
 * fields and bytes into numbered CanbusFactory parameters, and frame 34 encodes vent values for
 * AirControl according to CanBusState.lastSource. The currentStatus and lastIndex fields carry key
 * state from one frame 2 to the next, so the key sent depends on the order frames arrive in.
 */
package app.canbus;

import android.os.SystemProperties;
import app.can.BusSender;
import app.canbus2.CommandPackets;
import app.canbus2.TemperatureDecoder;
import app.context.AirControl;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.sender.CommandSender;
import app.service.CanProtocol;

public class CanbusDataHandler3 extends BaseModule {

    /**
     * Unsigned value of byte 2 of the latest frame 2; it is reassigned on every such frame,
     * whether or not it appears in channelMap.
     */
    public int currentStatus = 0;
    /**
     * Row of channelMap for the last matched status, set to 255 after each mode-0 frame so that a
     * second mode-0 frame sends nothing. It starts at 0, so a mode-0 frame before any match sends
     * the key of row 0, which is 25.
     */
    public int lastIndex;
    /**
     * Rows of status code and key id. The first column is searched in order and the first match
     * wins, while key ids may repeat, as 53 does for codes 8 and 29.
     */
    public int[][] channelMap = new int[][]{
        {1, 25},
        {2, 3},
        {3, 4},
        {5, 38},
        {6, 6},
        {7, 21},
        {8, 53},
        {9, 12},
        {10, 40},
        {11, 41},
        {12, 42},
        {13, 43},
        {14, 44},
        {15, 45},
        {16, 16},
        {17, 11},
        {18, 58},
        {19, 56},
        {22, 5},
        {23, 7},
        {24, 8},
        {27, 34},
        {28, 35},
        {29, 53},
        {32, 1},
        {33, 2},
        {34, 64}
    };

	@Override
    public void onInit() {
        // A lockState of 1 leaves the package list null; any other value limits it to the single
        // listed package.
        if (CanBusState.lockState == 1) {
            settings.packages = null;
        } else {
            settings.packages = new String[]{"com.valdetra.canbus"};
        }
        settings.startMode = 0;
        settings.keyEnabled = 1;
        settings.panelEnabled = 1;
        settings.extraMode = 0;
    }

    @Override
    public void onRelease() {
        // No cleanup
    }
	
	@Override
    public void sendValues(int what, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        switch (what) {
            case 0:
                if (hasLength2(intArgs, 1)) {
                    sendCommand(136, intArgs[0]);
                }
                break;
            case 1:
                if (hasLength2(intArgs, 1)) {
                    sendCommand(132, intArgs[0]);
                }
                break;
        }
    }

    @Override
    public void parseFrame(byte[] buffer, int offset, int length) {
        // The first byte picks the frame type and later fields are read at fixed offsets, so frame
        // 3 needs at least offset+8 bytes or an ArrayIndexOutOfBoundsException is thrown.
        int commandId = buffer[offset];
        switch (commandId) {
            case 2:
                if (CanBusState.isEnabled()) {
                    int mode = buffer[offset + 3];
                    currentStatus = buffer[offset + 2] & 255;
                    // This is a linear search. When nothing matches, i ends at channelMap.length
                    // and lastIndex keeps its previous row.
                    int i = 0;
                    while (i < channelMap.length) {
                        if (currentStatus == channelMap[i][0]) {
                            if (currentStatus != 0) {
                                lastIndex = i;
                            }
                            break;
                        }
                        i++;
                    }
                    switch (mode & 255) {
                        case 0:
                            // Mode 0 sends the key of lastIndex with value 1, then resets
                            // lastIndex to 255 so that a repeated mode-0 frame sends nothing.
                            // Example: status 7 matches row 5, so key 21 is sent with 1.
                            if (lastIndex < channelMap.length && lastIndex != 255) {
                                int targetId = channelMap[lastIndex][1];
                                BusSender.sendKey(targetId, 1);
                            }
                            lastIndex = 255;
                            break;
                        case 1:
                            // Mode 1 uses the row just found rather than lastIndex and sends value
                            // 0; an unknown status sends nothing. Example: status 34 matches the
                            // last row and sends key 64 with 0.
                            if (i < channelMap.length) {
                                int targetId2 = channelMap[i][1];
                                BusSender.sendKey(targetId2, 0);
                            }
                            break;
                    }
                }
                break;
            case 3:
                int b2 = buffer[offset + 2];
                int b3 = buffer[offset + 3];
                int tempRight = buffer[offset + 6];
                
                // Bits 7 to 3 of byte 2 become the on/off parameters 10, 11, 12, 16 and 54. The
                // shifts act on the sign-extended byte, but masking with 1 keeps each result at 0
                // or 1.
                CanbusFactory.sendParam(10, (b2 >> 7) & 1);
                CanbusFactory.sendParam(11, (b2 >> 6) & 1);
                CanbusFactory.sendParam(12, ((b2 >> 5) & 1) != 0 ? 1 : 0);
                CanbusFactory.sendParam(16, (b2 >> 4) & 1);
                CanbusFactory.sendParam(54, (b2 >> 3) & 1);
                
                // Extended level bit
                int ext16 = (b3 & 128) >> 4;
                // Bit 7 of byte 3 moves to bit 3 and joins the low three bits of byte 2, giving 0
                // to 15 for parameter 21. Example: b2 = 5 and b3 = 0x80 give 5 | 8 = 13.
                int basicLevel = b2 & 7;
                CanbusFactory.sendParam(21, basicLevel | ext16);
                
                // Wind mode bits
                int modeDir = b3 & 63;
                int blowMain = 0;
                int blowHead = 0;
                int blowGlass = 0;
                int blowFoot = 0;
                int blowBody = 0;
                
                // modeDir holds the low six bits of byte 3 (0 to 63). Only 1 to 9 set any flag,
                // and every other value sends all airflow parameters as 0. Example: 6 sets head
                // and foot, so 18 and 19 are sent as 1.
                switch (modeDir & 255) {
                    case 1:
                        blowMain = 1;
                        break;
                    case 2:
                        blowGlass = 1;
                        break;
                    case 3:
                        blowBody = 1;
                        break;
                    case 4:
                        blowFoot = 1;
                        blowBody = 1;
                        break;
                    case 5:
                        blowFoot = 1;
                        break;
                    case 6:
                        blowHead = 1;
                        blowFoot = 1;
                        break;
                    case 7:
                        blowHead = 1;
                        break;
                    case 8:
                        blowHead = 1;
                        blowBody = 1;
                        break;
                    case 9:
                        blowHead = 1;
                        blowFoot = 1;
                        blowBody = 1;
                        break;
                }
                // All five parameters are sent on every frame 3, so a flag not set by the current
                // mode is sent as 0.
                CanbusFactory.sendParam(49, blowMain);
                CanbusFactory.sendParam(15, blowGlass);
                CanbusFactory.sendParam(18, blowHead);
                CanbusFactory.sendParam(19, blowFoot);
                CanbusFactory.sendParam(20, blowBody);
				
                byte t0 = buffer[offset + 4];
                byte t1 = buffer[offset + 5];
                // When persist.fyt.reversetemp is true, bytes 4 and 5 swap before sending, so
                // parameter 27 gets byte 5 and parameter 28 gets byte 4.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    t0 = buffer[offset + 5];
                    t1 = buffer[offset + 4];
                }
				int leftTempValue = t0 & 255;
                int rightTempValue = t1 & 255;
				
                CanbusFactory.sendParam(27, leftTempValue);
                CanbusFactory.sendParam(28, rightTempValue);
                // The high and low nibbles of byte 6 go to parameters 29 and 30, and the masks
                // make the byte's sign extension harmless. Example: 0xA3 gives 10 and 3.
                CanbusFactory.sendParam(29, (tempRight >> 4) & 0xf);
                CanbusFactory.sendParam(30, tempRight & 0xf);
                
                // Byte 7 is passed on only while CanBusState reports enabled; the other frame 3
                // values are sent regardless.
                if (CanBusState.isEnabled()) {
                    byte outsideByte = buffer[offset + 7];
                    TemperatureDecoder.applyTemperatureChecked(outsideByte);
                }
                break;
            case 7:
                // Frames 7 and 13 each forward byte 2 as an unsigned 0 to 255, to parameters 99
                // and 98 respectively.
                CanbusFactory.sendParam(99, buffer[offset + 2] & 255);
                break;
            case 13:
                CanbusFactory.sendParam(98, buffer[offset + 2] & 255);
                break;
            case 34:
                if (CanBusState.isEnabled()) {
                    // Only lastSource 35 and 65571 act; any other source ignores the frame. Source
                    // 35 sends one swing value for both front vents and another for both rear
                    // vents.
                    if (CanBusState.lastSource == 35) {
                        AirControl.setFrontLeftVent(CommandPackets.encodeSwing(buffer[offset + 2] & 255));
                        AirControl.setFrontRightVent(CommandPackets.encodeSwing(buffer[offset + 2] & 255));
                        AirControl.setRearLeftVent(CommandPackets.encodeSwing(buffer[offset + 3] & 255));
                        AirControl.setRearRightVent(CommandPackets.encodeSwing(buffer[offset + 3] & 255));
                    } else if (CanBusState.lastSource == 65571) {
                        // Source 65571 encodes a separate humidity value for each vent, taken from
                        // bytes 2 to 5.
                        AirControl.setFrontLeftVent(CommandPackets.encodeHumidity(buffer[offset + 2] & 255));
                        AirControl.setFrontRightVent(CommandPackets.encodeHumidity(buffer[offset + 3] & 255));
                        AirControl.setRearLeftVent(CommandPackets.encodeHumidity(buffer[offset + 4] & 255));
                        AirControl.setRearRightVent(CommandPackets.encodeHumidity(buffer[offset + 5] & 255));
                    }
                }
                break;
            case 48:
                // The name is the bytes after the two-byte header, decoded with the platform
                // default charset. A length below 2 makes the count negative, and the String
                // constructor then throws.
                CanbusFactory.setDisplayName(new String(buffer, offset + 2, length - 2));
                break;
        }
    }

    public final void sendCommand(int packetId, int value) {
        // Packet id and value are cut to their low eight bits, so 136 is carried as the byte 0x88
        // and a value of 300 as 44.
        CommandSender.sendPacket(227, (byte) packetId, 1, (byte) value);
    }

    public final boolean hasLength2(int[] array, int minLength) {
        // A null array counts as too short.
        return array != null && array.length >= minLength;
    }

    @Override
    public ModuleData queryState(int what, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        // Every query returns null, whatever the arguments.
        return null;
    }

    @Override
    public void registerCallbackWithMask(Request request, int what, int mask) {
        // Only ids 0 to 99 get an update, holding the stored slot value; other ids get nothing.
        if (what >= 0 && what < 100) {
            CanProtocol.updateValue(request, what, CanBusState.slotValues[what]);
        }
    }
}

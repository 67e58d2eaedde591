/*
 * Turns vehicle CAN frames into parameter slots, key events, a steering value, eight 0–10 levels
 * and a display name, and encodes outgoing settings and brightness commands for the MCU.
 * parseFrame switches on the command byte at offset+1 and checks the frame length before each read
 * through hasBytes. Key handling spans frames: a press frame sends the mapped key and starts
 * repeatTask, and a release frame sends the matching release. selectedIndex and tickCount carry
 * that state between frames and the repeat task.
 */
package app.canbus;

import android.os.SystemProperties;
import module.main.HandlerMain;
import app.canbus2.CanbusKeys;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import util.ModuleCallbackList;

public class CarStatusPage extends BaseModule {

    /**
     * Index into KeyCanKeyTable of the key last seen pressed, or 255 when none is held; the
     * release branch of frame 0x11 reads it and then resets it to 255.
     */
    public int selectedIndex = 255;
    public int unusedIndex = 0;
    /**
     * Last key byte read from a 0x11 frame, starting at 255 until the first such frame arrives.
     */
    public int rawValue = 255;

    // {CAN key code, mapped key code}
    public int[][] KeyCanKeyTable = {
            {0x01, 0x07}, {0x02, 0x08}, {0x03, 0x0C},
            {0x04, 0x0D}, {0x05, 0x12}, {0x06, 0x1A},
            {0x07, -1},   {0x08, 0x03}, {0x09, 0x04},
            {0x0A, 0x02}, {0x18, 0x12}
    };

    /**
     * Set to 1 by a press and raised by each repeatTask run; while it is non-zero, further press
     * frames send no new key, so one press starts only one repeat.
     */
    public byte tickCount = 0;

    // Stops itself after more than five runs without a release frame
    public Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            // After a press sets the count to 1, the fifth run raises it to 6 and the repeat stops
            // with the count back at 0.
            tickCount = (byte) (tickCount + 1);
            if (tickCount > 5) {
                CanbusKeys.stopRepeat(repeatTask);
                tickCount = 0;
            }
        }
    };

    @Override
    public void onInit() {
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.modeValue = 0;
        settings.priority = 1;
        settings.flagValue = 0;
        settings.resetFlag = 0;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void cmd(int mode, int[] intValues, float[] floatValues, String[] strValues) {
        // Mode 0 needs at least three ints (headway, speed limit, lane limit) and mode 1 at least
        // one; any other mode, or too short or null arrays, sends nothing.
        if (mode == 0) {
            if (intValues != null && intValues.length > 2) {
                sendSettings(intValues[0], intValues[1], intValues[2]);
            }
        } else if (mode == 1) {
            if (intValues != null && intValues.length > 0) {
                sendBrightness(intValues[0]);
            }
        }
    }

    /**
     * Only the low byte of value goes out, so 256 is sent as 0 and 300 as 44.
     */
    public final void sendBrightness(int value) {
        byte[] p = new byte[1];
        p[0] = (byte) (value & 0xFF);
        ToolkitDev.writeMcu(0xE3, 3, (byte) 0xA1, 0x00, p[0]);
    }

    /**
     * Headway is packed into one byte, and each limit into two bytes with the high byte first.
     */
    public final void sendSettings(int headwayTime, int speedLimit, int laneLimit) {
        byte[] p = new byte[5];
        p[0] = (byte) (headwayTime & 0xFF);
        // A speedLimit of 300 becomes 0x01 followed by 0x2C.
        p[1] = (byte) ((speedLimit >> 8) & 0xFF);
        p[2] = (byte) (speedLimit & 0xFF);
        p[3] = (byte) ((laneLimit >> 8) & 0xFF);
        p[4] = (byte) (laneLimit & 0xFF);
        ToolkitDev.writeMcu(0xE3, 5, 0x2C, p[0], p[1], p[2], p[3], p[4]);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Every frame needs at least the command byte at offset+1; shorter input is dropped.
        if (!hasBytes(data, offset, length, 2)) {
            return;
        }
        // The byte is sign-extended, so 0xF0 arrives as -16, which is why that case is written as
        // a byte cast.
        int cmdId = data[1 + offset];
        switch (cmdId) {
            case 0x12:
                if (!hasBytes(data, offset, length, 5)) {
                    return;
                }
                byte status = data[4 + offset];
                // reverseFlag swaps which of status bits 7 and 6 feed slots 1 and 2; bits 5 to 3
                // always go to slots 3 to 5.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (status >> 7) & 1);
                    CanbusFactory.sendParam(2, (status >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (status >> 6) & 1);
                    CanbusFactory.sendParam(2, (status >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (status >> 5) & 1);
                CanbusFactory.sendParam(4, (status >> 4) & 1);
                CanbusFactory.sendParam(5, (status >> 3) & 1);
                // Bit 2 goes to slot 0, a slot that the matching frame in LightPage does not set.
                CanbusFactory.sendParam(0, (status >> 2) & 1);
                return;

            case 0x11:
                if (!hasBytes(data, offset, length, 10)) {
                    return;
                }
                // When the state is not enabled, the whole 0x11 frame is ignored, including the
                // steering bytes.
                if (CanBusState.isEnabled()) {
                    int level = data[4 + offset] & 0xFF;
                    int mode = data[5 + offset] & 0xFF;
                    rawValue = level;
                    int scanIdx = 0;
                    // The loop stops at the first row whose first column equals the byte; if no
                    // row matches, scanIdx ends equal to the table length, and the press branch
                    // checks for that.
                    for (scanIdx = 0; scanIdx < KeyCanKeyTable.length; scanIdx++) {
                        if (rawValue == KeyCanKeyTable[scanIdx][0]) {
                            // A zero byte matches no row, so selectedIndex keeps the key from the
                            // earlier press and the release still refers to it.
                            if (rawValue != 0) {
                                selectedIndex = scanIdx;
                            }
                            break;
                        }
                    }
                    // Mode 1 is a press: byte 0x03 matches row 2 and sends key 0x0C with action 0.
                    // Any mode other than 0 or 1 changes nothing but selectedIndex.
                    if (mode == 1) {
                        if (scanIdx < KeyCanKeyTable.length && tickCount == 0) {
                            tickCount = (byte) (tickCount + 1);
                            CanbusKeys.sendKey(KeyCanKeyTable[scanIdx][1], 0);
                            CanbusKeys.startRepeat(repeatTask);
                        }
                    } else if (mode == 0) {
                        // Mode 0 is a release: it sends action 1 for the remembered key, stops the
                        // repeat and clears both the count and the index, so the next press is
                        // accepted again.
                        if (selectedIndex < KeyCanKeyTable.length && selectedIndex != 255) {
                            CanbusKeys.sendKey(KeyCanKeyTable[selectedIndex][1], 1);
                            CanbusKeys.stopRepeat(repeatTask);
                            tickCount = 0;
                        }
                        selectedIndex = 255;
                    }
                    // Byte 9 is passed first and byte 8 second, each masked to 0–255, together
                    // with the fixed true and 540 arguments.
                    int steer = data[9 + offset] & 0xFF;
                    int cal = data[8 + offset] & 0xFF;
                    CanbusFactory.sendSteerAngleSigned16(steer, cal, true, 540);
                }
                return;

            case 0x41:
                if (!hasBytes(data, offset, length, 10)) {
                    return;
                }
                if (CanBusState.isEnabled()) {
                    int speed = data[2 + offset] & 0xFF;
                    // Each of bytes 2 to 9 is capped at 100 and divided by ten, giving 0–10: 87
                    // becomes 8, and 200 becomes 100 and then 10.
                    if (speed > 100) speed = 100;
                    HandlerMain.radarRl(speed / 10);
                    int rpm = data[3 + offset] & 0xFF;
                    if (rpm > 100) rpm = 100;
                    HandlerMain.radarRml(rpm / 10);
                    int fuel = data[4 + offset] & 0xFF;
                    if (fuel > 100) fuel = 100;
                    HandlerMain.radarRmr(fuel / 10);
                    int temp = data[5 + offset] & 0xFF;
                    if (temp > 100) temp = 100;
                    HandlerMain.radarRr(temp / 10);
                    int total = data[6 + offset] & 0xFF;
                    if (total > 100) total = 100;
                    HandlerMain.radarFl(total / 10);
                    int tripA = data[7 + offset] & 0xFF;
                    if (tripA > 100) tripA = 100;
                    HandlerMain.radarFml(tripA / 10);
                    int tripB = data[8 + offset] & 0xFF;
                    if (tripB > 100) tripB = 100;
                    HandlerMain.radarFmr(tripB / 10);
                    int avg = data[9 + offset] & 0xFF;
                    if (avg > 100) avg = 100;
                    HandlerMain.radarFr(avg / 10);
                }
                return;

            case (byte) 0xF0:
                // Passing length as the count checks that the whole frame lies inside the array;
                // the earlier 2-byte check already keeps length-2 from going negative.
                if (!hasBytes(data, offset, length, length)) {
                    return;
                }
                // Bytes from offset+2 to the end of the frame are decoded with the platform
                // default charset; a 2-byte frame gives an empty name.
                String name = new String(data, 2 + offset, length - 2);
                CanbusFactory.setDisplayName(name);
                return;

            case 0x31: {
                if (!hasBytes(data, offset, length, 10)) {
                    return;
                }
                byte b2 = data[2 + offset];
                CanbusFactory.sendParam(0xA, (b2 >> 6) & 1);
                CanbusFactory.sendParam(0x3E, (b2 >> 2) & 1);
                CanbusFactory.sendParam(0x35, (b2 >> 0) & 3);
                byte b3 = data[3 + offset];
                CanbusFactory.sendParam(0xC, ((b3 >> 4) & 1) == 0 ? 0 : 1);
                // If bit 3 of byte 3 is set, slot 0xD is forced to 1; otherwise it takes bit 3 of
                // byte 2.
                if (((b3 >> 3) & 1) == 1) {
                    CanbusFactory.sendParam(0xD, 1);
                } else {
                    CanbusFactory.sendParam(0xD, (b2 >> 3) & 1);
                }
                byte b4 = data[4 + offset];
                CanbusFactory.sendParam(0x41, (b4 >> 6) & 1);
                CanbusFactory.sendParam(0x10, (b4 >> 5) & 1);
                CanbusFactory.sendParam(0x1E, (b4 >> 2) & 3);
                CanbusFactory.sendParam(0x1D, (b4 >> 0) & 3);
                byte b5 = data[5 + offset];
                CanbusFactory.sendParam(0x20, (b5 >> 2) & 3);
                CanbusFactory.sendParam(0x1F, (b5 >> 0) & 3);
                int b6 = data[6 + offset] & 0xFF;
                CanbusFactory.sendParam(0x4D, b6);
                int b7 = data[7 + offset] & 0xFF;
                CanbusFactory.sendParam(0x15, b7);
                // The property swaps which of bytes 8 and 9 feeds slot 0x1B and which feeds 0x1C;
                // it is read again for the second value.
                int temp1 = SystemProperties.getBoolean("persist.fyt.reversetemp", false)
                        ? data[9 + offset] : data[8 + offset];
                temp1 = temp1 & 0xFF;
                // The mask is needed because the byte was sign-extended. 0xFE and 0xFF are sent as
                // -2 and -3, and any other value is multiplied by five, so 0x10 gives 80.
                if (temp1 == 0xFE) {
                    CanbusFactory.sendParam(0x1B, -2);
                } else if (temp1 == 0xFF) {
                    CanbusFactory.sendParam(0x1B, -3);
                } else {
                    CanbusFactory.sendParam(0x1B, temp1 * 5);
                }
                int temp2 = SystemProperties.getBoolean("persist.fyt.reversetemp", false)
                        ? data[8 + offset] : data[9 + offset];
                temp2 = temp2 & 0xFF;
                if (temp2 == 0xFE) {
                    CanbusFactory.sendParam(0x1C, -2);
                } else if (temp2 == 0xFF) {
                    CanbusFactory.sendParam(0x1C, -3);
                } else {
                    CanbusFactory.sendParam(0x1C, temp2 * 5);
                }
                return;
            }

            default:
                return;
        }
    }

    private static boolean hasBytes(byte[] data, int offset, int length, int count) {
        // True only when count bytes fit both in the frame length and in the array after offset;
        // subtracting a non-negative offset from the array length cannot overflow.
        return data != null && offset >= 0 && count <= length && count <= data.length - offset;
    }

    @Override
    public void register(IModuleCallback request, int dataIndex, int flags) {
        // A registration for index 0–97 pushes the current slot value to the caller at once; other
        // indices are silently ignored.
        if (dataIndex >= 0 && dataIndex < 98) {
            ModuleCallbackList.update(request, dataIndex, CanBusState.slotValues[dataIndex]);
        }
    }

    @Override
    public ModuleObject get(int mode, int[] intValues, float[] floatValues, String[] strValues) {
        return null;
    }
}

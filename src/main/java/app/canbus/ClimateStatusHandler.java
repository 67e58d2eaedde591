/*
 * Decodes status frames by their type byte at startPos. Type 1 turns a reported code into a key
 * event through levelTable, types 2 and 11 unpack bits and temperatures into numbered values
 * through CanbusUtil.setValue, and types 4 and 17 push gear, intensity and steering angle into
 * MainControl. Type 127 shows the frame's payload as text. Types 1, 4 and 17 are skipped unless
 * CarConfig.isActive(). levelIndex carries the last matched table row from frame to frame, so a
 * later type 1 frame can send that row's key again, and callback registration replays the stored
 * CarConfig value for the requested slot.
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.MainControl;
import app.util.ModuleCallbackList;

public class ClimateStatusHandler extends BaseModule {

    /**
     * Row of levelTable last matched by a nonzero reported code; it keeps its value when the code
     * is zero or not in the table.
     */
    public int levelIndex;
    /**
     * Unsigned copy of byte 2 of the last type 1 frame.
     */
    public int level = 0;
    // Reported code -> key code
    public int[][] levelTable = {
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {7, 2},
            {14, 34},
            {15, 35},
            {16, 32},
            {17, 33},
            {18, 29},
            {19, 12},
            {32, 49},
            {33, 40},
            {34, 41},
            {35, 42},
            {36, 43},
            {37, 44},
            {38, 45},
            {39, 46},
            {40, 47},
            {41, 48},
            {42, 50},
            {43, 51},
            {52, 24},
            {53, 22},
            {54, 53},
            {55, 9},
            {56, 38},
            {57, 18},
            {61, 56},
            {63, 0},
            {72, 29},
            {73, 32},
            {74, 33},
            {75, 34},
            {76, 35},
            {82, 18},
            {83, 26},
            {84, 11},
            {87, 58},
            {89, 2},
            {90, 12},
            {91, 58},
            {240, 7},
            {241, 8}
    };

    @Override
    public void onInit() {
        this.settings.attachment = null;
        this.settings.primaryFlag = 1;
        this.settings.secondaryFlag = 1;
        this.settings.tertiaryFlag = 1;
        this.settings.optionFlags = 0;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void parseFrame(byte[] bArr, int startPos, int n2) {
        byte temp;

        switch (bArr[startPos]) {
            default: {
                break;
            }
            case 1: {
                if (!CarConfig.isActive()) {
                    return;
                }

                int heatLevel = bArr[startPos + 2];
                int vibLevel = bArr[startPos + 3];
                // Masking with 0xFF makes a byte such as 0xF0 read as 240 rather than -16, so it
                // can match the rows for 240 and 241.
                this.level = heatLevel & 0xFF;

                int vibIndex = 0;
                // Linear search for the first row whose first column equals level; when nothing
                // matches, vibIndex ends at levelTable.length, so for example code 5 gives 45.
                while (vibIndex < this.levelTable.length && this.level != this.levelTable[vibIndex][0]) {
                    vibIndex = vibIndex + 1;
                }

                // Only a found, nonzero code updates the remembered row, so code 0 or an unknown
                // code leaves the row from an earlier frame in place.
                if (vibIndex < this.levelTable.length && this.level != 0) {
                    this.levelIndex = vibIndex;
                }

                // A nonzero byte 3 sends the matched row's key with second argument 0, for example
                // code 3 sends key 4, and nothing is sent for an unknown code.
                if (((vibLevel & 0xFF) != 0)) {
                    if (vibIndex < this.levelTable.length) {
                        CanbusKeys.sendKey(this.levelTable[vibIndex][1], 0);
                    }
                    return;
                }

                if (vibIndex > this.levelTable.length) {
                    return;
                }
                // A zero byte 3 sends the remembered row's key with argument 1, even when this
                // frame's code was 0 or unknown.
                CanbusKeys.sendKey(this.levelTable[this.levelIndex][1], 1);
                return;
            }
            case 2: {
                temp = bArr[startPos + 2];
                // Each bit of data byte 2 goes to its own value id, for example 0xA1 sets ids 10,
                // 12 and 16 to 1 and ids 11, 13 and 65 to 0.
                CanbusUtil.setValue(10, temp >> 7 & 1);
                CanbusUtil.setValue(11, temp >> 6 & 1);
                CanbusUtil.setValue(12, (temp & 0x20) != 0 ? 1 : 0);
                CanbusUtil.setValue(13, temp >> 3 & 1);
                CanbusUtil.setValue(65, temp >> 1 & 1);
                CanbusUtil.setValue(16, temp >> 0 & 1);
                temp = bArr[startPos + 3];
                CanbusUtil.setValue(18, temp >> 7 & 1);
                CanbusUtil.setValue(19, temp >> 6 & 1);
                CanbusUtil.setValue(20, temp >> 5 & 1);
                // Only the low nibble of byte 3 counts and it is capped at 7, so 0x2A gives 10,
                // which is stored as 7.
                temp &= 0x0F;
                CanbusUtil.setValue(21, temp > 7 ? 7 : temp);
                int leftTemp = bArr[startPos + 4] & 0xFF;
                int pos = bArr[startPos + 5] & 0xFF;
                // When this system property is true, bytes 4 and 5 trade places before the two
                // temperatures are decoded.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = bArr[startPos + 5] & 0xFF;
                    pos = bArr[startPos + 4] & 0xFF;
                }
                // 0 is stored as -2 and 0xFF as -3; raw values from 31 to 85 are stored unchanged,
                // and any other value leaves id 27 untouched.
                if (leftTemp == 0) {
                    CanbusUtil.setValue(27, -2);
                } else if (leftTemp == 0xFF) {
                    CanbusUtil.setValue(27, -3);
                } else if (leftTemp >= 31 && leftTemp <= 85) {
                    CanbusUtil.setValue(27, leftTemp & 0xFF);
                }
                if (pos == 0) {
                    CanbusUtil.setValue(28, -2);
                } else if (pos == 0xFF) {
                    CanbusUtil.setValue(28, -3);
                } else if (pos >= 31 && pos <= 85) {
                    CanbusUtil.setValue(28, pos & 0xFF);
                }
                temp = bArr[startPos + 6];
                CanbusUtil.setValue(37, temp >> 6 & 1);
                CanbusUtil.setValue(53, temp >> 2 & 1);
                break;
            }
            case 4: {
                if (!CarConfig.isActive()) {
                    return;
                }
                MainControl.setStartGear(CommandPackets.encodeGear(bArr[startPos + 2]) & 0xff);
                MainControl.setStartIntensity(CommandPackets.clampIntensity(bArr[startPos + 3]) & 0xff);
                MainControl.setEndIntensity(CommandPackets.clampIntensity(bArr[startPos + 4]) & 0xff);
                MainControl.setEndGear(CommandPackets.encodeGear(bArr[startPos + 5]) & 0xff);
                break;
            }
            case 127: {
                // The text runs from the third byte to the end of the n2-byte frame and is decoded
                // with the platform default charset.
                String frameText = new String(bArr, startPos + 2, n2 - 2);
                CanbusUtil.showText(frameText);
                break;
            }
            case 17: {
                if (!CarConfig.isActive()) {
                    return;
                }
                int steeringRaw = bArr[startPos + 2];
                int steeringVal = 0;
                // The byte is sign-extended, so bit 7 set means a negative int and steeringVal
                // becomes 128.
                if (steeringRaw != 128) {
                    steeringVal = steeringRaw & 128;
                }
                if (steeringVal != 0) {
                    // A negative byte is turned into its magnitude by two's complement, so 0xFE
                    // gives 2 and an angle of 1000 - 20 = 980. A positive byte such as 0x05 gives
                    // 1000 + 50 = 1050, which makes 1000 the centre with 10 per unit.
                    MainControl.setSteeringAngle(1000 - (((~(steeringRaw & 0xFF) + 1) & 0xFF) * 10));
                    break;
                } else {
                    MainControl.setSteeringAngle((steeringRaw & 0xFF) * 10 + 1000);
                    break;
                }
            }
            case 11: {
                int carType = bArr[startPos + 2];
                // The drive side decides which of bits 6 and 7 goes to id 1 and which goes to id
                // 2.
                if (CarConfig.driveSide == 0) {
                    CanbusUtil.setValue(1, carType >> 6 & 1);
                    CanbusUtil.setValue(2, carType >> 7 & 1);
                } else {
                    CanbusUtil.setValue(1, carType >> 7 & 1);
                    CanbusUtil.setValue(2, carType >> 6 & 1);
                }
                CanbusUtil.setValue(5, carType >> 3 & 1);
                CanbusUtil.setValue(4, carType >> 5 & 1);
                CanbusUtil.setValue(3, carType >> 4 & 1);
                break;
            }

        }
    }

    @Override
    public ModuleData queryState(int id, int[] values, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(Request req, int mode, int item) {
        // Only modes 0 to 97 are answered, each with its current stateValues entry; other modes
        // are ignored.
        if (mode >= 0 && mode < 98) {
            ModuleCallbackList.notifyValue(req, mode, CarConfig.stateValues[mode]);
        }
    }

    @Override
    public void sendValues(int id, int[] values, float[] floats, String[] strings) {

    }
}

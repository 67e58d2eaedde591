/*
 * Carries climate and vehicle-setting requests out to the MCU through ToolkitDev.writeMcu, and
 * decodes incoming bus frames into parameter, key, radar and temperature updates. Outgoing
 * requests enter through cmd. Some branches send a two-byte setting or simple command straight
 * away. Others store a value in the shared static climate fields and call pushState, which packs
 * four mode bits into climateFlags and sends the whole climate state in one frame. Incoming frames
 * pass through parseFrame, which checks each read with fits, switches on the byte at offset + 1,
 * and forwards the decoded fields to CanbusFactory, HandlerAnalysis, HandlerMain or
 * TypeTemperture. register replays a cached CanBusState slot value to a newly added callback.
 */
package app.canbus;

import android.os.SystemProperties;
import module.main.HandlerMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import dev.ToolkitDev;
import util.ModuleCallbackList;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.TypeRzcData;
import module.canbus.analysis.TypeTemperture;

public class ClimateController2 extends BaseModule {

    /**
     * The climate fields are static, so all instances share one copy. Each pushState sends them as
     * they stand, so a value set by one cmd call stays in every later state frame until another
     * call overwrites it.
     */
    public static int bit6Flag;
    public static int recircMode;
    public static int bit7Flag;
    public static int bit5Flag;
    public static int bit4Flag;
    /**
     * Stored as a full int. It is cut to its low 8 bits only when sendStateFrame builds the frame,
     * so 300 goes out as 44.
     */
    public static int driverTemp;
    public static int airflowMode;
    /**
     * Row of commandTable that last matched a nonzero bus key code. It starts at 0, so a zero code
     * that arrives before any match replays the first row, {2, 5}.
     */
    public int commandIndex;
    public static int passengerTemp;
    public static int rearTemp;
    public static int fanLevel;
    /**
     * Rebuilt from scratch by every pushState out of bit7Flag to bit4Flag. The cmd branches only
     * ever assign 0 or 1 to those flags, so the low nibble stays zero.
     */
    public static int climateFlags;
    /**
     * Last bus key code received, as an unsigned value from 0 to 255. In commandTable below,
     * column 0 of each row holds a bus code and column 1 the panel key code sent for it. The first
     * matching row wins.
     */
    public int lastCommand = 0;
    // pairs of {bus key code, panel key code}
    public int[][] commandTable = {
        {2, 5}, {3, 34}, {4, 35}, {7, 29}, {8, 6}, {16, 2}, {17, 2}, {18, 4}, {19, 3}, {20, 7},
        {21, 8}, {22, 12}, {23, 3}, {24, 4}, {33, 2}, {34, 11}, {35, 18}, {41, 12}, {48, 18}, {49, 26},
        {50, 1}, {51, 24}, {52, 55}, {54, 54}, {56, 34}, {57, 35}, {64, 32}, {65, 33},
        {66, 20}, {67, 19}, {68, 40}, {69, 41}, {70, 42}, {71, 43}, {72, 44}, {73, 45},
        {80, 21}, {81, 1}, {82, 38}, {83, 58}, {84, 25}, {85, 11}, {86, 3}, {87, 4},
        {88, 34}, {89, 35}, {128, 25}, {42, 55}, {43, 0}, {44, 54}, {45, 18}, {46, 10}, {47, 62}
    };

    @Override
    public void onInit() {
        // Sends one fixed frame to the MCU when the module starts. No state fields are touched
        // here.
        ToolkitDev.writeMcu(227, -112, 4, -1, 0, 0, 0);
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void cmd(int id, int[] ints, float[] floats, String[] strings) {
        switch (id) {
            case 9:
                if (ints != null && ints.length > 0) {
                    // Any nonzero input becomes 1, so 7 sends setting 3 with value 1, and 0 sends
                    // value 0.
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendSettingCommand(3, ints[0]);
                }
                break;
            case 10:
                if (ints != null && ints.length > 0) {
                    // The raw value passes through. sendSettingCommand keeps only its low 8 bits,
                    // so 300 goes out as 44.
                    sendSettingCommand(4, ints[0]);
                }
                break;
            case 11:
                if (ints != null && ints.length > 0) {
                    sendSettingCommand(5, ints[0]);
                }
                break;
            case 12:
                if (ints != null && ints.length > 0) {
                    sendSettingCommand(7, ints[0]);
                }
                break;
            case 14:
                if (ints != null && ints.length > 0) {
                    sendSettingCommand(8, ints[0]);
                }
                break;
            case 17:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) ints[0] = 1;
                    sendSettingCommand(12, ints[0]);
                }
                break;
            case 18:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) ints[0] = 1;
                    sendSettingCommand(13, ints[0]);
                }
                break;
            case 19:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) ints[0] = 1;
                    sendSettingCommand(14, ints[0]);
                }
                break;
            case 20:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) ints[0] = 1;
                    sendSettingCommand(15, ints[0]);
                }
                break;
            case 21:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) ints[0] = 1;
                    sendSettingCommand(1, ints[0]);
                }
                break;
            case 22:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) ints[0] = 1;
                    sendSettingCommand(2, ints[0]);
                }
                break;
            case 23:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) ints[0] = 1;
                    sendSettingCommand(16, ints[0]);
                }
                break;
            case 24:
                if (ints != null && ints.length > 0) {
                    // The value is raised by one before sending, so 0 goes out as 1 and 2 goes out
                    // as 3.
                    sendSettingCommand(9, ints[0] + 1);
                }
                break;
            case 25:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) ints[0] = 1;
                    sendSettingCommand(10, ints[0]);
                }
                break;
            case 26:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) ints[0] = 1;
                    sendSettingCommand(11, ints[0]);
                }
                break;
            case 27:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) ints[0] = 1;
                    sendSettingCommand(6, ints[0]);
                }
                break;
            case 28:
                if (ints != null && ints.length > 0) {
                    // Only 2 and 3 map to their own payloads, 65 and 34. Any other input, 1
                    // included, sends 0.
                    ToolkitDev.writeMcu(227, 6, -126, (byte) (ints[0] == 2 ? 65 : ints[0] == 3 ? 34 : 0), 0, 0);
                }
                break;
            case 29:
                if (ints != null && ints.length > 0) {
                    // The input is sent as a byte with no mapping, so 258 sends 2.
                    ToolkitDev.writeMcu(227, 6, -126, (byte) ints[0], 0, 0);
                }
                break;
            case 30:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) ints[0] = 1;
                    // Ids 30 to 43 use sendSimpleCommand instead of sendSettingCommand. The
                    // sub-command comes first and the normalized value second.
                    sendSimpleCommand(2, ints[0]);
                }
                break;
            case 31:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) ints[0] = 1;
                    sendSimpleCommand(3, ints[0]);
                }
                break;
            case 32:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) ints[0] = 1;
                    sendSimpleCommand(1, ints[0]);
                }
                break;
            case 36:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) ints[0] = 1;
                    sendSimpleCommand(7, ints[0]);
                }
                break;
            case 37:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) ints[0] = 1;
                    sendSimpleCommand(6, ints[0]);
                }
                break;
            case 38:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) ints[0] = 1;
                    sendSimpleCommand(8, ints[0]);
                }
                break;
            case 39:
                if (ints != null && ints.length > 0) {
                    // Unlike the 0/1 branches, this maps to 1 or 2. 0 sends 1, and any other
                    // value, negatives included, sends 2.
                    if (ints[0] == 0) {
                        sendSimpleCommand(10, 1);
                    } else {
                        sendSimpleCommand(10, 2);
                    }
                }
                break;
            case 40:
                if (ints != null && ints.length > 0) {
                    if (ints[0] == 0) {
                        sendSimpleCommand(4, 1);
                    } else {
                        sendSimpleCommand(4, 2);
                    }
                }
                break;
            case 41:
                if (ints != null && ints.length > 0) {
                    if (ints[0] == 0) {
                        sendSimpleCommand(5, 1);
                    } else {
                        sendSimpleCommand(5, 2);
                    }
                }
                break;
            case 42:
                if (ints != null && ints.length > 0) {
                    // Clamped to the range 0 to 2, so -1 sends 0 and 5 sends 2.
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    }
                    if (ints[0] > 2) {
                        ints[0] = 2;
                    }
                    sendSimpleCommand(9, ints[0]);
                }
                break;
            case 43:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) ints[0] = 1;
                    sendSimpleCommand(11, ints[0]);
                }
                break;
            case 50:
                if (ints != null && ints.length > 0) {
                    // Only a value of 1 changes the flags, turning bit 5 on and bit 4 off. Any
                    // other value resends the state with the flags the previous call left, bits 7
                    // and 6 included.
                    if (ints[0] == 1) {
                        bit5Flag = 1;
                        bit4Flag = 0;
                    }
                    pushState();
                }
                break;
            case 51:
                if (ints != null && ints.length > 0) {
                    // Ids 51 to 55 store one field and set bits 6 and 4, which pushState turns
                    // into flags 0x50 (80). The other fields keep their earlier values and go out
                    // in the same frame.
                    driverTemp = ints[0];
                    bit7Flag = 0;
                    bit6Flag = 1;
                    bit5Flag = 0;
                    bit4Flag = 1;
                    pushState();
                }
                break;
            case 52:
                if (ints != null && ints.length > 0) {
                    passengerTemp = ints[0];
                    bit7Flag = 0;
                    bit6Flag = 1;
                    bit5Flag = 0;
                    bit4Flag = 1;
                    pushState();
                }
                break;
            case 53:
                if (ints != null && ints.length > 0) {
                    rearTemp = ints[0];
                    bit7Flag = 0;
                    bit6Flag = 1;
                    bit5Flag = 0;
                    bit4Flag = 1;
                    pushState();
                }
                break;
            case 54:
                if (ints != null && ints.length > 0) {
                    fanLevel = ints[0];
                    bit7Flag = 0;
                    bit6Flag = 1;
                    bit5Flag = 0;
                    bit4Flag = 1;
                    pushState();
                }
                break;
            case 55:
                if (ints != null && ints.length > 0) {
                    airflowMode = ints[0];
                    bit7Flag = 0;
                    bit6Flag = 1;
                    bit5Flag = 0;
                    bit4Flag = 1;
                    pushState();
                }
                break;
            case 56:
                if (ints != null && ints.length > 0) {
                    // Id 56 uses the same bit pattern as ids 60 to 65: bits 7 and 4, giving flags
                    // 0x90 (144, sent as byte -112).
                    recircMode = ints[0];
                    bit7Flag = 1;
                    bit6Flag = 0;
                    bit5Flag = 0;
                    bit4Flag = 1;
                    pushState();
                }
                break;
            case 60:
                if (ints != null && ints.length > 0) {
                    // Ids 60 to 65 mirror ids 51 to 56 field for field. Only the mode pattern
                    // differs: bits 7 and 4 instead of 6 and 4.
                    driverTemp = ints[0];
                    bit7Flag = 1;
                    bit6Flag = 0;
                    bit5Flag = 0;
                    bit4Flag = 1;
                    pushState();
                }
                break;
            case 61:
                if (ints != null && ints.length > 0) {
                    passengerTemp = ints[0];
                    bit7Flag = 1;
                    bit6Flag = 0;
                    bit5Flag = 0;
                    bit4Flag = 1;
                    pushState();
                }
                break;
            case 62:
                if (ints != null && ints.length > 0) {
                    rearTemp = ints[0];
                    bit7Flag = 1;
                    bit6Flag = 0;
                    bit5Flag = 0;
                    bit4Flag = 1;
                    pushState();
                }
                break;
            case 63:
                if (ints != null && ints.length > 0) {
                    fanLevel = ints[0];
                    bit7Flag = 1;
                    bit6Flag = 0;
                    bit5Flag = 0;
                    bit4Flag = 1;
                    pushState();
                }
                break;
            case 64:
                if (ints != null && ints.length > 0) {
                    airflowMode = ints[0];
                    bit7Flag = 1;
                    bit6Flag = 0;
                    bit5Flag = 0;
                    bit4Flag = 1;
                    pushState();
                }
                break;
            case 65:
                if (ints != null && ints.length > 0) {
                    recircMode = ints[0];
                    bit7Flag = 1;
                    bit6Flag = 0;
                    bit5Flag = 0;
                    bit4Flag = 1;
                    pushState();
                }
                break;
            case 70:
                if (ints != null && ints.length > 0) {
                    // Ids 70, 71 and 72 send the same frame. The low 8 bits of the input become
                    // the last byte.
                    ToolkitDev.writeMcu(227, 4, -113, (byte) ints[0]);
                }
                break;
            case 71:
                if (ints != null && ints.length > 0) {
                    ToolkitDev.writeMcu(227, 4, -113, (byte) ints[0]);
                }
                break;
            case 72:
                if (ints != null && ints.length > 0) {
                    ToolkitDev.writeMcu(227, 4, -113, (byte) ints[0]);
                }
                break;
        }
    }

    /**
     * The byte at offset + 1 selects the frame type, and the payload starts at offset + 2. Each
     * case first uses fits to check that its highest index is inside the array, and a short frame
     * is dropped without any output. The length argument is consulted only for the optional front
     * half of type 50.
     */
    @Override
    public void parseFrame(byte[] frameData, int offset, int length) {
        int value;
        int value2;
        int value3;
        int value4;
        int value5;
        int value6;
        int value7;
        int value8;
        int value9;
        int value10;
        int value11;
        int value12;
        int value13;
        // Two bytes from offset are needed before the type byte can be read.
        if (frameData == null || !fits(frameData, offset, 2)) {
            return;
        }
        int i = offset + 1;
        switch (frameData[i]) {
            case 2:
                if (!fits(frameData, offset, 3)) {
                    return;
                }
                i = offset + 2;
                // Byte 32 is handled before the enabled check, so slot 115 receives 1 even while
                // CanBusState is disabled.
                if (frameData[i] == 32) {
                    CanBusState.widgetSlots[115].update(115, new int[]{1}, null, null);
                    return;
                }
                if (!CanBusState.isEnabled()) {
                    return;
                }
                // Masking with 255 turns the signed byte into 0 to 255, so a code such as 128 can
                // match its table row.
                this.lastCommand = frameData[i] & 255;
                int index = 0;
                // Linear scan of column 0. A nonzero hit records its row in commandIndex. A code
                // with no row leaves index equal to the table length.
                while (index < this.commandTable.length) {
                    if (this.lastCommand == this.commandTable[index][0]) {
                        if (this.lastCommand != 0) {
                            this.commandIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                // A known nonzero code sends its panel key with state 0, so bus code 34 sends key
                // 11. An unknown nonzero code sends nothing and leaves commandIndex unchanged.
                if (this.lastCommand != 0) {
                    if (index < this.commandTable.length) {
                        HandlerAnalysis.keyEvent(this.commandTable[index][1], 0);
                    }
                    return;
                }
                // a zero code repeats the last matched entry with state 1
                if (index <= this.commandTable.length) {
                    // No row has 0 in column 0, so for a zero code the scan ends at the table
                    // length and this test passes. After bus code 34, for example, key 11 goes out
                    // again with state 1.
                    HandlerAnalysis.keyEvent(this.commandTable[this.commandIndex][1], 1);
                }
                return;
            case 33:
                // Nine bytes are read, offset through offset + 8.
                if (!fits(frameData, offset, 9)) {
                    return;
                }
                // statusByte is sign-extended, but masking with 1 after each shift still yields 0
                // or 1, even for bit 7. Bits 4 and 1 are not forwarded.
                int statusByte = frameData[offset + 2];
                CanbusFactory.sendParam(10, (statusByte >> 7) & 1);
                CanbusFactory.sendParam(11, (statusByte >> 6) & 1);
                CanbusFactory.sendParam(12, (statusByte & 32) == 0 ? 0 : 1);
                CanbusFactory.sendParam(13, (statusByte >> 3) & 1);
                CanbusFactory.sendParam(14, (statusByte >> 2) & 1);
                CanbusFactory.sendParam(16, statusByte & 1);
                i = offset + 3;
                byte secondByte = frameData[i];
                CanbusFactory.sendParam(18, (secondByte >> 7) & 1);
                CanbusFactory.sendParam(19, (secondByte >> 6) & 1);
                CanbusFactory.sendParam(20, (secondByte >> 5) & 1);
                // Parameter 49 is 1 when any of the top three bits is set. A byte of 0x20 gives
                // parameter 20 = 1 and parameter 49 = 1.
                CanbusFactory.sendParam(49, (secondByte & 224) != 0 ? 1 : 0);
                // The low nibble is clamped to 9, so 0x0C sends 9.
                value = secondByte & 15;
                if (value > 9) {
                    value = 9;
                }
                CanbusFactory.sendParam(21, value);
                i = offset + 4;
                byte firstTemp = frameData[i];
                i = offset + 5;
                byte secondTemp = frameData[i];
                // With the reverse-temperature system property true, the two bytes swap: firstTemp
                // comes from offset + 5 and secondTemp from offset + 4.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    firstTemp = frameData[i];
                    secondTemp = frameData[i - 1];
                }
                // When bit 1 of byte offset + 6 is set, neither temperature is sent in this frame.
                // Otherwise 0xFF (-1 as a signed byte) sends -3, 0 sends -2, and any other byte
                // sends its unsigned value, so 0x90 sends 144.
                if ((frameData[offset + 6] & 2) == 0) {
                    if (firstTemp != -1) {
                        if (firstTemp == 0) {
                            CanbusFactory.sendParam(27, -2);
                        } else {
                            CanbusFactory.sendParam(27, firstTemp & 255);
                        }
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                }
                if ((frameData[offset + 6] & 2) == 0) {
                    if (secondTemp != -1) {
                        if (secondTemp == 0) {
                            CanbusFactory.sendParam(28, -2);
                        } else {
                            CanbusFactory.sendParam(28, secondTemp & 255);
                        }
                    } else {
                        CanbusFactory.sendParam(28, -3);
                    }
                }
                // Bits 7, 3 and 0 of the same byte go to their own parameters. Bit 1 only gates
                // the temperatures above.
                int flagsByte = frameData[offset + 6];
                CanbusFactory.sendParam(65, (flagsByte >> 7) & 1);
                CanbusFactory.sendParam(53, (flagsByte >> 3) & 1);
                CanbusFactory.sendParam(37, flagsByte & 1);
                int seventhByte = frameData[offset + 7];
                // Only bit 7 of byte offset + 7 is used.
                CanbusFactory.sendParam(55, (seventhByte & 255 & 128) != 0 ? 1 : 0);
                // The top two bits give 0 to 3, and the result is clamped to 2. A byte of 0xC0
                // gives 3 and sends 2.
                value = (frameData[offset + 8] >> 6) & 3;
                if (value > 2) {
                    value = 2;
                }
                CanbusFactory.sendParam(52, value);
                break;
            case 41:
                if (!fits(frameData, offset, 4)) {
                    return;
                }
                // The two bytes go to the helper unsigned, with the fixed flag and constant shown.
                // The decoding happens there.
                CanbusFactory.sendSteerAngleSigned16(frameData[offset + 2] & 255, frameData[offset + 3] & 255, false, 5450);
                break;
            case 48:
                if (!fits(frameData, offset, 8)) {
                    return;
                }
                if (!CanBusState.isEnabled()) {
                    return;
                }
                // In this layout the rear sensors come from bytes 5 to 7 and the front from bytes
                // 2 to 4. The middle byte of each side feeds both the middle-left and the
                // middle-right sensor.
                HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(frameData[offset + 5]));
                i = offset + 6;
                HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(frameData[i]));
                HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(frameData[i]));
                HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(frameData[offset + 7]));
                HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(frameData[offset + 2]));
                i = offset + 3;
                HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(frameData[i]));
                HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(frameData[i]));
                HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(frameData[offset + 4]));
                break;
            case 50:
                if (!fits(frameData, offset, 6)) {
                    return;
                }
                if (!CanBusState.isEnabled()) {
                    return;
                }
                // Here the rear bytes come first, at 3 to 5. They are sent even when the front
                // half below is missing.
                HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(frameData[offset + 3]));
                i = offset + 4;
                HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(frameData[i]));
                HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(frameData[i]));
                HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(frameData[offset + 5]));
                // Front bytes 6 to 8 are read only if length is above 7 and the array holds nine
                // bytes from offset.
                if (length <= 7 || !fits(frameData, offset, 9)) {
                    return;
                }
                HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(frameData[offset + 6]));
                i = offset + 7;
                HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(frameData[i]));
                HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(frameData[i]));
                HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(frameData[offset + 8]));
                break;
            case 51:
                if (!fits(frameData, offset, 11)) {
                    return;
                }
                int highByte = frameData[offset + 8];
                int middleByte = frameData[offset + 9];
                int lowByte = frameData[offset + 10];
                // Each pair of bytes forms a big-endian unsigned 16-bit value, so 0x01, 0x2C gives
                // 300.
                CanbusFactory.sendParam(102, ((frameData[offset + 2] & 255) << 8) | (frameData[offset + 3] & 255));
                CanbusFactory.sendParam(103, ((frameData[offset + 4] & 255) << 8) | (frameData[offset + 5] & 255));
                CanbusFactory.sendParam(104, ((frameData[offset + 6] & 255) << 8) | (frameData[offset + 7] & 255));
                // Three bytes form one 24-bit value, so 0x01, 0x00, 0x00 gives 65536.
                CanbusFactory.sendParam(98, ((highByte & 255) << 16) | ((middleByte & 255) << 8) | (lowByte & 255));
                break;
            case 52:
                if (!fits(frameData, offset, 8)) {
                    return;
                }
                // Same pairing as type 51: three 16-bit values from bytes 2 to 7.
                CanbusFactory.sendParam(99, ((frameData[offset + 2] & 255) << 8) | (frameData[offset + 3] & 255));
                CanbusFactory.sendParam(101, ((frameData[offset + 4] & 255) << 8) | (frameData[offset + 5] & 255));
                CanbusFactory.sendParam(105, ((frameData[offset + 6] & 255) << 8) | (frameData[offset + 7] & 255));
                break;
            case 53:
                if (!fits(frameData, offset, 8)) {
                    return;
                }
                // The parameters go out in the order 106, 109, 108, following the byte order.
                CanbusFactory.sendParam(106, ((frameData[offset + 2] & 255) << 8) | (frameData[offset + 3] & 255));
                CanbusFactory.sendParam(109, ((frameData[offset + 4] & 255) << 8) | (frameData[offset + 5] & 255));
                CanbusFactory.sendParam(108, ((frameData[offset + 6] & 255) << 8) | (frameData[offset + 7] & 255));
                break;
            case 54:
                if (!fits(frameData, offset, 3)) {
                    return;
                }
                if (!CanBusState.isEnabled()) {
                    return;
                }
                // The signed byte is passed as it is. Any conversion happens inside
                // TypeTemperture.
                TypeTemperture.temperture(frameData[offset + 2]);
                break;
            case 56:
                if (!fits(frameData, offset, 8)) {
                    return;
                }
                value = frameData[offset + 2];
                // When CanBusState.reverseFlag is nonzero, bits 7 and 6 swap between parameters 1
                // and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (value >> 7) & 1);
                    CanbusFactory.sendParam(2, (value >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (value >> 6) & 1);
                    CanbusFactory.sendParam(2, (value >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (value >> 5) & 1);
                CanbusFactory.sendParam(4, (value >> 4) & 1);
                CanbusFactory.sendParam(5, (value >> 3) & 1);
                // From here on, bytes are masked to 0 to 255 before shifting, so no sign bits
                // shift in. data5 >> 5 gives 0 to 7, and data6 >> 6 gives 0 to 3.
                int data3 = frameData[offset + 3] & 255;
                CanbusFactory.sendParam(133, (data3 >> 7) & 1);
                CanbusFactory.sendParam(134, (data3 >> 5) & 1);
                CanbusFactory.sendParam(132, (data3 >> 3) & 1);
                int data4 = frameData[offset + 4] & 255;
                CanbusFactory.sendParam(110, (data4 >> 7) & 1);
                CanbusFactory.sendParam(118, (data4 >> 5) & 3);
                int data5 = frameData[offset + 5] & 255;
                CanbusFactory.sendParam(119, data5 >> 5);
                CanbusFactory.sendParam(171, (data5 >> 3) & 1);
                int data6 = frameData[offset + 6] & 255;
                CanbusFactory.sendParam(113, data6 >> 6);
                CanbusFactory.sendParam(166, (data6 >> 4) & 3);
                CanbusFactory.sendParam(135, (data6 >> 1) & 3);
                CanbusFactory.sendParam(136, (data6 >> 0) & 1);
                int data7 = frameData[offset + 7] & 255;
                CanbusFactory.sendParam(167, (data7 >> 7) & 1);
                CanbusFactory.sendParam(168, (data7 >> 6) & 1);
                CanbusFactory.sendParam(111, (data7 >> 5) & 1);
                CanbusFactory.sendParam(126, (data7 >> 4) & 1);
                // The low nibble is sent unclamped, from 0 to 15.
                CanbusFactory.sendParam(137, (data7 >> 0) & 15);
                break;
            case 58:
                if (!fits(frameData, offset, 4)) {
                    return;
                }
                // Both bytes are forwarded unsigned, with no scaling.
                value2 = frameData[offset + 2] & 255;
                value3 = frameData[offset + 3] & 255;
                CanbusFactory.sendParam(145, value2);
                CanbusFactory.sendParam(114, value3);
                break;
            case 59:
            case 61:
                // Types 59 and 61 share one layout. Twelve unsigned bytes, offset + 2 through
                // offset + 13, each go to their own parameter, so 14 bytes are needed.
                if (!fits(frameData, offset, 14)) {
                    return;
                }
                value4 = frameData[offset + 2] & 255;
                value5 = frameData[offset + 3] & 255;
                value6 = frameData[offset + 4] & 255;
                value7 = frameData[offset + 5] & 255;
                value8 = frameData[offset + 6] & 255;
                value9 = frameData[offset + 7] & 255;
                value10 = frameData[offset + 8] & 255;
                value11 = frameData[offset + 9] & 255;
                value12 = frameData[offset + 10] & 255;
                value13 = frameData[offset + 11] & 255;
                int value14 = frameData[offset + 12] & 255;
                int value15 = frameData[offset + 13] & 255;
                CanbusFactory.sendParam(169, value4);
                CanbusFactory.sendParam(170, value5);
                CanbusFactory.sendParam(178, value6);
                CanbusFactory.sendParam(117, value7);
                CanbusFactory.sendParam(150, value8);
                CanbusFactory.sendParam(149, value9);
                CanbusFactory.sendParam(172, value10);
                CanbusFactory.sendParam(173, value11);
                CanbusFactory.sendParam(174, value12);
                CanbusFactory.sendParam(175, value13);
                CanbusFactory.sendParam(176, value14);
                CanbusFactory.sendParam(177, value15);
                break;
            default:
                // Unknown frame types are ignored.
                return;
        }
    }

    @Override
    public ModuleObject get(int id, int[] ints, float[] floats, String[] strings) {
        // This module serves no values through get, so every id returns null.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only codes 0 to 178 index into CanBusState.slotValues. Other codes are ignored, and the
        // update argument is not read.
        if (updateCode >= 0 && updateCode < 179) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    /**
     * True when count bytes starting at offset lie inside data. No sum offset + count is computed,
     * so a large offset cannot overflow. With length 9 and count 9, offset 0 passes, offset 1
     * fails, and any negative offset fails.
     */
    private static boolean fits(byte[] data, int offset, int count) {
        return offset >= 0 && offset <= data.length - count;
    }

    /**
     * Five-byte MCU frame with selector -118. Both cmd and param are cut to their low 8 bits.
     */
    public final void sendSimpleCommand(int cmd, int param) {
        ToolkitDev.writeMcu(227, 5, -118, (byte) cmd, (byte) param);
    }

    /**
     * Same layout as sendSimpleCommand but with selector -128. cmd's setting branches use it.
     */
    public final void sendSettingCommand(int cmd, int param) {
        ToolkitDev.writeMcu(227, 5, -128, (byte) cmd, (byte) param);
    }

    public final void sendStateFrame() {
        // One frame carries the flags byte and then all six climate fields in that order, each cut
        // to a byte, followed by five zero bytes.
        ToolkitDev.writeMcu(227, 15, -119, (byte) climateFlags, (byte) driverTemp, (byte) passengerTemp, (byte) rearTemp, (byte) fanLevel, (byte) airflowMode, (byte) recircMode, 0, 0, 0, 0, 0);
    }

    public final void pushState() {
        // mode bits go into the high nibble of the flags byte
        climateFlags = 0;
        climateFlags = climateFlags | (bit7Flag << 7);
        climateFlags |= bit6Flag << 6;
        climateFlags |= bit5Flag << 5;
        climateFlags |= bit4Flag << 4;
        // The frame goes out at once, so every cmd branch that calls pushState sends one full
        // state frame.
        sendStateFrame();
    }

}

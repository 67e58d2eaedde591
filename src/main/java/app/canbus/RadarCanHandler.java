/*
 * Decodes incoming frames by their first byte into one-shot key clicks, bit-packed and 16-bit
 * parameters for CanbusFactory, a steering angle, light states and front/rear radar levels for
 * MainControl. sendValues packs integer requests into MCU writes through CanSender. onInit fills
 * the settings, picks modelFlag from CanBusState.lastSource and registers the repeat start task on
 * ChannelTable.EventBus. onRelease unregisters that task and cancels the repeat task.
 * registerCallbackWithMask replies with stored slot values, and queryState returns null.
 */
package app.canbus;

import android.os.SystemProperties;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.ControlHub;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.ChannelTable;
import app.settings.MainControl;
import app.util.ModuleCallbackList;
import protocol.CanSender;

/**
 * Module handler – parses frames from a canbus source.
 */
public class RadarCanHandler extends BaseModule {

    public int rawValue = 0;
    public int mappedIndex;

    /**
     * Column 0 is the incoming code and column 1 is the key sent. No row has code 0, so every
     * lookup hit sets mappedIndex. Codes 9 and 133 both give key 18, and code 153 gives -1.
     */
    public int[][] codeTable = {
            {1, 7}, {2, 8}, {11, 3}, {12, 4},
            {6, 12}, {7, 2}, {9, 18}, {10, 26},
            {18, 13}, {128, 0}, {129, 21}, {132, 6},
            {133, 18}, {134, 1}, {135, 54}, {136, 55},
            {139, 58}, {140, 16}, {142, 5}, {48, 7},
            {49, 8}, {50, 28}, {51, 27}, {52, 34},
            {53, 35}, {54, 32}, {55, 33}, {56, 29},
            {64, 40}, {65, 41}, {66, 42}, {67, 43},
            {68, 44}, {69, 45}, {70, 7}, {71, 3},
            {72, 8}, {73, 4}, {80, 62}, {153, -1}
    };

    @Override
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.featureFlag = 1;
        this.settings.serviceFlag = 1;
        this.settings.styleFlag = 0;
        this.settings.layoutFlag = 0;
        this.settings.extraFlag = 0;

        int uuid = CanBusState.lastSource;
        // Only these two source values set modelFlag to 1; every other source, including the
        // default, gives 0.
        if (uuid == 3932599 || uuid == 11534788) {
            this.settings.modelFlag = 1;
        } else {
            this.settings.modelFlag = 0;
        }

        // Register the repeat task handler
        ChannelTable.EventBus.register(ControlHub.repeatStartTask, 1);
    }

    @Override
    public void sendValues(int type, int[] intValues, float[] floatValues, String[] stringValues) {
        // There is no null check, so intValues must be non-null. Types 0 and 1 need two elements,
        // and type 1029 needs three.
        switch (type) {
            case 0:
                CanSender.sendMcuData(227, 134, 2, intValues[0], intValues[1]);
                return;
            case 1:
                CanSender.sendMcuData(227, 224, 2, intValues[0], intValues[1]);
                return;
            case 1029:
                if (intValues[0] == 0) {
                    // Type 1029 acts only when intValues[0] is 0. It then splits intValues[1] and
                    // [2] into high and low bytes, so 0x1234 is sent as 0x12, 0x34.
                    CanSender.sendMcuData(227, -125, 4, (intValues[1] >> 8) & 255, intValues[1] & 255, (intValues[2] >> 8) & 255, intValues[2] & 255);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        byte cmdByte = data[offset];
        int i;
        // Case labels are chars compared by value: '!' is 33, '(' is 40, '8' is 56, '0' is 48, 'A'
        // is 65, '}' is 125, '"' is 34 and '#' is 35. Payload starts at data[offset + 2].
        switch (cmdByte) {
            case '!':
                // Key events
                byte d1 = data[offset + 2];
                byte d2 = data[offset + 3];
                this.rawValue = d1 & 255;
                // When the loop ends, j is the matching row or codeTable.length. The loop only
                // refreshes mappedIndex on a hit.
                int j = 0;
                while (true) {
                    if (j < this.codeTable.length) {
                        if (this.rawValue == this.codeTable[j][0]) {
                            int rv = this.rawValue;
                            if (rv != 0) {
                                this.mappedIndex = j;
                            }
                            break;
                        } else {
                            j++;
                        }
                    } else {
                        j = this.codeTable.length;
                        break;
                    }
                }
                // One frame with state 1 yields a full press and release, and other states are
                // ignored. Resetting to 255 means a later state-1 frame with an unknown code sends
                // nothing. Before any hit, mappedIndex is 0, so such a frame sends key 7.
                if ((d2 & 255) == 1) {
                    int i2 = this.mappedIndex;
                    if (i2 < this.codeTable.length && i2 != 255) {
                        CanbusKeys.sendKey(this.codeTable[i2][1], 0);
                        CanbusKeys.sendKey(this.codeTable[this.mappedIndex][1], 1);
                        this.mappedIndex = 255;
                    }
                }
                return;
            case '(':
                byte flags = data[offset + 2];
                // Bits 7 and 6 feed params 2 and 1 and are swapped when reverseFlag is nonzero.
                // Bits 2 to 5 always go to the same params.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (flags >> 7) & 1);
                    CanbusFactory.sendParam(1, (flags >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (flags >> 6) & 1);
                    CanbusFactory.sendParam(1, (flags >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (flags >> 5) & 1);
                CanbusFactory.sendParam(3, (flags >> 4) & 1);
                CanbusFactory.sendParam(0, (flags >> 2) & 1);
                CanbusFactory.sendParam(5, (flags >> 3) & 1);
                return;
            case '8':
                // Each value is a big-endian 16-bit pair. The & 65280 drops the sign extension
                // from the shifted high byte, so 0x81, 0x00 gives 33024 and 0x01, 0x2C gives 300.
                // Param 103 takes its value wrapped in a one-element array.
                CanbusFactory.sendParam(100, (data[offset + 3] & 255) | (data[offset + 2] << 8 & 65280));
                CanbusFactory.sendParam(101, (data[offset + 5] & 255) | (data[offset + 4] << 8 & 65280));
                CanbusFactory.sendParam(102, (data[offset + 7] & 255) | (data[offset + 6] << 8 & 65280));
                CanbusFactory.sendParam(103, new int[]{(data[offset + 9] & 255) | (data[offset + 8] << 8 & 65280)});
                return;
            case '0':
                // Orientation 1 is the Android portrait constant, which selects 5780. Any other
                // orientation uses 12000.
                if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                    CanbusFactory.sendSteerAngleMagnitude15(data[offset + 2], data[offset + 3], false, 5780);
                } else {
                    CanbusFactory.sendSteerAngleMagnitude15(data[offset + 2], data[offset + 3], false, 12000);
                }
                return;
            case 'A':
                int value2 = data[offset + 2] & 255;
                CanbusFactory.sendParam(98, (value2 >> 1) & 1);
                CanbusFactory.sendParam(99, value2 & 1);
                return;
            case '}':
                // Only sub-type 1 is handled. Bits 3 and 4 of the next byte go to
                // applyLightStates, and the whole byte is dispatched unsigned as the second
                // element after 11.
                if ((data[offset + 2] & 255) == 1) {
                    ControlHub.applyLightStates((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{11, (data[offset + 3] & 255)}, null, null);
                    return;
                }
                return;
            case 17:
                byte byte2 = data[offset + 2];
                byte byte3 = data[offset + 3];
                byte byte4 = data[offset + 4];
                int value5 = data[offset + 5] & 255;
                int value6 = data[offset + 6] & 255;
                byte byte7 = data[offset + 7];

                // Bits 0, 5 and 7 of byte2 are not read. Param 12 takes the 2-bit field in bits
                // 4-5.
                CanbusFactory.sendParam(11, (byte2 >> 6) & 1);
                CanbusFactory.sendParam(12, (byte2 >> 4) & 3);
                CanbusFactory.sendParam(13, (byte2 >> 3) & 1);
                CanbusFactory.sendParam(16, (byte2 >> 1) & 1);
                // Bit 0 goes to param 18, bit 1 to param 19, bit 2 to param 20
                switch (byte3) {
                    // The frame code is translated into a 3-bit pattern before splitting. For
                    // example, code 2 gives 6 (binary 110), so param 18 = 0, 19 = 1 and 20 = 1.
                    // Unknown codes clear all three.
                    case 1:
                        i = 2;
                        break;
                    case 2:
                        i = 6;
                        break;
                    case 3:
                        i = 4;
                        break;
                    case 4:
                        i = 5;
                        break;
                    case 5:
                        i = 1;
                        break;
                    default:
                        i = 0;
                        break;
                }
                CanbusFactory.sendParam(18, i & 1);
                CanbusFactory.sendParam(19, (i >> 1) & 1);
                CanbusFactory.sendParam(20, (i >> 2) & 1);

                // Param 10 is only a zero/nonzero flag for byte4, while param 21 below gets its
                // full unsigned value.
                if (byte4 == 0) {
                    CanbusFactory.sendParam(10, 0);
                } else {
                    CanbusFactory.sendParam(10, 1);
                }

                CanbusFactory.sendParam(21, byte4 & 255);
                // When this system property is true, the values from bytes 5 and 6 are swapped
                // before being sent as params 27 and 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    value5 = data[offset + 6] & 255;
                    value6 = data[offset + 5] & 255;
                }
                // Raw 0 and 30 become the markers -2 and -3, and any other value is sent as is.
                if (value5 == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (value5 == 30) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, value5);
                }
                if (value6 == 0) {
                    CanbusFactory.sendParam(28, -2);
                    return;
                } else if (value6 == 30) {
                    CanbusFactory.sendParam(28, -3);
                    return;
                } else {
                    CanbusFactory.sendParam(28, value6);
                    return;
                }
            case '"':
                // Each of the four unsigned bytes is converted by ControlHub.toRadarLevel before
                // reaching MainControl. This case covers the rear sensors, and the next case
                // covers the front sensors with the same layout.
                MainControl.setRearRadarLeft(ControlHub.toRadarLevel(data[offset + 2] & 255));
                MainControl.setRearRadarLeftCenter(ControlHub.toRadarLevel(data[offset + 3] & 255));
                MainControl.setRearRadarRightCenter(ControlHub.toRadarLevel(data[offset + 4] & 255));
                MainControl.setRearRadarRight(ControlHub.toRadarLevel(data[offset + 5] & 255));
                return;
            case '#':
                MainControl.setFrontRadarLeft(ControlHub.toRadarLevel(data[offset + 2] & 255));
                MainControl.setFrontRadarLeftCenter(ControlHub.toRadarLevel(data[offset + 3] & 255));
                MainControl.setFrontRadarRightCenter(ControlHub.toRadarLevel(data[offset + 4] & 255));
                MainControl.setFrontRadarRight(ControlHub.toRadarLevel(data[offset + 5] & 255));
                return;
            case 127:
                // Uses the same text rule as above: length - 2 bytes from offset + 2, decoded with
                // the default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        ChannelTable.EventBus.unregister(ControlHub.repeatStartTask);
        CanbusKeys.cancelTask(ControlHub.repeatTask);
    }

    @Override
    public void registerCallbackWithMask(Request request, int registrationKey, int mask) {
        // Keys outside 0..102 are ignored, which keeps the slotValues index in range.
        if (registrationKey >= 0 && registrationKey < 103) {
            ModuleCallbackList.sendInts(request, registrationKey, CanBusState.slotValues[registrationKey]);
        }
    }

    @Override
    public ModuleData queryState(int cmd, int[] intParams, float[] floatParams, String[] strParams) {
        return null;
    }
}

/*
 * Decodes CAN frames of another protocol by the type byte at the frame's start into numbered
 * parameter updates: bit flags, steering angle, climate state, a display name and multi-byte
 * counters. Climate frames honour a property that swaps the two temperatures, and flag frames
 * honour CanBusState.reverseFlag. onInit registers the shared CanbusState.sourceReportTask;
 * onRelease unregisters it and cancels CanbusState.sourceRepeatTask. Queries and outgoing values
 * do nothing, and registerCallbackWithMask answers from CanBusState.slotValues.
 */
package app.canbus;

import android.os.SystemProperties;
import bus.BusSender;
import bus.CanbusState;
import canbuslib.BusBuffer;
import canbuslib.CanResult;
import protocol.CanProtocol;
import app.util.ModuleCallbackList;

public class ClimateStatusProtocol extends BaseModule {
    @Override // app.canbus.BaseModule
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.primaryFlag = 1;
        this.settings.secondaryFlag = 1;
        this.settings.optionalFlag = 0;
        this.settings.tertiaryFlag = 0;
        this.settings.extraFlag = 0;
        // Registers a shared CanbusState task rather than one owned by this module.
        ModuleCallbackList.callbacks.add(CanbusState.sourceReportTask, 1);
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        ModuleCallbackList.callbacks.remove(CanbusState.sourceReportTask);
        BusSender.cancel(CanbusState.sourceRepeatTask);
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] datas, int offset, int length) {
        switch (datas[offset]) {
            case 36: {
                // When reverseFlag is not 0, bits 6 and 7 are swapped between parameters 1 and 2.
                // Bits 3 to 5 map the same way in both cases.
                int data2 = datas[offset + 2];
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (data2 >> 6) & 1);
                    CanbusFactory.sendParam(2, (data2 >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (data2 >> 7) & 1);
                    CanbusFactory.sendParam(2, (data2 >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (data2 >> 4) & 1);
                CanbusFactory.sendParam(4, (data2 >> 5) & 1);
                CanbusFactory.sendParam(5, (data2 >> 3) & 1);
                return;
            }
            case 41:
                // 0x8000 is sent when no angle is available
                if (((datas[offset + 3] << 8) & 65280 | (datas[offset + 2] & 255)) == 32768) {
                    CanbusFactory.sendSteerAngleSigned16(0, 0, true, 5696);
                    return;
                } else {
                    // Raw signed bytes are passed, low byte first, for the helper to combine.
                    CanbusFactory.sendSteerAngleSigned16(datas[offset + 2], datas[offset + 3], true, 5696);
                    return;
                }
            case 48:
                // The text is the rest of the frame after byte 1, decoded with the platform
                // default charset.
                CanbusFactory.setDisplayName(new String(datas, offset + 2, length - 2));
                return;
            case 85: {
                int data2 = datas[offset + 2] & 255;
                int data3 = datas[offset + 3] & 255;
                int data4 = datas[offset + 4] & 255;
                byte data5 = datas[offset + 5];
                int data6 = datas[offset + 6] & 255;
                byte data7 = datas[offset + 7];
                // With the reverse-temperature property set, bytes 3 and 2 supply the left and
                // right values instead of bytes 2 and 3.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    data2 = datas[offset + 3] & 255;
                    data3 = datas[offset + 2] & 255;
                }
                // Raw 16 and 80 are published as -2 and -3. Any other byte is passed through
                // unchanged.
                if (data2 == 16) {
                    CanbusFactory.sendParam(27, -2);
                } else if (data2 == 80) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, data2);
                }
                if (data3 == 16) {
                    CanbusFactory.sendParam(28, -2);
                } else if (data3 == 80) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, data3);
                }
                int airAuto = 0;
                int airUp = 0;
                int airBody = 0;
                int airFoot = 0;
                // The high nibble of byte 4 picks the airflow mode. 0 means auto, and 1 to 7
                // combine the up, body and foot flags. Values 8 to 15 clear all four.
                switch ((data4 >> 4) & 15) {
                    case 0:
                        airAuto = 1;
                        break;
                    case 1:
                        airBody = 1;
                        break;
                    case 2:
                        airBody = 1;
                        airFoot = 1;
                        break;
                    case 3:
                        airFoot = 1;
                        break;
                    case 4:
                        airUp = 1;
                        airFoot = 1;
                        break;
                    case 5:
                        airUp = 1;
                        airBody = 1;
                        break;
                    case 6:
                        airUp = 1;
                        break;
                    case 7:
                        airUp = 1;
                        airBody = 1;
                        airFoot = 1;
                        break;
                }
                CanbusFactory.sendParam(49, airAuto);
                CanbusFactory.sendParam(18, airUp);
                CanbusFactory.sendParam(19, airBody);
                CanbusFactory.sendParam(20, airFoot);
                // The low nibble of byte 4 goes to parameter 21. Example: 0x25 gives mode 2 (body
                // and foot) and 5.
                CanbusFactory.sendParam(21, (data4 >> 0) & 15);
                // Each bit of byte 6, from 7 down to 0, is published to its own parameter.
                CanbusFactory.sendParam(15, (data6 >> 7) & 1);
                CanbusFactory.sendParam(65, (data6 >> 6) & 1);
                CanbusFactory.sendParam(16, (data6 >> 5) & 1);
                CanbusFactory.sendParam(53, (data6 >> 4) & 1);
                CanbusFactory.sendParam(12, (data6 >> 3) & 1);
                CanbusFactory.sendParam(14, (data6 >> 2) & 1);
                CanbusFactory.sendParam(11, (data6 >> 1) & 1);
                CanbusFactory.sendParam(13, (data6 >> 0) & 1);
                return;
            }
            case 104:
                // Bytes 2 (low) and 3 (high) form an unsigned 16-bit value.
                CanbusFactory.sendParams(110, new int[]{((datas[offset + 3] << 8) & 65280) | (datas[offset + 2] & 255)});
                return;
            case 107:
                // Bytes 2 to 5 form a little-endian 32-bit value. Byte 5 needs no mask because
                // shifting by 24 discards its sign extension. Example: 0x10, 0x27, 0, 0 give
                // 10000.
                CanbusFactory.sendParam(107, (datas[offset + 5] << 24) | ((datas[offset + 4] << 16) & 16711680) | ((datas[offset + 3] << 8) & 65280) | (datas[offset + 2] & 255));
                CanbusFactory.sendParam(108, ((datas[offset + 7] << 8) & 65280) | (datas[offset + 6] & 255));
                CanbusFactory.sendParams(109, new int[]{((datas[offset + 9] << 8) & 65280) | (datas[offset + 8] & 255)});
                return;
            case 110:
                // Bytes 2 to 9 form four little-endian 16-bit values for parameters 98 to 101.
                CanbusFactory.sendParam(98, ((datas[offset + 3] << 8) & 65280) | (datas[offset + 2] & 255));
                CanbusFactory.sendParam(99, ((datas[offset + 5] << 8) & 65280) | (datas[offset + 4] & 255));
                CanbusFactory.sendParam(100, ((datas[offset + 7] << 8) & 65280) | (datas[offset + 6] & 255));
                CanbusFactory.sendParam(101, ((datas[offset + 9] << 8) & 65280) | (datas[offset + 8] & 255));
                // Bytes 10 and 11 each split into nibbles. The high nibble goes as a one-element
                // array to 103 or 105, and the low nibble to 102 or 104. Example: 0x3A gives 3 and
                // 10.
                CanbusFactory.sendParams(103, new int[]{(datas[offset + 10] >> 4) & 15});
                CanbusFactory.sendParam(102, (datas[offset + 10] >> 0) & 15);
                CanbusFactory.sendParams(105, new int[]{(datas[offset + 11] >> 4) & 15});
                CanbusFactory.sendParam(104, (datas[offset + 11] >> 0) & 15);
                return;
            default:
                return;
        }
    }

    @Override // app.canbus.BaseModule
    public CanResult queryState(int key, int[] ints, float[] floats, String[] strs) {
        // Returns null for every key.
        return null;
    }

    @Override // app.canbus.BaseModule
    public void registerCallbackWithMask(BusBuffer buffer, int mask, int param) {
        // Masks from 0 to 110 are served from CanBusState.slotValues. Other masks are ignored.
        if (mask >= 0 && mask < 111) {
            CanProtocol.update(buffer, mask, CanBusState.slotValues[mask]);
        }
    }

    @Override // app.canbus.BaseModule
    public void sendValues(int key, int[] ints, float[] floats, String[] strs) {}
}

/*
 * Decodes climate, name and steering frames, chosen by the first byte of the frame, into numbered
 * CanbusFactory parameters. Climate frames also push an adjusted value to AppContext.AirControl
 * while CanBusState.isEnabled() is true. registerCallbackWithMask replays the cached value for a
 * slot id to a new request, and the query and send overrides do nothing.
 */
package app.canbus;

import android.os.SystemProperties;

import app.ipc.CanbusMessages;

public class TemperatureModule extends BaseModule {
    @Override
    public void onInit() {
        this.settings.packageNames = null;
        this.settings.priority = 1;
        this.settings.loadType = 1;
        this.settings.autoStart = 0;
        this.settings.delayMs = 0;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public CanbusMessages.ModuleData queryState(int command, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void sendValues(int command, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        int innerTemp;
        // Unlike the other modules here, the frame type is read at offset rather than offset + 1.
        switch (data[offset]) {
            case 33:
                byte flags = data[offset + 2];
                byte temp = data[offset + 3];
                byte outTemp = data[offset + 4];
                byte inTemp = data[offset + 5];
                CanbusFactory.sendParam(10, (flags >> 7) & 1);
                CanbusFactory.sendParam(11, (flags >> 6) & 1);
                CanbusFactory.sendParam(12, (flags >> 5) & 1);
                CanbusFactory.sendParam(65, (flags >> 1) & 1);
                CanbusFactory.sendParam(16, (flags >> 0) & 1);
                CanbusFactory.sendParam(18, (temp >> 7) & 1);
                CanbusFactory.sendParam(19, (temp >> 6) & 1);
                CanbusFactory.sendParam(20, (temp >> 5) & 1);
                // The low nibble gives 0..15 for parameter 21.
                CanbusFactory.sendParam(21, (temp >> 0) & 15);
                // Left and right temperature bytes are swapped when the reverse property is set
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    // With the property set, parameter 27 takes the byte at offset + 5 and
                    // parameter 28 the byte at offset + 4; otherwise the other way round.
                    innerTemp = inTemp;
                } else {
                    innerTemp = outTemp;
                    outTemp = inTemp;
                }
                // Values are clamped: 18 or less sends -2, 32 or more sends -3, and 19..31 pass
                // through, so 25 stays 25. Bytes of 0x80 and above are negative here and so send
                // -2.
                if (innerTemp <= 18) {
                    CanbusFactory.sendParam(27, -2);
                } else if (innerTemp >= 32) {
                    CanbusFactory.sendParam(27, -3);
                } else if (innerTemp > 18 && innerTemp < 32) {
                    CanbusFactory.sendParam(27, innerTemp);
                }
                if (outTemp <= 18) {
                    CanbusFactory.sendParam(28, -2);
                } else if (outTemp >= 32) {
                    CanbusFactory.sendParam(28, -3);
                } else if (outTemp > 18 && outTemp < 32) {
                    CanbusFactory.sendParam(28, outTemp);
                }
                if (CanBusState.isEnabled()) {
                    // Read unsigned; 0x05 gives 1050, while 0xFE (254) has bit 7 set and gives
                    // 1000 - 2 * 10 = 980.
                    int temp2 = data[offset + 7] & 255;
                    // Signed byte offset around 1000, in steps of 10
                    AppContext.AirControl.setTemperature((temp2 & 128) != 0 ? 1000 - (255 - temp2 + 1) * 10 : temp2 * 10 + 1000);
                    return;
                }
                return;
            case Byte.MAX_VALUE:
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            case 36:
                byte flags2 = data[offset + 2];
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (flags2 >> 7) & 1);
                    CanbusFactory.sendParam(1, (flags2 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (flags2 >> 6) & 1);
                    CanbusFactory.sendParam(2, (flags2 >> 7) & 1);
                }
                // Bits 5, 4 and 3 go to parameters 4, 3 and 5.
                CanbusFactory.sendParam(4, (flags2 >> 5) & 1);
                CanbusFactory.sendParam(3, (flags2 >> 4) & 1);
                CanbusFactory.sendParam(5, (flags2 >> 3) & 1);
                return;
            default:
                return;
        }
    }

    @Override
    public void registerCallbackWithMask(CanbusMessages.Request request, int id, int mask) {
        // Ids 0..0x61 index slotValues; other ids get no reply.
        if (id >= 0 && id < 0x62) {
            ServiceHub.CanProtocol.sendInts(request, id, CanBusState.slotValues[id]);
        }
    }
}

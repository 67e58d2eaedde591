/*
 * Decodes status frames by their second byte: -16 carries a display name, 118 carries climate
 * flags, fan level and temperature, and 122 carries flags in byte 4. Any other type is ignored.
 * Values are published as CanbusFactory parameters, and registerCallbackWithMask replays cached
 * CanBusState.slotValues entries into a buffer.
 */
package app.canbus;

import bus.BusBuffer;
import bus.CanResult;
import protocol.CanProtocol;

public class DashStatusHandler extends BaseModule {

    @Override
    public void onInit() {
        this.settings.packageNames = null;
        this.settings.sourceType = 1;
        this.settings.inputType = 1;
        this.settings.outputType = 1;
        this.settings.options = 0;
    }

    @Override
    public void sendValues(int i, int[] iArr, float[] fArr, String[] strArr) {

    }

    @Override
    public void parseFrame(byte[] data, int i, int i2) {
        byte b = data[i + 1];
        if (b != -16) {
            if (b != 118) {
                if (b == 122) {
                    int i3 = data[i + 4];
                    // With reverseFlag 0, bit 7 goes to parameter 1 and bit 6 to parameter 2; any
                    // other reverseFlag swaps them.
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.sendParam(1, (i3 >> 7) & 1);
                        CanbusFactory.sendParam(2, (i3 >> 6) & 1);
                    } else {
                        CanbusFactory.sendParam(1, (i3 >> 6) & 1);
                        CanbusFactory.sendParam(2, (i3 >> 7) & 1);
                    }
                    CanbusFactory.sendParam(3, (i3 >> 5) & 1);
                    CanbusFactory.sendParam(4, (i3 >> 4) & 1);
                    CanbusFactory.sendParam(5, (i3 >> 3) & 1);
                    return;
                }
                return;
            }
            // The bytes are read signed, but each shift is masked to one bit or a nibble, so the
            // sign does not leak into the parameters.
            int i4 = data[i + 2];
            int i5 = data[i + 3];
            int i6 = data[i + 4];
            int i7 = data[i + 6];
            CanbusFactory.sendParam(10, (i4 >> 6) & 1);
            CanbusFactory.sendParam(12, ((i4 >> 4) & 1) == 0 ? 0 : 1);
            CanbusFactory.sendParam(55, (i5 >> 7) & 1);
            CanbusFactory.sendParam(11, (i5 >> 6) & 1);
            CanbusFactory.sendParam(13, (i5 >> 5) & 1);
            int i8 = i6 & 255;
            // Byte 4 is a temperature with three markers: 0 gives -1, 16 gives -2 and 32 gives -3.
            // Any other value is published as is.
            if (i8 != 0) {
                if (i8 == 16) {
                    CanbusFactory.sendParam(27, -2);
                } else if (i8 != 32) {
                    CanbusFactory.sendParam(27, i8);
                } else {
                    CanbusFactory.sendParam(27, -3);
                }
            } else {
                CanbusFactory.sendParam(27, -1);
            }
            CanbusFactory.sendParam(65, (i7 >> 7) & 1);
            CanbusFactory.sendParam(20, (i7 >> 6) & 1);
            CanbusFactory.sendParam(19, (i7 >> 5) & 1);
            CanbusFactory.sendParam(18, (i7 >> 4) & 1);
            CanbusFactory.sendParam(21, i7 & 15);
            return;
        }
        // For type -16, the text after the two header bytes, of length i2 - 2, becomes the display
        // name.
        CanbusFactory.setDisplayName(new String(data, i + 2, i2 - 2));
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buf, int i, int maskBits) {
        // Only indices 0 to 97 are answered; others send nothing.
        if (i >= 0 && i < 98) {
            CanProtocol.sendInts(buf, i, CanBusState.slotValues[i]);
        }
    }

    @Override
    public CanResult queryState(int i, int[] keys, float[] values, String[] strings) {
        return null;
    }

    @Override
    public void onRelease() {
    }
}

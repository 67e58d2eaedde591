/*
 * Decodes nine-value serial frames that start with 0xAA into four values, named front left, front
 * right, rear left and rear right, and passes each one to MainControl. LegacyFrameFormat fixes the
 * frame length and checks the checksum, and handleFrame unpacks the values.
 */
package device;

import android.util.Log;

import app.settings.MainControl;
import app.util.HexFormatter;
import app.util.SystemUtil;

public class LegacyLedDevice extends SerialPlugin<LegacyLedDevice.LegacyFrameFormat> {
    public LegacyLedDevice(int sourceId, int targetId) {
        super(sourceId, targetId);
        protocol = new LegacyFrameFormat();
        protocol.loadHeader();
    }

    @Override public void handleFrame(int[] data) {
        Log.e("Device", "onHandle =====" + " " + HexFormatter.toHex(data, 0, data.length));
        // data[1] holds the front pair and data[2] the rear pair, as high and low nibbles. For
        // example, data[1] = 0x37 with data[5] = 3 gives front left 3 and front right 7, and both
        // rear values become 15.
        int i2 = data[1];
        int i3 = data[2];
        int i4 = data[5];

        // Bits of data[5] mark which of the four nibble values are valid; 15 means none
        int frontLeft = (i4 & 1) == 1 ? (i2 >> 4) & 15 : 15;
        int frontRight = (i4 &  2) != 0 ? i2 & 15 : 15;
        int rearLeft = (i4 & 4) != 0 ? (i3 >> 4) & 15 : 15;
        int rearRight = (i4 & 8) != 0 ? i3 & 15 : 15;

        Log.e("Device", String.format("r1 : %d, r2 : %d, r3 : %d, r4 : %d", frontLeft, frontRight, rearLeft, rearRight));
        // Nibbles 10 to 14 are also replaced by 15, so each setter receives either 0-9 or 15.
        if (frontLeft < 0 || frontLeft > 9) frontLeft = 15;
        MainControl.setFrontLeft(frontLeft);
        if (frontRight < 0 || frontRight > 9) frontRight = 15;
        MainControl.setFrontRight(frontRight);
        if (rearLeft < 0 || rearLeft > 9) rearLeft = 15;
        MainControl.setRearLeft(rearLeft);
        if (rearRight < 0 || rearRight> 9) rearRight = 15;
        MainControl.setRearRight(rearRight);
    }

    public class LegacyFrameFormat extends FrameParser {
        public final int[] header18 = {0xaa};

        @Override public boolean verifyChecksum(int checksum) {
            boolean difft = false;
            int sum = header[0] & 255;
            for (int i = 0; i < frameLength.intValue() - 1; i++)
                sum += buffer[i] & 255;
            // The header value plus the first eight buffer values are summed, and the sum is
            // compared with the value SystemUtil.pack2 builds from the last buffer value and the
            // checksum.
            if (sum == SystemUtil.pack2(buffer[frameLength.intValue() - 1], checksum))
                difft = true;
            return difft;
        }

        @Override public boolean readLength(int length) {
            // The length argument is ignored, because needsHeaderCheck already fixes the length.
            return frameLength != null;
        }

        @Override public int[] getHeader() {
            return header18;
        }

        @Override public boolean needsHeaderCheck() {
            // frameLength must be set to 9 before the base check runs, so that the checksum loop
            // covers buffer[0..7].
            frameLength = 9;
            return super.needsHeaderCheck();
        }
    }
}

/*
 * Handles frames from a serial unit with a 0x2E header: type 0x03 frames with at least five values
 * pass data[4] to CanbusFactory.sendSteerAngleDeltaLocked with fixed other arguments, and other
 * types are ignored.
 */
package device;

import app.canbus.CanbusFactory;

public class SignalDevice extends SerialPlugin<SignalDevice.SignalEntry> {


    public SignalDevice(int rxId, int txId) {
        super(rxId, txId);
        protocol = new SignalEntry();
        protocol.loadHeader();
    }

    @Override
    public void handleFrame(int[] data) {
        if (data.length == 0) {
            return;
        }
        switch (data[0]) {
            case 0x03:
                if (data.length > 4) {
                    CanbusFactory.sendSteerAngleDeltaLocked(data[4], 0, 0x80, true, 127);
                }
                break;
            default:
                break;
        }
    }

    public class SignalEntry extends FrameParser {

        // 0x2e
        public final int[] header13 = new int[]{0x2E};

        public SignalEntry( ) {
            super();
        }

        @Override
        public boolean verifyChecksum(int checksum) {
            int calc = trailer & 0xFF;
            calc += frameLength & 0xFF;
            for (int i = 0; i < frameLength; i++) {
                calc += buffer[i] & 0xFF;
            }
            // The inverted low byte of trailer, frameLength and the buffered bytes, as in the
            // other 0x2E parsers.
            return (checksum & 0xFF) == ((calc & 0xFF) ^ 0xFF);
        }

        @Override
        public boolean readLength(int b) {
            // Overwritten on every call, unlike the key and climate parsers, which keep the first
            // value.
            frameLength = b & 0xFF;
            return frameLength != null;
        }

        @Override
        public int[] getHeader() {
            return header13;
        }

        @Override
        public boolean needsHeaderCheck() {
            return true;
        }

    }
}

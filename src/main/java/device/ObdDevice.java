/*
 * Handles frames from an OBD unit whose parser uses the two-value header 0x5A 0xA5. Type 0x1A
 * passes data[7] and data[6] to CanbusFactory.sendSteerAngleFrozen, and type 0x11 opens or
 * refreshes the right camera according to the top bit of data[1].
 */
package device;

import android.util.Log;

import app.canbus.CanbusFactory;
import app.core.AppConfig;
import app.core.SettingsStore;
import app.settings.DataState;
import app.util.AppLauncher;
import app.util.HexFormatter;

import util.log.LogType;

public class ObdDevice extends SerialPlugin<ObdDevice.ObdEntry> {


    public ObdDevice(int rxId, int txId) {
        super(rxId, txId);
        protocol = new ObdEntry();
        protocol.loadHeader();
    }

    @Override
    public void handleFrame(int[] data) {
        SettingsStore.getInstance().log(LogType.CANBUS, "OBD recv222--> "+HexFormatter.intsToHexString(data, 0, data.length));
        if (data.length == 0) {
            return;
        }
        switch (data[0]) {
            case 0x1A:
                if (data.length > 7) {
                    CanbusFactory.sendSteerAngleFrozen(data[7], data[6], true, 540);
                }
                break;
            case 0x11:
                if (data.length < 2) {
                    break;
                }
                int lightMask = data[1];
                // The top bit of data[1]: 0x80 gives 1.
                int rearLights = (lightMask >> 7) & 0x1;

                // Only while DataState.mode is 0: a set bit enables the camera unless its package
                // is already on top, and a clear bit refreshes it only when its package is on top.
                if (DataState.mode == 0) {
                    if (rearLights != 0) {
                        if (!AppLauncher.isPackageOnTop(AppConfig.rightCameraPackage)) {
                            CanbusFactory.enableRightCamera();
                        }
                    } else {
                        if (AppLauncher.isPackageOnTop(AppConfig.rightCameraPackage)) {
                            CanbusFactory.refreshRightCamera();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    public class ObdEntry extends FrameParser {

        // 0x5A 0xA5
        public final int[] header12 = new int[]{0x5A, 0xA5};

        @Override
        public boolean verifyChecksum(int checksum) {
            // Sums buffer[0], frameLength - 1 and buffer[1] to buffer[frameLength - 1], and the
            // checksum must equal that sum minus 1 in the low byte; buffer[0] is read through the
            // device's protocol, which the constructor sets to this entry.
            int calculateCs = (ObdDevice.this.protocol.buffer[0] & 0xFF);
            calculateCs += (frameLength - 1) & 0xFF;
            for (int i = 0; i < frameLength - 1; i++) {
                calculateCs += buffer[i + 1] & 0xFF;
            }

            boolean match = (checksum & 0xFF) == ((calculateCs -1) & 0xFF);
            Log.e("Device", "bite & 0xFF = " + (checksum & 0xFF)  +  "===>(checksum -1) = " + ((calculateCs -1) & 0xFF) );
            return match;
        }

        @Override
        public boolean readLength(int b) {
            // The length is overwritten on every call, one more than the received value and
            // unmasked.
            frameLength = b+1;
            Log.e("Device", "len  = " + frameLength);
            return frameLength != null;
        }


        @Override
        public int[] getHeader() {
            return header12;
        }

        @Override
        public boolean needsHeaderCheck() {
            // Frames reach handleFrame as frameLength values from the parser buffer, with nothing
            // put in front.
            return false;
        }

    }
}

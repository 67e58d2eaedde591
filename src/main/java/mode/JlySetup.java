/*
 * Adapts the normal mode for the JLY variant. It registers its name and table version, and sets
 * signal (5, 4) on V2850 drivers after the base image routing. It also intercepts key pairs: codes
 * 0 to 17 are forwarded to the MCU and reported as consumed, and any other code returns false for
 * other handling.
 */
package mode;

import app.lorbetec.ImageDevice;
import app.lorbetec.V2850VideoDriver;
import app.cache.store.BaseTables;
import protocol.SerialDeviceSetup;

public class JlySetup extends NormalMode {
    @Override
    public void applyImageRoute(ImageDevice target) {
        super.applyImageRoute(target);
        if (target instanceof V2850VideoDriver) {
            target.setSignal(5, 4);
        }
    }

    @Override
    public void onRegister() {
        // Overwrites the shared static mode name and table version with this variant's values.
        ModeState.modeName = "JLY";
        BaseTables.version = 258;
    }

    /**
     * Adds nothing beyond the base sound chip setup.
     */
    @Override
    public void onSoundChipReady() {
        super.onSoundChipReady();
    }

    /**
     * The value argument is ignored. Each handled key code is passed unchanged as the last
     * argument of sendMcuData(1, 9, code); for example keyCode 7 sends (1, 9, 7). Returning true
     * marks the key as consumed.
     */
    @Override
    public boolean consumeKeyPair(int keyCode, int value) {
        switch (keyCode) {
            case 0:
                SerialDeviceSetup.sendMcuData(1, 9, 0);
                return true;
            case 1:
                SerialDeviceSetup.sendMcuData(1, 9, 1);
                return true;
            case 2:
                SerialDeviceSetup.sendMcuData(1, 9, 2);
                return true;
            case 3:
                SerialDeviceSetup.sendMcuData(1, 9, 3);
                return true;
            case 4:
                SerialDeviceSetup.sendMcuData(1, 9, 4);
                return true;
            case 5:
                SerialDeviceSetup.sendMcuData(1, 9, 5);
                return true;
            case 6:
                SerialDeviceSetup.sendMcuData(1, 9, 6);
                return true;
            case 7:
                SerialDeviceSetup.sendMcuData(1, 9, 7);
                return true;
            case 8:
                SerialDeviceSetup.sendMcuData(1, 9, 8);
                return true;
            case 9:
                SerialDeviceSetup.sendMcuData(1, 9, 9);
                return true;
            case 10:
                SerialDeviceSetup.sendMcuData(1, 9, 10);
                return true;
            case 11:
                SerialDeviceSetup.sendMcuData(1, 9, 11);
                return true;
            case 12:
                SerialDeviceSetup.sendMcuData(1, 9, 12);
                return true;
            case 13:
                SerialDeviceSetup.sendMcuData(1, 9, 13);
                return true;
            case 14:
                SerialDeviceSetup.sendMcuData(1, 9, 14);
                return true;
            case 15:
                SerialDeviceSetup.sendMcuData(1, 9, 15);
                return true;
            case 16:
                SerialDeviceSetup.sendMcuData(1, 9, 16);
                return true;
            case 17:
                SerialDeviceSetup.sendMcuData(1, 9, 17);
                return true;
            // Negative codes and codes above 17 return false without sending anything.
            default:
                return false;
        }
    }
}

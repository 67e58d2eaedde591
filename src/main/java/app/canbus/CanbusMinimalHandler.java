/*
 * Turns off the module's features and reacts to one frame type only. parseFrame passes the bytes
 * at offset + 9 and offset + 8 of a type 17 frame to updateSteeringAngle; every other method does
 * nothing.
 */
package app.canbus;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

public class CanbusMinimalHandler extends BaseModule {

    @Override
    public void onInit() {
        settings.packageNames = null;
        settings.overlayEnabled = 0;
        settings.keysEnabled = 0;
        settings.radarEnabled = 0;
        settings.infoEnabled = 0;
    }

    @Override
    public void parseFrame(byte[] message, int offset, int length) {
        // The type is the signed byte at offset + 1, so only a byte value of 17 triggers the
        // update.
        int type = message[offset + 1];

        switch (type) {
            case 17:
                CanbusFactory.updateSteeringAngle(message[offset + 9],
                        message[offset + 8], true, 540);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void cmd(int what, int[] iv, float[] fv, String[] sv) {

    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {

    }
}

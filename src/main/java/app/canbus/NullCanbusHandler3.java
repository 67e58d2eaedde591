/*
 * Handles incoming CAN frames whose first byte is 8 by logging them in hex and forwarding their
 * payload to the registered widget callbacks. onInit clears the package names and zeroes the
 * shared settings flags. The other overrides do nothing, or return null.
 */
package app.canbus;

import app.util.HexFormatter;
import app.util.ModuleCallbackList;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.core.SystemServices;
import util.log.LogType;

public class NullCanbusHandler3 extends BaseModule {

    @Override
    public void onInit() {
        // Runs once when the module starts; no packages or flags are enabled for this handler.
        this.settings.packageNames = null;
        this.settings.flagE = 0;
        this.settings.flagF = 0;
        this.settings.flagG = 0;
        this.settings.flagI = 0;
        this.settings.flagJ = 0;
        this.settings.flagO = 0;
        this.settings.flagI = 0;
    }

    @Override
    public void sendValues(int eventType, int[] keys, float[] floats, String[] strings) {
    }

    @Override
    public void parseFrame(byte[] data, int off, int len) {
        // Frames with any other leading byte are dropped without being logged.
        if (data[off] == 8) {
            SystemServices.getSettingsStore().log(LogType.CANBUS, "re---->:2222 ==   " + HexFormatter.toHexString(data, off, len));
            // Sends 23 followed by the 17 bytes from off+2 to off+18, skipping off+1. The frame
            // needs at least 19 bytes from off. Bytes above 127 arrive as negative ints.
            ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{23, data[off + 2], data[off + 3], data[off + 4], data[off + 5], data[off + 6], data[off + 7], data[off + 8], data[off + 9], data[off + 10], data[off + 11], data[off + 12], data[off + 13], data[off + 14], data[off + 15], data[off + 16], data[off + 17], data[off + 18]}, null, null);
        }
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void registerCallbackWithMask(Request request, int index, int flags) {
    }

    @Override
    public ModuleData queryState(int type, int[] values, float[] floats, String[] strings) {
        // Every query yields null, so callers must handle an absent result.
        return null;
    }
}

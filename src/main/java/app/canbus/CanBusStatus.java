/*
 * Receives bus frames and applies two kinds of them: type 0x42 sets four levels from one byte and
 * sends a steering value, and type 0x7f sets a display name from the frame's text. onInit
 * registers a task with the event bus and clears the module settings, and onRelease unregisters
 * it; the state and send hooks are left empty.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import core.AppServices;
import app.settings.MainControl;
import app.ipc.ModuleData;
import app.ipc.Request;

public class CanBusStatus extends BaseModule {

    @Override
    public void onInit() {
        AppServices.eventBus.register(CommandPackets.repeatStartTask, 1);
        settings.packageNames = null;
        settings.kind = 0;
        settings.group = 0;
        settings.offset = 0;
        settings.interval = 0;
    }

    @Override
    public void parseFrame(byte[] arr, int i, int i2) {
        byte b = arr[i];
        if (b == 0x42) {
            // The same byte at offset 14 is encoded once per level, so all four levels always get
            // the same value.
            MainControl.setLevelA(CommandPackets.encodeAngle(arr[i + 14] & 0xff));
            MainControl.setLevelB(CommandPackets.encodeAngle(arr[i + 14] & 0xff));
            MainControl.setLevelC(CommandPackets.encodeAngle(arr[i + 14] & 0xff));
            MainControl.setLevelD(CommandPackets.encodeAngle(arr[i + 14] & 0xff));
            // Bytes 15 and 16 carry the steering value, passed on with the fixed limit 8600.
            CanbusFactory.sendSteerAngleSigned16(arr[i + 15], arr[i + 16], true, 8600);
        } else if (b == 0x7f) {
            CanbusFactory.setDisplayName(new String(arr, i + 2, i2 - 2));
        }
    }

    @Override
    public ModuleData queryState(int n, int[] arr, float[] arr2, String[] arr3) {
        return null;
    }

    @Override
    public void sendValues(int n, int[] arr, float[] arr2, String[] arr3) {
    }

    @Override
    public void onRelease() {
        AppServices.eventBus.unregister(CommandPackets.repeatStartTask);
        CanbusKeys.stop(CommandPackets.repeatTask);
    }

    @Override
    public void registerCallbackWithMask(Request req, int id, int mask) {
    }
}

package app.canbus;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import core.AppServices;
import module.main.HandlerMain;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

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

    /**
     * arr[i] is the frame type, and data starts at arr[i + 2].
     */
    @Override
    public void parseFrame(byte[] arr, int i, int i2) {
        byte b = arr[i];
        if (b == 0x42) {
            // All four levels come from the same byte, arr[i + 14].
            HandlerMain.setLevelA(CommandPackets.encodeAngle(arr[i + 14] & 0xff));
            HandlerMain.setLevelB(CommandPackets.encodeAngle(arr[i + 14] & 0xff));
            HandlerMain.setLevelC(CommandPackets.encodeAngle(arr[i + 14] & 0xff));
            HandlerMain.setLevelD(CommandPackets.encodeAngle(arr[i + 14] & 0xff));
            CanbusFactory.sendSteerAngleSigned16(arr[i + 15], arr[i + 16], true, 8600);
        } else if (b == 0x7f) {
            // Same layout as in CanBusSync: the text length is i2 - 2, decoded with the default
            // charset.
            CanbusFactory.setDisplayName(new String(arr, i + 2, i2 - 2));
        }
    }

    @Override
    public ModuleObject queryState(int n, int[] arr, float[] arr2, String[] arr3) {
        return null;
    }

    @Override
    public void sendValues(int n, int[] arr, float[] arr2, String[] arr3) {
    }

    @Override
    public void onRelease() {
        // Also stops repeatTask, so nothing keeps sending after release.
        AppServices.eventBus.unregister(CommandPackets.repeatStartTask);
        CanbusKeys.stop(CommandPackets.repeatTask);
    }

    @Override
    public void registerCallbackWithMask(IModuleCallback req, int id, int mask) {
    }
}

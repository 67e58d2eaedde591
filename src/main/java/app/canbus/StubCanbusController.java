/*
 * Implements every BaseModule callback as a no-op, so this controller ignores frames, commands and
 * registrations, and get always returns null.
 */
package app.canbus;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

public class StubCanbusController extends BaseModule {
    @Override
    public void onInit() {
    }

    @Override
    public void cmd(int requestType, int[] ints, float[] floats, String[] strings) {
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] buffer, int offset, int length) {
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
    }

    /**
     * Unlike CanbusController11, register replays no stored slot value to the callback.
     */
    @Override
    public void register(IModuleCallback request, int slot, int mask) {
    }

    @Override // app.canbus.BaseModule
    public ModuleObject get(int requestType, int[] ints, float[] floats, String[] strings) {
        return null;
    }
}

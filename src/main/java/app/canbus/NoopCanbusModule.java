/*
 * Implements every BaseModule hook as a no-op: the lifecycle, command, frame and callback methods
 * ignore their input, and get always returns null. Installing this module therefore leaves
 * commands, frames and callback registrations without effect.
 */
package app.canbus;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

public class NoopCanbusModule extends BaseModule {
    @Override // app.canbus.BaseModule
    public void in() {
    }

    @Override // app.canbus.BaseModule
    public void cmd(int type, int[] ints, float[] floats, String[] strings) {
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] buffer, int offset, int length) {
    }

    @Override // app.canbus.BaseModule
    public void out() {
    }

    @Override // app.canbus.BaseModule
    public void register(IModuleCallback request, int index, int mask) {
    }

    @Override // app.canbus.BaseModule
    public ModuleObject get(int mode, int[] params, float[] floats, String[] strings) {
        return null;
    }
}

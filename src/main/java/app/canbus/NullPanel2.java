/*
 * Implements every BaseModule hook as a no-op: frames, commands and registrations are ignored and
 * get returns null, so choosing this module leaves the bus untouched.
 */
package app.canbus;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

public class NullPanel2 extends BaseModule {
    @Override
    public void onInit() {
    }

    @Override
    public void cmd(int action, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void parseFrame(byte[] values, int start, int extra) {
    }

    @Override
    public ModuleObject get(int action, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int index, int flags) {
    }

    @Override
    public void onRelease() {
    }
}

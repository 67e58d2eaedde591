/*
 * Implements each of its overridden module callbacks as a no-op and returns null from get, so
 * frames, commands and registrations given to it have no effect.
 */
package app.canbus;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

public class NullControl extends BaseModule {
    @Override
    public void onInit() {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void parseFrame(byte[] data, int off, int len) {
    }

    @Override
    public void register(IModuleCallback callback, int mask, int count) {
    }

    @Override
    public ModuleObject get(int code, int[] params, float[] values, String[] strings) {
        return null;
    }

    @Override
    public void cmd(int code, int[] params, float[] values, String[] strings) {
    }
}

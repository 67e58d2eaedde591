/*
 * Implements each of its overridden module callbacks as a no-op: frames and commands are
 * discarded, registration does nothing, and get always returns null.
 */
package app.canbus;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

public class NullCanbusHandler2 extends BaseModule {
    @Override
    public void onInit() {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void parseFrame(byte[] buf, int offset, int length) {
    }

    @Override
    public void cmd(int type, int[] intArray, float[] floatArray, String[] stringArray) {
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
    }

    @Override
    public ModuleObject get(int type, int[] intArray, float[] floatArray, String[] stringArray) {
        return null;
    }
}

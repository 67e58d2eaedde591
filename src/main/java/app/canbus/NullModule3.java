/*
 * Does nothing: every BaseModule override has an empty body, and get returns null. Selecting this
 * module therefore handles no frames or commands and registers no settings or callbacks.
 */
package app.canbus;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
public class NullModule3 extends BaseModule {
    @Override
    public void onInit() {

    }

    @Override
    public ModuleObject get(int id, int[] intParams, float[] floatParams, String[] stringParams) {
        return null;
    }

    @Override
    public void cmd(int id, int[] values, float[] floatValues, String[] stringParams) {

    }

    @Override
    public void parseFrame(byte[] buffer, int offset, int length) {

    }

    @Override
    public void onRelease() {

    }

    @Override
    public void register(IModuleCallback callback, int id, int mask) {

    }
}

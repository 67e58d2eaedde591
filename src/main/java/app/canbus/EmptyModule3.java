/*
 * Supplies a module whose lifecycle, command, frame and callback hooks all do nothing and leave
 * settings untouched; get always returns null, so a state query yields no data.
 */
package app.canbus;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

public class EmptyModule3 extends BaseModule {

    @Override
    public void onInit() {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void cmd(int code, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public ModuleObject get(int code, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
    }

    @Override
    public void register(IModuleCallback callback, int id, int mask) {
    }
}

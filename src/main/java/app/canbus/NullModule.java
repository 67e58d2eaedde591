/*
 * A module that does nothing: every lifecycle, registration, command and frame callback is empty
 * and get always returns null, so bus frames routed here are dropped.
 */
package app.canbus;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

public class NullModule extends BaseModule {
    @Override
    public void onInit() {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void register(IModuleCallback request, int page, int updateTypeCB) {
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
    }
}

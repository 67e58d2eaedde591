/*
 * Every override is empty, so frames, commands and registrations have no effect and get always
 * returns null, which makes this a module that does nothing.
 */
package app.canbus;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

public class IdleHandler extends BaseModule {

    @Override
    public void onInit() {}

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {}

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) { return null; }

    @Override
    public void parseFrame(byte[] frame, int offset, int len) {}

    @Override
    public void register(IModuleCallback callback, int slot, int mask) {}
    @Override
    public void onRelease() {}
}

/*
 * Every hook here is empty: init, command, frame parsing and release do nothing, get returns null
 * and register ignores its callback.
 */
package app.canbus;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

public class EmptyModule extends BaseModule {

    @Override // app.canbus.BaseModule
    public void onInit() {
    }

    @Override // app.canbus.BaseModule
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
    }

    /**
     * Frames are dropped without being read.
     */
    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] frame, int address, int size) {
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
    }

    @Override // app.canbus.BaseModule
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override // app.canbus.BaseModule
    public void register(IModuleCallback cb, int module, int mask) {
    }
}

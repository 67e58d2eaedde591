/*
 * Implements every module hook as a no-op: init, commands, frame parsing, release and register do
 * nothing, and get always returns null.
 */
package app.canbus;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

/**
 * Module that handles nothing.
 */
public class CanbusStubHandler2 extends BaseModule {
    @Override public void onInit() {}
    @Override public void cmd(int id, int[] ints, float[] floats, String[] strings) {}
    @Override public void parseFrame(byte[] frame, int start, int len) {}
    @Override public void onRelease() {}
    @Override public ModuleObject get(int id, int[] intParams, float[] floatParams, String[] strParams) { return null; }
    @Override public void register(IModuleCallback req, int slotId, int mask) {}
}

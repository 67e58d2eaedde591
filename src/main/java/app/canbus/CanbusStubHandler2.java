package app.canbus;

import app.ipc.CanbusMessages.ModuleData;
import app.ipc.CanbusMessages.Request;

/**
 * Module that handles nothing.
 */
public class CanbusStubHandler2 extends BaseModule {
    @Override public void onInit() {}
    @Override public void sendValues(int id, int[] ints, float[] floats, String[] strings) {}
    @Override public void parseFrame(byte[] frame, int start, int len) {}
    @Override public void onRelease() {}
    @Override public ModuleData queryState(int id, int[] intParams, float[] floatParams, String[] strParams) { return null; }
    @Override public void registerCallbackWithMask(Request req, int slotId, int mask) {}
}

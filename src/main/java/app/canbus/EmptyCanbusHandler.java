package app.canbus;

import app.ipc.ModuleData;
import app.ipc.Request;

/**
 * Every override is a no-op and queryState returns null, so this module parses, sends and reports
 * nothing.
 */
public class EmptyCanbusHandler extends BaseModule {

    @Override
    public void onInit() {

    }

    @Override
    public void sendValues(int type, int[] intValues, float[] floatValues, String[] stringValues) {

    }

    @Override
    public ModuleData queryState(int requestId, int[] intParams, float[] floatParams, String[] stringParams) {
        return null;
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {

    }

    @Override
    public void registerCallbackWithMask(Request request, int key, int subKey) {

    }

    @Override
    public void onRelease() {

    }
}

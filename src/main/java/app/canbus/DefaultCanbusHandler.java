package app.canbus;

import app.ipc.ModuleData;
import app.ipc.Request;

public class DefaultCanbusHandler extends BaseModule {

    @Override
    public void onInit() {
        // Default implementation does nothing
    }

    @Override
    public void onRelease() {
        // Default implementation does nothing
    }

    @Override
    public void sendValues(int what, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        // Default implementation does nothing
    }

    @Override
    public void parseFrame(byte[] buffer, int offset, int length) {
        // Default implementation does nothing
    }

    @Override
    public ModuleData queryState(int what, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(Request request, int id, int mask) {
        // Default implementation does nothing
    }
}

package app.canbus;

import app.ipc.CanbusMessages;

/**
 * Every callback does nothing, and queryState always returns null, so frames and requests reaching
 * this module have no effect.
 */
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
    public void register(CanbusMessages.Request callback, int index, int param) {
    }

    @Override
    public CanbusMessages.ModuleData get(int type, int[] intArray, float[] floatArray, String[] stringArray) {
        return null;
    }
}

package app.canbus;

import bus.BusBuffer;
import bus.CanResult;

/**
 * Module whose hooks all do nothing; queryState always returns null.
 */
public class NullPanel2 extends BaseModule {
    @Override
    public void onInit() {
    }

    @Override
    public void sendValues(int action, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void parseFrame(byte[] values, int start, int extra) {
    }

    @Override
    public CanResult queryState(int action, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(BusBuffer busBuffer, int index, int flags) {
    }

    @Override
    public void onRelease() {
    }
}

package app.canbus;

import app.ipc.BusBuffer;
import app.ipc.CanResult;

/**
 * CAN module that does nothing.
 */
public class NullPanel extends BaseModule 
{

    /**
     * Every callback, value and frame is discarded, and queryState answers null for any id.
     */
    @Override
    public void registerCallbackWithMask(final BusBuffer callback, final int id, final int mask) {
    }

    @Override
    public void onInit() {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void sendValues(final int id, final int[] ints, final float[] floats, final String[] strings) {
    }

    @Override
    public CanResult queryState(final int id, final int[] ints, final float[] floats, final String[] strings) {
        return null;
    }

    @Override
    public void parseFrame(final byte[] data, final int offset, final int length) {
    }
}

/*
 * Implements every remote module call as an empty default, so subclasses override only what they
 * need; status starts at 0.
 */
package app.tire;

import app.ipc.CanbusMessages;

public class FrameHandlerBase extends CanbusMessages.ModuleRemote.Stub {
    public int status = 0;

    public void onInit() {

    }

    public void reset() {

    }

    public final int getStatus() {
        return status;
    }

    /**
     * False for a null array; otherwise true when length is at least len, e.g. length 3 with len
     * 3.
     */
    public boolean hasEnough(int[] ints, int len) {
        return ints != null && ints.length >= len;
    }

    @Override
    public void registerCallback(CanbusMessages.Request request, int i) {

    }

    @Override
    public void registerCallbackWithMask(CanbusMessages.Request request, int key, int enabled) {

    }

    /**
     * Always returns null here, so callers get no module data unless a subclass overrides it.
     */
    @Override
    public CanbusMessages.ModuleData queryState(int key, int[] ints, float[] floats, String[] strings) {

        return null;
    }

    @Override
    public void sendValues(int key, int[] ints, float[] floats, String[] strings) {

    }
}

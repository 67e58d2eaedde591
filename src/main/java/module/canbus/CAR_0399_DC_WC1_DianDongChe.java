/*
 * Provides a canbus module that does nothing: onHandle, in, out, cmd and register all have empty
 * bodies, so frames, commands and registrations are ignored, and get always returns null.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

public class CAR_0399_DC_WC1_DianDongChe extends CanbusBase {
    public void onHandle(byte[] datas, int off, int len) {
    }

    public void in() {
    }

    public void out() {
    }

    public void cmd(int what, int[] ints, float[] floats, String[] strs) throws RemoteException {
    }

    public com.valdetra.ipc.ModuleObject get(int what, int[] ints, float[] floats, String[] strs) throws RemoteException {
        return null;
    }

    public void register(IModuleCallback callback, int what, int pos) throws RemoteException {
    }
}
